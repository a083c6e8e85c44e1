/*
 * Registers a new raw material. The default mode renders an entry form that submits rpMode 4, with
 * name, unit, cost price, reorder level, custom fields and, for multi-location users, a location.
 * Modes 4 and 5 check for resubmission and the entry limit, insert the rawmaterials row, and
 * create a matching rawmaterials_cust row keyed by the new ID. That row is then filled with any
 * custom field values. Finally the submission and activity are logged and a notice is set. The
 * reply carries the new ID, or no ID tag if anything failed.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_Create", urlPatterns = { "/RawM_Create", "/RawM_Create.jsp"})

public class RawMCreateServlet extends BaseServlet {
//Original Servlet/Page RawM_Create

@Override
 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
	  renderPage(request, response, user, db);
		hasModuleAccess(request, user, db, "120",  true);
		String scriptName= getScriptName(request);
		StringBuilder sb = new StringBuilder();
		int rpMode =getIntParam(request, "rpMode");
		switch(rpMode) {
		case 1:
		case 2:
		case 3:
			
		break;
		case 5:
		case 4:
			StringBuilder Dynsql = new StringBuilder();
		try{
			 // Both checks run before any insert, so a rejected request leaves no rows behind.
			 checkResubmission(request, db, user);
			 enforceEntryLimit(db, user, "`rawmaterials`", user.getMaterialLabel());
				
				boolean fromPopup=isNotBlank(getHtmlEscapedParam(request,"frompopJS"));
			String Name=getHtmlEscapedParam(request,"Name");
			String Measure=getHtmlEscapedParam(request,"Measure");
			String ReOderLevel=getHtmlEscapedParam(request,"ReOderLevel");
			double Price=getAbsDoubleValue(request,"Price");
			String locationID="";
			
			// A location comes from the filter only for multi-location users; a blank result falls
			// back to "0".
			if(user.isMultiOfficeLocation())	{	locationID = buildLocationFilter(request, user, db,"-1");	}
	        if(isBlank(locationID)){   locationID = "0";	}
			// A blank name aborts here; the message reaches the user through the generic catch
			// below.
			if(isBlank(Name)||isBlankObject(Price)) throw new Exception("Either RawMaterial's Name, OR Price  not provided");
			String insertQry="INSERT INTO `rawmaterials` set `ID`= NULL ,"
					+"`Name`='" + Name + "'"
					+", `Measure`= '" + Measure+ "'"
					+",`Price`='" + Price + "' "
					+",`ReOderLevel`='" + ReOderLevel + "'"
					+",`Status`=1"
					+",`LocationID`='" + locationID + "'"
					;
			db.execute(insertQry);
			// Read right after the insert and before any other statement, so it holds the new
			// material's ID used as the key for the custom row.
			int lastInsertedID =db.getLastInsertId();
			// The custom row is always created, so the update below has a row to target even when
			// later custom values are added.
			db.execute("INSERT INTO `rawmaterials_cust` (`__ID`) values ("+lastInsertedID+" )");
			String updateqry0="update `rawmaterials_cust`  set ";
	    String updateqry1= buildCustomFieldFilters("rawmaterials", -2, null, request, sb, user, db);
	    String updateqry2=updateqry0+updateqry1+" where `__ID`="+lastInsertedID;
	    
	    // An empty custom field assignment list skips the update, leaving the custom row with only
	    // its key.
	    if(isNotBlank(updateqry1)){db.execute(updateqry2);}
	    	logSubmission(request, db, user);
	    	logActivity(request, user, db, translate2(user, "Registered")+" "+translate2(user, user.getMaterialLabel())+" "+translate2(user, "with")+" ID:"+lastInsertedID);
			// The picker refresh script is appended only when frompopJS is blank.
			user.setNotice(" "+user.getMaterialLabel()+"  with ID: "+lastInsertedID+"  registered"+(!fromPopup?"<script> pU.refreshPop('rawmaterialpicker');</script>":""));
			 
			 // The ID tag is added only after every step succeeds; on any exception the reply
			 // below receives an empty string.
			 Dynsql .append("<RawmaterialID val=\"" + lastInsertedID + "\" />");
			 
		}
		catch(SQLException e) {
			// SQL failures are logged with the last query text instead of being shown through the
			// user error.
			logSqlError(db.getLastQuery(),e, user, getServletName());
		}catch(Exception e) {
			user.setError(e.getMessage());
		}
		appendReply(sb,user,Dynsql.toString());
		break;
		default:
			// The import link is shown only to the user whose ID is 1.
			appendString(sb," "+(user.getUserId()==1?
					"<p class=\"left\">  <a    href=\"RawM_Create_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> "
			:""));
			writeDataEntryForm(sb, user,  scriptName,new String[]{ "rpMode", "4"});
			// On blur, the name is sent to checkentitynameexists.jsp with e=3, and the response is
			// loaded into the namecheck paragraph written next.
			renderLabeledInput(sb,user,true,translateLabel(user, "Name"),150,new String[]{ "name", "Name", "value", "", 
					"onblur","$('#"+scriptName+"namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load('checkentitynameexists.jsp?e=3&n='+encodeURI(this.value))"});
			appendString(sb,"<p id='"+scriptName+"namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><p>");
			renderRequiredTextInput(sb,user,"Measure","",translateLabel(user, "Unit of measure")+" (eg CTN, PCS, PKT,DZN etc)",5);
			writeDatalistFormGroup(sb, user,"Price","0", user.getCurrencyHtmlEntity(), translateLabel(user, "Cost Price"),true, scriptName, new String[]{});
			renderIntegerInput(sb,user,"ReOderLevel","0",translateLabel(user, "ReOrder Level"),true);
			
		appendCustomFields("rawmaterials",1, null, request, sb, user, db);
		if(user.isMultiOfficeLocation()){
			appendString(sb,"<div class=\"callout callout-info\"><p>"+translateLabel(user, "If the")+" "+user.getMaterialLabel()+" "+translateLabel(user, "is for a particular")+" "+ user.getOfficeLocationLabel()+" "+translateLabel(user, "then specify the")+" "+ user.getOfficeLocationLabel()+ "</p></div>");
			// The location select defaults to "-1", the same default the submit path passes to
			// buildLocationFilter.
			renderLocationSelect(sb,user,"", "-1");
			
			    }
			writeDefaultFormControls(sb, user, scriptName);
			
		}
		
		
		renderResponse(request, response, db, user, translateLabel(user, "Register  "+user.getMaterialLabel()), sb, rpMode);
	}

    @Override
  public String getServletInfo() {
    return "Servlet/Page RawM_Create";
  }

}
