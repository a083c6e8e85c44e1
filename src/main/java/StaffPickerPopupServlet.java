/*
 * Serves a staff-picker popup whose output depends on the rpMode request parameter. Modes 1 to 3
 * turn request parameters into a filter map, build a paged staff query through
 * SqlQueries.staffDetailsQuery and createPageInfo, and run it. Mode 1 then emits an HTML table
 * with pagination, mode 2 emits XML Result elements, and mode 3 emits nothing. Modes 4 and 5 do
 * nothing, and any other value builds the search form. Every branch writes into one StringBuilder,
 * which renderResponse sends at the end along with rpMode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_StaffpopJS", urlPatterns = { "/Admin_StaffpopJS", "/Admin_StaffpopJS.jsp" })
public class StaffPickerPopupServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        // renderPage runs before the mode is read, so it happens for every rpMode.
        renderPage(request, response, userContext, db);
        QueryResult rs;
		getScriptName(request);
		StringBuilder sb = new StringBuilder();
    	int rpMode = getIntParam(request, "rpMode");
    	switch(rpMode) {
	    case 1:
	    case 2:
	    case 3:
	    	String locationID = buildLocationFilter(request, userContext, db, "173");
            // A parameter is sanitized only when its raw value passes isNotNullString; otherwise
            // it becomes an empty string, which the isNotBlank checks below leave out of the
            // filters.
            String ID = isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";
            String DeptID = isNotNullString(getParamString(request, "DeptID")) ? getSanitizedParam(request, "DeptID") : "";
            String Level = isNotNullString(getParamString(request, "Level")) ? getSanitizedParam(request, "Level") : "";
            String MobileNumber = isNotNullString(getParamString(request, "MobileNumber")) ? getSanitizedParam(request, "MobileNumber") : "";
            String FirstName = isNotNullString(getParamString(request, "FirstName")) ? getSanitizedParam(request, "FirstName") : "";
            String LastName = isNotNullString(getParamString(request, "LastName")) ? getSanitizedParam(request, "LastName") : "";

	    	// Only non-blank values get keys, so an empty search passes an empty map to
	    	// staffDetailsQuery.
	    	Map<String, String> filters = new HashMap<String, String>();

            if(isNotBlank(ID)) {
                filters.put("ID", ID);
            }
            if(isNotBlank(DeptID)) {
                filters.put("DeptID", DeptID);
            }
            if(isNotBlank(Level)) {
                filters.put("Level", Level);
            }
            if(isNotBlank(locationID)) {
                filters.put("LocationID", locationID);
            }
            if(isNotBlank(MobileNumber)) {
                filters.put("MobileNumber", MobileNumber);
            }
            if(isNotBlank(FirstName)) {
                filters.put("FirstName", FirstName);
            }
            if(isNotBlank(LastName)) {
                filters.put("LastName", LastName);
            }

            
            // The same queryParts object supplies the select prefix and limit clause here and is
            // passed again to the pagination helpers.
            QueryParts queryParts = createPageInfo(request, userContext);

			String queryString = "SELECT " + queryParts.getSelectPrefix() +
					SqlQueries.staffDetailsQuery(filters);

			// Ordering by ID ahead of the limit clause gives the pages a fixed order.
			String sql =  queryString + " order by `ID` asc ";
			sql = sql + " " + queryParts.limitClause;
			rs = db.query(sql);
			
			// Because the limit clause is applied, s counts only this page's rows; a page of 20
			// rows yields SN values 1 to 20 and a total of 20.
			int s = 0;//set row counter start index
			if(rpMode==1) {
			    // The office-location header appears only when getMultiOfficeLocation() is 1, the
			    // same test the row cells use, so the columns line up.
			    appendString(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">ID</th><th  st=\"0\">" + translateLabel(userContext, userContext.getDepartmentLabel()) + "</th>" 
						+ "<th st=\"0\">" + translateLabel(userContext, "Designation") + "</th>" 
						+ "<th st=\"0\">" + translateLabel(userContext, "Name") + "</th>" 
						+ " " +(userContext.getMultiOfficeLocation()==1?"<th st=\"0\">" + translateLabel(userContext, userContext.getOfficeLocationLabel()) + "</th>":"")
						+"</tr>"
						+ "</thead>"
						+ "<tbody>");
			}
			if(rpMode==2) {					
				// Opens the data element, which is closed only after the Totals element is
				// written.
				appendString(sb, "<data>" + buildPaginationXml(userContext, db, queryParts, sql) + "<MO>" + userContext.getMultiOfficeLocation() + "</MO>");
			}
            while (rs.next()) {
                s++;
				if(rpMode==1) {
					// Clicking a row passes the row element to
					// pU.staffpicker.setSelectedValue_Hide; the name cell is ordered Title,
					// LastName, FirstName.
					appendString(sb, "<tr onclick=\"pU.staffpicker.setSelectedValue_Hide(this)\" class=\"link\">        \t\t" 
						+ " <td>" + rs.getString("ID") + "</td>"
						+ "\t\t<td>" + rs.getString("Depts") + "</td>"
						+ "<td>" + rs.getString("Designation") + "</td>"
						+ "<td>" + rs.getString("Title") + " " + rs.getString("LastName") + " " + rs.getString("FirstName") + "</td>"
						+ (userContext.getMultiOfficeLocation()==1?"<td>" + rs.getString("OfficeLocation") + "</td>":"") 
						
						+ "</tr>");
				}
				if(rpMode==2) {				
					// Unlike the HTML rows, each XML row always carries OfficeLocation, and the MO
					// element tells the client whether to use it.
					appendString(sb, "<Result SN=\"" + s + "\" "
						+"ID=\"" + rs.getString("ID") + "\" "
						+"OfficeLocation=\"" + rs.getString("OfficeLocation") + "\" "
						+"Depts=\"" + rs.getString("Depts") + "\" "
						+"Designation=\"" + rs.getString("Designation") + "\" "
						+"Name=\"" + rs.getString("Title") + " " + rs.getString("LastName") + " " + rs.getString("FirstName") + "\" "
						
						+" \t\t\t\t/>\t");					
				 }
			}
			
			if(rpMode==1) {
				appendString(sb, "</tbody></table></div>");
				// Navigation and totals come after the table closes and reuse the full sql and
				// queryParts.
				appendString(sb, buildPaginationNav(userContext, db, queryParts, sql));
				appendString(sb, buildTotalsHtml(userContext, queryParts, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble((double)s)));					
			}
			if(rpMode==2) {
				// TotalStaffs is the page row count s, formatted through formatDouble.
				appendString(sb, "<Totals TotalStaffs=\"" + formatDouble((double)s) + "  \"/>" + "</data>");
			}
            rs.close();
			break;
		
    // Modes 4 and 5 leave sb empty, so renderResponse gets no content.
    case 4:
    case 5:
		break;
	default:
		// The search field names ID, FirstName, LastName and MobileNumber match the parameters
		// read in modes 1 to 3.
		writePopupSearchBox(sb, userContext, "staffpicker", "staffpop", "Admin_StaffpopJS.jsp", null);

		renderTextInput(sb, userContext, "ID", translateLabel(userContext, userContext.getStaffLabel()) + "-ID");

        // Passes the same "173" argument that buildLocationFilter receives in the query branch.
        renderLocationSelect(sb, userContext, "173");

        renderDeptSelect(sb, userContext);

        renderLevelSelect(sb, userContext);




        renderTextInput(sb, userContext, "FirstName", translateLabel(userContext, "First Name"));

        renderTextInput(sb, userContext, "LastName", translateLabel(userContext, "Last Name"));

        renderTextInput(sb, userContext, "MobileNumber", translateLabel(userContext, "Mobile Number"));

		
		writeFetchDataFooter(sb, userContext);
		
	}//end switch
    	// Runs after every branch and receives rpMode and whatever sb holds.
    	renderResponse(request, response, db, userContext, translateLabel(userContext, ""), sb, rpMode, 1);
    }

	@Override
	public String getServletInfo() {
		return "Servlet/Page Cust_Pop";
	}



}
