/*
 * Defines a query page listing sold proforma items on top of DataQueryPage. runAction checks
 * module 13 access and then delegates with a fixed module ID, path and page type instead of the
 * ones passed in. getFieldList returns the column definitions, including cost and profit columns
 * only for users with access id 105, and getExtraSql builds the base SELECT from location, user
 * and ordering filters.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewItems_Pro_Query", urlPatterns = {"/Sales_InvoiceViewItems_Pro_Query","/Sales_InvoiceViewItems_Pro_Query.jsp"})
public class SoldProductsQueryServlet extends DataQueryPage {

  //Process Page 
  @Override public String runAction(HttpServletRequest request, HttpServletResponse response,StringBuilder builder ,MySqlDatabase db,UserContext user, int moduleId, String pagePath,String pageType,String options,String extras){
  // The incoming moduleId, pagePath and pageType are not used; these fixed values are passed to
  // the base class instead.
  int MyModuleid=7; String path="Sales_InvoiceViewItems_Pro_Query"; String type=" Sold Products ";
  // The access check runs before delegating, so the base runAction only runs after it.
  hasModuleAccess(request,user,db,"13",true);

   return super.runAction( request,response,builder ,db, user, MyModuleid, path, type,options,extras);}
   
   
  @Override public List<ColumnDef> getFieldList(MySqlDatabase db,UserContext user,String option)
  { 

   // Each ColumnDef takes a column name, a display label and a type code; product, warehouse,
   // customer and location labels come from the user's settings.
   List<ColumnDef> fields=new ArrayList<ColumnDef>();

   fields.add(new ColumnDef("ID","ID","N"));
   fields.add(new ColumnDef("InvoiceID","InvoiceID","N"));
   fields.add(new ColumnDef("ProductID",user.getProductLabel()+" ID","N"));
   fields.add(new ColumnDef("StockID","StockID","N"));
   fields.add(new ColumnDef("WareHouse",user.getWareHouseLabel(),"T"));
   
   fields.add(new ColumnDef("Supplied","Rendered","B"));
   fields.add(new ColumnDef("DateTime","Value Date","D"));
   fields.add(new ColumnDef("DateTimeWritten","Date Written","D"));
   fields.add(new ColumnDef("DateTimeWritten_","Time Written","DT"));
   
   fields.add(new ColumnDef("CustomerID",user.getCustomerLabel()+" ID","N"));
   fields.add(new ColumnDef("CustomerName",user.getCustomerLabel()+" Name","T"));
   fields.add(new ColumnDef("Product",user.getProductLabel(),"T"));
   fields.add(new ColumnDef("Note","Note","T"));
   fields.add(new ColumnDef("Qty","Qty","NS"));
   fields.add(new ColumnDef("Measure","Measure","T"));
   fields.add(new ColumnDef("UnitPriceA","Unit Price","NF"));
   fields.add(new ColumnDef("UnitPriceE","Unit Sold Price","NF"));
   fields.add(new ColumnDef("ItemDiscount","Discount","NF"));
   fields.add(new ColumnDef("Amount","Amount","NS"));
   // Cost and profit columns are added only for users with access id 105, so the list length and
   // column positions after Amount depend on the user.
   if(user.hasAccessId(105)){
   fields.add(new ColumnDef("UnitCostPrice","Unit CostPrice","NF"));
   fields.add(new ColumnDef("UnitProfit","Unit Profit","NF"));
   fields.add(new ColumnDef("TotalProfit","Total Profit","NS"));
   }
   fields.add(new ColumnDef("Currency","Currency","T"));
   fields.add(new ColumnDef("Paid","Paid","B"));
   fields.add(new ColumnDef("CategoryID","CategoryID","N"));
   fields.add(new ColumnDef("Category","Category","T"));
   fields.add(new ColumnDef("ClassID","ClassID","N"));
   fields.add(new ColumnDef("Class","Class","T"));
   
   fields.add(new ColumnDef("LocationID",user.getOfficeLocationLabel()+" ID","N"));
   fields.add(new ColumnDef("UserID","Wriiten By","N"));

   return fields;}
   
   @Override
  public String getExtraSql(HttpServletRequest request, StringBuilder builder, MySqlDatabase db,UserContext user,String sql){
        // The incoming sql argument is not used; the returned statement is built entirely from the
        // props map.
        String Locationids=buildLocationFilter(request,user,db);
         Map<String,String> props=new HashMap<>();
        /*::::::::::::::::::Add The Filters :::::::::::::::::::::::::*/
               if(isNotBlank(Locationids)){
                  props.put("LocationID",Locationids);
               }if(!user.hasAccessId(244)){
                  props.put("UserID",user.getUserId()+"");
               }props.put("orderby","1");
        /*:::::::::::::::::: End Filters ::::::::::::::::::::::::::::*/  
     return "SELECT "+SqlQueries.buildProformaAmountQuery(false,false,props);
  } 

  @Override
  public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceViewItems_Pro_Query";
     }
 }
