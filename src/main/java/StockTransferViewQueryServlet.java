/*
 * Configures the inherited data-query page for product stock transfers. runAction checks module
 * "106" with hasAnyModuleAccess and then calls the parent with segment 14, this page's key and a
 * title. getExtraSql gives the unfiltered transfer query, and getFieldList gives the queryable
 * columns, which include Remarks.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockTransferView_Query", urlPatterns = {"/StockTransferView_Query", "/StockTransferView_Query.jsp"})
public class StockTransferViewQueryServlet extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, MySqlDatabase database, UserContext userZ, int rpMode, String QNumber, String GroupID, String RefineX, String sql) {

        int pageid = 14;
        final String pageKey = "StockTransferView_Query";//page key for identifying a page

        String pageTitle = " Stock Transfer View ";
        // The access check is hasAnyModuleAccess, not the hasModuleAccess used by the raw-material
        // pages.
        hasAnyModuleAccess(request, userZ, database, "106", true);

        return super.runAction(request, response, sb, database, userZ, pageid, pageKey, pageTitle, RefineX, sql);

    }

    @Override
    public String getExtraSql(HttpServletRequest request, StringBuilder showMSG, MySqlDatabase database, UserContext userZ, String bkCn) {
        HashMap<String, String> params = new HashMap<>();

        // The builder gets the StockIntakeEditLimit setting, as StockTransferViewServlet passes
        // it, but an empty filter map, so no filters or "orderby" key are applied.
        String sql = "SELECT " + SqlQueries.buildStockTransferQuery(userZ.getSettingTextOrZero("StockIntakeEditLimit"), params);
        return sql;
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext userZ, String dbTbl) {

        // The columns match the raw-material version except for two things. Product, labelled by
        // getProductLabel, replaces RawMaterial, and a Remarks text column comes before UserID.
        List<ColumnDef> CallbackList = new ArrayList<>();

        CallbackList.add(new ColumnDef("ID", "ID", "N"));
        CallbackList.add(new ColumnDef("DateTransfered", "Date Transferred", "D"));
        CallbackList.add(new ColumnDef("DateTime", "Date Registered", "D"));
        CallbackList.add(new ColumnDef("DateTime_", "Time Registered", "DT"));

        CallbackList.add(new ColumnDef("Product", userZ.getProductLabel(), "T"));
        CallbackList.add(new ColumnDef("Qty", "Qty", "NS"));

        CallbackList.add(new ColumnDef("SSID", "Source Stock ID", "N"));
        CallbackList.add(new ColumnDef("SourceWareHouse", "Source " + userZ.getWareHouseLabel(), "T"));
        CallbackList.add(new ColumnDef("SourceOfficeLocation", "Source " + userZ.getOfficeLocationLabel(), "T"));

        CallbackList.add(new ColumnDef("DSID", "Dest Stock ID", "N"));
        CallbackList.add(new ColumnDef("DestWareHouse", "Dest " + userZ.getWareHouseLabel(), "T"));
        CallbackList.add(new ColumnDef("DestOfficeLocation", "Dest " + userZ.getOfficeLocationLabel(), "T"));

        CallbackList.add(new ColumnDef("Remarks", "Remarks", "T"));
        CallbackList.add(new ColumnDef("UserID", "Done By", "N"));

        return CallbackList;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page StockTransferView_Query";
    }

}
