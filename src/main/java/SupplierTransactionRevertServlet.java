/*
 * Reverts one supplier journal entry, or shows its details with a confirm form. Without
 * `revertjournal` the servlet loads the entry and renders a form that posts back with
 * `revertjournal`=1. With it, the servlet adds the entry's signed base-currency effect back to the
 * supplier balance and to every newer record in the supplier's chain of linked records, relinks
 * the chain around the entry, and deletes the entry. When another page dispatches here with
 * `TransactionCommit` set, the servlet neither begins nor commits, skips the ledger reversal and
 * logging, and reports through `TransactionSuccess`, rethrowing errors to that caller.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Supp_TransRevert6", urlPatterns = { "/Supp_TransRevert6","/Supp_TransRevert6.jsp" })
public class SupplierTransactionRevertServlet extends BaseServlet {

	@Override
	@SneakyThrows
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext userContext) {
		renderPage(request, response, userContext,db);
		hasAnyModuleAccess(request, userContext, db,"202",true);
		String scriptName = getScriptName(request);
		StringBuilder sb = new StringBuilder();
		// True when this request owns the transaction; a calling page's `TransactionCommit`
		// attribute overrides it.
		boolean tplevel = true;
		if (isNotNull(request.getAttribute("TransactionCommit")))// set when this revert is called from another page
		{
			tplevel = isTrueObject(request.getAttribute("TransactionCommit"));
		}
			int transid=0;
		try {
			 // A non-blank `ID_` parameter takes precedence over `ID`.
			 transid = getAbsIntParam(request, "ID");
			if (isNotBlank(getParam(request, "ID_"))) {
				transid = getAbsIntParam(request, "ID_");
			}
			
			
		
			// Only the requested ID with Editable=1 is selected; the query builder also receives
			// the JournalRevertionLimit setting.
			Map<String,String> wheres=new HashMap<String,String>();
			wheres.put("ID",transid+"");
			wheres.put("Editable","1");
			
			// form Detail
			QueryResult rs = db.executeQuery("select if(`Type`=0,+(`ToGCRate`*`Amount`) ,-(`ToGCRate`*`Amount`) ) as `LCurrentBal` , "+SqlQueries.buildSupplierJournalSelect(userContext.getSettingTextOrZero("JournalRevertionLimit"),wheres));
			if (db.rowCount(rs) <= 0)
				throwException("Transaction Record not found or no longer reverseable");
			rs.next();
			// User 1 may revert entries from any location; everyone else only entries from their
			// own location.
			if (rs.getInt("LocationID") != userContext.getLocationId() && userContext.getUserId()!=1)
				throw new Exception("The transaction did not occur in your "+userContext.getOfficeLocationLabel()+" and you dont have the global privilege to Revert/Cancle It");

			if (isNotBlank(getParamString(request, "revertjournal"))) {
				if (tplevel) // originate from this jsp
					loadConfiguration(request, db, userContext);

				int jtype = rs.getInt("Type");

				String suppid = rs.getString("SupplierID");
				double Origbal = rs.getDouble("LCurrentBal");
				// The link this entry stored to the record before it, which it replaces wherever
				// the chain points at this entry.
				int jopid = rs.getInt("SLTID"), joptye = rs.getInt("SLTType");
				QueryResult supp_rs=db.executeQuery("SELECT `SLTID`,`SLTType` from  `suppliers` where `ID`="+ suppid);
				supp_rs.next();
				// The supplier's own link to its newest record, which is where the chain walk
				// starts.
				int jnorid = supp_rs.getInt("SLTID"), jnortype = supp_rs.getInt("SLTType");
				closeQuery(supp_rs);
					
				if(tplevel)
					db.begin();

				
				String notice = translate2(userContext,userContext.getSupplierLabel()) + "-ID: " + suppid + " "+translate2(userContext,"Type")+": " + translate2(userContext,userContext.getSupplierLabel()) + " "
						+ ((rs.getInt("Type") == 0) ? translate2(userContext,"DEBIT") : translate2(userContext,"CREDIT")) + " "+translate2(userContext,transactionTypes[3])+" ID: "
						+ transid + " Date: " + rs.getString("DateTime") + " Amount: "
						+ userContext.getCurrencyEntityById(rs.getInt("Currency")) + " " + Origbal + " "+userContext.getUserLabel()+": " + rs.getString("Issuedby") + " Notes: "
						+ rs.getString("Remarks");
					// table oparation

				db.executeUpdate("update `suppliers` set `SCurrentBal`=`SCurrentBal` +(" + Origbal + ") where  `ID`='" + suppid + "'");
				// When the entry is the supplier's newest record (type 3, `supp_journals`), the
				// supplier simply points to the entry's predecessor.
				if(jnorid == transid && jnortype==3)
					db.executeUpdate("update `suppliers` set `SLTID`='"+jopid+"',`SLTType`='"+joptye+"'   where  `ID`='" + suppid + "'");
				else
				{
					// Otherwise the chain is walked from newest to oldest, only types 3 and 10
					// mapping to a table. Example: supplier → journal 9 → voucher 7 → journal 5
					// (reverted). Journal 9 gets its balance adjusted. Voucher 7 gets its balance
					// adjusted, and because its link is journal 5 it is relinked to journal 5's
					// predecessor, and the loop breaks.
					while (jnorid != 0 && jnortype !=0) 
					{
						String chain_table="";
						switch (jnortype) 
						{

							case 3: chain_table = "supp_journals";  break;
							case 10: chain_table = "pvoucher"; break;
							default: break;					
						} 
						QueryResult journal = db.executeQuery("select  `SLTID`,`SLTType` from `"+chain_table+"` where `ID`="+jnorid+" and `SupplierID`="+suppid);
						if (db.rowCount(journal) <= 0)
							throwException("Transaction Record(s) in chain not found");
						journal.next();
						// The current record's ID is saved before the link fields are overwritten
						// with the next record's.
						int bkid=jnorid;
						jnorid = journal.getInt("SLTID");
						jnortype = journal.getInt("SLTType");
						closeQuery(journal);
						
						db.executeUpdate("update `"+chain_table+"` set `SCurrentBal`=`SCurrentBal`+(" + Origbal + ") where `ID`="+bkid+" and `SupplierID`="+suppid);
						if(transid == jnorid &&  jnortype==3)
						{
							db.executeUpdate("update `"+chain_table+"` set `SLTID`='"+jopid+"',`SLTType`='"+joptye+"'  where `ID`="+bkid+" and `SupplierID`="+suppid);
							break;
						}	
					}
					
				}
				// The row is deleted only after the balances and links no longer depend on it.
				db.executeUpdate("delete from `supp_journals` where `ID`=" + transid);

				if(tplevel)
				{
					// Ledger reversal code 11 is used for a credit entry (Type 1) and 12
					// otherwise; a nested call leaves this, logging and the commit to its caller.
					AccountBasePage.reverseJournal(db, userContext,0, transid,(jtype == 1) ? 11: 12 );
					logSubmission(request, db, userContext);
					if (!db.commit())
						throwError(db.getLastError());
					logActivity(request, userContext, db, translate2(userContext, "Reverted") + " "+ translate2(userContext,"Transaction")+": " + notice);
					notifyUsers(userContext, db, 19,translate2(userContext, "Reverted") + " "+ translate2(userContext,"Transaction")+": " + notice);
					userContext.setNotice("Transaction Reverted");
				}

			} else {
				
				String contactname = "";
				String customercompany = "";
				String custaddress = "";
				String phoneoffice = "";

				int spuid = rs.getInt("SupplierID");
				// get For Detail
				QueryResult supplierRs = db.executeQuery(
						" select `ContactName`,`Address`,`State_Region`,`Country`,`CompanyName`, " + "`MobileNumber`,"
								+ "`PhoneNumber` " + "from `suppliers` "
								+ "  where  `ID`='" + spuid + "'");

				supplierRs.next();
				contactname = supplierRs.getString("ContactName");
				customercompany = supplierRs.getString("CompanyName");
				phoneoffice = "";
				// A non-null mobile number is shown in place of the office phone.
				phoneoffice = isNotNullString(supplierRs.getString("MobileNumber")) ? supplierRs.getString("MobileNumber")
						: supplierRs.getString("PhoneNumber");
				custaddress = supplierRs.getString("Address") + " " + supplierRs.getString("State_Region") + " " + supplierRs.getString("Country");
				supplierRs.close();
				
				appendString(sb, "<h3 class=\"underline\">"+translateLabel(userContext,"Supplier Journal Transaction Details")+"</h3>"
								+ "     <table class=\"table table-condensed table-striped\">"
								+ "       <tbody>" + "<tr><td>"+translateLabel(userContext,"Supplier ID")+": </td><td>" + rs.getInt("SupplierID") + "</td></tr>"
								+ "<tr><td>"+translateLabel(userContext,"Phone Number")+": </td> <td>" + phoneoffice + "</td></tr>"
								+ "<tr><td>"+translateLabel(userContext,"Contact Name")+": </td><td>" + contactname + "</td></tr>" + "<tr><td>"+translateLabel(userContext,"Company Name")+": </td><td>"
								+ customercompany + "</td></tr>" + "<tr><td>"+translateLabel(userContext,"Address")+": " + "</td><td>" + custaddress + "</td> </tr>"
								+ "<tr><td>"+translateLabel(userContext,"Supplier Journal ID")+": </td><td>" + rs.getInt("ID") + "</td></tr>" + "<tr><td>"+translateLabel(userContext,"Type")+": </td><td>"
								+ ((rs.getInt("Type") == 0) ? "DEBIT" : "CREDIT") + "</td></tr>" + "     <tr><td>"+translateLabel(userContext,"Date/Time")+": </td><td>"
								+ formatDateAmPm(userContext.timeZoneOffset,(rs.getString("DateTime") + " " + rs.getString("DateTime_")))
								+ "</td></tr>" + "<tr><td>"+userContext.getOfficeLocationLabel()+" ID:</td><td>" + rs.getString("LocationID") + "</td></tr>"
								+ "<tr><td>"+translateLabel(userContext,"Amount")+": </td><td>" + userContext.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("Amount"),2)
								+ "</td></tr>" + "<tr><td>"+userContext.getUserLabel()+" ID:</td><td>" + rs.getString("Issuedby")
								+ "</td></tr>" + "<tr><td>"+translateLabel(userContext,"Notes/Remarks")+": </td><td>" + rs.getString("Remarks")
								+ "</td></tr>" + "</tbody>" + "</table>"
								+ "<form  method=\"post\"  action=\"Supp_TransRevert6.jsp\" targetcontainer=\"1\" >");
								writeHiddenTokens(sb, scriptName, userContext);
								// Submitting posts revertjournal=1 with the same ID, re-entering
								// this servlet on the revert path.
								appendString(sb, "<input  type=\"hidden\" name=\"revertjournal\" value=\"1\"/>"
								+ "<input  type=\"hidden\" name=\"ID\" value=\"" + transid + "\"/>"
								+ "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>" + "</form>");
							
			}
		} catch (Exception e) {

			// The message is kept for display; a nested call marks failure and rethrows so the
			// caller's transaction aborts, which @SneakyThrows permits without a throws clause.
			userContext.setError(e.getMessage());
			
			if(!tplevel)
			{
				request.setAttribute("TransactionSuccess", false);
				throw e;
			}

		}
		
		// A top-level request renders the page; a nested call that got here without an error
		// reports success to its caller instead.
		if(tplevel)
		{
			renderResponse(request,
					response, db,
					userContext, translateLabel(userContext,""),
					sb,0);
		}
		else
			request.setAttribute("TransactionSuccess", true);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Supp_TransRevert6";
	}

}
