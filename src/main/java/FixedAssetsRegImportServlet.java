/*
 * Configures the shared data import for fixed assets. renderStep stores the target table and a
 * description in the user's settings, checks module access, and then passes control to the base
 * import step. getDefaultFields supplies the columns that an uploaded file is mapped onto.
 */
import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Multipart limits are 10 MB per file and 50 MB per request. Uploaded parts larger than 2 MB are
 * written to disk instead of being kept in memory.
 */
@MultipartConfig(maxFileSize = 1024 * 1024 * 10, maxRequestSize = 1024 * 1024 * 50, fileSizeThreshold = 1024 * 1024 * 2)
@WebServlet(urlPatterns = {"/" + "Fin_FixedAssetsReg_Import", "/" + "Fin_FixedAssetsReg_Import.jsp"}, name = "Fin_FixedAssetsReg_Import")
public class FixedAssetsRegImportServlet extends DataImportServlet {
     
    @Override
    public void renderStep(HttpServletRequest request, HttpServletResponse response, StringBuilder b, 
                    MySqlDatabase dbObject, UserContext userInfo) {
        
        // Both settings are stored before super.renderStep is called, so they already hold this
        // table and description when the base step runs.
        userInfo.setSetting("db_import_targettable", "`fixedassets`"); //table where data will be imported
        userInfo.setSetting("db_import_desc", "Fixed Assets"); //description of data
       hasModuleAccess(request, userInfo, dbObject, "520", true);
       super.renderStep(request, response, b, dbObject, userInfo);

    }

    @Override
    public ArrayList<ImportField> getDefaultFields(MySqlDatabase dbObject, UserContext userInfo) {
        // Each entry gives the column name, the label shown to the user and a type hint. The
        // location and department labels come from the user context, so they follow that user's
        // own wording. The order of additions is the order of the list.
        ArrayList<ImportField> fields = new ArrayList<>();//import fields table
        fields.add(new ImportField(this, "LocationID",userInfo.getOfficeLocationLabel(),"Number")); //add fields
        fields.add(new ImportField(this, "DeptID",userInfo.getDepartmentLabel(),"Number")); //add fields
        fields.add(new ImportField(this, "CatalogNo","Catalog No","Text")); //add fields
        
        fields.add(new ImportField(this, "AssetClass","Class","Text")); //add fields
        fields.add(new ImportField(this, "MakeModel","Make/Model","Text")); //add fields
        fields.add(new ImportField(this, "ManufacturerSN","Manufacturer Serial Number","Text")); //add fields
        fields.add(new ImportField(this, "Vendor","Vendor","Text")); //add fields
        fields.add(new ImportField(this, "DatePurchased","*Date Purchased","Date(YYYY-MM-DD)")); //add fields
        fields.add(new ImportField(this, "Amount","*Amount","Number")); //add fields
        fields.add(new ImportField(this, "UsefullLIfeSpanYears","*Estimated Life Span in Years","Number")); //add fields
        fields.add(new ImportField(this, "SalvageValue","*Estimated Salvage Value","Number")); //add fields
        fields.add(new ImportField(this, "Remarks","Remarks","Text")); //add fields
        fields.add(new ImportField(this, "DateTime","Date Registered","Date(YYYY-MM-DD)")); //add fields
       
      
        return fields;
    }
    
}
