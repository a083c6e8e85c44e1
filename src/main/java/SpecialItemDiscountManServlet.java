/*
 * Renders a management page that lists special item discount rows as an HTML table, with an edit
 * link on each row and an add link at the end. After the page setup and the access check for
 * module "193", the rpMode request parameter picks the branch. Only the default branch queries
 * `special_items_discounts` and fills the builder, which renderResponse then sends under a
 * translated title.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SpecialItemDiscount_Man", urlPatterns = {"/SpecialItemDiscount_Man", "/SpecialItemDiscount_Man.jsp"})
public class SpecialItemDiscountManServlet extends BaseServlet {

	 @Override
	 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
		 renderPage(request,response,ctx,db);

		 hasModuleAccess(request,ctx,db,"193",true);
		 getScriptName(request);

		 QueryResult rs;
		 StringBuilder sb=new StringBuilder();

		 int rpMode = getIntParam(request, "rpMode");
		 switch (rpMode) {
			 case 1:
					 
					 break;
			 case 2:
					
					break;
			 case 3:
					 
					 break;

			case 4:
					 
					break;
			case 5:
					 
					break;
			 default:
					// Users without access ID 35 see only rows for their own location or rows with
					// LocationID 0, which the table shows as "ALL". With that access the clause
					// stays " where 1" and no row is filtered out.
					String sq=" where 1 "+(!ctx.hasAccessId(35)?" and (`LocationID`="+ctx.getLocationId()+" OR `LocationID`=0)":"")+""; ;
					//append headers and auto-numbering label
					rs=db.executeQuery("select * from `special_items_discounts` "+sq+" ");
					appendString(sb,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped  table-hover\"><thead><tr><th>ID</th><th>"+translateLabel(ctx,"Status")+"</th>");
					appendString(sb,"<th>"+translateLabel(ctx,"Last Updated")+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Discount")+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Description")+"</th>");
				    appendString(sb,"<th>"+ctx.getOfficeLocationLabel()+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Currency")+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Min Qty")+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Item Type")+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Items ID(s)")+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Start Date")+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Stop Date")+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Start Time")+"</th>");
				    appendString(sb,"<th>"+translateLabel(ctx,"Stop Time")+"</th>");
					appendString(sb,"</tr>"); 
				     
					appendString(sb,"</thead><tbody>");
					// seq numbers the displayed rows from 1 in query order; the database ID
					// appears only inside the edit link.
					int seq=0;
					while(rs.next()){
						 seq++;
							appendString(sb,"<tr><td>"+seq+"<a title=\"Edit Special Item Discount\" href=\"SpecialItemDiscount_Edit.jsp?_durl=1&ID="+rs.getString("ID")+"\"><i class=\"taskicon fa fa-pencil\"/></a></td>"); 
							// Only a Status of exactly 1 shows the green check; any other value, 0
							// included, shows the red cross.
							appendString(sb,"<td>"+((rs.getInt("Status")==1)?"<i class=\"taskicon green fa fa-check \" alt=\"1\"/>":"<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")+"</td>");
							appendString(sb,"<td>"+formatTimeAmPmDateValue(ctx.timeZoneOffset,rs.getString("LastUpdate"))+"</td>");
						    appendString(sb,"<td>"+rs.getString("Discount")+"</td>");
						    appendString(sb,"<td>"+rs.getString("Desc")+"</td>");
						    // A LocationID of 0 or less shows "ALL", and on the next line a
						    // Currency of -1 or less shows "Any" instead of a currency name.
						    appendString(sb,"<td>"+((rs.getInt("LocationID")>0)?ctx.getLocationName(rs.getInt("LocationID")):"ALL")+"</td>");
						    appendString(sb,"<td>"+((rs.getInt("Currency")>-1)?ctx.getCurrencyNameById(rs.getInt("Currency")):"Any")+"</td>");
						    appendString(sb,"<td>"+rs.getString("MinimumQty")+"</td>");
						    // ItemType -1 means any type and 1 uses the product label; any other
						    // value, for example 2, falls through to the service label.
						    appendString(sb,"<td>"+((rs.getInt("ItemType")==-1)?"Any":(rs.getInt("ItemType")==1)?ctx.getProductLabel():ctx.getServiceLabel())+"</td>");
						    appendString(sb,"<td>"+rs.getString("ItemIDS")+"</td>");
						    // Blank dates and times get default wording, so an empty StartDate
						    // reads "Every Day" and an empty StopTime reads "None".
						    appendString(sb,"<td>"+defaultIfBlank(toDisplayDate(rs.getString("StartDate")),"Every Day")+"</td>");
						    appendString(sb,"<td>"+defaultIfBlank(toDisplayDate(rs.getString("StopDate")),"None")+"</td>");
						    appendString(sb,"<td>"+defaultIfBlank(formatTimeAmPm(rs.getString("StartTime")),"Every Time")+"</td>");
						    appendString(sb,"<td>"+defaultIfBlank(formatTimeAmPm(rs.getString("StopTime")),"None")+"</td>");
						    appendString(sb,"</tr>");
						  
					}
					appendString(sb,"</tbody></table></div>");
					// The add link points at the same edit page as the row links, passing ID=0 in
					// place of a row ID.
					appendString(sb,"<p class=\"left\"><a href=\"SpecialItemDiscount_Edit.jsp?_durl=1&ID=0\">"+translateLabel(ctx,"Add Special Item Discount")+"</a></p>");
				 
					break;
		 }
		 // rpMode is handed on unchanged along with the builder, which stays empty for modes 1 to
		 // 5.
		 renderResponse(request,response,db,ctx,translateLabel(ctx,"Manage")+" "+translateLabel(ctx,"Special Item Discounts"),sb,rpMode,false);
	 } 
	  

	@Override
	public String getServletInfo() {
        return "Servlet/Page SpecialItemDiscount_Man";
    }
    
}
