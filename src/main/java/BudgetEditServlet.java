/*
 * Shows and saves an edit form for one budget record and its line items. For rpMode 4 or 5 it
 * reads the posted header fields and a newline-packed item list, checks location ownership, then
 * in one transaction updates `company_budget`, deletes every `company_budgetitem` row for the
 * budget and inserts the posted rows again. For any mode other than 1 to 5 it loads the record and
 * renders the form with four item tables, one per type code (2 sales, 1 receipts, 3 payment
 * vouchers, 0 expenses). It also embeds a script that keeps these tables and the readonly target
 * totals in step and packs the rows into hidden fields before submit. The save branch depends on
 * that script's row layout and four-line packing.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Budget Edit
 */
@WebServlet(name = "Fin_BudgetEdit", urlPatterns = {"/Fin_BudgetEdit", "/Fin_BudgetEdit.jsp"})
public class BudgetEditServlet extends BaseServlet {

   
   // Returns the fixed label used to identify this servlet.
   @Override
    public String getServletInfo() 
    {
        return "Servlet/Page Fin_BudgetEdit";
    }

    // Dispatches on rpMode. Every branch, including the empty ones, falls through to the single
    // renderResponse call at the end with whatever sbResponse holds.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase objMySqlDb, UserContext objUserContext)
{

// Page setup, followed by a module access check against ids 60 and 61. Both run before any mode is
// handled, so they apply to both viewing and saving.
renderPage(request,response,objUserContext,objMySqlDb);
 hasAnyModuleAccess(request,objUserContext,objMySqlDb,"60,61",true);
String scriptName=this.getScriptName(request);
StringBuilder sbResponse = new StringBuilder();
String sarrItemsData[];

QueryResult rsData=null;
QueryResult rsItemList=null;

String sqlstr = "";
 String currentLocationId="0";
// rpMode decides the branch below.
int rpMode = this.getIntParam(request,"rpMode");

// Key/value pairs for writeDataEntryForm. rpMode 5 makes the rendered form post back into the save
// branch. The two hooks name the resetform and Validate functions defined in the script emitted
// further down, so renaming those functions means changing these strings too.
String[] FE={"rpMode","5"
,"onpostformreset","pU.ps."+scriptName+".resetform"
,"validator","pU.ps."+scriptName+".Validate"
};

// Modes 1 to 3 produce an empty body. Modes 4 and 5 save. Every other value renders the edit form.
switch (rpMode)
{
case 1:
case 2:
case 3:
break;
case 4:
case 5:
     
try
 {

// Checked before any field is read, and paired with logSubmission inside the transaction below.
checkResubmission(request,objMySqlDb,objUserContext);

// Location chosen on the form. It is used only when the user holds access id 60.
currentLocationId=buildLocationFilter(request,objUserContext,objMySqlDb,"60");
String BudgetID=this.getParam(request,"BudgetID");
String Description=this.getParam(request,"Description");
// Currency is always stored as 0 here. No currency field is read from the request.
String Currency=0+"";


    // Targets come from the readonly summary fields, which the client script keeps as running
    // totals. The server stores them as posted and does not sum the items itself.
    String TargetSales = this.getAbsDoubleValue(request, "TargetSales") + "";
String TargetIncome=this.getAbsDoubleValue(request,"TargetIncome") + "";
String TargetExpense=this.getAbsDoubleValue(request,"TargetExpense") + "";
String TargetPVoucher=this.getAbsDoubleValue(request,"TargetPVoucher") + "";

              
String startDate3=this.getParam(request,"startDate");
String stopDate3=this.getParam(request,"stopDate");

// Posted as 1 or 0 by the checkbox rendered in the default branch.
int ShowDashBaord=this.getAbsIntValue(request,"ShowDashBaord") ;


// Items carries a count from the client (row count minus one), but it is only tested for blank.
// The real item count comes from splitting ItemsData.
String ItemsLength=this.getParam(request,"Items");
String ItemsData=this.getParamText(request,"ItemsData");
ItemsData=trimString(ItemsData);


// Each failed check throws a plain Exception. The catch below turns its message into the user
// error, and nothing has been written to the database yet.
if (isBlank(BudgetID))
{
throw new Exception(translateLabel(objUserContext,"Budget")+" "+translateLabel(objUserContext,"Number")+" "+translateLabel(objUserContext,"not provided"));
}
if (isBlank(Description))
{
throw new Exception(translateLabel(objUserContext,"Description")+" "+translateLabel(objUserContext,"not provided"));
}

if (isBlank(ItemsLength))
{
throw new Exception(translateLabel(objUserContext,"Budget")+" "+translateLabel(objUserContext,"contains")+" "+translateLabel(objUserContext,"no item"));
}


// ItemsData holds four lines per item: type, category id, subcategory id, amount. For example, two
// items give "2\n0\n0\n500\n1\n4\n9\n200", which splits into 8 lines, so len/4 = 2 slots in each
// array.
sarrItemsData=splitString("\n",ItemsData);
int len=lengthOf(sarrItemsData);
//get the lenght and assign it to the respective variables

String BI_Type[] = new String[len/4];
int BI_CategoryId[] = new int[len/4];
int BI_SubCategoryId[] = new int[len/4];
double BI_Amount[] = new double[len/4];


// counterr starts at -1 and is incremented before use, so the first group of four lands at index
// 0. The loop index i steps by 4 through the lines.
int counterr =-1;
for(int i=0;i<len;i+=4)
{
	counterr++;
BI_Type[counterr]=htmlEscape(sarrItemsData[i]);
// The ids and the amount are parsed after escaping, so a non-numeric value goes through the safe
// parser rather than being stored as text.
BI_CategoryId[counterr]=parseIntSafe(htmlEscape(sarrItemsData[i+1]));
BI_SubCategoryId[counterr]=parseIntSafe(htmlEscape(sarrItemsData[i+2]));
BI_Amount[counterr]=parseDoubleSafe(htmlEscape(sarrItemsData[i+3]));
}



// Users without access id 60 may only save a budget that already belongs to their own location.
// Otherwise the save stops with "Record not found" before the transaction begins.
if(!objUserContext.hasAccessId(60))
{
QueryResult rsOwner=objMySqlDb.executeQuery("SELECT `ID` FROM `company_budget` where `ID`='"+escapeSqlString(BudgetID)+"' and `LocationID`='"+objUserContext.getLocationId()+"'");
boolean owned=rsOwner.next();
rsOwner.close();
if(!owned) throw new Exception(translateLabel(objUserContext,"Record")+" "+translateLabel(objUserContext,"not found"));
}

// The header update, the item delete, every item insert and logSubmission all run inside this one
// transaction, ended by commit below.
objMySqlDb.begin();




 // Each SET fragment ends with a comma. The location fragment is appended next, and the last
 // trailing comma is stripped before the WHERE clause.
 sqlstr =
"update  `company_budget` set" 
 +"`Description`= '"+escapeSqlString(Description)+"', "
+"`Currency`= '"+Currency+"', "
+"`ShowDashBaord`= '"+ShowDashBaord+"', "
+"`StartDate`= '" + escapeSqlString(startDate3) + "'," 
+"`StopDate`= '" + escapeSqlString(stopDate3) + "', "
+"`TargetSales`= '"+TargetSales+"',"
+"`TargetIncome`= '"+TargetIncome+"',"
+"`TargetPVoucher`= '"+TargetPVoucher+"',"
+"`TargetExpense`= '"+TargetExpense+"', ";

 //if the user is authorized to view locations, allow updating of location

if(objUserContext.hasAccessId(60))
 {
  // With access 60, a chosen location sets Type 1 and that LocationID. A blank choice sets Type 0
  // and LocationID 0.
  if(isNotBlank(currentLocationId))sqlstr +=  "`Type`=1, `LocationID`="+ currentLocationId+",";
  else sqlstr +=" `Type`=0, `LocationID`="+ 0+",";
 }
 else
 {
   // Without access 60, LocationID is rewritten to the user's own location, which the ownership
   // check above has already confirmed.
   sqlstr += " `LocationID`='"+ objUserContext.getLocationId()+"' ,";//keep the user's own location
 }

// Removes the comma left by whichever location fragment was appended, so the statement reads "...
// `LocationID`=7 where ...".
sqlstr=removeTrailingChar(sqlstr,',');
sqlstr +=" where `ID`='"+ escapeSqlString(BudgetID)+"' ";



objMySqlDb.executeUpdate(sqlstr);

             
      // Items are replaced wholesale. Any row missing from the posted list is lost, so the client
      // must send every row of all four tables, which Validate does.
      sqlstr ="delete from `company_budgetitem` where `BID`='"+escapeSqlString(BudgetID)+"'";
       objMySqlDb.executeUpdate(sqlstr);

 
//for detail save
int q = lengthOf(BI_Type);

// One INSERT per parsed item, in the order the rows appeared in the tables.
for(int i=0;i<q;i++)
{

// Amount and the two ids are already numbers, so only BudgetID and Type go through escaping.
sqlstr ="INSERT INTO `company_budgetitem` "
+"(`ID` ,`BID` ,`Type` ,`Amount` ,`CategoryID` ,`SubCategoryID` )"
+"VALUES (null , '"+escapeSqlString(BudgetID)+"', '"+escapeSqlString(BI_Type[i])+"', '"+BI_Amount[i]+"', '"+BI_CategoryId[i]+"', '"+BI_SubCategoryId[i]+"')";

objMySqlDb.executeUpdate(sqlstr);

}



// Recorded inside the transaction, so it is committed or discarded together with the data.
logSubmission(request,objMySqlDb,objUserContext);//log that the form is submitted


//if error encountered, throw the database error
 if (!objMySqlDb.commit()) {throwError(objMySqlDb.getLastError());}

// Runs only after a successful commit, so the activity log and success notice never describe a
// rolled-back save.
logActivity(request,objUserContext,objMySqlDb,translate2(objUserContext,"Updated")+" "+translate2(objUserContext,"Budget")+" "+translate2(objUserContext,"with")+" ID:"+BudgetID);
objUserContext.setNotice(translateLabel(objUserContext,"Budget")+" ID: "+BudgetID+"  "+translateLabel(objUserContext,"updated"));



}
catch(SQLException see)
{
logSqlError(objMySqlDb.getLastError(),see,objUserContext, this.getServletName());

}
 catch (Exception e)
 {    
// Validation failures and commit errors reach the user through this message.
objUserContext.setError(e.getMessage());
 }

// Appended whether the save succeeded or failed, so the reply always carries the current notice or
// error.
appendReply(sbResponse,objUserContext,null);

break;
default :

// The record id for the form comes from the ID parameter.
String strPageToken = getSanitizedParam(request, "ID");

sqlstr="SELECT *  FROM `company_budget` where `ID`='"+strPageToken+"'  ";

// Without access id 60, only budgets at the user's own location are found.
if(!objUserContext.hasAccessId(60))
{
sqlstr+=" and `LocationID`='"+objUserContext.getLocationId()+"'";
}



rsData = objMySqlDb.executeQuery(sqlstr);

 // Moves to the first row. The ID check below then decides whether a record was found.
 rsData.next();



// A null ID means no matching budget. The error message is written and the response finished.
if(isNullObject(rsData.getString("ID")))
{
objUserContext.setError(translateLabel(objUserContext,"Record")+" "+translateLabel(objUserContext,"not found"))  ;
appendMessages(sbResponse,objUserContext);
rsData.close();
finishResponse(response,sbResponse);
}


// Opens the form with the FE settings, so submit goes to rpMode 5 and runs the Validate hook.
writeDataEntryForm(sbResponse,objUserContext,scriptName,FE);

// Read-only on screen but posted back as BudgetID, which the save branch requires.
renderReadonlyInput(sbResponse,objUserContext,"BudgetID", rsData.getString("ID"), translateLabel(objUserContext,"Budget")+" ID");
// Location choice, limited by access id 60. Its value becomes the currentLocationId read on save.
renderLocationSelect(sbResponse,objUserContext,rsData.getString("LocationID"),"60","");
    renderRequiredTextInput(sbResponse, objUserContext, "Description", rsData.getString("Description"), translateLabel(objUserContext, "Description"), 100);

renderDateRange(sbResponse,objUserContext,"","startDate",rsData.getString("StartDate"),"stopDate",rsData.getString("StopDate"),"",true,false);

// Checked when the stored value is 1. Posts 1 when ticked and 0 otherwise.
renderCheckboxWithScript(sbResponse, objUserContext, "ShowDashBaord", "1", "0", rsData.getInt("ShowDashBaord")==1, "Show on DashBaord for all privileged "+objUserContext.getUserLabel(), null,new String[]{});

// Both hidden fields start empty. Validate fills them from the item tables just before submit.
renderHiddenField(sbResponse, objUserContext, "Items", "", new String[]{"id",scriptName+"Items"});
renderHiddenField(sbResponse, objUserContext, "ItemsData", "", new String[]{"id",scriptName+"ItemsData"});


// Left column holds the item editor. Its values are read by id in the script, not posted directly.
appendString(sbResponse,"    <hr class=\"clear\" width=\"100%\" /><div  class=\"col-sm-6\">      \t<h3 class=\"name underline\">"+translateLabel(objUserContext,"Add a Budget Item")+"</h3>");
// Option values are the item type codes used throughout the page. Choosing 2 hides the category
// block, because sales items are stored with category and subcategory 0.
writeFormGroupField(sbResponse,objUserContext,translateLabel(objUserContext,"Type"),"<select class=\"form-control\"  id=\""+scriptName+"Type\" onchange=\"if(this.value==2) $('#"+scriptName+"categorydiv').hide();else $('#"+scriptName+"categorydiv').show(); \">"
+"<option value=\"\" >"+translateLabel(objUserContext,"Select")+"</option>"
+"<option value=\"2\" >"+translateLabel(objUserContext,"Sales Made")+"("+translateLabel(objUserContext,objUserContext.getInvoiceLabel())+")</option>"
+"<option value=\"1\" >"+translateLabel(objUserContext,"Payments Received")+"("+translateLabel(objUserContext,"Receipts")+")</option>"
+"<option value=\"3\" >"+translateLabel(objUserContext,"Payouts Made")+"("+translateLabel(objUserContext,"Payment Voucher")+")</option>"
+"<option value=\"0\" >"+translateLabel(objUserContext,"Funds")+" "+translateLabel(objUserContext,"Spent")+" ("+translateLabel(objUserContext,"Expenses")+")</option>"
+"    </select>");
// Wrapping the fund picker in this div is what lets the type select and editcartitem hide category
// choice for sales items.
appendString(sbResponse,"<div id=\""+scriptName+"categorydiv\">");
writeFundPicker(sbResponse,objUserContext,objMySqlDb,scriptName,translateLabel(objUserContext,"Fund"),"","",false);
appendString(sbResponse,"</div>");
writeDatalistFormGroup(sbResponse,objUserContext,"Amount","",objUserContext.getCurrencyHtmlEntity(),translateLabel(objUserContext,"Amount"), false,scriptName,new String[]{"id",scriptName+"Amount"});





  // ADD ITEM calls addtocart. It appends a row to the table for the chosen type, adds the amount
  // to that type's target, clears the editor and renumbers the table.
  appendString(sbResponse,"<div  ><input type=\"button\" class=\"btn btn-primary pull-right\" onclick=\"pU.ps."+scriptName+".addtocart()\"   value=\""+translateLabel(objUserContext,"ADD ITEM")+"\"    />"
  +"</div>"
  +"</div>"
  +"<div  class=\"col-sm-6\">"
  +"<h3 class=\"name underline\">"+translateLabel(objUserContext,"Budget")+" "+translateLabel(objUserContext,"Summary")+"</h3>"
  );
 
  

 
// Targets are readonly and start from the stored values with two decimals. The script changes them
// by adding and subtracting item amounts, and the save branch stores them as posted.
writeDatalistFormGroup(sbResponse, objUserContext, "TargetSales", formatNumber(rsData.getDouble("TargetSales"),2) + "", objUserContext.getCurrencyHtmlEntity(), translateLabel(objUserContext, "Target") + " " + translateLabel(objUserContext, "Sales"), true, scriptName, new String[]{"id",scriptName+"TargetSales","readonly","readonly"});
writeDatalistFormGroup(sbResponse, objUserContext, "TargetIncome", formatNumber(rsData.getDouble("TargetIncome"),2) + "", objUserContext.getCurrencyHtmlEntity(), translateLabel(objUserContext, "Target") + " " + translateLabel(objUserContext, "Income"), true, scriptName, new String[]{"id",scriptName+"TargetIncome","readonly","readonly"});
writeDatalistFormGroup(sbResponse, objUserContext, "TargetPVoucher", formatNumber(rsData.getDouble("TargetPVoucher"),2) + "", objUserContext.getCurrencyHtmlEntity(), translateLabel(objUserContext, "Target") + " " + translateLabel(objUserContext, "Payment-Vouchers"), true, scriptName, new String[]{"id",scriptName+"TargetPVoucher","readonly","readonly"});//readonly
writeDatalistFormGroup(sbResponse, objUserContext, "TargetExpense", formatNumber(rsData.getDouble("TargetExpense"),2) + "", objUserContext.getCurrencyHtmlEntity(), translateLabel(objUserContext, "Target") + " " + translateLabel(objUserContext, "Expenditures"), true, scriptName, new String[]{"id",scriptName+"TargetExpense","readonly","readonly"});//readonly 
  
                
// BudgetItemsHolders wraps all four tables. Validate collects every tr.item inside it.
appendString(sbResponse,"</div>    <hr class=\"clear\" width=\"100%\" /><div  class=\"scrolldiv\" id=\""+scriptName+"BudgetItemsHolders\">"
+"    <h3 class=\"name underline\">"+translateLabel(objUserContext,"TARGET")+" "+translateLabel(objUserContext,"SALES")+"</h3>"
+"     <table  class=\"table table-condensed table-striped\"  id=\""+scriptName+"SalesBudgetItems\"   >"
+"     \t<tbody>"        
+"<tr>"
+"<th>"+translateLabel(objUserContext,"S/N")+"</th>"
+"<th>"+translateLabel(objUserContext,"Category")+"</th>"
+"<th>"+translateLabel(objUserContext,"Sub Category")+"</th>  "
+"<th>"+translateLabel(objUserContext,"Amount")+"</th>"
+"<th colspan=\"2\"></th>"
+"</tr>");



// One query per type code, each scoped to this budget's ID. This query takes Type 2, the sales
// items.
rsItemList=objMySqlDb.executeQuery("SELECT "+SqlQueries.buildCompanyBudgetItemSelect()+" and `BID`='"+ rsData.getString("ID")+"'  and  `Type`=2 " );
// tmpcounter is the S/N and part of each row id. SelItem alternates row styles.
int tmpcounter=0;
int SelItem = 0;
String[] rowcss = {"odd","even"};
//company_budgetitem
while(rsItemList.next())
{


// Toggles before use, so row 1 gets rowcss[1] = "even" and row 2 gets rowcss[0] = "odd".
SelItem = (SelItem==1)?0:1;



tmpcounter ++;

// Cell order is relied on by the script: index 3 amount, 6 type, 7 category id, 8 subcategory id.
// The row id item_<n>_<type> lets edit and delete find the row, and the _s<SubCategoryID> class
// drives addtocart's duplicate check within a table.
appendString(sbResponse,"<tr class=\"item   "+rowcss[  SelItem]+"\" id=\""+scriptName+"item_"+tmpcounter+"_2\">"
+"<td>"+tmpcounter+"</td>"
+"<td>"+rsItemList.getString("Category")+"</td>"
+"<td>"+ rsItemList.getString("SubCategory")+"</td>"
+"<td>"+formatDouble(rsItemList.getDouble("Amount"))+"</td>"
+"<td><a onclick=\"pU.ps."+scriptName+".editcartitem( "+tmpcounter+",2)\"><i class=\"taskicon  fa fa-pencil \"  /></a></td>"
+"<td><a onclick=\"pU.ps."+scriptName+".deletecartitem( "+tmpcounter+",2)\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
+"<td class=\"hide\">"+ rsItemList.getString("Type")+"</td>"
+"<td class=\"hide\">"+ rsItemList.getString("CategoryID")+"</td>"
+"<td class=\"hide _s"+ rsItemList.getString("SubCategoryID")+"\">"+ rsItemList.getString("SubCategoryID")+"</td>"
+"</tr>"
);

}

// Closed before the next query reuses the same variable.
rsItemList.close();


appendString(sbResponse,"\t\t \n</tbody></table>    <hr class=\"clear\" width=\"100%\" />    <h3 class=\"name underline\">"+translateLabel(objUserContext,"TARGET")+" "+translateLabel(objUserContext,"PAYMENT-RECEIPTS")+"</h3>"
+"     <table  class=\"table table-condensed table-striped\"  id=\""+scriptName+"IncomeBudgetItems\"   >"
+"     \t<tbody>"        
+"<tr>"
+"<th>"+translateLabel(objUserContext,"S/N")+"</th>"
+"<th>"+translateLabel(objUserContext,"Category")+"</th>"
+"<th>"+translateLabel(objUserContext,"Sub Category")+"</th>  "
+"<th>"+translateLabel(objUserContext,"Amount")+"</th>"
+"<th colspan=\"2\"></th>"
+"</tr>");

// Receipts, type 1. incCount is reset for each table, so S/N and row ids restart at 1 per type,
// and the type suffix keeps ids distinct across tables.
rsItemList=objMySqlDb.executeQuery("SELECT "+SqlQueries.buildCompanyBudgetItemSelect()+" and `BID`='"+ rsData.getString("ID")+"'  and  `Type`=1 " );
int incCount=0;
SelItem = 0;
//company_budgetitem
while(rsItemList.next())
{


SelItem = (SelItem==1)?0:1;



incCount++;
appendString(sbResponse,"<tr class=\"item   "+rowcss[  SelItem]+"\" id=\""+scriptName+"item_"+incCount+"_1\">"
+"<td>"+incCount+"</td>"
+"<td>"+rsItemList.getString("Category")+"</td>"
+"<td>"+ rsItemList.getString("SubCategory")+"</td>"
+"<td>"+formatDouble(rsItemList.getDouble("Amount"))+"</td>"
+"<td><a onclick=\"pU.ps."+scriptName+".editcartitem( "+incCount+",1)\"><i class=\"taskicon  fa fa-pencil \"  /></a></td>"
+"<td><a onclick=\"pU.ps."+scriptName+".deletecartitem( "+incCount+",1)\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
+"<td class=\"hide\">"+ rsItemList.getString("Type")+"</td>"
+"<td class=\"hide\">"+ rsItemList.getString("CategoryID")+"</td>"
+"<td class=\"hide _s"+ rsItemList.getString("SubCategoryID")+"\">"+ rsItemList.getString("SubCategoryID")+"</td>"
+"</tr>"
);

}

rsItemList.close();

appendString(sbResponse,"\t\t \n</tbody></table>    <hr class=\"clear\" width=\"100%\" />    <h3 class=\"name underline\">"+translateLabel(objUserContext,"TARGET")+" "+translateLabel(objUserContext,"PAYMENT-VOUCHERS")+"</h3>"
+"     <table  class=\"table table-condensed table-striped\"  id=\""+scriptName+"PVoucherBudgetItems\"   >"
+"     \t<tbody>"        
+"<tr>"
+"<th>"+translateLabel(objUserContext,"S/N")+"</th>"
+"<th>"+translateLabel(objUserContext,"Category")+"</th>"
+"<th>"+translateLabel(objUserContext,"Sub Category")+"</th>  "
+"<th>"+translateLabel(objUserContext,"Amount")+"</th>"
+"<th colspan=\"2\"></th>"
+"</tr>");

// Payment vouchers, type 3, built with the same cell layout.
rsItemList=objMySqlDb.executeQuery("SELECT "+SqlQueries.buildCompanyBudgetItemSelect()+" and `BID`='"+ rsData.getString("ID")+"'  and  `Type`=3 " );
incCount=0;
SelItem = 0;
//company_budgetitem
while(rsItemList.next())
{


SelItem = (SelItem==1)?0:1;



incCount++;
appendString(sbResponse,"<tr class=\"item   "+rowcss[  SelItem]+"\" id=\""+scriptName+"item_"+incCount+"_3\">"
+"<td>"+incCount+"</td>"
+"<td>"+rsItemList.getString("Category")+"</td>"
+"<td>"+ rsItemList.getString("SubCategory")+"</td>"
+"<td>"+formatDouble(rsItemList.getDouble("Amount"))+"</td>"
+"<td><a onclick=\"pU.ps."+scriptName+".editcartitem( "+incCount+",3)\"><i class=\"taskicon  fa fa-pencil \"  /></a></td>"
+"<td><a onclick=\"pU.ps."+scriptName+".deletecartitem( "+incCount+",3)\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
+"<td class=\"hide\">"+ rsItemList.getString("Type")+"</td>"
+"<td class=\"hide\">"+ rsItemList.getString("CategoryID")+"</td>"
+"<td class=\"hide _s"+ rsItemList.getString("SubCategoryID")+"\">"+ rsItemList.getString("SubCategoryID")+"</td>"
+"</tr>"
);

}

rsItemList.close();



appendString(sbResponse,"\t\t \n</tbody></table><hr class=\"clear\" width=\"100%\" />   \n    <h3 class=\"name underline\">"+translateLabel(objUserContext,"TARGET")+" "+translateLabel(objUserContext,"EXPENDITURES")+"</h3>"
+"     <table  class=\"table table-condensed table-striped\"  id=\""+scriptName+"ExpenseBudgetItems\"  >"

+"     \t<tbody>"    
    +"<tr>"
+"<th>"+translateLabel(objUserContext,"S/N")+"</th>"
+"<th>"+translateLabel(objUserContext,"Category")+"</th>"
+"<th>"+translateLabel(objUserContext,"SubCategory")+"</th>  "
+"<th>"+translateLabel(objUserContext,"Amount")+"</th>"
+"<th colspan=\"2\"></th>"
+"</tr>");

// Expenses, type 0.
rsItemList=objMySqlDb.executeQuery("SELECT "+SqlQueries.buildCompanyBudgetItemSelect()+" and `BID`='"+ rsData.getString("ID")+"'  and  `Type`=0 " );
incCount=0;
SelItem = 0;
//company_budgetitem
while(rsItemList.next())
{


SelItem = (SelItem==1)?0:1;



incCount++;
// The extra newline text between cells does not shift the indexes the script uses, because jQuery
// children() returns only element nodes.
appendString(sbResponse,"<tr class=\"item   "+rowcss[  SelItem]+"\" id=\""+scriptName+"item_"+incCount+"_0\">"
+"<td>"+incCount+"</td>"        
+"      \n"
+"<td>"+rsItemList.getString("Category")+"</td>"
+"<td>"+ rsItemList.getString("SubCategory")+"</td>"
+"      \n"
+"<td>"+formatDouble(rsItemList.getDouble("Amount"))+"</td>"
+"<td><a onclick=\"pU.ps."+scriptName+".editcartitem("+incCount+",0)\"><i class=\"taskicon  fa fa-pencil \"  /></a></td>"
+"<td><a onclick=\"pU.ps."+scriptName+".deletecartitem("+incCount+",0)\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
+"<td class=\"hide\">"+ rsItemList.getString("Type")+"</td>"
+"<td class=\"hide\">"+ rsItemList.getString("CategoryID")+"</td>"
+"<td class=\"hide _s"+ rsItemList.getString("SubCategoryID")+"\">"+ rsItemList.getString("SubCategoryID")+"</td>"
+"</tr>"
);

}

// Last item query closed. rsData stays open until the script is built.
rsItemList.close();

// Closes BudgetItemsHolders.
appendString(sbResponse,"</tbody></table></div>");

// Validate packs each row's cells 6, 7, 8 and the filtered amount as four lines, with items joined
// by newlines, matching the server split by four. editcartitem loads a row into the editor,
// reloads the subcategory list for its category, then deletes the row, so the item returns only
// when it is added again. deletecartitem subtracts the row amount from its type's target before
// removing the row and renumbering. For sales, addtocart forces subcategory 0, so the duplicate
// check allows only one sales row per table.
appendString(sbResponse,"<script type=\"text/javascript\"> pU.ps."+scriptName+".Validate=function()\n"
+"{\n"
+"\tif ($$$('"+scriptName+"Description')==\"\" ) {alert('"+translateLabel(objUserContext,"Enter Description")+"');return false;}\n"

+"      var items=$(\"tr.item\",$(\"#"+scriptName+"BudgetItemsHolders\"));\n"
+"  \tvar len=items.length;\n"
+"\tvar itemsdata=\"\";\n"
+"\tvar i=1;\n"
+"\t\t\n"
+"\tfor(i=0;i<len;i++)\n"
+"\t{\n"
+"\t\tvar sitem=$(items[i]).children();\n"
+"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
+"\t\titemsdata+=\"\" + sitem[6].innerHTML+\"\\n\";//type\n"
+"\t\titemsdata+=\"\" + sitem[7].innerHTML +\"\\n\";//categoryid\n"
+"\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";//subcategoryid\n"
+"\t    itemsdata+=\"\" + filter(sitem[3].innerHTML)+ \"\";//amount\n"
+"\t} \n"
+"$$('"+scriptName+"Items').value=(len-1);"
+"$$('"+scriptName+"ItemsData').value=itemsdata;"
+"if(itemsdata=='') {alert('"+translateLabel(objUserContext,"no item is in the budget")+"'); return false;}"
+" return true;"
+"}\n"

+" pU.ps."+scriptName+".addtocart=function()\n"
+"{\n"
+"\t//confirm service selected and price entered\n"
+"\tif ($$$('"+scriptName+"Type')==\"\") {alert('"+translateLabel(objUserContext,"Select The Type")+"'); return;}\n"
+"    var  type=$$$('"+scriptName+"Type')*1;\n"
+"var CategoryID=$$$('"+scriptName+"CategoryID');"
+"var SubCategoryID=$$$('"+scriptName+"SubCategoryID');"
+"var Category='Others';"
+"var SubCategory='Others';"
+"   if (type==2){"
+"          CategoryID='0';"
+"          SubCategoryID='0';"
+"      }"
+"      else {"
+"\tif (CategoryID==\"\") {alert('"+translateLabel(objUserContext,"Select Category")+"'); return;}\n"

+"      if (SubCategoryID==\"\") {alert('"+translateLabel(objUserContext,"Select SubCategory")+"'); return;}\n"

+"          Category=getcombolabel($$('"+scriptName+"CategoryID'));"
+"          SubCategory=getcombolabel($$('"+scriptName+"SubCategoryID'));"
+"      }"
+"\tif ($$$('"+scriptName+"Amount')==\"\"  || $$$('"+scriptName+"Amount')==\"0\") {alert('"+translateLabel(objUserContext,"Enter the target amount")+"'); return;}\n"
+"      var holder='';\n"
+"\tif(type==1) holder='"+scriptName+"IncomeBudgetItems';\n"
+"\telse if(type==2) holder='"+scriptName+"SalesBudgetItems';\n"
+"\telse if(type==3) holder='"+scriptName+"PVoucherBudgetItems';\n"
+"      else holder='"+scriptName+"ExpenseBudgetItems';\n"
+"//check if subcategory is in list already\n"
+"if(  $(\"td._s\"+SubCategoryID,$(\"#\"+holder)).length>0)\n"
+"{\n"
+" var lis='';\n"
+"if(type==1) lis=\"Payment-Receipts\";\n"
+"else if(type==2) lis=\"Sales\";\n"
+"else if(type==3) lis=\"Payment-Vouchers\";\n"
+"else lis=\"Expenditure\";\n"
+"alert('"+translateLabel(objUserContext,"The specified SubCategory already exist")+" "+translateLabel(objUserContext,"in the")+" '+lis+' "+translateLabel(objUserContext,"budget list")+". "+translateLabel(objUserContext,"Edit it instead")+"');\n"
+"$(\"td._s\"+SubCategoryID,$(\"#\"+holder)).parent().addClass('highlighted');\n"
+"return false;\n"
+"}\n"
+"\t//get number of children in SaleItems\n"
+"var len=($(\"tr.item\",$(\"#\"+holder)).length+1)+\"\";\n"
+"var len2=len;\n"
+"//alert(len);\n"
+"\t\n"
+"\t//construct object\n"
+"var cartitem='<tr class=\"item\" id=\""+scriptName+"item_'+len+'_'+type+'\">';\n"
+"cartitem +='<td>'+len+'</td>';//S/N\n"
+"cartitem +='<td>'+Category+'</td>';\n"
+"cartitem +='<td>'+SubCategory+'</td>';\n"


+"cartitem +='<td>'+formatcomma(filter($$$('"+scriptName+"Amount')))+'</td>';\n"


+"cartitem +='<td><a onclick=\"pU.ps."+scriptName+".editcartitem('+len2+','+type+');return false;\"><i class=\"taskicon  fa fa-pencil \"  /></a></td>';\n"
+"cartitem +='<td><a onclick=\"pU.ps."+scriptName+".deletecartitem('+len2+','+type+');return false;\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
+"cartitem +='<td class=\"hide\">'+type+'</td>';\n"
+"cartitem +='<td class=\"hide\">'+CategoryID+'</td>';\n"
+"cartitem +='<td class=\"hide _s'+SubCategoryID+'\">'+SubCategoryID+'</td>';\n"
+"cartitem +='</tr>';\t\n"
+"\t$(\"#\"+holder).append(cartitem);\n"
+"\t    if(type==1)\t$$('"+scriptName+"TargetIncome').value= formatcomma(\n"
+"  \tfilter($$('"+scriptName+"TargetIncome').value) + filter($$$('"+scriptName+"Amount'))\n"
+"               );\n"
+"\t   else if(type==2)\t$$('"+scriptName+"TargetSales').value= formatcomma(\n"
+"  \tfilter($$('"+scriptName+"TargetSales').value) + filter($$$('"+scriptName+"Amount'))\n"
+"               );\n"
+"\t   else if(type==3)\t$$('"+scriptName+"TargetPVoucher').value= formatcomma(\n"
+"  \tfilter($$('"+scriptName+"TargetPVoucher').value) + filter($$$('"+scriptName+"Amount'))\n"
+"               );\n"
+"  else $$('"+scriptName+"TargetExpense').value= formatcomma(\n"
+"  \tfilter($$('"+scriptName+"TargetExpense').value) + filter($$$('"+scriptName+"Amount'))\n"
+"          );\n"
+"\tpU.ps."+scriptName+".resetCartform();\n"
+"\tpU.ps."+scriptName+".sortcartitem(type);\n"
+"}\n"
+" pU.ps."+scriptName+".editcartitem=function(id,type)\n"
+"{\n"
+"\t//alert('edit called');\n"
+"\t//get object\n"
+"\tobj=$(\"#"+scriptName+"item_\"+id+\"_\"+type).children('td');\n"
+"\t\n"
+"\t//fill item editor form\n"
+"\t$$('"+scriptName+"Type').value=obj[6].innerHTML;\n"
+"\t$$('"+scriptName+"CategoryID').value=obj[7].innerHTML;\t\n"
+"  if(type==2) $('#"+scriptName+"categorydiv').hide();else $('#"+scriptName+"categorydiv').show(); \n"
+"//since subcategroy control mite conatin different thing from last use\n"
+"pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&selected='+obj[8].innerHTML+'&CategoryID='+obj[7].innerHTML,'"+scriptName+"SubCategoryID');\n"
+"\t$$('"+scriptName+"Amount').value=filter(obj[3].innerHTML);\n"
+"\t$$('"+scriptName+"Amount').scrollIntoView();\n"
+"\t\n"
+"\t\n"
+"\t//delete item from table  and subtract value from amount\n"
+"\tpU.ps."+scriptName+".deletecartitem(id,type);\n"
+"\t}\n"
+" pU.ps."+scriptName+".diff=function()\n"
+"{\n"
+"var diff=filter($$('"+scriptName+"TargetIncome').value) - filter($$('"+scriptName+"TargetPVoucher').value) - filter($$('"+scriptName+"TargetExpense').value);\n"
+"$$('"+scriptName+"Difference').value=formatcomma(diff);\n"
+"if(diff >= 0) $('#"+scriptName+"Difference').removeClass('red').addClass('green');\n"
+"else $('#"+scriptName+"Difference').removeClass('green').addClass('red');\n"

+"}\n"
+" pU.ps."+scriptName+".deletecartitem=function(obj,type)\n"
+"{\n"
+"\t\n"
+"\tvar amm=$(\"#"+scriptName+"item_\"+obj+\"_\"+type).children()[3].innerHTML+\"\";\n"
+"\t\n"
+"  if(type==1)\t$$('"+scriptName+"TargetIncome').value= formatcomma(filter($$('"+scriptName+"TargetIncome').value) - filter(amm));\n"
+"  else if(type==2)\t$$('"+scriptName+"TargetSales').value= formatcomma(filter($$('"+scriptName+"TargetSales').value) - filter(amm));\n"
+"  else if(type==3)\t$$('"+scriptName+"TargetPVoucher').value= formatcomma(filter($$('"+scriptName+"TargetPVoucher').value) - filter(amm));\n"
+"  else $$('"+scriptName+"TargetExpense').value=formatcomma( filter($$('"+scriptName+"TargetExpense').value) - filter(amm));\n"
+"\t//delete item from table \n"
+"\t$(\"#"+scriptName+"item_\"+obj+\"_\"+type).remove();\n"
+"\t\n"
+"\tpU.ps."+scriptName+".sortcartitem(type);\n"
+"\t\n"
+"};\n"
+" pU.ps."+scriptName+".resetform=function()\n"
+"{\n"
+"\t//alert('called');\n"
+"\t$(\" .item\",$(\"#"+scriptName+"SalesBudgetItems\")).remove();\n"
+"\t$(\" .item\",$(\"#"+scriptName+"IncomeBudgetItems\")).remove();\n"
+"\t$(\" .item\",$(\"#"+scriptName+"ExpenseBudgetItems\")).remove();\n"
+"\t$(\" .item\",$(\"#"+scriptName+"PVoucherBudgetItems\")).remove();\n"
+"\t\n"
+"\t$('#"+scriptName+"TargetSales').val(\"0\");\n"
+"\t$('#"+scriptName+"TargetIncome').val(\"0\");\n"
+"\t$('#"+scriptName+"TargetExpense').val(\"0\");\n"
+"\t$('#"+scriptName+"TargetPVoucher').val(\"0\");\n"
+"\t\n"
+"\tpU.ps."+scriptName+".resetCartform();\n"
+"}\n"
+" pU.ps."+scriptName+".resetCartform=function()\n"
+"{\n"
+"\t$$('"+scriptName+"Type').value=\"\";\n"
+"\t$$('"+scriptName+"CategoryID').value=\"\";\t\n"
+"\t$$('"+scriptName+"SubCategoryID').value=\"\";\t\n"
+"\t$$('"+scriptName+"Amount').value=\"\";\t\n"
+"}\n"
+" pU.ps."+scriptName+".sortcartitem=function(type)\n"
+"{\n"
+"//get number of children in SaleItems\n"
+" var holder='';\n"
+"if(type==1) holder='"+scriptName+"IncomeBudgetItems';\n"
+"else if(type==2) holder='"+scriptName+"SalesBudgetItems';\n"
+"else if(type==3) holder='"+scriptName+"PVoucherBudgetItems';\n"
+"else holder='"+scriptName+"ExpenseBudgetItems';\n"
+" var obj=$(\"tr.item\",$(\"#\"+holder));\n"
+"\tvar len=obj.length;\n"
+"\tvar i=1;$j=0;\n"
+"\tfor(i=0;i<len;i++)\n"
+"\t{\n"
+"\t\t$(obj[i]).children()[0].innerHTML=(i+1);\n"
+"\t}\n"
+"}\n"
+"</script>"
  +"\t\t\t\t\t  \n"
   +"\t\t\t\t\t\t\n"

);









// Closed only after all four item queries, because each one read this record's ID.
rsData.close();



// Closing controls for the form opened by writeDataEntryForm.
writeDefaultFormControls(sbResponse,objUserContext,scriptName);
break;
}



// Single output point for every mode. The title and rpMode are passed along with whatever the
// branch appended.
renderResponse(request,response,objMySqlDb,objUserContext,translateLabel(objUserContext,"Edit")+" "+translateLabel(objUserContext,"Budget"),sbResponse,rpMode);
}

// Backslashes are doubled first, then single quotes are doubled, so O'Brien\ becomes O''Brien\\. A
// null input returns null, which string concatenation writes as the text null.
private static String escapeSqlString(String value)
{
if (value == null) return null;
return value.replace("\\", "\\\\").replace("'", "''");
}

}
