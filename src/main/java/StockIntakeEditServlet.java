/*
 * Shows and saves edits to one stock-intake record. With any rpMode other than 1 to 5, it loads
 * the intake through SqlQueries.stockIntakeQuery, filtered by ID, by editable state and, unless
 * the user holds access 90 or 92, by the user's location. It then renders a form that posts back
 * with rpMode 5. Modes 4 and 5 validate the posted values, reload the same record under the same
 * filters, then adjust the linked stocks row, the batch row, the intake row and the journal
 * between db.begin and db.commit. Every path ends in renderResponse.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockIntakeEdit", urlPatterns = {"/StockIntakeEdit","/StockIntakeEdit.jsp"})
public class StockIntakeEditServlet extends BankedCashServlet{

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
		
		renderPage(request,response,userContext,db);
		hasModuleAccess(request,userContext,db,"184",true);
		final String SCRIPT_NAME=getScriptName(request);		
				
		StringBuilder X=new StringBuilder();
        String SERVLET_NAME_STR="";
		// Modes 1 to 3 add nothing to the reply, so only the page shell is rendered for them.
		int rpMode=getIntParam(request,"rpMode");		
        switch(rpMode)
		{
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5:
				try
				{					
					loadConfiguration(request,db,userContext);
                  
					String SUID=getHtmlEscapedParam(request,"SUID");
					String BATCH_REF_NO=getHtmlEscapedParam(request,"BatchID");
			        String SUPPLIERID=getHtmlEscapedParam(request,"SupplierID");			        
					String DATE_STR2=getZonedDateParam(request,userContext,"DatePurchased"); 
					
					double PUR_QTY=getAbsDoubleValue(request,"Qty");
					double PUR_UP=getAbsDoubleValue(request,"UnitCostPrice");
					double SELLING_PRICE=getAbsDoubleValue(request,"SellingPrice");
					int TRAN_CURRENCY=getAbsIntValue(request,"Currency");
					// Checks run in a fixed order (currency, supplier, rate, then the three
					// amounts), so only the first failing rule's message reaches the user.
					if(isBlankObject(TRAN_CURRENCY)){ throw new Exception("Transaction Currency  not provided");}
					double TOGC_RATE=getAbsDoubleValue(request,"ToGCRate");
					if(isBlank(SUPPLIERID)){ throwException((userContext.getSupplierLabel()+"  not provided")); }
					if(isBlankObject(TOGC_RATE)){throwException((("Conversion rate from Transaction's Currency to " + userContext.getOfficeLocationLabel() + " Currency  not provided")));}
        
					// A zero quantity, unit cost or selling price rejects the save before any
					// lookup or update.
					if(PUR_QTY==0 || PUR_UP==0 || SELLING_PRICE==0){throwException("Either Qty Purchased or Unit Cost Price or Selling Price not provided");}
					// The three IDs are later concatenated into SQL, so each must parse as a long.
					// For example, " 0042 " becomes "42", while "abc" or a null value throws
					// "Batch ID not valid".
					SUPPLIERID=toIdValue(SUPPLIERID,userContext.getSupplierLabel()+" ID");
					BATCH_REF_NO=toIdValue(BATCH_REF_NO,"Batch ID");
					SUID=toIdValue(SUID,"Stock-Intake ID");
			
					// The filter matches the one built for display, so a save can only reach a
					// record the form could have shown.
					Map filterMap=new HashMap();
					if(isNotBlank(SUID)){filterMap.put("ID",SUID);}   
					 if(!(userContext.hasAnyAccess("90,92")))
						  {
							 filterMap.put("LocationID",userContext.getLocationId()+"");
						  }
				
					filterMap.put("Editable","1");					
					QueryResult RS=db.query("SELECT "+SqlQueries.stockIntakeQuery(userContext.getSettingTextOrZero("StockIntakeEditLimit"),filterMap));
					// next() and the ID check share one try, so a missing row, a blank ID and the
					// empty throwException all end in the same "not found or no longer editable"
					// message.
					try {
						RS.next(); 
						if(isBlank(RS.getString("ID"))){throwException("");}
					} catch (Exception e) {
						throwException(("Stock-Intake record:"+SUID+" not found or its no longer editable"));
					}
		        
					// The transaction opens only after validation and the record lookup have
					// passed.
					db.begin();
					
					int QTY_STATUS=0;
					int META_UPDATE=0;
		                      
					// The stock row is found by the intake's stored product and warehouse, not by
					// posted values, because both are read-only on the form.
					QueryResult WRS=db.query("select * from `stocks` where `PID`="+RS.getInt("ProductID")+" and `WID`="+RS.getInt("WareHouseID")+" ");
					WRS.next();
					if(isBlank(WRS.getString("ID")))
					{
						throwException("The Associated Stock Record Not Found");}
					else
					{
						int STOCK_ID=WRS.getInt("ID");
						// the stock record's prices follow only its most recent intake
						if(equalsIgnoreCaseNullable(SUID,WRS.getString("LastSID")))
						{
							META_UPDATE=1;
						}
						double PREV_QTY=RS.getDouble("Qty");
						double INSTOCK=WRS.getDouble("UnitsInStock");
						double FINAL_QTY=0;
						double M_QTY=0;
						                  
						// QTY_STATUS is 1 when the quantity is unchanged, 2 when it rose and 3
						// when it fell.
						if(PUR_QTY>PREV_QTY)
						{
							QTY_STATUS=2;
						}
						else if(PUR_QTY<PREV_QTY)
						{
							QTY_STATUS=3;
						}
						else
						{
							QTY_STATUS=1;
						}
	                      
						switch(QTY_STATUS)
						{
						case 1: //no qty change
							FINAL_QTY=(INSTOCK);
							M_QTY=0;
							break;
						case 2:
							// For example, previous Qty 10, new Qty 15 and 40 in stock give
							// FINAL_QTY 45 and M_QTY +5.
							FINAL_QTY=((INSTOCK+(PUR_QTY-PREV_QTY)));
							M_QTY=(PUR_QTY-PREV_QTY);
							break;
						case 3:
							// For example, previous Qty 10 and new Qty 4 remove 6 units. With 8 in
							// stock, FINAL_QTY is 2 and M_QTY is -6. With only 3 in stock,
							// FINAL_QTY is -3 and the save fails, reporting 3 units sold.
							FINAL_QTY=(PREV_QTY-PUR_QTY);
							FINAL_QTY=(INSTOCK-FINAL_QTY);
							M_QTY=-(PREV_QTY-PUR_QTY);
							if(FINAL_QTY<0)
							{
								throw new Exception(("\nREASON\n "+(Math.abs(FINAL_QTY))+" unit(s) of the product registerd by this stock-intake has been sold and thus stockintake can not be Updated"));
							}
							break;
						default:
							break;
						}  
						  
						String UPDATE_STR=("");
						// The column is adjusted by M_QTY inside SQL rather than set to FINAL_QTY,
						// which only serves the negative-stock check. DateOfChange takes the
						// intake's DateRegistered.
						UPDATE_STR=("UPDATE `stocks` SET `UnitsInStock` =`UnitsInStock`+("+M_QTY+"),"
	                           +("`DateOfChange`=date('"+RS.getString("DateRegistered")+"'),"));
						if(META_UPDATE!=0)
						{    
								// Price, currency, rate, date and supplier are copied to the stock
								// row only when this intake is its LastSID.
								UPDATE_STR=(UPDATE_STR+("`UnitCostPrice` = "+PUR_UP+","
	                         				+("`SellingPrice` = "+SELLING_PRICE+","
	                         					+("`Currency` = '"+TRAN_CURRENCY+"',"
	                         						+("`ToGCRate` = "+TOGC_RATE+","
	                         							+("`LastStockDate` = '"+DATE_STR2+"',"
	                         									+("`SupplierID` = "+SUPPLIERID+" ")))))));
	
						}
	                         
						//Performing Update Operation on the table
						UPDATE_STR=(removeTrailingChar(UPDATE_STR,','));
						  
						db.executeUpdate(UPDATE_STR+" WHERE `ID` ="+STOCK_ID+" ");                   
					}
					
					// The batch row is matched on `ID_` with the posted BatchID, which is parsed
					// but not checked against the reloaded record.
					db.executeUpdate(("UPDATE `stockintakes_b` SET `SupplierID` = "+SUPPLIERID+","
		                    +("`DatePurchased` = '"+DATE_STR2+"',"
		                    +("`Currency` = '"+TRAN_CURRENCY+"',"
		                    +("`ToGCRate` = "+TOGC_RATE+""
		                    +(" WHERE `ID_` ="+BATCH_REF_NO+" ")))))); 
					
					db.executeUpdate(("UPDATE `stockintakes` SET `Qty` = "+PUR_QTY+","
		                   +("`UnitCostPrice` = "+PUR_UP+","
		                   +("`SellingPrice` = "+SELLING_PRICE+""
		                   +(" WHERE `ID` ="+SUID+" ")))));
		            
					// The journal amount is quantity times unit cost times the conversion rate.
					// For example, 15 × 2.00 × 1.5 gives 45.0, dated with the posted purchase
					// date.
					AccountBasePage.updateJournal(db,userContext,parseIntSafe(SUID),15,(PUR_QTY*PUR_UP*TOGC_RATE),DATE_STR2);
					
					logSubmission(request,db,userContext); 
					
					// A false commit result is reported with the database's last error instead of
					// the success steps below.
					if(!db.commit())
					{
						throwError(db.getLastError());
					}
					
					
					// Activity logging and the user notification run only after a successful
					// commit.
					logActivity(request, userContext, db,translate2(userContext,"Updated")+" "+translate2(userContext,"Stock")+" "+translate2(userContext,"Intake")+" "+translate2(userContext,"with")+" ID:"+SUID+"");
					notifyUsers(userContext, db, 11,translate2(userContext,"Updated")+" "+translate2(userContext,"Stock")+" "+translate2(userContext,"Intake")+" "+translate2(userContext,"with")+" ID:"+SUID+"");
					  
					userContext.setNotice(("Stock-Intake with ID: '"+SUID+"'  Updated"));
			                  
					RS.close();
					
					
				}catch(SQLException e){  logSqlError(db.getLastQuery(),e ,userContext,getServletName());  }catch(Exception e){ userContext.setError(e.getMessage()); }
				// The reply is appended after both success and failure, carrying whichever notice
				// or error was set.
				appendReply(X,userContext,null);
				break;
				
			default:
		      
				// An ID parameter takes precedence, and SUID is the fallback for requests coming
				// from this page's own form.
				String ID=(getSanitizedParam(request,"ID"));           
				if(isBlank(ID)){ ID=(getHtmlEscapedParam(request,"SUID")); }           
				Map filterMap=new HashMap();
				filterMap.put("ID",ID);   
				 if(!(userContext.hasAnyAccess("90,92")))
					  {
						 filterMap.put("LocationID",userContext.getLocationId()+"");
					  }
				
				
			   filterMap.put("Editable","1");
			   QueryResult WRS=db.query("SELECT "+SqlQueries.stockIntakeQuery(userContext.getSettingTextOrZero("StockIntakeEditLimit"),filterMap));
			WRS.next(); 
		         
			// A missing row sets the "not found" error and finishes the response with the
			// messages.
			if(isNullObject((Object) WRS.getString("ID")))
			{
				userContext.setError(("Record:"+ID+" not found "));
				appendMessages(X,userContext);
				finishResponse(response, X);
			}
		         			  
			// Production intakes switch the date label from "Purchased" to "Produced" and add a
			// production suffix to the page title.
			boolean IS_PRODTCTION=WRS.getInt("isProduction")==1;
		            
			String EXTRA_CSS=("");
		            
			if(IS_PRODTCTION)
			{
				EXTRA_CSS=("display:none;");
			}
			            
			String SYS_DATE=("");            
			if(WRS.getInt("isProduction")==1)
			{
				SYS_DATE=(translateLabel(userContext,"Produced"));
			}
			else
			{
				SYS_DATE=(translateLabel(userContext,"Purchased"));
			}
		            
		            
				if(WRS.getInt("isProduction")==1)
				{
					SERVLET_NAME_STR=(" ("+userContext.getProductLabel()+" "+translateLabel(userContext,"Production")+") ");
				}else SERVLET_NAME_STR="";
		
				
					
				// The hidden rpMode 5 sends the submitted form to the save branch.
				writeDataEntryForm(X,userContext,SCRIPT_NAME,new String[]{"rpMode","5"});
			 
					
				appendString(X,("<div class=\"callout callout-info \">"+translateLabel(userContext,"If you registered the stock to a wrong product, then you may have to delete the Stock-Intake it self")
		     				+"\n"+("<br/>"+translateLabel(userContext,"If you registered the stock to a wrong")+" "+userContext.getWareHouseLabel()+", "+translateLabel(userContext,"then you may have to delete the Stock-Intake it self"))+"</div>"));
		            
				// The field names SUID, BatchID, DatePurchased, SupplierID and Qty must match the
				// parameter names the save branch reads.
				renderReadonlyInput(X,userContext,"SUID",WRS.getString("ID"),(translateLabel(userContext,"Stock-Intake")+" ID"));
				renderReadonlyInput(X,userContext,"BatchID",WRS.getString("BatchID"),(translateLabel(userContext,"Batch")+" ID"));              
				renderReadonlyInput(X,userContext,"BatchRefNo",WRS.getString("BatchRefNo"),(translateLabel(userContext,"Batch/Ref-No")));    
				// The stored date is shown in the user's time zone offset, and the save branch
				// converts it back through getZonedDateParam.
				renderDateDropdown(X,userContext,"DatePurchased",convertDateFromZone(userContext.timeZoneOffset,WRS.getString("DatePurchased"),WRS.getString("DateRegistered_")),formatTimeWithPattern(userContext.timeZoneOffset,WRS.getString("DateRegistered_")),(translateLabel(userContext,"Date")+" "+SYS_DATE),true);
		
				renderPopupPicker(X, userContext,"supplierpicker","SupplierID",(WRS.getString("SupplierID")),userContext.getSupplierLabel(),WRS.getString("Supplier"));
				renderReadonlyInput(X, userContext, "ProductID",WRS.getString("ProductID"),userContext.getProductLabel()+" ID");
				renderReadonlyInput(X, userContext, "",(WRS.getString("Product")),userContext.getProductLabel());
				renderReadonlyInput(X, userContext, "WareHouseID",WRS.getString("WareHouseID"),userContext.getWareHouseLabel()+" ID");
				renderReadonlyInput(X, userContext, "",(WRS.getString("WareHouse")+" / "+WRS.getString("OfficeLocation")),userContext.getWareHouseLabel());
			       
				appendCurrencyPicker(X, userContext, SCRIPT_NAME,WRS.getInt("Currency"));              
				appendToGcRate(X, userContext, SCRIPT_NAME,WRS.getString("ToGCRate"));              
			  
				renderDecimalInput(X,userContext,"Qty",formatNumber(WRS.getDouble("Qty"),2),translateLabel(userContext,"Quantity "+SYS_DATE),true); 
				writeDatalistFormGroup(X,userContext,"UnitCostPrice",formatNumber(WRS.getDouble("UnitCostPrice"),2),userContext.getCurrencyEntityById(WRS.getInt("Currency")),(translateLabel(userContext,"Unit Cost Price")),true,SCRIPT_NAME);
				writeDatalistFormGroup(X, userContext, "SellingPrice",formatNumber(WRS.getDouble("SellingPrice"),2),userContext.getCurrencyHtmlEntity(),(translateLabel(userContext,"Selling Price")),true,SCRIPT_NAME);
			       
			  
				writeDefaultFormControls(X,userContext,SCRIPT_NAME);

				WRS.close();
		  		break;
		}
		        
		renderResponse(request,response,db,userContext,(translateLabel(userContext,"Edit Specified")+" "+translateLabel(userContext,"Stock-Intake")+" "+SERVLET_NAME_STR),X,rpMode);
	
	}



	// Trims the value, parses it as a long and returns its plain decimal form. A null value,
	// non-numeric text or a number outside the long range all throw an Exception named after the
	// label. Leading zeros are dropped and a sign is kept, so "-07" becomes "-7".
	private static String toIdValue(String value, String label) throws Exception
	{
		try
		{
			return String.valueOf(Long.parseLong(value.trim()));
		}
		catch(NumberFormatException | NullPointerException e)
		{
			throw new Exception(label+" not valid");
		}
	}

	@Override
	public String getServletInfo()
	{
		return "Servlet/Page StockIntakeEdit";
	}

}
