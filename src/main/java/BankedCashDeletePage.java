/*
 * Shows one bank lodgment and, once confirmed, reverts it. Any rpMode other than 1 to 5 renders
 * the record's details and a form that posts back with reverttrans set. Modes 4 and 5 reload the
 * record and check its location. When reverttrans is present, they delete the row, take its amount
 * out of the bank account's balance chain through unlinkFromChain, reverse the journal entry when
 * the fund source is 0, and finish through commitRevert. These writes happen after begin and
 * before the commit inside commitRevert, all on the same connection.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankedCashDel", urlPatterns = { "/Fin_BankedCashDel", "/Fin_BankedCashDel.jsp"})
public class BankedCashDeletePage extends BaseServlet {	
       
        @Override
        public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mysqldb, UserContext uc) {
            renderPage(request, response, uc,mysqldb);
            Map<String,String> f=null;	
		hasAnyModuleAccess(request, uc, mysqldb, "204",true);
		String title=translateLabel(uc,"Bank Lodgment")+" "+translateLabel(uc,"Transaction")+" "+translateLabel(uc,"Details");
		String scriptName=getScriptName(request);
		StringBuilder sb = new StringBuilder();
        int rpMode= getIntParam(request,"rpMode");
		// The ID goes into the filter map together with Editable=1. The details view and the
		// revert therefore both read the record through the same filtered lodgment query, built
		// with the revert-limit setting.
		int ID = getAbsIntParam(request,"ID");				
		QueryResult qr =null;
		f = new HashMap<>();
		f.put("ID", ID+"");
		f.put("Editable", "1");
                 // Modes 1 to 3 add nothing to the body. Modes 4 and 5 run the revert path. Every
                 // other value shows the details and the confirmation form.
                 switch (rpMode) {
                     case 1:
                     case 2:
                     case 3:
                         break;
                     case 4:
                     case 5: {  
				try{
					qr = mysqldb.query("SELECT " +SqlQueries.bankedCashQuery( 
						uc.getSettingTextOrZero("BankTransRevertionLimit"),f)
					);
					 
					// A zero-row result gets one message that covers both a missing ID and a
					// record the filtered query no longer returns.
					if(mysqldb.rowCount(qr)<=0)throwError("Transaction Record not found or no longer reverseable");
					qr.next();

					// The location check runs even when reverttrans is absent, so a mode 4 or 5
					// request without it only validates the record. User id 1 bypasses the
					// location match.
					if(qr.getInt("LocationID")!=uc.getLocationId() && uc.getUserId()!=1)throw new Exception("The transaction did not occur in your "+uc.getOfficeLocationLabel()+" and you dont have the global privilege to Revert/Cancle It");
					
					if(isNotBlank(getParamString(request,"reverttrans"))){
						// Configuration is loaded and the transaction opened only after the revert
						// has been confirmed by the reverttrans parameter.
						loadConfiguration(request, mysqldb, uc);
						mysqldb.begin();
						//Summary of the lodgement being reverted
						String transinfo=
								translate2(uc,"Bank Lodgement")+" ID: "+ID+" "+
								translate2(uc,"Date")+": "+qr.getString("DateTime")+" "+
								translate2(uc,"Date Deposited")+": "+qr.getString("DateDeposited")+" "+
								translate2(uc,uc.getOfficeLocationLabel())+": "+qr.getInt("LocationID")+" "+
								translate2(uc,"Amount")+": "+uc.getCurrencyEntityById(qr.getInt("Currency"))+
								" "+qr.getDouble("Amount")+" "+
								translate2(uc,uc.getUserLabel())+": "+qr.getString("UserID")+" "+
								translate2(uc,"Notes")+": "+qr.getString("Notes");

						// The row is deleted before the chain is repaired. Its account, amount and
						// its own BLTID/BLTType link are read from the result fetched earlier, not
						// queried again, because the row no longer exists after this statement.
						mysqldb.execute("delete from `bankedcash` where `ID`="+ID);
						String  bktcTxBankAccId  = qr.getString("BankAccID");
						String  bktcTxBankDate  = qr.getString("DateDeposited");
						int  bktcTxLocId  = qr.getInt("LocationID");
						int  bktcTxCurrencyId  = qr.getInt("Currency");
						double  bktcTxChankedAmount  = qr.getDouble("Amount");

						int s_transCTransBLTID  = qr.getInt("BLTID");
						int s_transCTransBLTType   = qr.getInt("BLTType");
						int s_transCTransFundSource   = qr.getInt("FundSource");

						// Type 5 identifies the lodgment in the chain. The deleted row's own link
						// is passed along, so the entry that pointed at it can point past it.
						unlinkFromChain(mysqldb, bktcTxBankAccId, ID, 5, bktcTxChankedAmount, s_transCTransBLTID, s_transCTransBLTType);

						// Only fund source 0 has its journal entry reversed, using code 7 and this
						// lodgment's ID.
						if(s_transCTransFundSource==0){
							AccountBasePage.reverseJournal(mysqldb, uc, 0, ID, 7);
						}
						
						commitRevert(request, mysqldb, uc, transinfo);
					}
					
				}catch(SQLException e){
					// SQL errors are logged together with the last query. Any other exception,
					// including the location check, becomes the error shown to the user.
					logSqlError(mysqldb.getLastQuery(), e,uc,getServletName());
				}catch(Exception ex){
					uc.setError(ex.getMessage());
				}
				break;
			}
			default: {
                            qr = mysqldb.query("SELECT " +SqlQueries.bankedCashQuery( 
                                    uc.getSettingTextOrZero("BankTransRevertionLimit"),f)
                            );
                            qr.next();
                            // Notes is HTML-escaped before output. The amount is formatted with
                            // its currency prefix, and the registering user is shown as the staff
                            // title looked up by UserID.
                            appendString(sb, new StringBuilder().append("<h3 class=\"underline\">").append(translateLabel(uc,"Bank Lodgment")).append(" ").append(translateLabel(uc,"Transaction")).append(" ").append(translateLabel(uc,"Details")).append("</h3>").append("<table class=\"table table-condensed table-striped\" >").append("      \t\n").append("<tr>").append("<td>ID:</td>").append("<td><span >   ").append(qr.getString("ID")).append("</span></td>").append("</tr>    \n").append("   \n").append("<tr>").append("<td>").append(translateLabel(uc,"Amount")).append(":  </td>").append("<td><span >").append(formatDoubleWithPrefix(qr.getDouble("Amount"),uc.getCurrencyEntityById(qr.getInt("Currency")))).append("</span></td>").append("</tr>").append("<tr>").append("<td>").append(translateLabel(uc,"Date")).append(" ").append(translateLabel(uc,"Deposited")).append(":</td>").append("<td><span >   ").append(qr.getString("DateDeposited")).append("</span></td>").append("</tr>    \n").append("<tr>").append("<td>").append(translateLabel(uc,"Date")).append("/").append(translateLabel(uc,"Time")).append(" ").append(translateLabel(uc,"Registered")).append(":</td>").append("<td><span >").append(qr.getString("DateTime")).append("</span>").append("</td>").append("</tr>     \n").append("    <tr>").append("<td>").append(translateLabel(uc,uc.getOfficeLocationLabel()))
                            .append(" ID:\n").append("</td>").append("<td>").append("<span >  ").append(qr.getString("LocationID")).append("</span>   \n").append("</td>").append("    </tr>").append("   \t      \n").append("<tr>").append("<td>").append(translateLabel(uc,"Registered By")).append(":\n").append("</td>").append("<td><span> \n").append(uc.getStaffTitleByIndex(qr.getInt("UserID"))).append("</span> \n").append("</td>").append("</tr>").append("<tr>").append("<td>").append(translateLabel(uc,"Notes")).append(":\n").append("</td>").append("<td><span>   ").append(escapeHtmlEntities(qr.getString("Notes")))
                            .append("</span>").append("</td>").append("</tr>").append("</table> \n").toString());
				qr.close();												
				// The form carries rpMode 4 and posts back to this page, which is the value the
				// revert branch handles.
				appendString(sb, "<form  method=\"post\" rpMode=\"4\" action=\"Fin_BankedCashDel.jsp\" targetcontainer=\"1\" >");
				writeHiddenTokens(sb,scriptName, uc);
				// The hidden reverttrans=1 and ID fields are what make the mode 4 request perform
				// the revert instead of only validating the record.
				appendString(sb, new StringBuilder().append("<input  type=\"hidden\" name=\"reverttrans\" value=\"1\"/>").append("<input  type=\"hidden\" name=\"ID\" value=\"").append(ID).append("\"/>").append("<input class=\"btn btn-primary\" type=\"submit\" value=\"").append(translateLabel(uc,"Cancel")).append("\"/>").append("</form>").toString());
				break;
			}
		}
                 
		// Every mode ends here, with the same title and whatever the branch appended to sb.
		renderResponse(request, response, mysqldb, uc, title, sb, rpMode);
		
	} 

	/** Commits a revert and tells of it: the activity log, the users notified of bank transactions reverted, the notice. */
	protected void commitRevert(HttpServletRequest request, MySqlDatabase mysqldb, UserContext uc, String transinfo) {
		// Runs before the commit, on the connection that begin opened.
		logSubmission(request,mysqldb,uc);
		// When commit returns false, the database's last error goes to throwError. Activity
		// logging, notification type 23 and the notice come after the commit call.
		if(!mysqldb.commit()){
			throwError(mysqldb.getLastError());
		}
		logActivity(request, uc, mysqldb, translate2(uc,"Reverted")+" "+translate2(uc,"Transaction")+":"+transinfo);
		notifyUsers(uc, mysqldb, 23, translate2(uc,"Reverted")+" "+translate2(uc,"Transaction")+":"+transinfo);
		 
		uc.setNotice("Reverted Transaction: "+transinfo);
	}

	/** Takes a transaction of the given type (5 lodgment, 6 withdrawal) out of its bank account's chain: the account and the
	 * later transactions lose its amount from their balances, and the one after it (or the account) links to the one before it. */
	protected void unlinkFromChain(MySqlDatabase mysqldb, String bktcTxBankAccId, int ID, int type, double bktcTxChankedAmount,
			int s_transCTransBLTID, int s_transCTransBLTType) {
		// The account's current balance drops by the whole amount first. For example, reverting
		// 100 turns a CurrentBal of 1000 into 900.
		mysqldb.execute("update `bankacc` set `CurrentBal`=`CurrentBal`-("+
		(bktcTxChankedAmount)+")   where  `ID`='"+bktcTxBankAccId+"'");
		int s_transBLTID   = 0;
		int s_transBLTType   = 0;
		// The account row holds the head of its chain as an ID plus a type code.
		QueryResult qr2 = mysqldb.query("SELECT `BLTID`,`BLTType` "
			+ "from  `bankacc` where `ID`="+bktcTxBankAccId);
		qr2.next();
		s_transBLTID   = qr2.getInt("BLTID");
		s_transBLTType   = qr2.getInt("BLTType");  
		closeQuery(qr2);

		boolean continueScan=true;				
		//Walk the balance chain from the account head down to this transaction
		if(!(s_transBLTID == ID && s_transBLTType == type)){
			do{								
				String tableName="";
				// The link's type picks the table to read, and types 8 and 9 share banktransfers.
				switch (s_transBLTType) {
						case 2:
							tableName="receipts";
						break;	
						case 6:
							tableName="bankwithdraws";
						break;
						case 5:
							tableName="bankedcash";
						break;
						case 8: 
						case 9:
							tableName="banktransfers";
						break;
						case 10:
							tableName="pvoucher";
						break;
				}
	 
				// A type of 0 ends the walk without any relinking. Entries already passed keep
				// their reduced balances.
				if(s_transBLTType==0){
					continueScan=false;
					break;//Reached the end of the chain
				}
				// Each lookup is also restricted to the same bank account. A link into another
				// account's rows therefore returns no row and reaches throwError.
				String sql2ExecXStr="select  `BLTID`,`BLTType` from `"+tableName+"` where `ID`="+s_transBLTID   +" and `BankAccID`="+bktcTxBankAccId;
				qr2 = mysqldb.query(sql2ExecXStr);
				if(mysqldb.rowCount(qr2)<=0){
					throwError("Transaction Record(s) in chain not found");
				}
				qr2.next();//Read the next link in the chain
				int s_transUBLTID=qr2.getInt("BLTID");
				int s_transUBLTType=qr2.getInt("BLTType"); 
				closeQuery(qr2);
				// Every entry passed on the way down loses the amount from its running balance,
				// including the one that links directly to the target.
				mysqldb.execute("update"
					+ " `"
					+tableName
					+"` set `BCurrentBal`=`BCurrentBal`-("+            
					(bktcTxChankedAmount)+") where `ID`="+s_transBLTID   +" and `BankAccID`="+bktcTxBankAccId);
				if(
						(ID== s_transUBLTID  )
					&&
						(s_transUBLTType==type)
					)
				{ 
					// The entry just above the target takes over the target's own link, which
					// closes the gap the deletion left.
					mysqldb.execute("update"
						+" `"+tableName+"` "
						+"set `BLTID`='"
						+(s_transCTransBLTID)+"',`BLTType`='"
						+(s_transCTransBLTType)+"' "
						+" where `ID`="+s_transBLTID   +" and `BankAccID`="+bktcTxBankAccId); 
					continueScan=false;
				}else{
					// Step one link further down and repeat with that entry's table.
					s_transBLTID=s_transUBLTID;
					s_transBLTType=s_transUBLTType;
				}

			}while(continueScan);
		}else{//The Current Revert is at the top

			// When the target is the head, only the account's head link moves, to the target's
			// predecessor. No transaction balance changes apart from the account's CurrentBal.
			mysqldb.execute("update `bankacc` set "
				+ "`BLTID`='"+(s_transCTransBLTID)+"',"
				+ "`BLTType`='"+(s_transCTransBLTType)+"'  "
				+ "where `ID`="+bktcTxBankAccId);
		}
	}

        @Override
        public String getServletInfo() {
            return "Servlet/Page Fin_BankedCashDel";
        }
}
