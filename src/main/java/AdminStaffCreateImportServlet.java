/*
 * Sets up a data import of staff records. It stores session settings that name `staff` as the main
 * target table and `staff_cust` as the second table, runs the module access check, and then hands
 * off to the inherited step rendering. The mappable field list is the fixed staff columns followed
 * by one field for each row of `staff_cust_fields`. Mapped rows are written through
 * importWithSecondaryTable, so both tables receive data.
 */
import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_StaffCreate_Import", urlPatterns = {"/Admin_StaffCreate_Import","/Admin_StaffCreate_Import.jsp"})

@MultipartConfig(
  fileSizeThreshold = 1024 * 1024 * 2, // 2MB
  maxFileSize = 1024 * 1024 * 10, // 10MB
  maxRequestSize = 1024 * 1024 * 50 // 50MB
)
public class AdminStaffCreateImportServlet extends DataImportServlet{    
    @Override
  public void renderStep(HttpServletRequest request,HttpServletResponse response,StringBuilder sb,MySqlDatabase db,UserContext user){
    // The table names are stored with their backquotes, in the form they take when spliced into
    // SQL.
    user.setSetting("db_import_targettable", "`staff`");
   user.setSetting("db_import_targettable2", "`staff_cust`");
   user.setSetting("db_import_desc",user.getStaffLabel());
   // The access check for module "172" runs after the settings are stored and before the inherited
   // step renders.
   hasModuleAccess(request, user, db,"172",true);
    super.renderStep(request, response, sb, db, user); 
  }
   
    @Override
    public void importMappedColumns(HttpServletRequest request,HttpServletResponse response,StringBuilder sb,MySqlDatabase db,UserContext user){
        importWithSecondaryTable(request, response, sb, db, user);
    } 
    @Override
    public ArrayList<ImportField> getDefaultFields(MySqlDatabase db,UserContext user){
      // The fixed fields come first and the custom fields are appended after them, so mapping
      // order is the fixed columns, then the custom columns.
      ArrayList<ImportField> fieldList=getImportFields(db, user);
      getSecondaryFields(db, user).forEach(h->fieldList.add(h));
      return fieldList;
    } 
    @Override
    public ArrayList<ImportField> getSecondaryFields(MySqlDatabase db,UserContext user){
        ArrayList<ImportField> fieldList= new ArrayList<>();
      // Sorted by DataType, so custom fields are grouped by type rather than by name.
      QueryResult rs=db.executeQuery("SELECT `FieldName`,`DataType` FROM `staff_cust_fields`   order by `DataType` asc");
      
      while(rs.next()){
           // VARCHAR, in any letter case, is shown as "Text" to match the fixed fields' type
           // labels. Other type names pass through unchanged.
           String type=rs.getString("DataType");   if(type.equalsIgnoreCase("VARCHAR")) type="Text"; 
         // The custom column name serves as both the field name and its label.
         fieldList.add(new ImportField(this,  rs.getString("FieldName"), rs.getString("FieldName"), type));
      }
     return fieldList;   
    }
    @Override
    public ArrayList<ImportField> getImportFields(MySqlDatabase db,UserContext user){
      ArrayList<ImportField> fieldList= new ArrayList<>();
  // The location and department labels come from the user's configured wording rather than fixed
  // text.
  fieldList.add(new ImportField(this,"LocationID",user.getOfficeLocationLabel(),"Number",true));
   fieldList.add(new ImportField(this,"DeptID",user.getDepartmentLabel(),"Number",true));
    fieldList.add(new ImportField(this,"Level","Grade/Level","Number",true));
   fieldList.add(new ImportField(this,"Designation","Designation","Text"));
    fieldList.add(new ImportField(this,"Title","Title","Text"));
   fieldList.add(new ImportField(this,"FirstName","First Name","Text",true));
   fieldList.add(new ImportField(this,"MiddleName","Middle Name","Text"));
   fieldList.add(new ImportField(this,"LastName","Last Name","Text",true));
   // Type strings such as "Text(M or F)" and "Date(YYYY-MM-DD)" carry the expected input format in
   // the type text.
   fieldList.add(new ImportField(this,"Sex","Sex/Gender","Text(M or F)"));
    fieldList.add(new ImportField(this,"DateOfBirth","Date Of Birth","Date(YYYY-MM-DD)"));
   fieldList.add(new ImportField(this,"Address","Address","Text",true));
   fieldList.add(new ImportField(this,"MobileNumber","Mobile Number","Text"));
   fieldList.add(new ImportField(this,"ExMail","Email Address","Text"));
   fieldList.add(new ImportField(this,"DateTime","Date Registered","Date(YYYY-MM-DD)"));     
   fieldList.add(new ImportField(this,"RegisteredBy","Registered By","Number"));   
   fieldList.add(new ImportField(this,"EmployeeID","Employee ID","Text"));                                           
    fieldList.add(new ImportField(this,"DateEmployed","Date Employed","Date(YYYY-MM-DD)"));    
                            // The seven payroll and bank fields are added only when appkeylevel is
                            // 0. This gives 24 fixed fields instead of 17.
                            if(user.serverConfig.getInt("appkeylevel")==0){                          
    fieldList.add(new ImportField(this,"GrossAnnualSalary","Gross Annual Salary","Number"));
   fieldList.add(new ImportField(this,"BasicSalary","Basic Salary","Number"));
   fieldList.add(new ImportField(this,"BankName","Bank Name","Text"));
   fieldList.add(new ImportField(this,"BankAccount","Bank Account","Text"));                                                           
   fieldList.add(new ImportField(this,"SortCode","Sort Code","Text"));
   fieldList.add(new ImportField(this,"PFA","PFA","Text"));
   fieldList.add(new ImportField(this,"PSA","PSA","Text"));   
                            }
     return fieldList;   
    }
   
}
