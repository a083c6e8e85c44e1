/*
 * Creates or edits one row of userannouncements. The default branch loads the row for a positive
 * ID and renders an edit form that posts rpMode 5; without a positive ID the fields start blank.
 * Unless hasAccessId(35) holds, both loading and updating are limited to the user's location or
 * location 0. Modes 4 and 5 read the posted fields, then update the row for a positive ID or
 * insert a new one, log the activity and set a notice. Modes 1 to 3 add nothing.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Coy_EditAnnounce",
        urlPatterns = {"/Coy_EditAnnounce", "/Coy_EditAnnounce.jsp"}
    )
public class CoyEditAnnounceServlet extends BaseServlet {

	 @Override 
	 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) 
	 {  
	 renderPage(request, response, userContext, db);
	 
	 hasModuleAccess(request, userContext, db, "245", true);
	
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
		  
	    	 String loc=buildLocationFilter(request,userContext, db); 
	    	 // The filter is spliced unquoted into LocationID, so it falls back to 0 rather than
	    	 // leaving the SQL with an empty value.
	    	 loc=(loc==null || loc.isEmpty()?"0":loc);
	    	 	    	
		     int ID=getAbsIntValue(request,"ID"); 
		     String ShowFrom,ShowTo; 
			 ShowFrom=getZonedDateTimeParam(request,userContext,"ShowFrom");
			 ShowTo=getZonedDateTimeParam(request,userContext,"ShowTo");
			 String Subject=getHtmlEscapedParam(request,"Subject");
	    	 String Body=getHtmlEscapedParam(request,"Body");
		  	   
	    	 String sql="";
		   	   
	    	 // A positive ID updates and any other ID inserts. Without access id 35, the update's
	    	 // WHERE also requires the row's LocationID to be the user's location or 0, so a row
	    	 // of another location is not matched.
	    	 if(ID>0)
		   	  	 {
	    		 sql="update `userannouncements`  set"+
	    		  	  "`LocationID`="+loc+","+
	    		  	  "`ShowFrom`='"+ShowFrom+"',"+ 
	    		  	  "`ShowTo`='"+ShowTo+"'," +  
	    		  	  "`Subject`='"+Subject+"' ,"+ 
	    		  	  "`Body`='"+Body+"' "+
	    		  	  " where `ID`="+ID+(!userContext.hasAccessId(35)?
	    		  	  		" and (`LocationID`="+userContext.getLocationId()+" OR `LocationID`=0)":"");
		   	  	 }else
		   	  	 {
	    		 sql="insert into `userannouncements`  set"+
	    		  	  "`LocationID`="+loc+","+
	    		  	  "`ShowFrom`='"+ShowFrom+"',"+ 
	    		  	  "`ShowTo`='"+ShowTo+"'," +  
	    		  	  "`Subject`='"+Subject+"' ,"+ 
	    		  	  "`Body`='"+Body+"' ";
		   	  	 }
		   	  	 
		   	   db.executeUpdate(sql);
		   	   
		   	   
		   	   // After an insert, ID takes the generated key so the log and notice name the new
		   	   // row. For example, submitting ID 0 and getting key 17 logs ID:17.
		   	   if(ID==0) ID=db.getLastInsertId();
		   	   
		   	   setupRequestDefaults(request,db,userContext); 
			   	
			   logActivity(request,userContext,db,
					   translate2(userContext,"Updated")+" "+
					   translate2(userContext,userContext.getUserLabel())+" "+
					   translate2(userContext,"Announcement") +" "+translate2(userContext,"with")+" "+
					   "ID:"+ID );
		   	  	
		   	  	userContext.setNotice("Specified "+" " + userContext.getCompanyLabel() + " announcement with " + "ID:" +ID + " Updated"); 
		   	   	 
	        } catch ( SQLException sqle){
		         logSqlError(db.getLastQuery(),sqle,userContext,getServletName());
		    } catch (Exception ne)
		    {
		    	userContext.setError(ne.getMessage());
		    }
	    	     
	   	//Finally reply to the calling javascript/browser with our content
	 		  	appendReply(pageBuffer,userContext,null);	 	  
	 		 break;
	 		 
	    
		// If ID is not above zero, result1 stays null and every field below falls back to an empty
		// string, which gives the blank add form.
		default:
			    
		    //Execute a sql statement to fetch the different details of the userannouncements
			int ID=getAbsIntParam(request,"ID");
			QueryResult result1=null;
			
			if(ID>0){
			 result1=db.query("SELECT * FROM `userannouncements`"+
					" where  `ID`="+ID+(!userContext.hasAccessId(35)?
							" and (`LocationID`="+userContext.getLocationId()+" OR `LocationID`=0)":""));
				result1.next();
				
				// A blank ID after next() counts as not found. The error goes out through
				// appendMessages, and the result is closed before finishResponse.
				if(isBlank(result1.getString("ID"))) {
					userContext.setError("Announcement item not found");
					appendMessages(pageBuffer,userContext);
					result1.close();
					finishResponse(response,pageBuffer);
				}
			}
			
			//Render the form
			writeDataEntryForm(pageBuffer,userContext,scriptName,"rpMode","5");
			
			
			renderLocationSelect(pageBuffer,userContext,
					(result1==null?"":result1.getString("LocationID")),null,"");
			 
				
			// ID
			renderTextInput(pageBuffer,userContext,"ID",(result1==null?"":result1.getString("ID")),
					translateLabel(userContext,"Announcement")+" "+"ID",scriptName+"_ID");
				
			// Stored ShowFrom and ShowTo values are shown through formatDateDefault with the
			// user's timeZoneOffset. On save they are read back with getZonedDateTimeParam.
			renderDateRange(pageBuffer,userContext,"Show Duration","ShowFrom",
					(result1==null?"":formatDateDefault(userContext.timeZoneOffset, result1.getString("ShowFrom"))),
					"ShowTo",
					(result1==null?"":formatDateDefault(userContext.timeZoneOffset, result1.getString("ShowTo"))),
					true);
			
			renderTextInput(pageBuffer,userContext,"Subject",(result1==null?"":result1.getString("Subject")),
					translateLabel(userContext,"Subject"));
			
			// The browser limits Body to 500 characters in a 3-row textarea.
			renderTextArea(pageBuffer,userContext,"Body",(result1==null?"":result1.getString("Body")),
					 translateLabel(userContext,"Content"),null,true,"maxlength","500","rows","3");

				
			//Append Default buttons
			writeDefaultFormControls(pageBuffer,userContext,scriptName);
					
					
			// result1 stays open until every field has read from it.
			if(result1!=null)result1.close();
			
			break;
		
		 } 
	 
	 //Finally write our reply to the calling browser
	 renderResponse(request,response,db,userContext, translateLabel(userContext,"Edit")+" "+
		userContext.getCompanyLabel() + " "+
				translateLabel(userContext,"Notice Board Item"),pageBuffer,rpMode); 
	 
	 }

  	 
@Override
		public String getServletInfo() {
		 return "Servlet/Page Coy_EditAnnounce";
		 }
}
