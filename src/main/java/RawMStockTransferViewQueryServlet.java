/*
 * Configures the inherited data-query page for raw-material stock transfers. runAction checks
 * module "133" and then calls the parent with this page's listing segment, command key and title.
 * getExtraSql gives the parent the transfer query with no filters. getFieldList tells the parent
 * which result columns it can query, with their labels and type codes.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockTransferView_Query", urlPatterns = {"/RawM_StockTransferView_Query", "/RawM_StockTransferView_Query.jsp"})
public class RawMStockTransferViewQueryServlet extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder responseBuffer, final MySqlDatabase database, final UserContext userContext, final int rpMode, final String scriptName, final String folderLink, final String reportName, final String subTitle) {
        final int listingSegment = 18;
        final String rawCommand = "RawM_StockTransferView_Query";
        final String rawTitle = translateLabel(userContext, userContext.getMaterialLabel()) + " Stock Transfer View ";
        // The module check runs before the parent call, and its boolean result is discarded here.
        hasModuleAccess(request, userContext, database, "133", true);
        return super.runAction(request, response, responseBuffer, database, userContext, listingSegment, rawCommand, rawTitle, reportName, subTitle);
    }

    @Override
    public String getExtraSql(final HttpServletRequest request, final StringBuilder responseBuffer, final MySqlDatabase database, final UserContext userContext, final String field) {
        // An empty map means buildRawMaterialTransferQuery gets no filter keys. The builder's text
        // starts after the SELECT keyword, the same way RawMStockTransferViewServlet uses it.
        return "SELECT " + SqlQueries.buildRawMaterialTransferQuery(new HashMap());
    }

    @Override
    public List<ColumnDef> getFieldList(final MySqlDatabase database, final UserContext userContext, final String value) {
        // Each entry gives a result column name, a display label and a type code. DateTime_ is
        // typed "DT" so it is kept apart from the "D" DateTime date. The material, warehouse and
        // office-location labels come from userContext, so the headings follow the user's own
        // terms.
        List arrayList = new ArrayList();
        arrayList.add(new ColumnDef("ID", "ID", "N"));
        arrayList.add(new ColumnDef("DateTransfered", "Date Transferred", "D"));
        arrayList.add(new ColumnDef("DateTime", "Date Registered", "D"));
        arrayList.add(new ColumnDef("DateTime_", "Time Registered", "DT"));
        arrayList.add(new ColumnDef("RawMaterial", userContext.getMaterialLabel(), "T"));
        arrayList.add(new ColumnDef("Qty", "Qty", "NS"));
        arrayList.add(new ColumnDef("SSID", "Source Stock ID", "N"));
        arrayList.add(new ColumnDef("SourceWareHouse", "Source " + userContext.getWareHouseLabel(), "T"));
        arrayList.add(new ColumnDef("SourceOfficeLocation", "Source " + userContext.getOfficeLocationLabel(), "T"));
        arrayList.add(new ColumnDef("DSID", "Dest Stock ID", "N"));
        arrayList.add(new ColumnDef("DestWareHouse", "Dest " + userContext.getWareHouseLabel(), "T"));
        arrayList.add(new ColumnDef("DestOfficeLocation", "Dest " + userContext.getOfficeLocationLabel(), "T"));
        arrayList.add(new ColumnDef("UserID", "Done By", "N"));
        return arrayList;
    }

    public String getServletInfo() {
        return "Servlet/Page RawM_StockTransferView_Query";
    }

}
