import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50)       // 50MB
@WebServlet(name = "Prod_Create_Import", urlPatterns = {"/Prod_Create_Import", "/Prod_Create_Import.jsp"})
public class ProductCreateImportServlet extends DataImportServlet {

    @Override
    public void renderStep(HttpServletRequest request, HttpServletResponse response, StringBuilder bud, MySqlDatabase db, UserContext user) {
        user.setSetting("db_import_targettable", "`products`");
        user.setSetting("db_import_targettable2", "`products_cust`");
        user.setSetting("db_import_desc", user.getProductLabel());

        hasModuleAccess(request, user, db, "94", true);

        super.renderStep(request, response, bud, db, user);
    }

    @Override
    public void importMappedColumns(HttpServletRequest request, HttpServletResponse response, StringBuilder bud, MySqlDatabase db, UserContext user) {
        this.importWithSecondaryTable(request, response, bud, db, user);
    }

    @Override
    public ArrayList<ImportField> getDefaultFields(MySqlDatabase db, UserContext user) {
        ArrayList<ImportField> fields = this.getImportFields(db, user);
        this.getSecondaryFields(db, user).forEach((f) -> {
            fields.add(f);
        });
        return fields;
    }

    @Override
    public ArrayList<ImportField> getSecondaryFields(MySqlDatabase db, UserContext user) {
        ArrayList<ImportField> fields = new ArrayList<>();

        QueryResult res = db.executeQuery("SELECT `FieldName`,`DataType` FROM `products_cust_fields`   order by `DataType` asc");
        while (res.next()) {
            String datatype = res.getString("DataType");
            if (datatype.equalsIgnoreCase("VARCHAR")) {
                datatype = "Text";
            }
            fields.add(new ImportField(this, res.getString("FieldName"), res.getString("FieldName"), datatype));
        }

        return fields;
    }

    @Override
    public ArrayList<ImportField> getImportFields(MySqlDatabase db, UserContext user) {
        ArrayList<ImportField> fields = new ArrayList<>();
        fields.add(new ImportField(this, "Name", "Name", "Text"));
        fields.add(new ImportField(this, "Description", "Description", "Text"));
        fields.add(new ImportField(this, "Measure", "Unit Of Measure", "Text"));
        fields.add(new ImportField(this, "CPrice", "Default Cost Price", "Number"));
        fields.add(new ImportField(this, "PMarkup", "Percent Markup", "Number"));
        fields.add(new ImportField(this, "Price", "Default Selling Price", "Number"));
        fields.add(new ImportField(this, "ReOderLevel", "Default Reorder Level", "Number"));
        fields.add(new ImportField(this, "Barcode", "Barcode", "Text"));

        if (user.getSettingInt("UseProductsAttributes") == 1) {
            fields.add(new ImportField(this, "CategoryID", user.getCategoryLabel() + "-ID", "Number"));
            fields.add(new ImportField(this, "ClassID", user.getClassLabel() + "-ID", "Number"));
        }

        if (user.isMultiOfficeLocation()) {
            fields.add(new ImportField(this, "LocationID", user.getOfficeLocationLabel() + "-ID", "Number"));
        }

        return fields;
    }

    @Override
    public boolean shouldImportRow(HttpServletRequest request, MySqlDatabase db, UserContext user, QueryResult res) {
        boolean flag = true;

        if (db.executeQuery("select `ID` from `products` where `Name`='" + res.getString(this.getParamString(request, "Name")) + "' limit 1").next()) {
            flag = false;
        }
        return flag;
    }
}
