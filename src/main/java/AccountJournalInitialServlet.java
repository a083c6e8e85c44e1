/*
 * Rebuilds the accounting journal as a fresh set of opening entries taken from the current
 * business tables. Only the user with ID 1 gets past the check; between dbHelper.begin and commit
 * it empties the journal, entry, balance and net-income tables and resets depreciation. It then
 * reads totals for active fixed assets, customer and supplier balances, finished and raw-material
 * stock, bank balances and derived cash on hand. Each nonzero total becomes one account_journal
 * row plus two insertJournalEntry calls sharing that row's ID, one of them on the counter account.
 * The outcome reaches the user as a notice or an error through the page rendered at the end.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_Journal_Initial",   urlPatterns = {"/Account_Journal_Initial", "/Account_Journal_Initial.jsp"})
public class AccountJournalInitialServlet extends AccountBasePage {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dbHelper, UserContext user) {
		// any user currently logged into the system
		renderPage(request, response, user, dbHelper);
		// check if user can do this specific page under this specific module ..
		hasModuleAccess(request, user, dbHelper, "515", true);

		getScriptName(request);
		StringBuilder strBuToRet = new StringBuilder();

		// Fixed at 0 and passed as the last renderResponse argument, the position where the view
		// page passes its rpMode.
		final int showOrNot = 0;
		try {
			// Any other user reaches the generic catch below, which only sets the error message,
			// so the page still renders.
			if (user.getUserId() == 1){
				String vcDate = "";

				// One UTC date string serves as the ValueDate of every journal row and is passed
				// to every entry, so all opening entries share a single value date.
				vcDate = getUtcDateString();

				String vcType = "Current payable,receivable , stock balances,Bank Balances,Fixed assets etc";

				dbHelper.begin();

				// The reset runs before any total is read, so each run replaces earlier opening
				// entries instead of adding to them.
				dbHelper.query("truncate table `account_bal`");
				dbHelper.query("truncate table `account_entries`");
				dbHelper.query("truncate table `account_journal`");
				dbHelper.query("truncate table `account_netincome`");
				// Removes the sequence row under the same name the inserts below pass to
				// seq_next_val.
				dbHelper.query("delete FROM `sequences_id` where `Name`='account_journal'");
				// Depreciation is cleared along with its history table, so fixed assets are posted
				// at full cost below.
				dbHelper.query("update `fixedassets` set `ApprDepr`=0");
				dbHelper.query("truncate table `fixedassets_depre`");
				QueryResult accRs;
				int CurrId;

				double vcAmount = 0 ;
				int VcGlType1 =0;
				int VcGlType2 =0;
				int vcCounterPAcc = 15; // counter account of every opening entry
				//*******************Fixed Assets****************************************************************************************

				accRs = dbHelper.executeQuery("select sum(`Amount`) as  `FixedAssets` from `fixedassets` where `Status`=1");
				// An aggregate query without GROUP BY returns exactly one row, so next() is called
				// without checking its result.
				accRs.next();
				vcAmount = accRs.getDouble("FixedAssets");// NO SALVAGE ALSO, FULL COST
				// A zero total skips the block entirely: no journal row and no entries are
				// written.
				if (vcAmount!=0){
					dbHelper.query("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='"+vcAmount+"'"  + ",`Description`='All Fixed Assets with depreciation ignored'" + ",`ValueDate`='"+vcDate+"'"+",`DateTimeEntry`=UTC_TIMESTAMP()");
					// Read straight after the insert so the two entries attach to this journal row
					// and not to a later one.
					CurrId = dbHelper.getLastSequenceInsertId();

					VcGlType1 =1;
					VcGlType2 =0;

					insertJournalEntry(dbHelper,user,CurrId,1, VcGlType1,VcGlType2 , vcAmount,vcDate);
					// Both entries carry the same amount, one on the asset account and one on the
					// counter account with type flags 1 and 1, so the pair balances.
					insertJournalEntry(dbHelper,user,CurrId, vcCounterPAcc,1, 1 , vcAmount,vcDate);
				}
				//**********************Receivable ***************************************************************************************
				accRs = dbHelper.executeQuery("select sum(`CurrentBal`) as  `ReceiveAble` from `customers`");
				accRs.next();
				// Example: customer balances summing to -500 give vcAmount 500; a sum of 300 gives
				// -300, which is still posted because it is nonzero.
				vcAmount = accRs.getDouble("ReceiveAble") * -1;// sign of the customer balances reversed

				if (vcAmount!=0){
					dbHelper.query("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='"+vcAmount+"'"  + ",`Description`='Current Receivable: "+user.getCustomerLabel()+" net balances'" + ",`ValueDate`='"+vcDate+"'"+",`DateTimeEntry`=UTC_TIMESTAMP()");
					CurrId = dbHelper.getLastSequenceInsertId();

					VcGlType1 =1;
					VcGlType2 =0;
					insertJournalEntry(dbHelper,user,CurrId, 2, VcGlType1,VcGlType2 , vcAmount,	vcDate);
					insertJournalEntry(dbHelper, user, CurrId, vcCounterPAcc,1, 1 , vcAmount,vcDate);
				}////************************* payables ***************************************
				accRs = dbHelper.executeQuery("select sum(`SCurrentBal`) as  `PayAbale` from `suppliers`");
				accRs.next();
				// Supplier balances are taken without a sign change; here the counter account gets
				// flags 0 and 0 and account 6 gets 1 and 1, the reverse of the other blocks.
				vcAmount = accRs.getDouble("PayAbale");
				if (vcAmount!=0){
					dbHelper.query("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='"+vcAmount+"'"  + ",`Description`='Current Payble: "+user.getSupplierLabel()+" net balances'" + ",`ValueDate`='"+vcDate+"'"+",`DateTimeEntry`=UTC_TIMESTAMP()");
					CurrId = dbHelper.getLastSequenceInsertId();

					VcGlType1 =0;
					VcGlType2 =0;
					insertJournalEntry(dbHelper, user, CurrId, vcCounterPAcc, VcGlType1,VcGlType2 , vcAmount,vcDate);
					VcGlType1 =1;
					VcGlType2 =1;
					insertJournalEntry(dbHelper,user,CurrId, 6, VcGlType1,VcGlType2 , vcAmount,	vcDate);
				}


				////////**********************************  Stock Value **************************** 
				accRs = dbHelper.executeQuery("SELECT sum(`UnitCostPrice`*`UnitsInStock`*`ToGCRate`) as `StockValue` from `stocks`");
				accRs.next();
				vcAmount = accRs.getDouble("StockValue");
				if (vcAmount!=0){
					dbHelper.query("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='"+vcAmount+"'"  + ",`Description`='Current Stock Value'" + ",`ValueDate`='"+vcDate+"'"+",`DateTimeEntry`=UTC_TIMESTAMP()");
					CurrId = dbHelper.getLastSequenceInsertId();

					VcGlType1 =1;
					VcGlType2 =0;
					insertJournalEntry(dbHelper, user, CurrId, 3, VcGlType1,VcGlType2 , vcAmount,vcDate);
					insertJournalEntry(dbHelper, user,CurrId, vcCounterPAcc,1, 1 , vcAmount,vcDate);
				}

				/////////// then the materials stock 
				accRs = dbHelper.executeQuery("SELECT sum(`UnitCostPrice`*`UnitsInStock`*`ToGCRate`) as `RawMStockValue` from `stocks_rawm`");
				accRs.next();
				vcAmount = accRs.getDouble("RawMStockValue");
				if (vcAmount!=0){
					dbHelper.query("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='"+vcAmount+"'"  + ",`Description`='Current Material Stock Value'" + ",`ValueDate`='"+vcDate+"'"+",`DateTimeEntry`=UTC_TIMESTAMP()");
					CurrId = dbHelper.getLastSequenceInsertId();

					VcGlType1 =1;
					VcGlType2 =0;
					insertJournalEntry(dbHelper,user,CurrId, 16, VcGlType1,VcGlType2 , vcAmount,vcDate);
					insertJournalEntry(dbHelper,user,CurrId, vcCounterPAcc,1, 1 , vcAmount,vcDate);
				}
				//////////////////////////   banks
				accRs = dbHelper.executeQuery("SELECT sum(`CurrentBal`*`ToGCRate`) as `BankBalance` from `bankacc`,`currency` where `bankacc`.`Currency`=`currency`.`ID`");
				accRs.next();
				vcAmount = accRs.getDouble("BankBalance");
				if (vcAmount!=0){
					dbHelper.query("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='"+vcAmount+"'"  + ",`Description`='Current Balances in Bank Accounts'" + ",`ValueDate`='"+vcDate+"'"+",`DateTimeEntry`=UTC_TIMESTAMP()");
					CurrId = dbHelper.getLastSequenceInsertId();

					VcGlType1 =1;
					VcGlType2 =0;
					insertJournalEntry(dbHelper,user, CurrId, 5, VcGlType1,VcGlType2 , vcAmount,vcDate);
					insertJournalEntry(dbHelper,user,CurrId, vcCounterPAcc,1, 1 , vcAmount,vcDate);
				}

				////////////   now: cash at hand
				/// cash receipts - cash expenses - banked cash - cash payments
				accRs = dbHelper.executeQuery("SELECT sum(`Amount`*`ToGCRate`) as `TotalCashReceipts` from `receipts` where `PaymentMode`=0");//cash
				accRs.next();
				double cashReceipts =0;
				cashReceipts = accRs.getDouble("TotalCashReceipts");
				//expense
				accRs = dbHelper.executeQuery("SELECT sum(`Amount`*`ToGCRate`) as `TotalCashExpenses` from `expensies` where `FundFrom`=0 AND `Approved`=1");//cash
				accRs.next();
				double cashExpense =0;
				cashExpense = accRs.getDouble("TotalCashExpenses");
				////banked cash
				accRs = dbHelper.executeQuery("SELECT sum(`Amount`*`bankedcash`.`ToGCRate`) as `TotalBankedCash` from `bankedcash`,`currency` where `bankedcash`.`Currency`=`currency`.`ID`");
				accRs.next();
				double cashBanked =0;
				cashBanked = accRs.getDouble("TotalBankedCash");
				//cash payments
				accRs = dbHelper.executeQuery("SELECT sum(`Amount`*`ToGCRate`) as `TotalCashPayment` from `pvoucher` where `Mode`=0");
				accRs.next();
				double cashPvoucher =0;
				cashPvoucher = accRs.getDouble("TotalCashPayment");

				// Example: receipts 1000, expenses 200, banked 300, payments 100 give 400 cash at
				// hand; a negative result is posted as well.
				vcAmount = cashReceipts - cashExpense -cashBanked -cashPvoucher;

				if (vcAmount!=0){
					dbHelper.query("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='"+vcAmount+"'"  + ",`Description`='Current Cash at Hand'" + ",`ValueDate`='"+vcDate+"'"+",`DateTimeEntry`=UTC_TIMESTAMP()");
					CurrId = dbHelper.getLastSequenceInsertId();

					VcGlType1 =1;
					VcGlType2 =0;
					insertJournalEntry(dbHelper,user, CurrId, 4, VcGlType1,VcGlType2 , vcAmount,vcDate);
					insertJournalEntry(dbHelper, user, CurrId, vcCounterPAcc,1, 1 , vcAmount,vcDate);
				}

				// Runs before the commit, after all journal rows are written.
				logSubmission(request, dbHelper, user);
				// A commit that returns false hands the database's last error to throwError.
				if(! dbHelper.commit()){
					throwError(dbHelper.getLastError());
				}
				logActivity(request, user, dbHelper,translate2(user, "Made")+" "+translate2(user, "Journal Entries")+" for " + vcType);
				// Logging and the success notice come only after the commit step.
				user.setNotice(translateLabel(user, "Specified")+" " + vcType+" "+translateLabel(user, "Journal Entry")+" "+translateLabel(user, "saved"));


			}else throw new Exception("Only User with ID: 1 can use this module");

		} catch (SQLException ex) {
			// Database failures are logged with the last query run; other exceptions just become
			// the user's error message.
			logSqlError(dbHelper.getLastQuery(), ex, user, getServletName());
		}catch(Exception ex) {
			user.setError(ex.getMessage());
		}

		// Reached on success and on failure alike; the body builder stays empty because results
		// travel as notice or error.
		renderResponse(request, response, dbHelper, user, translateLabel(user, "Post Initial Journal Entry"), strBuToRet, showOrNot);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Account_Journal_Initial";
	}
}
