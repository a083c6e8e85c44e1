/*
 * Reverts a bank transfer by deleting both paired IN and OUT rows and undoing their effect on both
 * accounts. Without the reverttrans flag it shows the row's details and a form that posts the flag
 * back. With the flag, one transaction runs twice, first for the requested row and then for its
 * INOUTID partner. Each run deletes the row and corrects the account's CurrentBal. If the row
 * heads the account's chain, the head moves to its predecessor; otherwise the chain is walked from
 * the head across several tables, adjusting newer rows' BCurrentBal and relinking the row that
 * pointed at the removed one.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankTransferDel", urlPatterns = { "/Fin_BankTransferDel", "/Fin_BankTransferDel.jsp" })
public class BankTransferRevertServlet extends  BaseServlet{

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,UserContext user) {
		          renderPage(request,response,user,db);
		          
		          // Access to module 204 is checked before the mode switch.
		          hasModuleAccess(request,user,db,"204",true);
		          
		          String scriptName=getScriptName(request);
				  StringBuilder pageBlocks=new StringBuilder();
				  int reqMode=getIntParam(request,"rpMode");
				  int reqID = getAbsIntParam(request, "ID");
                  // The row filter passes the requested ID and Editable=1 to
                  // SqlQueries.bankTransfersQuery, together with the BankTransRevertionLimit
                  // setting.
                  Map<String,String> tablePickQuery=new HashMap<String,String>(); 
				  tablePickQuery.put("ID", reqID + "");
				  tablePickQuery.put("Editable","1"); 
				  switch(reqMode)
				  {
				  case 1:
				  case 2:
				  case 3:
				          		  break;  
					   case 4:case 5:{
						           try{
						        	   QueryResult queryResult=db.runQuery("SELECT "+SqlQueries.bankTransfersQuery(user.getSettingTextOrZero("BankTransRevertionLimit"), tablePickQuery)); 
							   
						        	   // With no matching row, the message says the record is
						        	   // missing or no longer reversible.
						        	   if(db.rowCount(queryResult)<=0) throwException(translateLabel(user,"Transaction")+" "+translateLabel(user,"Record")+" "+translateLabel(user,"not found")+" "+translateLabel(user,"or")+" "+translateLabel(user,"no longer")+" "+translateLabel(user,"reverseable"));
						           
						        	   queryResult.next();
						        	  
						           // The row must belong to the user's location, except for user
						           // ID 1.
						           if(queryResult.getInt("LocationID")!=user.getLocationId()&& user.getUserId()!=1) throw new Exception(translateLabel(user,"the")+" "+translateLabel(user,"transaction")+" "+translateLabel(user,"did")+" "+translateLabel(user,"not occur")+" "+translateLabel(user,"in")+" "+translateLabel(user,"your")+" "+translateLabel(user,user.getOfficeLocationLabel()));
						            // Without reverttrans, modes 4 and 5 only run the checks above
						            // and change nothing; the confirmation form supplies
						            // reverttrans=1.
						            if(isNotBlank(getParamString(request,"reverttrans")))
							        {  
									loadConfiguration(request,db,user); 
									
										// reqInID keeps the requested ID for the final notice,
										// whatever its Type; reqOutID is its INOUTID partner.
										int reqInID=reqID, reqOutID=queryResult.getInt("INOUTID");
										int inOutMul=-1,inBLTType=8/*IN*/,outBLTType=9/*OUT*/;
										// For an IN row (Type 0) the multiplier is -1, because
										// removing it takes Amount back off the destination. Its
										// chain link type is 8 and its partner's is 9.
										if(queryResult.getInt("Type")==0)//In
										{
											inOutMul=-1;inBLTType=8/*IN*/;outBLTType=9/*OUT*/;
										}
										else
										{
											// An OUT row gets +1 and swapped link types, because
											// removing it returns Amount to the source.
											inOutMul=1;inBLTType=9/*OUT*/;outBLTType=8/*IN*/;
										}
										//Chain link type that points at the transaction being removed
										int linkBLTType=inBLTType;
										// Both runs and all chain edits share this transaction.
										db.begin(); 
										 //The second run reverts the paired IN/OUT transaction
										 for (int inoutrun=0;inoutrun<=1;inoutrun++)
								         	{
								         	    // Run 1 switches to the partner row. It flips the
								         	    // multiplier, so reverting IN 50 (amount 200, -200)
								         	    // with partner 51 then adds 200 to the source. It
								         	    // uses the partner's link type and re-reads the row
								         	    // through the same query.
								         	    if(inoutrun==1)
							     		        {
								         	    inOutMul*=-1;
								         	    reqID=reqOutID;
								         	    linkBLTType=outBLTType;
									         	    tablePickQuery=new HashMap<String,String>(); 
									            	//Get Transaction 
												if(isNonBlankObject(reqID))	tablePickQuery.put("ID", reqID + ""); 
												tablePickQuery.put("Editable","1"); 
													 queryResult=db.runQuery("SELECT "+SqlQueries.bankTransfersQuery(user.getSettingTextOrZero("BankTransRevertionLimit"), tablePickQuery)); 
													 // A zero partner ID or an unreadable partner row
													 // aborts the whole revert before commit.
													 if(reqID==0||queryResult.getRowCount()<=0) throwException(translateLabel(user,"Transaction")+" "+translateLabel(user,"Record")+" "+translateLabel(user,"not found")+" "+translateLabel(user,"or")+" "+translateLabel(user,"no longer")+" "+translateLabel(user,"reverseable"));
													    
													 queryResult.next();
								         	    }
											   String RevertTransType=this.translate2(user, "Bank Transfer");
											
											  // The log text is built from the row before its
											  // delete below.
											  String LogMessage=RevertTransType+" ID: "+reqID+" "+translate2(user,"Date")+":"+queryResult.getString("DateTime")+" "+this.translate2(user, "Date Transfered")+": "+queryResult.getString("DateTransfered")+" "+this.translate2(user, user.getOfficeLocationLabel())+": "+queryResult.getInt("LocationID")+" "+this.translate2(user, "Amount")+": "+user.getCurrencyEntityById(queryResult.getInt("Currency"))+" "+queryResult.getDouble("Amount")+" "+this.translate2(user, user.getUserLabel())+": "+queryResult.getString("UserID")+" "+this.translate2(user, "Notes")+": "+queryResult.getString("Notes");//Value of Transaction
											   
											       //Delete Item and Revert Value  
												    		db.executeUpdate("delete from `banktransfers` where `ID`="+reqID ); 
												            //Update Account Balance and rebuild the linked chain
												                        String Account=queryResult.getString("BankAccID"); 
															    		 double Amount=queryResult.getDouble("Amount"); 
													    		  // The removed row's own link is its predecessor,
													    		  // which is spliced in wherever the chain pointed at
													    		  // the removed row.
													    		  int BLTID=queryResult.getInt("BLTID");
													    		  int BLTType=queryResult.getInt("BLTType");
												                      
												                      //Account Balance  
												                                       db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+("+inOutMul+"*"+Amount+")   where  `ID`='"+Account+"'" );  
												                                     
												                               //Get Account 
												                               QueryResult acc=db.runQuery("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`="+Account ); 	                        	    
												                                    
												                                  // The account's current chain head is read after its
												                                  // balance correction.
												                                  acc.next();
												                                  int accBLTID=acc.getInt("BLTID");
												                                  int accBLTtype=acc.getInt("BLTType");
												                                  
												                                  // When the head is exactly the removed row (same ID
												                                  // and link type 8 or 9), the else branch moves
												                                  // `bankacc` to the predecessor; otherwise the loop
												                                  // walks back from the head.
												                                  closeQuery(acc);
												                                  
												                                //Transaction is not the head of the account chain
												                                if(accBLTID!=reqID||accBLTtype!=linkBLTType )
															                      {
												                                	  // Example: head receipt 90 (type 2) links to
												                                	  // transfer 50 (type 8). When 50 (amount 200) is
												                                	  // removed, receipt 90's BCurrentBal changes by -200,
												                                	  // its link matches, and it is relinked to 50's
												                                	  // predecessor.
												                                	  for(;;)
												                                	  {
												                                	 String sTableName="";
												                                	 // The link type selects the table holding the next
												                                	 // chain record: 8 and 9 `banktransfers`, 2
												                                	 // `receipts`, 10 `pvoucher`, 6 `bankwithdraws`, 5
												                                	 // `bankedcash`.
												                                	 switch(accBLTtype)
												                                	 {
												                                	 case 8:
												                                	 case 9:
												                                		 sTableName="banktransfers";break;
												                                	 case 2:
												                                		 sTableName="receipts";break;
												                                	 case 10:
												                                		 sTableName="pvoucher";break;
												                                	 case 6:
												                                	 	sTableName="bankwithdraws";break;
												                                	 case 5:sTableName="bankedcash";break;
												                                	 }														
												                                		 
												                                	 // Type 0 ends the chain, so the walk stops without
												                                	 // finding a link to the removed row.
												                                	 if(accBLTtype==0) break;
															                          acc=db.runQuery("select  `BLTID`,`BLTType` from `"+sTableName+"` where `ID`="+accBLTID+" and `BankAccID`="+Account  ); 
															                          // A chain record that cannot be read for this
															                          // account throws, aborting the revert before commit.
															                          if(db.rowCount(acc)<=0) throwException(translateLabel(user,"Transaction")+" "+translateLabel(user,"Record")+"(s) "+translateLabel(user,"in")+" "+translateLabel(user,"chain")+" "+"not"+" "+translateLabel(user,"found"));
															                        	   acc.next();
															                        	   int BLTID_=acc.getInt("BLTID");
															                        	   // The record's link is read before its balance
															                        	   // update, so the walk can continue from it.
															                        	   int BLTType_=acc.getInt("BLTType");
															                               closeQuery(acc);
															                               //update balance
															                               db.executeUpdate("update `"+sTableName+"` set `BCurrentBal`=`BCurrentBal`+("+inOutMul+"*"+Amount+") where `ID`="+accBLTID+" and `BankAccID`="+Account  ); 
															                              	//Check if this record links to the removed transaction
																                        if(reqID==BLTID_&&BLTType_==linkBLTType) 
																                        {
																		                           //Rebuild Chain
																		                          	db.executeUpdate("update `"+sTableName+"` set `BLTID`='"+BLTID+"',`BLTType`='"+BLTType+"'  where `ID`="+accBLTID+" and `BankAccID`="+Account  ); 
																		                          				                    
																	                                // After the relink no older record needs changing,
																	                                // since the removed row left no effect on balances
																	                                // before it.
																	                                break;	 
																                        } 
																                       // The walk steps one record back toward the removed
																                       // row.
																                       accBLTID=BLTID_;
															                        	   accBLTtype=BLTType_;
												                                	  }
															                      }
												                                else
												                              //Transaction is the head of the account chain
															                    {
													                            	//Rebuild Chain  
														                    	   db.executeUpdate("update `bankacc` set `BLTID`='"+BLTID+"',`BLTType`='"+BLTType+"'  where `ID`="+Account  ); 
														                    }
										
												// Logging and notification type 23 run once per run,
												// so each reverted row gets its own entry.
												logActivity(request,user,db,this.translate2(user,"Reverted")+" "+this.translate2(user,"Transaction")+":"+LogMessage );
												notifyUsers(user,db,23,this.translate2(user,"Reverted")+" "+this.translate2(user,"Transaction")+":"+LogMessage) ;
								         	}
										 logSubmission(request, db, user);
												       // The submission is logged within the transaction
												       // and the commit covers both runs; a failed commit
												       // goes to throwError with the last error.
												       if(!db.commit())throwError(db.getLastError());
										 // The notice names the requested ID and its paired ID.
										 user.setNotice(translateLabel(user,"Reverted")+" "+translateLabel(user,"Bank Transfer")+" "+translateLabel(user,"Transaction")+" ID: "+reqInID+" "+translateLabel(user,"IN-OUT")+"-ID: "+reqOutID  );
								        }						    	
						           }  catch (SQLException  e){
										 // SQL failures are logged with the last query; other
										 // exceptions, including the not-found and location
										 // checks, become the user's error.
										 logSqlError(db.getLastQuery(),e,user,getServletName());
									} catch(Exception e) {
										user.setError(e.getMessage()); 
									} 					
									break;
					   }	
				   default:
				   {
	   // The confirmation view loads the same filtered row that a revert would act on.
	   QueryResult queryResult=db.runQuery("SELECT " +SqlQueries.bankTransfersQuery(user.getSettingTextOrZero("BankTransRevertionLimit"), tablePickQuery)); 
	    	queryResult.next();
	 
		      // The table shows the row's values; the registering user is shown through
		      // getStaffTitleByIndex on UserID.
		      appendAlert(pageBlocks,"<h3 class=\"underline\">"+ translateLabel(user, "Bank Transfer Transaction Details")+"</h3>"+"<table class=\"table table-condensed table-striped\" >"+"      \t\n"+
		  			"<tr>"+
		  				"<td>ID:</td>"+
		  				"<td><span >   "+queryResult.getString("ID")+"</span></td>"+
		  			"</tr>    \n"+
		  		   "   \n"+
		  		 
		  			"<tr>"+
		  				"<td>"+translateLabel(user,"Amount")+":  </td>"+
		  				"<td><span >"+this.formatDoubleWithPrefix(queryResult.getDouble("Amount"), user.getCurrencyEntityById(queryResult.getInt("Currency")) )+"</span></td>"+
		  			"</tr>"+
		  			"<tr>"+
		  				"<td>"+translateLabel(user,  "Date") +" "+translateLabel(user,  "Transfered")+":</td>"+
		  				"<td><span >   "+queryResult.getString("DateTransfered")+"</span></td>"+
		  			"</tr>    \n"+
		  			"<tr>"+
		  				"<td>"+translateLabel(user,  "Date")+"/"+translateLabel(user,  "Time") +" "+translateLabel(user,  "Registered")+":</td>"+
		  				"<td><span >   "+queryResult.getString("DateTime")+"</span>"+
		  				 
		  				"</td>"+
		  			"</tr>     \n"+
		  			"    <tr>"+
		  				"<td>"+translateLabel(user, user.getOfficeLocationLabel())+" ID:\n"+ 
		  				"</td>"+
		  			
		  				"<td>"+ 
		  				"<span >  "+queryResult.getString("LocationID") +"</span>   \n"+"</td>"+
		  				
		  			"    </tr>"+
		  			"<tr>"+
		  				"<td>"+translateLabel(user,  "Registered")+" "+translateLabel(user,  "By")+":\n"+ 
		  				"</td>"+
		  				"<td><span > \n"+user.getStaffTitleByIndex(queryResult.getInt("UserID")) +"</span> \n"+ 
		  				"</td>"+
		  			"</tr>"+
		  		  "   "+"\n"+
		  			"<tr>"+
		  				"<td>"+translateLabel(user,  "Notes")+":\n"+ 
		  				"</td>"+
		  				"<td><span>   "+queryResult.getString("Notes")+"</span>"+
		  				 
		  				"</td>"+
		  			"</tr></table> \n"); 
		 queryResult.close();	
		 // The form posts rpMode 4 back to this page.
		 appendAlert(pageBlocks,"<form  method=\"post\" rpMode=\"4\"  action=\"Fin_BankTransferDel.jsp\" targetcontainer=\"1\" >");
		 writeHiddenTokens(pageBlocks,scriptName,user) ;
		 
		 // The hidden fields carry reverttrans=1 and the requested ID; the submit button is
		 // labelled Cancel.
		 appendAlert(pageBlocks,"<input  type=\"hidden\" name=\"reverttrans\" value=\"1\"/><input  type=\"hidden\" name=\"ID\" value=\""+reqID+"\"/><input class=\"btn btn-primary\" type=\"submit\" value=\""+"Cancel"+"\"/></form>") ;
						   
	    break;
				   }
				  }
				  // All modes end here with the page titled as transaction details.
				  renderResponse(request,response,db,user,translateLabel(user,"Bank Transfer")+" "+translateLabel(user,"Transaction")+" "+translateLabel(user,"Details"),pageBlocks,reqMode);
	}



	@Override
	public String getServletInfo() {
		
		return "Servlet/Page Fin_BankTransferDel";
	}
}
