/*
 * Query-builder page for the same raw-material usage data. runAction sets page code 17, the page
 * URI and a translated title, checks module access, and then hands the request to
 * DataQueryPage.runAction. getExtraSql supplies the base SELECT, limited only by the location
 * filter and orderby. getFieldList describes the selectable columns and adds the price columns
 * only for users with access 243.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockUsageView_Query", urlPatterns = {"/RawM_StockUsageView_Query", "/RawM_StockUsageView_Query.jsp"})
public class RawMStockUsageViewQuery extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, MySqlDatabase db, UserContext userCtx, int localSettings, String uri, String rootDomain, String parent, String action) {
        int pageCode = 17;
        String pageUri = "RawM_StockUsageView_Query";
        String pageTitle = translateLabel(userCtx, userCtx.getMaterialLabel()) + " Stock Usage View ";
        // Applies the same module ids, 128 and 129, that the report servlet checks.
        hasAnyModuleAccess(request, userCtx, db, "128,129", true);
        return super.runAction(request, response, sb, db, userCtx, pageCode, pageUri, pageTitle, parent, action);
    }

    @Override
    public String getExtraSql(HttpServletRequest pRequest, StringBuilder sb, MySqlDatabase con, UserContext checker, String parent) {
        String expr = "";
//prepare query parametres
        String locationFilter = buildLocationFilter(pRequest, checker, con);
        Map<String, String> filters = new HashMap<>();
        if (isNotBlank(locationFilter)) {
            filters.put("LocationID", locationFilter);
        }
//sort
        filters.put("orderby", "1");
        // No paging prefix or limit clause is added here, unlike the report servlet's query.
        expr = "SELECT " + SqlQueries.rawMaterialsUsedSelect(checker.getSettingText("StockIntakeEditLimit"), filters);
        return expr;

    }// end of getExtraSql

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase con, UserContext checker, String type) {
        List<ColumnDef> items = new ArrayList<ColumnDef>();
        // Each ColumnDef takes a result column name, a display label and a type code string, which
        // is passed on as given.
        items.add(new ColumnDef("ID", "ID", "N"));
        items.add(new ColumnDef("BatchRefNo", "Batch/RefNo", "T"));
        items.add(new ColumnDef("DateTime", "Date", "D"));
        items.add(new ColumnDef("DateTime_", "Time", "DT"));
        items.add(new ColumnDef("StockID", "StockID", "N"));
        items.add(new ColumnDef("RawMaterialID", translateLabel(checker, checker.getMaterialLabel()) + "-ID", "N"));
        items.add(new ColumnDef("Measure", "Measure", "T"));
        items.add(new ColumnDef("Qty", "Qty", "NS"));
        items.add(new ColumnDef("Note", "Note", "T"));
        items.add(new ColumnDef("WareHouseID", checker.getWareHouseLabel() + " ID", "N"));
        items.add(new ColumnDef("WareHouse", checker.getWareHouseLabel(), "T"));
        // Currency, unit price and amount are offered only with access 243, matching the price
        // rule in the report servlet.
        if (checker.hasAccessId(243)) {
            items.add(new ColumnDef("Currency", "Currency", "T"));
            items.add(new ColumnDef("UnitCostPrice", "Unit Cost Price", "NF"));
            items.add(new ColumnDef("Amount", "Amount", "NS"));
        }
        items.add(new ColumnDef("LocationID", checker.getOfficeLocationLabel() + " ID", "N"));
        items.add(new ColumnDef("OfficeLocation", checker.getOfficeLocationLabel(), "T"));
        return items;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockUsageView_Query";
    }

}
