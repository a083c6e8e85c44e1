/*
 * Lists production requirement records, filtered and paged. Modes 1 to 3 share one query, built
 * from optional ProductID and Name filters plus the page's select prefix and limit clause. Mode 1
 * writes an HTML table with pagination and a record count. Mode 2 writes an XML data element with
 * pagination details, one Result per row and a Totals element. Mode 3 runs the query and writes
 * nothing. The default mode renders the search form whose fields feed these filters, and modes 4
 * and 5 output nothing.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ProdReq_View", urlPatterns = { "/ProdReq_View", "/ProdReq_View.jsp"})
public class ProdReqViewServlet extends BaseServlet {
//Original Servlet/Page ProdReq_View

@Override
 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
	  renderPage(request, response, user, db);
		hasAnyModuleAccess(request, user, db, "241,242",  true);
		String scriptName= getScriptName(request);
		StringBuilder sb = new StringBuilder();
		int rpMode =getIntParam(request, "rpMode");
		switch(rpMode) {
		case 1:
		case 2:
		case 3:
			
		
		// The raw parameter is only checked for presence; the sanitized value is what gets used,
		// and an absent parameter becomes an empty string.
		String ProductID=isNotNullString(getParamString(request,"ProductID"))? getSanitizedParam(request, "ProductID"):"";	
			String Name=isNotNullString(getParamString(request,"Name"))? getSanitizedParam(request, "Name"):"";	
			
			Map<String,String > fields= new HashMap();
			// Only non-blank filters enter the map, so an empty search lists every record.
			if(isNotBlank(ProductID)){fields.put("ProductID", ProductID);}
			if(isNotBlank(Name)){fields.put("Name", Name);}
			
			QueryParts p = createPageInfo(request, user);
			// The select prefix from the page info comes before the generated query body, and the
			// limit clause added next restricts the rows to the current page.
			String sql="SELECT "+p.getSelectPrefix()+SqlQueries.buildProductRequirementQuery(fields);
			sql=sql+" "+p.limitClause;
			QueryResult res = db.query(sql);
			// Counts only the rows returned after the limit clause, so the totals reflect the
			// records on this page.
			int c_s_n=0;
			if(rpMode==1){
			appendString(sb," <div  class=\"scrolldiv table-responsive\">\n"
					+"           <table class=\"advtablesorter table table-condensed table-striped table-hover\" >\n"
			    		+"           <thead>\n"
			    		+"            <tr>\n<th st=\"1\">"+user.getProductLabel()+" ID</th>  "
			    		+"              <th st=\"0\"> Name</th>             "
		    		+"                <th st=\"2\">"+translateLabel(user, "BaseQty")+"</th>\n"
		    		+"                <th title=\"Unit of measure\">"+translateLabel(user, "Unit")+"</th>\n"
		   		+"              <th st=\"1\">"+ translateLabel(user, "Registered By")+"</th>\n" 
		    		+"               <th st=\"4\"> DateTime</th>"
		    		+"            </tr>\n"
		    		+"            </thead>\n"
			    		+"            <tbody>"); 
			}//end Case 1
			 ///~/////////////XML MODE START///////////////////////////
		    if(rpMode==2){
		    	// Pagination data is built from the same SQL and written before any Result rows.
		    	appendString(sb,"<data>\n"+buildPaginationXml(user, db, p, sql));
		    }
			  
			    
				
			while(res.next()){
				c_s_n++;
				if(rpMode==1){
				// The info link opens ProdReq_Create pre-filled with this row's ProductID and
				// BaseQty.
				appendString(sb,"<tr>\n<td>"+res.getString("ProductID")+" "
				+"<a href=\"ProdReq_Create.jsp" + "?"
				+"ProductID="+ res.getString("ProductID")
				+"&BaseQty=" + res.getString("BaseQty")
				+ "\" title=\""+translateLabel(user, "Production Requirement Details for Product")+" ID:"+res.getString("ProductID")+"\""+">"
				+ "<i class=\"taskicon fa fa-info-circle\"/></a></td>"
				+"                <td>"+res.getString("Name")+"</td>\n"
				+"                <td>"+res.getString("BaseQty")+"</td>\n"
				+"                <td>"+res.getString("Measure")+"</td>\n"
				+"                <td>"+res.getString("UserID")+" : "+user.getStaffNameByIndex(res.getInt("UserID"))+"</td>\n"

				
				+"                <td>"+formatDateWithFallback(user.timeZoneOffset, res.getString("DateTime"), "")+"</td>"
				+"</tr>"
				);
				}/////////END CASE 1//////////
				
			  	    
				if(rpMode==2){				
					// XML rows format DateTime with formatDateAmPm, while the HTML table uses
					// formatDateWithFallback with an empty fallback.
					appendString(sb,"<Result SN=\""+(c_s_n)+"\" "
							+"ProductID=\""+res.getString("ProductID")+"\" "
							+"Name=\""+res.getString("Name")+"\" "
							+"Measure=\""+ res.getString("Measure")+"\" "
							+"DateTime=\""+ formatDateAmPm(user.timeZoneOffset,res.getString("DateTime"))+ "\" "
							+"BaseQty=\""+res.getString("BaseQty")+"\" "
							+"UserID=\""+res.getString("UserID")+"\" "
							+"/>\t");
				}//////////END CASE///////////////
				
				
			}//END WHILE
			
				if(rpMode==1){
					appendString(sb,"</tbody>\n        </table>\n        </div>");
					appendString(sb, buildPaginationNav(user, db, p, sql));
					appendString(sb,buildTotalsHtml(user, p, translateLabel(user, "Total")+" "+translateLabel(user, "Records"), 
						formatDouble((double)c_s_n)));
			}/////////END CASE 1//////////
			
				
				if(rpMode==2){
					appendString(sb,"<Totals TotalRecords=\""+(formatDouble((double)c_s_n))+"\"/>\n"
							+"</data>\n"
					);
					
			}/////////END CASE///////////
				// Closed after whichever output the mode produced, including mode 3, which loops
				// over the rows without writing anything.
				res.close();
		break;
		case 4:
		case 5:
		break;
		default:
			writeSearchBox(sb, user, scriptName, new String[]{});
			// Search fields are pre-filled from the current request, so the filters stay visible
			// after a search.
			renderPopupPicker(sb, user, "productpicker", "ProductID",(isNotNullString(getParamString(request,"ProductID"))? getSanitizedParam(request, "ProductID"):""),
					translateLabel(user,user.getProductLabel()), new String[]{});
			renderTextInput(sb, user ,"Name",(isNotNullString(getParamString(request,"Name"))? getSanitizedParam(request, "Name"):""), translateLabel(user, "Name"));
			writeFetchDataForm(sb,user,scriptName);
			
		}
			
		renderResponse(request, response, db, user, translateLabel(user, "View Production Requirements"), sb, rpMode);
	 }
 @Override
 public String getServletInfo() {
   return "Servlet/Page ProdReq_View";
 }

}
