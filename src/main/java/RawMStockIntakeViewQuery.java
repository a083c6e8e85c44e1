/*
 * Defines a stock-intake listing page as a servlet by overriding hooks of DataQueryPage. runAction
 * fixes the query id, name and a title built from the user's translated material label, then hands
 * over to the superclass. getExtraSql produces the SELECT text, filtered by location when a filter
 * is found. getFieldList describes the result columns, whose headers follow the user's configured
 * supplier, material, warehouse and office-location labels.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockIntakeView_Query", urlPatterns = {"/RawM_StockIntakeView_Query", "/RawM_StockIntakeView_Query.jsp"})
public class RawMStockIntakeViewQuery extends DataQueryPage {
    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder out, MySqlDatabase db,  UserContext userContext, int rpMode,
                                 String xTable, String xName, String dtField, String stp) {

        // Only these three values and the title are passed on; rpMode, xTable and xName are not
        // forwarded to the superclass.
        int queryId = 16;
        String queryName = "RawM_StockIntakeView_Query";
        String queryTitle = translateLabel(userContext, userContext.getMaterialLabel())+" Stock-Intakes View ";
        hasAnyModuleAccess(request, userContext, db, "124,126,125,127", true);
       return super.runAction(request, response, out, db,  userContext, queryId, queryName, queryTitle, dtField, stp);
    }
    
    
    @Override
    public String getExtraSql(HttpServletRequest request, StringBuilder out, MySqlDatabase db,  UserContext userContext, String parameters ) {
        // The location filter is built from the module list "124,126", a narrower list than the
        // four ids checked in runAction.
        String locationIds = buildLocationFilter(request, userContext, db,"124,126");
        Map params = new HashMap();
                // When the filter comes back blank, no LocationID key is put in params.
                if (isNotBlank(locationIds)) {
                    params.put("LocationID",locationIds);
                }
        params.put("orderby", "1");
        // The builder's text is appended after the SELECT keyword, and the StockIntakeEditLimit
        // setting is passed as its first argument.
        return  "SELECT " + SqlQueries.buildStockIntakeListQuery(userContext.getSettingText("StockIntakeEditLimit"), params);
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase db,  UserContext userContext, String parameters) {
        List<ColumnDef> qFields=new ArrayList<ColumnDef>();
        qFields.add(new ColumnDef("ID", "ID", "N"));
        qFields.add(new ColumnDef("BatchRefNo", "Batch/RefNo", "T"));
        qFields.add(new ColumnDef("DatePurchased", "Date Purchased", "D"));
        qFields.add(new ColumnDef("DateRegistered", "Date Registered", "D"));
        // DateRegistered_ carries the registration time under its own "DT" type, next to the
        // date-only column above it.
        qFields.add(new ColumnDef("DateRegistered_", "Time Registered", "DT"));
        qFields.add(new ColumnDef("StockID", "StockID", "N"));
        qFields.add(new ColumnDef("SupplierID", userContext.getSupplierLabel()+" ID", "N"));
        qFields.add(new ColumnDef("Supplier", userContext.getSupplierLabel(), "T"));
        qFields.add(new ColumnDef("RawMaterialID", translateLabel(userContext, userContext.getMaterialLabel())+"-ID", "N"));
        qFields.add(new ColumnDef("RawMaterial", userContext.getMaterialLabel(), "T"));
        qFields.add(new ColumnDef("Measure", "Measure", "T"));
        qFields.add(new ColumnDef("Qty", "Qty", "NS"));
        qFields.add(new ColumnDef("WareHouseID", userContext.getWareHouseLabel()+" ID", "N"));
        qFields.add(new ColumnDef("WareHouse", userContext.getWareHouseLabel(), "T"));
        qFields.add(new ColumnDef("UserID", "Registered By", "N"));
        // The three cost columns appear only with access id 243, so the list has 20 columns
        // instead of 17.
        if(userContext.hasAccessId(243)){
        qFields.add(new ColumnDef("Currency", "Currency", "T"));
        qFields.add(new ColumnDef("UnitCostPrice", "Unit Cost Price", "NF"));
        qFields.add(new ColumnDef("Amount", "Amount", "NS"));
        }
        qFields.add(new ColumnDef("LocationID", userContext.getOfficeLocationLabel()+" ID", "N"));
        qFields.add(new ColumnDef("OfficeLocation", userContext.getOfficeLocationLabel(), "T"));
        return qFields; 
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockIntakeView_Query";
    }
}
