/*
 * Runs the product stock query page on top of DataQueryPage. runAction checks access for modules
 * 102 and 103 and passes page id 12, the page key and a title to the base class. getExtraSql adds
 * two computed value columns in front of the stock query text from SqlQueries.buildStockQuery,
 * filtered by location when one applies. getFieldList lists the columns the page exposes. Barcode,
 * attribute, expiry and cost columns are added only when the matching user setting or access id is
 * present.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Query page listing the Products held in stock, with their stock and sales
 * valuation.
 */
@WebServlet(name = "StocksView_Query", urlPatterns = {"/StocksView_Query", "/StocksView_Query.jsp"})
public class StocksViewQueryServlet extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, MySqlDatabase database, UserContext userZ, int rpMode, String QNumber, String GroupID, String RefineX, String sql) {

        // The page id, key and title take the base call's rpMode, QNumber and GroupID positions,
        // so the incoming values of those three are not forwarded.
        final int pageid = 12;
        final String pageKey = "StocksView_Query";//page key for identifying a page

        String pageTitle = " Stock View ";
        hasAnyModuleAccess(request, userZ, database, "102,103", true);

        return super.runAction(request, response, sb, database, userZ, pageid, pageKey, pageTitle, RefineX, sql);

    }

    @Override
    public String getExtraSql(HttpServletRequest request, StringBuilder showMSG, MySqlDatabase database, UserContext userZ, String bkCn) {

        // The location filter here uses module 102, and a LocationID entry is added only when the
        // result is non-blank.
        String locID = buildLocationFilter(request, userZ, database, "102");

        Map<String, String> params = new HashMap<>();

        if (isNotBlank(locID)) {
            params.put("LocationID", locID);
        }

        // Both values are computed per row from units in stock. For example, a cost price of 3.5
        // with 20 units gives a StockValue of 70, and a selling price of 5 gives a SalesValue of
        // 100. The trailing comma requires the builder's text to continue the select list.
        String sql = "SELECT "
                + " (`UnitCostPrice`*`UnitsInStock` ) as`StockValue`, "
                + "(`SellingPrice`*`UnitsInStock` ) as`SalesValue` , "
                + SqlQueries.buildStockQuery(params);
        return sql;
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext userZ, String dbTbl) {

        List<ColumnDef> CallbackList = new ArrayList<>();

        CallbackList.add(new ColumnDef("ID", "ID", "N"));
        CallbackList.add(new ColumnDef("Status", "Status", "B"));
        CallbackList.add(new ColumnDef("WID", userZ.getWareHouseLabel() + " ID", "N"));
        CallbackList.add(new ColumnDef("WareHouse", userZ.getWareHouseLabel(), "T"));
        CallbackList.add(new ColumnDef("SupplierID", userZ.getSupplierLabel() + " ID", "N"));
        CallbackList.add(new ColumnDef("Supplier", userZ.getSupplierLabel(), "T"));
        CallbackList.add(new ColumnDef("PID", userZ.getProductLabel() + " ID", "N"));

        CallbackList.add(new ColumnDef("Product", userZ.getProductLabel(), "T"));
        CallbackList.add(new ColumnDef("Measure", "Measure", "T"));
        // The Barcode column is added only when the user's barcode scanner setting is 1.
        if (userZ.getBarcodeScanner() == 1) {
            CallbackList.add(new ColumnDef("Barcode", "Barcode", "T"));
        }

        CallbackList.add(new ColumnDef("LastSID", "Last Stock-Intake ID", "N"));
        CallbackList.add(new ColumnDef("LastStockDate", "Last Stock Date", "D"));
        CallbackList.add(new ColumnDef("LastSoldDate", "Last Sold Date", "D"));

        // The category and class columns depend on the UseProductsAttributes setting.
        if (userZ.getSettingInt("UseProductsAttributes") == 1) {

            CallbackList.add(new ColumnDef("CategoryID", userZ.getCategoryLabel() + " ID", "N"));
            CallbackList.add(new ColumnDef("ClassID", userZ.getClassLabel() + " ID", "N"));
            CallbackList.add(new ColumnDef("Category", userZ.getCategoryLabel(), "T"));
            CallbackList.add(new ColumnDef("Class", userZ.getClassLabel(), "T"));
        }

        // The expiry columns are listed only when the StockExpires setting is 1.
        if (userZ.getSettingInt("StockExpires") == 1) {

            CallbackList.add(new ColumnDef("ExpireDate", "Expire Date", "D"));
            CallbackList.add(new ColumnDef("DaysToExpire", "Days To Expire", "NF"));
        }

        CallbackList.add(new ColumnDef("UnitsInStock", "Units In Stock", "NS"));
        CallbackList.add(new ColumnDef("Currency", "Currency", "T"));
        CallbackList.add(new ColumnDef("SellingPrice", "Selling Price", "NF"));

        // Access id 243 gates the cost price and both computed value columns, while the selling
        // price itself is always listed.
        if (userZ.hasAccessId(243)) {
            CallbackList.add(new ColumnDef("UnitCostPrice", "Unit Cost Price", "NF"));
            CallbackList.add(new ColumnDef("StockValue", "Stock Value", "NS"));
            CallbackList.add(new ColumnDef("SalesValue", "Sales Value", "NS"));
        }
        CallbackList.add(new ColumnDef("ReOderLevel", "Re-Oder Level", "N"));

        CallbackList.add(new ColumnDef("LocationID", userZ.getOfficeLocationLabel() + " ID", "N"));
        CallbackList.add(new ColumnDef("OfficeLocation", userZ.getOfficeLocationLabel(), "T"));

        return CallbackList;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page StocksView_Query";
    }

}
