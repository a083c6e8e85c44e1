/*
 * Returns a bare HTML table fragment of the current user's messages for a dashboard panel, without
 * going through renderResponse. It queries at most 20 message rows received by the user whose
 * DateTime equals the current UTC date. Each subject links to IMail_inboxdetails by message ID.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Dash_Imailview",
        urlPatterns = {"/Dash_Imailview", "/Dash_Imailview.jsp"}
    )
public class DashImailViewServlet extends BaseServlet{
	
	@Override
	 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) 
 throws java.io.IOException {   
	 renderPage(request, response, userContext, db, 2);
	 
	 hasModuleAccess(request, userContext, db, "46", false, false);
	 
	 StringBuilder pageBuffer=new StringBuilder();
	 
	 appendString(pageBuffer,"<table  class=\"advtablesorter table table-condensed table-striped table-hover removeifemptybody\"  >"+
	 												 "     <thead><tr>"+
	 												 "<th>"+translateLabel(userContext,"Time")+"</th>"+
	 												 "<th>"+translateLabel(userContext,"Sender's Name")+"</th>"+
	 												 "<th>"+translateLabel(userContext,"Subject")+"</th>"+
	 												 "</tr></thead>" +
	 												 "<tbody>"
	 		 );
	 	 
	 	 String sqlpass="SELECT * FROM `message` where `ReceiverID`="+ userContext.getUserId() +"";
	 	 
		 // Ordering by Status ascending, then DateTime_ descending, puts lower Status values first
		 // and the newest of each group on top.
		 QueryResult result3 = db.query(sqlpass +" and   `DateTime` = UTC_DATE() order by `Status` asc, `DateTime_` desc limit 20");
			
	 	 int count = 0;
	 	 int flip=0;
	 	 int countunread=0;
	 	 
	 	 while(result3.next()) {
	 		 
	 		 if(flip==1)
			 {
			 	flip=0;
			 }else {
			 	flip=1;
			 }
	 		 count++;
	 		 String bold="";
	 		 
	 		 // A Status of 1 is rendered plainly; any other value adds the munread class to the
	 		 // subject cell.
	 		 if(result3.getByte("Status")==1) 
	 		 {
	 			bold="";
	 		 }
	 		 else
	 		 {
	 			 bold="munread";
	 			 countunread++;
	 		 }
	 		 	
	 		// Name is cut with substringRange(0, 20) and Subject with substringRange(0, 70) to
	 		// keep cells short. The time cell shows DateTime_ shifted by the user's
	 		// timeZoneOffset.
	 		appendString(pageBuffer,"<tr>"+
	 				"<td>"+formatTimeShort(userContext.timeZoneOffset, result3.getString("DateTime_"))+"</td>"+
	 				"<td>"+substringRange(result3.getString("Name"), 0, 20)+"</td>"+
	 				"<td class=\""+bold+"\"><a href=\"IMail_inboxdetails.jsp?_durl=1&ID="+result3.getString("ID")+"\">"+substringRange(result3.getString("Subject"), 0, 70)+"</a></td>"+
	    		 "</tr>");
	 	 }
	 	 result3.close();
	 	
	 	appendString(pageBuffer,"</tbody>    </table>");
	 
	 //Finally write our reply to the calling browser
	 setHtmlHeaders(response); 
	 
	 if(userContext.cacheDynamic) setCacheTwoMinutes(response);
	 
	 printObject(response.getWriter(),pageBuffer); 
	 
	 }
	
	@Override 
	public String getServletInfo() {
		 return "Servlet/Page Dash_Imailview";
		 }
	
}
