/*
 * Sets up the shared data import from DataImportServlet for the `depts` table. renderStep stores
 * the target table and the user's department label as import settings, checks access to module
 * "27", then hands control to the parent's step. getDefaultFields supplies the two default Text
 * columns, Name and Functions.
 */
import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin_DeptCreate_Import
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50)      // 50MB
@WebServlet(name = "Admin_DeptCreate_Import", urlPatterns = {"/Admin_DeptCreate_Import", "/Admin_DeptCreate_Import.jsp"})
public class AdminDeptCreateImportServlet extends DataImportServlet {

    @Override
    public void renderStep(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, MySqlDatabase db, UserContext userContext) {
        // Both settings are written before super.renderStep is called, so they are in place for
        // that call; the table name is already wrapped in MySQL backquotes.
        userContext.setSetting("db_import_targettable", "`depts`");
        userContext.setSetting("db_import_desc", userContext.getDepartmentLabel());
        hasModuleAccess(request, userContext, db, "27", true);

        super.renderStep(request, response, sb, db, userContext);
    }

    @Override
    public ArrayList<ImportField> getDefaultFields(MySqlDatabase db, UserContext userContext) {
        // A fresh list is built on each call, so a caller can change it without affecting later
        // calls.
        ArrayList<ImportField> fields = new ArrayList<>();
        fields.add(new ImportField(this, "Name", "Name", "Text"));
        fields.add(new ImportField(this, "Functions", "Functions", "Text"));
        return fields;
    }

}
