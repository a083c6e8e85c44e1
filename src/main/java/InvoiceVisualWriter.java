/*
 * Builds the HTML and inline JavaScript for a sales screen in one StringBuilder. Items are picked
 * from a gallery into a cart, totals and discounts are worked out in the browser, and the result
 * is posted as an invoice or, when isinvoice is false, as a quotation. writeVisualInvoice writes
 * the layout first, then a script defining handlers on pU.ps.<scriptname>, with special-discount
 * rows read through the database handle inlined into it. In the browser the path is loadItems,
 * then clicks, typed keys or scans into addToCart, calcTotal_Vat after each cart change, then
 * Validate, writeInvoice and the AJAX reply, which ends in printing and resetform. UserContext
 * settings decide which controls exist and are baked into the script as literals, so changes take
 * effect only on the next render.
 */
import javax.servlet.http.HttpServletRequest;

/**
 * Keeps no fields of its own; appendString, translateLabel, version, changeEventAttr and the
 * picker and token writers it calls come from InvoiceWriteBase, so every varying value reaches the
 * output through the method's arguments.
 */
public class InvoiceVisualWriter extends InvoiceWriteBase
{ 

    /**
     * Appends everything to pw in document order, so the closing tags near the end must match the
     * divs opened above; the request argument is not read. scriptname prefixes element ids and
     * names the client object pU.ps.<scriptname>, so handlers find their own fields. isinvoice
     * switches labels, payment visibility, quantity limits and the print template.
     */
    public void writeVisualInvoice(HttpServletRequest request ,StringBuilder pw,MySqlDatabase db,UserContext uUser, String scriptname,boolean isinvoice) 
    {
      // Assigns a property on pU.ps.<scriptname>, so that object must already exist when this
      // runs; stepquantity, calcTotal_Vat and resetform read the flag at run time.
      appendString(pw,"<script> pU.ps." + scriptname + ".isinvoice="+ isinvoice + ";</script>");
        
        
        // The version value goes into the query string, so a new version makes browsers fetch the
        // stylesheet again instead of reusing a cached copy.
        appendString(pw,"<link rel=\"stylesheet\" href=\"res/css/invoicevisual.css?v=" + version + "\">");
        // writeInvoice fills this div with a loading marker and then the server reply, and sets an
        // ajaxrunning attribute on it that blocks a second submit while one is in flight;
        // calcTotal_Vat empties it after every recalculation.
        appendString(pw,"<div id=\"" + scriptname + "responsetarget\" class=\"responsetarget\" > </div> \n");
        appendString(pw,"<div id=\"" + scriptname + "visualinvoice\" class=\"visualinvoice\">");
        // Bootstrap grid classes put the gallery and cart columns side by side from small screens
        // up and stack them at full width on extra-small screens.
        appendString(pw,"<div id=\"gallery-container\" class=\" col-sm-6 col-xs-12 no-padding\">");

            // gallery-div and gallery are fixed ids that the client code selects directly, so a
            // second such screen on the same page would act on the same lists. tabindex lets the
            // div take focus. focusneeder picks the barcode field when the scanner preference is
            // on, the client is not the mobile app and that field exists. Otherwise it picks this
            // div when fewer than 60 items are loaded, else the name search unless on a touch
            // device.
            appendString(pw, "\t<div id=\"gallery-div\"  tabindex=\"0\">");
            appendString(pw, "\t\n");
            // Written empty; loadItems fills it after page load with list items from the item feed
            // transformed by the XSL.
            appendString(pw, "\t<ul id=\"gallery\" class=\"bxslider gallery ui-helper-reset ui-helper-clearfix\">");


            appendString(pw, "</ul>\t");
            appendString(pw, "</div>\t");
            appendString(pw, "<div class=\"pagenavigator\">");
                // Each keyup filters the gallery after a short pause, and Enter adds the first
                // visible match. On blur the box is cleared and the filter runs with an empty
                // string, which shows every item again.
                appendString(pw, "           <span class='itemsearch'>" + translateLabel(uUser,"Search") + ": <input class=\"search \" id=\"" + scriptname + "SearchByName\" onkeyup=\"pU.ps." + scriptname + ".searchitemsavaillable(event,this.value)\" onblur=\"this.value='';pU.ps." + scriptname + ".searchitemsavaillable(event,'')\" type=\"text\"/></span>");
            // The category picker is written only when product attributes are enabled. Its change
            // handler shows only items whose cat_id equals the picked value exactly, and an empty
            // value shows all items.
            if (uUser.getSettingInt("UseProductsAttributes") == 1) {
                appendString(pw," <span class='itemsearch'>" + uUser.getCategoryLabel() + ": <input  onchange=\"pU.ps." + scriptname + ".searchitemsavaillablecategory(this.value)\" style=\"width:40px;\"  class=\"PopupControl\" popupclass=\"prodcategorypicker\" setaltdata=\"0\"  type=\"text\" id=\"" + scriptname + "CategoryID\" readonly=\"readonly\"  /></span>");
            }
                // Each scroll button animates gallery-div over 500 ms by one visible height or to
                // an end, then calls focusneeder so typed or scanned input goes back to the
                // expected field.
                appendString(pw, "\t\t<button onclick=\"pU.ps." + scriptname + ".scrollToTop('gallery-div')\">"+translateLabel(uUser,"Top")+"</button>\t\n");
                appendString(pw, "\t\t<button onclick=\"pU.ps." + scriptname + ".scrollPageDown('gallery-div')\">"+translateLabel(uUser,"PDw")+"</button>");
                appendString(pw, "\t\t<button onclick=\"pU.ps." + scriptname + ".scrollPageUp('gallery-div')\">"+translateLabel(uUser,"PUp")+"</button>");
                appendString(pw, "\t\t<button onclick=\"pU.ps." + scriptname + ".scrollToBottom('gallery-div')\">"+translateLabel(uUser,"Btm")+"</button>");
                // Requests the whole item list again and replaces the gallery content; the item
                // count that focusneeder compares with 60 is recounted in the callback.
                appendString(pw,"          <button style=\"marging-left:10px;\" onclick=\"pU.ps." + scriptname + ".loadItems()\"><i class=\"fa fa-refresh \"></i></button>\t\n");
            appendString(pw, "\t</div>");

        
        appendString(pw,"</div>");//gallery-container
    
       // The cart column holds two blocks: the scrolling list of picked items, and the totals,
       // customer and submit areas.
       appendString(pw,"<div id=\"cart-container\" class=\" col-sm-6 col-xs-12 no-padding\" >");//cart-container
        
       // <editor-fold defaultstate="collapsed" desc="cart... ">
        appendString(pw, "<div class=\" col-sm-12 col-xs-5 no-padding\" >");
            // cart and cart_gallery are fixed ids too. addToCart appends clones here, and
            // calcTotal_Vat, writeInvoice and the offline print read the quantity inputs under
            // cart_gallery. pU.ps.stepquantity forwards to this screen's stepquantity, which finds
            // the quantity input beside the caller. On an invoice a new value is stored only while
            // it lies between 1 and the input's max; otherwise any value is stored. A result of 0
            // or below removes the row 5 ms later instead of recalculating.
            appendString(pw, "\t<div id=\"cart\" class=\" \">");
            appendString(pw, "\t\t\n");
            appendString(pw, "\t\t<ul id=\"cart_gallery\" class=\"bxslider gallery ui-helper-reset ui-helper-clearfix\">");


            appendString(pw, "</ul>\t\t\n");
            appendString(pw, "\t</div>");
            appendString(pw, "\t<div class=\"pagenavigator\">");
                
                // The scan form needs both the BarcodeScanner setting and access right 53. Without
                // it there is no SearchStockID element, so focusneeder falls back to the gallery
                // or the search box.
                if(uUser.getSettingInt("BarcodeScanner") == 1 && uUser.hasAccessId(53)) 
                {                   
                    // onsubmit returns false, so Enter in the field runs the lookup without
                    // submitting the page; the hidden submit button is what lets Enter trigger
                    // that submit.
                    appendString(pw, "<form  class=\"noformitevent barcodeform\"  onsubmit=\"pU.ps." + scriptname + ".selectsearchstockid($$('" + scriptname + "SearchStockID')); return false;\">");
                    // selectsearchstockid receives this element, and focusneeder focuses it first
                    // whenever it exists and the scanner preference is on.
                    appendString(pw, "BCD/SID:<input class=\"barcodeinput novkeybaord\" id=\"" + scriptname + "SearchStockID\" type=\"text\" class=\"submitonenter\"/>");
                    appendString(pw, "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scriptname + "SearchStockID')\"/>");
                    appendString(pw, "<input type='submit' class='hide' value='+' />");
                    appendString(pw, "</form>");
                }                
                // The same scroll helpers as the gallery, aimed at the cart div.
                appendString(pw, "\t<button  onclick=\"pU.ps." + scriptname + ".scrollToTop('cart')\">"+translateLabel(uUser,"Top")+"</button>\t\n");
                appendString(pw, "\t<button  onclick=\"pU.ps." + scriptname + ".scrollPageDown('cart')\">"+translateLabel(uUser,"PDw")+"</button>");
                appendString(pw, "\t<button  onclick=\"pU.ps." + scriptname + ".scrollPageUp('cart')\">"+translateLabel(uUser,"PUp")+"</button>");
                appendString(pw, "\t<button  onclick=\"pU.ps." + scriptname + ".scrollToBottom('cart')\">"+translateLabel(uUser,"Btm")+"</button>");
            appendString(pw, "\t</div>");
        appendString(pw, "</div>");//cart section
        //</editor-fold>
           
        appendString(pw, "\t\n");
        // <editor-fold defaultstate="collapsed" desc="cart_details... ">
        appendString(pw, "<div id=\"cart_details\" class=\" col-sm-12 col-xs-7 no-padding\" style=\"overflow-y: auto;\">");
            appendString(pw, "\t\t\n");

            // The totals spans start at 0 and are filled only by calcTotal_Vat; resetform writes 0
            // back into the same ids.
            appendString(pw, "\t\t<div class=\"cart_totals\">");
            
                // The currency picker and rate sit in a hidden block but stay in the DOM. Pricing
                // divides by the selected currency's togcrate attribute, and Validate refuses to
                // submit when ToGCRate is empty.
                appendString(pw, "<div class=\"hide\">");            
                // <editor-fold defaultstate="collapsed" desc="Currency Picker">
                appendCurrencyPicker(pw, uUser, scriptname);
                            
                // </editor-fold>


                 appendToGcRate(pw, uUser, scriptname);
            
                appendString(pw, "</div>");
				String Paymentheadstyle="";
				// The payment inputs are hidden, though still written, when the document is not an
				// invoice or payments during invoicing are off. writeInvoice still reads Paid,
				// PaidCASH and PaidBANK from them.
				if(!isinvoice || uUser.getCustomersMakePaymentsDuringInvoicing()==0) Paymentheadstyle="display:none";
										
                appendString(pw, "<label class='right'>" + translateLabel(uUser,"Total Qty") + ": <span id=\"" + scriptname + "carttqty\" class=\"bold2\">0</span> </label>");
                appendString(pw, "<label class='right'>" + translateLabel(uUser,"Sub Total") + ": <span class=\"" + scriptname + "tcurrency\">&nbsp;</span> <span id=\"" + scriptname + "GTotal\" class=\"bold2\">0</span></label>");
                // With TaxEnabled at 0 only the label is hidden; VAT is still computed and sent.
                appendString(pw, "<label class='right' style=\"" + (uUser.getSettingInt("TaxEnabled") == 0?"display:none;":"") + "\">"+translateLabel(uUser,"VAT")+": <span class=\"" + scriptname + "tcurrency\">&nbsp;</span> <span id=\"" + scriptname + "VAT\" class=\"bold2\">0</span></label>");
				
                // The discount row is hidden unless customers can get discounts during invoicing
                // and the user holds access right 42. calcTotal_Vat also toggles a hide class on
                // it while an item-specific discount is active.
                appendString(pw, "<p id=\"" + scriptname + "DiscountControlDiv\" class='right no-margin' style=\"" + (uUser.getCustomersCanGetDiscountDuringInvoicing() == 0 || !uUser.hasAccessId(42)?"display:none;":"" )  + "\">"+translateLabel(uUser,"Discount")+":  ");
                    // With DirectDiscountEntryAllowed at 0 both boxes are readonly, so only the
                    // automatic rules in calcTotal_Vat fill them. A non-empty percent box is
                    // turned into the amount box on every recalculation.
                    appendString(pw, "<input " + (uUser.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly":"") + " name=\"Discount\"   class=\"discount numeric1\"  id=\"" + scriptname + "Discount\"  value=\"\" " + changeEventAttr + "=\"pU.ps." + scriptname + ".calcTotal_Vat(true)\"   />");
                    appendString(pw, "<input " + (uUser.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly":"") + " id=\"" + scriptname + "DiscountPercent\" class=\"numeric\" " + changeEventAttr + "=\"pU.ps." + scriptname + ".calcTotal_Vat(true)\"  maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%");
                appendString(pw, "</p>");
                // The same topay span is filled in both modes; only its caption changes.
                appendString(pw, "<label class='right' >" + (isinvoice? translateLabel(uUser,"To Pay"):translateLabel(uUser,"Total")) + ": <span class=\"" + scriptname + "tcurrency\">&nbsp;</span> <span id=\"" + scriptname + "topay\" class=\"bold2\">0</span></label>");
                
                // Paid starts at 0. calcTotal_Vat copies ToPay into it for walk-in customers or
                // when RegCustomerPaysComplete is on, and forces it to 0 when payments during
                // invoicing are off.
                appendString(pw, "<label class='right' style='" + Paymentheadstyle + "'>"+translateLabel(uUser,"Paid")+": <span class=\"" + scriptname + "tcurrency\">&nbsp;</span><input class='amountpaid numeric'  id=\"" + scriptname + "Paid\" value='0'/>  </label>");
				
                // <editor-fold defaultstate="collapsed" desc="Payment Method...">
                    appendString(pw, "\t\t\t\n");
                  appendString(pw, "<div class=\"paymentinfo\" style='" + Paymentheadstyle + "'>");
                    appendString(pw, "<p class=\"formitem\" >");
                        appendString(pw, "<span style=\"padding-left:2px;\" >");
                            // The three radios share one name per screen, and their values 0, 1
                            // and 2 are sent as Poption. Their change handlers show the bank
                            // details for 1 and 2 and the split cash and bank inputs only for 2.
                            // The default payment method preselects radio 0 or 1; radio 2 is never
                            // preselected, and any other default leaves all three unchecked.
                            appendString(pw, "<input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption_" + scriptname + "\" value=\"0\" id=\"" + scriptname + "Poption_0\"  " + (uUser.getDefaultPaymentMethod()==0?" checked=\"checked\" ":"") + " onchange=\"toggleHide('" + scriptname + "BankInfo','');toggleHide('" + scriptname + "SplitPayment','')\"   />");
                            appendString(pw, "<span class=\"link\" onclick=\"this.previousElementSibling.click()\">CSH</span>");
                        appendString(pw, "</span>");
                        appendString(pw, "<span  style=\"padding-left:10px;\" >");
                            appendString(pw, "<input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption_" + scriptname + "\" value=\"1\" id=\"" + scriptname + "Poption_1\" " + (uUser.getDefaultPaymentMethod()==1?" checked=\"checked\" ":"") + " onchange=\"toggleShow('" + scriptname + "BankInfo','');toggleHide('" + scriptname + "SplitPayment','')\"  />");
                            appendString(pw, "<span class=\"link\" onclick=\"this.previousElementSibling.click()\">BNK</span>");
                        appendString(pw, "</span>");
                        appendString(pw, "<span style=\"padding-left:10px;\" >");
                            appendString(pw, "<input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption_" + scriptname + "\" value=\"2\" id=\"" + scriptname + "Poption_2\" onchange=\"toggleShow('" + scriptname + "BankInfo','');toggleShow('" + scriptname + "SplitPayment','')\"  />");
                            appendString(pw, "<span class=\"link\" onclick=\"this.previousElementSibling.click()\">BTH</span>");
                        appendString(pw, "</span>");
                    appendString(pw,"</p>");
                    
                    
                    // Hidden from the start when the default method is 0, to match the preselected
                    // cash radio; resetform repeats the same toggling.
                    appendString(pw,"<p style=\"" + (uUser.getDefaultPaymentMethod()==0?" display:none ":"") + "\" id='" + scriptname + "BankInfo'>");
                        // The bank account id starts at 1 and is readonly, so it changes only
                        // through the popup picker. writeInvoice sends it whichever payment option
                        // is chosen.
                        appendString(pw,"BID:<input style=\"width:30px;\" name=\"BankAccID\" class=\"PopupControl\" popupclass=\"bankaccountpicker\" setaltdata=\"0\"  type=\"text\" id=\"" + scriptname + "BankAccID\" readonly=\"readonly\" value=\"1\" />");
                        // Option values 0 to 4 are sent as they are, with 0 as the blank choice.
                        appendString(pw," PT:<select name=\"BankPType\" id=\"" + scriptname + "BankPType\" >");
                            appendString(pw,"<option value='0'> </option>");
                            appendString(pw,"<option value='1'>" + translateLabel(uUser,"POS") + "</option>");
                            appendString(pw,"<option value='2'>" + translateLabel(uUser,"Transfer") + "</option>");
                            appendString(pw,"<option value='3'>" + translateLabel(uUser,"Deposit") + "</option>");
                            appendString(pw,"<option value='4'>" + translateLabel(uUser,"Cheque") + "</option>");
                        appendString(pw,"</select>");
						appendString(pw,"</p>");
                    appendString(pw,"</div>");
                    
					// Always starts hidden; only the third payment radio shows it.
					appendString(pw,"<div id=\""+scriptname+"SplitPayment\"  style=\"display:none\">         ");
					// On change, when the field is neither empty nor 0, Paid becomes the sum of
					// both split fields: 30 cash and 70 bank give Paid 100. Entering 0 leaves Paid
					// as it was.
					appendString(pw,"<label class='right' style='" + Paymentheadstyle + "'>"+translateLabel(uUser,"CASH")+": <span class=\"" + scriptname + "tcurrency\">&nbsp;</span><input class='amountpaid numeric'  id=\"" + scriptname + "PaidCASH\" value='0'" + " "+changeEventAttr+"=\"if(this.value!='' &&  this.value!=0) $$('"+scriptname+"Paid').value=1*filter($$$('"+scriptname+"PaidCASH')) + 1*filter($$$('"+scriptname+"PaidBANK'))\" />  </label>");
					appendString(pw,"<label class='right' style='" + Paymentheadstyle + "'>"+translateLabel(uUser,"BANK")+": <span class=\"" + scriptname + "tcurrency\">&nbsp;</span><input class='amountpaid numeric'  id=\"" + scriptname + "PaidBANK\" value='0'" + " "+changeEventAttr+"=\"if(this.value!='' &&  this.value!=0) $$('"+scriptname+"Paid').value=1*filter($$$('"+scriptname+"PaidCASH')) + 1*filter($$$('"+scriptname+"PaidBANK'))\" />  </label>");
					appendString(pw,"</div>");
                // </editor-fold>
                    
            appendString(pw, "\t\t</div>");
             
            
            // <editor-fold defaultstate="collapsed" desc="Customerinfo">
            appendString(pw, "<div class=\"customerinfo_container\">");
            appendString(pw, "\t<div class=\"customerinfo\">");
               

                // With walk-in customers enabled, two radios choose walk-in (value 0) or
                // registered (value 1). Without it, only a hidden registered choice is written.
                if(uUser.getSettingInt("UseWalkinCustomer") == 1)
                {

                   // UseDefaultRegisteredCustomer decides order and preselection: at 0 walk-in
                   // comes first and is checked, at 1 registered comes first and is checked.
                   if(uUser.getSettingInt("UseDefaultRegisteredCustomer") == 0) 
                  {
                
                    // Each radio's change handler calls resetform_customerchange with its own
                    // value, then swaps which of the NewCustomer block and customerinfolabel is
                    // visible.
                    appendString(pw,"<p><span ><input rbig=\"1\" type=\"radio\" id=\""+scriptname+"customertype0\" checked name=\"customertype_"+scriptname+"\" value=\"0\" onchange=\"pU.ps."+scriptname+".resetform_customerchange(0);$('#"+scriptname+"customerinfolabel').hide();$('#"+scriptname+"NewCustomer').show();\"/>"+translateLabel(uUser,"Wal.")+"</span> &nbsp;&nbsp;&nbsp;&nbsp; <span ><input rbig=\"1\" type=\"radio\" id=\""+scriptname+"customertype1\" name=\"customertype_"+scriptname+"\"  value=\"1\" onchange=\"pU.ps."+scriptname+".resetform_customerchange(1); $('#"+scriptname+"NewCustomer').hide();$('#"+scriptname+"customerinfolabel').show();\"/>"+translateLabel(uUser,"Reg.")+"</span>");
		            appendString(pw,"</p>");

                  }
                  else
                  {

                      appendString(pw,"<p><span ><input rbig=\"1\" type=\"radio\" id=\""+scriptname+"customertype1\" name=\"customertype_"+scriptname+"\" checked value=\"1\" onchange=\"pU.ps."+scriptname+".resetform_customerchange(1);  $('#"+scriptname+"NewCustomer').hide();$('#"+scriptname+"customerinfolabel').show();\"/>"+translateLabel(uUser,"Reg.")+"</span> &nbsp;&nbsp;&nbsp;&nbsp; <span ><input rbig=\"1\" type=\"radio\" id=\""+scriptname+"customertype0\" checked1 name=\"customertype_"+scriptname+"\" value=\"0\" onchange=\"pU.ps."+scriptname+".resetform_customerchange(0);$('#"+scriptname+"customerinfolabel').hide();$('#"+scriptname+"NewCustomer').show();\"/>"+translateLabel(uUser,"Wal.")+"</span> ");

                      appendString(pw,"</p>");
                  }

                }
                else
                {

                    // The hidden inputs keep the ids that Validate, calcTotal_Vat and writeInvoice
                    // look up, so those scripts always see the registered choice. No customertype0
                    // element exists in this branch, and the scripts test for its presence.
                    appendString(pw,"<input id=\""+scriptname+"customertype1\"  type=\"hidden\" checked  name=\"customertype_"+scriptname+"\" value=\"1\"/>");
                    // An empty NewCustomerName is still written so writeInvoice and the print data
                    // find the field; with customertype0 absent, Validate skips the walk-in name
                    // check.
                    appendString(pw,"<input type=\"hidden\" id=\""+scriptname+"NewCustomerName\" name=\"NewCustomerName\" value=\"\" />");

                }

                if(uUser.getSettingInt("UseWalkinCustomer") == 1)
                {

					// The walk-in detail fields start hidden when the registered customer is the
					// default; the radio handlers show or hide this block.
					appendString(pw,"<div  id=\""+scriptname+"NewCustomer\" style=\"text-align:right;" + (uUser.getSettingInt("UseDefaultRegisteredCustomer") == 1?"display:none;":"") + "\" >");
						// The name is prefilled from DefaultWalkinCustomerName, and resetform
						// restores the same default from UserPreferences after each sale.
						appendString(pw,"<label class=\"formitem \">"+translateLabel(uUser,"Name")+":<input style='width:80px' class=\"valid \" id=\""+scriptname+"NewCustomerName\" name=\"NewCustomerName\" value=\"" + uUser.getSettingText("DefaultWalkinCustomerName") + "\"/></label>");
						appendString(pw,"<label class=\"formitem \">"+translateLabel(uUser,"Add.")+":<input  style='width:80px' id=\""+scriptname+"NewCustomerAddress\" name=\"NewCustomerAddress\"  /></label>");
						appendString(pw,"<label class=\"formitem \">"+translateLabel(uUser,"Mob.")+":<input  style='width:80px' id=\""+scriptname+"NewCustomerMobile\" name=\"NewCustomerMobile\" /></label>");
					appendString(pw,"</div>");

               }
                // Hidden only when walk-in is on and is the default. calcTotal_Vat reads
                // SDiscount, PriceDiscountPercent and PointValue spans from inside this div, and
                // the offline print reads the picked customer's text from it.
                appendString(pw,"<div  id=\""+scriptname+"customerinfolabel\" style=\"" + (uUser.getSettingInt("UseWalkinCustomer") == 1 && uUser.getSettingInt("UseDefaultRegisteredCustomer") == 0  ?"display:none;":"") + "\" >");
                {
                    // The picker's change script calls resetform_customerchange(-1). That matches
                    // neither switch case, so only the reset or recalculation step runs.
                    appendCustomerPicker(pw, uUser, db, scriptname, true, false, "pU.ps." + scriptname + ".resetform_customerchange(-1);","");
                    
                }
                appendString(pw,"</div>");
                
            appendString(pw, "</div>");
            //</editor-fold>                    
                    
            appendString(pw, "\t\t\n");
            // <editor-fold defaultstate="collapsed" desc="Finalize actions">
            appendString(pw, "\t<div class=\"finalize\">");
                // Reset passes 0, so resetform shows the display's welcome message rather than the
                // thank-you message.
                appendString(pw, "<button class='btn btn-default pull-left' onclick='pU.ps." + scriptname + ".resetform(0)'>"+translateLabel(uUser,"Reset")+"</button>\t\n");
                // Submit goes through Validate rather than straight to writeInvoice, so the cart,
                // customer and rate checks run before any request.
                appendString(pw,"<button class='btn btn-primary' onclick=\"pU.ps." + scriptname + ".Validate()\">"+translateLabel(uUser,"SUBMIT")+"<i class=\"fa fa-arrow-circle-right hidden-xs\"></i></button>");
                    
            appendString(pw, "\t</div>");
	    //</editor-fold>            
            
        appendString(pw, "</div>");//customerinfo_container
        //</editor-fold>
        
        
        appendString(pw, "</div>");//cart_details
        
    appendString(pw, "</div>");    //cart-container
    
    // A hidden staging area for the barcode lookup: items fetched for an unknown code land here
    // and are then moved into the gallery.
    appendString(pw, "<div id=\"" + scriptname + "ajaxtempholder\" style=\"display:none;\"></div>");
        
    appendString(pw, "</div>");    //visualinvoice
    
    writeHiddenTokens(pw, scriptname, uUser);             
    
    
    
    
    // On load, panel heights come from the viewport. 133 is subtracted from its height, 20 is
    // added back when pU.isbhtml is set, and the result is floored at 460. A 700 px viewport gives
    // 567, so the gallery gets 509, the cart 277.83 and the details 232.47. Below 480 the shares
    // become 39% and 50%, and under 768 px width the gallery and cart each take half the height
    // minus 50.
    appendString(pw, "<script type=\"text/javascript\">");
    // After 500 ms the screen is maximised and items are loaded; the gallery keyup shortcut and
    // window focus handler are bound only when the user is not expired. addToCart looks for a cart
    // row with the same ssid and clicks its add button instead of adding a second row. Otherwise
    // it clones the item without the ingallery class, so clicks on cart rows never reach
    // addToCart. Typed digits collect in a buffer, the first waiting 500 ms and later ones 250 ms,
    // so typing 1 then 2 picks the twelfth item. Enter validates and Escape resets.
    appendString(pw, "" +
"$(function() {\n" +
" var viewHeight=pU.viewPort.height-81;" +
" viewHeight=viewHeight-37;" +
" viewHeight=viewHeight-7;" +
" viewHeight=viewHeight-3;" +
" viewHeight=viewHeight-5;" +
" if(pU.isbhtml) viewHeight=viewHeight+20;" +
"if(viewHeight<460) viewHeight=460;" +
"var gallary__h=viewHeight-58;" +
"var cart__h=viewHeight*0.49;" +
"var cart_details_h=viewHeight*0.41;" +
"if(viewHeight<480) {cart_details_h=viewHeight*0.5;cart__h=viewHeight*0.39;}" +
"if(pU.viewPort.width<768) {gallary__h=(viewHeight/2)-50;cart__h=(viewHeight/2)-50;cart_details_h=(viewHeight/2);}"+
"\t\t\n" +
"\t\t$(\"#gallery-div\").css({'height':(gallary__h)+'px'  });\n" +
"\t\t$(\"#cart\").css({       \n" +        
"        'height':(cart__h)+'px'        \n" +
"        });\n" +
"\t\t$(\"#cart_details\").css({       \n" +        
"        'height':(cart_details_h)+'px'        \n" +
"        });\n" +
" setTimeout( function () {pU.toggleMaximiseMDI($('#" + scriptname + "visualinvoice'));" +
"" +
"pU.ps." + scriptname + ".loadItems();" +
"               if(window.dpole) window.dpole.showCustomerDisplayWelcomeMessage();\n"+
(uUser.expired==false? "" +
"$('#gallery-div').keyup(function(event){pU.ps." + scriptname + ".gallery_div_keypress(event)});"+
"                    window.onfocus = function () { \n" +
"                       if(pU.ps." + scriptname + ") pU.ps." + scriptname + ".focusneeder();\n" +
"                      };"+
"":"")+
"}, 500 );" +
"\t\t\n" +
"\t\t\n" +
"\t});\n" +
"  pU.ps." + scriptname + ".itemscount=0;"+
"  pU.ps." + scriptname + ".loadItems=function(){"+
 " pU.getXML('#gallery'" +
",'InvoiceSalesItemsPopJS.jsp?__uid=" + uUser.getUserId() + "&SOSWUnits=1&scriptname=" + scriptname + "&Ctype=" + uUser.getRenderType() + "&WareHouseID=" + (uUser.getSettingInt("WareHouseID") > 0 ? uUser.getSettingInt("WareHouseID"):"") + "'" +
",'InvoiceSalesItemsPopVisual.xsl'" +
",function(){" +  
"\t$( \"ul.gallery > li\" ).click(pU.ps." + scriptname + ".itemclick);\n" + 
" pU.ps." + scriptname + ".itemscount=$( \"ul.gallery > li\" ).length;"+
"                pU.ps." + scriptname + ".focusneeder();\n" +
"}); " +
"};"+
             
"  pU.ps." + scriptname + ".itemclick=function(event){" +
" var $item = $( this );\n" +
"\t\t\tif($item.hasClass(\"ingallery\"))\n" +
"\t\t\t{\n" +
"\t\t\t\tpU.ps." + scriptname + ".addToCart( $item );\n" +
"                               event.preventDefault();\n" +
"\t\t\t\treturn false;\n" +
"\t\t\t}\n" +
"};"+
"  pU.ps." + scriptname + ".focusneeder=function(){" +
"  if(UserPreferences['BarcodeScanner']=='1' && !pU.AppClientMobile && $$('" + scriptname + "SearchStockID') ) $$('" + scriptname + "SearchStockID').focus();\n" +
"      else if(pU.ps." + scriptname + ".itemscount<60) $$('gallery-div').focus();\n" +
"      else if(!pU.isTouchMobileDevice) $$('" + scriptname + "SearchByName').focus();\n" +
"};"+
"  pU.ps." + scriptname + ".focusneeder2=function(){" +
"  if(UserPreferences['BarcodeScanner']=='1' && !pU.AppClientMobile && $$('" + scriptname + "SearchStockID')) $$('" + scriptname + "SearchStockID').focus();\n" +
"           else " +
"{" +
" setTimeout( function () {" +
" if(pU.ps." + scriptname + ".itemscount<60) $$('gallery-div').focus();\n" +
" else if(!pU.isTouchMobileDevice) $$('" + scriptname + "SearchByName').focus();\n" +
"}, 500 );" +
"}" +
"};"+
"        pU.ps." + scriptname + ".gallery_div_keypress_TimeoutId;"+
"        pU.ps." + scriptname + ".gallery_div_keypress_data='';\n"+
"        pU.ps." + scriptname + ".gallery_div_keypress=function(evt)\n"+
"        {\n"+
"                            evt = evt || window.event;\n"+
"                            var charCode = evt.keyCode || evt.which;\n"+
"                            if(charCode==13){ pU.ps." + scriptname + ".Validate(); return;}\n"+
"                          if(charCode==27){ pU.ps." + scriptname + ".resetform(0);return;}\n"+
"                            var delay=500;\n"+
"                            if(pU.ps." + scriptname + ".gallery_div_keypress_data!='') delay=delay/2;\n"+
"                            pU.ps." + scriptname + ".gallery_div_keypress_data+=String.fromCharCode(charCode);\n"+
"                            window.clearTimeout(pU.ps." + scriptname + ".gallery_div_keypress_TimeoutId);     "+
"                              pU.ps." + scriptname + ".gallery_div_keypress_TimeoutId = window.setTimeout('pU.ps." + scriptname + ".gallery_div_keypress_finished();', delay);\n"+
"         };\n"+
                  
"                  pU.ps." + scriptname + ".gallery_div_keypress_finished=function()\n"+
"                {\n"+
"var posi=pU.ps." + scriptname + ".gallery_div_keypress_data*1 -1;"+
"if(posi<0) posi=0;"+
"var item=$('#gallery-div ul.gallery > li').eq(posi);"+
"pU.ps." + scriptname + ".addToCart( item );"+
"                    pU.ps." + scriptname + ".gallery_div_keypress_data='';\n"+
"                };\n"+
"pU.ps." + scriptname + ".addToCart=function( $item ) {\n"+
"var item_=$('#cart_gallery >li[ssid='+$item.attr('ssid')+']');" +
"if(item_.length>0) item_.find('button.add').click();" +
"else {" +
"$item.clone().removeClass('ingallery').appendTo($('#cart_gallery') );"+
" pU.ps."+scriptname+".scrollToBottom('cart');"+
"       pU.ps."+scriptname+".calcTotal_Vat();"+
	"\t}"+
 " };\n"+
 " pU.ps." + scriptname + ".removeFromCart=function( $item ) {\n"+
"    $item.remove();\n"+
"    pU.ps." + scriptname + ".calcTotal_Vat();"+
	"\t\t};\n"+
	"pU.ps.stepquantity=function(caller,val)\n"+
	"\t{\n"+
	  "return pU.ps." + scriptname + ".stepquantity(caller,val);\n"+
	"\t};\n"+
	"pU.ps." + scriptname + ".stepquantity=function(caller,val1)\n"+
	"\t{\n"+
	"\t\tvar qty=$(caller).siblings(\"input.quantity\").eq(0);\n"+
	"\t\t\n"+
	"\t\tvar max=1*filter(qty.attr('max'));\n"+
	"\t\tvar val=qty.val()*1 + val1;\n"+
         "               if(pU.ps." + scriptname + ".isinvoice){ "+
	"\t\tif(val>0 && val<=max)\n"+
	"\t\t{\n"+
	"\t\tqty.val(val);\n"+
	"\t\t}\n"+
        "             } else qty.val(val);\n"+
        "             if(val<=0) { "+
        " var ite=qty.parent().parent();\n"+
        " setTimeout( function () {"+
"pU.ps." + scriptname + ".removeFromCart(ite);"+
"}, 5 );"+
"}\n"+
"              else          pU.ps." + scriptname + ".calcTotal_Vat();\n"+
"        return false;\n"+
	"\t};\n"+
	"\t\n"+
	"\t pU.ps." + scriptname + ".scrollToTop=function(divid)\n"+
	"\t{\n"+
	"\t\tvar mydiv = $('#'+divid);\n"+
	"\t\t\n"+
	"\t\t//mydiv.scrollTop(mydiv.prop('scrollHeight'));\n"+
	"\t\t\n"+
	"\t\tmydiv.stop().animate({\n"+
	"\t\t  scrollTop: 0\n"+
	"\t\t}, 500);\n"+
       "                       pU.ps." + scriptname + ".focusneeder();\n"+
	"\t};\n"+
	"\t pU.ps." + scriptname + ".scrollPageDown=function(divid)\n"+
	"\t{\n"+
	"\t\tvar mydiv = $('#'+divid);\n"+
	"\t\tvar offset=mydiv.height();\n"+
	"\t\tvar scrollTop=mydiv[0].scrollTop;\n"+
	"\t\t//alert(scrollTop+\" \"+offset);\n"+
	"\t\tmydiv.stop().animate({\n"+
	"\t\t  scrollTop: scrollTop+offset\n"+
	"\t\t}, 500);\n"+
       "                       pU.ps." + scriptname + ".focusneeder();\n"+
	"\t};\n"+
	"\t pU.ps." + scriptname + ".scrollPageUp=function(divid)\n"+
	"\t{\n"+
	"\t\tvar mydiv = $('#'+divid);\n"+
	"\t\tvar offset=mydiv.height();\n"+
	"\t\tvar scrollTop=mydiv[0].scrollTop;\n"+
	"\t\t//alert(scrollTop+\" \"+offset);\n"+
	"\t\tmydiv.stop().animate({\n"+
	"\t\t  scrollTop: scrollTop-offset\n"+
	"\t\t}, 500);\n"+
       "                       pU.ps." + scriptname + ".focusneeder();\n"+
	"\t};\n"+	
	"\t pU.ps." + scriptname + ".scrollToBottom=function(divid)\n"+
	"\t{\n"+
	"\tvar mydiv = $('#'+divid);\n"+
	"\t\t\n"+
	"\t\t//mydiv.scrollTop(mydiv.prop('scrollHeight'));\n"+
	"\t\t\n"+
	"\t\tmydiv.stop().animate({\n"+
	"\t\t  scrollTop: mydiv[0].scrollHeight\n"+
	"\t\t}, 500);\n"+
       "                       pU.ps." + scriptname + ".focusneeder();\n"+
	"\t};\n"
            );
    
    // The discount tables are inlined only for invoices with SpecialDiscountAllowed set, under the
    // shared names pU.ps.specialdiscounts and specialdiscounts_items rather than scriptname-scoped
    // ones. calcTotal_Vat reads them only when isinvoice and the SpecialDiscountAllowed preference
    // are both set.
    if(isinvoice && uUser.getSettingInt("SpecialDiscountAllowed") == 1)
    {
     appendString(pw,"pU.ps.specialdiscounts=[];");
     {
        // Selects active rows with a non-empty discount and LocationID 0 or the user's location,
        // sorted by Discount descending. The client applies the first row whose conditions pass,
        // so this order decides which discount wins.
        QueryResult dis=db.query("select * from `special_discounts` where `Status`=1 and `Discount`!='' and (`LocationID`=0 OR `LocationID`=" + uUser.getLocationId() + ") order by `Discount` desc");
        while(dis.next())
        {
            // Each row becomes a JavaScript object literal. Dates lose every dash and times every
            // colon, so a time of 14:30:00 becomes 143000 and compares as an integer against
            // pU.gettoday_int and pU.gettime_int. A blank date or time becomes 0, which the client
            // treats as no bound. Discount is quoted because the client looks for a percent sign
            // in it.
            appendString(pw,"pU.ps.specialdiscounts.push( {'Currency':" + dis.getString("Currency") + "" +
                                    ",'StartDate':" +  defaultIfBlank(dis.getString("StartDate"),"0").replace("-", "") +
                                    ",'StopDate':" +  defaultIfBlank(dis.getString("StopDate"),"0").replace("-", "") +
                                    ",'StartTime':" +  defaultIfBlank(dis.getString("StartTime"),"0").replace(":", "") +
                                    ",'StopTime':" +  defaultIfBlank(dis.getString("StopTime"),"0").replace(":", "") +
                                    ",'MinimumAmount':" + dis.getString("MinimumAmount") + "" +
                                    ",'Discount':'" + dis.getString("Discount") +  "'" +
                            "}" +
                            ");");
            
        }
        dis.close();
     }
     
     
     // Declared for every special-discount invoice, even when AllowItemDiscountsOnWrite is 0, so
     // the client loop finds an empty array instead of an undefined name.
     appendString(pw,"pU.ps.specialdiscounts_items=[];");
      if(uUser.getSettingInt("AllowItemDiscountsOnWrite") == 1)
      {
        // Same status, discount and location filters and the same ordering as the invoice-level
        // rows, read from the item discount table.
        QueryResult dis=db.query("select * from `special_items_discounts` where `Status`=1 and `Discount`!='' and (`LocationID`=0 OR `LocationID`=" + uUser.getLocationId() + ") order by `Discount` desc");
        while(dis.next())
        {
            // ItemIDS is wrapped in leading and trailing commas so the client can search for id
            // followed by a comma past the first character: stored 4,9 becomes ,4,9, and PSID 4 is
            // found at index 1. An empty list becomes ,, which the client treats as every item. A
            // c before an id is matched against the item's cid.
            appendString(pw,"pU.ps.specialdiscounts_items.push( {'Currency':" + dis.getString("Currency") + "" +
                                    ",'StartDate':" +  defaultIfBlank(dis.getString("StartDate"),"0").replace("-", "") +
                                    ",'StopDate':" +  defaultIfBlank(dis.getString("StopDate"),"0").replace("-", "") +
                                    ",'StartTime':" +  defaultIfBlank(dis.getString("StartTime"),"0").replace(":", "") +
                                    ",'StopTime':" +  defaultIfBlank(dis.getString("StopTime"),"0").replace(":", "") +
                                    ",'MinimumQty':" + dis.getString("MinimumQty") + "" +
                                    ",'ItemType':" + dis.getString("ItemType") + "" +
                                    ",'ItemIDS':'," + dis.getString("ItemIDS") + "" +
                                    ",'"+
                                    ",'Discount':'" + dis.getString("Discount") +  "'" +
                            "}" +
                            ");");
            
        }
        dis.close();
     }
    }
            
           // Validate reads TQty, so calcTotal_Vat must have run after the last cart change. It
           // checks the item count, a chosen registered customer, a walk-in name and the currency
           // rate in that order, alerting at the first failure. When invoiceaddfields is above 0
           // it shows the extra-fields panel instead of submitting. writeInvoice writes each cart
           // row as stype, sid, qty, price, taxable, priceA and itemdisc, each followed by a
           // newline, then addnotes and an underscore, with rows joined by newlines. TheTotal is
           // Amount minus VAT when prices include VAT.
           appendString(pw," pU.ps." + scriptname + ".Validate=function()\n"+
                    "{\n"+
                    "\tif (pU.ps." + scriptname + ".TQty==0) {alert('" + translateLabel(uUser,"At least 1 item should be in the cart") + ".');return false;}\n"+
                    "\tif ($$('"+scriptname+"customertype1').checked && $$$('"+scriptname+"CustomerID')==\"\" ) {alert('" + translateLabel(uUser,"Enter the") + " " + translateLabel(uUser,uUser.getCustomerLabel()) + " " + translateLabel(uUser,"name or select a registered") + " " + translateLabel(uUser,uUser.getCustomerLabel()) + "');return false;}\n"+
                    "       if($$('"+scriptname+"customertype0') && $$('"+scriptname+"customertype0').checked && $$$('"+scriptname+"NewCustomerName')==\"\"  ) {alert('" + translateLabel(uUser,"Enter the  Walk-In") + " " + translateLabel(uUser,uUser.getCustomerLabel()) + " " + translateLabel(uUser,"Name") + "');return false;}\n"+
                    "\tif ($$$('"+scriptname+"ToGCRate')==\"\" ) {alert($('#"+scriptname+"ToGCRate').attr('errmsg'));return false;}\n"+
                    " if(pU.ps." + scriptname + ".invoiceaddfields>0)" +
"{" +
"       setabsposition($('#"+scriptname+"invoiceextrafeilds')).show();\n" +
"$$('"+scriptname+"invoiceextrafeilds_proceed').focus();\n" +
"}" +
" else pU.ps." + scriptname + ".writeInvoiceConfirm();"+    
"};\n"+
            " pU.ps." + scriptname + ".writeInvoiceConfirm=function()\n"+
"{\n"+
        "\tpU.ps." + scriptname + ".writeInvoice();\n"+

        "};\n"+        
                    " pU.ps." + scriptname + ".writeInvoice=function()\n"+
                    "{\n"+
                    " var target=$('#"+scriptname+"responsetarget');"+
                    " if(target.attr('ajaxrunning')===\"1\") return false;"+
                    "\tvar itemsdata=\"\";\n"+	
                    "\tvar obj= $('#cart_gallery input.quantity');\n"+
                    "\tvar len=obj.length;\n"+
                    "\tvar i=0;" +
                    "\tfor(i=0;i<len;i++)\n"+
                    "\t{\n"+
         "     var obj_=obj.eq(i); " +
         "     var qty=1*obj_.val();"+
         "     var price=1*filter(obj_.attr('price'));"+
         "     var priceA=1*filter(obj_.attr('priceA'));"+
    	"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"+
    	"\t\titemsdata+=obj_.attr('stype')+\"\\n\";\n"+
    	"\t\titemsdata+=obj_.attr('sid')+\"\\n\";\n"+ 
         "\t\titemsdata+=qty +\"\\n\";\n"+
         "\t\titemsdata+=price+\"\\n\";\n"+   
         "\t\titemsdata+=obj_.attr('taxable')+\"\\n\";\n"+
         "\t\titemsdata+=priceA+\"\\n\";\n"+
         "\t\titemsdata+=obj_.attr('itemdisc')+\"\\n\";\n"+
         "\t        itemsdata+=obj_.attr('addnotes') + \"_\";\n"+
    	"\t}\n" +
          " var TheTotal_g= pU.ps." + scriptname + ".Amount;\n" +
          "  if(pU.ps." + scriptname + ".VatInclusive==1) \n"+
          "  {\n" +
          "  TheTotal_g= pU.ps." + scriptname + ".Amount-pU.ps." + scriptname + ".VAT;\n" +
          "  }\n"+

                    
                    "\t\t\n"+
                    "\t\tvar obj={\t\t\t\n"+
                    "      rpMode:4,\n"+
                    "      _noUI:1,\n"+
                    "\t\t  LastUpdate:$$$('"+scriptname+"LastUpdate'),\n"+
                     "\t\t  csrftokenkey: getelementattr($$('"+scriptname+"csrfcontrol'),'name'),\n"+
                     "\t\t  csrftoken: $$$('"+scriptname+"csrfcontrol'),\n"+
                    "\t\t  CustomerID:$$$('"+scriptname+"CustomerID'),\n"+
                    "Currency:$$$('"+scriptname+"CurrencyID'),\n"+
                    "ToGCRate:$$$('"+scriptname+"ToGCRate'),\n"+
                    "TheTotal:TheTotal_g,\n"+
                    "Total:pU.ps." + scriptname + ".Amount,\n"+
                    "Vat:pU.ps." + scriptname + ".VAT,\n"+
                    "Discount:pU.ps." + scriptname + ".DISC,\n"+
                    "ToPay:pU.ps." + scriptname + ".ToPay,\n"+
                    "Paid:$$$('"+scriptname+"Paid'),\n"+
					"PaidCASH:$$$('"+scriptname+"PaidCASH'),\n"+
					"PaidBANK:$$$('"+scriptname+"PaidBANK'),\n"+
                    "save:1,\n"+
                     "Items:len,\n"+
                     "ItemsData:itemsdata\n"+
			"\t\t\t};\n");
                        
                        
                            // customertype comes from the checked radio when a walk-in radio
                            // exists, otherwise from the single customertype1 field written when
                            // walk-in customers are off.
                            appendString(pw,"   if($$('"+scriptname+"customertype0')) {\n"+
                                "     if($$('"+scriptname+"customertype0').checked) obj.customertype=$$$('"+scriptname+"customertype0');\n"+
                                "     else obj.customertype=$$$('"+scriptname+"customertype1');\n"+
                                "      }\n"+
                                "   else obj.customertype=$$$('"+scriptname+"customertype1');\n"
                                    );
                        
                            
                          // The walk-in fields are added only when present, which covers the
                          // layout that has no walk-in inputs.
                          appendString(pw, "   if($$('"+scriptname+"NewCustomerName'))    obj.NewCustomerName=$$$('"+scriptname+"NewCustomerName');\n");
                          appendString(pw, "   if($$('"+scriptname+"NewCustomerAddress'))    obj.NewCustomerAddress=$$$('"+scriptname+"NewCustomerAddress');\n");
                          appendString(pw, "   if($$('"+scriptname+"NewCustomerMobile'))    obj.NewCustomerMobile=$$$('"+scriptname+"NewCustomerMobile');\n");
						  
						  // Supplied is always 1. Poption falls through to option 2 whenever
						  // neither of the first two radios is checked.
						  appendString(pw,"     obj.Supplied=1;\n");
						  appendString(pw,"     if($$('"+scriptname+"Poption_0').checked) obj.Poption=$$$('"+scriptname+"Poption_0');\n");
						  appendString(pw,"     else if($$('"+scriptname+"Poption_1').checked) obj.Poption=$$$('"+scriptname+"Poption_1');\n");
						  appendString(pw,"     else obj.Poption=$$$('"+scriptname+"Poption_2');\n");
						  // Bank fields are sent whichever payment option is chosen; branch,
						  // reference and depositor are fixed values.
						  appendString(pw,"   obj.BankAccID=$$$('"+scriptname+"BankAccID');\n");
						  appendString(pw,"   obj.BankPType=$$$('"+scriptname+"BankPType');\n");
						  appendString(pw,"   obj.BankBranch='N/A';\n");
						  // The bank date is the server's UTC date string from when the page was
						  // rendered, not from when the sale is submitted.
						  appendString(pw,"   obj.BankDate='"+getUtcDateString()+"';\n");
						  appendString(pw,"   obj.RefNo='N/A';\n");
						  appendString(pw,"   obj.BankDepositor='';\n");
                          // Every non-button input, select and textarea in the extra-fields panel
                          // is copied onto the request under its name attribute, so a field named
                          // like a built-in key such as Paid replaces that value.
                          appendString(pw," if( pU.ps." + scriptname + ".invoiceaddfields>0)" +
 "{" +
 "    $(\"input:not([type='button']),select,textarea\" ,$('#"+scriptname+"invoiceextrafeilds')).each(function()\n" +
 "   {\n" +
 "      var ele=$(this);obj[ele[0].name]=ele[0].value;\n" +
 "   });        \n" +                                                        
"}");
					  
                    // The loading marker and ajaxrunning flag are set before the request and
                    // cleared by both callbacks; a writeInvoice call made while the flag is 1
                    // returns at once.
                    appendString(pw,"  target.html(pU.loadingHTML);");
                    appendString(pw," target.attr('ajaxrunning','1'); ");
                    // submiturl is read from the screen object but not assigned anywhere in this
                    // script, so it has to be set before the first submit.
                    appendString(pw,"\tpU.AjaxData(pU.ps." + scriptname + ".submiturl, obj\n"+
                    "\t\t  ,function(data)\n"+
                    "\t\t  {\n"+
                    "                  target.html(data);");
                    // The reply is first inserted into the response target so its reply element
                    // can be found with jQuery. Only status 1 counts as success, and only then is
                    // LastUpdate replaced with the reply's value for the next submit.
                    appendString(pw,"                  pU.handleFormResponseCode(4,null,target);");
                    appendString(pw,"                    var reply=target.find('reply');");
                    appendString(pw,"                    var status=reply.attr('status')*1;");
                    appendString(pw,"                    if(status==1)");
                    appendString(pw,"                    {");
                    appendString(pw,"                  $$('"+scriptname+"LastUpdate').value=reply.attr('lastupdate');");
                    appendString(pw,"                        var tid=0;");
                    appendString(pw,"                        var uss = reply[0].getElementsByTagName('transactionid');");
                    // The transaction id is the val attribute of the first transactionid element
                    // in the reply.
                    appendString(pw,"                        if(uss.length>0) tid=uss[0].getAttribute('val');");
                    appendString(pw,"                            try{");
                    appendString(pw,"                                if(tid!='') ");
                    appendString(pw,"                                {");
                    // Ids starting with OF go to callprintoffline_visual, which builds the print
                    // data from the page itself; other ids go to callprint. resetform then clears
                    // the screen and gets the id, showing the thank-you message when it compares
                    // above 0.
                    appendString(pw,"if(tid.substring(0,2)==='OF') pU.ps."+scriptname+".callprintoffline_visual(tid);");
                    appendString(pw,"                                  else  pU.ps."+scriptname+".callprint(tid);");
                    appendString(pw,"                                   pU.ps." + scriptname + ".resetform(tid);");
                    appendString(pw,"                                }");
                    // Exceptions from printing or resetting are logged and swallowed, so the
                    // ajaxrunning flag is still cleared afterwards.
                    appendString(pw,"                            }catch(exception){ console_log(exception);}");
                    appendString(pw,"                    }");                         
                    // searchitemsavaillable debounces by 200 ms, passing the text as an extra
                    // setTimeout argument; Enter with text clears the box and adds the first
                    // visible item. searchitemsavaillable2 shows items whose desc contains the
                    // text, ignoring case. selectsearchstockid runs the code through
                    // filterAlphaNumeric, upper-cases it, and looks for an item with class R_1_
                    // plus the code, then bc_ plus the code. If neither exists it fetches with
                    // rpMode=2, moves the returned items into the gallery with click handlers, and
                    // adds the first one.
                    appendString(pw,"                   target.attr('ajaxrunning','0');           \n"+
                    "\t\t  }\n" +               
                     "           ,function(errorThrown ) {\n" +
                     "     target.attr('ajaxrunning','0');           \n" +   
                     "  }\n" +   
                    ");\n" +
                    "};\n"+
"  pU.ps." + scriptname + ".invoicecompleted=function(tid){"+
 "};\n"+
"pU.ps." + scriptname + ".searchitemsavaillabletimeout;"+
" pU.ps." + scriptname + ".searchitemsavaillable=function(evt,data2)"+
    "{"+
    "                            evt = evt || window.event;\n"+
    "                            var charCode = evt.keyCode || evt.which;\n"+
    "                            if(charCode==13 && data2!=''){ "+
    "$$('"+scriptname+"SearchByName').value='';"+
    "var item=$('#gallery-div ul.gallery > li').filter(':visible').eq(0);"+
" pU.ps." + scriptname + ".addToCart( item );"+
" return;"+
"}\n"+
    "window.clearTimeout(pU.ps." + scriptname + ".searchitemsavaillabletimeout);\n"+
    "pU.ps." + scriptname + ".searchitemsavaillabletimeout = window.setTimeout(pU.ps." + scriptname + ".searchitemsavaillable2,'200',data2);\n"+

      "};"+
" pU.ps." + scriptname + ".searchitemsavaillable2=function(data)"+
 "{"+
 "   if(data==='') {$('ul#gallery > li').show();return;}\n"+
"  data=data.toLowerCase();\n"+
"   $('ul#gallery > li' ).each(function( event ) {\n"+
"\t\t\tvar $item = $(this);\n"+
"var data3=$item.attr('desc').toLowerCase();\n"+
"\t\t\tif((data===data3 || data3.indexOf(data)>=0)) $item.show();\n"+
"       else $item.hide();\n"+
"\t\t});\n"+
        "};\n" +    
 " pU.ps." + scriptname + ".searchitemsavaillablecategory=function(data)"+
 "{"+
 "   if(data==='') {$('ul#gallery > li').show();return;}\n"+
"   $('ul#gallery > li' ).each(function( event ) {\n"+
"\t\t\tvar $item = $(this);\n"+
"var data3=$item.attr('cat_id');\n"+
"\t\t\tif(data===data3) $item.show();\n"+
"      else $item.hide();\n"+
"\t\t});\n"+
                  "};"+
                  " pU.ps." + scriptname + ".selectsearchstockid=function(ele)"+
                  "{\n"+
                  "var dat=$(ele).val();"+
"dat=filterAlphaNumeric(dat);\n"+
"dat=dat.toUpperCase();"+
"var item=$('ul.gallery > li.ingallery.R_1_'+dat).eq(0);"+
"if(item.length==0) "+
" item=$('ul.gallery > li.ingallery.bc_'+dat).eq(0);"+
"if(item.length>0) "+
"{" +
"      pU.ps." + scriptname + ".addToCart(item);"+
"} "+
"else{"+
            " pU.getXML('#"+scriptname+"ajaxtempholder'" +
            ",'InvoiceSalesItemsPopJS.jsp?rpMode=2&Ctype=" + uUser.getRenderType() + "&SOSWUnits=1&BarcodeStockID='+dat" +
            ",'InvoiceSalesItemsPopVisual.xsl'" + 
            ",function(){" + 
             " var item=$('#"+scriptname+"ajaxtempholder').children('li').appendTo('#gallery').click(pU.ps." + scriptname + ".itemclick)" + 
            ".eq(0);\n" +
            "if(item.length>0)  pU.ps." + scriptname + ".addToCart(item);"+ 
"}); " +
"} " +
                  "ele.value='';\n" +
                  "ele.focus();\n" +     
                  "}\n"+
                  "     pU.ps." + scriptname + ".TQty=0;\n"+
                  "     pU.ps." + scriptname + ".Amount=0;\n"+
                  "     pU.ps." + scriptname + ".AmountV=0;\n"+
                  "     pU.ps." + scriptname + ".DISC=0;\n"+
                   "     pU.ps." + scriptname + ".VAT=0;\n"+
                      "     pU.ps." + scriptname + ".ToPay=0;\n"+
                    " pU.ps.calcTotal_Vat=function()\n"+
                    "{\n"+
                    "pU.ps." + scriptname + ".calcTotal_Vat();\n"+
                    "};"+    
                    " pU.ps." + scriptname + ".calcTotal_Vat=function()\n"+
                    "{\n");
                    
                    
                    
                    
                    // calcTotal_Vat rebuilds every total from the cart rows on each call, so the
                    // accumulators are zeroed first. It also rewrites each row's priceA, itemdisc
                    // and price attributes, which writeInvoice and the offline print read later.
                    appendString(pw,"     pU.ps." + scriptname + ".TQty=0;\n");
                    appendString(pw,"      pU.ps." + scriptname + ".Amount=0;\n");
                    appendString(pw,"     pU.ps." + scriptname + ".AmountV=0;\n");
                    appendString(pw,"      pU.ps." + scriptname + ".DISC=0;\n");
                    appendString(pw,"      pU.ps." + scriptname + ".VAT=0;\n");
                    appendString(pw,"      pU.ps." + scriptname + ".ToPay=0;\n");
                    
                     appendString(pw,"\tvar obj= $('#cart_gallery input.quantity')\n");
                    appendString(pw,"\tvar len=obj.length;\n");
                    appendString(pw,"\tvar i=0;");
                    // Set when any row gets an item-specific discount; it then clears and hides
                    // the invoice-level discount below.
                    appendString(pw,"var itemspecificdiscount=false;");
                    appendString(pw,"\tfor(i=0;i<len;i++)\n");
                    appendString(pw,"\t{\n");
                        
         appendString(pw,"     var obj_=obj.eq(i); ");
         appendString(pw,"     var qty=1*obj_.val();");
         // Each pass starts from defaultprice, not the price attribute, because price is
         // overwritten with the discounted value at the end of the row. Starting from it would
         // apply the discounts again on every recalculation.
         appendString(pw,"     var price=1*filter(obj_.attr('defaultprice'));");
               
                        	// Three adjustments are tried in turn: customer product rate, customer
                        	// price level, then quantity tier. SDiscountUsed skips the later ones
                        	// once one applies.
                        	appendString(pw," var SDiscountUsed=false;\n");
                    			appendString(pw," var SDiscount='';\n");
                        // The customer's product rates come from a span in the picked customer's
                        // info, read only for a registered customer with CustomerID above 0;
                        // walk-ins leave SDiscount empty.
                        appendString(pw,"if($$('"+scriptname+"customertype1').checked && $$$('"+scriptname+"CustomerID')>0) SDiscount=$('#"+scriptname+"customerinfolabel span.SDiscount').attr('val')+'';\n");
                    			appendString(pw," if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' && SDiscount!='' ) ");
                    			appendString(pw,"{");
             appendString(pw,"       var PSID=obj_.attr('PSID') ;");
             appendString(pw,"       var spti1=SDiscount.split(',');\n");
             appendString(pw,"       var $len=spti1.length;\n");
             appendString(pw,"       var $i;\n");
             appendString(pw,"      for($i=0;$i<$len;$i++)\n");
             appendString(pw,"      {\n");
             // Entries are comma-separated PSID:amount pairs, and the first whose PSID equals the
             // row's PSID is used. Its amount is added to price, taken as a percentage of price
             // when it contains %. With price 100, an entry filter2 reads as 10 with a % gives
             // 110.
             appendString(pw,"var data_=spti1[$i].split(':');\n");
    appendString(pw,"if( data_[0]==PSID) ");
    			appendString(pw,"{");
                          appendString(pw,"SDiscountUsed=true; ");
             appendString(pw,"  price=todecimal( price+    (data_[1].indexOf('%')>-1?price*(filter2(data_[1])/100):filter2(data_[1]))  ," +  uUser.autoPriceDecimalPlaces + ");\n");
              appendString(pw," break;");
    appendString(pw,"}\n");
             appendString(pw,"       }\n");
     appendString(pw,"}");        
     appendString(pw,"  if(!SDiscountUsed)");
      appendString(pw,"{");   
        appendString(pw,"     var PriceDiscountPercent=0;");
       // With AllowDiscountPriceLevels on, PriceDiscountPercent lowers the price by that percent,
       // to autoPriceDecimalPlaces: 10 on 80 gives 72.
       appendString(pw,"     if($$('"+scriptname+"customertype1').checked && $$$('"+scriptname+"CustomerID')>0) PriceDiscountPercent=$('#"+scriptname+"customerinfolabel span.PriceDiscountPercent').attr('val')*1;\n");   
     appendString(pw,"     if(UserPreferences['AllowDiscountPriceLevels']=='1' && PriceDiscountPercent>0){\n");
     appendString(pw,"     var newprice=todecimal( price-price*(PriceDiscountPercent/100) ," + uUser.autoPriceDecimalPlaces + ");\n");
      appendString(pw,"   price=newprice;");
      appendString(pw,"SDiscountUsed=true; ");
    appendString(pw," }");
    appendString(pw," }");
        appendString(pw,"  if(!SDiscountUsed)");
      appendString(pw,"{");
      // This SDiscount is the item's own tier list and replaces the customer value held in the
      // same variable for the rest of the pass.
      appendString(pw,"     var SDiscount=obj_.attr('SDiscount');");
    appendString(pw,"     if(UserPreferences['AllowWholeSalePriceSwitching']=='1' && SDiscount!=''){\n");
    appendString(pw,"      var newprice=price;\n        ");
    appendString(pw,"    var spti1=SDiscount.split(',');\n");
    appendString(pw,"     var $len=spti1.length;\n");
    appendString(pw,"    var $i;\n");
    appendString(pw,"      for($i=0;$i<$len;$i++)\n");
    appendString(pw," {\n");              
    appendString(pw,"     var data_=spti1[$i].split(':');\n");              
    // Each tier is threshold:amount, and every tier the quantity reaches recomputes newprice from
    // the unadjusted price, so the last matching tier in list order wins. With price 20 and tiers
    // 10:5,50:10%, a quantity of 60 ends at 18, not 15.
    appendString(pw,"     if( qty>= 1*data_[0]) newprice=todecimal(price-   (data_[1].indexOf('%')>-1?price*(filter(data_[1])/100):filter(data_[1]))  ," + uUser.autoPriceDecimalPlaces + ");\n");              
    appendString(pw," }\n");    
    appendString(pw,"   price=newprice;");
    appendString(pw," }");
    appendString(pw," }");
    
    // The price is divided by the selected currency's togcrate and kept to 2 places, so 100 at a
    // rate of 4 becomes 25.
    appendString(pw,"  price=todecimal(price/getcomboattr($$('"+scriptname+"CurrencyID'),'togcrate'),2);\n"); 
                        
      // priceA holds the price after customer or tier adjustment and conversion, before the item
      // discount; the offline print shows it and derives the discount percent from it.
      appendString(pw,"  obj_.attr('priceA',price);\n");       
                                          
                        appendString(pw," var PDiscount='0';");
    // hasAccessId(42) is written into the script as a literal true or false, fixed at render time.
    // The first item-discount row that passes every check is used. The checks are: currency -1 or
    // the selected one, date and time windows where 0 means open, quantity at least MinimumQty,
    // item type -1 or equal to stype, and an empty list or one naming the PSID or c plus cid.
    appendString(pw,"if(pU.ps." + scriptname + ".isinvoice && UserPreferences['SpecialDiscountAllowed']=='1' && UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && "+ uUser.hasAccessId(42) +")");
    appendString(pw,"{\n");
    appendString(pw,"       var $i; \n");
    appendString(pw,"        var curdate=pU.gettoday_int(); \n");  
    appendString(pw,"       var curtime=pU.gettime_int(); \n");  
    appendString(pw,"      for($i=0;$i<pU.ps.specialdiscounts_items.length;$i++) \n");  
    appendString(pw,"      { \n");  
    appendString(pw,"          var objD=pU.ps.specialdiscounts_items[$i]; \n");  
    appendString(pw,"          if( \n");  
    appendString(pw,"                  (objD.Currency==-1 || objD.Currency==$$$('"+scriptname+"CurrencyID')*1 )");  
    appendString(pw,"               && (objD.StartDate==0 || objD.StartDate<=curdate)");  
    appendString(pw,"               && (objD.StopDate==0  || objD.StopDate>=curdate)");  
    appendString(pw,"               && (objD.StartTime==0 || objD.StartTime<=curtime)");  
    appendString(pw,"               && (objD.StopTime==0  || objD.StopTime>=curtime)");  
    appendString(pw,"               && (objD.MinimumQty<=qty)");  
    appendString(pw,"               && (objD.ItemType==-1 || objD.ItemType==obj_.attr('stype'))");  
    appendString(pw,"               && (objD.ItemIDS=='' || objD.ItemIDS==',,' || objD.ItemIDS.indexOf(obj_.attr('PSID')+',')>0 || objD.ItemIDS.indexOf('c'+obj_.attr('cid')+',')>0)");  
    appendString(pw,"               ) \n"); 
    appendString(pw,"               {   \n"); 
    appendString(pw,"                    PDiscount=objD.Discount; \n"); 
    appendString(pw,"                     itemspecificdiscount=true;");
    appendString(pw,"                    break;    \n"); 
    appendString(pw,"               } \n"); 
    appendString(pw,"      } \n"); 
    appendString(pw,"}\n"); 
    
    appendString(pw," var disc_temp=0;");
    appendString(pw,"if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && "+ uUser.hasAccessId(42) +"){\n");
    // A discount counts as a percentage only when % appears after the first character. 10% on a
    // price of 50 gives 5, a plain 3 gives 3, and the initial '0' gives 0 when no row matched.
    appendString(pw," if(PDiscount.indexOf('%')>0) disc_temp=todecimal( (filter(PDiscount)/100) * price ," + uUser.autoPriceDecimalPlaces + ");");
    appendString(pw," else disc_temp=todecimal(filter(PDiscount),"+uUser.autoPriceDecimalPlaces+");");
    appendString(pw,"}");
    
    // A discount larger than the price is dropped entirely rather than capped, so the row keeps
    // its full price.
    appendString(pw,"if(disc_temp>price) {disc_temp=0;PDiscount='0';}");
    appendString(pw,"price=price-disc_temp;");
    appendString(pw,"  obj_.attr('itemdisc',disc_temp);\n"); 
    // itemdisc and price are stored on the quantity input because writeInvoice and the print code
    // send them per row.
    appendString(pw,"  obj_.attr('price',price);\n"); 
                        
                        // Totals add qty times the discounted price. Only rows whose taxable
                        // attribute reads as 1 add to AmountV, the base for VAT.
                        appendString(pw,"      pU.ps." + scriptname + ".TQty+=qty;");  
    appendString(pw,"\t\tpU.ps." + scriptname + ".Amount+=(qty*price);\n");
    appendString(pw,"\tif(1*filter(obj_.attr('taxable'))==1)\t");
                        appendString(pw,"             pU.ps." + scriptname + ".AmountV+=(qty*price);\n"); 
    appendString(pw,"\t}\n");
            // VAT is VatRate percent of the taxable amount to 2 places: a rate of 5 on 200 gives
            // 10. VatRate and VatInclusive are read from the screen object and are not set in this
            // script.
            appendString(pw," pU.ps." + scriptname + ".VAT=todecimal( (pU.ps." + scriptname + ".VatRate/100)*pU.ps." + scriptname + ".AmountV ,2);");
    
      // The invoice-level discount block runs only for users allowed to discount; otherwise DISC
      // stays at 0 from the reset above.
      appendString(pw,"if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && "+ uUser.hasAccessId(42) +"){\n");
    
    // An item-specific discount clears and hides the invoice-level discount, so the two never
    // apply together.
    appendString(pw,"if(itemspecificdiscount)");
    appendString(pw,"{");
      appendString(pw,"$$('"+scriptname+"DiscountPercent').value=''; \n");    
     appendString(pw,"$$('"+scriptname+"Discount').value=''; \n");   
    appendString(pw,"$('#"+scriptname+"DiscountControlDiv').addClass('hide');");    
      appendString(pw,"}");
    appendString(pw,"else{");
    appendString(pw,"$('#"+scriptname+"DiscountControlDiv').removeClass('hide');");
    appendString(pw,"}");
    appendString(pw,"if(!itemspecificdiscount)");
    appendString(pw,"{");
    // When direct entry is not allowed, the boxes are cleared so the automatic rules below refill
    // them for the current Amount.
    appendString(pw,"if(UserPreferences['DirectDiscountEntryAllowed']=='0')");
    appendString(pw,"{");           
            appendString(pw,"$$('"+scriptname+"DiscountPercent').value=''; \n");   
             appendString(pw,"$$('"+scriptname+"Discount').value=''; \n"); 
    appendString(pw,"}");   
    appendString(pw,"var autodiscountgotten=false;");      
    // The first invoice-level rule whose currency, date and time window pass, and whose
    // MinimumAmount is at most the pre-discount Amount, fills the percent box or the amount box
    // depending on where % appears.
    appendString(pw,"if(!autodiscountgotten && pU.ps." + scriptname + ".isinvoice && UserPreferences['SpecialDiscountAllowed']=='1')");
    appendString(pw,"{\n");
    appendString(pw,"       var $i; \n");
    appendString(pw,"        var curdate=pU.gettoday_int(); \n");  
    appendString(pw,"       var curtime=pU.gettime_int(); \n");  
    appendString(pw,"      for($i=0;$i<pU.ps.specialdiscounts.length;$i++) \n");  
    appendString(pw,"      { \n");  
    appendString(pw,"          var obj=pU.ps.specialdiscounts[$i]; \n");  
    appendString(pw,"          if( \n");  
    appendString(pw,"                  (obj.Currency==-1 || obj.Currency==$$$('"+scriptname+"CurrencyID')*1 )");  
    appendString(pw,"               && (obj.StartDate==0 || obj.StartDate<=curdate)");  
    appendString(pw,"               && (obj.StopDate==0  || obj.StopDate>=curdate)");  
    appendString(pw,"               && (obj.StartTime==0 || obj.StartTime<=curtime)");  
    appendString(pw,"               && (obj.StopTime==0  || obj.StopTime>=curtime)");  
    appendString(pw,"               && (obj.MinimumAmount<=pU.ps." + scriptname + ".Amount)");  
    appendString(pw,"               ) \n"); 
    appendString(pw,"               {   \n"); 
    appendString(pw,"if(obj.Discount.indexOf('%')>0) $$('"+scriptname+"DiscountPercent').value=filter(obj.Discount); \n");  
    appendString(pw,"else  $$('"+scriptname+"Discount').value=filter(obj.Discount); \n");  
    appendString(pw,"                    autodiscountgotten=true;\n");
    appendString(pw,"                    break;    \n"); 
    appendString(pw,"               } \n"); 
    appendString(pw,"      } \n"); 
    appendString(pw,"}\n");
    
    // Loyalty points act as a discount only when no rule applied, on an invoice for a registered
    // customer, and only once the unconverted value reaches MinimumPointValueRequired. The value
    // is then converted by the currency rate and fills the amount box only while it is empty, so a
    // typed discount stays.
    appendString(pw,"if(!autodiscountgotten && pU.ps." + scriptname + ".isinvoice &&  UserPreferences['PointAccuSystem']=='1' && $$('"+scriptname+"customertype1').checked &&  $$$('"+scriptname+"CustomerID')>0)");
    appendString(pw,"{");
    appendString(pw,"var PointValue=$('#"+scriptname+"customerinfolabel span.PointValue').attr('val')*1;\n");
    appendString(pw,"if(PointValue>=UserPreferences['MinimumPointValueRequired'])\n");
    appendString(pw," {\n");
    appendString(pw,"PointValue=todecimal(PointValue/getcomboattr($$('"+scriptname+"CurrencyID'),'togcrate'),2);\n");
    appendString(pw," if(PointValue>0)\n");
    appendString(pw," {\n");
    appendString(pw,"    if($$$('"+scriptname+"Discount')=='') $$('"+scriptname+"Discount').value=PointValue;\n");
    appendString(pw," autodiscountgotten=true;\n");
    appendString(pw," }\n");
    appendString(pw," }\n");
    appendString(pw,"}");
    
    appendString(pw,"}");

    // A non-empty percent is always turned into the amount box and overwrites what is there: 10 on
    // an Amount of 200 writes 20.
    appendString(pw," var discountpercent=$$$('"+scriptname+"DiscountPercent');\n");
    appendString(pw," if(discountpercent!=''){$$('"+scriptname+"Discount').value=todecimal((discountpercent*1/100)*pU.ps."+scriptname+".Amount ,"+uUser.autoPriceDecimalPlaces+");}\n");
    appendString(pw,"pU.ps."+scriptname+".DISC= filter($$('"+scriptname+"Discount').value);\n");
    // A discount larger than Amount is reset to 0 and its box cleared.
    appendString(pw," if(pU.ps."+scriptname+".DISC>pU.ps."+scriptname+".Amount) {pU.ps."+scriptname+".DISC=0;$$('"+scriptname+"Discount').value='';}\n");
    appendString(pw,"}\n");
    
                    
                    // With VatInclusive at 1 the VAT is already inside Amount, so ToPay is Amount
                    // minus DISC; otherwise VAT is added. Amount 200, VAT 10 and DISC 20 give 180
                    // inclusive and 190 exclusive.
                    appendString(pw,"  if(pU.ps." + scriptname + ".VatInclusive==1) \n");
                    appendString(pw,"  {\n");
                    appendString(pw," pU.ps."+scriptname+".ToPay=pU.ps."+scriptname+".Amount-pU.ps." + scriptname + ".DISC;\n");
                    appendString(pw,"  }\n");
                    appendString(pw,"  else\n");
                    appendString(pw,"  {\n");
                    appendString(pw,"\tpU.ps."+scriptname+".ToPay= pU.ps."+scriptname+".Amount+ pU.ps." + scriptname + ".VAT- pU.ps." + scriptname + ".DISC ;\n");
                    appendString(pw,"  }\n");
                    appendString(pw,"   \n");
                    

                    
                    // ToPay is kept to 2 places before it is shown and before Paid is copied from
                    // it.
                    appendString(pw,"pU.ps."+scriptname+".ToPay=todecimal(pU.ps."+scriptname+".ToPay,2);\n");
                    appendString(pw,"  $('#"+scriptname+"carttqty').text(format(pU.ps."+scriptname+".TQty));\n");
                    appendString(pw,"  $('#"+scriptname+"GTotal').text(format(pU.ps."+scriptname+".Amount));\n");
                    appendString(pw,"  $('#"+scriptname+"VAT').text(format(pU.ps."+scriptname+".VAT));\n");
                    
                    appendString(pw," var topayformated=format(pU.ps." + scriptname + ".ToPay);");
                    appendString(pw,"  $('#"+scriptname+"topay').text(topayformated);\n");
                    
                    // Paid follows ToPay for a walk-in sale or when registered customers must pay
                    // in full, but is forced back to 0 when payments during invoicing are off. For
                    // other registered sales the cashier's entry is left alone.
                    appendString(pw,"       if((($$('"+scriptname+"customertype0') && $$('"+scriptname+"customertype0').checked) || UserPreferences['RegCustomerPaysComplete']=='1') && $$('"+scriptname+"Paid'))");
                    appendString(pw,"{ ");
                    appendString(pw,"     $$('"+scriptname+"Paid').value=pU.ps."+scriptname+".ToPay;");
                    appendString(pw,"             if(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='0') $$('"+scriptname+"Paid').value='0'; ");
                    appendString(pw,"}");
                    
                    
                    // When window.dpole is present, the display shows the amount only when ToPay
                    // is above 0, prefixed with the currency's valuename.
                    appendString(pw," if(window.dpole  ) ");
                    appendString(pw,"{\n");
                    
                     appendString(pw,"if(pU.ps."+scriptname+".ToPay>0) window.dpole.showCustomerDisplayData2('To Pay:',getcomboattr($$('" + scriptname + "CurrencyID'),'valuename')+topayformated);\n");
                    appendString(pw,"}\n");
                    
                    appendString(pw,"   pU.ps." + scriptname + ".focusneeder();\n");
                    // The previous submission's reply is removed once the cart changes.
                    appendString(pw,"      $('#"+scriptname+"responsetarget').empty();");
                    appendString(pw,"};\n");
                    
                    
                    // Does a full reset when per-customer rates or price levels are enabled, since
                    // cart prices then depend on the chosen customer; otherwise it only
                    // recalculates. Case 0 (walk-in) fills Paid from ToPay, or 0 when payments are
                    // off, and locks it. Case 1 (registered) clears Paid unless full payment is
                    // required, and unlocks it only when payments are allowed.
                    appendString(pw," pU.ps." + scriptname + ".resetform_customerchange=function(caller)\n"+
                    "{\n");
                    
                    appendString(pw,"if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' || UserPreferences['AllowDiscountPriceLevels']=='1') pU.ps." + scriptname + ".resetform(0);\n");
                    appendString(pw,"else pU.ps." + scriptname + ".calcTotal_Vat();\n");
		    appendString(pw,"switch(caller){\n");
                    
			appendString(pw,"case 0:\n");
					appendString(pw,"$$('"+scriptname+"Paid').value=(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='0'?'0':pU.ps."+scriptname+".ToPay);");
					appendString(pw,"$('#"+scriptname+"Paid').attr('readonly','readonly');");
			appendString(pw," break;\n");
			appendString(pw,"case 1:\n");
					appendString(pw,"if(UserPreferences['RegCustomerPaysComplete']=='0') $$('"+scriptname+"Paid').value=0; ");
					appendString(pw,"if(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='1') $('#"+scriptname+"Paid').removeAttr('readonly'); ");
                    			appendString(pw,"else $('#"+scriptname+"Paid').attr('readonly','readonly');   ");
			appendString(pw,"break;\n");
			
		    appendString(pw,"}\n");
                    
                    
                    appendString(pw,"};\n");
                    
                    // Returns the screen to an empty cart with default customer and payment state.
                    // A positive InvoiceID shows the display's thank-you message, then the welcome
                    // message after 5 seconds.
                    appendString(pw," pU.ps." + scriptname + ".resetform=function(InvoiceID)\n"+
                        "{\n");
                    
                    appendString(pw,"$('li','#cart_gallery').remove();\n");
                    // After emptying the cart it also removes any list item on the page whose
                    // quantity input has an empty max attribute.
                    appendString(pw,"$(\"li input.quantity[max='']\").parent().parent().remove();\n");
                                                            
                    appendString(pw,"  $('#"+scriptname+"carttqty').text('0');\n");
                    appendString(pw,"  pU.ps." + scriptname + ".TQty=0;\n");
                    appendString(pw,"  $('#"+scriptname+"GTotal').text('0');\n");
                    appendString(pw,"  $('#"+scriptname+"VAT').text('0');\n");
                    appendString(pw,"  $('#"+scriptname+"DISC').text('0');\n");
                    appendString(pw,"  $('#"+scriptname+"topay').text('0');\n");
                    appendString(pw,"      $$('"+scriptname+"Paid').value=\"0\";\n");
                    appendString(pw,"      $$('"+scriptname+"Discount').value=\"\";\n");
                    appendString(pw,"      $$('"+scriptname+"DiscountPercent').value=\"\";\n");
                    
                    
                    // Walk-in fields are reset only if they exist, the name back to the default
                    // from UserPreferences.
                    appendString(pw,"   if($$('"+scriptname+"NewCustomerName'))    $$('"+scriptname+"NewCustomerName').value=UserPreferences['DefaultWalkinCustomerName'];\n");
                    appendString(pw,"   if($$('"+scriptname+"NewCustomerAddress'))  $$('"+scriptname+"NewCustomerAddress').value='';\n");
                    appendString(pw,"   if($$('"+scriptname+"NewCustomerMobile'))   $$('"+scriptname+"NewCustomerMobile').value='';\n");
					// Payment goes back to cash when the default is 0 and to bank for any other
					// default, with the split inputs hidden in both cases.
					appendString(pw," if(UserPreferences['DefaultPaymentMethod']=='0')");
                    appendString(pw,"{");
					appendString(pw,"$$('"+scriptname+"Poption_0').checked=true;\n");
					appendString(pw,"toggleHide('"+scriptname+"BankInfo','');toggleHide('"+scriptname+"SplitPayment','');");
                    appendString(pw,"}\n");
					appendString(pw,"else{");
					appendString(pw,"$$('"+scriptname+"Poption_1').checked=true;\n");
					appendString(pw,"toggleShow('"+scriptname+"BankInfo','');toggleHide('"+scriptname+"SplitPayment','');");
					appendString(pw,"}\n");
                    
                    appendString(pw,"if(pU.ps." + scriptname + ".isinvoice==true) ");
                    appendString(pw,"{");
                    appendString(pw," }\n");
                     
                     appendString(pw," if(window.dpole)");
		        appendString(pw,"{");
		        appendString(pw,"if(InvoiceID>0) {");
                    appendString(pw," window.dpole.showCustomerDisplayThankyouMessage(); ");
                    appendString(pw," setTimeout( function () {window.dpole.showCustomerDisplayWelcomeMessage();}, 5000 );");
                    appendString(pw,"}\n");
                    appendString(pw,"else window.dpole.showCustomerDisplayWelcomeMessage();\n");
			appendString(pw,"}\n");
                    appendString(pw,"   pU.ps." + scriptname + ".focusneeder();\n");
                    appendString(pw,"};\n");
                    
                    // Builds the print payload from the page alone: totals from the screen object,
                    // customer details from the form, and rows from the cart inputs. It then opens
                    // the invoice or quotation template with that payload.
                    appendString(pw," pU.ps." + scriptname + ".callprintoffline_visual=function(nid)\n");
                    appendString(pw,"{\n");
                    appendString(pw,"var pc={};\n");
                    
                    appendString(pw,"pc.tid=nid;\n");
                    appendString(pw,"pc.datetime=pU.getcurrenttimeformarted();\n");
                    appendString(pw,"pc.customerid=$$$('"+scriptname+"CustomerID');\n");                  
                    appendString(pw,"if($$('"+scriptname+"customertype1') && $$('"+scriptname+"customertype1').checked)\n");
                    appendString(pw,"{\n");
                    // For a registered customer the picker's displayed text is split on colons
                    // into name, company and mobile, so that text needs at least three parts.
                    appendString(pw,"var cnm=$('#"+scriptname+"CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n");
                    appendString(pw,"pc.customername=cnm[0].trim();\n");
                    appendString(pw,"pc.companyname=cnm[1].trim();\n");
                    appendString(pw,"pc.mobile=cnm[2];\n");

                    appendString(pw," }\n");
                    appendString(pw,"else\n");
                    appendString(pw,"{\n");
                    appendString(pw,"pc.customername=$$$('"+scriptname+"NewCustomerName');\n");
                    appendString(pw,"pc.companyname='';\n");
                    appendString(pw,"pc.mobile=$$$('"+scriptname+"NewCustomerMobile');\n");
                    appendString(pw,"}\n");
                    
                    appendString(pw,"pc.total=format(pU.ps."+scriptname+".Amount);\n");
		    appendString(pw,"pc.vat=format(pU.ps."+scriptname+".VAT);\n");
		    appendString(pw,"pc.topay=format(pU.ps."+scriptname+".ToPay);\n");
		    // Paid is printed only for invoices; other documents get an empty string.
		    appendString(pw,(isinvoice? "pc.paid=format(filter($$$('"+scriptname+"Paid')));\n":"pc.paid='';\n"));
		    appendString(pw,"pc.discount=format(pU.ps."+scriptname+".DISC);\n");
                    
                    // The amount in words is ToPay through pU.numberword.toword, followed by the
                    // currency's valueword attribute.
                    appendString(pw,"pc.amountinwords=pU.numberword.toword(pU.ps." + scriptname + ".ToPay)+' '+getcomboattr($$('"+scriptname+"CurrencyID'),'valueword');\n");
                    appendString(pw,"pc.currency=getcomboattr($$('"+scriptname+"CurrencyID'),'valuesymbol');\n");    
           
             appendString(pw,"pc.items=[];");
            appendString(pw,"\tvar items=  $('#cart_gallery input.quantity');\n");
    	    appendString(pw,"\tvar len=items.length;\n");
        	appendString(pw,"\tvar i=1;\n");
		appendString(pw,"\tvar sn=0;\n");
    		appendString(pw,"\tfor(i=0;i<len;i++)");
    		appendString(pw,"\t{\n");			
	        appendString(pw,"     var obj_=items.eq(i); ");
		appendString(pw," sn++;");
		appendString(pw,"              var itemsdata={");
		appendString(pw,"'sn':sn");
		appendString(pw,",'desc':obj_.attr('desc')");
		appendString(pw,",'qty':1*obj_.val()");
		appendString(pw,",'priceA':format(filter(obj_.attr('priceA')))");
		appendString(pw,",'itemdiscount':format(filter(obj_.attr('itemdisc')))");
		// The item discount percent is itemdisc divided by priceA times 100, so a discount of 5 on
		// 50 prints as 10.
		appendString(pw,",'itemdiscountper':todecimal((filter(obj_.attr('itemdisc'))/filter(obj_.attr('priceA')))*100," + uUser.autoPriceDecimalPlaces + ")");
		appendString(pw,",'price':format(filter(obj_.attr('price')))");
		// Amount is the stored discounted price times the current quantity.
		appendString(pw,",'amount':format(obj_.val()*filter(obj_.attr('price')))");
		appendString(pw,",'fulldesc':obj_.attr('fulldesc')");
		appendString(pw,"};\n");
		appendString(pw,"pc.items.push(itemsdata);");
    		appendString(pw,"\t}\n");                    
                    // The template path and title are chosen at render time from isinvoice, and
                    // the print frame is named after the transaction id.
                    appendString(pw,(isinvoice? " pU.loadPrintPopManual(nid+'_printframe','Print " + uUser.getInvoiceLabel() + "','/Sales_InvoicePrinterTemplate.jsp',pc);\n" : " pU.loadPrintPopManual(nid+'_printframe','Print " + uUser.getQuotationLabel() + "','/Sales_PInvoicePrinterTemplate.jsp',pc);\n" ));
                    appendString(pw,"}\n");
    appendString(pw,"" +
                    "\t\t\t\t  </script> \n");                                
           // When item notes are disabled, a page style hides add_notes inputs inside the cart
           // column; writeInvoice still sends each row's addnotes attribute.
           if(uUser.getSettingInt("AllowAddNotesToInvoiceItems")==0) appendString(pw,"<style> #cart-container input.add_notes{display:none;}</style>");
    }

	/**
	 * Returns a fixed description string that does not depend on any request.
	 */
	@Override
	public String getServletInfo()
	{
		return "Servlet/Page Sales_InvoiceWriteVisualBase";
	}
}
