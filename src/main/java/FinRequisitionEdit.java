/*
 * Lets a user edit one of their own requisitions while it is still pending (Status 0). The default
 * mode loads that row and renders a prefilled form that posts back with rpMode 5. Modes 4 and 5
 * read the posted fields and write them back with an UPDATE limited to the same owner and Status
 * 0. Modes 1 to 3 do nothing. The exchange rate is read from the user context at save time and
 * stored alongside the new currency.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_RequisitionEdit", urlPatterns = {"/Fin_RequisitionEdit","/Fin_RequisitionEdit.jsp"})
public class FinRequisitionEdit extends BaseServlet{

	@Override
	public void processRequest(HttpServletRequest request, 
			HttpServletResponse response, 
			MySqlDatabase db, 
			UserContext userCtx){
		renderPage(request,response,userCtx,db);
		hasModuleAccess(request,userCtx,db,"56",true);
		String  primaryDomain=getScriptName(request);
		StringBuilder builder=new StringBuilder();
		int reportMode=getIntParam(request,"rpMode");
		switch(reportMode) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5:
				try{
					checkResubmission(request, db, userCtx);

					// Parsing and re-printing the ID turns " 42 " into "42". Non-numeric input
					// throws NumberFormatException, which the generic catch reports as an error.
					String id=String.valueOf(Long.parseLong(getHtmlEscapedParam(request,"ID").trim()));
	
					String requester=getHtmlEscapedParam(request,"Requester");
					// A blank Requester falls back to the user's own full titled name, with single
					// quotes escaped because it is placed inside a quoted SQL literal.
					if(isBlank(requester)){
						requester=escapeSingleQuotes(userCtx.getFullTitledName());
					}
					String dept=getHtmlEscapedParam(request,"DeptID");
					// A blank department falls back to the user's own department ID.
					if(isBlank(dept)){
						dept=userCtx.getDeptId()+"";
					}

					String deadline=getZonedDateParam(request,userCtx,"DeadLine");					
					String priority=getHtmlEscapedParam(request,"Priority");
					String qty=getHtmlEscapedParam(request,"Qty");
					String desc=getHtmlEscapedParam(request,"Description");
					int scurrency= getAbsIntValue(request,"Currency");
					if(isBlankObject(scurrency)){
					 throw new  Exception("Transaction Currency  not provided");
					}
					String UnitPrice=getHtmlEscapedParam(request,"UnitPrice");
	
				        // The rate is fetched fresh for the chosen currency, so saving an edit
				        // also refreshes the stored ToGCRate.
				        float togc=userCtx.getCurrencyRateById(scurrency);
	
					// The WHERE clause matches only the caller's own pending row. An ID owned by
					// someone else, or already approved or cancelled, updates zero rows, yet the
					// success notice below is still set.
					db.executeUpdate("update `requisition`  set"
							+ "`Currency`='"+scurrency+"',"
							+ " `ToGCRate`='"+togc+"',"
					        + " `Requester`='"+requester+"',"
							+ " `DeptID`='"+dept+"',"							
							+ "`DeadLine`='"+deadline+"',\t"
							+ "`Priority`='"+priority+"' ,"
							+ "`Qty`='"+qty+"' ,"
							+ "`Description`='"+desc+"' ,"
							+ "`UnitPrice`='"+UnitPrice+"' "
							+ " where `ID`="+id+" and "
							+ " `UserID`='"+userCtx.getUserId()+"' and "
							+ " `Status`=0 ");
					logSubmission(request,db,userCtx);
					logActivity(request,userCtx,db,translate2(userCtx,"Updated")+" "+translate2(userCtx,"Requisition")+" "+translate2(userCtx,"with")+" ID:"+id);
					userCtx.setNotice("Specified Requisition with ID:"+id+" Updated");
				}catch(SQLException e){
					logSqlError(db.getLastError(),e,userCtx,getServletName());
				}catch(Exception e){
					userCtx.setError(e.getMessage());
				}
				// The post modes reply through appendReply rather than through a rendered form.
				appendReply(builder,userCtx,null);
				break;
			default:
				// A missing or non-numeric ID becomes "0" via toNumericId.
				String id=toNumericId(getSanitizedParam(request,"ID"));		
				String sql="SELECT * FROM `requisition` where "
						+ "`UserID`='"+userCtx.getUserId()+"' and `Status`=0 and "
						+ "`ID`="+id;
				QueryResult rs=db.executeQuery(sql); 
				// The return value of next() is not checked; the not-found case is detected by the
				// blank ID test below.
				rs.next();
				if(isBlank(rs.getString("ID"))) {
					userCtx.setError("Requisition item not found or has been approved/canceled "
							+ "thus edit not allowed");
					appendMessages(builder,userCtx);
					rs.close();
					finishResponse(response,builder);
				}
				writeDataEntryForm(builder,userCtx,primaryDomain,new String[]{"rpMode", "5"});
				renderReadonlyInput(builder,userCtx,"ID",rs.getString("ID"),"Requisition -ID",primaryDomain+"_ID");
				// The stored deadline is converted to the user's time zone using the row's own
				// DateTime_ value.
				renderDateDropdown(builder, userCtx, "DeadLine",convertDateFromZone(userCtx.timeZoneOffset, rs.getString("DeadLine"), rs.getString("DateTime_"))
						, formatTimeWithPattern(userCtx.timeZoneOffset, rs.getString("DateTime_")), translateLabel(userCtx,"Request DeadLine"), true);
				// Priority values map as 1 Low, 2 Medium and 3 High. The option matching the
				// stored value is marked selected.
				writeFormGroupField(builder, userCtx, "Priority" 
						, "<select name=\"Priority\">"
						+ "    <option value=\"2\" "+(rs.getInt("Priority")==2?" selected":"")+">"+translateLabel(userCtx,"Medium")+"</option>"
						+ "    <option value=\"1\" "+(rs.getInt("Priority")==1?" selected":"")+">"+translateLabel(userCtx,"Low")+"</option>"
						+ "    <option value=\"3\" "+(rs.getInt("Priority")==3?" selected":"")+">"+translateLabel(userCtx,"High")+"</option>"
						+ "    \n"
						+ "</select>");
				renderTextArea(builder,userCtx,"Description",rs.getString("Description"),translateLabel(userCtx,"Description"),null,true,new String[]{"rows","3","maxlength","200"});
				
				appendCurrencyPicker(builder,userCtx,primaryDomain,rs.getInt("Currency"));
				appendToGcRate(builder,userCtx,primaryDomain,rs.getString("ToGCRate"));
			
				// Changing Qty in the browser recomputes Amount as UnitPrice times Qty. The
				// UnitPrice field does the same on blur, so both inputs keep Amount in step.
				renderLabeledInput(builder,userCtx,true,translateLabel(userCtx,"Qty")
						,new String[]{"type","number","name","Qty","value",rs.getString("Qty"),"id",primaryDomain+"Qty","pattern","[0-9]+","min","1","step","1"
								,"onchange","$$('"+primaryDomain+"Amount').value=$$$('"+primaryDomain+"UnitPrice')*this.value"});
				
				writeDatalistFormGroup(builder,userCtx,"UnitPrice", rs.getString("UnitPrice") 
						, userCtx.getCurrencyEntityById(rs.getInt("Currency"))
						, translateLabel(userCtx,"Unit Price")+"("+translateLabel(userCtx,"Unit Cost")+")",true,primaryDomain
						, new String[]{"id",primaryDomain+"UnitPrice","onblur","$$('"+primaryDomain+"Amount').value=$$$('"+primaryDomain+"Qty')*this.value"});
					
				// The initial Amount is computed on the server as Qty times UnitPrice; for
				// example, 3 and 2.5 give "7.5". The field is read-only, so it only ever shows the
				// derived value.
				writeDatalistFormGroup(builder,userCtx,"Amount", (rs.getInt("Qty")*rs.getDouble("UnitPrice"))+""			
						,userCtx.getCurrencyEntityById(rs.getInt("Currency")), translateLabel(userCtx,"Amount"), true,primaryDomain
						,new String[]{"id",primaryDomain+"Amount","readonly","readonly"});
					
				renderTextInput(builder,userCtx,"Requester",rs.getString("Requester"),translateLabel(userCtx,"Requester")+"/"+translateLabel(userCtx,"Beneficiary"));
				renderDeptSelect(builder, userCtx,rs.getString("DeptID"),null);
				writeDefaultFormControls(builder,userCtx,primaryDomain);
			rs.close();
			break;
		}
		renderResponse(request,response,db,userCtx,translateLabel(userCtx,"Edit")+" "+translateLabel(userCtx,"Requisition"),builder,reportMode);
	}
	
	// Normalises an ID to digits: " 17 " gives "17", while null, blank or non-numeric input gives
	// "0".
	private static String toNumericId(String value) {
		try {
			return String.valueOf(Long.parseLong(value == null ? "" : value.trim()));
		} catch (NumberFormatException e) {
			return "0";
		}
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Fin_RequisitionEdit";
	}

}
