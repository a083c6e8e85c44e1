/*
 * Registers a bank-to-bank fund transfer as two linked rows in `banktransfers` and serves the form
 * that submits it. Modes 4 and 5 validate the posted fields and read both accounts. Then, in one
 * database transaction, they lock both accounts, insert an IN row for the destination and an OUT
 * row for the source, cross-link the pair through INOUTID, and move each account's balance and
 * chain head onto its new row. Each row stores the account's previous head in BLTID/BLTType and
 * the resulting balance in BCurrentBal, so an account's rows form a backward-linked chain headed
 * from `bankacc`.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankTransferReg", urlPatterns = { "/Fin_BankTransferReg", "/Fin_BankTransferReg.jsp" })
public class BankTransferRegisterServlet extends BaseServlet{

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,UserContext user)   
	{
		          renderPage(request,response,user,db);
		          
		          // The module 118 access check is made before the mode switch, so it runs for the
		          // form display as well as for a submission.
		          hasModuleAccess(request,user,db,"118",true);
		          
		          String scriptName=getScriptName(request) ;
				  StringBuilder pageBlocks=new StringBuilder() ;
				  // rpMode picks the action: 1 to 3 add nothing to the page, 4 and 5 register a
				  // transfer, and any other value shows the entry form.
				  int reqMode=getIntParam(request,"rpMode") ;
				  switch(reqMode)
				  {
				  case 1:
				  case 2:
				  case 3:
				          		  break;  
					   case 4:case 5:{
						           try{ 
						        	   loadConfiguration(request,db,user) ; 
						              // Configuration is loaded and the `banktransfers` entry
						              // limit is applied before any posted field is read or
						              // validated.
						              enforceEntryLimit(db, user, "`banktransfers`", translateLabel(user,"Bank Transfer")) ;
									 String DateTransfered=getZonedDateParam(request,user,"DateTransfered");
									String Account=getHtmlEscapedParam(request,"BankAccID");
									String SAccount=getHtmlEscapedParam(request,"SBankAccID");
									String RefNo=getHtmlEscapedParam(request,"RefNo");
									double Amount=getAbsDoubleParam(request,"Amount");
									// The submitted currency is only provisional; it is replaced
									// below by the destination account's own currency.
									int Currency=getAbsIntValue(request,"BankCurrency");
									String Notes=getHtmlEscapedParam(request,"Notes");
									// The literal forms are the ones spliced into SQL; the raw
									// Account, SAccount and Notes values are still used in
									// messages and notifications.
									String accountLiteral=sqlText(Account),sAccountLiteral=sqlText(SAccount),refNoLiteral=sqlText(RefNo),notesLiteral=sqlText(Notes);
									
									// Zero is rejected as well as a blank amount, so an Amount of
									// 0 fails here while 150.5 passes on.
									if(isBlankObject(Amount)||Amount<=0) throw new Exception(translateLabel(user,"Amount")+" "+translateLabel(user,"not provided")) ;
									if(isBlank(Account)) throw new Exception(translateLabel(user,"Bank Account")+" "+translateLabel(user,"not provided"));
									if(isBlank(RefNo)) throw new Exception(translateLabel(user,"Transaction")+" "+translateLabel(user,"Reference")+" "+translateLabel(user,"Number")+" "+translateLabel(user,"not provided"));
									// The transfer date may be today or earlier in UTC; a date
									// after the current UTC date is refused.
									if(DateRangeBuilder.isBefore(getUtcDateString(),DateTransfered)) throw new Exception(translateLabel(user,"Specified date is in the future"));
									
									// These hold the sequence IDs of the two inserted rows, so the
									// pair can be cross-linked and logged.
									int INID=0,OUTID=0;
									
									//Destination account
									QueryResult objBankAcc=db.runQuery(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType` from `bankacc`  where  `ID`='"+accountLiteral+"'");
								 		objBankAcc.next();
								 		// A missing account is detected by a null ID after next(),
								 		// and the message names the requested destination ID.
								 		if(isNullObject(objBankAcc.getString("ID")))  throw new Exception(translateLabel(user,"Destination")+" "+translateLabel(user,"Bank Account")+" "+translateLabel(user,"not found")+" "+translateLabel(user,"for")+" ID:"+Account);
								 		
								 		// The destination account's currency governs the transfer,
								 		// and the source must match it below.
								 		Currency=objBankAcc.getInt("Currency");//Bank Account Currency
								 		// These pre-lock balance and chain-head values are
								 		// replaced by the locked reads inside the transaction;
								 		// this first read serves the existence and currency
								 		// checks.
								 		double BankBal=objBankAcc.getDouble("CurrentBal");
								 		if(isNullObject(BankBal)) BankBal=0;
							   	 		   //Transactional Bank Balance
							   	 		   BankBal=BankBal+Amount ;
								 		int BLTID=objBankAcc.getInt("BLTID"),BLTType=objBankAcc.getInt("BLTType");
								 		
								 		//Source account
								 		QueryResult objSBankAcc=db.runQuery(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType` from `bankacc`  where  `ID`='"+sAccountLiteral+"'");
								 		objSBankAcc.next();
								 		if(isNullObject(objSBankAcc.getString("ID")))  throw new Exception(translateLabel(user,"Source")+" "+translateLabel(user,"Bank Account")+" "+translateLabel(user,"not found")+" "+translateLabel(user,"for")+" ID:"+SAccount);
								 		// Both accounts must use the same currency, because no
								 		// conversion is done: one Amount is added to one account
								 		// and taken from the other.
								 		if(objSBankAcc.getInt("Currency")!=Currency) throw new Exception(translateLabel(user,"the")+" "+translateLabel(user,"two")+" "+translateLabel(user,"bank accounts")+" "+translateLabel(user,"operate")+" "+translateLabel(user,"on")+" "+translateLabel(user,"different")+" "+translateLabel(user,"currencies"));
								 		
								 		double SBankBal=objSBankAcc.getDouble("CurrentBal");
								 		if(isNullObject(SBankBal)) SBankBal=0;
								 		SBankBal=SBankBal-Amount;
								 		int SBLTID=objSBankAcc.getInt("BLTID"),SBLTType=objSBankAcc.getInt("BLTType");
								 		
								 		// The current rate for the account currency is stored as
								 		// ToGCRate on both rows of the pair.
								 		float currencyRate=user.getCurrencyRateById(Currency);
							   	 	
							    	    	// Everything from here to commit is one transaction,
							    	    	// so the two rows, the back-link and both account
							    	    	// updates are committed together.
							    	    	db.begin();
							    	    	//Lock both accounts and read their balances and chain heads within the transaction
							    	    	QueryResult objLockBal=db.runQuery(" select `CurrentBal`,`BLTID`,`BLTType` from `bankacc`  where  `ID`='"+accountLiteral+"' for update");
							    	    	objLockBal.next();
							    	    	// The locked balance plus Amount is the destination's
							    	    	// new running balance; for example 500 plus 200 gives
							    	    	// 700, stored as BCurrentBal on the IN row.
							    	    	BankBal=objLockBal.getDouble("CurrentBal")+Amount;
							    	    	BLTID=objLockBal.getInt("BLTID");BLTType=objLockBal.getInt("BLTType");
							    	    	objLockBal.close();
							    	    	objLockBal=db.runQuery(" select `CurrentBal`,`BLTID`,`BLTType` from `bankacc`  where  `ID`='"+sAccountLiteral+"' for update");
							    	    	objLockBal.next();
							    	    	// The source's running balance drops by Amount; for
							    	    	// example 1000 minus 200 gives 800 on the OUT row.
							    	    	SBankBal=objLockBal.getDouble("CurrentBal")-Amount;
							    	    	SBLTID=objLockBal.getInt("BLTID");SBLTType=objLockBal.getInt("BLTType");
							    	    	objLockBal.close();
							    	    	           //Starting with IN
									            	            db.executeUpdate("INSERT INTO `banktransfers` set `ID`=seq_next_val('banktransfers') " +
												 	    ",`DateTime`=UTC_TIMESTAMP(),`DateTime_`=UTC_TIMESTAMP(),`DateTransfered`='"+DateTransfered+"' "+
													    ",`Currency`='"+Currency+"' "+
													    ",`ToGCRate`='"+currencyRate+"' "+
													    ",`Amount`='"+Amount+"' "+
													    ",`RefNo`='"+refNoLiteral+"' "+
													    ",`UserID`='"+user.getUserId()+"' "+
													    ",`Notes`='"+notesLiteral+"'" +
													    ",`LocationID`='"+user.getLocationId()+"'"+
													    ",`Type`=0"+
													    ",`BankAccID`='"+accountLiteral+"' "+
													    ",`BLTID`='"+BLTID+"'" +
													    ",`BLTType`='"+BLTType+"'"+
													    ",`BCurrentBal`='"+BankBal+"'"+
													    "");
									                    	// The IN row is Type 0 and stores the destination's
									                    	// previous head as its BLTID/BLTType link.
									                    	INID=db.getLastSequenceInsertId();
									                    	//Then OUT, linked to IN
									            	            db.executeUpdate("INSERT INTO `banktransfers` set `ID`=seq_next_val('banktransfers') " +
												 	    ",`DateTime`=UTC_TIMESTAMP(),`DateTime_`=UTC_TIMESTAMP(),`DateTransfered`='"+DateTransfered+"' "+
													    ",`Currency`='"+Currency+"' "+
													    ",`ToGCRate`='"+currencyRate+"' "+
													    ",`Amount`='"+Amount+"' "+
													    ",`RefNo`='"+refNoLiteral+"' "+
													    ",`UserID`='"+user.getUserId()+"' "+
													    ",`Notes`='"+notesLiteral+"'" +
													    ",`LocationID`='"+user.getLocationId()+"'"+
													    ",`Type`=1"+
													    ",`BankAccID`='"+sAccountLiteral+"' "+
													    ",`BLTID`='"+SBLTID+"'" +
													    ",`BLTType`='"+SBLTType+"'"+
													    ",`BCurrentBal`='"+SBankBal+"'"+
													    ",`INOUTID`='"+INID+"'"+
													    "");
									                    	// The OUT row is Type 1 and already points at the IN
									                    	// row through INOUTID.
									                    	OUTID=db.getLastSequenceInsertId();
											                      // The IN row can be linked to its OUT partner only
											                      // now, because OUTID is known only after the second
											                      // insert.
											                      db.executeUpdate("update `banktransfers` set `INOUTID`='"+OUTID+"' where `ID`="+INID);
											       
											       //Account balances and chain heads
												db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal` - "+Amount+",`BLTID`='"+OUTID+"',`BLTType`='"+9/*OUT*/+"'   where  `ID`='"+sAccountLiteral+"'" );
												// Each account's head now points at its own new row,
												// 9 marking an OUT head and 8 an IN head, the codes
												// the revert page follows when walking a chain.
												// Balances change by relative SQL arithmetic on the
												// locked rows.
												db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal` + "+Amount+",`BLTID`='"+INID+"',`BLTType`='"+8/*IN*/+"'   where  `ID`='"+accountLiteral+"'" );
											     
												   logSubmission(request,db,user);
												       // The submission is logged inside the transaction; a
												       // failed commit goes to throwError with the
												       // database's last error.
												       if(!db.commit())throwError(db.getLastError());
												   // Activity logging, notification type 22 and the
												   // user notice happen only after a successful commit.
												   logActivity(request,user,db,this.translate2(user,"Registered")+" "+this.translate2(user,"Bank Transfer")+" "+this.translate2(user,"with")+" "+this.translate2(user,"OUT")+"-ID:"+OUTID+" "+this.translate2(user,"IN")+"-ID"+INID ); 
												   notifyUsers(user,db,22,this.translate2(user,"Registered")+" "+this.translate2(user,"Bank Transfer")+" "+this.translate2(user,"with")+" "+this.translate2(user,"OUT")+"-ID:"+OUTID+" "+this.translate2(user,"IN")+"-ID"+INID+" "+this.translate2(user,"Amount")+":"+user.getCurrencyEntityById(Currency)+Amount,"",Notes) ; 												 
												  user.setNotice(translateLabel(user,"Bank Transfer")+" "+translateLabel(user,"of")+" : "+user.getCurrencyEntityById(Currency)+" "+Amount+" "+translateLabel(user,"registered") );
				            
								  				  objSBankAcc.close() ; 
						                }catch (SQLException  e){
											 // SQL failures are logged with the last query text;
											 // any other exception, including the validation
											 // messages above, becomes the user's error.
											 logSqlError(db.getLastQuery(),e,user,getServletName());
										} catch(Exception e) {
												user.setError(e.getMessage());
										}					
						  					    // The reply is appended on success and on error
						  					    // alike, and the break keeps the entry form off the
						  					    // page.
						  					    appendReply(pageBlocks,user,null);		   
						  					    break;
			            }	  
								
				    default:
				    	 
				 // The form posts back with rpMode 4, which leads into the registration branch.
				 writeDataEntryForm(pageBlocks,user,scriptName,new String[] {"rpMode","4"} );	

				    renderDateDropdown(pageBlocks,user,"DateTransfered",translateLabel(user,"Date Transfered"));
			    	// Picking a source account calls the bankaccselected function defined in the
			    	// script below.
			    	renderRequiredPopupPicker(pageBlocks,user,"bankaccountpicker","SBankAccID",translateLabel(user,"Source Bank Account"),new String[] {"popupcallback","pU.ps."+scriptName+".bankaccselected"}); 	  
							  		   
			    	// The destination picker has no callback.
			    	renderRequiredPopupPicker(pageBlocks,user,"bankaccountpicker","BankAccID",translateLabel(user,"Destination Bank Account"),new String[] {});
	  	        
						            renderRequiredTextInput(pageBlocks,user,"RefNo","",translateLabel(user,"Ref No(Transaction Id)"),scriptName+"RefNo");
							        
							        // The Amount field is prefixed with the user's currency HTML
							        // entity.
							        writeDatalistFormGroup(pageBlocks,user,"Amount","",user.getCurrencyHtmlEntity(),translateLabel(user,"Amount"),true,scriptName,new String[]{"id",scriptName+"Amount"} );
							        // Notes are capped at 500 characters on the form.
							        renderTextArea(pageBlocks,user,"Notes","",translateLabel(user,"Notes"),null,false,new String[]{"maxlength", "500","rows","2"});		
									// The callback copies the text of the picked row's second cell
									// into every span with class scriptName followed by tcurrency.
									appendAlert(pageBlocks,"<script type=\"text/javascript\">pU.ps."+scriptName+".bankaccselected=function(elem,trobj)\n" + 
											"{\n" + 
											"var symbol=$(trobj).children().eq(1).text();\n"+
									"$('span."+scriptName+ "tcurrency').html(symbol);\n"+
											"}\n" + 
											"</script>") ;
									
									writeDefaultFormControls(pageBlocks,user,scriptName) ;
									break;
				    }
				 
				  // Every mode ends here, with blocks that may be empty for modes 1 to 3.
				  renderResponse(request,response,db,user,translateLabel(user,"Register")+" "+translateLabel(user,"Bank to Bank")+" "+translateLabel(user,"Fund")+" "+translateLabel(user,"Transfer"),pageBlocks,reqMode);
	}
	


	// Backslashes are doubled and single quotes are doubled for a quoted SQL string, so O'Neil
	// becomes O''Neil. A null value stays null.
	private static String sqlText(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String getServletInfo() {
		
		return "Servlet/Page Fin_BankTransferReg";
	}
}
