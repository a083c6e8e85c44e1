/*
 * Registers many expenses in one request and, on other requests, builds the form that collects
 * them. With rpMode 4 or 5 it splits the posted ItemsData text into five-line items, checks each
 * item and inserts one `expensies` row per item inside a single database transaction. For
 * bank-funded items it may also dispatch a bank withdrawal registration, and it creates a journal
 * when expenses are auto-approved. Any other mode except 1 to 3 renders the fund fields, an item
 * table, hidden fields and a script whose Validate function writes the rows into ItemsData in the
 * format the save loop reads.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this servlet; the form built below posts to the .jsp one.
 */
@WebServlet(name = "Fin_ExpensesRegBulk", urlPatterns = {
		"/Fin_ExpensesRegBulk",
		"/Fin_ExpensesRegBulk.jsp"
})
public class ExpensesRegBulkServlet extends BaseServlet {
	public ExpensesRegBulkServlet() {

	}

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext context) {


		StringBuilder forms = new StringBuilder();

		renderPage(request, response, context, db);
		// Both calls run before any parameter is read or any mode is chosen.
		hasModuleAccess(request, context, db, "10", true);

		String inst_code = getScriptName(request);
		String id = "";

		// Modes 1 to 3 leave forms empty, 4 and 5 save the batch, and every other value builds the
		// form, which posts rpMode 4 back.
		int rpMode = getIntParam(request, "rpMode");

		switch (rpMode) {


		case 1:
		case 2:
		case 3:
			break;
		case 4:
		case 5:

			// Stays empty when any step throws, so appendReply then gets an empty string together
			// with the error set on the context.
			StringBuilder responseValue = new StringBuilder();
			try {
				loadConfiguration(request, db, context);
				// The entry limit is checked once for the whole batch, before any item is
				// inserted.
				enforceEntryLimit2(db, context, "`expensies`", translateLabel(context, "Expenses"));
				String locationid = context.getLocationId() + "";
				int FundFrom = getAbsIntValue(request, "FundFrom");

				int CurrencyID = getAbsIntValue(request, "Currency");
				if (isBlankObject(CurrencyID)) {
					throw new Exception("Transaction Currency  not provided");
				}
				// Currency and rate are read once, so every item in the batch is stored with the
				// same currency and ToGCRate.
				float ToGCRate = context.getCurrencyRateById(CurrencyID);
							
				// The auto-approve setting picks raw SQL fragments that go unquoted into the
				// insert: the quoted user ID or NULL, and UTC_TIMESTAMP() or NULL, so the
				// unapproved case stores real SQL NULLs.
				boolean withCollection = (context.getExpenseAutoApproved() == 1);
				String Approved = (withCollection ? "1" : "0");
				String ApprovedBy = (withCollection ? "'" + context.getUserId() + "'" : "NULL");
				String approveddate = withCollection ? "UTC_TIMESTAMP()" : "NULL";
				String amount="", purpose = "", categorysubcategory = "",FundAcctId="";

				// Everything from here to the commit shares one transaction, including the
				// dispatched withdrawals and logSubmission; an exception skips the commit.
				db.begin();
			
				getHtmlEscapedParam(request, "Items");
				// Validate joins items with a newline and ends each item with the category plus
				// '_', so two items give ten lines. If the line count is not a multiple of five,
				// indexing items[i+1] to items[i+4] runs past the array and the generic catch
				// reports the exception message.
				String[] items =splitString("\n",getParamText(request, "ItemsData"));
				int len= lengthOf(items);
				// each item spans five lines: date, amount, purpose, beneficiary, category
				for(int i=0;i<len;i+=5)
				{
					String registereddate= htmlEscape(items[i]);
					// The submitted date is read in the user's time zone, and a blank result falls
					// back to the current UTC time.
					String datetime = convertDateToZone(context.timeZoneOffset ,registereddate, "");
					if( isBlank(datetime))
					{
						datetime=getUtcDateString();
					}
					// Users without access 47 always get the current UTC time whatever date was
					// sent; the Date column is also hidden for them in the table and row template.
					if (!context.hasAccessId(47)) {
						datetime = getUtcDateString();
					}

					amount= htmlEscape(items[i+1]);
					purpose= htmlEscape(items[i+2]);
					FundAcctId= htmlEscape(items[i+3]);
					categorysubcategory= htmlEscape(items[i+4]);
					// Non-numeric, zero or negative amounts stop the whole batch, so no item of it
					// is committed.
					double tempd=parseDoubleSafe(amount);
					if (isBlankObject(tempd)||tempd <=0) {
						throw new Exception("Amount not provided");

					}


					if (isBlankObject(tempd) ||isBlank(purpose)) {
						throw new Exception("Either Purpose, or Amount  not provided");

					}

					// Compared with the current UTC time, so only dates later than the moment of
					// saving are rejected.
					if(DateRangeBuilder.isBefore(getUtcDateString(), datetime))
					{
						throw new Exception(translateLabel(context, "Specified date is in the future"));
					}


					String CategoryID = "";
					String SubCategoryID = "";



					// The category select posts values like "12-3" and the script adds '_'. With
					// that removed, "12-3_" gives CategoryID 12 and SubCategoryID 3, while an
					// unselected "_" becomes blank and stores 0 and 0. Parsing through Long keeps
					// both IDs numeric, because they go into the statement unquoted. A value
					// without '-' or with non-digits throws and ends the batch.
					categorysubcategory=removeTrailingChar(categorysubcategory,'_');
					if (isNotBlank(categorysubcategory)) {
						CategoryID = String.valueOf(Long.parseLong(categorysubcategory.split("-")[0].trim()));
						SubCategoryID = String.valueOf(Long.parseLong(categorysubcategory.split("-")[1].trim()));
					} else {
						CategoryID = SubCategoryID = "0";
					}
					// Both registration timestamps come from the database clock, and the
					// Beneficiary column takes the fourth line of the item.
					db.executeUpdate(
							"INSERT INTO `expensies` (`ID` ,`DateTime`,`DateTimeRegistered` ,`DateTimeRegistered_` ,`LocationID` ,`Amount` ,`Currency`,`Purpose` ,`UserID`,`CategoryID`,`SubCategoryID`,`Approved`,`ApprovedBy`,`DateApproved`,`ToGCRate`,`FundFrom`,`Beneficiary`)"
									+ "VALUES (seq_next_val('expensies') ,'" + datetime + "',UTC_TIMESTAMP() ,UTC_TIMESTAMP(), '" + locationid + "', '"
									+ tempd + "','" + CurrencyID + "', '" + purpose + "',  '" + context.getUserId() + "'," + CategoryID + "," + SubCategoryID
									+ "," + Approved + "," + ApprovedBy + "," + approveddate + "," + ToGCRate +",'"+FundFrom+"','"+FundAcctId+"')");

					// This ID is reused in the withdrawal notes' neighbour steps: the journal, the
					// activity log and the notification.
					int insertedId = db.getLastSequenceInsertId();
					boolean intransit = (FundFrom == 1&& getAbsIntValue(request, "WriteExpense4BW") == 0);
					if (intransit)// bank-funded expense: also register the bank withdrawal unless WriteExpense4BW is set
					{
					// The values are handed to the withdrawal servlet as request attributes. Only
					// IgnoreAcctJournalEntry is removed afterwards; the others stay on the request
					// until the next bank-funded item overwrites them.
					request.setAttribute("IgnoreAcctJournalEntry", ("1"));
					request.setAttribute("Amount", (tempd));
					request.setAttribute("BankCurrency", (CurrencyID));
					request.setAttribute("Notes",("Expense using fund from bank for: " + purpose));
					request.setAttribute("Beneficiary", (FundAcctId));
					request.setAttribute("DateWithDrawn", (datetime));
					request.setAttribute("TransactionCommit",false );

					// The withdrawal page gets a CapturingResponse wrapper, not the real response,
					// and its result is read back from the TransactionSuccess attribute.
					dispatchPageSafely(request, new CapturingResponse(response), db, context, "/Fin_BankWithdrawReg.jsp", BankWithdrawRegServlet.class);
					request.removeAttribute("IgnoreAcctJournalEntry");
					boolean execution_result = isTrueObject(request.getAttribute("TransactionSuccess"));
					if (!execution_result)// if the transaction was not a success
					{
						// Throwing here sends control to the generic catch, so the batch is not
						// committed.
						throwException("Transfered Execution For Bank Withdrawal Failed -- " + context.getError());
					}
					debugLog(context, "Transaction Status:" + execution_result);
				}


					if (withCollection) {
						// Journal type 1 is used for cash (FundFrom 0) and 2 otherwise, with the
						// amount converted by the batch rate: 50 at rate 2.0 posts 100.
						AccountBasePage.createJournal(db,  context, insertedId, ( FundFrom == 0?1:2), tempd * ToGCRate, datetime, translate2(context, "Expense") + " " + translate2(context, "with") + " ID:" + insertedId);
					}

					// event logging.
					logActivity(request, context, db, translate2(context, "Registered") + " " + translate2(context, "Expense") + " " + translate2(context, "with") + " ID:" + insertedId + " " + translate2(context, "Amount")+ ": "+context.getCurrencyEntityById(CurrencyID) + tempd);

					// Sent once per item, so a batch of n items sends n notifications, with the
					// purpose passed as the last argument.
					notifyUsers(context,db, 7,translate2(context, "Registered") + " " + translate2(context, "Expense") + " " + translate2(context, "with") + " ID: " + insertedId + " " + translate2(context, "Amount") + ": "+context.getCurrencyEntityById(CurrencyID)+tempd, "", purpose);

				}

				// The submission is logged inside the transaction, before the commit.
				logSubmission(request, db, context);
				if (!db.commit()) {
					// A failed commit is raised with the database's last error and ends in one of
					// the catches.
					throwError(db.getLastError());
				}
				context.setNotice(translateLabel(context,"Bulk Expenses Registered"));
				// Written only after a successful commit; the reply carries the user ID, not an
				// expense ID.
				responseValue.append("<TransactionID ");
				responseValue.append("UserID=\"" + context.getUserId() + "\" ");
				responseValue.append(" />");
			} catch (SQLException e) {
				logSqlError(db.getLastQuery(), e, context,getServletName());
			} catch (Exception e) {
				context.setError(e.getMessage());
			}

			appendReply(forms, context,responseValue.toString());
			break;
		default:

			// The form posts rpMode 4 to the save branch, runs Validate before submitting and
			// calls resetform after a reset.
			writeDataEntryForm(forms, context,inst_code,new String[] {"rpMode",4+"",
					"onpostformreset","pU.ps."+inst_code+".resetform",
					"action","Fin_ExpensesRegBulk.jsp",
					"validator","pU.ps."+inst_code+".Validate"
			});
			// Both layouts render the same fund fields, item table and hidden fields. The
			// passwordReset case wraps the first two in an accordion of two collapsible panels and
			// places the hidden fields inside the second panel.
			if (context.passwordReset) {
				appendString(forms,(
						"<div class=\"panel-group\" id=\"" + inst_code + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">" +"<div class=\"panel panel-default\">"
								+"    <div class=\"panel-heading\" role=\"tab\" id=\"" + inst_code + "headingOne\">" +"<h4 class=\"panel-title\">"
								+"<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + inst_code + "accordion\" href=\"#"
								+ inst_code + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + inst_code + "collapseOne\">"
								+"          " + translateLabel(context, "Expenses Info") + "</a>"
								+"</h4>"
								+"    </div>"
								+"    <div id=\"" + inst_code + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + inst_code + "headingOne\">" +"<div class=\"panel-body\">" +""));
				renderFundFields(request,forms, context, db, inst_code);
				appendString(forms,(
						"</div>"
						+"    </div></div>"
						+"<div class=\"panel panel-default\">"
						+"    <div class=\"panel-heading\" role=\"tab\" id=\"" + inst_code + "headingTwo\">" +"<h4 class=\"panel-title\">"
						+"<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + inst_code + "accordion\" href=\"#"
								+ inst_code
								+"collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + inst_code + "collapseTwo\">"
								+"          " + translateLabel(context, "Items") + "</a>"
								+"</h4>"
								+"    </div>"
								+"    <div id=\"" + inst_code + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + inst_code + "headingTwo\">" +"<div class=\"panel-body\">" +""));

				renderItemsTable(request,forms, context, db, inst_code);
				appendString(forms,("<hr class=\"clear\" width=\"100%\"/>"));
				renderHiddenFields(request,forms, context, db, inst_code);

				appendString(forms,("</div>"
						+"    </div></div></div>"));
			} else
			{
				renderFundFields(request,forms, context, db, inst_code);
				appendString(forms,(  "<hr class=\"clear\" width=\"100%\"/>"));

				renderItemsTable(request,forms, context, db, inst_code);
				appendString(forms,("<hr class=\"clear\" width=\"100%\"/>"));

				appendString(forms,("<div class=\"col-sm-6 pull-right\" >"));
				renderHiddenFields(request,forms, context, db, inst_code);
				appendString(forms,("</div>"));
			}

			renderScript(request,forms, context, db, inst_code);
			writeDefaultFormControls(forms, context, inst_code);

			break;
		} // end of the mode selection switch

		// Runs for every mode, including modes 1 to 3, where forms is still empty.
		renderResponse(request, response, db, context, translateLabel(context, "Write Expenses "), forms, rpMode);
	}

	// Currency and rate controls are always shown; the FundFrom select and bank details appear
	// only for access 36. The bank block starts hidden, and the select's onchange shows it for any
	// value other than 0.
	protected void renderFundFields(HttpServletRequest request, StringBuilder forms, UserContext context, MySqlDatabase db, String instcode) {
		appendCurrencyPicker(forms, context, instcode);
		appendToGcRate(forms, context, instcode);
		if (context.hasAccessId(36)) {
			
			writeFormGroupField(forms, context, translateLabel(context, "Source of fund"), "<select  class=\"form-control\" id=\"" + instcode + "FundFrom\"  name=\"FundFrom\" onchange=\"if(this.value==0) $('#" + instcode + "BankInfo').hide(); else $('#" + instcode + "BankInfo').show();\" >"
					+ "<option value=\"0\" selected=\" selected\">"
					+ translateLabel(context, "From Cash")
					+ "</option>" + "<option value=\"1\">"
					+ translateLabel(context, "From Bank")
					+ "</option>" + "     </select>");
			appendString(forms,("<div id=\"" + instcode + "BankInfo\" style=\"display:none;\">"));
			renderPopupPickerWithoutValue(forms,  context, "bankaccountpicker","BankAccID",  translateLabel(context, "Source Bank Account"),new String[] { "id", instcode + "BankAccID" });
			renderTextInput(forms, context, "RefNo", "", translateLabel(context, "Transaction Info/Ref No / Cheque No."),100);


			appendString(forms,("</div>"));
		}
	}
	
// The column order must match the cell indices the script reads: 0 is S/N, 1 Date, 2 Amount, 3
// Purpose, 4 Beneficiary, 5 Category and 6 the delete link.
protected void renderItemsTable(HttpServletRequest request, StringBuilder forms, UserContext context, MySqlDatabase db, String instcode) {
		
		appendString(forms,(

				"<div  class=\"scrolldiv table-responsive\">"
				+ "       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"" + instcode + "SalesDescriptions\"  >"
				+ "       \t<thead>" + "<tr>" + "<th>"
				+ translateLabel(context, "S/N") + "</th>"
				+ "<th style=\"" + (context.hasAccessId(47)?"":"display:none;") + "\">"
				+ translateLabel(context, "Date") + "</th>" + "<th>"
				+ translateLabel(context, "Amount") + "</th>" + "<th>"
				+ translateLabel(context, "Purpose") + "</th>"
				+ "  "
				+ "<th>" 
				+ translateLabel(context, "Beneficiary") +  "</th>"
				+ "<th>"
				+ translateLabel(context, "Category") + "</th>" + "<th></th>"
				+ "</tr>" + "</thead>" + "<tbody>" + "</tbody>"
				+ "</table>" + "</div>"));
	}

	// Validate fills both fields: Items with the row count and ItemsData with the serialized text
	// the save loop splits.
	protected void renderHiddenFields(HttpServletRequest request, StringBuilder forms, UserContext context, MySqlDatabase db, String instcode) {
		renderHiddenField(forms, context, "Items", "", new String[] { "id", instcode + "Items"});
		renderHiddenField(forms, context, "ItemsData", "", new String[] { "id", instcode + "ItemsData"});
	}

protected void renderScript(HttpServletRequest request, StringBuilder forms, UserContext context, MySqlDatabase db, String instcode) {
		
		appendString(forms,("<script type=\"text/javascript\">"));

		appendString(forms,
				"pU.ps."+instcode+".activerow=null;\n" + " pU.ps." + instcode + ".Validate"

						+ "=function()\n" + "{\n"
						+ "\tvar items=  $(\"#" + instcode + "SalesDescriptions\").find(\"tr\")\n" + "\tvar len=items.length;\n" + "\tvar itemsdata=\"\";\n"
						+ "\tvar i=1;\n" + "\tfor(i=1;i<len-1;i++)//i=1 because of the table header it self\n" + "\t{\n"
						+ "\t\tvar sitem=$(items[i]).children();\n"
	               + "      if(sitem.eq(2).children().eq(0).val()=='') {sitem.eq(2).children().eq(0).focus();alert('Enter the amount');return false;}\n"
	                + "      if(sitem.eq(3).children().eq(0).val()=='') {sitem.eq(3).children().eq(0).focus();alert('Enter the purpose');return false;}\n"
	                + "      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the beneficiary');return false;}\n"
						+"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n" +
								"\t\titemsdata+=\"\" + sitem.eq(1).children().eq(0).val()+\"\\n\";\n" +
								"\t\titemsdata+=\"\" + filter(sitem.eq(2).children().eq(0).val())+\"\\n\";\n" +
								 "\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).val()+\"\\n\";\n"  				
										 +"\t\titemsdata+=\"\" + sitem.eq(4).children().eq(0).val()+\"\\n\";\n"
								+"\t\titemsdata+=\"\" + sitem.eq(5).children().eq(0).val()+\"_\";\n"  					
								+ "\t}\n"
								+ "$$('"+instcode+"Items').value=(len-2);"
								+ "$$('"+instcode+"ItemsData').value=itemsdata;"
								 + "if(itemsdata=='') {alert('"+translateLabel(context,"No item was entered")+"'); return false;}"
								 +"\tif(!confirm('" +
								translateLabel(context, "About to write bulk") + " " + translateLabel(context, "Expense") + " " +
								translateLabel(context, "Transaction") + "'" +"+'\\n"+  translateLabel(context, "SHOULD I CONTINUE") + "?'" +")) return false;\n"+
								"return true;" +
			     "}\n" +
			     " pU.ps." + instcode + ".addcartrow=function(fromblur)\n" +

			 "{\n" +
			 "\tvar len= $(\"#" + instcode +
			     "SalesDescriptions\").find(\"tr\").length;\n" +
			     "var textval='1';\n" +
			     "if(len>1) try{textval= $(\"#"+instcode+"SalesDescriptions\").find('tr').eq(len-1).children('td').eq(2).children().eq(0).val();}catch(exception){}\n" +
			     "if( textval!=''" +")"+"{" +

			     		" var cartitem='<tr class=\"item\" >';\n" +
			     		" cartitem +='<td>'+len+'</td>';//S/N\n"+
			     		" cartitem +='<td style=\"" + (context.hasAccessId(47)?"":"display:none;") + "\" >"
			     		);
		// The date input's HTML is written straight into the JavaScript row template, defaulting
		// to today in the user's zone.
		renderDateInput(forms, context, "", currentDateInZone(context.timeZoneOffset),"",false);

		appendString(forms, "</td>';//Date\n"+
			     		
			     		" cartitem +='<td><input class=\"inlineeditor  numeric\"  value=\"\"  onchange=\"pU.ps."+
		instcode +".addcartrow(true)\"  /></td>';//Amount\n"+
			     		" cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"200\"  /></td>';//Purpose\n"+
		 " cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"50\"  /></td>';//beneficiary\n"+
		 
		 " cartitem +='<td>" +

"<select style=\"max-width: 100px;\"><option value=\"\">" +
 translateLabel(context, "Select") + "</option>");

		// Category options are emitted inside the template's select, and their values are the
		// category-subcategory strings parsed on save.
		writeCategoryOptions(forms,context,db, -1, -1);

		appendString(forms,
				"</select></td>';//CategorySubcategory\n"

						+" cartitem +='<td><a  onclick=\"pU.ps." + instcode +
			     ".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n" +
			     " cartitem +='</tr>';\t\n"+
			     " $(\"#"+instcode+"SalesDescriptions\").append(cartitem);\n"+
			     "cartitem=null;  \n"+
			     " }\n"+
			     "pU.ps."+instcode+".sortcartitem();\n" +
			     "};\n"+
			     " pU.ps."+instcode+".deletecartitem=function(ind)\n" +
			     "{\n"+
			     "\t$(ind).parents('tr').eq(0).remove();\n"+

					"\tpU.ps."+instcode+".addcartrow();\n" +
			     		"\treturn false;\n" +"\t\n" +
			     		"};\n"+
			     " pU.ps."+instcode+".resetform=function()\n"+
					     "{\n"+
				"\t//alert('called');\n"+		     		
					     "\t$(\" .item\",$(\"#"+instcode+"SalesDescriptions\")).remove();\n"+
				"pU.ps."+instcode+".addcartrow();"+
					     "};\n"+

					     " pU.ps."+instcode+".sortcartitem=function()\n" +
					     "{\n" +
					     "//get number of children in SaleDescriptions\n" +
					     "\tvar obj= $(\"#" + instcode +
					     "SalesDescriptions\").find(\"tr\")\n" +
					     "\tvar len=obj.length;\n" +
					     "\tvar i=1;\n"+
				"      var $j=0;\n"+
					     "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" +
					     "\t{\n" +

					     "\t\t$(obj[i]).children()[0].innerHTML=(i);\n" +//this is the s/n part
					     "\t}\n"+
					     "pU.ps."+instcode+".activerow=$(obj[len-1]);"+
					     "};\n"+

					     "pU.ps."+instcode+".addcartrow();\n"+


					     "</script> \n");
	}	

	/**
	 * Returns a short description of the servlet.
	 * 
	 * @return a String containing servlet description
	 */
	@Override
	public String getServletInfo() {
		return "Servlet/Page ";
	}

}
