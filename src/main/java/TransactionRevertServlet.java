/*
 * Shows one journal transaction with a cancel form and, when that form is posted, reverses the
 * journal against the customer's balances. The journal row is loaded first and gives the signed
 * amount and the customer's link to the previous transaction. A revert adds that amount to the
 * customer's CurrentBal. It then walks the customer's chain of LTID/LTType links, newest first,
 * adding the amount to each record down to the one that points at the journal, and relinks that
 * record past it. Finally the journal is archived, deleted and handed to
 * AccountBasePage.reverseJournal. The TransactionCommit request attribute decides whether this
 * servlet opens and commits its own database transaction, or leaves that to a caller and reports
 * through TransactionSuccess.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="Cust_TransRevert6",urlPatterns={"/Cust_TransRevert6","/Cust_TransRevert6.jsp"})
public class TransactionRevertServlet extends BankedCashServlet {
	
	@Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, MySqlDatabase db, UserContext user) {
      try {
        renderPage(request,response,user,db);
		
		hasAnyModuleAccess(request,user,db,"149",true);
		
		boolean commit;
	
		String pageUrl= getScriptName(request);
		int id;
		int jid;
		double balUp;
		String desc="";
		StringBuilder content = new StringBuilder();
		
		// Defaults to owning the transaction. A caller can set TransactionCommit to run this
		// inside its own transaction; then begin, commit, resubmission checks and page rendering
		// are all skipped.
		commit = true;
		if (isNotNull(request.getAttribute("TransactionCommit"))) {
			commit = isTrueObject(request.getAttribute("TransactionCommit"));
		}
		try 
		{
			jid= getAbsIntParam(request,"ID");
			
			// A non-blank ID_ parameter overrides ID.
			if (isNotBlank(getParam(request,"ID_"))) {
			     jid= getAbsIntParam(request,"ID_");
			}
		
			
			Map m= new HashMap();
			m.put("ID",jid+"");
			m.put("Editable","1");
			// LCurrentBal is the signed amount in the ToGCRate-converted currency: Type 0 (debit)
			// gives +ToGCRate*Amount, anything else gives the negative. For example, Type 0 with
			// rate 2 and amount 50 gives 100. The row is also filtered by Editable=1 and the
			// JournalRevertionLimit setting, so an empty result means "not found or no longer
			// reversible".
			QueryResult journal = db.executeQuery("select if(`Type`=0,+(`ToGCRate`*`Amount`) ,-(`ToGCRate`*`Amount`) ) as `LCurrentBal` , "+SqlQueries.buildJournalSelect(user.getSettingTextOrZero("JournalRevertionLimit"), false, m));
			if (db.rowCount(journal) <=0) {
				throwException("Transaction Record not found or no longer reverseable");
			}
			journal.next();
			// Only users at the journal's location, or user ID 1, may view or revert it; anyone
			// else gets the exception in the else branch.
			if (journal.getInt("LocationID") == user.getLocationId() || user.getUserId()==1) {
				// The form below posts revertjournal=1, so its presence selects the revert path;
				// otherwise the details page is built.
				if (isNotBlank(getParamString(request,"revertjournal"))) {
					if (commit) {
						checkResubmission(request,db,user);
					}
					String rsnr=getSanitizedParam(request,"Reason");
					if (rsnr==null) {
						rsnr="";
					}
					// A reason is required only when the journal will be archived to journals_d;
					// the nosavedeleted attribute skips both the reason and the archive.
					if (!isNotNull(request.getAttribute("nosavedeleted"))) {
						if (rsnr.isEmpty()) {
							throw new Exception("You did not specify your reason for canceling this transaction");
						}
					}
					
					int ty= journal.getInt("Type");
					int cid= journal.getInt("CustomerID");
					id=cid;
					
				
					balUp= journal.getDouble("LCurrentBal");
					// LTID/LTType on the journal point to the transaction that came before it;
					// they are used to splice the journal out of the chain.
					int lastid= journal.getInt("LTID");
					int ltipe= journal.getInt("LTType");
					
					// get previous ltid
					String tbl="";
					int LTID=0;
					int LTType=0;
					
					// Reads the head of the customer's chain, meaning the newest transaction.
					QueryResult rs = db.executeQuery("SELECT `LTID`,`LTType` from  `customers` where `ID`="+id);
					
					rs.next();
					int LTID_=rs.getInt("LTID");
					int LTType_=rs.getInt("LTType");
					closeQuery(rs);
					
					if (commit) {
						// The balance and link updates below must all land together, so they run
						// in one transaction when this servlet owns it.
						db.begin();
					}
					
					desc=translate2(user,user.getCustomerLabel())+"-ID: "+id+" "+translate2(user,"Type")+": "+((journal.getInt("Type")==0)?"DEBIT":"CREDIT")+" "+translate2(user,transactionTypes[3])+" ID:"+jid+" "+translate2(user,"Date")+": "+journal.getString("DateTime")+" "+translate2(user,"Amount")+": "+user.getCurrencyEntityById(journal.getInt("Currency"))+" "+balUp+" "+translate2(user,user.getUserLabel())+":"+journal.getString("Issuedby")+" "+translate2(user,"Notes")+": "+journal.getString("Remarks");
					db.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal` +("+balUp+") where  `ID`='"+cid+"'");
					// When the journal is itself the chain head (type 3 is the journals table),
					// the customer just takes over the journal's predecessor link and no record
					// needs walking.
					if (LTID_==jid && LTType_==3) {
						db.executeUpdate("update `customers` set `LTID`='"+lastid+"',`LTType`='"+ltipe+"'   where  `ID`='"+cid+"'");
					} else{
						
						if (id>0) {
							// Each step looks up the current record, adds balUp to its running
							// CurrentBal, and moves to its predecessor. When the predecessor is
							// the reverted journal, the current record is relinked to the
							// journal's predecessor and the walk stops. A zero LTID or LTType ends
							// the walk.
							while (LTID_!=0 && LTType_!=0) {
								tbl="";
								if (LTType_==1) {
									tbl="invoice";
								} else if (LTType_==2) {
									tbl="receipts";
								} else if (LTType_==3) {
									tbl="journals";
								} else if (LTType_==10) {
									tbl="pvoucher";
								}
								rs=db.executeQuery("select  `LTID`,`LTType` from `"+tbl+"` where `ID`="+LTID_+" and `CustomerID`="+id);
								if (db.rowCount(rs) <=0) {
									// A broken link aborts the revert before the commit.
									throwException("Transaction Record(s) in chain not found");
								}
								rs.next();
								LTID=rs.getInt("LTID");
								LTType=rs.getInt("LTType");
								closeQuery(rs);
								
								db.executeUpdate("update `"+tbl+"` set `CurrentBal`=`CurrentBal`+("+balUp+") where `ID`="+LTID_+" and `CustomerID`="+id);
								if (!(jid==LTID && LTType==3)) { // next link is not the reverted journal
									LTID_=LTID;
									LTType_=LTType;
								}
								else {
									db.executeUpdate("update `"+tbl+"` set `LTID`='"+lastid+"',`LTType`='"+ltipe+"'  where `ID`="+LTID_+" and `CustomerID`="+id);
									break;
								}
															
							}
						}
					}
					
					if (!isNotNull(request.getAttribute("nosavedeleted"))) {
						// Copies the row to journals_d before the delete, then appends who deleted
						// it, when, and the reason to the copied Remarks.
						db.executeUpdate("insert into `journals_d` select * from `journals` where `ID`="+jid);
						
					
						String reasons="  Deleted by: "+user.getUserId()+" on: "+formatDateTimeAmPm(user.timeZoneOffset)+" Reason: "+rsnr;
						
						db.executeUpdate("update `journals_d` set `Remarks`=concat(`Remarks`,' ','"+reasons+"') where `ID`="+jid);
					}			
					db.executeUpdate("delete from `journals` where `ID`="+jid);
										
					// Passes 9 when the journal's Type was 1 (credit) and 10 otherwise.
					AccountBasePage.reverseJournal( db, user, 0, jid, (ty==1?9:10));
			
					if (commit) {
						// The submission is logged inside the same transaction, before the commit.
						logSubmission(request,db, user);
						
						// If the commit fails, the database error is raised; the activity log,
						// notification and notice are then skipped.
						if (!db.commit()) {
							throwError(db.getLastError());
						}
						
						logActivity(request,user,db,translate2(user,"Reverted")+" "+translate2(user,"Transaction")+":"+desc);
						notifyUsers(user,db,9,translate2(user,"Reverted")+" "+translate2(user,"Transaction")+":"+desc);
						
						user.setNotice(" Transaction Reverted");
					}
					
				} else{
					String title="";
					String custName="";
					String company="";
					
					String mob="";
					
					
					String add="";
					
					int cid= journal.getInt("CustomerID");
						
					QueryResult rs1 = db.executeQuery(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='"+cid+"'");
					
					rs1.next();
					custName= rs1.getString("CustName");
					company= rs1.getString("CompanyName");
					
					title=asNonNull(rs1.getString("Title"));
					// Shows the mobile number if one is present, otherwise the phone number.
					if (isNotNullString(rs1.getString("MobileNumber"))) {
						mob= rs1.getString("MobileNumber");
					} else{
						mob= rs1.getString("PhoneNumber");
					} 	
					
					add= rs1.getString("Address")+" "+rs1.getString("State_Region")+" "+rs1.getString("Country");			
					rs1.close();
					
					// CustomerID 0 marks a customer who is not saved. Their details come from
					// customers1 via CustomerIDA instead, replacing the name, mobile and address
					// and clearing company and title.
					if (equalsIntString(cid,"0")) { //if is non-saved customer
						rs1=db.executeQuery("select * from `customers1`   where  `ID`='"+journal.getInt("CustomerIDA")+"'");
						if(rs1.next()){
							custName=rs1.getString("Name");
							mob=rs1.getString("Mobile");
							add=rs1.getString("Address");
							company=null; title="";
							
						}
						rs1.close();					
					}	
					

					appendString(content,"<h3 class=\"underline\">"+translateLabel(user,"Journal Transaction Details")+"</h3>"
					+"     <table class=\"table table-condensed table-striped\">"
					+"       <tbody>"

					+"<tr><td>"+user.getCustomerLabel()+" ID:</td><td>"+journal.getInt("CustomerID")+"</td></tr>"
					+"<tr><td>"+translateLabel(user,"Phone Number")+": </td> <td>"+encodeForHtml(mob)+"</td></tr>"
					+"<tr><td>"+user.getContactNameLabel()+":</td><td>"+encodeForHtml(title)+" "+encodeForHtml(custName)+"</td></tr>"
					+"<tr><td>"+user.getCompanyNameLabel()+":</td><td>"+encodeForHtml(company)+"</td></tr>"
					+"<tr><td>"+translateLabel(user,"Address")+": </td><td>"+encodeForHtml(add)+"</td> </tr>"
					+"<tr><td>"+translateLabel(user,"Journal ID")+": </td><td>"+journal.getInt("ID")+"</td></tr>"	
									
					+"<tr><td>"+translateLabel(user,"Type")+": </td><td>"+((journal.getInt("Type")==0)?"DEBIT":"CREDIT")+"</td></tr>"
					+"     <tr><td>"+translateLabel(user,"Date/Time")+": </td><td>"+formatDateAmPm(user.timeZoneOffset,journal.getString("DateTime")+" "+journal.getString("DateTime_"))+"</td></tr>"
				
					+"<tr><td>"+user.getOfficeLocationLabel()+" ID:</td><td>"+encodeForHtml(journal.getString("LocationID"))+"</td></tr>"			

						+"<tr><td>"+translateLabel(user,"Amount")+": </td><td>"+user.getCurrencyHtmlEntity()+" "+formatNumber(journal.getDouble("Amount"),2)+"</td></tr>"
						
						+"<tr><td>"+user.getUserLabel()+" ID:</td><td>"+encodeForHtml(journal.getString("Issuedby"))+"</td></tr>"
						
						+"<tr><td>"+translateLabel(user,"Notes/Remarks")+": </td><td>"+encodeForHtml(journal.getString("Remarks"))+"</td></tr>"							
					
						+"</tbody>"
								   
						+"</table>"
						+"<form "
						+" method=\"post\" "
						+" action=\"Cust_TransRevert6.jsp\""				
						+" targetcontainer=\"1\" "
						+">");
						// Hidden tokens for this page URL are written inside the form, ahead of
						// its fields.
						writeHiddenTokens(content,pageUrl,user);
							// A Reason already posted is echoed back so it is not lost when the
							// page is shown again.
							appendString(content,"<p>"+translateLabel(user,"Reason/Purpose for canceling")+": <textarea "

							+"  "
							+" name=\"Reason\""
							+" required rows=\"3\" cols=\"20\""
							+" >"+(isNotBlank(getParamString(request,"Reason"))?getSanitizedParam(request,"Reason"):"")+"</textarea></p>"
							+"<input "
							+" type=\"hidden\""
							+" name=\"revertjournal\""
							
							+" value=\"1\"/>"
							+"<input "
							+" type=\"hidden\""
							+" name=\"ID\""
							
							+" value=\""+jid+"\"/>"
							+"<input class=\"btn btn-primary\""
							+" type=\"submit\""
							
							+" value=\"Cancel Transaction\"/>"				
							+"</form>");
				}
			} else{
				throw new Exception("The transaction did not occur in your "+user.getOfficeLocationLabel()+" ");
			}						
		} catch (SQLException e) {
		
				// SQL errors are only logged; execution continues to the render or success step
				// below.
				logSqlError(db.getLastError(), e,user , getServletName());
		
		} catch (Exception e) {	
			// Other failures are shown to the user. In caller-owned mode they are also flagged as
			// TransactionSuccess false and rethrown so the caller can roll back.
			user.setError(e.getMessage());
			if (!commit) {
				request.setAttribute("TransactionSuccess",false);
				throw e;
			}
		
		}	
		
		// Only the owning mode renders a page; in caller-owned mode the outcome is left in a
		// request attribute.
		if (commit) {
			renderResponse(request, response, db, user, translateLabel(user,""), content,  0);
		} else {
			request.setAttribute("TransactionSuccess",true);
		}
      } catch (Throwable thrown) {
        // sneakyThrow lets checked exceptions escape processRequest without being declared.
        throw sneakyThrow(thrown);
      }
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_TransRevert6";
    }

    // writes a value as HTML text
    private static String encodeForHtml(Object value) {
        // String.valueOf turns null into the text "null". The five HTML-significant characters
        // become entities, and all other characters pass through unchanged.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast is not checked at runtime, so any Throwable is thrown as
        // it is. The RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
