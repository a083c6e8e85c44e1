/*
 * Lists announcements from userannouncements, newest ShowFrom first. Each table row has a serial
 * number, edit link, timestamps, subject, body and location name, and an Add Announcement link
 * sits above and below the table. Both links lead to Coy_EditAnnounce, with ID=0 for a new item.
 * rpMode 1 to 5 render nothing here.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Coy_ManAnnounce",
        urlPatterns = {"/Coy_ManAnnounce", "/Coy_ManAnnounce.jsp"}
    )
public class CoyManAnnounceServlet extends BaseServlet {

	 @Override 
	 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) 
	 {  
	 renderPage(request, response, userContext, db);
	 
	 hasModuleAccess(request, userContext, db, "245", true);
	
	 getScriptName(request);
	 
	 StringBuilder pageBuffer=new StringBuilder(); 
	 int rpMode = getIntParam(request, "rpMode");
	 
	 switch (rpMode) {
	 	case 1: 
	 	case 2:
	 	case 3:
	    case 4: 
	    case 5:
	 		 break;
	 		 
	    
		default:

			appendString(pageBuffer,"<p class=\"left\"><a href=\"Coy_EditAnnounce.jsp?_durl=1&ID=0\">"+
					translateLabel(userContext,"Add Announcement")+"</a></p>");
			
			// where 1 lets the optional location clause begin with and. Users without access id 35
			// see only rows for their location or location 0.
			QueryResult result=db.query("select * from `userannouncements` where 1 "+(!userContext.hasAccessId(35)?
					" and (`LocationID`="+userContext.getLocationId()+" OR `LocationID`=0)":"")+" order by `ShowFrom` desc  ");
		
			appendString(pageBuffer,"<table class=\"advtablesorter table table-condensed table-striped  table-hover\"><thead><tr><th>S/N</th>"+
					"<th>"+translateLabel(userContext,"Last Updated")+"</th>"+
					"<th>"+translateLabel(userContext,"Show From")+"</th>"+
					"<th>"+translateLabel(userContext,"Show To")+"</th>"+
					"<th>"+translateLabel(userContext,"Subject")+"</th>"+
					"<th>"+translateLabel(userContext,"Content")+"</th>"+
					"<th>"+userContext.getOfficeLocationLabel()+"</th>"+
					"</tr></thead><tbody>");
			
			// count2 gives each row a 1-based serial number in display order, independent of the
			// row ID.
			int count2=0;
			while(result.next())
			{
				count2++;
				// The edit link carries the row ID that Coy_EditAnnounce loads. Subject and Body
				// go into the cells as stored. A LocationID of 0 or below leaves the location cell
				// empty.
				appendString(pageBuffer,
				"<tr><td>"+count2+
						"<a title=\"Edit Annoucement Record\" href=\"Coy_EditAnnounce.jsp?_durl=1&ID="+result.getString("ID")+"\"><i class=\"taskicon fa fa-pencil\"/></a>"+
		 
							"</td><td>"+formatTimeAmPmDateValue(userContext.timeZoneOffset, result.getString("LastUpdate"))+"</td>"+
							"<td>"+formatTimeAmPmDateValue(userContext.timeZoneOffset, result.getString("ShowFrom"))+"</td>"+
							"<td>"+formatTimeAmPmDateValue(userContext.timeZoneOffset, result.getString("ShowTo"))+"</td>"+
							"<td>"+(result.getString("Subject"))+"</td>"+
							"<td>"+(result.getString("Body") )+"</td>"+
							"<td>"+(result.getInt("LocationID")>0?userContext.getLocationName(result.getInt("LocationID")):"")+"</td>"+
					
					"</tr>"
				 );
			}
			
			
			
			appendString(pageBuffer,"</tbody></table>");
			
			appendString(pageBuffer,"<p class=\"left\"><a href=\"Coy_EditAnnounce.jsp?_durl=1&ID=0\">"+
					translateLabel(userContext,"Add Announcement")+"</a></p>");
			
			break;
		
		 } 
	 
	 //Finally write our reply to the calling browser
	 renderResponse(request,response,db,userContext, 
			 translateLabel(userContext,"Manage")+" "+
				userContext.getCompanyLabel() + " "+
			 translateLabel(userContext,"Notice Board"),pageBuffer,rpMode,false); 
	 
	 }

  	 
@Override
		public String getServletInfo() {
		 return "Servlet/Page Coy_ManAnnounce";
		 }
}
