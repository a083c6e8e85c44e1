/*
 * Serves a paged list of quotation line items: as an HTML table, as XML, or as a search form,
 * depending on the integer request parameter rpMode. Modes 1 to 3 share one branch. It reads the
 * filter parameters into a key/value map, builds the SQL through SqlQueries.buildProformaQuery
 * plus a page limit, then walks the rows. For each row it adds quantity, amount and discount to
 * per-currency totals. Only modes 1 and 2 write rows and totals. Any mode other than 1 to 5 writes
 * the search form. Every mode hands the same StringBuilder to renderResponse at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map to this servlet, so requests for the old .jsp address are handled here
 * too.
 */
@WebServlet(name = "Sales_PInvoiceViewItems", urlPatterns = {"/Sales_PInvoiceViewItems", "/Sales_PInvoiceViewItems.jsp"})
public class PInvoiceViewItemsServlet extends BankedCashServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
        // The page is rendered first, then the module access check runs with module "15" and flag
        // true, before any parameter is read or any query runs.
        renderPage(request,response,ctx,db);
        hasModuleAccess(request,ctx,db,"15",true);
        String scriptName=getScriptName(request);

        StringBuilder contentBuilder = new StringBuilder();
        // Modes 1, 2 and 3 run the query, 4 and 5 append nothing, and any other value falls
        // through to the search form in the default branch.
        int rpMode=getIntParam(request,"rpMode");
        switch(rpMode){

            case 1:case 2:
            case 3: {
                // The start and stop date filters come from base-class helpers; they may be
                // cleared below when date filtering is switched off.
                String fromDateStrF = getStartDateFilter(request,ctx),toDateStrF = getStopDateFilter(request,ctx),startDate="",stopDate="";
                int cCurrency = getCurrencyOption(request);
                String curCol = getCurrencyColumnSql(cCurrency), locationID= buildLocationFilter(request, ctx,db);
                String CustomerID="",PInvoiceID="",Currency="",ServiceID="", Note="",Qty="",UserID="",UnitPrice="",Supplied="",CategoryID="",Paid="",AnonymousName="";
                boolean anonymousMode = false;

                // DateObject keeps "DateTime" unless the request supplies a non-blank value, so a
                // date column name always reaches queryConfig.
                String DateObject="DateTime";
                if (isNotBlank(getParamString(request,"DateObject"))) {
                    DateObject = getSanitizedParam(request,"DateObject");
                }
                // The value "-1" comes from the form's None/Ignore radio; clearing both filters
                // means the startDate and stopDate keys are never put into queryConfig.
                if(DateObject.equalsIgnoreCase("-1")){
                    fromDateStrF="";
                    toDateStrF="";
                }
                // These filters use isNotNullString, while DateObject and AnonymousName use
                // isNotBlank, so the two checks may accept different inputs.
                if (isNotNullString(getParamString(request,"CustomerID"))) {
                    CustomerID = getSanitizedParam(request,"CustomerID");
                }
                if (isNotNullString(getParamString(request,"PInvoiceID"))) {
                    PInvoiceID = getSanitizedParam(request,"PInvoiceID");
                }
                if (isNotNullString(getParamString(request,"Currency"))) {
                    Currency = getSanitizedParam(request,"Currency");
                }
                if (isNotNullString(getParamString(request,"ServiceID"))) {
                    ServiceID = getSanitizedParam(request,"ServiceID");
                }
                if (isNotNullString(getParamString(request,"Note"))) {
                    Note = getSanitizedParam(request,"Note");
                }
                if (isNotNullString(getParamString(request,"Qty"))) {
                    Qty = getSanitizedParam(request,"Qty");
                }
                if (isNotNullString(getParamString(request,"UserID"))) {
                    UserID = getSanitizedParam(request,"UserID");
                }
                if (isNotNullString(getParamString(request,"UnitPrice"))) {
                    UnitPrice = getSanitizedParam(request,"UnitPrice");
                }
                if (isNotNullString(getParamString(request,"Supplied"))) {
                    Supplied = getSanitizedParam(request,"Supplied");
                }
                if (isNotNullString(getParamString(request,"CategoryID"))) {
                    CategoryID = getSanitizedParam(request,"CategoryID");
                }
                if (isNotNullString(getParamString(request,"Paid"))) {
                    Paid = getSanitizedParam(request,"Paid");
                }
                // A walk-in name switches the query into anonymous mode and forces CustomerID to
                // "0", replacing any CustomerID sent with the request.
                if (isNotBlank(getParamString(request,"AnonymousName"))) {
                    AnonymousName = getSanitizedParam(request,"AnonymousName");
                    anonymousMode = true;
                    CustomerID="0";
                }
                // Only non-blank values become entries, so a filter left empty in the form adds no
                // key to the map handed to the query builder.
                Map<String,String> queryConfig = new HashMap<String,String> ();
                if(isNotBlank(PInvoiceID)) queryConfig.put("PInvoiceID",PInvoiceID);
                if(isNotBlank(CustomerID)) queryConfig.put("CustomerID",CustomerID);
                if(isNotBlank(AnonymousName)) queryConfig.put("AnonymousName",AnonymousName);
                if(isNotBlank(Supplied)) queryConfig.put("Supplied",Supplied);
                if(isNotBlank(locationID)) queryConfig.put("LocationID",locationID);
                if(isNotBlank(UserID)) queryConfig.put("UserID",UserID);
                if(isNotBlank(ServiceID)) queryConfig.put("ServiceID",ServiceID);
                if(isNotBlank(Note)) queryConfig.put("Note",Note);
                if(isNotBlank(Currency))  queryConfig.put("Currency",Currency+"");
                if(isNotBlank(Qty)) queryConfig.put("Qty",Qty+"");
                if(isNotBlank(UnitPrice)) queryConfig.put("UnitPrice",UnitPrice);
                if(isNotBlank(fromDateStrF))
                    queryConfig.put("startDate",fromDateStrF);
                if(isNotBlank(toDateStrF) )
                    queryConfig.put("stopDate",toDateStrF);
                if(isNotBlank(DateObject)) queryConfig.put("DateObject",DateObject);
                if(isNotBlank(CategoryID)) queryConfig.put("CategoryID",CategoryID);
                if(isNotBlank(Paid)) queryConfig.put("Paid",Paid);
                // Users without access id 244 get UserID replaced by their own id; this runs after
                // the UserID put above, so it overrides a requested user.
                if(!ctx.hasAccessId(244)) queryConfig.put("UserID",ctx.getUserId()+"");
                // A fixed orderby of "1" is always sent, whatever filters were given.
                queryConfig.put("orderby","1");

                // createPageInfo supplies the SELECT prefix and the limit clause used for paging
                // this request.
                QueryParts queryParts = createPageInfo(request,ctx);
                String qry = "SELECT " + queryParts.getSelectPrefix() + SqlQueries.buildProformaQuery(anonymousMode, false, queryConfig);
                // This one limited SQL string is run here and is also passed to the pagination
                // builders in modes 1 and 2, so the rows and the page navigation come from the
                // same query.
                String sqlForPagination = qry +" "+ queryParts.limitClause;
                QueryResult rst = db.executeQuery(sqlForPagination);
                // counter counts only the rows on this page, because the query carries the limit
                // clause.
                int counter=0,rowStyle=0;
                if(rpMode==1) {
                    // The two discount headers (amount and %) and the category header depend on
                    // the same settings as the row cells below, so header and cell counts stay
                    // aligned.
                    appendString(contentBuilder,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>" +
                            "<th class=\"notaggregateable\" st=\"1\">" + translateLabel(ctx, ctx.getQuotationLabel()) + " ID</th>" +
                            "<th st=\"0\">" + translateLabel(ctx, ctx.getCustomerLabel()) + "</th>" +
                            "<th class=\"aggdate\" st=\"4\">" + translateLabel(ctx, "Date/Time") + "</th>" +
                            "<th st=\"0\">" + translateLabel(ctx, "Name") + "</th>" +
                            "<th class=\"aggregateable\" st=\"2\">" + translateLabel(ctx, "Qty") + "</th>" +
                            ((ctx.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? "<th class=\"aggregateable\" st=\"2\">" + translateLabel(ctx, "Discount") + "</th><th st=\"1\">%</th>" : "") +
                            "<th st=\"2\">" + translateLabel(ctx, "Unit Price") + "</th>" +
                            "<th class=\"aggregateable\" st=\"2\">" + translateLabel(ctx, "Amount") + "</th>" +
                            "<th title=\"" + translateLabel(ctx, ctx.getServiceLabel()) + " ID\" st=\"1\">SID</th>" +
                            "    " + "<th title=\"" + translateLabel(ctx, "Written By") + "\" st=\"1\">UID</th>" +

                            ((ctx.getSettingInt("UseProductsAttributes") == 1) ? "<th st=\"0\">" + translateLabel(ctx, ctx.getCategoryLabel()) + "</th>" : "") +
                            "</tr>" +
                            "</thead>" +
                            "<tbody>");
                }
                if(rpMode==2) {
                    // The mode 2 XML opens with pagination data and the two setting flags SD and
                    // PA, so a client can tell which optional columns carry meaning.
                    appendString(contentBuilder,"<data>"+ buildPaginationXml(ctx, db, queryParts, sqlForPagination)+
                            "<SD>"+ctx.getSettingInt("CustomersCanGetDiscountDuringInvoicing")+"</SD>"+
                            "<PA>"+ctx.getSettingInt("UseProductsAttributes")+"</PA>");

                }
                // Totals are bucketed by currency id; a bucket is created the first time its id
                // appears in a row.
                Map<Integer,CurrencyTotals> currencyTotalsMap=new HashMap<Integer,CurrencyTotals>();
                int currencyId;
                while(rst.next()) {
                    if(rowStyle == 1) rowStyle = 0; else rowStyle = 1;
                    counter++;
                    // Each row starts at currency id 0 and factor 1. With currency option 1, every
                    // row stays in bucket 0 and is scaled by its ToGCRate. Otherwise the factor
                    // stays 1 and rows are bucketed by their own Currency; rows in currencies 2
                    // and 5 give two buckets.
                    currencyId=0;
                    float standardCValue=1;
                    // option 1 converts every row to the general currency; otherwise totals are kept per row currency
                    switch(cCurrency){
                        case 1: standardCValue=rst.getFloatCached("ToGCRate"); break;

                        default:     currencyId= rst.getInt("Currency");  break;
                    }
                    // A lookup miss creates the bucket and stores it, so later rows of the same
                    // currency add to the same object.
                    CurrencyTotals currencyTotals=currencyTotalsMap.get(currencyId);
                    if(currencyTotals==null)
                    {
                        currencyTotals=new CurrencyTotals(currencyId);
                        currencyTotalsMap.put(currencyId,currencyTotals);
                    }
                    // Slot 1 holds quantity, slot 2 holds UnitPriceE × Qty × factor, and slot 3
                    // holds ItemDiscount × Qty × factor. For example, Qty 3, UnitPriceE 10 and a
                    // rate of 0.5 add 3 to slot 1 and 15 to slot 2.
                    currencyTotals.add(1,rst.getDoubleCached("Qty"));
                    currencyTotals.add(2, rst.getDoubleCached("UnitPriceE")*rst.getDoubleCached("Qty")*standardCValue);
                    currencyTotals.add(3,rst.getDoubleCached("ItemDiscount")*rst.getDoubleCached("Qty")*standardCValue);

                    if(rpMode==1) {
                        // The ID link opens the printer page with type=p. Customer id 0 (walk-in)
                        // is shown as plain "0 : name" text; any other id links to the customer
                        // details page. Money cells reuse the factor and currency id chosen above.
                        appendString(contentBuilder,"<tr><td><a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rst.getString("PInvoiceID")
                                + "&type=p','Print " + ctx.getQuotationLabel() + ":" + rst.getString("PInvoiceID") + "')\" title=\"View Details/Print: ID=" + rst.getString("PInvoiceID")+"\">"+ "" + rst.getString("PInvoiceID") + "</a></td><td>" + (rst.getInt("CustomerID") == 0 ? rst.getString("CustomerID") + " : " + rst.getString("CustomerNameMerged") : "<a href=\"Cust_Details.jsp?_durl=1&ID=" + rst.getString("CustomerID") + "\" title=\"" + translateLabel(ctx, "Details of") + " " + translateLabel(ctx, ctx.getCustomerLabel()) + " with ID:" + rst.getString("CustomerID") + "\">" + rst.getString("CustomerNameMerged") + "</a>") + "</td>" +
                                "<td>" + formatDateAmPm(ctx.timeZoneOffset, rst.getString("DateTime") + " " + rst.getString("DateTime_")) + "</td>" +
                                "<td>" + rst.getString("Service") + " " + rst.getString("Note") + "</td>\t\n" +
                                "<td>" + formatDouble(rst.getDoubleCached("Qty")) + "</td>" +
                                ((ctx.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? "<td>" + formatDoubleWithPrefix(rst.getDoubleCached("ItemDiscount") * rst.getDoubleCached("Qty") * standardCValue, ctx.getCurrencyEntityById(currencyId)) + "</td><td>" + formatDouble(rst.getDouble("DPercent")) + "</td>" : "") +
                                "<td>" + formatDoubleWithPrefix(rst.getDoubleCached("UnitPriceE") * standardCValue, ctx.getCurrencyEntityById(currencyId)) + "</td>" +
                                "<td>" + formatDoubleWithPrefix(rst.getDoubleCached("UnitPriceE") * rst.getDoubleCached("Qty") * standardCValue, ctx.getCurrencyEntityById(currencyId) )+ "</td>" +
                                "<td>" + rst.getString("ServiceID") + "</td>" +
                                "<td>" + rst.getString("UserID")+" : "+ctx.getStaffNameByIndex(rst.getInt("UserID")) + "</td>" +
                                ((ctx.getSettingInt("UseProductsAttributes") == 1) ? "<td>" + rst.getString("Category") + "</td>" : "") +
                                "</tr>");
                    }
                    if(rpMode==2) {

                        // SN is the running row counter. Under currency option 1 the Currency
                        // attribute names currency id 0. UnitPrice, UnitPriceE and UnitPriceA are
                        // all scaled by the same factor, but Amount and Discount use UnitPriceE
                        // and ItemDiscount times Qty.
                        appendString(contentBuilder,"<Result SN=\"" + counter + "\" " +
                                "ID=\"" + rst.getString("SIID") + "\" " +
                                "CustomerID=\"" + rst.getString("CustomerID") + "\" " +
                                "CustomerName=\"" + rst.getString("CustomerNameMerged") + "\" " +
                                "PInvoiceID=\"" + rst.getString("PInvoiceID") + "\" " +
                                "DateTime=\"" + formatDateAmPm(ctx.timeZoneOffset, rst.getString("DateTime") + " " + rst.getString("DateTime_")) + "\" " +
                                "ServiceID=\"" + rst.getString("ServiceID") + "\" " +
                                "Note=\"" + rst.getString("Note") + "\" " +
                                "Service=\"" + rst.getString("Service") + "\" " +
                                "Qty=\"" + formatAmountDigits(rst.getString("Qty"),2) + "\" " +
                                "UserID=\"" + rst.getString("UserID")+" : "+ctx.getStaffNameByIndex(rst.getInt("UserID")) + "\" " +
                                "CategoryID=\"" + rst.getString("CategoryID") + "\" " +
                                "Category=\"" + rst.getString("Category") + "\" " +
                                "Currency=\"" + ctx.getCurrencyEntityById(currencyId) + " \" \n" +
                                "Discount=\"" + formatNumber(rst.getDoubleCached("ItemDiscount") * rst.getDoubleCached("Qty") * standardCValue,2) + "\" " +
                                "UnitPrice=\"" + formatNumber(rst.getDoubleCached("UnitPrice") * standardCValue,2) + "\" " +
                                "UnitPriceE=\"" + formatNumber(rst.getDoubleCached("UnitPriceE") * standardCValue,2) + "\" " +
                                "UnitPriceA=\"" + formatNumber(rst.getDoubleCached("UnitPriceA") * standardCValue,2) + "\" " +
                                "Amount=\"" + formatNumber(rst.getDoubleCached("UnitPriceE") * rst.getDoubleCached("Qty") * standardCValue,2) + "\" " +

                                "/>\t");
                    }
                }
                // Called once the row loop has finished and before any totals are written.
                rst.clearCache();
                // The table is closed before the navigation and the record count are appended; the
                // count is the rows on this page, not the full match count.
                if(rpMode==1)   {
                    appendString(contentBuilder, "</tbody></table></div>");
                    appendString(contentBuilder, buildPaginationNav(ctx, db,queryParts,sqlForPagination));
                    appendString(contentBuilder, buildTotalsHtml(ctx, queryParts, translateLabel(ctx, "Total") + " " + translateLabel(ctx, "Records"), formatDouble((double) counter)));
                }
                // The XML record total carries an empty Currency attribute because it counts rows,
                // not money.
                if(rpMode==2){appendString(contentBuilder,"<Totals Currency=\"\" Name=\"Total Records\" Value=\""+formatDouble((double)counter)+"\"/>");}
                // One group of totals is written per currency bucket. HashMap iteration order is
                // not defined, so the order of currency groups in the output is not fixed.
                currencyTotalsMap.forEach((currency,currencyTotals)->{
                    if(rpMode==1) {
                        // Sum (Qty) is formatted without a currency prefix, since quantities are
                        // added across all rows of the bucket regardless of price.
                        appendString(contentBuilder, buildTotalsHtml(ctx, translateLabel(ctx, "Sum (Qty)"), formatNumber(currencyTotals.getTotal(1), 2)));
                        appendString(contentBuilder,buildTotalsHtml(ctx, translateLabel(ctx, "Sum (Amount)"), formatDoubleWithPrefix(currencyTotals.getTotal(2), ctx.getCurrencyEntityById(currencyTotals.getCurrencyId()))));
                        if (ctx.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            appendString(contentBuilder,buildTotalsHtml(ctx, translateLabel(ctx, "Sum (Discount)"), formatDoubleWithPrefix(currencyTotals.getTotal(3), ctx.getCurrencyEntityById(currencyTotals.getCurrencyId()))));
                        }
                    }
                    if(rpMode==2) {

                        appendString(contentBuilder,"<Totals    Name=\"Sum (Qty)\" Value=\""+formatNumber(currencyTotals.getTotal(1), 2)+"\" />"+
                                "<Totals    Name=\"Sum (Amount)\" "+
                                " Currency=\""+ctx.getCurrencyEntityById(currencyTotals.getCurrencyId())+" \""+
                                " Value=\""+formatNumber(currencyTotals.getTotal(2), 2)+"\"/> \n");
                        // The discount total follows the same setting as the discount columns, so
                        // totals appear only when those columns do.
                        if(ctx.getSettingInt("CustomersCanGetDiscountDuringInvoicing")==1) {
                            appendString(contentBuilder,"<Totals    Name=\"Sum (Discount)\"  Currency=\"" + ctx.getCurrencyEntityById(currencyTotals.getCurrencyId()) + " \"" +
                                    " Value=\"" + formatNumber(currencyTotals.getTotal(3), 2) + "\"/> \n");
                        }

                    }
                    // Each bucket is emptied once its totals have been written.
                    currencyTotals.reset();
                    currencyTotals=null;
                });
                currencyTotalsMap.clear();
                currencyTotalsMap=null;

                appendString(contentBuilder,"</data>");
                break;
            }

            // Modes 4 and 5 append nothing, so renderResponse receives an empty builder for them.
            case 4:
            case 5:




                break;
            // The search form pre-fills each field from the matching request parameter, so a
            // reloaded form keeps the values that were submitted.
            default: {
                writeSearchBox(contentBuilder, ctx, scriptName, new String[] {});
                renderBlankDateRange(contentBuilder, ctx);
                String DateObject2="DateTime";
                if (isNotBlank(getParamString(request,"DateObject"))) {
                    DateObject2 = getSanitizedParam(request,"DateObject");
                }
                // The value "-1" of this radio is the one the query branch treats as "ignore
                // dates" and uses to clear both date filters.
                writeFormGroupField(contentBuilder, ctx, translateLabel(ctx, "Date") + " " + translateLabel(ctx, "parameter") + " " + translateLabel(ctx, "to") + " " + translateLabel(ctx, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + (equalsIgnoreCaseNullable(DateObject2, "DateTime") ? "checked" : "") + "    />" + translateLabel(ctx, "Value") + " " + translateLabel(ctx, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + translateLabel(ctx, "None") + "/" + translateLabel(ctx, "Ignore") + " " + translateLabel(ctx, "Date") + " \n");

                String Currency="";
                if (isNotNullString(getParamString(request,"Currency"))) {
                    Currency = getSanitizedParam(request,"Currency");
                }
                // The chosen currency travels as a hidden field, so it is sent back with the next
                // search.
                appendHiddenCurrency(contentBuilder, ctx, Currency);
                renderLocationSelect(contentBuilder, ctx);
                String CustomerID="";

                if (isNotNullString(getParamString(request,"CustomerID"))) {
                    CustomerID = getSanitizedParam(request,"CustomerID");
                }
                // The customer picker writes the CustomerID parameter, which the query branch
                // replaces with "0" whenever a walk-in name is also given.
                renderPopupPicker(contentBuilder, ctx, "customerpicker", "CustomerID", CustomerID, translateLabel(ctx, ctx.getCustomerLabel()) + "-ID", new String[] {});


                String AnonymousName="";

                if (isNotNullString(getParamString(request,"AnonymousName"))) {
                    AnonymousName = getSanitizedParam(request,"AnonymousName");
                }
                // Here AnonymousName is read with isNotNullString, while the query branch uses
                // isNotBlank to decide whether anonymous mode applies.
                renderTextInput(contentBuilder, ctx, "AnonymousName", AnonymousName, translateLabel(ctx, "Walk-In") +" "+ translateLabel(ctx, ctx.getContactNameLabel()));


                String PInvoiceID="";

                if (isNotNullString(getParamString(request,"PInvoiceID"))) {
                    PInvoiceID = getSanitizedParam(request,"PInvoiceID");
                }
                renderTextInput(contentBuilder, ctx, "PInvoiceID", PInvoiceID, translateLabel(ctx, ctx.getQuotationLabel()) + "-ID");
                String ServiceID="";
                if (isNotNullString(getParamString(request,"ServiceID"))) {
                    ServiceID = getSanitizedParam(request,"ServiceID");
                }
                renderPopupPicker(contentBuilder, ctx, "servicepicker", "ServiceID", ServiceID, translateLabel(ctx, ctx.getServiceLabel()) + "-ID", new String[] {});

                String Note="";

                if (isNotNullString(getParamString(request,"Note"))) {
                    Note = getSanitizedParam(request,"Note");
                }
                renderTextInput(contentBuilder, ctx, "Note", Note, translateLabel(ctx, "Name/Description"));

                // The category picker appears under the same UseProductsAttributes setting that
                // adds the category column to the results.
                if(ctx.getSettingInt("UseProductsAttributes")==1){

                    writeProductCategoryPicker(contentBuilder,scriptName,ctx);
                }



                String Qty="";

                if (isNotNullString(getParamString(request,"Qty"))) {
                    Qty = getSanitizedParam(request,"Qty");
                }
                renderTextInput(contentBuilder, ctx, "Qty", Qty, translateLabel(ctx, "Qty"));


                String UnitPrice="";

                if (isNotNullString(getParamString(request,"UnitPrice"))) {
                    UnitPrice = getSanitizedParam(request,"UnitPrice");
                }
                renderTextInput(contentBuilder, ctx, "UnitPrice", UnitPrice, translateLabel(ctx, "Unit Price"));
                String UserID="";
                if (isNotNullString(getParamString(request,"UserID"))) {
                    UserID = getSanitizedParam(request,"UserID");
                }
                // The user picker is always shown, but for users without access id 244 the query
                // branch replaces its value with their own id.
                renderPopupPicker(contentBuilder, ctx, "userpicker", "UserID", UserID, translateLabel(ctx, ctx.getUserLabel()) + "-ID", new String[] {});





                // The fetch form closes the search form and carries the fields above to the data
                // request.
                writeFetchDataForm(contentBuilder, ctx, scriptName);
            }
        }




        // Runs after the switch for every mode; the page title joins the translated "View" with
        // the quotation and service labels, and rpMode is passed so the output can be handled per
        // mode.
        renderResponse(request,response,db,ctx,translateLabel(ctx, "View")+" "+ctx.getQuotationLabel()+" "+ctx.getServiceLabel()+"s",contentBuilder,rpMode);


    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description naming the page.
        return "Servlet/Page Sales_PInvoiceViewItems";
    }

}
