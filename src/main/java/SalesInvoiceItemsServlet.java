/*
 * Serves one page that shows a search form for proforma invoice item lines and, on request, runs a
 * filtered and paged query over them. processRequest branches on rpMode. Mode 0 and unknown values
 * append the form. Modes 1 to 3 turn request parameters into a filter map, build SQL through
 * SqlQueries.buildProformaItemsQuery, then stream rows into one shared StringBuilder as an HTML
 * table (mode 1) or XML elements (mode 2), while summing quantity, amount and discount per
 * currency bucket. Every mode then hands the builder to renderResponse, and escapeMarkup encodes
 * text taken from the database before it is written.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp-suffixed path reach this same servlet.
 */
@WebServlet(name = "Sales_PInvoiceViewItems_Pro", urlPatterns = {"/Sales_PInvoiceViewItems_Pro", "/Sales_PInvoiceViewItems_Pro.jsp"})
public class SalesInvoiceItemsServlet extends BankedCashServlet {
	// Every branch appends into the local content builder, and renderResponse at the end receives
	// it together with mode, so even modes that append nothing still produce a response.
	@Override public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase database, final UserContext userContext) {
	renderPage(request, response, userContext, database);
	hasModuleAccess(request, userContext, database, "15", true);
	final String pageLink = getScriptName(request);
	final StringBuilder content = new StringBuilder();
	// rpMode picks the output: 1 appends an HTML table, 2 appends XML, 3 runs the query but
	// appends only the closing data tag, 4 and 5 append nothing, and 0 or any other value appends
	// the search form.
	final int mode = getIntParam(request, "rpMode");
	switch (mode) {
	case 0:
	default:
		// The extra pair passes autosubmit as "1" when the request carried a non-blank autosubmit
		// value, and as an empty string otherwise.
		writeSearchBox(content, userContext, pageLink, new String[] {"autosubmit",
				isNotBlank( getParamString(request,"autosubmit")) ? "1": ""
		});
		renderBlankDateRange(content, userContext);
		// The DateTime radio starts checked, and a submitted DateObject replaces that choice; only
		// the DateTime radio's checked state is derived from it.
		String searchDateRadio="DateTime";
		if (isNotBlank( getParamString(request,"DateObject")))
			searchDateRadio = getSanitizedParam(request, "DateObject");
		writeFormGroupField(content,userContext, translateLabel(userContext, "Date") + " " + translateLabel(userContext, "parameter"
				) + " " + translateLabel( userContext, "to")+" "+translateLabel( userContext, "use"),
				"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  "+(equalsIgnoreCaseNullable(searchDateRadio,"DateTime")?"checked":"")+"    />"+translateLabel(userContext, "Value")+" "+translateLabel(userContext, "Date")+
					"  &nbsp;&nbsp;&nbsp;&nbsp;" +
					"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " +
					translateLabel(userContext, "None") + "/" +
					translateLabel(userContext, "Ignore") +" "+
					translateLabel(userContext, "Date")+" \n"
		);
		// Each field below is prefilled from its request parameter when isNotNullString accepts
		// it, so a form shown again keeps the values sent before.
		appendCurrencyOption(content, userContext,  isNotNullString( getParamString(request,"Currency")) ? getSanitizedParam(request, "Currency") : "");

		renderLocationSelect(content,userContext);

		// Picker calls take the picker name, the form field name, the prefill value and a
		// translated label, in that order.
		renderPopupPicker(content, userContext, "warehousepicker", "WareHouseID", isNotNullString( getParamString(request,"WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "", translateLabel(userContext, userContext.getWareHouseLabel()) );
		renderPopupPicker(content, userContext, "customerpicker", "CustomerID", isNotNullString( getParamString(request,"CustomerID")) ? getSanitizedParam(request, "CustomerID") : "", translateLabel(userContext, userContext.getCustomerLabel())+"-ID" );

		renderTextInput(content, userContext, "AnonymousName", isNotNullString( getParamString(request,"AnonymousName")) ? getSanitizedParam(request, "AnonymousName") : "", translateLabel(userContext, "Walk-In")+" "+ translateLabel(userContext, userContext.getContactNameLabel()));

		renderTextInput(content, userContext, "PInvoiceID", isNotNullString( getParamString(request,"PInvoiceID")) ? getSanitizedParam(request, "PInvoiceID") : "", translateLabel(userContext, userContext.getQuotationLabel())+"-ID");
		renderPopupPicker(content, userContext, "productpicker", "ProductID", isNotNullString( getParamString(request,"ProductID")) ? getSanitizedParam(request, "ProductID") : "", translateLabel(userContext, userContext.getProductLabel()) );
		renderTextInput(content, userContext, "StockID", isNotNullString( getParamString(request,"StockID")) ? getSanitizedParam(request, "StockID") : "", translateLabel(userContext, "Stock")+"-ID");
		renderTextInput(content, userContext, "Note", isNotNullString( getParamString(request,"Note")) ? getSanitizedParam(request, "Note") : "", translateLabel(userContext, "Name/Description") );
		// The same setting also adds the Category and Class columns to the results table, so the
		// pickers and the columns appear together.
		if( userContext.getSettingInt("UseProductsAttributes")==1)
		{
			writeProductCategoryPicker( content, pageLink,userContext);
			writeProductClassPicker( content, pageLink,userContext);
		}
			renderTextInput(content, userContext, "Qty", isNotNullString( getParamString(request,"Qty")) ? getSanitizedParam(request, "Qty") : "", translateLabel(userContext, "Qty") );
		renderTextInput(content, userContext, "UnitPrice", isNotNullString( getParamString(request,"UnitPrice")) ? getSanitizedParam(request, "UnitPrice") : "", translateLabel(userContext, "Unit Price"));

		renderPopupPicker(content, userContext, "supplierpicker", "SupplierID", isNotNullString( getParamString(request,"SupplierID")) ? getSanitizedParam(request, "SupplierID") : "", translateLabel(userContext, userContext.getSupplierLabel()) );

		renderPopupPicker(content, userContext, "userpicker", "UserID", isNotNullString( getParamString(request,"UserID")) ? getSanitizedParam(request, "UserID") : "", translateLabel(userContext, userContext.getUserLabel())+"-ID" );

		writeFetchDataForm( content, userContext, pageLink);
		break;
	// Modes 4 and 5 leave content empty, and renderResponse still runs with it.
	case 4:
	case 5:
		break;
	case 1:
	case 2:
	case 3:

		String SearchDate1 = getStartDateFilter(request, userContext);
		String SearchDate2 = getStopDateFilter(request,userContext);
		String LocationsSql = buildLocationFilter(request,userContext,database);
		int selectedCurrencyId = getCurrencyOption(request);
		getCurrencyColumnSql(selectedCurrencyId);

		String WareHouse = ""; String WareHouseID = ""; String CustomerID = "";
		String PInvoiceID = ""; String StockID = "";
		String UserID = ""; String Currency = ""; String Note = "";
		String Qty = ""; String UnitPrice = "";
		String Supplied = ""; String SupplierID="";
		String CategoryID="";String ClassID="";
		String ProductID="";String DateObject = "";
		String Paid = "";
		String AnonymousName = "";
		boolean anonymousMode = false;
		if (isNotBlank( getParamString(request,"DateObject"))) DateObject = getSanitizedParam(request, "DateObject"); else DateObject = "DateTime";
		if (DateObject.equalsIgnoreCase("-1")) {SearchDate1 = "";SearchDate2 = "";}
		if (isNotNullString( getParamString(request,"WareHouse"))) WareHouse = getSanitizedParam(request, "WareHouse"); else WareHouse = "";
		if (isNotNullString( getParamString(request,"WareHouseID"))) WareHouseID = getSanitizedParam(request, "WareHouseID"); else WareHouseID = "";
		if (isNotNullString( getParamString(request,"CustomerID"))) CustomerID = getSanitizedParam(request, "CustomerID"); else CustomerID = "";
		if (isNotNullString( getParamString(request,"PInvoiceID"))) PInvoiceID = getSanitizedParam(request, "PInvoiceID"); else PInvoiceID = "";
		if (isNotNullString( getParamString(request,"Currency"))) Currency = getSanitizedParam(request, "Currency"); else Currency = "";
		if (isNotNullString( getParamString(request,"ProductID"))) ProductID = getSanitizedParam(request, "ProductID"); else ProductID = "";
		if (isNotNullString( getParamString(request,"StockID"))) StockID = getSanitizedParam(request, "StockID"); else StockID = "";
		if (isNotNullString( getParamString(request,"UserID"))) UserID = getSanitizedParam(request, "UserID"); else UserID = "";
		if (isNotNullString( getParamString(request,"Note"))) Note = getSanitizedParam(request, "Note"); else Note = "";
		if (isNotNullString( getParamString(request,"Qty"))) Qty = getSanitizedParam(request, "Qty"); else Qty = "";
		if (isNotNullString( getParamString(request,"UnitPrice"))) UnitPrice = getSanitizedParam(request, "UnitPrice"); else UnitPrice = "";
		if (isNotNullString( getParamString(request,"Supplied"))) Supplied = getSanitizedParam(request, "Supplied"); else Supplied = "";
		if (isNotNullString( getParamString(request,"SupplierID"))) SupplierID = getSanitizedParam(request, "SupplierID"); else SupplierID = "";
		if (isNotNullString( getParamString(request,"CategoryID"))) CategoryID = getSanitizedParam(request, "CategoryID"); else CategoryID = "";
		if (isNotNullString( getParamString(request,"ClassID"))) ClassID = getSanitizedParam(request, "ClassID"); else ClassID = "";

		if (isNotNullString( getParamString(request,"Paid"))) Paid = getSanitizedParam(request, "Paid"); else Paid = "";
		// A non-blank walk-in name overrides any CustomerID parameter with "0" and switches the
		// query builder into anonymous mode, e.g. AnonymousName=Ann with CustomerID=12 filters on
		// CustomerID 0 and AnonymousName Ann.
		if (isNotBlank( getParamString(request,"AnonymousName"))) {
			AnonymousName = getSanitizedParam(request, "AnonymousName");
			CustomerID = "0";
			anonymousMode = true;
		} else AnonymousName = "";

		// Only non-blank values become entries, so a filter that was left empty has no key at all
		// rather than an empty one.
		final Map dataFilterMap = new HashMap();
		if (isNotBlank( PInvoiceID)) dataFilterMap.put("PInvoiceID", PInvoiceID);
		if (isNotBlank( CustomerID)) dataFilterMap.put("CustomerID", CustomerID);
		if (isNotBlank( AnonymousName)) dataFilterMap.put("AnonymousName", AnonymousName);
		if (isNotBlank( Supplied)) dataFilterMap.put("Supplied", Supplied);
		if (isNotBlank( SupplierID)) dataFilterMap.put("SupplierID", SupplierID);
		// The LocationID entry carries the text returned by buildLocationFilter, not a single
		// location id.
		if (isNotBlank( LocationsSql)) dataFilterMap.put("LocationID", LocationsSql);
		if (isNotBlank( StockID)) dataFilterMap.put("StockID", StockID);
		if (isNotBlank( UserID)) dataFilterMap.put("UserID", UserID);
		if (isNotBlank( ProductID)) dataFilterMap.put("ProductID", ProductID);
		if (isNotBlank( Note)) dataFilterMap.put("Note", Note);
		if (isNotBlank( Currency)) dataFilterMap.put("Currency", Currency+"");
		if (isNotBlank( Qty)) dataFilterMap.put("Qty", Qty);
		if (isNotBlank( UnitPrice)) dataFilterMap.put("UnitPrice", UnitPrice);
		if (isNotBlank( WareHouse)) dataFilterMap.put("WareHouse", WareHouse);
		if (isNotBlank( WareHouseID)) dataFilterMap.put("WareHouseID", WareHouseID);
		if (isNotBlank( SearchDate1)) dataFilterMap.put("startDate", SearchDate1);
		if (isNotBlank( SearchDate2)) dataFilterMap.put("stopDate", SearchDate2);
		if (isNotBlank( DateObject)) dataFilterMap.put("DateObject", DateObject);
		if (isNotBlank( CategoryID)) dataFilterMap.put("CategoryID", CategoryID);
		if (isNotBlank( ClassID)) dataFilterMap.put("ClassID", ClassID);
		if (isNotBlank( Paid)) dataFilterMap.put("Paid", Paid);
		// without this access right, users only see their own items
		if( !userContext.hasAccessId(244))
			dataFilterMap.put("UserID", userContext.getUserId()+"");

		// orderby is always set, whatever filters were sent.
		dataFilterMap.put("orderby", "1");

		// pageInfo supplies both the select prefix placed right after SELECT and the limit clause
		// appended to the finished query.
		final QueryParts pageInfo = createPageInfo( request, userContext);
		final String query = "SELECT "+pageInfo.getSelectPrefix()+
				SqlQueries.buildProformaItemsQuery(anonymousMode, false, dataFilterMap);
		// sqlCount is the full paged query; it is executed here and is also handed to the
		// pagination builders for both the HTML and the XML output.
		final String sqlCount = query+" "+pageInfo.limitClause;
		// The query runs once, and the loop below reads its rows one at a time until next()
		// returns false.
		final QueryResult queryResult = database.executeQuery(sqlCount);
		int totalCount=0;
		int colorCount = 0;
		if (mode == 1) {
			appendString(content, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" +
					"<thead><tr>" +
					"       <th class=\"notaggregateable\" st=\"1\" >" + translateLabel(userContext, userContext.getQuotationLabel()) + " ID</th>" +
					"<th st=\"0\">" + translateLabel(userContext, userContext.getCustomerLabel())+ "</th>" +
					"<th class=\"aggdate\" st=\"4\">" + translateLabel(userContext, "Date/Time" ) + "</th>" +
					"<th st=\"0\">"+translateLabel(userContext, "Name")+"</th>" +

					"<th class=\"aggregateable\" st=\"2\" >" + translateLabel(userContext, "Qty") + "</th>" +
							(userContext.getSettingInt("CustomersCanGetDiscountDuringInvoicing")==1?
									"<th class=\"aggregateable\" st=\"2\">" + translateLabel(userContext, "Discount") + "</th>" +
									"<th st=\"1\">%</th>":"")
									+"<th st=\"2\">" + translateLabel(userContext, "Unit Price") + "</th>" +
									"<th class=\"aggregateable\" st=\"2\" >" + translateLabel(userContext, "Amount") + "</th>" +

							"<th st=\"1\">" + translateLabel(userContext, "Stock") + " ID</th>" +
							"<th  title=\"" + translateLabel(userContext, userContext.getProductLabel())+" ID" + "\" st=\"1\">PID</th>" +
							"<th  st=\"0\">" + translateLabel(userContext, userContext.getWareHouseLabel()) + "</th>" +
							"    " +
							"<th title=\"" + translateLabel(userContext, "Written By") + "\" st=\"1\" >UID</th>" +
							(userContext.getSettingInt("UseProductsAttributes")==1?
										"<th st=\"0\">"+ translateLabel(userContext, userContext.getCategoryLabel()) +"</th>" +
												"<th st=\"0\">"+ translateLabel(userContext, userContext.getClassLabel()) +"</th>"
										:"")+
												"<th title=\""+userContext.getSupplierLabel()+" ID\" st=\"0\">SID</th>" +

					"</tr>" +
							"</thead>" +
							"<tbody>");
		}
		// The XML opens a data element holding the pagination markup plus SD and PA flags that
		// echo the discount and product-attribute settings, so a client can tell which optional
		// values matter.
		if (mode == 2) {
			appendString(content, "<data>"+ buildPaginationXml( userContext, database, pageInfo, sqlCount) +
					"<SD>"+ userContext.getSettingInt("CustomersCanGetDiscountDuringInvoicing")+"</SD>" +
					"<PA>"+ userContext.getSettingInt("UseProductsAttributes")+"</PA>" +
					"");
		}
		// Buckets are keyed by the boxed currency id and created the first time a row needs one.
		final Map transactionCurrencies = new HashMap();
		while(queryResult.next() ) {
			if (colorCount == 1) colorCount = 0;
			else colorCount = 1;

			totalCount++;
			// rate stays 1 unless currency option 1 supplies the row's ToGCRate.
			float rate = 1;

			int currencyId =0;
			// option 1 converts every row by its rate into one currency; otherwise totals are kept per row currency
			switch(selectedCurrencyId){
				case 1:
					rate = queryResult.getFloat("ToGCRate");
					currencyId =0;
					break;
				// default is placed with case 2, so any option other than 1, including 0, keeps
				// rate 1 and buckets by the row's own Currency; e.g. rows in currencies 3 and 5
				// give two buckets, whereas option 1 puts both into bucket 0 after scaling.
				default:
				case 2:
					currencyId =queryResult.getInt("Currency");
					break;
			}
			CurrencyTotals currencyValues=(CurrencyTotals)transactionCurrencies.get(currencyId);
			if (currencyValues==null){
				currencyValues = new CurrencyTotals(currencyId);
				transactionCurrencies.put(currencyId, currencyValues);
			}
			// Slot 1 sums raw Qty, slot 2 sums UnitPriceE times Qty times rate, and slot 3 sums
			// ItemDiscount times Qty times rate; e.g. UnitPriceE 2.5, Qty 4 and rate 1 add 10.0 to
			// slot 2.
			currencyValues.add(1,queryResult.getDouble("Qty"));
			currencyValues.add(2, (queryResult.getDouble("UnitPriceE")*queryResult.getDouble("Qty")*rate));
			currencyValues.add(3,(queryResult.getDouble("ItemDiscount")*queryResult.getDouble("Qty")*rate));

			// A customer id of 0 is shown as plain text "0 : name" instead of a link; text columns
			// go through escapeMarkup, while id columns are inserted as returned.
			if (mode == 1) {
				appendString(content,
						"<tr>" +
								"       <td>" +
								"<a  onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + queryResult.getString("PInvoiceID") + "&type=p','Print "+userContext.getQuotationLabel()+":"+queryResult.getString("PInvoiceID")+"')\" " +
								"title=\"" + "Details/Print ID:" + queryResult.getString("PInvoiceID") + "\">" +
								"" +
								queryResult.getString("PInvoiceID") + "</a>" +
								"</td>" +
								"<td>" + (queryResult.getInt("CustomerID")==0?queryResult.getString("CustomerID")+" : "+escapeMarkup(queryResult.getString("CustomerNameMerged")):"<a href=\"Cust_Details.jsp?_durl=1&ID=" +
								queryResult.getString("CustomerID") + "\" " +
								"title=\"" + translateLabel(userContext, "Details of")+" "+translateLabel(userContext, userContext.getCustomerLabel())+		" with ID:" + queryResult.getString("CustomerID") + "\">" +
								escapeMarkup(queryResult.getString("CustomerNameMerged")) + "</a>") +
								"</td>" +

								"<td>" + formatDateAmPm(userContext.dateFormat,queryResult.getString("DateTime") +" "+queryResult.getString("DateTime_")) + "</td>" +
								" <td>"+		escapeMarkup(queryResult.getString("Product"))+" "+escapeMarkup(queryResult.getString("Note")) + "</td>\t\n" +
								"<td>" + formatAmountUnit(queryResult.getDouble("Qty"),escapeMarkup(queryResult.getString("Measure"))) + "</td>" +
								(userContext.getSettingInt("CustomersCanGetDiscountDuringInvoicing")== 1 ?
										"<td>" + formatDoubleWithPrefix(queryResult.getDouble("ItemDiscount") *queryResult.getDouble("Qty")*rate, userContext.getCurrencyEntityById(currencyId)) + "</td>"+
												"<td>"+formatDouble(queryResult.getDouble("DPercent"))+"</td>"
										:"")+
												"<td>" + formatDoubleWithPrefix(queryResult.getDouble("UnitPriceE")*rate, userContext.getCurrencyEntityById(currencyId)) + "</td>" +
												"<td>" + formatDoubleWithPrefix(queryResult.getDouble("UnitPriceE") *queryResult.getDouble("Qty")*rate, userContext.getCurrencyEntityById(currencyId)) + "</td>" +

												"<td>" +
												"<a href=\"StockCard.jsp?_durl=1&ID=" + queryResult.getString("StockID") + "\" " +
												"title=\"" + "View Stock Card/History" + "\">" +
												queryResult.getString("StockID") +
												"</a>" +
												"</td>" +
												"<td>" +
												"<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + queryResult.getString("ProductID") + "\" " +
												"title=\"" + "Details of Product with ID:" + queryResult.getString("ProductID") + "\">" +
												queryResult.getString("ProductID") +
												"</a>" +
												"</td>" +

												"<td>" + escapeMarkup(queryResult.getString("WareHouse")) + "</td>" +

												"<td>" + queryResult.getString("UserID") + " : " + escapeMarkup(userContext.getStaffNameByIndex(queryResult.getInt("UserID"))) + "</td>" +
												(userContext.getSettingInt("UseProductsAttributes")==1?
														"<td>"+ escapeMarkup(queryResult.getString("Category")) +"</td><td>"+ escapeMarkup(queryResult.getString("Class")) +"</td>"
														:"")+

												"<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + queryResult.getString("SupplierID") + ""
												+ "\" title=\"" + "Details of "+ userContext.getSupplierLabel()+" with ID:" + queryResult.getString("SupplierID") + "\">" +
												queryResult.getString("SupplierID") +
												"</a>" +
												"</td>\t" +

												"</tr>");
			}
			// SN is the running row count, so it numbers rows within this page; Amount uses
			// UnitPriceE, while UnitPrice, UnitPriceE and UnitPriceA are all sent, each scaled by
			// rate and given two decimals.
			if (mode == 2) {
				appendString(content,
						"<Result SN=\"" + totalCount                    + "\" "
								+ "ID=\"" + queryResult.getString("PIID")   + "\" "
								+ "CustomerID=\"" + queryResult.getString("CustomerID") + "\" "
								+ "CustomerName=\"" + escapeMarkup(queryResult.getString("CustomerNameMerged")) + "\" "
								+ "PInvoiceID=\"" + queryResult.getString("PInvoiceID") + "\" "
								+ "StockID=\"" + queryResult.getString("StockID") + "\" "
								+ "DateTime=\"" + formatDateAmPm(userContext.dateFormat,queryResult.getString("DateTime") +" "+queryResult.getString("DateTime_"))  + "\" "
								+ "ProductID=\"" + queryResult.getString("ProductID") + "\" "
								+ "Measure=\" " + escapeMarkup(queryResult.getString("Measure")) + "\" "
								+ "Note=\"" + escapeMarkup(queryResult.getString("Note")) + "\" "
								+ "Product=\"" + escapeMarkup(queryResult.getString("Product")) + "\" "
								+ "Qty=\"" + formatNumber(queryResult.getDouble("Qty"),2) + "\" "
								+ "WareHouse=\"" + escapeMarkup(queryResult.getString("WareHouse")) + "\" "
								+ "UserID=\"" + queryResult.getString("UserID") + " : " + escapeMarkup(userContext.getStaffNameByIndex(queryResult.getInt("UserID"))) + "\" "
								+ "CategoryID=\"" + queryResult.getString("CategoryID") + "\" "
								+ "ClassID=\"" + queryResult.getString("ClassID") + "\" "
								+ "Category=\"" + escapeMarkup(queryResult.getString("Category")) + "\" "
								+ "Class=\"" + escapeMarkup(queryResult.getString("Class")) + "\" "
								+ "SupplierID=\"" + queryResult.getString("SupplierID") + "\" "

								+ "Currency=\""+userContext.getCurrencyEntityById(currencyId)+" \" \n"
								+ "Discount=\""+formatNumber(queryResult.getDouble("ItemDiscount") *queryResult.getDouble("Qty")*rate ,2)+"\" "
								+ "UnitPrice=\""+formatNumber(queryResult.getDouble("UnitPrice")*rate ,2)+"\" "
								+ "UnitPriceE=\""+formatNumber(queryResult.getDouble("UnitPriceE")*rate ,2)+"\" "
								+ "UnitPriceA=\""+formatNumber(queryResult.getDouble("UnitPriceA")*rate ,2)+"\" "

								+ "Amount=\"" + formatNumber(queryResult.getDouble("UnitPriceE") *queryResult.getDouble("Qty")*rate,2) + "\" "
								+ "/>\t"

				);
			}

		}
		// The result is closed only after every row has been read and its bucket totals updated.
		queryResult.close();

		// The record-count line uses the buildTotalsHtml overload that takes pageInfo, whereas the
		// per-currency sums below use the overload without it.
		if (mode == 1) {
			appendString(content, "</tbody></table></div>");
			appendString(content, buildPaginationNav(userContext, database, pageInfo, sqlCount));
			appendString(content, buildTotalsHtml(userContext, pageInfo, translateLabel(userContext, "Total") + " " +
					translateLabel(userContext, "Records"), formatDouble((double) totalCount)));
		}
		// totalCount counts only the rows on this page, since the query carries the limit clause.
		if (mode == 2) {
			appendString(content,"<Totals Currency=\"\" Name=\"Total Records\" Value=\""+formatDouble((double) totalCount)+"\"/>");
		}

		// One group of sums is written per currency bucket; HashMap iteration order is not
		// defined, so with several buckets their order in the output can vary.
		transactionCurrencies.forEach((currencyId, totals)->{
			final CurrencyTotals total = (CurrencyTotals)totals;
			// The discount sum is added only when CustomersCanGetDiscountDuringInvoicing is 1,
			// matching the table columns.
			if(mode ==1){
				appendString(content, buildTotalsHtml(userContext, translateLabel(userContext, "Sum (Qty)"), formatNumber(total.getTotal(1), 2)));
				appendString(content, buildTotalsHtml(userContext, translateLabel(userContext, "Sum (Amount)"), formatDoubleWithPrefix(total.getTotal(2),userContext.getCurrencyEntityById(((CurrencyTotals)totals).getCurrencyId()))));
				if(userContext.getSettingInt("CustomersCanGetDiscountDuringInvoicing")==1)
					appendString(content, buildTotalsHtml(userContext, translateLabel(userContext, "Sum (Discount)"), formatDoubleWithPrefix(total.getTotal(3),userContext.getCurrencyEntityById(((CurrencyTotals)totals).getCurrencyId()))));

			}
			// Quantity totals carry no Currency attribute, while Amount and Discount totals name
			// the bucket's currency entity.
			if(mode == 2) {
				appendString(content, "<Totals    Name=\"Sum (Qty)\" Value=\"" + formatNumber(total.getTotal(1), 2) + "\" />" +
						"<Totals    Name=\"Sum (Amount)\" " +
						" Currency=\"" + userContext.getCurrencyEntityById(((CurrencyTotals) totals).getCurrencyId()) + " \"" +
						" Value=\"" + formatNumber(total.getTotal(2), 2) + "\"/> \n"
				);
				if (userContext.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1)
					appendString(content, "<Totals    Name=\"Sum (Discount)\" " +
							" Currency=\"" + userContext.getCurrencyEntityById(((CurrencyTotals) totals).getCurrencyId()) + " \"" +
							" Value=\"" + formatNumber(total.getTotal(3), 2) + "\"/> \n"
					);
			}
			// Each bucket's totals are reset once written, and the map is emptied right after the
			// loop.
			total.reset();
			totals = null;
		});
		transactionCurrencies.clear();
		appendString(content,"</data>");
		break;
	}

	// The title joins the translated word View, the quotation label and the product label followed
	// by "s".
	renderResponse(request,response, database, userContext,
			translateLabel(userContext,"View")+" "+userContext.getQuotationLabel()+" "+userContext.getProductLabel()+"s",content,mode);

}

	// Replaces the five characters & < > " and ' with entities and copies every other character
	// unchanged, e.g. A&B "x" becomes A&amp;B &quot;x&quot;; a null value returns null, which Java
	// string concatenation then writes as the text null.
	private static String escapeMarkup(final Object value) {
		if (value == null) return null;
		final String text = value.toString();
		// The buffer starts at the input length and grows as entities lengthen the text.
		final StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public String getServletInfo() {
		// Returns a fixed description string for the servlet container.
		return "Servlet/Page Sales_PInvoiceViewItems";
	}
}
