/*
 * Renders an empty printable invoice or quotation template that the browser later fills by calling
 * the JavaScript putContent function with transaction data. A type of "i" (the default, case
 * ignored) selects the invoice label and the "invoice" table name; any other type gives a
 * quotation and "invoicep". The header uses the user's location details and fixed customer values.
 * The page body then holds an empty items table and zeroed totals, followed by the footer and the
 * filling script. Exceptions are printed only with debug logging, and writeResponse always sends
 * whatever was built.
 */
import java.sql.SQLException;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoicePrinterTemplate", urlPatterns = { "/Sales_InvoicePrinterTemplate.jsp", "/Sales_PInvoicePrinterTemplate.jsp" })
public class InvoicePrinterTemplateServlet extends InvoicePrinter {
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
		this.renderPage(request, response,  user, db );
		String type="i";
		// The raw parameter decides whether type is replaced, and the sanitized value is what gets
		// compared.
		if(isNotBlank(this.getParamString(request, "type"))) type= getSanitizedParam(request, "type");
		int isinvoice = 0;
		if( this.equalsIgnoreCaseNullable(type,"i")) isinvoice = 1;
		StringBuilder out = new StringBuilder();
		// These fixed customer values go to writeDocument and writeFooter. putContent later
		// overwrites the fields it finds by id.
		XmlDocument customerXmlContact = null;
		String customername = user.getFirstAndLastName();
		String customerTitle = "Mr.";
		String customerNameFormat = "FirstName LastName";
		String customercoyName = "COYNAME HERE";
		String customercoyPhone = "23400000000";
		String customercoyEmailInvoice = "";
		String customercoyWebsiteInInvoice = "";
		String offlineInvoiceId ="OF_123456790";
		double paidAmount = 0;
		String userId = user.getUserId()+"";
		List customerNotes = null;
		List archivedNotes = null;
		int showchecklistitems = 0;
		String waybillImageUri=null;
		String offlineCode = "";
		try {
			// offlineCode is set first in the try, so the response name below always carries it,
			// even when a later step throws.
			offlineCode = "OF_123456";
			String amountInWordsText = "";
			// Precision level 0 is used for both the currency word here and the currency entity in
			// the totals.
			int invoicePrecisionLevel = 0;
			String currencyWordName = user.getCurrencyWordById(invoicePrecisionLevel);
			// All totals stay zero on the server; putContent replaces the printed numbers.
			double totalAmount = 0;
			double grossAmount = 0;
			double itemdiscountSum = 0;
			double customerVatAmount = 0;
			double amountPaid = 0;
			// The invoice ID passed on is the user's ID as text.
			String invoiceId  = user.getUserId()+"";
			String locationId = user.getLocationId()+"";
			String amountInWords = "";
			String invoiceTitle=(isinvoice==1?user.getInvoiceLabel().toUpperCase():user.getQuotationLabel().toUpperCase());
			// Company name, address, phone, email and website come from the row in off_locations
			// for the user's location.
			QueryResult res =db.executeQuery(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='"+locationId+"'");
			res.next();
			String coyName = res.getString("Name");
			String address = res.getString("Address");
			String phone = res.getString("PhoneNumber");
			String eEmail = res.getString("OfficeEmail");
			String webSite = res.getString("OfficeWebsite");
			res.close();
			String customer = user.getCustomerLabel();
			String customerName = user.getContactNameLabel();
			String customerCompany = user.getCompanyNameLabel();
			String typecomment = "";
			if(isinvoice==1) typecomment = " Invoice"; else typecomment = "Quotation";
			// offlineMode is an inherited field set here before writeDocument and writeFooter run.
			offlineMode = true;
			// Layout 2 is handled as 0. Layout 0 puts the thank-you message beside the totals.
			// Layout 1 uses the "_m" totals box, puts the message after the amount in words, and
			// has the script transpose the items table.
			int multicolumn = user.getPrintLayout();
			if(multicolumn == 2)
				multicolumn = 0;
			writeDocument(out,user,request, db, invoiceTitle, coyName, phone, address, eEmail, webSite, customername, customerNameFormat, customerTitle, customercoyName, customercoyPhone, customercoyEmailInvoice, customercoyWebsiteInInvoice, offlineInvoiceId,customer,customerName,customerCompany,paidAmount,invoiceId,currencyWordName,offlineCode,"",typecomment,multicolumn,invoicePrecisionLevel,amountInWords,customerNotes,archivedNotes,(isinvoice==1?"invoice":"invoicep"),customerXmlContact);
				
			this.writeNothing(out, customercoyWebsiteInInvoice, invoiceId);
			
			this.appendString(out,"<div id=\"subcontentdiv\">");
			
			// The three discount columns appear only when ShowItemDiscountsOnPrintout is 1. The
			// row template in the script uses the same test, so header and cells line up.
			this.appendString(out,"    \n    <hr class=\"hrclear\" style=\"margin-top:0;margin-bottom:0\"/>    <table   id=\"SalesItems\"  class=\"bold3 \" >"+
			"       \t<thead><tr><th class=\"left3\" >S/N</th><th>"+translateLabel(user, "Description")+"</th>"+
			"<th class=\"hideonprint hide warehousedist\" >"+user.getWareHouseLabel()+"</th>"+
			"<th>"+translateLabel(user, "Qty")+"</th>"+
			(user.getSettingInt("ShowItemDiscountsOnPrintout")==1?"<th class=\"itdshown priceA\">"+translateLabel(user, "Incl Price")+"</th>"+"<th class=\"itdshown itemdiscount\">Disc</th><th class=\"itdshown itemdiscountper\">Disc %</th>":"")  + 
				"<th>"+translateLabel(user, "Price")+"</th>  "+
				"<th>"+translateLabel(user, "Amount")+"</th>"+
				"</tr>"+
				"       \t</thead>"+
				"       \t<tbody>");
				
				// The items body is closed empty. The script appends one row per item to
				// table#SalesItems tbody.
				this.appendString(out,"</tbody></table>"+
						(multicolumn==0?"    <div class=\"thankyou_totals \" >"+
								"<div id=\"Message\"  >"+
								"<span class='extramsg'><br/></span>"+
								"<div class='thankyoumsg'>"+user.getThankYouMessage()+"</div></div>":"")+
								"<div id=\"invoice_toltals"+(multicolumn==1?"_m":"")+"\" >"+
								"     <label class=\"row\">"+translateLabel(user, "Sub Total")+": <strong class=\"print_currency\">  "+user.getCurrencyEntityById(invoicePrecisionLevel)+"</strong>"+
								" <span  class=\"bold\" id=\"print_grosstotal\">  "+formatNumber(grossAmount, 2)+"</span>"+
								"            </label>"+
								("     \n"));
				// The VAT and discount labels carry ids so the script can remove them when their
				// value is empty or "0".
				this.appendString(out," <label id=\"vat_label\" class=\"row\"><br class='removable'/>"+translateLabel(user, "Vat")+": <strong class=\"print_currency\">  "+user.getCurrencyEntityById(invoicePrecisionLevel)+"</strong>"+
							" <span  class=\"bold\" id=\"print_vat\">  "+formatNumber(customerVatAmount, 2)+"</span>"+
							"            </label>");
				this.appendString(out," <label id=\"discount_label\" class=\"row\"><br class='removable'/>"+translateLabel(user, "Discount")+": <strong class=\"print_currency\">  "+user.getCurrencyEntityById(invoicePrecisionLevel)+"</strong>"+
							" <span  class=\"bold\" id=\"print_discount\">  "+formatNumber(itemdiscountSum, 2)+"</span>"+
							"            </label>");
				// The total shown is totalAmount minus itemdiscountSum, which is 0 here until
				// putContent sets it.
				this.appendString(out,"<br  />"+
						"  <label class=\"row\">"+translateLabel(user, "Total")+": <strong class=\"print_currency\">  "+user.getCurrencyEntityById(invoicePrecisionLevel)+"</strong>"+
						"     <span  class=\"bold \" id=\"print_total\">  "+formatNumber(totalAmount-itemdiscountSum, 2)+"</span>"+
						"    </label>");
				
				this.appendString(out,"<label id=\"printpaid\" class=\"row\"> <br/> Paid: <strong class=\"print_currency\">  "+user.getCurrencyEntityById(invoicePrecisionLevel)+"</strong>"+
						" <span  class=\"bold  \" id=\"print_paid\">  "+formatNumber(amountPaid, 2)+"</span>"+
						"            </label>");

				// This closes the totals box and, in layout 0, also the thankyou_totals wrapper
				// opened above.
				this.appendString(out,"</div>"+(multicolumn==0?"</div>    \n":"")+
							"    <div class=\"amountinwords \">  \n"+
							"    \t"+"Amount In Words:"+"<span id=\"toword\" class=\"bold\">  "+amountInWordsText+"</span>     </div>"+
							"<hr class=\"hrclear\"  />"+((multicolumn==1)?("<div id=\"Message\"  >"+
							"<span class='extramsg'><br/></span>"+
							"<div class='thankyoumsg'>"+user.getThankYouMessage()+"</div></div>"):"") );
				
			this.appendString(out,"</div>");
			this.appendString(out,"<div id=\"sidecontentifneeded\"></div>");
			// The authenticity string is passed only when printed transaction authenticity is on;
			// otherwise an empty string is passed.
			this.writeFooter(out, user, customername, waybillImageUri, showchecklistitems, customerNameFormat, customerTitle, user.isPrintedTransactionAuthenticity()?"78098_3_OF/343466_34":"", "",multicolumn , false);
			
			
			// A value of 1 adds each item's fulldesc span under its name in the row template.
			int showProductDesc = user.getSettingInt("ShowProductsDescInInv") ;
	
			// The contentinserted counter makes only the first putContent call fill the page;
			// later calls just count and log. An empty customer id, mobile or company name removes
			// its parent element, and a VAT, discount or paid value of '' or '0' removes its
			// label. After the rows are appended, layout 1 transposes the table, customcodeonready
			// runs, a QR code is generated with code 1 for invoices or 4 otherwise when
			// authenticity is on, and the print time is filled in.
			this.appendString(out,"<script type=\"text/javascript\"> var contentinserted=0;"+
				"function putContent(pc){"+
				"if(contentinserted>0) {contentinserted++; console.log('additional call:'+contentinserted); return;}"+
			    "$('#print_customerid').text(pc.customerid);"+
				"if(pc.customerid=='') $('#print_customerid').parent().remove();"+
			    "$('#print_customername').text(pc.customername);"+
			    "$('#print_customernamesign').text(pc.customername);"+
			    "$('#print_customermobile').text(pc.mobile);"+
			    "if(pc.mobile=='') $('#print_customermobile').parent().remove();"+
			    "$('#print_customercoyname').text(pc.companyname);"+
			    "if(pc.companyname=='') $('#print_customercoyname').parent().remove();"+
			    "$('#print_tid').text(pc.tid);"+
			    "$('#print_tdatetime').text(pc.datetime);"+
			    "$('#print_grosstotal').text(pc.total);"+
			    "$('#print_vat').text(pc.vat);"+
			    "if(pc.vat=='' || pc.vat=='0') $('#vat_label').remove();"+
				
				"$('#print_discount').text(pc.discount);"+
			    "if(pc.discount=='' || pc.discount=='0') $('#discount_label').remove();"+
				
			    "$('#print_total').text(pc.topay);"+
			    "$('#print_paid').text(pc.paid);"+
			    "if(pc.paid=='' || pc.paid=='0') $('#printpaid').remove();"+
			    
 				"$('.print_currency').text(pc.currency);"+
 		   		"$('#print_amount').text(pc.amount);"+
				"$('#toword').text(pc.amountinwords);"+
				"pc.items.forEach(function(obj) {"+
				"  var datahtml='<tr>"+
				"<td class=\"left3\">'+obj.sn+'</td>"+
				"<td class=\"name_desc\"><span class=\"prod_name\">'+obj.desc+'</span>"+(showProductDesc==1?"<span class=\"prod_desc\">'+obj.fulldesc+'</span>":"")+"</td>"+
				"<td class=\"hideonprint hide  warehousedist\"></td>"+
				"<td class=\"qty\">'+obj.qty+'</td>"+
				(user.getSettingInt("ShowItemDiscountsOnPrintout")==1?"<td class=\"ocols itdshown priceA\">'+obj.priceA+'</td>"+
				"<td class=\"ocols itdshown itemdiscount\">'+obj.itemdiscount+'</td><td class=\"ocols itdshown itemdiscountper\">'+obj.itemdiscountper+' %</td>":"") + 
				"<td class=\"uprice\">'+obj.price+'</td>"+
				"<td class=\"lamount\">'+obj.amount+'</td>"+
			    "</tr>';"+
				"$('table#SalesItems tbody').append(datahtml);"+
			    "});"+
			     " contentinserted++;"+
			    (multicolumn==1?"transposetableSalesitems('SalesItems');\n":"")+
				"customcodeonready();\n"+
				(user.isPrintedTransactionAuthenticity()?"generateQRBarcodeOffline(pc.tid,"+(isinvoice==1?"1":"4")+","+user.getUserId()+");\n":"")+
				"$('.timeprinted').text('Time Printed: '+(new Date()).toLocaleString());"+
				"}"+
			    "</script>"+
			    "<style> a.otherlinksnearprint{display:none;}</style>"
					);
			} catch (Exception ex) {
				// Errors are not rethrown, so a page cut short mid-way is still sent below.
				if(user.debugLogging)
			System.out.println("Invoice Printer Exception:" + ex.getMessage());
			}
		// The response name is the invoice or quotation label, an underscore, and offlineCode, for
		// example "Invoice_OF_123456".
		this.writeResponse(request, response, db,  user, (isinvoice==1?user.getInvoiceLabel():user.getQuotationLabel())+"_"+offlineCode, out);
		}
	
	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_InvoicePrinter";
	}
}
