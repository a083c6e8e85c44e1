import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_TodoViewDone", urlPatterns = { "/User_TodoViewDone", "/User_TodoViewDone.jsp" })
public class TodoViewDoneServlet extends BaseServlet {

	@Override	
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database,
			UserContext userContext) {

		renderPage(request,response,userContext,database);
		
		  hasModuleAccess(request, userContext, database, "48", true);
		  
		  String SP=getScriptName(request);
		  
		  String UserID="";
		
	    	StringBuilder buildResponseText = new StringBuilder();
	    	
	    	int rpMode= getIntParam(request, "rpMode");

	    	if (rpMode==1 || rpMode==2 || rpMode==3) {
				String startDate=getStartDateFilter(request, userContext);
				String stopDate=getStopDateFilter(request, userContext);
				String startDate2=getDateFilter(request, userContext, "startDate2");
				String stopDate2=getDateFilter(request, userContext, "stopDate2");
				

				String Todo="";
				String Comment="";

				// A filter is only applied when the parameter is present; its sanitized value is
				// later wrapped in % on both sides, so "call" matches a task reading "Recall
				// client".
				if (isNotNullString(getParamString(request, "Todo"))) {
					Todo = getSanitizedParam(request, "Todo");
				}

				if (isNotNullString(getParamString(request, "Comment"))) {
					Comment = getSanitizedParam(request, "Comment");
				}

				QueryParts queryParts = createPageInfo(request, userContext);

				   
				String selectSQL ="SELECT "+queryParts.getSelectPrefix()+
		    				" `ID`, DATE_FORMAT(`Date`,'%a, %b %d %Y  %r') as `TodoDateTime`,`Date`, DATE_FORMAT(`EndDate`,'%a, %b %d %Y  %r') as `EndDateTime`," +
		    				"`EndDate`, DATE_FORMAT(`DateDone`,'%a, %b %d %Y  %r') as `DoneDateTime`," +
		    				"`DateDone`, `Todo`,`Comment` "+
		    				" FROM `todo`"+
		    				" where  `UserID`='"+userContext.getUserId()+"' and `DateDone` is  not null"+
		    				" and   `Date` BETWEEN '"+startDate+"' and '"+stopDate+" 23:59:59'" +
		    				" and    `DateDone` BETWEEN '"+startDate2+"' and '"+stopDate2+" 23:59:59'";
				    				

				    				if (isNotBlank(Todo)) {
				    					selectSQL = selectSQL + " and  `Todo` LIKE " + "'%" + Todo + "%'";
				    				}

				    				if (isNotBlank(Comment)) {
				    					selectSQL = selectSQL + " and  `Comment` LIKE " + "'%" + Comment + "%'";
				    				}

				    				// The ordering is appended after every optional filter,
				    				// because an ORDER BY must follow the WHERE conditions in the
				    				// statement.
				    				selectSQL = selectSQL + " order by   `Date` DESC";
		

		    	// The pagination builders receive this same limited statement, so their figures
		    	// are based on the same filters as the rows shown.
		    	String pageInfoSQL = selectSQL + " " + queryParts.limitClause;
		    	QueryResult queryResult = database.query(pageInfoSQL);
		    	// counter only counts rows returned by the limited query, so the total shown is
		    	// the number of records on this page, and in XML mode it also numbers each row
		    	// through SN.
		    	int counter = 0;
		    	int color = 0;

		        if (rpMode==1){
		        	appendString(buildResponseText,"<div  class=\"scrolldiv table-responsive\">"+
		        			"<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"+
		        			"<tr><th st=\"1\">ID</th>" +
		        			"<th class=\"aggdate\" st=\"4\">"+translateLabel(userContext, "Start: Date/Time")+"</th>"+
		        			"<th class=\"aggdate\" st=\"4\">"+translateLabel(userContext, "End: Date/Time")+"</th>"+
		        			"<th class=\"aggdate\" st=\"4\">"+translateLabel(userContext, "Done: Date/Time")+"</th>"+
		        			"<th st=\"0\">"+translateLabel(userContext, "Task")+"</th>"+
		        			"<th st=\"0\">"+translateLabel(userContext, "Comment")+"</th>"+
		        			
		        			"</tr>" +
		        			"</thead>" +
		        					"<tbody>");
		        }

		        if (rpMode==2){
		        	// The data element opened here is closed only when the totals are appended
		        	// after the loop, so both steps must stay under the same mode check.
		        	appendString(	buildResponseText,"<data>"+
		        	   		buildPaginationXml(userContext,database,queryParts,pageInfoSQL));
		        }

		        while (queryResult.next()) {
		        	if (color==1){
		    			color=0;
		    		}else{
		    			color=1;
		    		}

		    		counter=counter+1;

		        	if (rpMode==1){

		        		appendString(buildResponseText,"<tr><td>"+
		        				queryResult.getString("ID")+"</td>\t\n" +

		        				"<td>"+formatDateAmPm(userContext.timeZoneOffset,queryResult.getString("Date"))+"</td>\t\n" +
		        				"<td>"+formatDateAmPm(userContext.timeZoneOffset,queryResult.getString("EndDate"))+"</td>\t\n" +
		        				"<td>"+formatDateAmPm(userContext.timeZoneOffset,queryResult.getString("DateDone"))+"</td>\t\n" +
		        				"<td>"+queryResult.getString("Todo")+"</td>\t\t\n" +
		        				"<td>"+queryResult.getString("Comment")+"</td>" +
		        				
		        				"</tr>");
		        	}

		        	 if (rpMode==2){
		        		 appendString(buildResponseText,"<Result SN=\""+counter+"\" " +
		        				 
		        				 "ID=\""+queryResult.getString("ID")+"\" " +
		        				 "TodoDateTime=\""+queryResult.getString("TodoDateTime")+ "\" "+
		        				 
		    					 "EndDateTime=\""+queryResult.getString("EndDateTime")+ "\" "+
		        				
		    					  "DoneDateTime=\""+queryResult.getString("DoneDateTime")+ "\" "+
		        				 
		        				 
		    					 "Todo=\""+queryResult.getString("Todo")+"\" " +
		    					  
		    					 "Comment=\""+queryResult.getString("Comment")+"\" " +
		    					
		    					 " \t\t\t\t" +
		    				"/>\t");
		        	}

		        }
		        // The result set is closed once all rows are read and before the footer and totals
		        // are appended.
		        queryResult.close();
		        if (rpMode==1){
		        	appendString(buildResponseText,"</tbody></table></div>");
		        	appendString(buildResponseText,buildPaginationNav(userContext,database,queryParts,pageInfoSQL));
		        	appendString(buildResponseText,buildTotalsHtml(userContext,queryParts,translateLabel(userContext, "Total")+" "+
		        	translateLabel(userContext, "Records"),formatDouble(counter)));
		        }

		        if (rpMode==2){
		        	appendString(buildResponseText,"<Totals   Name=\""+ "Total Records" +"\" Value=\""+ formatDouble(counter) +"\"/>" +
		    				"</data>");
		        }

	    	}

			// modes 4 and 5 produce no content
			if (rpMode!=1 && rpMode!=2 && rpMode!=3 && rpMode!=4 && rpMode!=5) {


				writeSearchBox(buildResponseText, userContext, SP);

				renderLabeledDateRange(buildResponseText, userContext, "Todo Date");

		        String Todo="";
		        String Comment="";

				if (isNotNullString(getParamString(request, "Todo")))
					Todo = getSanitizedParam(request, "Todo");

				renderTextInput(buildResponseText, userContext, "Todo", Todo, translateLabel(userContext, "Todo"));

				// The done-date inputs use the names startDate2 and stopDate2, which are the same
				// names the query branch reads through getDateFilter.
				renderDateRange(buildResponseText, userContext, "Done Date", "startDate2", "", "stopDate2", "", "");



				if (isNotNullString(getParamString(request, "Comment")))
					Comment = getSanitizedParam(request, "Comment");

				renderTextInput(buildResponseText, userContext, "Comment", Comment, translateLabel(userContext, "Comment"));

				writeFetchDataForm(buildResponseText, userContext, SP);


			}
		    		
		
	    	// Every mode reaches this call, including 3, 4 and 5, which pass an empty builder.
	    	renderResponse(request,response,database,userContext,
	    			translateLabel(userContext, "View Done Todos"),
	    			buildResponseText,rpMode);
		
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page User_TodoViewDone";
	} // end of getServletInfo() method

}
