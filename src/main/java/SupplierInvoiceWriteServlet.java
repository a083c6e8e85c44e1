/*
 * Registers a service invoice against a supplier, or renders the form that submits one. Modes 4
 * and 5 validate the posted fields and insert a `supplier_invoice` row inside one open
 * transaction. They then dispatch to the supplier journal page for a credit entry. A paid invoice
 * also gets a debit entry and an expense registration. Request attributes carry the inputs to
 * those dispatched pages and carry their `TransactionSuccess` result back, and `TransactionCommit`
 * false keeps every step uncommitted until this servlet commits. The reply is XML holding the new
 * ID and the suppliers updated since the client's `LastUpdate`.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_SInvoiceWrite", urlPatterns = { "/Supp_SInvoiceWrite","/Supp_SInvoiceWrite.jsp" })
public class SupplierInvoiceWriteServlet extends BaseServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext userContext) {
		// Collects either the form markup or the XML reply, and is handed to renderResponse at the
		// end whatever the mode.
		StringBuilder sb = new StringBuilder();

			renderPage(request, response, userContext,db);
			hasModuleAccess(request, userContext, db,"231",true);
			String scriptName = getScriptName(request);
			// Modes 1 to 3 add nothing, modes 4 and 5 save a submission, and any other value
			// builds the form; the form itself posts rpMode 4, so submitting it lands in the save
			// branch.
			int rpMode = getIntParam(request, "rpMode");
			switch (rpMode) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5:
				StringBuilder xmloutput = new StringBuilder();

				try {
					loadConfiguration(request, db, userContext);
					enforceEntryLimit2(db, userContext, "`supplier_invoice`",userContext.getSupplierLabel()+" Service Invoice");

					String supplierid = getHtmlEscapedParam(request, "SupplierID");
					double amount = getAbsDoubleParam(request, "Amount");
					int stat = getAbsIntValue(request, "PaymentStatus");
					String __BatchRefNo = getHtmlEscapedParam(request, "BatchRefNo");
					String __Description = getHtmlEscapedParam(request, "Description");
					int ttcurrid = getAbsIntValue(request, "Currency");
					if (isBlankObject(ttcurrid))
						throw new Exception(translateLabel(userContext,"Transaction Currency  not provided"));
					// The rate looked up for the chosen currency is stored with the invoice as
					// `ToGCRate`.
					float currencyrate = userContext.getCurrencyRateById(ttcurrid);

					String __Date = getZonedDateParam(request, userContext, "Date");
					// A missing transaction date falls back to the current UTC date.
					if (__Date.isEmpty())
						__Date = getUtcDateString();

					String __paymentduedate = getZonedDateParam(request, userContext, "PaymentDueDate");
					// A Paid invoice (status 1) takes the transaction date as its due date, even
					// when a later due date was posted.
					if ((__paymentduedate.isEmpty()) ||stat==1)
						__paymentduedate = __Date;

					// All field checks run before db.begin, so rejected input opens no
					// transaction.
					if (isBlank(supplierid))
						throw new Exception(translateLabel(userContext,userContext.getSupplierLabel()) + " "+translateLabel(userContext,"not provided"));

					if (isBlankObject(amount) || amount <= 0)
						throw new Exception(translateLabel(userContext,"Amount   not provided"));

					if (isBlank(__Description))
						throw new Exception(translateLabel(userContext,"Description  not provided"));

					// This transaction spans the insert and every dispatched journal and expense
					// page; because they are told not to commit, the single commit further down
					// applies all of them together or none.
					db.begin();

					// Existence check on the supplier: the invoice is written only when the ID
					// read back is non-null.
					QueryResult srs = db.executeQuery(" select `ID` from `suppliers`  where  `ID`='" + sqlLiteral(supplierid) + "'");
					srs.next();
					if (isNullObject(srs.getString("ID")))
						throw new Exception(translateLabel(userContext,userContext.getSupplierLabel()) + " "+translateLabel(userContext,"Account not found for")+" ID:" + (supplierid));

					// The ID comes from the `supplier_invoice` sequence, and both timestamp
					// columns are set to UTC_TIMESTAMP() at insert time.
					db.executeUpdate("INSERT INTO `supplier_invoice` set `ID`=seq_next_val('supplier_invoice')" + ",`Date`='" + sqlLiteral(__Date) + "'"
							+ ",`SupplierID`='" + sqlLiteral(supplierid) + "'" + ",`PaymentDueDate`='" + sqlLiteral(__paymentduedate) + "'" + ",`PaymentStatus`='"
							+ stat + "'" + ",`BatchRefNo`='" + sqlLiteral(__BatchRefNo) + "'" + ",`Description`='" + sqlLiteral(__Description) + "'" + ",`Currency`='"
							+ ttcurrid + "'" + ",`Amount`='" + amount + "'" + ",`UserID`='" + userContext.getUserId() + "'"
							+ ",`LocationID`='" + userContext.getLocationId() + "'" + ",`ToGCRate`=" + currencyrate + ""
							+ ",`DateTime`=UTC_TIMESTAMP()  " + ",`DateTime_`=UTC_TIMESTAMP() ");

					// The sequence ID just used; it appears in the activity log, the notice and
					// the XML reply.
					int transid = db.getLastSequenceInsertId();

					// These attributes are the inputs read by the journal page: Type "1" is the
					// credit entry, and TransactionCommit false keeps it inside this transaction.
					request.setAttribute("Remarks", "Service Invoice :" + (__BatchRefNo) + " " + (__Description));
					request.setAttribute("directjounaltentry", "1");
					request.setAttribute("Type", "1");
					request.setAttribute("PatchSeconds", "true");
					request.setAttribute("TransactionCommit", false);
					
					debugLog(userContext, "calling credit journal");
					// The dispatched page writes to a separate CapturingResponse rather than the
					// client's response, and its outcome is read back from the
					// `TransactionSuccess` request attribute.
					dispatchPage(request,new CapturingResponse(), db, userContext, "/Supp_JournalWrite.jsp",SuppJournalWrite.class);
					boolean txnSuccess = isTrueObject(request.getAttribute("TransactionSuccess"));
					if (!txnSuccess) {
						throwException("Transfered Execution For Credit "+userContext.getFundNoteLabel()+" Failed -- "+userContext.getError());
					}
					debugLog(userContext,"Transaction Status:" + txnSuccess);
					
					// A Paid invoice is settled at once, so a debit journal entry (Type "0") and
					// an expense record follow the credit entry.
					if(stat==1) {
						request.setAttribute("Remarks", "Payment on Service Invoice :" + (__BatchRefNo) + " " + (__Description));
						request.setAttribute("directjounaltentry", "1");
						request.setAttribute("Type", "0");
						request.setAttribute("PatchSeconds", "true");
						request.setAttribute("TransactionCommit", false);
						
						debugLog(userContext, "calling debit journal");
						dispatchPage(request,new CapturingResponse(), db, userContext, "/Supp_JournalWrite.jsp",SuppJournalWrite.class);
						txnSuccess = isTrueObject(request.getAttribute("TransactionSuccess"));
						if (!txnSuccess) {
							throwException("Transfered Execution For debit "+userContext.getFundNoteLabel()+" Failed -- "+userContext.getError());
						}
						debugLog(userContext,"Transaction Status:" + txnSuccess);
						
						// Fin_ExpensesReg
						request.setAttribute("Beneficiary", ""+userContext.getSupplierLabel()+" " + supplierid + "");
						request.setAttribute("Purpose", "Payment on Service Invoice :" + (__BatchRefNo) + " " + (__Description));
						request.setAttribute("DateTime", __Date);

						// Set again before the expense dispatch so that page also leaves the
						// commit to this servlet.
						request.setAttribute("TransactionCommit", false);
						// The expense page reads Beneficiary, Purpose and DateTime from the
						// request along with the fund fields posted by the form.
						dispatchPage(request,new CapturingResponse(), db, userContext, "/Fin_ExpensesReg.jsp",ExpensesRegistrationServlet.class);
						txnSuccess = isTrueObject(request.getAttribute("TransactionSuccess"));
						if (!txnSuccess) {
							throwException(translateLabel(userContext,"Transfered Execution For Expense Registration Failed -- "+userContext.getError()));
						}
						debugLog(userContext,translateLabel(userContext,"Transaction Status")+":" + txnSuccess);
					}
					
					logSubmission(request, db, userContext);
					
					// Reached only if every step above succeeded; any exception before this jumps
					// to the catch blocks and skips the commit.
					if (!db.commit())
						throwError(db.getLastError());
					logActivity(request, userContext, db,
							translate2(userContext,"Registered") + " " + translate2(userContext,userContext.getSupplierLabel()) + "  Service Invoice " + translate2(userContext,"with") +" ID:" + transid + " "+translate2(userContext,"for")+" " + translate2(userContext,userContext.getSupplierLabel()) + ": " + supplierid
									+ " Amount:" + userContext.getCurrencyEntityById(ttcurrid) + amount);

					userContext.setNotice(userContext.getSupplierLabel() + "  Service Invoice "+translateLabel(userContext,"with")+" ID: " + transid + "  "+translateLabel(userContext,"Registered"));
					// Opens the XML reply; the supplier rows are nested inside it, and it is
					// closed after the loop.
					xmloutput.append("<TransactionID val=\"" + transid + "\" " + ">");

					// Example: "1700000000.5" passes the check and becomes
					// FROM_UNIXTIME(1700000000.5); "1700000000;" fails and is emptied, so the
					// query falls back to CURRENT_TIMESTAMP and returns only rows stamped at or
					// after the current time.
					String lasupdate = getParamString(request, "LastUpdate");
					// only a numeric unix timestamp may go into the query
					if (!lasupdate.matches("\\d+(\\.\\d+)?"))
						lasupdate = "";

					QueryResult Csurs = db.executeQuery(
							"SELECT `ID`,`LastTransDate`,`SCurrentBal`,`CreditLimit` FROM `suppliers` where  `LastUpdate`>=" + ((lasupdate.isEmpty()) ? "CURRENT_TIMESTAMP" : ("FROM_UNIXTIME(" + lasupdate + ")")));
					while (Csurs.next()) {
						// The IDC colour flags a negative balance: -5 gives "red", while 0 or
						// above gives "green".
						String cbal = Csurs.getDouble("SCurrentBal") < 0 ? "red" : "green";
						xmloutput.append("<USU I=\"" + Csurs.getString("ID") + "\" " + "LD=\""
								+ (Csurs.getString("LastTransDate")) + "\" " + "CB=\""
								+ formatDoubleWithPrefix((Csurs.getDouble("SCurrentBal")), userContext.getCurrencyHtmlEntity()) + "\" " + "CL=\""
								+ formatDoubleWithPrefix((Csurs.getDouble("CreditLimit")), userContext.getCurrencyHtmlEntity()) + "\" " + "IDC=\""
								+ cbal + "\" " + "/>");
					}
					Csurs.close();
					xmloutput.append("</TransactionID>");

					Csurs.close();

				} catch (SQLException e) 
				{
					// On any failure the error is kept on userContext, and appendReply still runs
					// with whatever XML was built, possibly none.
					logSqlError(db.getLastQuery(), e, userContext,getServletName());
				} catch (Exception e) 
				{
					userContext.setError(e.getMessage());
				}
				appendReply(sb, userContext, xmloutput.toString());
				break;
			default: {
				// The form posts rpMode 4 and names the Validate and confirmmessage script
				// functions defined further down.
				writeDataEntryForm(sb, userContext, scriptName, new String[] { "rpMode", "4",
						"validator", "pU.ps." + scriptName + ".Validate", "confirmmessage", "pU.ps." + scriptName + ".confirmmessage" });
				renderDateDropdown(sb, userContext, "Date", "",  "",translateLabel(userContext,"Transaction Date"), true);
				appendSupplierPicker(sb, userContext, db, scriptName);
				
				appendCurrencyPicker(sb, userContext, scriptName);
				appendToGcRate(sb, userContext, scriptName);
				writeDatalistFormGroup(sb,userContext, "Amount","", userContext.getCurrencyHtmlEntity(), translateLabel(userContext,"Amount") ,true, scriptName,
						new String[] { "id",scriptName+"Amount"});		
				renderTextInput(sb, userContext, "BatchRefNo","", translateLabel(userContext,"Batch / Reference / Invoice No"), scriptName+"BatchRefNo", 25);
				renderTextArea(sb, userContext, "Description","", translateLabel(userContext,"Description (services rendered, purpose)"), null, true, new String[] { "maxlength", "250", "rows"  ,"3" });
				// Changing the status toggles both AsExpense blocks: the due date block starts
				// visible and the fund block hidden, so choosing Paid swaps them.
				writeFormGroupField(sb, userContext, translateLabel(userContext,"Payment Status"), "<select class=\"form-control\"  val=\"" + 0
						+ "\" name=\"PaymentStatus\"   onchange=\"$('."+scriptName+"AsExpense').toggle();\" >"
							+ "<option value=\"0\" selected=\" selected\">"+translateLabel(userContext,"Pending")+"</option>"
							+ "<option value=\"1\">"+translateLabel(userContext,"Paid")+"</option>"
							+"</select>");
				appendString(sb,"<div class=\""+scriptName+"AsExpense\" >");
				renderDateDropdown(sb, userContext, "PaymentDueDate", "",  "",translateLabel(userContext,"Payment Due Date"), true);
				appendString(sb,"</div>");
				appendString(sb,"<div class=\""+scriptName+"AsExpense\" style=\"display:none;\">");
				writeFundPicker(sb, userContext, db, scriptName, translateLabel(userContext,"Expense"));
				// access right 36 allows choosing between cash and bank as the source of fund
				if(userContext.hasAccessId(36)){
					writeFormGroupField(sb, userContext, translateLabel(userContext,"Source of fund"), "<select  class=\"form-control\" id=\"" + scriptName
								+ "FundFrom\"  name=\"FundFrom\" onchange=\"if(this.value==0) $('#"+scriptName+"BankInfo').hide(); else $('#"+scriptName+"BankInfo').show();\" >"
									+ "<option value=\"0\" selected=\" selected\">"+translateLabel(userContext,"From Cash")+"</option>"
									+ "<option value=\"1\">"+translateLabel(userContext,"From Bank")+"</option>"
								+ "     </select>"
							);
					appendString(sb,"<div id=\""+scriptName+"BankInfo\" style=\"display:none;\">");
					renderPopupPickerWithoutValue(sb, userContext, "bankaccountpicker","BankAccID", translateLabel(userContext,"Source Bank Account"), new String[] {"id",scriptName+"BankAccID"});
					renderTextInput(sb, userContext, "RefNo","", translateLabel(userContext,"Transaction Info/Ref No / Cheque No."), 100);
					appendString(sb,"</div>");
				}
				else{
					// Without access right 36 the fund source is fixed to cash through a hidden
					// field.
					appendString(sb,"<input type=\"hidden\" name=\"FundFrom\" value=\"0\" id=\"" + scriptName
							+"FundFrom\" />");
				}
				appendString(sb,"</div>");
				// The confirm text reads the currency symbol, amount, supplier ID and supplier
				// name from the form, and Validate repeats the server's supplier and
				// positive-amount checks in the browser.
				appendString(sb,  "\t\t\t\t\t\t<script type=\"text/javascript\">\t  pU.ps."+scriptName+".confirmmessage=function()\n" +
						        "{\n"+
								" return '"+translateLabel(userContext,"About to execute  a")+" '+' "+userContext.getSupplierLabel()+" Service Invoice "+translateLabel(userContext,"Transaction of Amount")+": '+getcomboattr($$('"+scriptName+"CurrencyID'),'valuesymbol')+' '+$$$('"+scriptName+"Amount')" +
								 "+'<br/> "+translateLabel(userContext,"for")+" "+userContext.getSupplierLabel()+":<br/> ID: '"+
								 "+$$$('"+scriptName+"SupplierID')+'<br/>'"+
								 "+$('#"+scriptName+"SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/> "+translateLabel(userContext,"SHOULD I CONTINUE")+"?'"+
							     ";"+
						"};\n"+
					"\t  pU.ps."+scriptName+".Validate=function()\n" +
					        "{\n" +
					       "if ($$$('"+scriptName+"SupplierID')==\"\" ) {alert('"+translateLabel(userContext,"select a registered")+" "+userContext.getSupplierLabel()+"');return false;}\n"+
					       
					       "if($$$('"+scriptName+"Amount')<=0) {alert('"+translateLabel(userContext,"Amount cannot be 0")+"'); return false;}\n"+
				        " return true;" +
				    "};\n" +
				    "</script>");
				writeDefaultFormControls(sb, userContext, scriptName);
				break;
			}
			}
			renderResponse(request,
						response, db,
						userContext, translateLabel(userContext,"Register "+userContext.getSupplierLabel()+"'s Service Invoice"),
						sb,rpMode);

	}

	// Doubles backslashes and single quotes before a value is placed inside a quoted SQL string,
	// and passes null through. Example: O'Brien\x becomes O''Brien\\x.
	private static String sqlLiteral(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Supp_SInvoiceWrite";
	}

}
