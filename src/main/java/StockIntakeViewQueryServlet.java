/*
 * Serves the stock-intake data-query page. runAction checks module access for ids 90, 92, 91 and
 * 93, then hands a fixed column size, page name and title to the DataQueryPage overload.
 * getExtraSql builds the SELECT text from the shared stock-intake query, filtered by the user's
 * location and with the orderby key set to 1. getFieldList declares the result columns and adds
 * currency, unit cost and amount only for users holding access id 243.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockIntakeView_Query", urlPatterns = { "/StockIntakeView_Query", "/StockIntakeView_Query.jsp" })
public class StockIntakeViewQueryServlet extends DataQueryPage {
    @Override
    public String runAction(final HttpServletRequest request, final HttpServletResponse response, final StringBuilder out, final MySqlDatabase database, final UserContext ctx, final int mode, final String startDate, final String stopDate, final String todate, final String txid) {
        final int columnSize = 13;
        final String companyName = "StockIntakeView_Query";
        final String title = " Stock-Intakes View ";
        // The module check runs before delegation, so whatever it does for a user without modules
        // 90, 92, 91 or 93 happens before any query work starts.
        hasAnyModuleAccess(request, ctx, database, "90,92,91,93", true);
        // The incoming mode, startDate and stopDate are not forwarded. The parent overload gets
        // the column size, page name and title in their place, along with todate and txid.
        return super.runAction(request, response, out, database, ctx, columnSize, companyName, title, todate, txid);
    }
    
    @Override
    public String getExtraSql(final HttpServletRequest request, final StringBuilder out, final MySqlDatabase database, final UserContext ctx, final String txid) {
        String q = "";
        // The location filter uses modules 90 and 92. A blank filter adds no LocationID key, so
        // the map passed to the query builder carries no location entry.
        final String locationFilter = this.buildLocationFilter(request, ctx, database, "90,92");
        final Map params = new HashMap();
        if (isNotBlank(locationFilter)) {
            params.put("LocationID", locationFilter);
        }
        params.put("orderby", "1");
        // The "SELECT " keyword is prepended here, so stockIntakeQuery supplies everything after
        // it. It receives the StockIntakeEditLimit setting text together with the filter map.
        q = "SELECT " + SqlQueries.stockIntakeQuery(ctx.getSettingTextOrZero("StockIntakeEditLimit"), params);
        return q;
    }
    
    @Override
    public List<ColumnDef> getFieldList(final MySqlDatabase database, final UserContext ctx, final String optionId) {
        final List header = new ArrayList();
        header.add(new ColumnDef("ID", "ID", "N"));
        header.add(new ColumnDef("BatchRefNo", "Batch/RefNo", "T"));
        header.add(new ColumnDef("DatePurchased", "Date Purchased", "D"));
        header.add(new ColumnDef("DateRegistered", "Date Registered", "D"));
        // Registration date and registration time come from two separate result columns,
        // DateRegistered and DateRegistered_, typed D and DT.
        header.add(new ColumnDef("DateRegistered_", "Time Registered", "DT"));
        header.add(new ColumnDef("StockID", "StockID", "N"));
        header.add(new ColumnDef("SupplierID", ctx.getSupplierLabel() + " ID", "N"));
        header.add(new ColumnDef("Supplier", ctx.getSupplierLabel(), "T"));
        header.add(new ColumnDef("ProductID", ctx.getProductLabel() + " ID", "N"));
        header.add(new ColumnDef("Product", ctx.getProductLabel(), "T"));
        header.add(new ColumnDef("Measure", "Measure", "T"));
        header.add(new ColumnDef("Qty", "Qty", "NS"));
        header.add(new ColumnDef("Notes", "Notes", "T"));
        header.add(new ColumnDef("WareHouseID", ctx.getWareHouseLabel() + " ID", "N"));
        header.add(new ColumnDef("WareHouse", ctx.getWareHouseLabel(), "T"));
        header.add(new ColumnDef("UserID", "Registered By", "N"));
        // The three cost columns appear only for users holding access id 243. That gives 19 column
        // definitions without it and 22 with it.
        if (ctx.hasAccessId(243)) {
            header.add(new ColumnDef("Currency", "Currency", "T"));
            header.add(new ColumnDef("UnitCostPrice", "Unit Cost Price", "NF"));
            header.add(new ColumnDef("Amount", "Amount", "NS"));
        }
        header.add(new ColumnDef("isProduction", "is Production", "B"));
        header.add(new ColumnDef("LocationID", ctx.getOfficeLocationLabel() + " ID", "N"));
        header.add(new ColumnDef("OfficeLocation", ctx.getOfficeLocationLabel(), "T"));
        return header;
    }
    
    @Override
    public String getServletInfo() {
        return "Servlet/Page StockIntakeView_Query";
    }
}
