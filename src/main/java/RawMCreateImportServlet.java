import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, maxFileSize = 1024 * 1024 * 10, maxRequestSize = 1024 * 1024 * 50)
@WebServlet(name = "RawM_Create_Import", urlPatterns = { "/RawM_Create_Import", "/RawM_Create_Import.jsp"})
public class RawMCreateImportServlet extends DataImportServlet {
//Original Servlet/Page RawM_Create_Import

//Override any of these methods in your page to suit your module/submodule needs//
@Override
public void renderStep(HttpServletRequest request,HttpServletResponse response,StringBuilder sb,MySqlDatabase db,UserContext user){
	user.setSetting("db_import_targettable", "`rawmaterials`");
	user.setSetting("db_import_targettable2", "`rawmaterials_cust`");
	
	user.setSetting("db_import_desc", user.getMaterialLabel());
	hasModuleAccess(request, user, db, "120",  true);

	super.renderStep(request,response,sb,db,user);
}

@Override
public void importMappedColumns(HttpServletRequest request,HttpServletResponse response,StringBuilder sb,MySqlDatabase db,UserContext user){
	
	importWithSecondaryTable(request,response,sb,db,user); //import with secondary table
}

@Override
public ArrayList<ImportField> getDefaultFields(MySqlDatabase db, UserContext user) {
	 ArrayList<ImportField> fields =getImportFields( db, user);
	 ArrayList<ImportField> cfields =getSecondaryFields( db, user);
	
	 cfields.forEach(f->{
		 fields.add(f);
	 });
	 return fields;
	  }
@Override
public ArrayList<ImportField> getSecondaryFields(MySqlDatabase db, UserContext user){
	ArrayList<ImportField> fields = new ArrayList<ImportField>();
	 String sql="SELECT `FieldName`,`DataType` FROM `rawmaterials_cust_fields`   order by `DataType` asc";
	 
	 QueryResult res = db.query(sql);
	 while(res.next()) {
		 String dtype=res.getString("DataType");
		 if(dtype.equalsIgnoreCase("VARCHAR"))dtype="Text";
		 
		 
		 fields.add(new ImportField(this,res.getString("FieldName"),res.getString("FieldName"),dtype));
	 }
	 return fields;
}
@Override
public ArrayList<ImportField> getImportFields(MySqlDatabase db, UserContext user) {
	 ArrayList<ImportField> fields = new ArrayList<ImportField>();
	 fields.add(new ImportField(this,"Name","Name","Text")); 
	 fields.add(new ImportField(this,"Measure","Unit Of Measure","Text")); 
	 fields.add(new ImportField(this,"Price","Cost Price","Number")); 
	 fields.add(new ImportField(this,"Status","Status","Number (0 or 1)")); 
	 fields.add(new ImportField(this,"ReOderLevel","Re-Oder Level","Number"));

	 
	 if(user.isMultiOfficeLocation()) {
	 fields.add(new ImportField(this,"LocationID",user.getOfficeLocationLabel()+"-ID","Number")); 
	 }
	
return fields;
}
 @Override
 public boolean shouldImportRow(HttpServletRequest request, MySqlDatabase db, UserContext user, QueryResult rs){
	 
	 boolean flag=true;
	
		QueryResult cres=db.query("select `ID` from `rawmaterials` where `Name`='"+rs.getString(getParamString(request, "Name"))+"' limit 1");
		if(cres.next()) {flag=false;}
		
	 return flag;
	}

}
