/*
 * Serves the raw-material stock view in several modes chosen by the rpMode request parameter.
 * Modes 1 to 3 collect optional filter parameters into a map for
 * SqlQueries.buildRawMaterialStockQuery and run one paged query. They then walk the rows once,
 * counting records, summing quantity and totalling stock value per currency in CurrencyTotals
 * objects. Mode 1 writes an HTML table and mode 2 writes an XML document; mode 3 runs the same
 * query and totals but appends nothing. Modes 4 and 5 add nothing, and every other value builds
 * the search form whose field names match the parameters read here. renderResponse is always
 * called at the end with the accumulated buffer.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StocksView", urlPatterns = {"/RawM_StocksView", "/RawM_StocksView.jsp"})
public  class RawMStocksViewServlet extends BaseServlet {
	
	
			
			@Override
			public void processRequest(final HttpServletRequest req, final HttpServletResponse res, final MySqlDatabase db, final UserContext ctx){
	// The page is rendered before the access check for modules 130 and 131 runs.
	renderPage(req, res, ctx, db);hasAnyModuleAccess( req,ctx, db, "130,131", true);

	String sc_=getScriptName(req);
	StringBuilder   sb=new StringBuilder();
	// The value of rpMode decides between a data result (1, 2 or 3), nothing (4 or 5) and the
	// search form (anything else).
	int rpmode=getIntParam(req,"rpMode");
	switch(rpmode) {
		
		case 1:case 2:case 3: {
			
			String sqlLoc=buildLocationFilter(req, ctx, db,"130");
			
			// currmode 1 converts prices by each row's ToGCRate further down, and any other value
			// keeps each row's own currency.
			int currmode=getCurrencyOption(req);
			String strCu=getCurrencyColumnSql(currmode);


			
			
			// Each optional parameter is read only when present, so an absent one stays empty and
			// its map key is never added.
			String sid="";
			if(isNotNullString(getParamString(req,"SID"))){
				sid=getSanitizedParam(req,"SID");
			}
			
			String stockin="";
			if(isNotNullString(getParamString(req,"StockIntakeID"))){
				stockin=getSanitizedParam(req,"StockIntakeID");
			}

			String stAv="";
			if(isNotNullString(getParamString(req,"StockAvailable"))){
				stAv=getSanitizedParam(req,"StockAvailable");
			}

			String sup="";
			if(isNotNullString(getParamString(req,"Supplier"))){
				sup=getSanitizedParam(req,"Supplier");
			}			
			String supID="";
			if(isNotNullString(getParamString(req,"SupplierID"))){
				supID=getSanitizedParam(req,"SupplierID");
			}
			String RawMaterial="";
			if(isNotNullString(getParamString(req,"RawMaterial"))){
				RawMaterial=getSanitizedParam(req,"RawMaterial");
			}

			String RawMaterialIDs="";
			if(isNotNullString(getParamString(req,"RawMaterialIDs"))){
				// The ID list is rebuilt by toIdList, so only comma-joined integers reach the
				// query filter.
				RawMaterialIDs=toIdList(getSanitizedParam(req,"RawMaterialIDs"));
			}

			String WareHouseID="";
			if(isNotNullString(getParamString(req,"WareHouseID"))){
				WareHouseID=getSanitizedParam(req,"WareHouseID");
			}

			String Cur="";
			if(isNotNullString(getParamString(req,"Currency"))){
				Cur=getSanitizedParam(req,"Currency");
			}

			String Status="";
			if(isNotNullString(getParamString(req,"Status"))){
					Status=getSanitizedParam(req,"Status");
			}

			// The keys of this map select the filters that buildRawMaterialStockQuery applies.
			Map<String,String> mapt=new HashMap<String,String>();
			if(isNotBlank(sid)){
				mapt.put("StockID", sid);
			}
			if(isNotBlank(stAv)){
				mapt.put("StockAvailable", stAv);
			}
			if(isNotBlank(sup)){
				mapt.put("Supplier", sup);
			}
			if(isNotBlank(stockin)){
				mapt.put("LastSID", stockin);
			}
			
			if(isNotBlank(supID)){
				mapt.put("SupplierID", supID);
			}
			
			if(isNotBlank(sqlLoc)){
				mapt.put("LocationID", sqlLoc);
			}
			 
			if(isNotBlank(RawMaterial)){
				mapt.put("RawMaterial", RawMaterial);
			}

			if(isNotBlank(RawMaterialIDs)){
				mapt.put("RawMaterialIDs", RawMaterialIDs);
			}
			if(isNotBlank(WareHouseID)){
				mapt.put("WareHouseID", WareHouseID);
			}
			if(isNotBlank(Cur)){
				mapt.put("Currency", Cur+"");
			}

			if(isNotBlank(Status)){
				mapt.put("Status", Status);
			}

			// The orderby value of "1" is always set, so every page of results is requested with
			// the same ordering.
			mapt.put("orderby", "1");
				// The QueryParts object supplies the select prefix and the limit clause that turn
				// the query into a single page, and sql_ is passed on to the pagination builders.
				QueryParts qinfo=createPageInfo(req,ctx);
			String sql_="SELECT "+qinfo.getSelectPrefix()+SqlQueries.buildRawMaterialStockQuery(mapt)+" "+qinfo.limitClause;
			QueryResult rs_rm=db.executeQuery(sql_);
			int i = 0;
			double qty=0;
			int CanPrice=0;
			// CanPrice gates the cost and value columns, the XML CanPrice flag and the
			// per-currency stock value totals.
			if(ctx.hasAccessId(243)) {
				CanPrice=1;
			}
			
			if(rpmode==1) {
				// The header's optional price and location columns must follow the same CanPrice
				// and multi-office conditions as the row cells below, or the columns would shift.
				appendString(sb,"<div  class=\"scrolldiv table-responsive\">"+
				"<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"+
						"<thead><tr><th class=\"notaggregateable\" st=\"1\">"+translateLabel(ctx,"Stock")+" ID</th>" +
						"<th st=\"0\">"+translateLabel(ctx,ctx.getMaterialLabel())+"</th>" +
						"<th class=\"aggregateable\" st=\"2\" >"+translateLabel(ctx,"Qty")+"</th>"+(CanPrice==1?"<th st=\"2\">"+translateLabel(ctx,"Cost Price")+"</th>"+
						"<th class=\"aggregateable\" st=\"2\" >"+translateLabel(ctx,"Stock Value")+"</th>":"")+
						"<th  st=\"0\">"+translateLabel(ctx,ctx.getWareHouseLabel())+"</th>"+
						(ctx.getMultiOfficeLocation()==1?"<th st=\"0\">"+translateLabel(ctx,ctx.getOfficeLocationLabel())+"</th>":"")+
						"<th st=\"3\">"+translateLabel(ctx,"Last Stock Date")+"</th>" +
						"<th  st=\"0\" >"+translateLabel(ctx,ctx.getSupplierLabel())+"</th>"+
						""+
						"</tr>"+
						"</thead>" +
						"<tbody>");
			}
			if(rpmode==2) {
				// Mode 2 opens the data element with pagination and the MO and CanPrice flags, and
				// the closing tag is appended after the totals.
				appendString(sb, "<data>"+buildPaginationXml(ctx,db,qinfo,sql_) +
						"<MO>"+ctx.getMultiOfficeLocation()+"</MO><CanPrice>"+CanPrice+"</CanPrice>");
			}
		// Separate access ids decide which row links appear: 132 for transfer, 124 or 125 for
		// price editing, 165 for returns and 168 for bin transfer.
		int pd_Can=0;
		if(ctx.hasAccessId(132)) {
			pd_Can=1;
		}
		int ves_=0;
		if(ctx.hasAccessId(124)||ctx.hasAccessId(125)) {
			ves_=1;
		}

		int canReturn=0;
		if(ctx.hasAccessId(165)) {
			canReturn=1;
		}
		int bn_check=0;
		if(ctx.hasAccessId(168)) {
			bn_check=1;
		}
		// The map is keyed by currency id, so each currency gets its own CurrencyTotals entry.
		Map<Integer,CurrencyTotals> map=new HashMap<Integer,CurrencyTotals>();
			while(rs_rm.next()) {
				i++;
				// Quantity is summed across all rows whatever their currency or measure.
				qty=qty+rs_rm.getDouble("UnitsInStock");
				// curid and cr default to 0 and 1. For example, take two rows, one in currency 3
				// with price 2.5 and quantity 4 and one in currency 5 with price 1 and quantity
				// 10. Under currmode 1 with rates 1.2 and 0.5, both add to key 0 for a total of 12
				// + 5 = 17. Otherwise key 3 gets 10 and key 5 gets 10.
				int curid=0;
				float  cr=1;
				if(CanPrice==1) {

					switch(currmode) {
						case 1:
							cr=rs_rm.getFloat("ToGCRate");
							break;
						default:
							curid= rs_rm.getInt("Currency");
							break;
					}

					CurrencyTotals csb = map.get(curid);
					if (csb == null) {
						csb = new CurrencyTotals(curid);
						map.put(curid, csb);
					}
					// Stock value is price times units times rate, accumulated in slot 2, which is
					// read back with getTotal(2).
					csb.add(2, rs_rm.getDouble("UnitCostPrice") * rs_rm.getDouble("UnitsInStock") * cr);
				}

			if(rpmode==1) {
				// The row cells mirror the header order, and each action link is included only
				// when its access flag is 1.
				appendString(sb,"<tr>" +
					"         <td>"+
					"\t\t"+rs_rm.getString("ID")+"" +
					"                     <a href=\"RawM_StockCard.jsp?_durl=1&ID="+rs_rm.getString("ID")+"\" title=\"View "+ctx.getMaterialLabel()+" Stock Card/History\">" +
					"                   <img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />" +
					"                   </a>" +
					(pd_Can==1?"                   <a href=\"RawM_StockTransfer.jsp?_durl=1&ID="+rs_rm.getString("ID")+"\" title=\"Transfer "+ctx.getMaterialLabel()+" Stock to another "+ctx.getWareHouseLabel()+" ID:"+rs_rm.getString("ID")+"\">" +
					"                   <img class=\"taskicon\" src=\"res/img/ico_export.gif\" alt=\"Transfer\" />" +
					"                   </a>":"")+
					(canReturn==1?"<a href=\"RawM_StockIntakeReturnOutward.jsp?_durl=1&ID="+rs_rm.getString("ID")+"\" title=\"Register qty returned to "+ctx.getSupplierLabel()+"\">" +
					"<img class=\"taskicon\" src=\"res/img/ico_import.gif\" alt=\"Return\" />" +
					"</a>":"") +//Register Returns
					(bn_check==1?"<a href=\"RawM_StockBinReg.jsp?_durl=1&ID="+rs_rm.getString("ID")+"\" title=\""+translateLabel(ctx,"Transfer Stock to")+" "+translateLabel(ctx,ctx.getWareHouseLabel())+" "+translateLabel(ctx,"Bin")+"\">" +
					"<img class=\"taskicon\" src=\"res/img/bin.png\" alt=\"To Bin\" />" +
					"</a>":"") +		
					"</td>"
					+"<td>" + rs_rm.getString("RawMaterial") + "</td>"
					+"<td>"+formatAmountUnit(rs_rm.getDouble("UnitsInStock"), rs_rm.getString("Measure"))+"</td>" + "" +
					(CanPrice==1?
					"<td>"+(ves_==1?"<a href=\"RawM_StockPriceEdit3.jsp?_durl=1&ID="+rs_rm.getString("ID")+"\" title=\""+translateLabel(ctx,"Edit the cost price of this stock item")+"\">"+
					formatDoubleWithPrefixSuffix(rs_rm.getDouble("UnitCostPrice")*cr, ctx.getCurrencyEntityById(curid), "0.0")+"</a>":formatDoubleWithPrefix(rs_rm.getDouble("UnitCostPrice")*cr, ctx.getCurrencyEntityById(curid)))+"</td>" +
							"<td>"+formatDoubleWithPrefix(rs_rm.getDouble("UnitCostPrice")*rs_rm.getDouble("UnitsInStock")*cr, ctx.getCurrencyEntityById(curid))+"</td>"
							:"") +
					"<td>" + rs_rm.getString("WareHouse") + "</td>" +
					(ctx.getMultiOfficeLocation()==1?"<td>" + rs_rm.getString("OfficeLocation") + "</td>":"") +
					"<td>"+  formatDateWithFallback(ctx.timeZoneOffset, rs_rm.getString("LastStockDate"),"") + "</td>" +
					"<td>" +
					"<a href=\"Supp_Details.jsp?_durl=1&ID="+rs_rm.getString("SupplierID")+"\" title=\"Details of "+ctx.getSupplierLabel()+" with ID:"+rs_rm.getString("SupplierID")+"\">" +
					"                "+rs_rm.getString("SupplierName")+"</a>" +
					"</td>" +
					"</tr>");
				}
				if(rpmode==2) {
					// The cr and curid values here are the ones chosen above for this row, so they
					// remain 1 and 0 when CanPrice is 0.
					appendString(sb,"<Result SN=\"" + i + "\" "
							+ "scriptname=\""+getSanitizedParam(req,"scriptname")+"\" "
							+ "ID=\"" + rs_rm.getString("ID") + "\" "
							+ "ReOderLevel=\"" + rs_rm.getString("ReOderLevel") + "\" "
							+ "LastSID=\"" + rs_rm.getString("LastSID") + "\" "
							+ "Supplier=\"" + rs_rm.getString("Supplier") + "\" "
							+ "SupplierName=\"" + rs_rm.getString("SupplierName") + "\" "
							+ "RawMaterial=\"" + rs_rm.getString("RawMaterial") + "\" "
							+ "Measure=\" " + rs_rm.getString("Measure") + "\" "
							+ "SupplierID=\"" + rs_rm.getString("SupplierID") + "\" "
							+ "RawMaterialID=\"" + rs_rm.getString("RID") + "\" "
							+ "UnitsInStock=\"" + formatNumber(rs_rm.getDouble("UnitsInStock"),2) + "\" "
							+ "UnitCostPrice=\"" +  formatNumber(rs_rm.getDouble("UnitCostPrice")*cr,2) + "\" "
							+ "StockValue=\"" +  formatNumber(rs_rm.getDouble("UnitCostPrice")*rs_rm.getDouble("UnitsInStock")*cr,2) + "\" "
							+ "Currency=\"" + ctx.getCurrencyEntityById(curid) + " \" \n"
							+ "WareHouse=\"" + rs_rm.getString("WareHouse") + "\" "
							+ "OfficeLocation=\"" + rs_rm.getString("OfficeLocation") + "\" "
							+ "LastStockDate=\"" +   formatDateWithFallback(ctx.timeZoneOffset, rs_rm.getString("LastStockDate"),"")+ "\" "
							+ "/>" + "\t");
				}
			}
			// The result set is closed before the totals are written, and the totals use only the
			// counters built in the loop.
			rs_rm.close();
			if(rpmode==1) {
				appendString(sb,"</tbody></table></div>");
				appendString(sb,buildPaginationNav(ctx,db,qinfo,sql_));
				// The record total is the loop count i, which covers only the rows on this page.
				appendString(sb,buildTotalsHtml(ctx,qinfo,translateLabel(ctx,"Total")+" "+translateLabel(ctx,"Records"),formatDouble((double)i)));
				appendString(sb,buildTotalsHtml(ctx,translateLabel(ctx,"Total Qty"),formatDouble(qty)));
			}
			if(rpmode==2) {
				appendString(sb,"<Totals Currency=\"\" Name=\"Total Records\" Value=\""+formatDouble((double)i)+"\"/>");
						appendString(sb,"<Totals Currency=\"\" Name=\"Total "+ctx.getMaterialLabel()+" Stock Items\" Value=\""+formatNumber(qty,2)+"\"/>");
				}
			if(CanPrice==1) {
				// One Sum (Stock Value) line is written per currency key, in HashMap iteration
				// order, which is unspecified. The totals are reset and the map cleared
				// afterwards.
				map.forEach((z, v) ->
				{

					if(rpmode==1) {
						appendString(sb,buildTotalsHtml(ctx,translateLabel(ctx,"Sum (Stock Value)"),formatDoubleWithPrefix(v.getTotal(2), ctx.getCurrencyEntityById(v.getCurrencyId()))));
					}
					if(rpmode==2) {
						appendString(sb,"<Totals    Name=\"Sum (Stock Value)\"  "+
								"Currency=\""+ctx.getCurrencyEntityById(v.getCurrencyId())+" \""
								+ " Value=\""+formatNumber(v.getTotal(2),2) + "\"/> \n");
					}
					v.reset();
				});
				map.clear();
			}
			if(rpmode==2)
				appendString(sb,"</data>");
		
		break;}
		// Modes 4 and 5 leave the buffer empty.
		case 4:case 5:{
			
			break;
		}
		default:{
			// The form fields use the same names as the parameters read in modes 1 to 3, and
			// several are prefilled from the current request.
			writeSearchBox(sb,ctx,sc_);	
			appendCurrencyOption(sb,ctx,isNotNullString(getParamString(req,"Currency"))?getSanitizedParam(req,"Currency"):""); 

			renderLocationSelect(sb, ctx, "130");
			renderTextInput(sb, ctx, "SID", isNotNullString(getParamString(req,"SID"))?getSanitizedParam(req,"SID"):"", translateLabel(ctx,ctx.getMaterialLabel())+" "+translateLabel(ctx,"Stock")+"-"+"ID");
				writeFormGroupField(sb, ctx, translateLabel(ctx,"Stock Availability Option"),
				"<select class=\"form-control\" name=\"StockAvailable\"><option value=''>"+translateLabel(ctx,"Any")+"</option>"
				+"<option value='1' >"+translateLabel(ctx,"Stock Available")+"</option>"
				+"<option value='2' >"+translateLabel(ctx,"Stock not Available")+"</option>"
				+"<option value='3' >"+translateLabel(ctx,"Stock below Reorder-Level")+"</option>"
				+"</select>");
			renderTextInput(sb, ctx, "StockIntakeID", isNotNullString(getParamString(req,"StockIntakeID"))?getSanitizedParam(req,"StockIntakeID"):"", translateLabel(ctx,"Stock-Intake")+"-"+"ID");
			renderMultiSelectPicker(sb, ctx, "rawmaterialpicker", "RawMaterialIDs", "", translateLabel(ctx,ctx.getMaterialLabel())+"(s)", false);
			// The status select preselects Enabled when the setting HideDisabledRecordsinViews is
			// 1.
			writeFormGroupField(sb, ctx, ctx.getMaterialLabel()+" "+translateLabel(ctx,"Status"),
			"<select class=\"form-control\" name=\"Status\"><option value=\"\">"+translateLabel(ctx,"Any")+"</option><option value=\"1\" "+(ctx.getSettingInt("HideDisabledRecordsinViews")==1?"selected":"")+" >"+translateLabel(ctx,"Enabled")+"</option><option value=\"0\">"+translateLabel(ctx,"Disabled")+"</option></select>");
			renderPopupPicker(sb, ctx, "warehousepicker", "WareHouseID", isNotNullString(getParamString(req,"WareHouseID"))?getSanitizedParam(req,"WareHouseID"):"", translateLabel(ctx,ctx.getWareHouseLabel()));
			renderPopupPicker(sb, ctx, "supplierpicker", "SupplierID", isNotNullString(getParamString(req,"SupplierID"))?getSanitizedParam(req,"SupplierID"):"", translateLabel(ctx,ctx.getSupplierLabel()));
				
				writeFetchDataForm(sb,ctx,sc_);
	
			break;
			
		}
	} 
			// renderResponse receives rpmode, so it runs for every branch, including the empty
			// modes 4 and 5.
			renderResponse(req, res, db, ctx, translateLabel(ctx,"View "+ctx.getMaterialLabel()+"s in Stock"), sb, rpmode);
	
	}
	
			@Override
			public String getServletInfo() {
				return "Servlet/Page RawM_StocksView";
			}

			// Splits on commas, trims each part, drops empty parts and parts that Long.parseLong
			// rejects (including values beyond the long range), and rejoins the rest with commas.
			// For example, " 12, x,,007 " becomes "12,7", and null gives "".
			private static String toIdList(final String ids) {
				StringBuilder out = new StringBuilder();
				if (ids == null) {
					return "";
				}
				for (String part : ids.split(",")) {
					String p = part.trim();
					if (p.isEmpty()) {
						continue;
					}
					long v;
					try {
						v = Long.parseLong(p);
					} catch (NumberFormatException e) {
						continue;
					}
					if (out.length() > 0) {
						out.append(',');
					}
					out.append(v);
				}
				return out.toString();
			}
		}
