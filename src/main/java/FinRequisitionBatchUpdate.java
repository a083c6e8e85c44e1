/*
 * Applies one action to a batch of pending requisitions: approve, cancel, or append a further
 * comment, chosen by the numeric Type parameter. Only rpMode 4 or 5 does any work. It reads a
 * comma-separated ID list, selects the matching requisitions through
 * SqlQueries.buildRequisitionSelect, and updates each row still at Status 0. It also queues a
 * notification for the row's owner. The outcome goes back as a notice or error on the user
 * context, and renderResponse runs for every mode.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_RequisitionBatchUpdate", urlPatterns = {"/Fin_RequisitionBatchUpdate","/Fin_RequisitionBatchUpdate.jsp"})
public class FinRequisitionBatchUpdate extends BaseServlet{
 
    @Override
	public void processRequest(HttpServletRequest request, 
            HttpServletResponse response, 
            MySqlDatabase db, 
            UserContext userCtx){
		renderPage(request,response,userCtx,db);
		hasAnyModuleAccess(request,userCtx,db,"57,58",true);
                
		getScriptName(request);
		StringBuilder builder=new StringBuilder();
		int reportMode=getIntParam(request,"rpMode");
		switch(reportMode){
		case 4:
		case 5:
                        /**
                         * Handle post
                         */                        
			try{
                            checkResubmission(request, db, userCtx);
                            // Each ",," pair is collapsed once, left to right, so "5,,7" becomes
                            // "5,7" but "5,,,7" only becomes "5,,7".
                            String ids=getHtmlEscapedParam(request,"RequisitionIDS").replace(",,", ",");
                            ids=trimChar(ids, ',');
                            // A list that is empty after trimming throws here. The catch below
                            // turns it into a user error before any query runs.
                            if(isBlank(ids)) {
                                throw new Exception("No Requisition was specified");
				 
                            }	
                            
                            String comment=getHtmlEscapedParam(request,"Comment");
                            // A Type of 1 approves, -1 cancels and 0 adds a further comment. Any
                            // other nonzero value still takes the status branch, with an empty
                            // state word.
                            int type=parseIntSafe(getHtmlEscapedParam(request,"Type"));
                            
                            
                            
					Map map = new HashMap();
					map.put("IDs",ids);
					// Users who hold neither module 57 nor 64 also get their own location in the
					// filter map.
					if(!userCtx.hasAnyAccess("57,64")){
						map.put("LocationID",userCtx.getLocationId()+"");//require location filter
					}
                                        String sql="SELECT "+SqlQueries.buildRequisitionSelect(map);
					String state="";
					if(type==1) {
						state="Approved";
                        } else if (type==-1) {
                        	state="Cancled";
                        }
					QueryResult rs=db.executeQuery(sql);
					while(rs.next()) {
						// Rows already moved off Status 0 are skipped without a message. The
						// notice below is still set, because it depends only on type.
						if(rs.getInt("Status")==0) {
							if (type!=0) {	/*Handles accept or decline*/
                                    // The type value itself is written as the new Status, so
                                    // approval stores 1 and cancellation stores -1. The approval
                                    // date and user are recorded in both cases.
                                    db.executeUpdate("UPDATE `requisition` SET `Status` = '" + type + "' ," + 
                                            "`DateApproved` = UTC_TIMESTAMP() ," + 
                                            "`ApprovedBy` = '" + userCtx.getUserId() + "'," + 
                                            "`Comment` = '" + comment + "' " + 
                                                    " where `requisition`.`ID` ='"+rs.getString("ID")+"'  ");
                                    db.executeUpdate("insert into `notificationqueue`(`UserID`,`Message`)  VALUES ('"
                                            +rs.getString("UserID")+"','Requisition with ID:"+rs.getString("ID")+" has been "+state+". Comment: "+ comment + "')");	                                           
                                    logActivity(request,userCtx,db,translate2(userCtx,state)+" "+
                                            translate2(userCtx,"Requisition")+" "+
                                            translate2(userCtx,"with")+" ID:"+rs.getString("ID"));
                            }
							else { /*Handles adding further comments.*/
								// Appends to CommentFurther instead of replacing it, treating NULL
								// as empty. Each entry starts with a line break, the local time,
								// the user label and the user ID.
								db.executeUpdate("UPDATE `requisition` SET  "
										+ "`CommentFurther` =concat(if(`CommentFurther` is Null ,'',`CommentFurther`)"
										+ ",'<br/> On "+formatDateTimeAmPm(userCtx.timeZoneOffset)
												+" "+ userCtx.getUserLabel()+ "ID: "+userCtx.getUserId()+" Added: "+comment+"')"
												+ " where `requisition`.`ID` ='"+rs.getString("ID")+"'  ");
								db.executeUpdate("insert into `notificationqueue`(`UserID`,`Message`)  VALUES ('"
			                              +rs.getString("UserID")+"','Further comments added to requisition with ID"+ rs.getString("ID")+". Comment:"+ comment + "')");	
							}
						}
					}
					rs.close();
                            
                    String	notice="";
                            // The notice is built from the requested type, not from how many rows
                            // were actually changed.
                            if (type!=0) {
                                notice=translateLabel(userCtx,"Specified")+" "+translateLabel(userCtx,"Requisition")+" "
                                        + ""+translateLabel(userCtx,"updated")+" "+translateLabel(userCtx,"to")+": "
                                                + ""+translateLabel(userCtx,state);
                            }else {
                                notice="Further comments added to the specified requisitions";
                            }
                            userCtx.setNotice(notice);
                            // Reached only when nothing above threw, so a failed batch is not
                            // logged as submitted.
                            logSubmission(request,db,userCtx);
				
			}catch(SQLException e){
				logSqlError(db.getLastError(),e,userCtx,getServletName());
			}catch(Exception e){
				userCtx.setError(e.getMessage());
			}
			break;
		default:
                    break;
		}
		// Runs for every rpMode, including after an error, so the page always gets a response.
		renderResponse(request,response,db,userCtx,translateLabel(userCtx,""),builder,reportMode);
	}
	
	@Override
	public String getServletInfo() {
		return "Servlet/Page Fin_RequisitionBatchUpdate";
	}

}
