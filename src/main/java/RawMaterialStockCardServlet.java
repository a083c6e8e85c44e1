/*
 * Serves a general raw-material stock card report. The default mode renders the filter form. Modes
 * 1 to 3 build a filter map from sanitized request parameters and run one paged stock query. For
 * each returned stock row they call computeTotals for opening, ins, outs and closing quantities
 * over the date range, and value the opening and closing quantities at the row's unit cost times
 * ToGCRate. Mode 1 writes an HTML table with a pagination bar and sum lines. Mode 2 writes a
 * <data> XML document of <Result> rows and <Totals> elements. Price columns and value sums appear
 * only for users with access id 243. Modes 4 and 5 add nothing.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="RawM_StockCardGeneral",urlPatterns={"/RawM_StockCardGeneral","/RawM_StockCardGeneral.jsp"})

public class RawMaterialStockCardServlet extends StockCardQueries {

	@Override
	public void processRequest(HttpServletRequest request,HttpServletResponse response,MySqlDatabase d,UserContext userContext){

		renderPage(request,response,userContext,d);

		hasAnyModuleAccess(request,userContext, d,"130,131", true);


		String scriptName = getScriptName(request);
		StringBuilder b=new StringBuilder();
		// rpMode picks the output: 1 gives HTML, 2 gives XML, and 3 runs the queries without
		// appending anything. Modes 4 and 5 are empty, and any other value shows the filter form.
		int tableID=getIntParam(request,"rpMode");

		switch (tableID) {

		default:

			writeSearchBox(b,userContext,scriptName);
			 renderBlankDateRange(b, userContext);

	         renderLocationSelect(b, userContext, "130");
			 renderTextInput(b, userContext, "SID", isNotNullString(getParamString(request,"SID")) ? getSanitizedParam(request,"SID") : "", translateLabel(userContext, userContext.getMaterialLabel())+ " "+ translateLabel(userContext, "Stock")+ "-ID");
			 renderMultiSelectPicker(b, userContext, "rawmaterialpicker", "RawMaterialIDs", "", translateLabel(userContext, userContext.getMaterialLabel()) + "(s)", false);
			 renderPopupPicker(b, userContext, "warehousepicker", "WareHouseID", isNotNullString(getParamString(request,"WareHouseID")) ? getSanitizedParam(request,"WareHouseID") : "", translateLabel(userContext, userContext.getWareHouseLabel()));
			 renderPopupPicker(b, userContext, "supplierpicker", "SupplierID", isNotNullString(getParamString(request,"SupplierID")) ? getSanitizedParam(request,"SupplierID") : "", translateLabel(userContext, userContext.getSupplierLabel()));
			 writeFetchDataForm(b, userContext, scriptName);
			 break;

		case 1:
		case 2:
		case 3:

			String startDate=getStartDateFilter(request,userContext);
			String stopDate=getStopDateFilter(request,userContext);


			// A start or stop date later than today's UTC date is pulled back to today. For a stop
			// date two days ahead, isBefore(todate, stopDate) is true and the range ends today
			// instead.
			String todate=getUtcDateString();
			 if(DateRangeBuilder.isBefore(todate, startDate))
				  startDate=todate;

			  if(DateRangeBuilder.isBefore(todate, stopDate))
				  stopDate=todate;

			String scLocationsF  =buildLocationFilter(request, userContext, d, "130");

			getCurrencyColumnSql(1);

			// Each parameter becomes its sanitized value or an empty string. Only non-blank values
			// are put in the filter map, so an unset filter is left out rather than matched
			// against an empty string.
			String sid=isNotNullString(getParamString(request,"SID")) ? getSanitizedParam(request,"SID") : "";

			String supp=isNotNullString(getParamString(request,"Supplier")) ? getSanitizedParam(request,"Supplier") : "";

			String suppid=isNotNullString(getParamString(request,"SupplierID")) ? getSanitizedParam(request,"SupplierID") : "";

			String Rmids=isNotNullString(getParamString(request,"RawMaterialIDs")) ? getSanitizedParam(request,"RawMaterialIDs") : "";

			String rid=isNotNullString(getParamString(request,"RawMaterialID")) ? getSanitizedParam(request,"RawMaterialID") : "";

			String wid=isNotNullString(getParamString(request,"WareHouseID")) ? getSanitizedParam(request,"WareHouseID") : "";


				 Map<String,String> filters = new HashMap<String,String>();

						  		if(isNotBlank(sid) ) filters.put("StockID", sid);
						  		if(isNotBlank(supp) ) filters.put("Supplier", supp);
						  		if(isNotBlank(suppid) ) filters.put("SupplierID", suppid);
						  		if(isNotBlank(scLocationsF)) filters.put("LocationID", scLocationsF);
						  	   // The RawMaterialID parameter goes in under the key RID. The
						  	   // multi-select value goes in under RawMaterialIDs, and both may be
						  	   // present.
						  	   if(isNotBlank(rid) ) filters.put("RID", rid);
						  	 if(isNotBlank(Rmids) ) filters.put("RawMaterialIDs", Rmids);
						  		if(isNotBlank(wid) ) filters.put("WareHouseID", wid);
						  		// WareHouseEnabled and Status are always set to 1, whatever the
						  		// request holds.
						  		filters.put("WareHouseEnabled", "1");
						  		filters.put("Status","1");
						  		// jj supplies the select prefix and the limit clause for the
						  		// requested page. fsql, the paged SQL, is passed to the totals and
						  		// pagination helpers, so they work from the same query as the rows
						  		// below.
						  		QueryParts jj=createPageInfo( request,userContext);

				String sql="SELECT "+jj.getSelectPrefix()+	SqlQueries.buildRawMaterialStockQuery(filters);
				String fsql=sql+ " "+jj.limitClause;

		   		QueryResult rs=d.executeQuery(fsql);

		   		int  i=0;
		   		// The running sums cover only the rows fsql returns, which is the current page
		   		// after jj.limitClause.
		   		double  InStockSum=0,InStockVSum=0,closingSUM=0,closingVSUM=0;
		   		 int canPrice=0;


				   // canPrice controls the value columns in the table header and rows, the value
				   // attributes in the XML, and the value sum lines. It must be the same in all of
				   // them so that the columns line up.
				   if(userContext.hasAccessId(243)) canPrice=1;

				  boolean showMO=userContext.getMultiOfficeLocation()==1;

				  computeTotals( userContext,  d,  jj,fsql);

                if(tableID==1){

					appendString(b,

					"<div  class=\"scrolldiv table-responsive\">"+

					"<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"+

						"<thead>"+

							"<tr>"+
								"<th class=\"notaggregateable\" st=\"1\">"+translateLabel(userContext, "Stock")+" ID</th>"+
								"             <th st=\"2\">"+userContext.getMaterialLabel()+"</th>"+
								"             <th title=\""+translateLabel(userContext, "Status")+"\"  st=\"0\" >Sts</th>"+
								"             <th  st=\"0\">"+( translateLabel(userContext, userContext.getWareHouseLabel())  )+"</th>"+
								(showMO?"<th st=\"0\">"+(translateLabel(userContext, userContext.getOfficeLocationLabel()))+"</th>":"")+
								"<th st=\"2\">"+translateLabel(userContext, "Opening Stock Balance")+"</th>"+

								(canPrice==1?"<th  st=\"2\">"+translateLabel(userContext, "Opening Stock Value")+"</th>":"")+


								"<th st=\"2\">"+translateLabel(userContext, "Total INS")+"</th>"+

								"<th st=\"2\">"+translateLabel(userContext, "Total OUTS")+"</th>"+
								"<th st=\"2\">"+translateLabel(userContext, "Closing Stock Balance")+"</th>"+

								(canPrice==1?"<th  st=\"2\">"+translateLabel(userContext, "Closing Stock Value")+"</th>":"")+

								"<th   st=\"1\" >"+translateLabel(userContext, userContext.getSupplierLabel() )+"</th>"+

							"</tr>"+

						"</thead>"+

						"<tbody>"
					);

                }

                // The XML opens with the pagination data from buildPaginationXml, the multi-office
                // flag and CanPrice. These tell the reader whether OfficeLocation and the value
                // attributes are meaningful.
                if(tableID==2){
                	String sts=buildPaginationXml( userContext,  d,  jj,fsql);
                	appendString(b, "<data>"+sts+"<MO>"+userContext.getMultiOfficeLocation()+"</MO>"+
				   "<CanPrice>"+canPrice+"</CanPrice>"
			   );

					}

		String spid;

		   		while(rs.next()){

		   			i++;
		   			 spid=rs.getString("ID");

		   			 // opening, ins, outs and closing quantities for the stock item in the date range
		   			 double[] values = computeTotals( d, userContext,  spid,   startDate,  stopDate);


					 // The variable names do not follow the indexes: val1 is values[0] (opening),
					 // val0 is values[1] (ins), val2 is values[2] (outs) and val3 is values[3]
					 // (closing).
					 double val1=values[0];

					 double val0=values[1];

					 double val2=values[2];

					 double val3=values[3];


					 // Opening and closing value both use this row's UnitCostPrice times ToGCRate.
					 // For example, 10 units at price 2.5 with rate 4 gives 100.
					 double openingValue=val1*rs.getDouble("UnitCostPrice")*rs.getDouble("ToGCRate");

					 double outFinal=val3*rs.getDouble("UnitCostPrice")*rs.getDouble("ToGCRate");


					 // Quantity sums add raw numbers across rows, whatever each row's Measure is.
					 InStockSum+=val1;

					 InStockVSum+=openingValue;

					 closingSUM+=val3;

					 closingVSUM+=outFinal;

					 if(tableID==1){

							  			// The first cell shows the stock ID and a link to
							  			// RawM_StockCard.jsp for that ID. The office location cell
							  			// is present only when showMO is true, matching the
							  			// header.
							  			appendString(b,

							  			"<tr><td>"+

							  			"                    "+rs.getString("ID")+

							  			"<a href=\"RawM_StockCard.jsp?_durl=1&ID="+rs.getString("ID")+"\" "+
							  			"title=\""+ "View Stock Card/History with ID:"+rs.getString("ID")+"\">"+
							  			"                   <img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />"+
							  			"                   </a>"+
							  			"\t\t</td>"+

							  			"<td>"+rs.getString("RID")+" : "+rs.getString("RawMaterial")+"</td>"+

							  			"<td>"+(rs.getInt("Status")==1?"<i class=\"taskicon green fa fa-check \" alt=\"1\"/>":

									 			    "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")+

							  			"</td>"+

							  			"<td>"+rs.getString("WareHouse")+"</td>"+

							  			(showMO?"<td>"+rs.getString("OfficeLocation")+"</td>":"")+

							  			"<td>"+  ( formatAmountUnit(val1, rs.getString("Measure")) )+"</td>"+

							  			(canPrice==1?"<td>"+  ( formatDoubleWithPrefix(openingValue, userContext.getCurrencyHtmlEntity()) )+"</td>":"")+

							  			"<td>"+( formatAmountUnit(val0, rs.getString("Measure")) )+"</td>"+

							  			"<td>"+( formatAmountUnit(val2, rs.getString("Measure")) )+"</td>"+

							  			"<td>"+ ( formatAmountUnit(val3, rs.getString("Measure")) )+"</td>"+

							  			(canPrice==1?"<td>"+

							  			 (  formatDoubleWithPrefix(outFinal, userContext.getCurrencyHtmlEntity()) )

							  			 +"</td>":"")+

							  			"<td><a href=\"Supp_Details.jsp?_durl=1&ID="+rs.getString("SupplierID")+"\" "+
							  			"title=\""+" View "+userContext.getSupplierLabel()+" Details with ID:"+rs.getString("SupplierID")+"\">"+
							  			""+rs.getString("SupplierName")+"" +
							  			"</a></td>"+

							  			"</tr>");

					 }

					 // SN is the running row counter i, so it numbers rows from 1 within this
					 // page.
					 if(tableID==2)
						appendString(b, 	  "<Result SN=\""+i+"\" "+


					 "scriptname=\""+getSanitizedParam(request,"scriptname")+"\" "+

					 "\t\t\t\t\tID=\""+rs.getString("ID")+"\" "+

					 "\t\t\t\t\tStatus=\""+rs.getString("Status")+"\" "+

					 "\t\t\t\t\tSupplier=\""+rs.getString("Supplier")+"\" "+

					 "\t\t\t\t\tSupplierName=\""+rs.getString("SupplierName")+"\" "+

					 "\t\t\t\t\tRawMaterial=\""+rs.getString("RawMaterial")+"\" "+

					 "\t\t\t\t\tMeasure=\" "+rs.getString("Measure") +"\" "+

					 "\t\t\t\t\tSupplierID=\""+rs.getString("SupplierID")+"\" "+

					 "\t\t\t\t\tRawMaterialID=\""+rs.getString("RID")+"\" "+

					 "\t\t\t\t\tWareHouse=\""+rs.getString("WareHouse")+"\" "+

					 "\t\t\t\t\tOfficeLocation=\""+rs.getString("OfficeLocation")+"\" "+

					 "\t\t\t\t\tOpeningBalance=\""+  ( formatNumber(val1,2) ) +"\" "+

					 (canPrice==1?"OpeningStockValue=\""+(formatNumber(openingValue,2))+"\" ":"")+

					 "\t\t\t\t\tTotalIns=\""+ ( formatNumber(val0,2) )+"\" "+

					 "\t\t\t\t\tTotalOuts=\""+ ( formatNumber(val2,2))+"\" "+

					 "\t\t\t\t\tClosingBalance=\""+ ( formatNumber(val3,2)) +"\" "+

					 (canPrice==1?"ClosingStockValue=\""+(formatNumber(outFinal,2))+"\" ":"")+

					 "\t\t\t\t\tCurrency=\""+userContext.getCurrencyHtmlEntity()+" \" \n"+

                     "/>\t");

		   		}
		   		rs.close();

                // The HTML footer closes the table, adds the pagination bar, and shows the row
                // count i and the quantity sums. It shows the value sums only when canPrice is 1.
                if(tableID==1){
		   			appendString(b, "</tbody></table></div>");

		   			appendString(b,buildPaginationNav( userContext, d,  jj,fsql));

		   			appendString(b,buildTotalsHtml(userContext, jj,translateLabel(userContext, "Total")+ " "+ translateLabel(userContext, "Records"), formatDouble(i) ));

		   			appendString(b,buildTotalsHtml(userContext, translateLabel(userContext, "Sum (Opening Stock Balance)") , formatDouble(InStockSum)));

		   			 if((canPrice==1))
		   			appendString(b,buildTotalsHtml(userContext, translateLabel(userContext, "Sum (Opening Stock Value)") , formatDoubleWithPrefix(InStockVSum, userContext.getCurrencyHtmlEntity())));

				    appendString(b,buildTotalsHtml(userContext, translateLabel(userContext, "Sum (Closing Stock Balance)") , formatDouble(closingSUM)));

		        	 if((canPrice==1))
		        	appendString(b,buildTotalsHtml(userContext, translateLabel(userContext, "Sum (Closing Stock Value)") , formatDoubleWithPrefix(closingVSUM, userContext.getCurrencyHtmlEntity())));


                }

                if(tableID==2){

				// The XML totals give the same figures as the HTML footer, with numbers formatted
				// to two decimals. Only the value totals carry the currency entity.
				appendString(b, "<Totals Currency=\"\" Name=\"Total Records\" Value=\""+( formatDouble(i)  )+"\"/>");

				appendString(b, "<Totals Currency=\"\" Name=\"Sum (Opening Stock Balance)\" Value=\""+(formatNumber(InStockSum,2))+"\"/>");

			 if((canPrice==1))
				appendString(b, "<Totals Currency=\""+userContext.getCurrencyHtmlEntity()+" \" Name=\"Sum (Opening Stock Value)\" Value=\""+(formatNumber(InStockVSum,2))+"\"/>");

			 appendString(b, "<Totals Currency=\"\" Name=\"Sum (Closing Stock Balance)\" Value=\""+( formatNumber(closingSUM,2))+"\"/>");

			 if((canPrice==1))
				appendString(b, "<Totals Currency=\""+userContext.getCurrencyHtmlEntity()+" \" Name=\"Sum (Closing Stock Value)\" Value=\""+(formatNumber(closingVSUM,2))+"\"/>");



					appendString(b, "</data>");
                }

			break;

case 4:
case 5:
break;
		}

		// The page title is "General", then the material label, then "Stock Card". The mode goes
		// to renderResponse along with the body.
		renderResponse(request,response,d,userContext,translateLabel(userContext, "General")+" "+userContext.getMaterialLabel()+" "+translateLabel(userContext, "Stock Card"),b,tableID);

	}


	@Override
	public String getServletInfo() {

		return "Servlet/Page Whou_View";

	}
}
