/*
 * Adapts the generic DataImportServlet flow to services. renderStep stores the main table
 * `services`, the secondary table `services_cust` and a description in user settings before
 * delegating to the parent, and the import step goes through importWithSecondaryTable. The
 * mappable columns are the fixed service fields followed by one field per row of
 * `services_cust_fields`. A source row is skipped when a service with the same name already
 * exists.
 */
import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@MultipartConfig(
        fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50 // 50MB
)
@WebServlet(name = "Admin_ServCreate_Import", urlPatterns = {"/Admin_ServCreate_Import", "/Admin_ServCreate_Import.jsp"})
public class ServiceImportServlet extends DataImportServlet {

    @Override
    public void renderStep(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, MySqlDatabase db, UserContext uc) {
        // These settings are written before super.renderStep is called, so they are already in
        // place when the parent step runs.
        uc.setSetting("db_import_targettable", "`services`");
        uc.setSetting("db_import_targettable2", "`services_cust`");
        uc.setSetting("db_import_desc", uc.getServiceLabel());
        hasModuleAccess(request, uc, db, "1", true);
        super.renderStep(request, response, sb, db, uc);
    }

    @Override
    public void importMappedColumns(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, MySqlDatabase db, UserContext uc) {
        //import columns
        importWithSecondaryTable(request, response, sb, db, uc);
    }

    @Override
    public ArrayList<ImportField> getDefaultFields(MySqlDatabase db, UserContext uc) {
        // The fixed service fields come first and the custom fields are appended after them, in
        // query order.
        ArrayList<ImportField> fields = this.getImportFields(db, uc);
        this.getSecondaryFields(db, uc).forEach(f -> {
            fields.add(f);
        });
        return fields;
    }

    @Override
    public ArrayList<ImportField> getSecondaryFields(MySqlDatabase db, UserContext uc) {
        ArrayList<ImportField> fields = new ArrayList<>();
        // Rows come sorted by DataType. VARCHAR is relabelled "Text", the same type name
        // getImportFields uses, and other types pass through unchanged. FieldName serves as both
        // arguments of ImportField.
        String sql = "SELECT `FieldName`,`DataType` FROM `services_cust_fields`  "
                + " order by `DataType` asc";
        QueryResult rs = db.query(sql);
        while (rs.next()) {
            String dataType = rs.getString("DataType");
            if (dataType.equalsIgnoreCase("VARCHAR")) {
                dataType = "Text";
            }
            fields.add(new ImportField(this, rs.getString("FieldName"), rs.getString("FieldName"), dataType));
        }
        return fields;
    }

    @Override
    public ArrayList<ImportField> getImportFields(MySqlDatabase db, UserContext uc) {
        ArrayList<ImportField> fields = new ArrayList<>();
        // Only Name and Price pass the extra true flag. Category and location fields are offered
        // only when their features are enabled.
        fields.add(new ImportField(this, "Name", "Name", "Text", true));
        fields.add(new ImportField(this, "Description", "Description", "Text"));
        fields.add(new ImportField(this, "Price", "Price", "Number", true));
        if (uc.getSettingInt("UseProductsAttributes") == 1) {
            fields.add(new ImportField(this, "CategoryID", uc.getCategoryLabel() + "-ID", "Number"));
        }
        if (uc.isMultiOfficeLocation()) {
            fields.add(new ImportField(this, "LocationID", uc.getOfficeLocationLabel() + " -ID", "Number"));
        }
        return fields;
    }

    @Override
    public boolean shouldImportRow(HttpServletRequest request, MySqlDatabase db, UserContext uc, QueryResult row) {
        // The "Name" request parameter holds the source column mapped to Name, and that column's
        // value in the row is what gets compared. The finally block closes the result set on both
        // return paths.
        QueryResult rs = db.query("select `ID` from `services`"
                + " where `Name`='" + this.escapeLiteral(row.getString(this.getParamString(request, "Name"))) + "' limit 1");
        try {
            if (rs.next()) {//service already exists
                return false;
            }
            return true;
        } finally {
            rs.close();
        }
    }

    // A null value becomes "". Backslashes are doubled first, then single quotes, so a\'b becomes
    // a\\''b.
    private String escapeLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
