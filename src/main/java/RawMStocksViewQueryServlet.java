/*
 * Runs the raw-material stock query page on top of DataQueryPage. runAction fixes the page type,
 * key and a title built from the material label, checks module access for 130 and 131, and then
 * hands control to the base class. getExtraSql supplies the base SELECT, narrowed to a location
 * when one applies. getFieldList describes the result columns, and the cost and value columns
 * appear only for users who hold access id 243.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StocksView_Query", urlPatterns = { "/RawM_StocksView_Query", "/RawM_StocksView_Query.jsp" })
public  class RawMStocksViewQueryServlet extends DataQueryPage {
	
	
			
			@Override
			public String runAction(final HttpServletRequest req, final HttpServletResponse res,final StringBuilder sb, final MySqlDatabase db,final UserContext ctx,
					final int rpmode,final String filedata,final String typedata,final String orignalscrname,final String scriptname){
				// The fixed type, key and title take the base call's rpmode, filedata and typedata
				// positions, so the incoming values of those three parameters are not forwarded.
				int _type_=15;
				String _scrname_="RawM_StocksView_Query";
				String _scr_title_=translateLabel(ctx,ctx.getMaterialLabel())+" Stock View ";
				// The access check for modules 130 and 131 runs before the base runAction builds
				// any output.
				hasAnyModuleAccess( req,ctx, db, "130,131", true);
		return super.runAction(req, res, sb, db, ctx, _type_, _scrname_, _scr_title_, orignalscrname, scriptname);
	}
			@Override
			public String getExtraSql(final HttpServletRequest req,StringBuilder sb,final MySqlDatabase db,final UserContext ctx,String act) {
				// The location filter is computed for module 130, and a LocationID entry is added
				// only when it is non-blank.
				String sqlLoc=buildLocationFilter(req, ctx, db,"130");
				
				Map<String,String> map=new HashMap<String,String>();
				
				if(isNotBlank(sqlLoc)){
					map.put("LocationID", sqlLoc);
				}
				
				// The builder returns the text that follows SELECT, and each map key it receives
				// adds a filter.
				return "SELECT "+SqlQueries.buildRawMaterialStockQuery(map);
			}
			@Override
			public List<ColumnDef> getFieldList(final MySqlDatabase db,final UserContext ctx,String act) {
				List<ColumnDef> filist=new ArrayList<ColumnDef>();

				filist.add(new ColumnDef("ID","ID","N"));
				filist.add(new ColumnDef("ReOderLevel","Re-Oder Level","N"));
				filist.add(new ColumnDef("LastSID","Last Stock-Intake ID","N"));
				filist.add(new ColumnDef("LastStockDate","Last Stock Date","D"));
				filist.add(new ColumnDef("WID",ctx.getWareHouseLabel()+" ID","N"));
				filist.add(new ColumnDef("WareHouse",ctx.getWareHouseLabel(),"T"));
				filist.add(new ColumnDef("SupplierID",ctx.getSupplierLabel()+" ID","N"));
				filist.add(new ColumnDef("Supplier",ctx.getSupplierLabel(),"T"));
				filist.add(new ColumnDef("RID",translateLabel(ctx,ctx.getMaterialLabel())+"-"+"ID","N"));
				filist.add(new ColumnDef("RawMaterial",ctx.getMaterialLabel(),"T"));
				filist.add(new ColumnDef("Measure","Measure","T"));
				filist.add(new ColumnDef("UnitsInStock","Units In Stock","NS"));
				filist.add(new ColumnDef("Currency","Currency","T"));
				// Unit cost and stock value are listed only for users holding access id 243, which
				// matches the price gating in RawMStocksViewServlet.
				if(ctx.hasAccessId(243)) {
					filist.add(new ColumnDef("UnitCostPrice","Unit Cost Price","NF"));
					filist.add(new ColumnDef("StockValue","Stock Value","NS"));
				}
				filist.add(new ColumnDef("LocationID",ctx.getOfficeLocationLabel()+" ID","N"));
				filist.add(new ColumnDef("OfficeLocation",ctx.getOfficeLocationLabel(),"T"));
				return filist;
			}
			
			
			@Override
	public String getServletInfo() {
		return "Servlet/Page RawM_StocksView_Query";
			}
		}
