/*
 * Adapts the generic data import to suppliers. renderStep stores the primary table, the secondary
 * table and a description on the user context, then hands over to the parent step. Importing uses
 * the secondary-table path. The offered fields are a fixed set of supplier columns followed by the
 * custom fields found in suppliers_cust_fields.
 */
import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Under the servlet multipart rules, uploads larger than 2 MB are buffered to disk. A single file
 * may be at most 10 MB, and a whole request at most 50 MB.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50) // 50MB
@WebServlet(name = "Supp_Create_Import", urlPatterns = {"/Supp_Create_Import", "/Supp_Create_Import.jsp"})

public class SupplierCreateImportServlet extends DataImportServlet {

    @Override
    public void renderStep(HttpServletRequest request, HttpServletResponse response, StringBuilder sb,
            MySqlDatabase database, UserContext userZ) {

        // These settings are written to the user context before super.renderStep is called, naming
        // `suppliers` as the main table and `suppliers_cust` as the companion table.
        userZ.setSetting("db_import_targettable", "`suppliers`");
        userZ.setSetting("db_import_targettable2", "`suppliers_cust`");

        userZ.setSetting("db_import_desc", userZ.getSupplierLabel());

        // Checks access to module 107 before the parent step renders anything.
        hasModuleAccess(request, userZ, database, "107", true);
        super.renderStep(request, response, sb, database, userZ);
    }

    @Override
    public void importMappedColumns(HttpServletRequest request, HttpServletResponse response, StringBuilder sb,
            MySqlDatabase database, UserContext userZ) {
        importWithSecondaryTable(request, response, sb, database, userZ);

    }

    @Override
    public ArrayList<ImportField> getDefaultFields(MySqlDatabase database, UserContext userZ) {

        // The fixed columns come first and the custom fields are appended after them in query
        // order. A custom field named like a fixed column therefore appears twice.
        ArrayList<ImportField> list = getImportFields(database, userZ);

        getSecondaryFields(database, userZ).forEach(h -> {
            list.add(h);
        });

        return list;
    }

    @Override
    public ArrayList<ImportField> getSecondaryFields(MySqlDatabase database, UserContext userZ) {

        ArrayList<ImportField> list = new ArrayList<>();

        // Custom fields are read in DataType order. Each field's name serves as both its name and
        // its label.
        QueryResult qry = database.executeQuery("SELECT `FieldName`,`DataType` FROM `suppliers_cust_fields`   order by `DataType` asc");

        while (qry.next()) {
            String datatype = qry.getString("DataType");
            // Only VARCHAR, compared case-insensitively, is shown as "Text". Every other type name
            // is passed through unchanged.
            if (datatype.equalsIgnoreCase("VARCHAR")) {
                datatype = "Text";
            }

            list.add(new ImportField(this, qry.getString("FieldName"), qry.getString("FieldName"), datatype));
        }

        return list;
    }

    @Override
    public ArrayList<ImportField> getImportFields(MySqlDatabase database, UserContext userZ) {

        ArrayList<ImportField> list = new ArrayList<>();

        list.add(new ImportField(this, "ContactName", "Contact Name", "Text"));
        list.add(new ImportField(this, "CompanyName", "Company Name", "Text"));
        list.add(new ImportField(this, "Address", "Address", "Text"));
        list.add(new ImportField(this, "State_Region", "State_Region", "Text"));
        list.add(new ImportField(this, "Country", "Country", "Text"));
        list.add(new ImportField(this, "MobileNumber", "Mobile Number", "Text"));
        list.add(new ImportField(this, "PhoneNumber", "Phone Number", "Text"));
        list.add(new ImportField(this, "Email", "Email Address", "Text"));
        list.add(new ImportField(this, "Website", "Website", "Text"));

        // Both date columns declare the YYYY-MM-DD format in their type text.
        list.add(new ImportField(this, "LastTransDate", "Last Transaction Date", "Date (YYYY-MM-DD)"));
        list.add(new ImportField(this, "CreditLimit", "Credit Limit", "Number"));
        list.add(new ImportField(this, "DateReg", "Date Registered", "Date (YYYY-MM-DD)"));

        return list;
    }

}
