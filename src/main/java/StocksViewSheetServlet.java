/*
 * Builds a product-by-warehouse stock sheet. The default mode shows a search form with location,
 * product and, optionally, category and class pickers. Modes 1 to 3 read the enabled warehouses
 * and the active products and lay them out as a table. One row per product is filled by its own
 * stock query, and each row is then summed into a Total column. Modes 4 and 5 add nothing. Every
 * mode ends in renderResponse with the same title.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StocksViewSheet", urlPatterns = {"/StocksViewSheet", "/StocksViewSheet.jsp"})
public class StocksViewSheetServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userZ) {
        renderPage(request, response, userZ, database);
        hasAnyModuleAccess(request, userZ, database, "102,103", true);
        String thisScript = getScriptName(request);


        StringBuilder sb = new StringBuilder();

        // rpMode selects the branch: 1 to 3 build the sheet, 4 and 5 leave the body empty, and any
        // other value shows the search form.
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {

            case 1:
            case 2:
            case 3:

                String locID = buildLocationFilter(request, userZ, database, "102");

                // Each filter is the empty string when its parameter is absent, and otherwise the
                // sanitized value.
                String PID = !isNotNullString(getParamString(request, "ProductIDs"))
                        ? ""
                        : getSanitizedParam(request, "ProductIDs");

                String CateID = !isNotNullString(getParamString(request, "CategoryID"))
                        ? ""
                        : getSanitizedParam(request, "CategoryID");

                String ClassID = !isNotNullString(getParamString(request, "ClassID"))
                        ? ""
                        : getSanitizedParam(request, "ClassID");

                String whQry = " select `ID`, `Name` from `warehouses` where `Enabled`=1 ";
                if (isNotBlank(locID)) {
                    whQry += " and `LocationID`=" + locID;
                }
                whQry += " order by `ID` asc";

                QueryResult whQ = database.executeQuery(whQry);
                int wh = database.rowCount(whQ);//rows count
                // With no matching warehouse the branch stops before building the table, so the
                // page is rendered with an empty body.
                if (wh == 0) {
                    break;
                }

                // Slot 0 holds a -1 sentinel, so warehouse k in query order sits at index k. That
                // is why the array needs wh + 1 slots.
                int[] whIDs = new int[wh + 1];

                String prdQry = " select `ID`, `Name` from `products` where `Status`=1 ";

                if (isNotBlank(PID)) {
                    // ProductIDs must be a comma-separated list of whole numbers, such as "3,
                    // 7,12", because it goes straight into the IN clause. Any other text ends the
                    // branch with an empty body.
                    if (!PID.matches("\\s*\\d+(\\s*,\\s*\\d+)*\\s*")) {
                        break;
                    }
                    prdQry += " and `ID` in (" + PID + ")";
                }

                if (isNotBlank(CateID)) {
                    // Category and class must each be one whole number, optionally padded with
                    // spaces. Anything else also ends the branch.
                    if (!CateID.matches("\\s*\\d+\\s*")) {
                        break;
                    }
                    prdQry += " and `CategoryID`=" + CateID;
                }

                if (isNotBlank(ClassID)) {
                    if (!ClassID.matches("\\s*\\d+\\s*")) {
                        break;
                    }
                    prdQry += " and `ClassID`=" + ClassID;
                }

                prdQry += " order by `ID` asc";

                QueryResult prdQ = database.executeQuery(prdQry);

                int prd = database.rowCount(prdQ);//rows count
                // No matching product ends the branch before any per-product stock query runs.
                if (prd == 0) {
                    break;
                }

                // one row per product, one column per warehouse plus ID, name and total
                String[][] stockT = new String[prd + 1][wh + 3];

                // Row 0 is the header: PID, the product name label, one column per warehouse, then
                // Total.
                stockT[0][0] = "PID";
                stockT[0][1] = userZ.getProductLabel() + " Name";

                int cn = 0;
                whIDs[0] = -1;
                // Warehouse k goes into column k + 1. For example, warehouses with IDs 5 and 9
                // give whIDs {-1, 5, 9}, header columns 2 and 3, and Total in column 4.
                while (whQ.next()) {
                    cn++;
                    whIDs[cn] = whQ.getInt("ID");
                    stockT[0][cn + 1] = whQ.getString("Name");
                }
                whQ.close();

                stockT[0][wh + 2] = "Total";

                // One map is reused for every product. Only ProductID is replaced on each pass, so
                // the location and warehouse filters carry over.
                Map<String, String> params = new HashMap<>();
                params.put("UnitsInStock", "0");
                if (isNotBlank(locID)) {
                    params.put("LocationID", locID);
                }
                params.put("WareHouseEnabled", "1");

                int prW = 0;
                while (prdQ.next()) {

                    prW++;
                    stockT[prW][0] = prdQ.getString("ID");
                    stockT[prW][1] = prdQ.getString("Name");

                    params.put("ProductID", prdQ.getString("ID"));

                    QueryResult stockQ = database.executeQuery("SELECT " + SqlQueries.buildStockQuery(params));
                    while (stockQ.next()) {

                        // Only positions above 0 are written, so the sentinel slot never receives
                        // a value. A found position k fills column k + 1 of the current product
                        // row.
                        int indexOf = indexOfInt(whIDs, stockQ.getInt("WID"));
                        if (indexOf > 0) {

                            // Cells are formatted to 2 decimals. A warehouse with no stock row for
                            // this product keeps a null cell.
                            stockT[prW][indexOf + 1] = formatNumber(stockQ.getDouble("UnitsInStock"), 2);
                        }

                    }
                    stockQ.close();

                }

                prdQ.close();

                // Each row total is rebuilt by parsing the warehouse columns 2 through wh + 1 back
                // with parseDoubleSafe. For example, cells "3.00" and "4.50" give "7.50".
                for (int i = 1; i < prd + 1; i++) {
                    double stockTot = 0;
                    for (int j = 2; j < wh + 2; j++) {
                        double s = parseDoubleSafe(stockT[i][j]);
                        stockTot += s;
                    }

                    stockT[i][wh + 2] = formatNumber(stockTot, 2);
                }
                // The filled table goes through removeZeroRowsFrom(stockT, 2) before it is
                // appended with its footer.
                appendTableWithFooter(sb, removeZeroRowsFrom(stockT, 2), false, true, 0);

                break;
            case 4:
            case 5:
                // These modes add nothing to the body, but they still reach renderResponse.
                break;

            default:

                writeSearchBox(sb, userZ, thisScript);

                renderLocationSelect(sb, userZ, "102");

                renderMultiSelectPicker(sb, userZ, "productpicker", "ProductIDs", "",
                        translateLabel(userZ, userZ.getProductLabel() + "(s)"), false, new String[0]);

                // The category and class pickers appear only when the UseProductsAttributes
                // setting is 1.
                if (userZ.getSettingInt("UseProductsAttributes") == 1) {
                    writeProductCategoryPicker(sb, thisScript, userZ);
                    writeProductClassPicker(sb, thisScript, userZ);
                }

                writeFetchDataForm(sb, userZ, thisScript);

        }

        // Reached from every branch, including the early breaks, so each request gets a rendered
        // page with this title and the current rpMode.
        renderResponse(request, response, database, userZ, translateLabel(userZ, "View Stocks") + " " + translateLabel(userZ, userZ.getWareHouseLabel()) + "-Wide Sheet", sb, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Whou_View";
    }

}
