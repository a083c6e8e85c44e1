/*
 * Produces a per-service summary of invoice items, totalling quantity, discount and amount,
 * converted by the invoice's ToGCRate, for each service ID within filters taken from request
 * parameters. processRequest gathers the filters into one map and passes it to
 * SqlQueries.buildProformaServiceQuery for the query text between the select list and the group
 * by. It writes the rows as an HTML table in rpMode 1 or as XML in rpMode 2. Without a report mode
 * it writes a search form using the same parameter names. Every path ends in renderResponse with
 * the built StringBuilder.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_PInvoiceViewItems_Summary", urlPatterns = {"/Sales_PInvoiceViewItems_Summary","/Sales_PInvoiceViewItems_Summary.jsp"})

public class ServiceInvoiceSummaryServlet extends BankedCashServlet {

    // Output gathers in sb and reaches renderResponse after the switch. Modes 3, 4 and 5 add
    // nothing to it, yet mode 3 still runs and closes the query.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase lb, UserContext user) {
		
		renderPage(request, response, user,lb);
        hasModuleAccess(request, user, lb, "15", true);
        String link = getScriptName(request);
        StringBuilder sb=new StringBuilder();


        int rpMode=getIntParam(request,"rpMode");// 1 = HTML report, 2 = XML, 3 = report data only; 4 and 5 add nothing here; anything else shows the search form
		
        switch (rpMode) {
            case 1:case 2:case 3:
String startDate=getStartDateFilter(request, user);
String stopDate=getStopDateFilter(request, user);
String locationId=buildLocationFilter(request, user, lb);
String dateObject = "DateTime";
if(isNotBlank(getParamString(request,"DateObject"))){
dateObject=getSanitizedParam(request,"DateObject");
}
// A DateObject of -1 blanks both dates, so neither startDate nor stopDate enters tableLimits,
// while DateObject is still passed as -1. A blank DateObject falls back to DateTime.
if(dateObject.equalsIgnoreCase("-1")){startDate="";stopDate="";}
String customerId="";
// Filters are read only when present and are sanitized, else left empty; empty ones add no map
// entry.
if(isNotNullString(getParamString(request,"CustomerID"))){customerId=getSanitizedParam(request,"CustomerID");}

String pInvoiceId="";
if(isNotNullString(getParamString(request,"PInvoiceID"))){pInvoiceId=getSanitizedParam(request,"PInvoiceID");}


String serviceId="";
if(isNotNullString(getParamString(request,"ServiceID"))){serviceId=getSanitizedParam(request,"ServiceID");}


String note="";
if(isNotNullString(getParamString(request,"Note"))){note=getSanitizedParam(request,"Note");}

String qty="";
if(isNotNullString(getParamString(request,"Qty"))){qty=getSanitizedParam(request,"Qty");}

String userId="";
if(isNotNullString(getParamString(request,"UserID"))){userId=getSanitizedParam(request,"UserID");}

String unitPrice="";
if(isNotNullString(getParamString(request,"UnitPrice"))){unitPrice=getSanitizedParam(request,"UnitPrice");}

String supplied="";
if(isNotNullString(getParamString(request,"Supplied"))){supplied=getSanitizedParam(request,"Supplied");}


String categoryId="";
if(isNotNullString(getParamString(request,"CategoryID"))){categoryId=getSanitizedParam(request,"CategoryID");}


String paid="";
if(isNotNullString(getParamString(request,"Paid"))){paid=getSanitizedParam(request,"Paid");}

// A walk-in name sets anonymous for the query builder and replaces any CustomerID given with 0,
// e.g. CustomerID=5 plus AnonymousName=Bo filters on customer 0.
boolean anonymous=false;
String anonymousName="";
// a walk-in name filters on customer 0
if(isNotBlank(getParamString(request,"AnonymousName"))){anonymousName=getSanitizedParam(request,"AnonymousName");customerId="0";anonymous=true;}

// Only non-blank filters become entries, keyed by the names the query builder reads. This map has
// no product, warehouse, stock, supplier or class keys.
Map tableLimits = new HashMap();
if(isNotBlank(pInvoiceId))tableLimits.put("PInvoiceID",pInvoiceId);
if(isNotBlank(customerId))tableLimits.put("CustomerID",customerId);
if(isNotBlank(anonymousName))tableLimits.put("AnonymousName",anonymousName);
if(isNotBlank(supplied))tableLimits.put("Supplied",supplied);

if(isNotBlank(locationId))tableLimits.put("LocationID",locationId);
// A requested UserID survives only for users with access right 244; for others the later put on
// the same key overwrites it.
if(isNotBlank(userId))tableLimits.put("UserID",userId);
if(isNotBlank(serviceId))tableLimits.put("ServiceID",serviceId);
if(isNotBlank(note))tableLimits.put("Note",note);
if(isNotBlank(qty))tableLimits.put("Qty",qty);
if(isNotBlank(unitPrice))tableLimits.put("UnitPrice",unitPrice);

if(isNotBlank(startDate))tableLimits.put("startDate",startDate);
if(isNotBlank(stopDate))tableLimits.put("stopDate",stopDate);
if(isNotBlank(dateObject))tableLimits.put("DateObject",dateObject);

// CategoryID is read regardless of UseProductsAttributes, though its picker shows only when that
// setting is 1.
if(isNotBlank(categoryId))tableLimits.put("CategoryID",categoryId);

if(isNotBlank(paid))tableLimits.put("Paid",paid);

// without access right 244 the report is limited to the current user
if(!user.hasAccessId(244)){tableLimits.put("UserID",user.getUserId()+"");}
// Grouping by ServiceID folds all lines of one service into one row. Two lines with Qty 2 and 1,
// UnitPriceA 50, ItemDiscount 5 and ToGCRate 1 give SumQty 3, SumDiscount 5*2+5*1 = 15 and
// SumAmount 45*2+45*1 = 135.
String Query="SELECT `ServiceID`, `services`.`Name` as `Service` ,sum(`Qty`) as `SumQty`  ,sum( `ItemDiscount`*`Qty`*`invoicep`.`ToGCRate`) as `SumDiscount`  ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoicep`.`ToGCRate`) as `SumAmount` "+SqlQueries.buildProformaServiceQuery(false,anonymous,false, tableLimits)+" group by `ServiceID`";
        QueryResult result = lb.query(Query);
        // x numbers the XML rows through SN and gives the record total.
        int i=0;int x=0;

        // The discount column header uses the same setting test as each row's cell, keeping the
        // columns aligned.
        if(rpMode==1){appendString(sb,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
            + "<tr><th  st=\"1\" >"+translateLabel(user,user.getServiceLabel()) +" ID</th>"
            +"<th st=\"0\">"+translateLabel(user,user.getServiceLabel()) +"</th>"



            +"<th  st=\"2\" >"+translateLabel(user,"Sum(Qty)")+"</th>"
             + ((user.getSettingInt("CustomersCanGetDiscountDuringInvoicing")==1)? "<th  st=\"2\">"+translateLabel(user,"Sum(Discount)")+"</th>":"")
            +"<th  st=\"2\" >"+translateLabel(user,"Sum(Amount)")+"</th>"


            +"</tr>"
            + "</thead>"
            + "<tbody>");
        }
        // The XML body opens with the SD and PA setting flags ahead of the Result rows and is
        // closed after Totals.
        if(rpMode==2){appendString(sb,"<data><SD>"+user.getSettingInt("CustomersCanGetDiscountDuringInvoicing")+"</SD>"+"<PA>"+user.getSettingInt("UseProductsAttributes")+"</PA>");}
        while(result.next()){
 if(i==1){i=0;}else{i=1;}

x++;
// SumQty has no unit here and goes through formatDouble.
if(rpMode==1){appendString(sb,"<tr><td>"+result.getString("ServiceID")+"</td>"
+"<td>"+result.getString("Service")+"</td>"
+"<td>"+formatDouble(result.getDouble("SumQty"))+"</td>"
+ ((user.getSettingInt("CustomersCanGetDiscountDuringInvoicing")==1)? "<td>"+formatDouble(result.getDouble("SumDiscount")) +"</td>":"")
+"<td>"+formatDouble(result.getDouble("SumAmount"))+"</td>"
+"</tr>");}
// XML rows always include SumDiscount, whatever the discount setting, with SumQty to two decimals.
if(rpMode==2){appendString(sb,"<Result SN=\""+x+"\" "



+"ServiceID=\""+result.getString("ServiceID") +"\" "
+"Service=\""+result.getString("Service") +"\" "
 +"SumQty=\""+formatNumber(result.getDouble("SumQty"),2) +"\" "
+"SumDiscount=\""+formatDouble( result.getDouble("SumDiscount") )+"\" "
+"SumAmount=\""+formatDouble( result.getDouble("SumAmount") )+"\" "
+"/>\t");}

  

        
        }//end of loop
        // The result is closed in every report mode, mode 3 included.
        result.close();
        if(rpMode==1){appendString(sb,"</tbody></table></div>");
            // The total is the row count, e.g. four services give formatDouble(4.0).
            appendString(sb,buildTotalsHtml(user,translateLabel(user,"Total")+ " " +translateLabel(user,"Records"),formatDouble((double) x) )); 
        }
        if(rpMode==2){appendString(sb,"<Totals Currency=\"\" Name=\"Total Records\" Value=\""+formatDouble((double) x)+"\"/>");} 
        if(rpMode==2){appendString(sb,"</data>");}
            // Modes 4 and 5 write neither the report nor the form.
            break;case 4:case 5:

            break;default:



            writeSearchBox(sb, user, link);




            // In the form branch, fields are prefilled from matching request parameters, so a
            // redisplayed form keeps earlier choices.
            renderBlankDateRange(sb, user);


String selectedDateObject = "DateTime";
if(isNotBlank(getParamString(request,"DateObject"))){
selectedDateObject=getSanitizedParam(request,"DateObject");
}

// DateTime is checked when DateObject is absent or equals DateTime ignoring case.
writeFormGroupField(sb, user, translateLabel(user,"Date")+" "+translateLabel(user,"parameter")+" "+translateLabel(user,"to")+" "+translateLabel(user,"use"),""
+"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  "+(equalsIgnoreCaseNullable(selectedDateObject,"DateTime")?"checked":"")+"    />"+translateLabel(user,"Value")+" "+translateLabel(user,"Date")+"  &nbsp;&nbsp;&nbsp;&nbsp;"
+"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "+translateLabel(user,"None")+"/"+translateLabel(user,"Ignore")+" "+translateLabel(user,"Date")+" \n");

renderLocationSelect(sb, user);



renderPopupPicker(sb, user, "customerpicker", "CustomerID", isNotNullString(getParamString(request,"CustomerID"))?getSanitizedParam(request,"CustomerID"):"", translateLabel(user, user.getCustomerLabel())+"-ID");

renderTextInput(sb, user, "AnonymousName", isNotNullString(getParamString(request,"AnonymousName"))?getSanitizedParam(request,"AnonymousName"):"", translateLabel(user, "Walk-In")+" "+translateLabel(user, user.getContactNameLabel()));
renderTextInput(sb, user, "PInvoiceID", isNotNullString(getParamString(request,"PInvoiceID"))?getSanitizedParam(request,"PInvoiceID"):"", translateLabel(user, user.getQuotationLabel())+"-ID");
renderPopupPicker(sb, user, "servicepicker", "ServiceID", isNotNullString(getParamString(request,"ServiceID"))?getSanitizedParam(request,"ServiceID"):"", translateLabel(user, user.getServiceLabel())+"-ID");
renderTextInput(sb, user, "Note", isNotNullString(getParamString(request,"Note"))?getSanitizedParam(request,"Note"):"", translateLabel(user, "Name/Description"));

// Only the category picker is offered here, and only when UseProductsAttributes is 1.
if(user.getSettingInt("UseProductsAttributes")==1){writeProductCategoryPicker(sb, link, user);



}

renderPopupPicker(sb, user, "userpicker", "UserID", isNotNullString(getParamString(request,"UserID"))?getSanitizedParam(request,"UserID"):"", translateLabel(user, user.getUserLabel())+"-ID");



writeFetchDataForm(sb, user, link);
 


        
        }//end of Switch

        // Only Summary is passed through translateLabel; the quotation and service labels go in as
        // they are.
        renderResponse(request, response, lb, user, user.getQuotationLabel()+" "+ user.getServiceLabel()+"s "+translateLabel(user,"Summary"), sb, rpMode);
        
    }
@Override
public String getServletInfo() {
        return "Servlet/Page Sales_PInvoiceViewItems_Summary";
    }

}// end of class
