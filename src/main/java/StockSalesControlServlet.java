/*
 * Serves a stock-against-sales control report. With no recognised mode it writes a filter form for
 * location, date range and products. Modes 1 to 3 build a grid with one row per customer and one
 * column per selected product, filled with per-customer quantities, then add summary rows for
 * stock intake, quantity sold, their difference and bin stock. The grid goes through
 * removeZeroRows and appendTableWithFooter into the shared builder, and renderResponse always
 * writes the page with that builder's content, which is empty for modes 4 and 5.
 */
import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(  name = "StockSalesConrolReport",  urlPatterns = {  "/StockSalesConrolReport",      "/StockSalesConrolReport.jsp" })
public class StockSalesControlServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
            UserContext user) {

        renderPage(request, response, user, db);

        hasModuleAccess(request, user, db, "148", true);
        String scriptName = getScriptName(request);

        int rpMode = 0;
        QueryResult rs;
        QueryResult rsSource;
        String sql = "";
        StringBuilder sb = new StringBuilder();

        // The mode picks the branch: 1, 2 and 3 share the report code, 4 and 5 add nothing, and
        // any other value, including 0, shows the filter form.
        rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {

            case 1:
            case 2:
            case 3: {

                String csql = "";
                String csql2 = "";

                String dtStartDate = getStartDateFilter(request, user);

                String dtStopDate = getStopDateFilter(request, user);

                HashMap mpParams = new HashMap();

                String locationFilter = buildLocationFilter(request, user, db);

                String locID = locationFilter;

                String fltProducts = getSanitizedParam(request, "ProductID");
                // With no product selected, the switch exits and the page is rendered with an
                // empty body.
                if (isBlank(fltProducts)) {
                    break;
                }

                csql = " select `ID`, `Name` from `products` where 1>0 ";

                if (isNotBlank(fltProducts)) {
                    // A comma list such as 5,7 becomes in ('5','7').
                    csql += " and `ID` in ('" + fltProducts.replace(",", "','") + "')";
                } else {
                    csql += " and `Status`=1";
                }
                csql += " order by `ID` asc";
                rs = db.executeQuery(csql);

                // noP sets the column count, so the loop over rs below must yield exactly this
                // many rows to stay in bounds.
                int noP = db.rowCount(rs);

                csql2 = " select `ID`, concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`) as `Name` from `customers`  ";

                rsSource = db.executeQuery(csql2);

                // noC likewise sets how many customer rows the grid holds.
                int noC = db.rowCount(rsSource);

                // one row per customer plus five summary rows, one column per product
                String[][] MTable1 = new String[noC + 5][noP + 1];

                int c = 0;
                int r = 0;
                MTable1[0][0] = user.getCustomerLabel() + " Names";

                MTable1[noC][0] = "-";
                MTable1[noC + 1][0] = "Total Qty Stock-Intaked";
                MTable1[noC + 2][0] = "Total Qty Sold";
                MTable1[noC + 3][0] = "Difference";
                MTable1[noC + 4][0] = "Total Qty in Bin(Resalable or Damaged)";

                c = 0;
                String PIDs = "";
                // Slot 0 stands for the label column, so a product's position in PID equals its
                // column in MTable1; CID below maps customers to rows the same way.
                int[] PID = new int[noP + 1];
                PID[0] = -1;

                while (rs.next()) {

                    c++;

                    // Builds a list like ,5,7 that the next strip turns into 5,7 for the
                    // ProductIDs filter.
                    PIDs += "," + rs.getString("ID");
                    PID[c] = rs.getInt("ID");
                    MTable1[0][c] = rs.getString("Name");

                }
                PIDs = removeLeadingChar(PIDs, ',');

                r = 0;
                int[] CID = new int[noC + 1];
                CID[0] = -1;

                while (rsSource.next()) {

                    r++;
                    CID[r] = rsSource.getInt("ID");
                    MTable1[r][0] = rsSource.getInt("ID") + " : " + rsSource.getString("Name");

                }

                closeQuery(rs);
                closeQuery(rsSource);

                // Filling every data cell with a space keeps cells with no quantity from staying
                // null when the table is rendered or when the difference row parses them.
                for (r = 1; r <= noC + 4; r++) {

                    for (c = 1; c <= noP; c++) {

                        MTable1[r][c] = " ";

                    }

                }

                mpParams = new HashMap();
                String csql3 = "";
                String dtPrfx = "DateTime";
                if (isNotBlank(dtStartDate)) {
                    mpParams.put("startDate", dtStartDate);
                }

                if (isNotBlank(dtStopDate)) {
                    mpParams.put("stopDate", dtStopDate);
                }

                if (isNotBlank(dtPrfx)) {
                    mpParams.put("DateObject", dtPrfx);
                }

                if (isNotBlank(locID)) {
                    mpParams.put("LocationID", locID);
                }
                if (isNotBlank(PIDs)) {
                    mpParams.put("ProductIDs", PIDs);
                }
                mpParams.put("startDate", dtStartDate);
                mpParams.put("stopDate", dtStopDate);
                mpParams.put("DateObject", dtPrfx);
                // The customer sales query filters on the DateTime column, plus location and
                // product IDs when those are set.
                csql = "SELECT Sum(`Qty`) as `Qty`, " + SqlQueries.buildProformaAmountQuery(false, false, mpParams);
                // Grouping by customer and product gives at most one quantity per grid cell.
                csql3 = csql + " group by `CustomerID`, `stocks`.`PID`";
                rs = db.executeQuery(csql3);

                while (rs.next()) {
                    r = indexOfInt(CID, rs.getInt("CustomerID"));
                    c = indexOfInt(PID, rs.getInt("ProductID"));
                    // Rows whose customer or product did not map to a positive index are skipped,
                    // so index 0 (the label row and column) is never overwritten.
                    if (c > 0 && r > 0) {
                        MTable1[r][c] = formatNumber(rs.getDouble("Qty"), 2);
                    }

                }
                closeQuery(rs);

                mpParams = new HashMap();
                if (isNotBlank(locID)) {
                    mpParams.put("LocationID", locID);
                }
                if (isNotBlank(PIDs)) {
                    mpParams.put("ProductIDs", PIDs);
                }
                if (isNotBlank(dtStartDate)) {
                    mpParams.put("startDate", dtStartDate);
                }

                if (isNotBlank(dtStopDate)) {
                    mpParams.put("stopDate", dtStopDate);
                }

                // Stock intake is dated by DatePurchased, unlike the sales and bin queries, which
                // use DateTime.
                String dtPrfx1 = "DatePurchased";
                mpParams.put("startDate", dtStartDate);
                mpParams.put("stopDate", dtStopDate);
                mpParams.put("DateObject", dtPrfx1);

                // The edit-limit setting is passed to the intake query builder along with the
                // filters.
                csql = "SELECT Sum(`Qty`) as `Qty`,`ProductID` , " + SqlQueries.stockIntakeQuery(user.getSettingTextOrZero("StockIntakeEditLimit"), mpParams);
                // Grouped by product only, so each total lands in the single intake summary row.
                sql = csql + " group by  `ProductID`";
                rs = db.executeQuery(sql);

                while (rs.next()) {
                    c = this.indexOfInt(PID, rs.getInt("ProductID"));
                    // This intake row must be filled before the sold query runs, because the
                    // difference at noC+3 reads it.
                    MTable1[noC + 1][c] = this.formatNumber(rs.getDouble("Qty"), 2);

                }
                closeQuery(rs);

                mpParams = new HashMap();
                csql3 = "";
                dtPrfx = "DateTime";

                if (isNotBlank(dtStartDate)) {
                    mpParams.put("startDate", dtStartDate);
                }

                if (isNotBlank(dtStopDate)) {
                    mpParams.put("stopDate", dtStopDate);
                }

                if (isNotBlank(dtPrfx)) {
                    mpParams.put("DateObject", dtPrfx);
                }

                if (isNotBlank(locID)) {
                    mpParams.put("LocationID", locID);
                }
                if (isNotBlank(PIDs)) {
                    mpParams.put("ProductIDs", PIDs);
                }
                mpParams.put("startDate", dtStartDate);
                mpParams.put("stopDate", dtStopDate);
                mpParams.put("DateObject", dtPrfx);
                csql = "SELECT Sum(`Qty`) as `Qty`," + SqlQueries.buildProformaAmountQuery(false, false, mpParams);
                // Sold totals are grouped per product across all customers, unlike the
                // per-customer query above.
                csql3 = csql + " group by  `stocks`.`PID`";
                rs = db.executeQuery(csql3);

                while (rs.next()) {
                    // Products with zero or negative sold quantity keep a blank sold and
                    // difference cell.
                    if (rs.getDouble("Qty") > 0) {
                        c = this.indexOfInt(PID, rs.getInt("ProductID"));
                        MTable1[noC + 2][c] = this.formatNumber(rs.getDouble("Qty"), 2);
                        // Difference is intake minus sold, parsed back from the formatted text;
                        // with intake 10.00 and sold 4.00 the cell becomes 6.00.
                        MTable1[noC + 3][c] = formatNumber(parseDoubleSafe(cleanNumeric(MTable1[noC + 1][c])) - (parseDoubleSafe(cleanNumeric(MTable1[noC + 2][c]))), 2);

                    }

                }
                closeQuery(rs);

                // mpParams keeps the location and product filters from the sold query; only the
                // date settings are set again for the bin query.
                dtPrfx = "DateTime";
                mpParams.put("startDate", dtStartDate);
                mpParams.put("stopDate", dtStopDate);
                mpParams.put("DateObject", dtPrfx);
                sql = "SELECT Sum(`Qty`) as `Qty`,`PID` as `ProductID` , " + SqlQueries.buildStockBinQuery(mpParams);
                csql3 = sql + " group by  `PID`";

                rs = db.executeQuery(csql3);
                while (rs.next()) {
                    c = this.indexOfInt(PID, rs.getInt("ProductID"));
                    // Bin quantities fill the last summary row, one value per product column.
                    MTable1[noC + 4][c] = this.formatNumber(rs.getDouble("Qty"), 2);

                }
                closeQuery(rs);
                // Rows are trimmed by removeZeroRows before the grid is written to the builder.
                appendTableWithFooter(sb, this.removeZeroRows(MTable1), true, false, 3);

            }
            break;

            case 4:
            case 5:
                break;

            default: {

                // The form posts back to the same script, so its submit returns here with a report
                // mode.
                writeSearchBox(sb, user, scriptName, new String[0]);

                renderLocationSelect(sb, user);

                renderBlankDateRange(sb, user);

                String additionalProductFilter = "";

                // The picker's field name, ProductID, is the parameter that modes 1 to 3 read as
                // the product list.
                renderMultiSelectPicker(sb, user, "productpicker", "ProductID", additionalProductFilter, translateLabel(user, "Select Preferred Product(s)"), true, new String[0]);

                writeFetchDataForm(sb, user, scriptName);

            }

        }
        // Runs for every mode, so the page title and layout appear even when the body is empty.
        renderResponse(request, response, db, user, translateLabel(user, "Product Sales Control Report"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page StockSalesConrolReport";
    }
}
