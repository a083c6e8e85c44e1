/*
 * Shows one bank withdrawal as a detail table with a Cancel form, and on that form's post deletes
 * the withdrawal, takes its amount out of the bank account's running balances and reverses its
 * journal entry inside one transaction. The view and the cancel both find the row through the same
 * editable-withdrawals query, so a withdrawal past the reversion limit setting can be neither
 * shown nor cancelled. Errors go onto the user context, and every mode ends in renderResponse.
 */
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Shows a bank withdrawal and cancels it as the lodgment cancel does a lodgment, taking it out of the bank account's chain. */
@WebServlet(name = "Fin_BankWithdrawDel", urlPatterns = { "/Fin_BankWithdrawDel", "/Fin_BankWithdrawDel.jsp"})
public class BankWithdrawDeletePage extends BankedCashDeletePage {

        @Override
        public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mysqldb, UserContext uc) {
            renderPage(request, response, uc, mysqldb);
		hasAnyModuleAccess(request, uc, mysqldb, "204", true);
		String title = translateLabel(uc,"Bank Withdrawal")+" "+translateLabel(uc,"Transaction")+" "+translateLabel(uc,"Details");
		String scriptName = getScriptName(request);
		StringBuilder sb = new StringBuilder();
		int rpMode = getIntParam(request, "rpMode");
		int ID = getAbsIntParam(request, "ID");
		// Only withdrawals still editable under the BankTransRevertionLimit setting are matched,
		// with the ID bound as a parameter; the query runs for every mode and is closed near the
		// end.
		QueryResult qr = mysqldb.query("SELECT "+SqlQueries.bankWithdrawsQuery(uc.getSettingTextOrZero("BankTransRevertionLimit"), Map.of("Editable", "1"))
				+ " and `bankwithdraws`.`ID`=?", ID);
		switch (rpMode) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5: {
				try{
					if(!qr.next())throwError("Transaction Record not found or no longer reverseable");
					// A row from another location may be cancelled only by the user whose id is 1;
					// the plain Exception lands in the catch below and becomes the user's error
					// message.
					if(qr.getInt("LocationID")!=uc.getLocationId() && uc.getUserId()!=1)throw new Exception("The transaction did not occur in your "+uc.getOfficeLocationLabel()+" and you dont have the global privilege to Revert/Cancle It");

					// Without the reverttrans field, which the Cancel form sends, mode 4 or 5 only
					// checks the row and changes nothing.
					if(isNotBlank(getParamString(request, "reverttrans"))){
						loadConfiguration(request, mysqldb, uc);
						mysqldb.begin();
						// Summary of the row as read before the delete, handed to commitRevert.
						String transinfo =
								translate2(uc,"Bank Withdrawal")+" ID: "+ID+" "+
								translate2(uc,"Date")+": "+qr.getString("DateTime")+" "+
								translate2(uc,"Date")+" "+translate2(uc,"WithDrawn")+": "+qr.getString("DateWithDrawn")+" "+
								translate2(uc,"Amount")+": "+uc.getCurrencyEntityById(qr.getInt("Currency"))+" "+qr.getDouble("Amount")+" "+
								translate2(uc,"Beneficiary")+": "+qr.getString("Beneficiary")+" "+
								translate2(uc,uc.getUserLabel())+": "+qr.getString("UserID")+" "+
								translate2(uc,"Notes")+": "+qr.getString("Notes");

						// The delete, the chain update and the journal reversal run after begin();
						// BaseDatabase rolls the whole transaction back at commit when any
						// statement in it failed.
						mysqldb.update("delete from `bankwithdraws` where `ID`=?", ID);
						//the withdrawal's amount goes back to the bank account and the balances after it
						unlinkFromChain(mysqldb, qr.getString("BankAccID"), ID, 6, -qr.getDouble("Amount"), qr.getInt("BLTID"), qr.getInt("BLTType"));
						AccountBasePage.reverseJournal(mysqldb, uc, 0, ID, 8);

						commitRevert(request, mysqldb, uc, transinfo);
					}

				}catch(SQLException e){
					// The failed SQL is taken from getLastQuery for the log.
					logSqlError(mysqldb.getLastQuery(), e, uc, getServletName());
				}catch(Exception ex){
					uc.setError(ex.getMessage());
				}
				break;
			}
			default: {
				if(!qr.next()){
					uc.setError("Transaction Record not found or no longer reverseable");
					break;
				}
				appendString(sb, "<h3 class=\"underline\">"+title+"</h3><table class=\"table table-condensed table-striped\" >");
				// Labels and values alternate, so even indexes are labels and the loop below reads
				// them in pairs; Amount carries the currency prefix and the registered time is
				// shifted into the user's zone.
				String[] rows = {
						"ID", qr.getString("ID"),
						translateLabel(uc,"Amount"), formatDoubleWithPrefix(qr.getDouble("Amount"), uc.getCurrencyEntityById(qr.getInt("Currency"))),
						translateLabel(uc,"Date")+" "+translateLabel(uc,"WithDrawn"), qr.getString("DateWithDrawn"),
						translateLabel(uc,"Bank Account"), qr.getString("BankAccID")+" : "+qr.getString("AccName")+" "+qr.getString("BankName")+" "+qr.getString("AccNumber"),
						translateLabel(uc,"Beneficiary"), qr.getString("Beneficiary"),
						translateLabel(uc,"Ref No"), qr.getString("RefNo"),
						translateLabel(uc,"Date")+"/"+translateLabel(uc,"Time")+" "+translateLabel(uc,"Registered"), convertTimeZone(uc.timeZoneOffset, qr.getString("DateTime")+" "+qr.getString("DateTime_")),
						translateLabel(uc,uc.getOfficeLocationLabel())+" ID", qr.getString("LocationID"),
						translateLabel(uc,"Registered By"), uc.getStaffTitleByIndex(qr.getInt("UserID")),
						translateLabel(uc,"Notes"), qr.getString("Notes")};
				for(int i = 0; i < rows.length; i += 2){
					appendString(sb, "<tr><td>"+rows[i]+":</td><td><span>"+rows[i+1]+"</span></td></tr>\n");
				}
				// The form posts back with rpMode 4, reverttrans=1 and the ID, which takes the
				// cancel branch above.
				appendString(sb, "</table>\n<form  method=\"post\" rpMode=\"4\" action=\"Fin_BankWithdrawDel.jsp\" targetcontainer=\"1\" >");
				writeHiddenTokens(sb, scriptName, uc);
				appendString(sb, "<input  type=\"hidden\" name=\"reverttrans\" value=\"1\"/><input  type=\"hidden\" name=\"ID\" value=\""+ID+"\"/>"
						+ "<input class=\"btn btn-primary\" type=\"submit\" value=\""+translateLabel(uc,"Cancel")+"\"/></form>");
				break;
			}
		}
		qr.close();
		renderResponse(request, response, mysqldb, uc, title, sb, rpMode);
	}

        @Override
        public String getServletInfo() {
            return "Servlet/Page Fin_BankWithdrawDel";
        }
}
