/*
 * Serves the product picker popup, choosing its output by the integer rpMode request parameter.
 * Modes 1 to 3 read optional filters from the request, build one paginated product query and walk
 * its rows: mode 1 writes an HTML table, mode 2 writes an XML-like result list, and mode 3 emits
 * no rows of its own. Modes 4 and 5 add nothing, and any other value renders the search form, plus
 * a quick product registration form when access id 94 is granted. All markup collects in one
 * StringBuilder that renderResponse sends at the end. For multi-location users, each row's prices
 * are replaced by that product's latest stock prices at the user's location.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this servlet, so the Prod_PopJS.jsp address used by the search box below
 * is served by this same class.
 */
@SuppressWarnings("serial")
@WebServlet(name = "Prod_PopJS", urlPatterns = {"/Prod_PopJS", "/Prod_PopJS.jsp"})
public class ProductPopupServlet extends ProductPickers {
    @Override
    public void processRequest(HttpServletRequest req,HttpServletResponse res,MySqlDatabase db,UserContext uc) {
		renderPage(req,res,uc,db);

        // This prefix namespaces element ids such as BarcodeEntry, DCP, DSP, responsetarget and
        // regeditform, and the generated script finds those elements by the same prefixed ids.
        String prefixid=getScriptName(req);
        
        StringBuilder out = new StringBuilder();
        Map<String,String> filterMap = null;
        
        int rpMode = getIntParam(req,"rpMode");
        // Cases 4 and 5 skip both branches, so out stays empty; cases 1 and 2 are labelled in the
        // code, and case 3 also falls through into the query branch.
        switch(rpMode) {
            case 4:
            case 5:
                break;
            case 1: // results table popup
            case 2: // results list popup
            case 3:

        String rprice = "", rID = "", rname = "", rbarcodeid = "", rCategoryID = "", sort = "";
        String rLocID = "";
    	
		// The location filter is only built for multi-location users, so for others rLocID stays
		// empty and LocationIDOpt is never put into the map.
		if (uc.isMultiOfficeLocation())
			rLocID = buildLocationFilter(req, uc, db, "-1");
        // Each filter is copied only when its parameter is present, and otherwise stays "" so the
        // isNotBlank checks below leave it out of the map.
        if(isNotNullString(getParamString(req,"ID")))  rID = getSanitizedParam(req, "ID") ;
        if(isNotNullString(getParamString(req,"Price")))  rprice = getSanitizedParam(req, "Price") ;
        if(isNotNullString(getParamString(req,"Name")))  rname = getSanitizedParam(req,"Name");
        if(isNotNullString(getParamString(req,"BarcodePID")))  rbarcodeid = getSanitizedParam(req,"BarcodePID");
        if(isNotNullString(getParamString(req,"CategoryID")))  rCategoryID = getSanitizedParam(req,"CategoryID");
		
		filterMap = new HashMap<>();
		// Status is put in unconditionally, so every query carries this filter even when the user
		// supplied no other criteria.
		filterMap.put("Status", "1");
		if (isNotBlank(rID)) filterMap.put("ID", rID);
		if (isNotBlank(rprice)) filterMap.put("Price", rprice);
		if (isNotBlank(rname)) filterMap.put("Name", rname);
		if (isNotBlank(rCategoryID)) filterMap.put("CategoryID", rCategoryID);
		if (isNotBlank(rbarcodeid)) filterMap.put("BarcodePID", rbarcodeid);
		if (isNotBlank(rLocID)) filterMap.put("LocationIDOpt", rLocID);
		// pageInfo supplies both the select prefix and the limit clause, and the same object is
		// passed to computeTotals and the pagination helpers so they all agree on the current
		// page.
		QueryParts pageInfo = createPageInfo(req, uc, 3000);
		// The query is assembled in a fixed order: select prefix, base product query, custom-field
		// filters, ordering by Name, then the limit clause, which has to stay last.
		String sql = "SELECT " + pageInfo.getSelectPrefix() + SqlQueries.buildProductQuery(filterMap);
		sql += buildCustomFieldFilters("products", 4, null, req, out, uc, db);
		sql += " order by `Name` asc ";
		sql+= " " + pageInfo.limitClause;
		QueryResult rs = db.runQuery(sql);
		
		int resNo = 0; int showcprice = 0;
		double cprice, price;
		// The cost price and markup columns in both output modes are filled only when showcprice
		// is 1, that is when the user holds access id 243.
		if (uc.hasAccessId(243)) {
			showcprice = 1;
		}
	    
        // computeTotals receives the SQL including its order and limit clauses.
        computeTotals(uc,db,pageInfo, sql);
		String paramNames[] = null; 
		String paramTypes[] = null;
		String customFieldHeaders = "";
		boolean isCustomFieldEntries =  hasCustomFields("products", 55, null, req, out, uc, db);
		switch(rpMode) {
		case 1:  // table results
		    // The header columns must line up with the cells each row appends below: ID, Name,
		    // selling price, cost price, unit, a hidden PM column, an optional category column,
		    // any custom fields, then an optional LID column.
		    appendString(out,"<div "+ " class=\"scrolldiv table-responsive\"><table" + " class=\"advtablesorter table table-condensed table-striped" + " table-hover productpoptable\" ><thead><tr>" + "<th st=\"1\">ID</th><th st=\"0\">" + translateLabel(uc,"Name") +"</th>" + "<th st=\"2\">" + translateLabel(uc,"Selling Price") + "</th>" + "<th st=\"2\">"  + translateLabel(uc,"Cost Price") + "</th>" + "<th st=\"0\">" + translateLabel(uc,"Unit") + "</th>" + "<th st=\"0\" class='hide'>" + translateLabel(uc,"PM") + "</th>" + ((uc.getSettingInt("UseProductsAttributes")==1) ? "<th st=\"0\">" + translateLabel(uc,uc.getCategoryLabel()) + "</th>" : "") );
		    
		    if (isCustomFieldEntries) {
		        // Row 0 of the returned array holds the custom field column names and row 1 their
		        // types; the row loop reads both, index by index.
		        String headerNames[][] = getCustomFieldColumns("products",52,null, req,out,uc,db); paramNames = headerNames[0]; paramTypes = headerNames[1];
			}
			appendString(out,(uc.isMultiOfficeLocation())?"<th  title=\""+ translateLabel(uc,uc.getOfficeLocationLabel()) +" -ID\" st=\"0\">"+ translateLabel(uc,"LID") + "</th>" : "" );
		    appendString(out,customFieldHeaders+"</tr>"+"</thead>" + "<tbody>");
	            break;
                    
		case 2: // list results
		    // The data element opened here is closed only after the rows, in the totals case of
		    // the final switch.
		    appendString(out,"<data>" + buildPaginationXml(uc,db,pageInfo, sql) );
		    if (isCustomFieldEntries) {
		        String headerNames[][] = getCustomFieldColumns("products",51,null, req,out,uc,db); paramNames = headerNames[0]; paramTypes = headerNames[1];
			}
	   
			break;
		}
	
		boolean isLC = uc.isMultiOfficeLocation();
                 
		while(rs.next()) {
            resNo++;
            cprice = rs.getDouble("CPrice");
            price  = rs.getDouble("Price");
            // prices of the latest stock entry at the user's location
            if(isLC) {
            	   try {
                   // Picks the single newest stock entry by LastStockDate among warehouses at the
                   // user's location, with both prices multiplied by ToGCRate. If no entry exists,
                   // or the lookup throws, the product's own CPrice and Price stay in use.
                   sql = "select (`UnitCostPrice`*`ToGCRate`) as `CPrice` ,(`SellingPrice`*`ToGCRate`) as `Price` from `stocks`,`warehouses` where `stocks`.`WID`=`warehouses`.`ID` and `PID`=" + rs.getString("ID") + "" + " and `warehouses`.`LocationID`=" + uc.getLocationId() + " order by `LastStockDate` desc limit 1";
                    QueryResult rCP = db.runQuery(sql);
                    if(rCP.next()) {
                        cprice = rCP.getDouble("CPrice");
                        price  = rCP.getDouble("Price");
                    }
                    rCP.close();
                    
                } catch(Exception e) {
                }
            }
                    
            if(rpMode==1) {
                // The pid, barcode and class values all carry an R_ prefix. For example, ID 17
                // with BarcodeG 890 gives pid="R_17" and class "link R_17  R_890", and a blank
                // barcode leaves the barcode attribute empty.
                appendString(out,"<tr" + " onclick=\"pU.productpicker.setSelectedValue_Hide(this)\"" + " barcode=\"" + (  isNotBlank(rs.getString("BarcodeG") ) ? "R_" + escapeMarkup(rs.getString("BarcodeG")) : "" )  + "\" "
                + " pid=\"R_" + escapeMarkup(rs.getString("ID")) + "\" " + " class=\"link " + "R_" + escapeMarkup(rs.getString("ID")) + " " + (  isNotBlank(rs.getString("BarcodeG"))  ? " R_"+escapeMarkup(rs.getString("BarcodeG")) : "")  + "\" " + ">"
                + "        \t\t <td>"+escapeMarkup(rs.getString("ID")) + "</td>"
                + "<td>"+ escapeMarkup(rs.getString("Name"))+"</td>"
                + "<td>" + formatDoubleWithPrefix(price,uc.getCurrencyHtmlEntity())+"</td>"
                + "<td>" + ( (showcprice==1)? formatDoubleWithPrefix(cprice,uc.getCurrencyHtmlEntity()) : "" ) +"</td>"
                + "<td>"+escapeMarkup(rs.getString("Measure"))+"</td>"
                + "<td class='hide'>" +( (showcprice==1)? escapeMarkup(rs.getString("PMarkup")) : "" ) +"</td>"
                + (( uc.getSettingInt("UseProductsAttributes")==1) ? "<td header=\""+uc.getCategoryLabel()+"\">"+escapeMarkup(rs.getString("Category"))+"</td>" : "" )
                );
                
                if(isCustomFieldEntries) { // customfield entries
                    int limit = lengthOf(paramNames);   String tdValue;
				
                    // Values of DATETIME custom fields are formatted with the user's time zone
                    // offset, and other values are used as read from the row.
                    for(int pi=0;pi<limit;pi++) {
						tdValue="";
						if(equalsIgnoreCaseNullable(paramTypes[pi], "DATETIME")) 	tdValue = formatDateAmPm(uc.timeZoneOffset,rs.getString(paramNames[pi])); else
							tdValue = rs.getString(paramNames[pi]);
                		String tdStart =escapeMarkup(tdValue); 
						// A BOOL field becomes a check icon when its value is exactly "1" and a
						// cross icon otherwise, so null or "0" both show the cross.
						if(paramTypes[pi].equals("BOOL")) { tdStart=("1".equals(tdValue) ?  "<i class=\"taskicon fa fa-check \" alt=\"1\" />"  : "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>"  ); }
                		appendString(out,"<td header=\""+paramNames[pi] + "\" type=\""+paramTypes[pi]+"\" >" + tdStart + "</td>");			
					}
	            }
				
	            // When LocationID is 0 the cell is left empty, which keeps the column count
	            // aligned with the LID header.
	            appendString(out,( (uc.isMultiOfficeLocation()) ? "<td>"+( (rs.getInt("LocationID")!= 0) ?rs.getString("LocationID") : "")+"</td>" : "")+"</tr>");
			}
	                
            if(rpMode==2) {
				// Unlike the table, prices here are written as raw double values without currency
				// formatting, and the CPrice and PMarkup attributes are added only when showcprice
				// is 1.
				appendString(out,"<Result SN=\"" + (  resNo ) +"\" "
					+ "ID=\"" + (  escapeMarkup(rs.getString("ID")) ) +"\" "
					+ "Currency=\" " + uc.getCurrencyHtmlEntity()+"  \" \n"
					+ "Price=\"" + ( price ) +"\" " + ( (showcprice==1)  ? ("CPrice=\"" + (  cprice ) +"\" "+ "PMarkup=\"" + (  escapeMarkup(rs.getString("PMarkup")) ) +"\" "):"")
	                + "Name=\"" + (  escapeMarkup(rs.getString("Name")) ) +"\" "
	                + "Measure=\"" + (  escapeMarkup(rs.getString("Measure")) ) +"\" "
	                + "Barcode=\"" + ( escapeMarkup(asNonNull( rs.getString("BarcodeG") ))  ) +"\" "
					+ ">");
                
	            if(isCustomFieldEntries) {
                    int limit = lengthOf(paramNames);   String tdValue;
                    for(int pi=0;pi<limit;pi++) {
                	tdValue="";
                	if(equalsIgnoreCaseNullable(paramTypes[pi], "DATETIME")) 	tdValue = formatDateAmPm(uc.timeZoneOffset,rs.getString(paramNames[pi])); else
                		tdValue = rs.getString(paramNames[pi]);
                	
                    // Each custom field becomes an AFD child of its Result element; BOOL values
                    // are not turned into icons in this mode.
                    appendString(out,"<AFD header=\"" + (  paramNames[pi] ) + "\" type=\"" + (  paramTypes[pi] ) + "\">" + (  escapeMarkup(tdValue)) + "</AFD>");
                    }
                }
                appendString(out,"</Result>\t");
                
            }
        }
		rs.close();
		
		   switch(rpMode){
            case 1:
               	appendString(out,"</tbody></table></div>");
               	appendString(out,buildPaginationNav(uc,db,pageInfo,sql));		
                // resNo counts only the rows read on this page, so 25 returned rows report a total
                // of 25 records, formatted through formatDouble.
                appendString(out,buildTotalsHtml(uc,pageInfo,(translateLabel(uc,"Total") + " " +translateLabel(uc,"Records")),formatDouble((double)resNo)));
                break;
            case 2:
            	// Closes the data element opened before the rows.
            	appendString(out,"<Totals TotalProducts=\" " + (  (formatDouble(  (double) resNo )) ) + "\"/>" + "</data>");
                break;
            }
		   
		   
        break;
		default:
		// AddProduct Registration Form Popup Block
        if(uc.hasAccessId(94)) {
        	// The reset handler reads the reply status from the prefixed response target and takes
        	// productid when the status is 1, falling back to transactionid. It then builds a
        	// table row from the form values in the same column order as mode 1, prepends it, and
        	// clicks it so the new product is selected.
        	appendString(out,"<script> "
        			+ "function showproductregpop()\n"
        			+ "{ $('#productregpop').show().next().hide();}\n"
        			+ "function hideproductregpop()\n"
        			+ "{ $('#productregpop').hide().next().show();}\n"
        			+ "function productcreateresetHandler()\n"
        			+ "{var target=$('#"+prefixid+"responsetarget');\n"
        			+ "var reply=target.find('reply');\n"
        			+ "var status=reply.attr('status')*1;\n"
        			+ "var nid='';\n"
        			+ "if(status===1)  nid=target.find(\"productid\").attr(\"val\");\n"
        			
        			+ "if(nid==undefined) nid=target.find(\"transactionid\").attr(\"val\");\n"
    			
					+ "if(nid && nid!=''){"
					+ "var tresponse='" + "<tr" + " onclick=\"pU.productpicker.setSelectedValue_Hide(this)\"" 
							  + " barcode=\"'+($$$('"+prefixid+"BarcodeEntry')==''?'':'R_'+$$$('"+prefixid+"BarcodeEntry'))+'\" "
							+ " pid=\"R_'+nid+'\" "
							+ " class=\"link R_'+nid+' '+($$$('"+prefixid+"BarcodeEntry')==''?'':'R_'+$$$('"+prefixid+"BarcodeEntry'))+' trshown \" >"
							+ "<td>'+nid+'</td>"
							+ "<td>'+$$$('productpop_name')+'</td>"
							+ "<td>'+$$$('"+prefixid+"DSP')+'</td>"
							+ "<td>'+$$$('"+prefixid+"DCP')+'</td>"
							+ "<td>'+$$$('productpop_measure')+'</td>"
							+ "<td class=\"hide\"></td>"
							+ ((uc.getSettingInt("UseProductsAttributes")==1)? "<td>'+$$$('"+prefixid+"Category')+'</td>" : "" )
							+ (( uc.isMultiOfficeLocation() )? "<td></td>" : "")
							
							+ "</tr>"
					
							
        			+ "';\n"
        			+ "$('#productpopcontents table tbody').prepend(tresponse);\n" 
        			+ "$('#productpopcontents table tbody tr').eq(0).click();" +
        			"$$('"+prefixid+"regeditform').reset();\n"
        			+ "hideproductregpop();\n"
        			+ "$('#productpopsearchform').parent().hide();"
        			+ "}\n"
        			+"}\n"
        			+ "\t</script>           "
        			+ "<div id=\""+ "productregpop\""
        			+ "  style='display:none; padding:10px; '>"
        			+"<h4 class=\"underline\">"+ translateLabel(uc,"Quick")+" "+ translateLabel(uc,uc.getProductLabel())+" "+ translateLabel(uc,"registration form") + "</h4>"   	);
        	
            // The form posts to Prod_Create.jsp with rpMode 4, and the resetHandler value names
            // the function defined in the script above, so the two names must stay in step.
            writeDataEntryForm(out, uc, prefixid,new String[]{"rpMode","4",
              "resetHandler","productcreateresetHandler",
         "action","Prod_Create.jsp", "onpostformreset","hideproductregpop","noofflinesubmition","1"});
            
        	appendString(out,"<div class=\"fixedscrolldiv\">");
        	renderHiddenField(out,uc,"frompopJS","1",new String[0]);
        	// On blur, the name is sent URI-encoded to checkentitynameexists.jsp, and the result
        	// is loaded into the namecheck paragraph written just below.
        	renderLabeledInput(out,uc,true,translateLabel(uc,"Name"),150,new String[]{"name","Name","value","","id","productpop_name","onblur",
        			"$('#"+prefixid+"namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load('checkentitynameexists.jsp?e=1&n='+encodeURI(this.value))"});
        	appendString(out,"<p id='"+prefixid+"namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 25px;'><p>");
        	renderTextInput(out,uc,"Measure","",translateLabel(uc,"Unit of measure")+" (eg CTN, PCS, PKT,DZN etc)","productpop_measure",5);
        	// The ids DCP and DSP given to these two price fields are the ones the reset handler
        	// script reads when it builds the new row.
        	writeDatalistFormGroup(out,uc,"CPrice","0",uc.getCurrencyHtmlEntity(),translateLabel(uc,"Default Cost Price"),false,prefixid,new String[]{"id",prefixid+"DCP"});
        	writeDatalistFormGroup(out,uc,"Price","0",uc.getCurrencyHtmlEntity(),translateLabel(uc,"Default Selling Price"),false,prefixid,new String[]{"id",prefixid+"DSP"});
        	renderDecimalInput(out,uc,"ReOderLevel","0",translateLabel(uc,"Default Reorder Level"),true);
        	if(uc.getSettingInt("TaxEnabled")==1) {
        		renderCheckboxWithScript(out,uc,"Taxable","1","0",true,translateLabel(uc,"Taxable"),null,new String[0]);
        	}
        	writeFormGroupField(out,uc,translateLabel(uc,"Barcode"),
        			"<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" id=\""+prefixid+"BarcodeEntry\" />"
        			+ "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+prefixid+"BarcodeEntry')\"/>"
        			+ "<script> $('#"+prefixid+"BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>"
        			+ "</div>");
        	// The wrapper is always written, but it is hidden when product attributes are off, and
        	// in that case the category and class pickers are left out.
        	appendString(out,"<div id=\""+prefixid+"productproperties\" style='"+((uc.getSettingInt("UseProductsAttributes")==1)?"":"display:none")+"'>");
        	if(uc.getSettingInt("UseProductsAttributes")==1) {
        		renderEmptyCategoryPicker(out,uc,db,prefixid);
        		renderEmptyClassPicker(out,uc,db,prefixid);
        	}
        	appendString(out,"</div>");
        	appendCustomFields("products", 1, null, req, out,uc,db);
        	appendString(out,"</div>");
  			writeDefaultFormControls(out, uc, prefixid, translateLabel(uc,"Cancel/Reset"), translateLabel(uc,"Submit")); 
   			appendString(out,"</div>");

         // END AddProduct Popup Block

		}
		        
            // The Add new link appears under the same access id 94 check as the registration form,
            // and it calls showproductregpop from that form's script.
            writePopupSearchBox(out, uc, "productpicker", "productpop", "Prod_PopJS.jsp", uc.hasAccessId(94)? "<a onclick=\"showproductregpop()\"><i class=\"fa fa-user-plus\"></i> "+translateLabel(uc,"Add new")+" "+translateLabel(uc,uc.getProductLabel())+"</a>":"" ,new String[]{"id","productpopsearchform"}); 
	        isCustomFieldEntries =  hasCustomFields("products", 22, null, req,out,uc,db);
	   
	        if(isCustomFieldEntries) {
	        	appendString(out,"<div class=\"col-xs-12 fixedscrolldiv\">"+"<div class='addfieldsearchdivs col-sm-6'>");
	        }
			  
			// The ID, Price and Name inputs carry the same parameter names the query branch reads
			// back as filters.
			renderTextInput(out,uc,"ID",translateLabel(uc,uc.getProductLabel())+"-ID");
			renderTextInput(out,uc,"Price",translateLabel(uc,"Price"));
			renderTextInput(out,uc,"Name",translateLabel(uc,"Name"));
			
			if(uc.getSettingInt("UseProductsAttributes")==1) {
			    writeProductCategoryPicker(out,prefixid,uc);
			}
			if(uc.isMultiOfficeLocation()) {
				renderLocationSelect(out,uc);
			} 
			if(isCustomFieldEntries) {
				appendString(out,"</div>"+"<div class='addfieldsearchdivs col-sm-6' >");
				appendCustomFields("products", 2, null, req, out,uc,db);
				appendString(out,"</div></div>");

			}
			writeFetchDataFooter(out, uc);
		break;
		} // switch

        // rpMode is passed along with the collected markup, so the response can differ between the
        // form and the result modes.
        renderResponse(req,res,db,uc,translateLabel(uc,"") ,out,rpMode,1);
    }

    // Replaces the five characters &, <, >, " and ' with entities so text is safe inside element
    // content and quoted attributes; null returns null. For example a<b & 'c' becomes a&lt;b &amp;
    // &#39;c&#39;.
    private static String escapeMarkup(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
