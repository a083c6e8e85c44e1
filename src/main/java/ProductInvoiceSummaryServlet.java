/*
 * Produces a per-product summary of invoice items: for each product it totals quantity, discount
 * and amount, converted by the invoice's ToGCRate, within filters read from request parameters.
 * processRequest collects those filters into one map and hands it to
 * SqlQueries.buildProformaItemsSelect, which supplies the query text between the select list and
 * the group by. It writes the rows as an HTML table in rpMode 1 or as XML in rpMode 2. With no
 * report mode it writes a search form whose field names are the same parameters the report reads.
 * Every path ends in renderResponse with the built StringBuilder and rpMode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_PInvoiceViewItems_Pro_Summary", urlPatterns = {"/Sales_PInvoiceViewItems_Pro_Summary","/Sales_PInvoiceViewItems_Pro_Summary.jsp"})

public class ProductInvoiceSummaryServlet extends BankedCashServlet {

    // All output is collected in sb and passed to renderResponse after the switch. Modes 3, 4 and
    // 5 append nothing, so they reach that call with an empty body, though mode 3 still runs the
    // query.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase lb, UserContext user) {
		
		renderPage(request, response, user,lb);
        hasModuleAccess(request, user, lb, "15", true);
        // The script name is passed to the search box, the attribute pickers and the fetch form in
        // the form branch.
        String link = getScriptName(request);
        StringBuilder sb=new StringBuilder();


        int rpMode=getIntParam(request,"rpMode");// 1 = HTML report, 2 = XML, 3 = report data only; 4 and 5 add nothing here; anything else shows the search form
		
        switch (rpMode) {
            case 1:case 2:case 3:
String startDate=getStartDateFilter(request, user);
String stopDate=getStopDateFilter(request, user);
String locationId=buildLocationFilter(request, user, lb);
String dateObject = "DateTime";
// DateObject defaults to DateTime when the parameter is blank; any other value is taken sanitized.
if(isNotBlank(getParamString(request,"DateObject"))){
dateObject=getSanitizedParam(request,"DateObject");
}
// Choosing -1, the None/Ignore Date radio in the form, blanks both dates. No startDate or stopDate
// entry is then added below, so the date range drops out, while DateObject itself still goes in as
// -1.
if(dateObject.equalsIgnoreCase("-1")){startDate="";stopDate="";}
String wareHouse="";
// Each filter below follows one pattern: it is read only when the parameter is present and is
// sanitized, else left as an empty string, which adds no entry to tableLimits.
if(isNotNullString(getParamString(request,"WareHouse"))){wareHouse=getSanitizedParam(request,"WareHouse");}


String wareHouseId="";
if(isNotNullString(getParamString(request,"WareHouseID"))){wareHouseId=getSanitizedParam(request,"WareHouseID");}

String customerId="";
if(isNotNullString(getParamString(request,"CustomerID"))){customerId=getSanitizedParam(request,"CustomerID");}

String pInvoiceId="";
if(isNotNullString(getParamString(request,"PInvoiceID"))){pInvoiceId=getSanitizedParam(request,"PInvoiceID");}

String productId="";
if(isNotNullString(getParamString(request,"ProductID"))){productId=getSanitizedParam(request,"ProductID");}

String stockId="";
if(isNotNullString(getParamString(request,"StockID"))){stockId=getSanitizedParam(request,"StockID");}

String userId="";
if(isNotNullString(getParamString(request,"UserID"))){userId=getSanitizedParam(request,"UserID");}

String note="";
if(isNotNullString(getParamString(request,"Note"))){note=getSanitizedParam(request,"Note");}

String qty="";
if(isNotNullString(getParamString(request,"Qty"))){qty=getSanitizedParam(request,"Qty");}

String unitPrice="";
if(isNotNullString(getParamString(request,"UnitPrice"))){unitPrice=getSanitizedParam(request,"UnitPrice");}

String supplied="";
if(isNotNullString(getParamString(request,"Supplied"))){supplied=getSanitizedParam(request,"Supplied");}

String supplierId="";
if(isNotNullString(getParamString(request,"SupplierID"))){supplierId=getSanitizedParam(request,"SupplierID");}

String categoryId="";
if(isNotNullString(getParamString(request,"CategoryID"))){categoryId=getSanitizedParam(request,"CategoryID");}

String classId="";
if(isNotNullString(getParamString(request,"ClassID"))){classId=getSanitizedParam(request,"ClassID");}

String paid="";
if(isNotNullString(getParamString(request,"Paid"))){paid=getSanitizedParam(request,"Paid");}

// anonymous is passed to the query builder. A walk-in name overrides any CustomerID sent, so
// CustomerID=17 with AnonymousName=Ann ends as CustomerID 0.
boolean anonymous=false;
String anonymousName="";
// a walk-in name filters on customer 0
if(isNotBlank(getParamString(request,"AnonymousName"))){anonymousName=getSanitizedParam(request,"AnonymousName");customerId="0";anonymous=true;}

// tableLimits carries only non-blank filters, keyed by the names the query builder reads.
Map tableLimits = new HashMap();
if(isNotBlank(pInvoiceId))tableLimits.put("PInvoiceID",pInvoiceId);
if(isNotBlank(customerId))tableLimits.put("CustomerID",customerId);
if(isNotBlank(anonymousName))tableLimits.put("AnonymousName",anonymousName);
if(isNotBlank(supplied))tableLimits.put("Supplied",supplied);
if(isNotBlank(supplierId))tableLimits.put("SupplierID",supplierId);
if(isNotBlank(locationId))tableLimits.put("LocationID",locationId);
if(isNotBlank(stockId))tableLimits.put("StockID",stockId);
// A UserID set here is replaced further down for users without access right 244, since a second
// put on the same key overwrites it.
if(isNotBlank(userId))tableLimits.put("UserID",userId);
if(isNotBlank(productId))tableLimits.put("ProductID",productId);
if(isNotBlank(note))tableLimits.put("Note",note);
if(isNotBlank(qty))tableLimits.put("Qty",qty);
if(isNotBlank(unitPrice))tableLimits.put("UnitPrice",unitPrice);
if(isNotBlank(wareHouse))tableLimits.put("WareHouse",wareHouse);
if(isNotBlank(wareHouseId))tableLimits.put("WareHouseID",wareHouseId);

if(isNotBlank(startDate))tableLimits.put("startDate",startDate);
if(isNotBlank(stopDate))tableLimits.put("stopDate",stopDate);
// DateObject is always added, as it defaults to DateTime and is never blanked.
if(isNotBlank(dateObject))tableLimits.put("DateObject",dateObject);

// CategoryID and ClassID are read even when UseProductsAttributes is off, though the form only
// offers their pickers when it is on.
if(isNotBlank(categoryId))tableLimits.put("CategoryID",categoryId);
if(isNotBlank(classId))tableLimits.put("ClassID",classId);
if(isNotBlank(paid))tableLimits.put("Paid",paid);

// without access right 244 the report is limited to the current user
if(!user.hasAccessId(244)){tableLimits.put("UserID",user.getUserId()+"");}


// Rows are grouped by product ID, so several invoice lines for one product sum into one row. A
// line with Qty 3, UnitPriceA 10, ItemDiscount 2 and ToGCRate 1.5 adds 3 to SumQty, 2*3*1.5 = 9 to
// SumDiscount and (10-2)*3*1.5 = 36 to SumAmount.
String Query="SELECT `stocks`.`PID` as `ProductID`, `products`.`Name` as `Product`,`products`.`Measure` ,sum(`Qty`) as `SumQty`  ,sum( `ItemDiscount`*`Qty`*`invoicep`.`ToGCRate`) as `SumDiscount`  ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoicep`.`ToGCRate`) as `SumAmount` "+SqlQueries.buildProformaItemsSelect(false,anonymous, false, tableLimits)+" group by `stocks`.`PID`";
        QueryResult result = lb.query(Query);
        // x counts result rows, giving each XML row its SN and both modes their record total.
        int i=0;int x=0;

        // The discount header depends on the same setting as the discount cell in each row, so
        // header and body keep the same column count.
        if(rpMode==1){appendString(sb,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
            + "<tr><th  st=\"1\" >"+translateLabel(user,user.getProductLabel()) +" ID</th>"
            +"<th st=\"0\">"+translateLabel(user,user.getProductLabel()) +"</th>"



            +"<th  st=\"2\" >"+translateLabel(user,"Sum(Qty)")+"</th>"
             + ((user.getSettingInt("CustomersCanGetDiscountDuringInvoicing")==1)? "<th  st=\"2\">"+translateLabel(user,"Sum(Discount)")+"</th>":"")
            +"<th  st=\"2\" >"+translateLabel(user,"Sum(Amount)")+"</th>"


            +"</tr>"
            + "</thead>"
            + "<tbody>");
        }
        // The XML root starts with the discount and product-attribute setting flags as SD and PA,
        // before any Result row; it is closed after the totals.
        if(rpMode==2){appendString(sb,"<data><SD>"+user.getSettingInt("CustomersCanGetDiscountDuringInvoicing")+"</SD>"+"<PA>"+user.getSettingInt("UseProductsAttributes")+"</PA>");}
        while(result.next()){
 if(i==1){i=0;}else{i=1;}

x++;
// SumQty is shown with the product's Measure through formatAmountUnit; amounts go through
// formatDouble.
if(rpMode==1){appendString(sb,"<tr><td>"+result.getString("ProductID")+"</td>"
+"<td>"+result.getString("Product")+"</td>"
+"<td>"+formatAmountUnit(result.getDouble("SumQty"),result.getString("Measure"))+"</td>"
+ ((user.getSettingInt("CustomersCanGetDiscountDuringInvoicing")==1)? "<td>"+formatDouble(result.getDouble("SumDiscount")) +"</td>":"")
+"<td>"+formatDouble(result.getDouble("SumAmount"))+"</td>"
+"</tr>");}
// XML rows always carry SumDiscount, whatever the discount setting, and give SumQty to two
// decimals.
if(rpMode==2){appendString(sb,"<Result SN=\""+x+"\" "



+"ProductID=\""+result.getString("ProductID") +"\" "
+"Product=\""+result.getString("Product") +"\" "
+"Measure=\" "+result.getString("Measure") +"\" "
 +"SumQty=\""+formatNumber(result.getDouble("SumQty"),2) +"\" "
+"SumDiscount=\""+formatDouble( result.getDouble("SumDiscount") )+"\" "
+"SumAmount=\""+formatDouble( result.getDouble("SumAmount") )+"\" "
+"/>\t");}

  

        
        }//end of loop
        // The result is closed after the loop in all three report modes, including mode 3, which
        // writes no rows.
        result.close();
        if(rpMode==1){appendString(sb,"</tbody></table></div>");
            // The record total is the row count, so three products give formatDouble(3.0).
            appendString(sb,buildTotalsHtml(user,translateLabel(user,"Total")+ " " +translateLabel(user,"Records"),formatDouble((double) x) )); 
        }
        if(rpMode==2){appendString(sb,"<Totals Currency=\"\" Name=\"Total Records\" Value=\""+formatDouble((double) x)+"\"/>");} 
        if(rpMode==2){appendString(sb,"</data>");}
            // Modes 4 and 5 skip both the report and the search form.
            break;case 4:case 5:

            break;default:



            writeSearchBox(sb, user, link);




            // In the form branch, each field below is prefilled from the request's own parameter,
            // so a form shown again keeps the earlier entries.
            renderBlankDateRange(sb, user);


String selectedDateObject = "DateTime";
if(isNotBlank(getParamString(request,"DateObject"))){
selectedDateObject=getSanitizedParam(request,"DateObject");
}

// The DateTime radio is checked when DateObject is absent or equals DateTime in any letter case.
writeFormGroupField(sb, user, translateLabel(user,"Date")+" "+translateLabel(user,"parameter")+" "+translateLabel(user,"to")+" "+translateLabel(user,"use"),""
+"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  "+(equalsIgnoreCaseNullable(selectedDateObject,"DateTime")?"checked":"")+"    />"+translateLabel(user,"Value")+" "+translateLabel(user,"Date")+"  &nbsp;&nbsp;&nbsp;&nbsp;"
+"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "+translateLabel(user,"None")+"/"+translateLabel(user,"Ignore")+" "+translateLabel(user,"Date")+" \n");

renderLocationSelect(sb, user);
renderPopupPicker(sb, user, "warehousepicker", "WareHouseID", isNotNullString(getParamString(request,"WareHouseID"))?getSanitizedParam(request,"WareHouseID"):"", translateLabel(user,user.getWareHouseLabel()));


renderPopupPicker(sb, user, "customerpicker", "CustomerID", isNotNullString(getParamString(request,"CustomerID"))?getSanitizedParam(request,"CustomerID"):"", translateLabel(user, user.getCustomerLabel())+"-ID");

renderTextInput(sb, user, "AnonymousName", isNotNullString(getParamString(request,"AnonymousName"))?getSanitizedParam(request,"AnonymousName"):"", translateLabel(user, "Walk-In")+" "+translateLabel(user, user.getContactNameLabel()));
renderTextInput(sb, user, "PInvoiceID", isNotNullString(getParamString(request,"PInvoiceID"))?getSanitizedParam(request,"PInvoiceID"):"", translateLabel(user, user.getQuotationLabel())+"-ID");
renderPopupPicker(sb, user, "productpicker", "ProductID", isNotNullString(getParamString(request,"ProductID"))?getSanitizedParam(request,"ProductID"):"", translateLabel(user, user.getProductLabel()));
renderTextInput(sb, user, "StockID", isNotNullString(getParamString(request,"StockID"))?getSanitizedParam(request,"StockID"):"", translateLabel(user, "Stock")+"-ID");
renderTextInput(sb, user, "Note", isNotNullString(getParamString(request,"Note"))?getSanitizedParam(request,"Note"):"", translateLabel(user, "Name/Description"));

// The category and class pickers appear only when UseProductsAttributes is 1.
if(user.getSettingInt("UseProductsAttributes")==1){writeProductCategoryPicker(sb, link, user);

writeProductClassPicker(sb, link, user);

}
renderPopupPicker(sb, user, "supplierpicker", "SupplierID", isNotNullString(getParamString(request,"SupplierID"))?getSanitizedParam(request,"SupplierID"):"", translateLabel(user, user.getSupplierLabel()));
 


renderPopupPicker(sb, user, "userpicker", "UserID", isNotNullString(getParamString(request,"UserID"))?getSanitizedParam(request,"UserID"):"", translateLabel(user, user.getUserLabel())+"-ID");



writeFetchDataForm(sb, user, link);
 


        
        }//end of Switch

        // The title string is translated as a whole, labels and Summary together.
        renderResponse(request, response, lb, user, translateLabel(user, user.getQuotationLabel()+" "+user.getProductLabel()+"s "+"Summary"), sb, rpMode);
        
    }
@Override
public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceViewItems";
    }

}// end of class
