/*
 * Edits the print-page CSS and JavaScript held in companypref. The default branch reads PrintCSS
 * and PrintJS from one row and shows them in two side-by-side textareas on a form that posts
 * rpMode 5. Modes 4 and 5 write both submitted values back, copy them into the user context
 * settings, log the edit and set a notice. Modes 1 to 3 add nothing.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Print_CSSJS_Edit",
        urlPatterns = {"/Print_CSSJS_Edit", "/Print_CSSJS_Edit.jsp"}
    )
public class PrintCssJsEditServlet extends BaseServlet {

	 @Override 
	 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) 
	 {  
	 renderPage(request, response, userContext, db);
	 
	hasModuleAccess(request, userContext, db, "50", true);
	
	 String scriptName = getScriptName(request);
	 
	 StringBuilder pageBuffer=new StringBuilder(); 
	 int rpMode = getIntParam(request, "rpMode");
	 
	 switch (rpMode) {
	 	case 1: 
	 	case 2:
	 	case 3:
	 		 break;
	 		 
	    case 4: 
	    case 5:
	    
	    
	    try {
			 
		     loadConfiguration(request, db, userContext);
		 
		     // Both values are quote-escaped for the SQL string. The copies given to setSetting
		     // pass through unescapeSingleQuotes first.
		     String PrintCSS=getQuoteEscapedParam(request,"PrintCSS");
		     String PrintJS=getQuoteEscapedParam(request,"PrintJS");
		     
		     // The statement has no WHERE clause, so every row of companypref receives the two
		     // values, while the form reads only one row.
		     db.executeUpdate("update `companypref`  set "+
		    		 		"`PrintCSS`= '"+PrintCSS+"'"+
		    		 		" ,`PrintJS`= '"+PrintJS+"'");
		     
		   	 //Keep the saved print settings in the user context
			 userContext.setSetting( "PrintCSS",unescapeSingleQuotes(PrintCSS));
			 userContext.setSetting("PrintJS",unescapeSingleQuotes(PrintJS));
			   	
			 setupRequestDefaults(request,db,userContext); 
			   	
			 logActivity(request,userContext,db,
					   translate2(userContext,"Edited")+" "+translate2(userContext,"Print Page")+" "+
					   translate2(userContext,"CSS/JS")); 
			   
			 userContext.setNotice("Print Page CSS/JS Saved ");
		   	   	 
	        } catch ( SQLException sqle){
		         // An SQL failure is logged with the last query, and the settings copy, log entry
		         // and notice are skipped because they follow the update.
		         logSqlError(db.getLastQuery(),sqle,userContext,getServletName());
		    } catch (Exception ne)
		    {
		    	userContext.setError(ne.getMessage());
		    }
	    	     
	   	//Finally reply to the calling javascript/browser with our content
	 		  	appendReply(pageBuffer,userContext,null);	 	  
	 		 break;
	 		 
	    
		default:
		// Only one row is read, and both textareas below are filled from it.
		QueryResult result1=db.query("SELECT `PrintCSS`,`PrintJS` FROM `companypref`  limit 1");
		result1.next();
		
		
		writeDataEntryForm(pageBuffer,userContext,scriptName,"rpMode","5");
				 
			appendString(pageBuffer,"<div class=\"col-sm-6\" >"+
			  
							"<h3>"+translateLabel(userContext,"Print Page CSS")+"</h3>"+	
							"<textarea style=\"width:100%;height:300px\" name=\"PrintCSS\" >"+
							result1.getString("PrintCSS")+"</textarea>"+
	
							"</div>"+
			
							"<div class=\"col-sm-6\" >"+
	
							"<h3>"+translateLabel(userContext,"Print Page Javascript")+"</h3>"+
							"<textarea style=\"width:100%;height:300px\" name=\"PrintJS\" >"+
							result1.getString("PrintJS")+"</textarea>"+
	
							"</div>");			
			 	 
		//Append Default buttons  
		writeDefaultFormControls(pageBuffer,userContext,scriptName);
							
		// Closed once both textareas have read their values.
		result1.close();			
		break;
		
		 } 
	 
	 //Finally write our reply to the calling browser
		renderResponse(request,response,db,userContext, translateLabel(userContext,"Edit Print Page CSS/JS"),pageBuffer,rpMode,false); 
	 
	 }

  	 
@Override
		public String getServletInfo() {
		 return "Servlet/Page Print_CSSJS_Edit";
		 }
}
