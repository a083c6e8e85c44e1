/*
 * Lets a user set daily, weekly and monthly sales targets per customer and lists every customer
 * that has them. A POST carrying AddTarget or updateTarget first writes the targets into
 * `customers`.`SalesTargets` as a "daily,weekly,monthly" string, filling in missing periods from
 * the ones given. The page then re-reads the table, so the listing already shows the write. Two
 * forms post the same fields: a visible adder with a customer picker, and a hidden editor that the
 * generated script fills from a clicked table row.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Target_Customer_Manage", urlPatterns = {"/Target_Customer_Manage", "/Target_Customer_Manage.jsp"})
public class TargetCustomerManageServlet extends BankedCashServlet{

	 @Override
	 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
		 renderPage(request,response,ctx,db);
	 	
		 hasModuleAccess(request,ctx,db,"114",true);
		 String scriptName=getScriptName(request);

		 QueryResult rs;
		 StringBuilder sb=new StringBuilder();


		 getIntParam(request, "rpMode");
			 
		 
		 // Both forms reach this single branch, so adding and editing are the same overwrite of
		 // the customer's SalesTargets value.
		 if(isNotNullString(getParamString(request,"AddTarget"))||isNotNullString(getParamString(request,"updateTarget"))){
					try {
						// This runs before anything is written, so an exception from it skips the
						// update and lands in the catch blocks below.
						checkResubmission(request,db,ctx);
						String MID=getSanitizedParam(request,"MID");
						int Daily=getAbsIntParam(request, "Daily");
						int Weekly=getAbsIntParam(request, "Weekly");
						int Monthly=getAbsIntParam(request, "Monthly");
						// Missing periods are derived in this order, with integer division, so
						// later steps can use earlier results. Weekly=70 alone gives Daily=10 and
						// then Monthly=280. Monthly=60 alone gives Daily=2 (60/28) and Weekly=14,
						// while Monthly stays 60.
						if(Daily==0&&Weekly>0){
							Daily=Weekly/7;
						}
						if(Daily==0&&Monthly>0){
							Daily=Monthly/28;
						}
						// Weekly is derived only after Daily may have been filled, and Monthly
						// only after Weekly; Daily=5 alone yields 5,35,140.
						if(Weekly==0&&Daily>0){
							Weekly=Daily*7;
						}
						if(Monthly==0&&Weekly>0){
							Monthly=Weekly*4;
						}
						String targets=Daily+","+Weekly+","+Monthly;
						// With all three at zero the column is set to an empty string, and the
						// listing query below skips empty values, so the customer drops out of the
						// table.
						if(Daily==0&&Weekly==0&&Monthly==0){
							targets="";
						}
						db.executeUpdate("UPDATE `customers` SET  `SalesTargets` = '"+targets+"'"+"  WHERE `ID` ='"+MID+"'");
						 
						logActivity(request,ctx,db,translate2(ctx,"updated")+" "+translate2(ctx,"sales")+" "+translate2(ctx,"target")+" "+translate2(ctx,"for")+" "+translate2(ctx,ctx.getCustomerLabel())+"-ID:"+MID+"");
						ctx.setNotice("Sales target for "+ctx.getCustomerLabel()+" with ID: "+MID+"  updated");
						
					} catch (SQLException e) {
						// SQL failures are logged together with the last executed query; any other
						// exception's message is shown to the user as an error.
						logSqlError(db.getLastQuery(), e,ctx,getServletName());
					}catch (Exception e) {
						ctx.setError(e.getMessage());
					}
			} 
				
				
					appendString(sb,"<div class=\"scrolldiv table-responsive\" id=\""+scriptName+"datadiv\">"+( "      \n" +
							"<table  class=\"advtablesorter table table-condensed table-striped table-hover\">"
				+"       <thead>"+"<tr>"));
				     
					appendString(sb,"<th>ID</th>");
				    appendString(sb,"<th>"+ctx.getContactNameLabel()+"</th>");
				    appendString(sb,"<th>"+ctx.getCompanyNameLabel()+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Daily Target")+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Weekly Target")+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Monthly Target")+"</th>");
				    appendString(sb,"<th class=\"hideonprint\" scope=\"col\"   ></th>");
				    appendString(sb,"</tr>"+"</thead>");//thead column headers
				    appendString(sb,"<tbody>"); 
					 

					// Only customers with a non-empty SalesTargets string are listed, so each row
					// read below is expected to hold three comma-separated values.
					String sq=" SELECT `ID`,`Title`,`FirstName`,`LastName`,`CompanyName`,`SalesTargets` FROM `customers` where `SalesTargets` is not null and `SalesTargets`!='' ";
						rs=db.executeQuery(sq);
						
					 
					
					boolean striped=false;
					int i=0;
					while(rs.next()){
						 i++;
						 if(striped){
								striped=false;
							}else{
								striped=true;
							}//end if/else
						    // Index 0 is daily, 1 weekly and 2 monthly, the same order the update
						    // branch writes.
						    String[] row=rs.getString("SalesTargets").split(",");//Daily,Weekly,Monthly
							appendString(sb,"<tr><td>"+rs.getString("ID")+"</td>");
						    appendString(sb,"<td>"+rs.getString("Title")+" "+rs.getString("FirstName")+" "+rs.getString("LastName")+"</td>");
						    appendString(sb,"<td>"+rs.getString("CompanyName")+"</td>");
						    appendString(sb,"<td>"+formatAmount(row[0])+"</td>");
						    appendString(sb,"<td>"+formatAmount(row[1])+"</td>");
						    appendString(sb,"<td>"+formatAmount(row[2])+"</td>");
						    // The edit script reads cells by position, so this column order must
						    // stay in step with the indexes the script uses: ID, contact name,
						    // company, daily, weekly, monthly.
						    appendString(sb,"<td class=\"hideonprint link\"  onclick=\""+scriptName+"Target_edit(this)\"><i class=\"taskicon fa fa-pencil\"/> </td>");
						    
				
							appendString(sb,"</tr>");//end table row
						  
					}
					rs.close();
					// The adder form posts AddTarget and takes the customer from a picker; it
					// stays visible until the edit script hides it.
					appendString(sb,"</tbody></table>" +
							"      \n" +
							"</div>"+
							"<form  id=\""+scriptName+"Targeteadder\"  action=\"Target_Customer_Manage.jsp\" method=\"post\" class=\"dataentryform form-horizontal  hideonprint\" targetcontainer=\"1\">");
					writeHiddenTokens(sb,scriptName,ctx);
					appendString(sb,"<h3 class=\"right\">"+translateLabel(ctx,"Set")+" "+ctx.getCustomerLabel()+" "+translateLabel(ctx,"Target")+" :</h3>"+"<input name=\"AddTarget\" type=\"hidden\" value=\"1\" />");
					renderPopupPickerWithoutValue(sb, ctx,"customerpicker","MID",translateLabel(ctx,ctx.getCustomerLabel())+"-ID",new String[]{});
				    renderIntegerInput(sb,ctx,"Daily","",translateLabel(ctx,"Daily Target"));
				    renderIntegerInput(sb,ctx,"Weekly","",translateLabel(ctx,"Weekly Target"));
				    renderIntegerInput(sb,ctx,"Monthly","",translateLabel(ctx,"Monthly Target"));
				    
				    // The editor form starts with the hide class and posts updateTarget. Its MID
				    // field is read-only and is filled only by the edit script.
				    appendString(sb,"<p> <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Add\" /></p></form>"+
			 "<form  targetcontainer=\"1\" id=\""+scriptName+"Targeteditor\" action=\"Target_Customer_Manage.jsp\" method=\"post\" class=\"dataentryform form-horizontal hide hideonprint\">");
			writeHiddenTokens(sb,scriptName,ctx);
			appendString(sb,"<input name=\"updateTarget\" type=\"hidden\" value=\"1\" />"+"<h3 class=\"right\" id=\""+scriptName+"editheader\">"
					+""+translateLabel(ctx,"Edit Specified")+" "+ctx.getCustomerLabel()+" "+translateLabel(ctx,"Target")+"</h3>");
					renderReadonlyInput(sb,ctx,"MID","",translateLabel(ctx,"ID"),scriptName+"MID");
					writeFormGroupField(sb,ctx,"Description","<div id=\""+scriptName+"Desc\"></div>");
					renderIntegerInput(sb,ctx,"Daily","",translateLabel(ctx,"Daily Target"),scriptName+"Daily",false);
					renderIntegerInput(sb,ctx,"Weekly","",translateLabel(ctx,"Weekly Target"),scriptName+"Weekly",false);
					renderIntegerInput(sb,ctx,"Monthly","",translateLabel(ctx,"Monthly Target"),scriptName+"Monthly",false);
					// The generated function shows the editor and hides the adder and the table.
					// It copies the clicked row's ID, names and targets into the editor fields,
					// passing the targets through filter, then focuses Daily and scrolls to the
					// editor header.
					appendString(sb,"<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Update\" /></p></form>"+
			 "<script> function "+scriptName+"Target_edit(obj)\n" +
			 		"{\n" +
			 		"$('#"+scriptName+"Targeteditor').removeClass('hide');\n" +
			 		"$('#"+scriptName+"Targeteadder').addClass('hide');\n" +
			 		"$('#"+scriptName+"datadiv').addClass('hide');\n" +
			 		"//$$('"+scriptName+"Status').value=cstatus;\n" +
			 		"//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n" +
			 		"objs= $(obj).parent().children('td');\n" +
			 		"$$('"+scriptName+"MID').value=objs[0].innerHTML;\n" +
			 		"$$('"+scriptName+"Desc').innerHTML=objs[1].innerHTML+' / '+objs[2].innerHTML+\"\";\n" +
			 		"$$('"+scriptName+"Daily').value=filter(objs[3].innerHTML);\n" +
			 		"$$('"+scriptName+"Weekly').value=filter(objs[4].innerHTML);\n" +
			 		"$$('"+scriptName+"Monthly').value=filter(objs[5].innerHTML);\n" +
			 		"$$('"+scriptName+"Daily').focus();\n" +
			 		"$$('"+scriptName+"editheader').scrollIntoView(true);\n" +
			 		"}\n" +
			 		"</script>");
					
			 
		 
		 renderResponse(request,response,db,ctx,translateLabel(ctx,"Manage")+" "+ctx.getCustomerLabel()+" "+translateLabel(ctx,"Sales Targets"),sb,0);
	 } 
	  

	@Override
	public String getServletInfo() {
        return "Servlet/Page Target_Customer_Manage";
    }
    
}
