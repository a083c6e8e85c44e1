/*
 * Lets an administrator set a new password for a user chosen by ID. With an rpMode outside 1 to 5,
 * it renders a form whose client-side Validate hook checks a password_score attribute before
 * submission. rpMode 4 or 5 reads the submitted ID and Pword, rewrites that user's users_pw row,
 * flags their session rows for relogin, logs the change and replies with a notice or error. Modes
 * 1 to 3 add nothing, and every branch ends in renderResponse.
 */
import java.security.SecureRandom;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Admin_UserResetPass",
        urlPatterns = {"/Admin_UserResetPass", "/Admin_UserResetPass.jsp"}
    )
public class AdminUserResetPassServlet extends BaseServlet {

	 @Override 
	 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) 
	 {  
	 renderPage(request, response, userContext, db);
	 
	hasModuleAccess(request, userContext, db, "34", true);
	
	 String scriptName = getScriptName(request);
	 
	 StringBuilder pageBuffer=new StringBuilder(); 
	 // rpMode selects the branch below. The default branch passes rpMode and 4 to
	 // writeDataEntryForm, matching the update branch.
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
	    
	       	String ID = getHtmlEscapedParam(request, "ID");
	       	String nPassword = getQuoteEscapedParam(request, "Pword");
	       	
	       	// A blank ID or password throws before either statement runs, and the generic catch
	       	// below turns the message into the user's error.
	       	if (isBlank(ID)|| isBlank(nPassword)) throw new Exception("Either " + userContext.getUserLabel() + "ID, OR Password  not provided");
	       	 
	    	 
		       	// A fresh random seed for each reset is mixed into the stored hash. Password
		       	// becomes SHA-256 of sha1(sha1(pw)) joined with sha1(seed+pw+seed), and Sa keeps
		       	// that second part. For example, seed 42 and pw Ab1! give Sa = sha1('42Ab1!42').
		       	// The same statement clears twofa and twofa_token.
		       	long seed=new SecureRandom().nextLong();
		       	db.execute("UPDATE `users_pw` SET  `Password` = sha2( concat(sha1(sha1('"+nPassword+"')),sha1('"+seed+nPassword+seed+"')) ,256)" + 
		       			" ,`Sa`=sha1('"+seed+nPassword+seed+"')" + 
		       			" ,`LastChanged`=UTC_TIMESTAMP()" +
		       			" ,`twofa`=0" +
		       			" ,`twofa_token`=NULL" +
		       			" WHERE `UID` ='"+ID+"'  ;");

		       	//Force a relogin of the user if the user is in-session
		       	db.execute("update `session` set `Widerelogin`=1 where `UID`='"+ID+"'");
		       	 
		       	setupRequestDefaults(request,db,userContext); 
			   	
			   	logActivity(request,userContext,db,translate2(userContext,"Change")+" "+translate2(userContext,"Password")+" "+ 
			   		translate2(userContext,"for")+" "+
			   		translate2(userContext,userContext.getUserLabel())+": "+ID );
		   	  	
		   	  	// Reached only when both statements completed. An SQLException skips the log entry
		   	  	// and notice and records the last query through logSqlError instead.
		   	  	userContext.setNotice("Password for "+userContext.getUserLabel()+": " + ID + " Changed"); 
		   	   	 
		   	 
		   	
	        } catch ( SQLException sqle){
		         logSqlError(db.getLastQuery(),sqle,userContext,getServletName());
		    } catch (Exception ne)
		    {
		    	userContext.setError(ne.getMessage());
		    }
	    	     
	   	//Finally reply to the calling javascript/browser with our content
	 		  	appendReply(pageBuffer,userContext,null);	 	  
	 		 break;
	 		 
	    
		// The injected Validate function is registered under pU.ps.<scriptName>. It stops
		// submission with an alert when the NPassword input's password_score is below 50.
		default:

   	 //Define client-side validation function called before the form is submitted
    	//Validate that the password is strong enough
	    appendString(pageBuffer,"<script type=\"text/javascript\">\t "+ 
	    	 " pU.ps."+scriptName+".Validate=function()\n"+
	    	 "{\n"+
	         "if($('#"+scriptName+"NPassword').attr('password_score')<50)  "+ 
	    			 "{alert('The password is not strong enough');return false;}\n"+
	         "\t\treturn true;\n"+
	    	 "}\n"+
	 		 "</script>"
	 		 ); 
   		 
	    //Render the form
	    writeDataEntryForm(pageBuffer,userContext,scriptName,"rpMode","4","validator","pU.ps."+scriptName+".Validate"); 
 
				
		appendString(pageBuffer,"<div class=\"callout callout-info\">"+ 
          "          <p >"+
          translateLabel(userContext,"Password should be at least 8 characters long. ")+
          "<br/>"+translateLabel(userContext,"It should contain at least one CAPITAL letter, one small letter, one NUMBER, and  one special character. ")+"<br/>"+
          translateLabel(userContext,"Special characters such as ")+"<code> , . [ ] { } ! @ # $ % ^ * ( ) - _ + ; : </code>"+
          translateLabel(userContext,"can be used")+
          "</p>"+
        "</div>");

		renderPopupPickerWithoutValue(pageBuffer,userContext,"userpicker","ID",
		translateLabel(userContext,userContext.getUserLabel())+"-ID"); 
		
		
		// The input id <scriptName>NPassword is the element Validate reads. checkPasswordVal runs
		// on every keyup and blur with the <scriptName>complexity span as its target.
		writeFormGroupField(pageBuffer,userContext,translateLabel(userContext,"New Password"),"<input class=\"form-control\" onblur=\"checkPasswordVal(this,'span."+scriptName+"complexity')\" onkeyup=\"checkPasswordVal(this,'span."+scriptName+"complexity')\" name=\"Pword\" type=\"text\" id=\""+scriptName+"NPassword\" "+
		getAutocompleteOffAttrs()+" required /> <span class=\""+scriptName+"complexity default\"></span>");  
		
			
		 	 
		//Append Default buttons 
		writeDefaultFormControls(pageBuffer,userContext,scriptName);
		   
		break;
		
		 } 
	 
	 //Finally write our reply to the calling browser
	 renderResponse(request,response,db,userContext, translateLabel(userContext,"Reset")+" "+
		userContext.getUserLabel() + " "+translateLabel(userContext,"Password"),pageBuffer,rpMode); 
	 
	 }

  	 
@Override
		public String getServletInfo() {
		 return "Servlet/Page Admin_UserResetPass";
		 }
}
