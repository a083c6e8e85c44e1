/*
 * Builds a grid of raw-material stock with one row per enabled material and one column per enabled
 * warehouse. It first loads the warehouses, narrowed by location when one applies. It then loads
 * the materials, narrowed by an optional ID list. For each material it runs a stock query and
 * places each warehouse's units in that warehouse's column. Row totals are summed, rows that are
 * all zero are removed, and the table is appended. When there are no warehouses or no materials,
 * modes 1 to 3 append nothing.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stock levels of raw materials per warehouse, shown as a wide sheet.
 */
@WebServlet(name = "RawM_StocksViewSheet", urlPatterns = { "/RawM_StocksViewSheet", "/RawM_StocksViewSheet.jsp" })
public  class RawMStocksWideSheetServlet extends BankedCashServlet {
	
	
			
			@Override
			public void processRequest(final HttpServletRequest req, final HttpServletResponse res, final MySqlDatabase db, final UserContext ctx){
	renderPage(req, res, ctx, db);hasAnyModuleAccess( req,ctx, db, "130,131", true);

	String sc_=getScriptName(req);
	StringBuilder   sb=new StringBuilder();
	int rpmode=getIntParam(req,"rpMode");
	switch(rpmode) {

		case 1:case 2:case 3: {
			

			String sqlLoc=buildLocationFilter(req, ctx, db,"130");
			String RawMaterialIDs="";
			if(isNotNullString(getParamString(req,"RawMaterialIDs"))){
					RawMaterialIDs=toIdList(getSanitizedParam(req,"RawMaterialIDs"));
			}
			
			
			// Warehouses are ordered by ID, and that order fixes the column order of the sheet.
			String sql=" select `ID`, `Name` from `warehouses` where `Enabled`=1 ";
			if(isNotBlank(sqlLoc)){
				sql=sql+" and `LocationID`="+sqlLoc;
			}
				sql=sql+" order by `ID` asc";
			QueryResult rs_wh= db.executeQuery(sql);
			int whcount=db.rowCount(rs_wh);
			int wh[]=null;
			if(whcount!=0) {
				// The array has one slot more than the warehouse count because slot 0 holds the
				// sentinel -1 and warehouse i sits in slot i.
				wh=new int[whcount+1];

				sql=" select `ID`, `Name` from `rawmaterials` where `Status`=1 ";
				if(isNotBlank(RawMaterialIDs)){
					sql=sql+" and `ID` in ("+RawMaterialIDs+")";
					}
				sql=sql+" order by `ID` asc";
				QueryResult rs_rm= db.executeQuery(sql);
				int rmcount=db.rowCount(rs_rm);
				if(rmcount!=0) {
					// The table has a header row plus one row per material. Its columns are ID,
					// name, one per warehouse and Total, so for 2 warehouses Total is column 4.
					String[][] table = new String[rmcount+1][whcount+3];
					table[0][0] = "RID";
					table[0][1] = ctx.getMaterialLabel()+" Name";
					int i=0;
					wh[0]=-1;
					while (rs_wh.next()) {
					i++;
					wh[i]=rs_wh.getInt("ID");
					table[0][i+1]=rs_wh.getString("Name");
					
					}
					rs_wh.close();
					table[0][whcount+2]="Total";
					Map<String,String> mapt=new HashMap<String,String>();
					// The constant filters are set once, and RawMaterialID is overwritten for each
					// material so that the same map is reused.
					mapt.put("UnitsInStock", "0");
					if(isNotBlank(sqlLoc)){
						mapt.put("LocationID", sqlLoc);
					}
					mapt.put("WareHouseEnabled", "1");
						 
					i=0;
						

					while (rs_rm.next()) {
						i++;
						table[i][0] = rs_rm.getString("ID");
						table[i][1] = rs_rm.getString("Name");
						
						mapt.put("RawMaterialID", rs_rm.getString("ID"));
											
						String sql2="SELECT " + SqlQueries.buildRawMaterialStockQuery(mapt);
						QueryResult rs_st=db.executeQuery(sql2);
						while(rs_st.next()) {
							// Warehouse IDs 4 and 9 give wh = [-1, 4, 9], so stock for warehouse 9
							// goes to column 3. Only positions above 0 are written.
							int pos=indexOfInt(wh,rs_st.getInt("WID"));
							if(pos>0) {
								table[i][pos+1]=formatNumber(rs_st.getDouble("UnitsInStock"), 2);
						}
						}
						rs_st.close();
					}
					rs_rm.close();
					double subtot=0;
					// Cells for warehouses that have no stock row stay null and are still passed
					// to parseDoubleSafe when the row total is summed.
					for (int m=1;m<rmcount+1;m++) {
						subtot=0;
						for(int k=2;k<whcount+2;k++) {
							subtot=subtot+parseDoubleSafe(table[m][k]);
						}
						table[m][whcount+2]=formatNumber(subtot, 2);
					}
					// Rows are dropped by removeZeroRowsFrom with start column 2, after the totals
					// are filled in.
					appendTableWithFooter(sb,removeZeroRowsFrom(table, 2), false, true, 0);
				}
			}
					

		break;}
		case 4:case 5:{
			
			break;
		}
		default:{
			writeSearchBox(sb,ctx,sc_);	

			renderLocationSelect(sb, ctx, "130");
			renderMultiSelectPicker(sb, ctx, "rawmaterialpicker", "RawMaterialIDs", "", translateLabel(ctx,ctx.getMaterialLabel()+"(s)"), false);
			
				
				writeFetchDataForm(sb,ctx,sc_);
	
			break;
			
		}
	} 
			renderResponse(req, res, db, ctx, translateLabel(ctx,"View")+" "+ctx.getMaterialLabel()+"-"+translateLabel(ctx,"Stocks")+" "+translateLabel(ctx,ctx.getWareHouseLabel())+"-"+translateLabel(ctx,"Wide Sheet"), sb, rpmode);
	
	}
	
			@Override
			public String getServletInfo() {
				return "Servlet/Page Whou_View";
			}

			// Uses the same parsing as RawMStocksViewServlet.toIdList: it keeps parseable
			// integers, joined by commas, and returns "" for null.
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
