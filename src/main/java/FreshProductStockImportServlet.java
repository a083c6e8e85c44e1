/*
 * Imports new products with opening stock in bulk. It defines the spreadsheet fields and adds a
 * purchase date, supplier, currency, rate and warehouse pickers under the mapping form. On import
 * it creates a temporary table with one TEXT column per field, stores its name in a user setting
 * and then runs the parent import. It then walks the table's rows, finding or creating categories
 * and products. Rows with a positive quantity are packed into an item list which, with the
 * purchase total, is passed as request attributes to the stock-intake register page; the temporary
 * table is dropped at the end.
 */
import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Bulk fresh product/fresh stock import
 *
 */
@WebServlet(name = "FreshProductStockImport", urlPatterns = {"/FreshProductStockImport", "/FreshProductStockImport.jsp"})
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50)   // 50MB

public class FreshProductStockImportServlet extends DataImportServlet {

    @Override
    public void renderStep(HttpServletRequest request, HttpServletResponse response, StringBuilder pageString, MySqlDatabase db, UserContext user) {
        // Clears any table name left from an earlier run; importMappedColumns sets a fresh name on
        // each import.
        user.setSetting("db_import_targettable", "");
        user.setSetting("db_import_desc", "Fresh " + user.getProductLabel() + "/Stock Mass Importation");
        super.renderStep(request, response, pageString, db, user);
    }

    @Override
    public ArrayList<ImportField> getDefaultFields(MySqlDatabase db, UserContext user) {

        ArrayList<ImportField> impFields = new ArrayList();

        // Each key here becomes a column name in the temporary table and is the name each row is
        // read back by, so keys and the getString names below must match.
        impFields.add(new ImportField(this, "Name", "Name", "Text", true));
        impFields.add(new ImportField(this, "Qty", "Qty", "Number", true));
        impFields.add(new ImportField(this, "CPrice", "Cost Price", "Number", true));
        impFields.add(new ImportField(this, "Price", "Selling Price", "Number", true));
        impFields.add(new ImportField(this, "Barcode", "Barcode", "Text"));
        impFields.add(new ImportField(this, "Measure", "Unit Of Measure", "Text"));

        // The Category column exists only when product attributes are on, and importMappedColumns
        // checks the same setting before reading it.
        if ((user.getSettingInt("UseProductsAttributes") == 1)) {
            impFields.add(new ImportField(this, "Category", user.getCategoryLabel(), "Text"));
        }

        return impFields;
    }

    @Override
    public void writeMappingSuffix(HttpServletRequest request, StringBuilder pageString, MySqlDatabase db, UserContext user, int step, String[] params) {

        String formAction = getScriptName(request);
        appendString(pageString, "<div class='clearfix'><hr/></div>");

        writeHiddenTokens(pageString, formAction, user);
        renderDateDropdown(pageString, user, "DatePurchased", "", "", translateLabel(user, "Date Purchased"), true);

        appendSupplierPicker(pageString, user, db, formAction);
        appendCurrencyPicker(pageString, user, formAction);
        appendToGcRate(pageString, user, formAction);
        appendWarehousePicker(pageString, user, db, formAction);
    }

    @Override
    public void importMappedColumns(HttpServletRequest request, HttpServletResponse response, StringBuilder pageString, MySqlDatabase db, UserContext user) {

        //calculate  dynamic fields
        ArrayList<ImportField> impFields = getDefaultFields(db, user);
        // A random name per import keeps runs apart; the backticks are part of the stored name, so
        // later queries use it unchanged.
        String importTargetTable = "`temp_" + randomString() + "`";

        String cols = "create table " + importTargetTable + ""
                + "("
                + "`ID` INT NOT NULL AUTO_INCREMENT ,";

        for (int i = 0; i < impFields.size(); i++) {

            // Every field becomes a nullable TEXT column and numbers are parsed per row later; for
            // fields Name and Qty the statement becomes "create table `temp_x`(`ID` INT NOT NULL
            // AUTO_INCREMENT , `Name` TEXT NULL , `Qty` TEXT NULL ,PRIMARY KEY ( `ID` ))
            // ENGINE=InnoDB".
            cols += " `" + impFields.get(i).key + "` TEXT NULL ,";

        }
        int res = db.execute(cols + "PRIMARY KEY ( `ID` )) ENGINE=InnoDB");
        // A negative result is taken as failure and stops before any product is written.
        if (res <= -1) {
            throwException("Could not create temp table 2 ");
        }
        // Set before the parent import runs so the new table name is in place for it.
        user.setSetting("db_import_targettable", importTargetTable);

        super.importMappedColumns(request, response, pageString, db, user);
        QueryResult rs;

        String fitems = "";

        double finalTotal = 0;

        int cat = 1;//default is 1 i.e general
        //start importing data
        rs = db.executeQuery("select * from " + importTargetTable);

        while (rs.next()) {
            // Rows without a name are skipped entirely: no category, product or stock is created
            // for them.
            if (isBlank(rs.getString("Name"))) {
                continue;//no name
            }

            double Quantity = parseDoubleSafe(rs.getString("Qty"));
            double PurchasePrice = parseDoubleSafe(rs.getString("CPrice"));
            double SellingPrice = parseDoubleSafe(rs.getString("Price"));

            // Reset on every row so one row's category cannot carry over to the next.
            cat = 1;//default is 1 i.e general
            // Stays null when attributes are off, which skips the category lookup and leaves the
            // product in category 1.
            String categ = user.getSettingInt("UseProductsAttributes") == 1 ? escapeSqlString(htmlEscape(rs.getString("Category"))) : null;
            if ((user.getSettingInt("UseProductsAttributes") == 1) && isNotNullString(categ)) {

                // Categories are matched by exact name; an unknown name is inserted and its
                // generated id used.
                QueryResult rs2 = db.executeQuery("select `CategoryID` from `categories` where `Name`='" + categ + "'");

                if (rs2.next()) {
                    cat = rs2.getInt("CategoryID");

                } else {
                    db.execute("insert into `categories` set `Name`='" + categ + "'");
                    cat = db.getLastInsertId();
                }
                rs2.close();
            }

            int proID = 0;
            // Products are matched by name; an existing product is reused as is, so its price,
            // cost, barcode and measure are not updated from the row.
            QueryResult rs2 = db.executeQuery("select `ID` from `products` where `Name`='" + escapeSqlString(htmlEscape(rs.getString("Name"))) + "'");

            if (rs2.next()) {
                proID = rs2.getInt("ID");

            } else {
                db.execute("insert into `products` set `Name`='" + escapeSqlString(htmlEscape(rs.getString("Name"))) + "'"
                        + ",`Measure`='" + escapeSqlString(htmlEscape(rs.getString("Measure"))) + "'"
                        + ",`Barcode`='" + escapeSqlString(htmlEscape(rs.getString("Barcode"))) + "'"
                        + ",`Price`='" + SellingPrice + "' "
                        + ",`CPrice`='" + PurchasePrice + "' "
                        + ",`CategoryID`=" + cat + ""
                );
                proID = db.getLastInsertId();

                if (proID > 0) {
                    // A new product also gets a products_cust row keyed by its id.
                    db.execute("INSERT INTO `products_cust` (`__ID`) values (" + proID + " )");
                }
            }
            rs2.close();

            if (proID > 0) {
                // A row with zero or negative quantity still creates the product but adds no
                // stock.
                if (Quantity > 0) {
                    if (!fitems.isEmpty()) {
                        fitems += "\n";

                    }
                    // Each item is id, quantity, cost and price on separate lines followed by "_";
                    // product 7 with qty 3, cost 2.5 and price 4 gives "7\n3.0\n2.5\n4.0\n_", and
                    // items are joined by a newline.
                    fitems += "" + proID
                            + "\n" + Quantity
                            + "\n" + PurchasePrice
                            + "\n" + SellingPrice
                            + "\n_";
                    // Running purchase value; that row adds 3 × 2.5 = 7.5.
                    finalTotal += (Quantity * PurchasePrice);
                }

            }

        }
        rs.close();
        if (!fitems.isEmpty()) {
            debugLog(user, "calling Stock Intake register");
            // The stock-intake page is driven by these attributes; CalledFromAnotherModule is set
            // back to false after the dispatch.
            request.setAttribute("CalledFromAnotherModule", true);
            request.setAttribute("SupplierPurchase", finalTotal);
            request.setAttribute("ANotes", "Initial/Fresh Stock Import");
            request.setAttribute("ItemsData", fitems);
            dispatchPageSafely(request, new CapturingResponse(response),
                    db, user, "/StockIntakeReg.jsp", StockIntakeRegServlet.class);
            request.setAttribute("CalledFromAnotherModule", false);
            debugLog(user, "fnished Stock Intake register");
            user.setNotice(user.getProductLabel() + "(s) registered and stock intaked");
        } else {
            user.setNotice(user.getProductLabel() + "(s) registered");
        }
        // Removes the per-import table once its rows have been processed.
        db.execute(" drop table " + importTargetTable);
    }

    // Backslashes are doubled before quotes are escaped, so the added backslashes are not doubled
    // again; O'Neil becomes O\'Neil and null passes through.
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
