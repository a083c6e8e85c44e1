/*
 * Lets a user enter several supplier journal rows on one form and posts them all in one database
 * transaction. Any mode other than 1 to 5 renders the form: a currency picker, a hidden
 * direct-journal flag, an empty rows table, and browser script that adds and numbers rows. On
 * submit, that script packs each row into five newline-separated tokens in the ItemsData hidden
 * field. Modes 4 and 5 split those tokens back into groups of five and check each group. For each
 * group they insert a supp_journals row, move the supplier's balance by the amount times the
 * currency rate, and optionally create a system journal entry.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The form posts to Supp_JournalWriteBulk.jsp, and this mapping routes that URL back to this same
 * servlet.
 */
@WebServlet(name="Supp_JournalWriteBulk", urlPatterns={"/Supp_JournalWriteBulk","/Supp_JournalWriteBulk.jsp"})
public class SupplierJournalBulkServlet extends BaseServlet  {
	
	// Dispatches on rpMode: 4 or 5 posts the rows, 1 to 3 add no content, and any other value
	// builds the form; every mode ends in renderResponse with whatever xmlChunk holds.
	@Override
	public void processRequest(final HttpServletRequest request,final HttpServletResponse response,final MySqlDatabase db,final UserContext userContext)   
	{
	      renderPage(request,response,userContext,db);
		  hasModuleAccess(request,userContext,db,"109",true);

		  final String scriptName=getScriptName(request);
          final StringBuilder xmlChunk=new StringBuilder();
          // The form written in the default branch sets rpMode to 4, so a normal submission lands
          // in the posting branch.
          final int mode=getIntParam(request,"rpMode");
          
		  switch(mode)
		  {

			  case 4:
			  case 5:
			  {
				  // Stays empty unless the commit succeeds, so after any error appendReply
				  // receives an empty string.
				  StringBuilder messageEnvelope=new StringBuilder();//transaction ID
		          boolean transactionCommit=true;
		          // Defaults to true when the TransactionCommit attribute is absent; a false value
		          // skips only loadConfiguration, and the commit further down still runs.
		          if(isNotNull(request.getAttribute("TransactionCommit")))
					  transactionCommit=isTrueObject(request.getAttribute("TransactionCommit"));

					try{
					if(transactionCommit){loadConfiguration(request,db,userContext);}
					 //enforce limitations
					enforceEntryLimit2(db,userContext,"`supp_journals`",userContext.getFundNoteLabel());

					// Every insert and update for every row runs after this begin and before the
					// single commit, so an exception on any row skips the commit for all rows.
					db.begin();

						//1 also posts the matching system journal entry
						final int directJE =getAbsIntValue(request,"directjounaltentry");

					final int currencyid =getAbsIntValue(request,"Currency");
					// The message is built through translateLabel, so it reaches the user in their
					// language through the catch below.
					if(isBlankObject(currencyid)){throw new Exception(translateLabel(userContext,"Transaction Currency  not provided"));}
					// One rate is used for every row in the batch and is stored on each journal
					// row as ToGCRate.
					final float ToGCRate=userContext.getCurrencyRateById(currencyid);
					String NOW="UTC_TIMESTAMP()";
					// NOW is SQL text pasted into both DateTime columns; PatchSeconds shifts it by
					// one second and is then cleared, so the shift applies to this request only.
					if(isNotNull(request.getAttribute("PatchSeconds"))){NOW="ADDTIME(UTC_TIMESTAMP(),'00:00:01')";request.setAttribute("PatchSeconds",null);};

					getParamValues(request,"Items");
					// Validate joins rows with a newline and ends each row's type token with an
					// underscore, so two rows arrive as ten tokens, for example "date, S1, 100,
					// rent, 0_, date, S2, 40, fee, 1_"; a count that is not a multiple of five
					// makes an index read throw, and the generic catch reports it.
					final String[] details = splitString("\n",trimString(getParamText(request,"ItemsData")));
					final int len=lengthOf(details);
					int i=0;
					double amount;
					String date,type,supplierid,remarks; 
					int typeId;
					double currentbalance;
					double newbalance;
						
					//each entry:
					//Date
					//SupplierID
					//Amount
					//Remarks
					//TypeOfTransaction
			  
					//Insert new rows
					for(int j=0;j<len;j+=5)//5 tokens per entry, as written by the Validate script
					{
						// Token order must match Validate: date, supplier, amount, remarks, type.
						// The trailing underscore is stripped before parsing, so "1_" gives 1 and
						// Credit, while 0 gives Debit and any other number gives Credit.
						date=htmlEscape(details[j]);supplierid=htmlEscape(details[j+1]);amount=parseDoubleSafe(htmlEscape(details[j+2]));remarks=htmlEscape(details[j+3]);typeId=parseIntSafe(removeTrailingChar(htmlEscape(details[j+4]),'_'));type=typeId==0?"Debit":"Credit";
						// The date is converted with the user's time zone offset, and a blank
						// result falls back to the current UTC date.
						date=convertDateToZone(userContext.timeZoneOffset,date,"");
						if(isBlank(date)){date=getUtcDateString();}
						if(isBlank(supplierid))
						{
							throw new Exception(translateLabel(userContext,userContext.getSupplierLabel())+" "+translateLabel(userContext,"not provided"));
						}
						// Zero and negative amounts are rejected along with missing ones, so the
						// direction of a row comes only from its type, never from its sign.
						if(isBlankObject(amount)||amount<=0.0){throw new Exception(translateLabel(userContext,"Amount   not provided"));}
						if(isBlank(remarks)){throw new Exception(translateLabel(userContext,"Remarks  not provided"));}

						//Get the current details of the supplier
						QueryResult checkdb=db.executeQuery(" select `ID`,`SLTID`,`SLTType`,`SCurrentBal` from `suppliers` "+" where  `ID`='"+escapeSql(supplierid)+"'");
						// The return value of next() is not used; a missing supplier is detected
						// instead by a null ID on the following line.
						checkdb.next();
						if(isNullObject(checkdb.getString("ID"))){throw new Exception(translateLabel(userContext,userContext.getSupplierLabel())+" "+translateLabel(userContext,"Account not found for")+" ID:"+supplierid);}
						//now we update the account balance
						
						final int SLTID=checkdb.getInt("SLTID");
						final int SLTType=checkdb.getInt("SLTType");
						// When several rows name the same supplier, this read sees the balance
						// already changed by earlier rows in the same transaction, so the stored
						// running balances chain from row to row.
						currentbalance=checkdb.getDouble("SCurrentBal");
						
						if(isNullObject(currentbalance)){currentbalance=0.0;}
						
						//update the supplier balance
						final double amountingc=amount*ToGCRate;
						// Example: a balance of 500, an amount of 100 and a rate of 1.5 give 150
						// in converted terms, so Debit yields 350 and Credit yields 650. The
						// journal stores the unconverted Amount next to this converted running
						// balance.
						if(typeId==0)
						newbalance=currentbalance-(amountingc);
						else
						newbalance=currentbalance+(amountingc);
						// The result is closed before the insert, because only the values already
						// copied out are needed from here on.
						checkdb.close();
					
						//Post into the database
						db.executeUpdate("INSERT INTO `supp_journals` "+
								"(`ID` " +
								",`Date`" +
								",`DateTime` " +
								",`DateTime_` " +
								",`SupplierID` " +
								",`Type` " +
								",`Currency`" +
								",`Amount` " +
								",`Issuedby` " +
								",`Remarks` " +
								",`SCurrentBal`" +
								",`LocationID`" +
								",`ToGCRate`" +
								",`SLTID`" +
								",`SLTType`)" +
								"VALUES" +
								" (seq_next_val('supp_journals')" +
								" ,'"+escapeSql(date)+"'" +
								", "+NOW+" " +
								","+NOW+" " +
								", '"+escapeSql(supplierid)+"'" +
								", '"+typeId+"'" +
								", '"+currencyid+"'" +
								",'"+amount+"'" +
								", '"+userContext.getUserId()+"'" +
								",  '"+escapeSql(remarks)+"'" +
								", '"+newbalance+"'" +
								",'"+userContext.getLocationId()+"'" +
							" ,"+ToGCRate+
							","+SLTID+","+SLTType+
								")");
						// Holds the ID that seq_next_val assigned in the insert just above; it
						// links the supplier update, the system journal and the log line to this
						// row.
						final int MYID=db.getLastSequenceInsertId();
						// The balance is changed in SQL relative to the column's own value, using
						// the same converted amount and sign as newbalance rather than writing
						// newbalance directly.
						db.executeUpdate(
							new StringBuilder().append("update `suppliers` set `SLTID`=").append(MYID).append(",`SLTType`='").append(3).append("', `SCurrentBal`=`SCurrentBal` ")
							.append(typeId==0?"-":"+")
							.append(" ").append(amountingc).append("   where  `ID`='").append(escapeSql(supplierid)).append("'").toString());
						//SYSTEM JOURNAL ENTRIES
						if(directJE==1){
						// Runs only when directjounaltentry is 1, the value writeHiddenInputs
						// always renders. Credit rows pass code 11 and debit rows pass code 12,
						// each with the converted amount.
						AccountBasePage.createJournal(db,userContext,MYID,typeId==1?11:12,amountingc,date,translate2(userContext,userContext.getSupplierLabel())+" Direct "+type+" "+translate2(userContext,userContext.getFundNoteLabel())+" "+translate2(userContext,"with")+" ID:"+MYID);
						}
						
						// The activity log records the unconverted amount, prefixed with the
						// currency's entity text.
						logActivity(request ,userContext ,db,  translate2(userContext,"Wrote")+" "+type+" "+translate2(userContext,userContext.getFundNoteLabel())+" "+translate2(userContext,"with")+" ID:"+MYID+" "+translate2(userContext,"for")+" "+translate2(userContext,userContext.getSupplierLabel() ) +": "+supplierid  +" Amount:"+userContext.getCurrencyEntityById(currencyid)+amount);
						
					}/*FOR*/

							
					// Called once for the whole batch, after all rows are written and before the
					// commit.
					logSubmission(request,db,userContext );
									
					// A false return from commit is handed to throwError along with the database's
					// last error.
					if(! db.commit() ){
						throwError(db.getLastError());
					}
					// The success notice is set only after the commit has gone through.
					userContext.setNotice(translateLabel(userContext,"Bulk "+userContext.getSupplierLabel()+" "+userContext.getFundNoteLabel()+" Registered"));

				
					// The reply element carries only the UserID attribute and no journal IDs.
					messageEnvelope.append("<TransactionID ");
					messageEnvelope.append("UserID=\""+userContext.getUserId()+"\" ");
					messageEnvelope.append(" />");
							
				}
				catch(SQLException e){ logSqlError(db.getLastQuery(),e,userContext,getServletName());}
				catch(Exception e){ 
					// This branch also receives the validation messages thrown above and shows
					// them to the user as the error text.
					userContext.setError(e.getMessage());}
				// Runs on both success and failure, so the reply is always appended, either
				// holding the envelope or empty.
				appendReply(xmlChunk,userContext,messageEnvelope.toString());
			  }break;

			// Modes 1 to 3 leave xmlChunk empty, so renderResponse gets only its title.
			case 1:
			case 2:
			case 3:{	
		  }break;
					
		default:{
					 // Connects the form to the script written below: the reset hook calls
					 // resetform and the validator calls Validate, which must return true before
					 // the form posts with rpMode 4.
					 writeDataEntryForm(xmlChunk,userContext,scriptName,new String[]{"rpMode","4","onpostformreset" ,"pU.ps."+scriptName+".resetform","action","Supp_JournalWriteBulk.jsp","validator","pU.ps."+scriptName+".Validate"});
                     
                    // Both layouts write the same hidden inputs, rows table and hidden fields. The
                    // passwordReset flag decides only whether they sit in two collapsible
                    // accordion panels or in a flat layout.
                    if(userContext.passwordReset)
                    { 
					appendString(xmlChunk, 
							new StringBuilder().append("<div class=\"panel-group\" id=\"").append(scriptName).append("accordion\" role=\"tablist\" aria-multiselectable=\"true\">")
							.append("<div class=\"panel panel-default\">")
							.append("    <div class=\"panel-heading\" role=\"tab\" id=\"").append(scriptName).append("headingOne\">")
							.append("<h4 class=\"panel-title\">")
							.append("<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptName).append("accordion\" href=\"#").append(scriptName).append("collapseOne\" aria-expanded=\"true\" aria-controls=\"").append(scriptName).append("collapseOne\">")
							.append("          ").append(translateLabel(userContext,"Transaction Info")).append("</a>")
							.append("</h4>")
							.append("    </div>")
							.append("    <div id=\"").append(scriptName).append("collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"").append(scriptName).append("headingOne\">")
							.append("<div class=\"panel-body\">")
							.append("").toString());
						 
							
							// Goes in the first panel, which is expanded by default through the
							// "collapse in" class.
							writeHiddenInputs(request,xmlChunk, userContext,db,scriptName);
							
								
							appendString(xmlChunk, 
							new StringBuilder().append("</div>")
							.append("    </div>")
							.append("</div>")
							.append("<div class=\"panel panel-default\">")
							.append("    <div class=\"panel-heading\" role=\"tab\" id=\"").append(scriptName).append("headingTwo\">")
							.append("<h4 class=\"panel-title\">")
							.append("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptName).append("accordion\" href=\"#").append(scriptName).append("collapseTwo\" aria-expanded=\"false\" aria-controls=\"").append(scriptName).append("collapseTwo\">")
							.append("          ").append(translateLabel(userContext,"Bulk Entries")).append("</a>")
							.append("</h4>")
							.append("    </div>")
							.append("    <div id=\"").append(scriptName).append("collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"").append(scriptName).append("headingTwo\">")
							.append("<div class=\"panel-body\">")
							.append("").toString()
							);

							// Goes in the second panel, which starts collapsed.
							writeItemsTable(request,xmlChunk, userContext,db,scriptName);
							//New Line
							appendString(xmlChunk, "<hr class=\"clear\" width=\"100%\"/>");
													
							//write Normal Line and other tags
							writeItemsFields(request,xmlChunk, userContext,db,scriptName);
							appendString(xmlChunk, 		
							new StringBuilder().append("</div>")
							.append("    </div>")
							.append("</div></div>")
								.toString()
							);
					}

					else{
						
					writeHiddenInputs(request,xmlChunk, userContext,db, scriptName);
					//New Line
					appendString(xmlChunk, "<hr class=\"clear\" width=\"100%\"/>");
					
					writeItemsTable(request,xmlChunk, userContext,db,scriptName);
					//New Line
					appendString(xmlChunk, "<hr class=\"clear\" width=\"100%\"/>");
					// Places the hidden Items and ItemsData fields in a right-floated half-width
					// column.
					appendString(xmlChunk, "<div class=\"col-sm-6 pull-right\" >");
					//write Normal Line and other tags
					writeItemsFields(request, xmlChunk, userContext,db,scriptName);
					appendString(xmlChunk, "</div>");
					}
					//Now write the scripts
					writeScripts(request,xmlChunk, userContext,db,scriptName);
					// Written after the scripts, so the form controls follow the script block.
					writeDefaultFormControls(xmlChunk, userContext,scriptName); 

		 	}break;}
			// The page title joins the supplier label and the fund note label.
			renderResponse (request,response,db,userContext,translateLabel(userContext,"Write Bulk "+userContext.getSupplierLabel()+"'s "+userContext.getFundNoteLabel()),xmlChunk,mode);
	}/*processRequest*/

	//escapes backslashes and single quotes for use inside a quoted MySQL literal
	protected String escapeSql(final String value)
	{
		// Returns null for null input. Backslashes are doubled and single quotes doubled, so
		// O'Neil\A becomes O''Neil\\A inside a quoted literal.
		if(value==null) return null;
		return value.replace("\\","\\\\").replace("'","''");
	}
    
    // Besides the currency picker and rate, renders directjounaltentry fixed at 1, so form
    // submissions request system journal entries.
    protected void writeHiddenInputs(final HttpServletRequest request,final StringBuilder xmlChunk,final UserContext userContext,final MySqlDatabase db,final String scriptName)
    {   
                appendCurrencyPicker(xmlChunk,userContext,scriptName);
                appendToGcRate(xmlChunk,userContext, scriptName);
				
		renderHiddenField(xmlChunk, userContext, "directjounaltentry",""+1,new String[0] );

    }
	
	
	// Header cells set the column indexes the script depends on: 1 date, 2 supplier, 3 type, 4
	// amount, 5 remarks. The body starts empty and is filled by addcartrow.
	protected void writeItemsTable(final HttpServletRequest request,final StringBuilder xmlChunk,final UserContext userContext,final MySqlDatabase db,final String scriptName)
    { 
	
		appendString(xmlChunk, 
			new StringBuilder().append("<div  class=\"scrolldiv table-responsive\">       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"").append(scriptName).append("SalesDescriptions\"  >")
			.append("       \t<thead>")
			.append("<tr>")
			.append("<th>").append(translateLabel(userContext,"S/N")).append("</th>")
			.append("<th>").append(translateLabel(userContext,"Date")).append("</th>")
			
			.append("<th>").append(translateLabel(userContext,userContext.getSupplierLabel())).append("</th>")
			.append("<th>").append(translateLabel(userContext,"Type")).append("</th>")
			.append("<th>").append(translateLabel(userContext,"Amount")).append("</th>")
			.append("<th>").append(translateLabel(userContext,"Remarks")).append("</th>  ")
			.append("<th></th>")
			.append("</tr>")
			.append("</thead>")
			.append("<tbody></tbody>")
			.append("</table>")
			.append("</div>").toString()
		 );
        
	}
	
	protected void writeItemsFields(final HttpServletRequest request, final StringBuilder xmlChunk,final UserContext userContext,final MySqlDatabase db,final String scriptName)
    {
		//hidden fields filled by the Validate script
        renderHiddenField(xmlChunk,userContext,"Items","",new String[]{"id",scriptName+"Items"});
        // The IDs are prefixed with scriptName so that the script's $$ lookups can find these
        // fields when Validate fills them.
        renderHiddenField(xmlChunk,userContext,"ItemsData","",new String[]{"id",scriptName+"ItemsData"});
    }
	
	// Validate walks rows 1 to length minus 2, skipping the header and the always-blank last row.
	// With a header, two filled rows and one blank row there are four rows, so rows 1 and 2 are
	// sent and Items is set to 2. addcartrow appends a row only when the last row's amount is
	// non-empty, and the amount's onchange calls it. Each change therefore grows a fresh blank
	// row, and sortcartitem renumbers the S/N cells.
	protected void writeScripts(final HttpServletRequest request,final StringBuilder xmlChunk,final UserContext userContext,final MySqlDatabase db,final String scriptName)
    {
			appendString(xmlChunk, "<script type=\"text/javascript\">");
			appendString(xmlChunk,
				new StringBuilder().append("pU.ps.").append(scriptName).append(".activerow=null;\n")
				.append(" pU.ps.").append(scriptName).append(".Validate=function()\n")
				.append("{\n")
				.append("\tvar items=  $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\")\n")
				.append("\tvar len=items.length;\n")
				.append("\tvar itemsdata=\"\";\n")
				.append("\tvar i=1;\n")
				.append("\tfor(i=1;i<len-1;i++)//i=1 because of the table header it self\n")
				.append("\t{\n")
				.append("\t\tvar sitem=$(items[i]).children();\n")
				.append("      if(sitem.eq(2).children().eq(0).children().eq(0).val()=='') {sitem.eq(2).children().eq(0).focus();alert('Select a ").append(userContext.getSupplierLabel()).append("');return false;}\n")
				.append("      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the amount');return false;}\n")
				.append("      if(sitem.eq(5).children().eq(0).val()=='') {sitem.eq(5).children().eq(0).focus();alert('Enter the remarks');return false;}\n")
				.append("\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n")
				.append("\t\titemsdata+=\"\" + sitem.eq(1).children().eq(0).val()+\"\\n\";\n")
				
				.append("\t\titemsdata+=\"\" + sitem.eq(2).children().eq(0).children().eq(0).val()+\"\\n\";\n")
				
				.append("\t\titemsdata+=\"\" + filter(sitem.eq(4).children().eq(0).val())+\"\\n\";\n")
				.append("\t\titemsdata+=\"\" + sitem.eq(5).children().eq(0).val()+\"\\n\";\n")
				.append("\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).val()+\"_\";\n")
				
				.append("\t}\n")
				.append("$$('").append(scriptName).append("Items').value=(len-2);")
				.append("$$('").append(scriptName).append("ItemsData').value=itemsdata;")
				.append("if(itemsdata=='') {alert('").append(translateLabel(userContext,"No entry was made")).append("'); return false;}")
				.append("\tif(!confirm('").append(translateLabel(userContext,"About to write bulk")).append(" ").append(userContext.getSupplierLabel()).append(" ").append(translateLabel(userContext,userContext.getFundNoteLabel())).append(" ").append(translateLabel(userContext,"Transaction")).append("'").append("+'\\n").append(translateLabel(userContext,"SHOULD I CONTINUE")).append("?'").append(")) return false;\n")
				.append("return true;")
				.append("}\n")
				.append(" pU.ps.").append(scriptName).append(".addcartrow=function(fromblur)\n")
				.append("{\n")
				.append("\tvar len= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\").length;\n")
				.append("var textval='1';\n")
				.append("if(len>1) try{textval= $(\"#").append(scriptName).append("SalesDescriptions\").find('tr').eq(len-1).children('td').eq(4).children().eq(0).val();}catch(exception){}\n")
				.append("if( textval!=''){")
				.append(" var cartitem='<tr class=\"item\" >';\n")
				.append(" cartitem +='<td>'+len+'</td>';//S/N\n")
				.append(" cartitem +='<td >").toString());
				
				 { 
					// The rendered date input is placed inside a single-quoted JavaScript string,
					// so its markup has to be free of single quotes and line breaks.
					renderDateInput (xmlChunk, userContext,"",currentDateInZone(userContext.timeZoneOffset),"",true);
				 }
				
				appendString(xmlChunk, 	
				"</td>';//Date\n" 
				+" cartitem +='<td>");
				
				{
					// Validate reads the supplier value at cell 2, first child, first child, and
					// attachPopupClass targets that same path in each new row.
					renderReadonlyPopupPicker(xmlChunk,userContext,"supplierpicker","SupplierID","",true,false,"",new String[]{"style","max-width: 100px;"}); 
				}
				
				// New rows default to DEBIT (value 0), which matches the server's treatment of 0
				// as Debit.
				appendString(xmlChunk, 		
				new StringBuilder().append("</td>';//SupplierID\n")
				.append(" cartitem +='<td><select><option value=\"\">").append(translateLabel(userContext,"Select")).append("</option>")
				.append("<option value=\"0\" selected=\" selected\">").append(translateLabel(userContext,"DEBIT")).append("</option>")
				.append("<option value=\"1\">").append(translateLabel(userContext,"CREDIT")).append("</option>")
				.append("</select>")
				.append("</td>';//Type\n")
				.append(" cartitem +='<td><input class=\"inlineeditor  numeric\"  value=\"\"  onchange=\"pU.ps.").append(scriptName).append(".addcartrow(true)\"  /></td>';//Amount\n")
				.append(" cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"250\"  /></td>';//Remarks\n")
				
				.append(" cartitem +='<td><a  onclick=\"pU.ps.").append(scriptName).append(".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n")
				.append(" cartitem +='</tr>';\t\n")
				.append(" $(\"#").append(scriptName).append("SalesDescriptions\").append(cartitem);\n").append("cartitem=null;  \n")
				.append("pU.attachPopupClass($(\"#").append(scriptName).append("SalesDescriptions\").find('tr').eq(len).children('td').eq(2).children().eq(0).children().eq(0));")
				.append(" }\n")
				.append("pU.ps.").append(scriptName).append(".sortcartitem();\n")
				.append("};\n")
				
			
				.append(" pU.ps.").append(scriptName).append(".deletecartitem=function(ind)\n")
				.append("{\n")
				.append("\t$(ind).parents('tr').eq(0).remove();\n")
				.append("\tpU.ps.").append(scriptName).append(".addcartrow();\n")
				.append("\treturn false;\n")
				.append("\t\n")
				.append("};\n")
				.append(" pU.ps.").append(scriptName).append(".resetform=function()\n")
				.append("{\n")
				.append("\t//alert('called');\n")
				.append("\t$(\" .item\",$(\"#").append(scriptName).append("SalesDescriptions\")).remove();\n")
				.append("pU.ps.").append(scriptName).append(".addcartrow();")
				.append("};\n")
				.append(" pU.ps.").append(scriptName).append(".sortcartitem=function()\n")
				.append("{\n")
				.append("//get number of children in SaleDescriptions\n")
				.append("\tvar obj= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\")\n")
				.append("\tvar len=obj.length;\n")
				.append("\tvar i=1;\n")
				.append("      var $j=0;\n")
				.append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
				.append("\t{\n")
				.append("\t\t$(obj[i]).children()[0].innerHTML=(i);\n")
				.append("\t}\n")
				.append("pU.ps.").append(scriptName).append(".activerow=$(obj[len-1]);")
				
				.append("};\n")
				.append("pU.ps.").append(scriptName).append(".addcartrow();\n")
				.append("</script> \n")
				.toString()
			);
    }
	
	@Override
	public String getServletInfo()
	{
		// Returns a fixed description naming the servlet's page.
		return "Servlet/Page Supp_JournalWriteBulk";
	}
}
