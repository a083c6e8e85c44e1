/*
 * Calculates how much of each raw material, and at what cost, is needed to produce a target
 * quantity of a product. The default mode renders a form with a product picker and a quantity
 * field. Submitting it sends rpMode 5 into the datatarget div. In modes 4 and 5 the product's
 * requirement row is read, each listed material's base quantity is scaled by Qty divided by
 * BaseQty, and a table of needed and base quantities and costs is rendered with two totals. All
 * output accumulates in one StringBuilder that renderResponse sends.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ProdReq_Use", urlPatterns = { "/ProdReq_Use", "/ProdReq_Use.jsp"})
public class ProdReqUseServlet extends BaseServlet {
//Original Servlet/Page ProdReq_Use

@Override
 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
	  renderPage(request, response, user, db);
		hasAnyModuleAccess(request, user, db, "241,242",  true);
		String scriptName= getScriptName(request);
		StringBuilder sb = new StringBuilder();
		// Modes 1 to 3 add nothing, so renderResponse gets an empty buffer; any value other than 1
		// to 5 falls to the default entry form.
		int rpMode =getIntParam(request, "rpMode");
		
		switch(rpMode) {
		case 1:
		case 2:
		case 3:
		break;
		case 4:
		case 5:
			String paginationNavHTML="";
		try{
			// Both values pass through the absolute-value getters, so negative input is treated as
			// positive; a zero product or quantity throws, and the catch below turns the message
			// into an alert.
			int ProductID=getAbsIntValue(request, "ProductID");
			
			 double Qty=getAbsDoubleValue(request, "Qty");
			if(ProductID==0){throwException(" Product not Selected");}
			if(Qty==0){throwException("Quantity not Provided");}
			
			QueryResult res1=  db.query("select * from `prodrequirements` where `ProductID`= '"+ProductID+"' ");
			
			if(res1.next()){ //there is an entry for the product requirement
				
				// Example: BaseQty 10 and a target Qty of 25 give a multiplier of 2.5, so every
				// material's base quantity is multiplied by 2.5.
				double c_multiplier=Qty/res1.getDouble("BaseQty");
				String rids=res1.getString("RIDs");
				String rqtys=res1.getString("RQtys");
				// RIDs and RQtys are parallel comma-separated lists: position i of one is a
				// material ID, and position i of the other is that material's quantity for BaseQty
				// units of product.
				String ridsa[]=splitString(",", rids);
				String rqtysa[]=splitString(",", rqtys);

				
				int i=0;
				int c_s_n=0;
				 int len=lengthOf(ridsa);
				// Maps material ID to its base quantity string, looked up later by each
				// rawmaterials row's ID; if an ID repeats in RIDs, its last quantity wins.
				Map<String, String  > rem= new HashMap();
				while(i<len){
				
					rem.put(ridsa[i],rqtysa[i]);
					i++;
				
				}
				
				QueryResult res1a=db.query("select `Name`,`Measure` from `products` where `ID`="+ProductID);
				res1a.next();
				String pName=res1a.getString("Name");
				String measure=res1a.getString("Measure");
				
				
				appendString(sb, "<h3>"+translateLabel(user, "Production Requirements")+"</h3>"
				
				+"       <table class=\"table table-condensed table-striped\"  >\n"
				+"<tr>"
				+"<td>"+user.getProductLabel()+" Name:</td>"
				+"<td>"+pName+"</td>"
				+"</tr>\t\n"
				+"<tr>"
				+"<td>"+translateLabel(user, "Base Production Quantity")+": </td>"
				+"<td>"+formatDouble(res1.getDouble("BaseQty"))+" "+measure+"</td>"
				+"</tr>\t\n"
				+"<tr>"
				+"<td>"+translateLabel(user, "Target Production Quantity")+": </td>"
				+"<td>"+formatNumber( Qty,2)+" "+measure+"</td>"
				+"</tr>\t\n"
				
				
				+"</tr>\t\n"
				+"       </table>\n"
				+"<hr class=\"clear\" width=\"100%\" />"
				+"<div  class=\"scrolldiv\">\n"
						+"       <table  class=\"table table-condensed table-striped\"  >\n"
								+"       \t<tbody>\n"
										
										+"<tr>\n"
										+"<th>S/N</th>\n"
										+"<th>"+user.getMaterialLabel()+"</th>\n"
										+"<th>"+translateLabel(user, "Quantity Needed")+"</th>\n"
										+"<th>"+translateLabel(user, "Cost of Needed")+"</th>\n"
										+"<th>"+translateLabel(user, "Base Quantity")+"</th>\n"
										+"<th>"+translateLabel(user, "Cost of Base")+"</th>\n"
										
										+"</tr>\n");
				
				double qn=0, bs=0;
				double totalNeeded=0,totalBase=0;
				// The stored ID list is used as the IN set, so rows arrive in database order
				// rather than list order; S/N numbers them in fetch order.
				QueryResult res2a=  db.query("select * from `rawmaterials` where `ID` in ("+rids+")");
				 while(res2a.next()){
					 // Example: multiplier 2.5, base quantity 4 and price 3 give a needed cost qn
					 // of 30 and a base cost bs of 12; parseDoubleSafe converts the stored
					 // quantity string.
					 qn=c_multiplier*parseDoubleSafe( rem.get(res2a.getString("ID")))*res2a.getDouble("Price");
					 bs=parseDoubleSafe( rem.get(res2a.getString("ID")))*res2a.getDouble("Price");
		            c_s_n++;
		            
	        appendString(sb, "<tr><td>"+c_s_n+"</td>"
		            +"<td>"+res2a.getString("Name")+"</td>"
		            +"<td>"+formatNumber(c_multiplier*parseDoubleSafe(rem.get(res2a.getString("ID"))),2)+" "+(isNotBlank(res2a.getString("Measure"))?" "+res2a.getString("Measure"):"")+"</td>"
		            +"<td>"+formatDoubleWithPrefix(qn,user.getCurrencyHtmlEntity())+"</td>"
		            +"<td>"+formatAmountDigits(rem.get(res2a.getString("ID")),2)+" "+(isNotBlank(res2a.getString("Measure"))?" "+res2a.getString("Measure"):"")+"</td>"
		            +"<td>"+formatDoubleWithPrefix(bs,user.getCurrencyHtmlEntity())+"</td>"
		            +"</tr>\t\n");
		            
		             // Both totals sum over every fetched material row and are only shown after
		             // the loop.
		             totalBase+=bs;
		             totalNeeded+=qn;
	        
					 }
				 appendString(sb,"</tbody>\n</table>\n</div>\n");
				 
				 appendString(sb, "<div class=\"col-sm-12 \" >");
					 appendString(sb, "<div class=\"form-group no-margin-bottom\">"+(translateLabel(user, "Total cost of base quantity"))+"</div>");
						appendString(sb,"<div class=\"form-group\">");
						// Totals are rendered as read-only currency inputs, base cost first, then
						// needed cost.
						renderCurrencyInput(sb, user,"TotalValue",formatDouble(totalBase), user.getCurrencyHtmlEntity(), true, scriptName,  new String[]{ "readonly","readonly" });
						appendString(sb, "</div>");
						appendString(sb, "</div>");
						 appendString(sb, "<div class=\"col-sm-12 \" >");
						 appendString(sb, "<div class=\"form-group no-margin-bottom\">"+(translateLabel(user, "Total cost of quantity needed"))+"</div>");
							appendString(sb,"<div class=\"form-group\">");
							renderCurrencyInput(sb, user,"TotalValue",formatDouble(totalNeeded), user.getCurrencyHtmlEntity(), true, scriptName,  new String[]{ "readonly","readonly" });
							appendString(sb, "</div>");
							appendString(sb, "</div>");
				
				
			}else{
				
				// Shown when the product has no requirement row, so nothing is calculated.
				appendAlert(sb,"No Production Requirement Entry For The Specified Product");
				
			}
				
		
		}catch(Exception e) {
			// Validation messages from throwException and any database error end here, replacing
			// the table with an alert in the same fragment.
			appendAlert(sb,e.getMessage());
		}
		
		
		break;
		default:
			// The form's rpMode attribute of 5 and its target point the submission at the
			// datatarget div written just below, so results appear under the form.
			appendString(sb,"   <div  class=\"hideonprint\" >\n"
					+"      <form class=\"dataentryform form-horizontal\" rpMode=\"5\" target=\"#"
					+ scriptName + "datatarget\"  targetcontainer=\"1\">\n");
			writeHiddenTokens(sb, scriptName, user);
			renderPopupPicker(sb, user, "productpicker", "ProductID","", (translateLabel(user,user.getProductLabel())+"-ID"), true, true,  "", new String[]{ "id", scriptName+"ProductID"});
			renderTextInput(sb, user, "Qty","",translateLabel(user, "Enter Target Production Quantity"));
			appendString(sb,"<p class=\"pull-right\"><input type=\"submit\" class=\"btn btn-primary\" value=\"Fetch Data\"  /></p>"
					+ "    </form>\n  </div>\n      <div class=\"datatarget\"  id=\"" + scriptName
					+ "datatarget\"></div>\n");
			
			
		}
			
		// Every branch, including an error alert, is sent through this single response call with
		// the calculator title.
		renderResponse(request, response, db, user, translateLabel(user, "Use Production Requirement Calculator"), sb, rpMode);
	 }


 @Override
  public String getServletInfo() {
    return "Servlet/Page ProdReq_Use";
  }

}
