/*
 * Builds an HTML dashboard table of financial totals for a single date, with one row per currency.
 * Request parameters (`UserID`, `l`, `sd`, `Date`) and the user context set a user filter, a
 * location filter, the date and whether a date column is shown. These filters go into SQL
 * fragments, which feed one UNION query: each table's amounts land in their own column, and an
 * outer query sums them per currency. Each result row becomes a table row whose cells link to a
 * detail view carrying the same currency, date, user and location filters, plus a derived cash
 * balance. The page is buffered in a StringBuilder and written only after headers are set.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The same handler serves both the bare path and the `.jsp` path, so either URL gives the
 * identical page.
 */
@WebServlet(name = "Dash_DFinSummary",urlPatterns = {"/Dash_DFinSummary","/Dash_DFinSummary.jsp"} ) 
public class FinancialSummaryServlet extends BaseServlet {
    
    // Runs the whole request in one pass: filters are built first, then the query runs, then the
    // HTML is assembled, and the response is written last.
    @Override  
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase mysql, final UserContext userContext  ) throws java.io.IOException {
        // Called before any filter or query work, with the page argument 2 passed through
        // unchanged.
        renderPage(request, response, userContext, mysql, 2);
       	// Takes the access list "51,52" and two false flags; its return value is not used here.
       	hasAnyModuleAccess(request, userContext, mysql, "51,52", false, false);
       	// Collects the entire page; nothing reaches the response until the final print, which lets
       	// headers be set after the table is built.
       	final StringBuilder s = new StringBuilder();
       	getScriptName(request);
     	// Reassigned for each result row, so it only ever holds the balance of the row currently
     	// being rendered.
     	double cashBalance=0D;

      	// Stays empty unless a numeric id is supplied; an empty value drops every user clause from
      	// the query and leaves `UserID=` blank in the links.
      	String UserID="";
     	// only numeric user ids go into the SQL filter and the links
     	if(isNotNullString(getParamString(request,"UserID")) && getParamString(request,"UserID").matches("-?\\d+")){
    		UserID = getParamString(request,"UserID");
    	}
    	// The location filter starts from `buildLocationFilter`, and a non-empty `l` parameter can
    	// replace it below.
    	String LocationID = buildLocationFilter(request,userContext, mysql);
    	// Any non-empty `l` value, whatever its content, switches the filter to the logged-in
    	// user's own location id.
    	if(isNotNullString(getParamString(request,"l"))){
    		// Appending an empty string turns the location id into text, because the value is
    		// compared as a quoted string in SQL.
    		LocationID = userContext.getLocationId() + "";    		    		
    	}    		  
    	 // The presence of `sd` only switches the first column to show a date; the query still
    	 // covers the single `Date` value.
    	 boolean IsMultiDay  = false;
    	if(isNotNullString(getParamString(request,"sd"))){
    		IsMultiDay = true;
        }
   	     // Shared by all four date fragments below, so the location clause is written only once.
   	     String LocationIDStr="";
      // A blank location means no location clause, so every location's rows are summed; for
      // example, `LocationID` "3" yields " and `LocationID`='3'".
      if(isNotBlank(LocationID)){
    	 LocationIDStr=" and `LocationID`='"+LocationID+"'";
      }
    	// Left null unless the caller is allowed to pick a date, so the fallback below always
    	// supplies a value.
    	String Date = null;
    	// A caller-supplied `Date` is honoured only when the user holds access id 52; otherwise
    	// the parameter is ignored.
    	if(userContext.hasAccessId(52) && isNotNullString(getParamString(request,"Date"))){
    		Date = getZonedDateParam(request,userContext,"Date");
    	}
    	// Covers both the null case and a blank result from `getZonedDateParam`.
    	if(isBlank(Date)) {
    		Date =  getUtcDateString();
    	}
    	// UTC_DATE() is an SQL function and must not be quoted
    	String dDateTime=" and `DateTime`='"+Date+"' " +LocationIDStr;
      	// The comparison ignores case, so any casing of `UTC_DATE()` goes in unquoted; for
      	// example, with location "3" the fragment becomes " and `DateTime`=UTC_DATE()  and
      	// `LocationID`='3'".
      	if(equalsIgnoreCaseNullable( Date , "UTC_DATE()")){
    		dDateTime = " and `DateTime`="+Date+" "+LocationIDStr;
    	}
     	// Bank lodgements store their date in `DateDeposited`, so they need their own fragment
     	// built the same way.
     	String dDateDeposited=" and `DateDeposited`='"+Date+"' "+LocationIDStr;
    	// The same unquoted rule applies here, so a function value is evaluated by the database
    	// rather than compared as text.
    	if(equalsIgnoreCaseNullable( Date , "UTC_DATE()")){
    		dDateDeposited = " and `DateDeposited`="+Date+" "+LocationIDStr;
    	}
     	// Withdrawals are dated by `DateWithDrawn`, and this fragment is used only by the
     	// `bankwithdraws` branch.
     	String dDateWithdraw=" and `DateWithDrawn`='"+Date+"' "+LocationIDStr;
    	// Mirrors the check above so the withdrawal filter treats a function value the same way as
    	// the other date columns.
    	if(equalsIgnoreCaseNullable( Date , "UTC_DATE()")){
    		dDateWithdraw = " and `DateWithDrawn`="+Date+" "+LocationIDStr;
    	}
    	// Payment vouchers are filtered on their `Date` column; this fragment serves the two
    	// `pvoucher` branches.
    	String dDate=" and `Date`='"+Date+"' "+LocationIDStr;
    	// Keeps the voucher filter consistent with the other three when the date is a function
    	// call.
    	if(equalsIgnoreCaseNullable( Date , "UTC_DATE()")){
    		dDate = " and `Date`="+Date+" "+LocationIDStr;
    	}    	
    	// The derived table `Data` unions thirteen SELECTs, each grouped by `Currency`. Each
    	// branch returns the same fourteen columns in the same order, which UNION requires, puts
    	// its sum in exactly one column and zero in the rest. Because the sums sit in different
    	// columns, two branch rows can only be identical, and merged by UNION, when both sums are
    	// zero, so no total changes. The outer query then sums per currency, giving one row per
    	// currency. `where 1 >0` lets every filter start with " and". Journals match the user on
    	// `Issuedby`, and every other branch on `UserID`.
    	final QueryResult rs =mysql.query(""               
		     + " select "                   
		     + "\t\t\t" + "`Currency`"                    	  
		     + "\t\t\t" + ",ifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`"
		     + "\t\t\t" + ",ifnull(sum( `Data`.`TotalInvoices` ),0) AS `TotalInvoices`"
		     + "\t\t\t" + ",ifnull(sum(`Data`.`TotalReceipts`),0) AS `TotalReceipts`"
		     + "\t\t\t" + ",ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`"
		     + "\t\t\t" + ",ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`"
		     + "\t\t\t" + ",ifnull(sum( `Data`.`TotalCreditJournals` ),0) AS `TotalCreditJournals`"
		     + "\t\t\t" + ",ifnull(sum(`Data`. `TotalDebitJournals` ) ,0) AS `TotalDebitJournals`"
		     + "\t\t\t" + ",ifnull(sum( `Data`.`TotalExpenses` ) ,0) AS `TotalExpenses` "
		     + "\t\t\t" + ",ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` "
		     + "\t\t\t" + ",ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`"
		     + "\t\t\t\t" + ",ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`"			                                      
		     + "\t\t\t\t\t\t\t\t" + ",ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`"     
		     + "\t\t\t\t" + ",ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`"
		     
		     + "\t\t\t\t\t from (\n\t\t\t" 
		      
		     + "                      "  + "select " 
		     + "                       " + "`Currency`"                    	  
		     + "\t\t\t" + ",ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalQuotations` "		     
		     + "\t\t\t" + ",0 AS `TotalInvoices`"
		     + "\t\t\t" + ",0 AS `TotalReceipts`"
		     + "\t\t\t" + ",0 AS `TotalCashReceived`"
		     + "\t\t\t" + ",0 AS `TotalPaidToBank`"
		     + "\t\t\t" + ",0 AS `TotalCreditJournals` "
		     + "\t\t\t" + ",0 AS `TotalDebitJournals` "
		     + "\t\t\t" + ",0 AS `TotalExpenses` "
		     + "\t\t\t" + ",0 AS `TotalExpensesBank` "
		     + "\t\t\t" + ",0 AS `TotalBankedCash` "
		     + "    ,0 AS `TotalBankWithdrawn`"			                                      
		     + "\t\t\t\t\t\t\t\t\t\t\t" + ",0 AS `TotalPVCash` " 
		     + "  \t\t        ,0 AS `TotalPVBank`"    
		     + "\t\t\t\t\t\t\t\t\t\t\t" + "FROM `invoicep`"
		     + "\t\t\t" + "where 1 >0 "+dDateTime+""                    
			 + ""+(isNotBlank(UserID) ? " and `UserID`="+UserID+"" : "")+"" 		 
			 + "\t\t\t" + "GROUP BY `Currency`"        
		     + "\n"+"\t\t\t"
		     + "                      "  + "union " + " select " 
		     + "                      " + "`Currency`"   
		     + "\t\t\t" + ",0 AS `TotalQuotations`"
		     + "\t\t\t" + ",ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalInvoices` "		     
		     + "\t\t\t" + ",0 AS `TotalReceipts`"
		     + "\t\t\t" + ",0 AS `TotalCashReceived`"
		     + "\t\t\t" + ",0 AS `TotalPaidToBank`"
		     + "\t\t\t" + ",0 AS `TotalCreditJournals` "
		     + "\t\t\t" + ",0 AS `TotalDebitJournals` "
		     + "\t\t\t" + ",0 AS `TotalExpenses` "
		     + "\t\t\t" + ",0 AS `TotalExpensesBank` "
		     + "\t\t\t" + ",0 AS `TotalBankedCash` "
		     + "    ,0 AS `TotalBankWithdrawn`"			                                      
		     + "\t\t\t\t\t\t\t\t\t\t\t" + ",0 AS `TotalPVCash` " 
		     + "  \t\t        ,0 AS `TotalPVBank`"    
		     + "\t\t\t\t\t\t\t\t\t\t\t" + "FROM `invoice`"
		     + "\t\t\t" + "where 1 >0 "+dDateTime+""                    
			 + ""+(isNotBlank(UserID) ? " and `UserID`="+UserID+"" : "")+"" 			 
			 + "\t\t\t" + "GROUP BY `Currency`"        
		     + "\n"+"\t\t\t"
		      
		     + "\t\t\t" + "union "
		     + " select "		     		   	 
		     + "\t\t\t" + "`Currency`"        
		     + "\t\t\t" + ",0 AS `TotalQuotations`"
		     + "\t\t\t" + ",0 AS `TotalInvoices` "
		     + "\t\t\t" + ",ifnull(sum( `Amount` ) ,0) AS `TotalReceipts`"
		     + "\t\t\t" + ",0 AS `TotalCashReceived`"
		     + "\t\t\t" + ",0 AS `TotalPaidToBank`"
		     + "\t\t\t" + ",0 AS `TotalCreditJournals` "
		     + "\t\t\t" + ",0 AS `TotalDebitJournals` "
		     + "\t\t\t" + ",0 AS `TotalExpenses` "
		     + "\t\t\t" + ",0 AS `TotalExpensesBank` "
		     + "\t\t\t" + ",0 AS `TotalBankedCash` "
		     + "\t\t\t" + ",0 AS `TotalBankWithdrawn`\t\t\t"			                                      
		     + "\t\t\t" + ",0 AS `TotalPVCash` " 
		     + "  \t\t        ,0 AS `TotalPVBank`"    
		     + "\t\t\t\t\t\t\t\t\t\t\t" + "FROM `receipts`"
		     + "\t\t\t" + "where 1 >0 "+dDateTime+""                    
			 + ""+(isNotBlank(UserID) ? " and `UserID`="+UserID+"" : "")+"" 
			 + "\t\t\t" + "GROUP BY `Currency`"  
		     + "\n"+"\t\t\t"
		     + "\t\t\t" + "union " 
		     + " select "   	 
		     + "\t\t\t" + "`Currency`"        
		     + "\t\t\t" + ",0 AS `TotalQuotations`"
		     + "\t\t\t" + ",0 AS `TotalInvoices` "
		     + "\t\t\t" + ",0 AS `TotalReceipts`"
		     + "\t\t\t" + ",ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`"
		     + "\t\t\t" + ",0 AS `TotalPaidToBank`"
		     + "\t\t\t" + ",0 AS `TotalCreditJournals` "
		     + "\t\t\t" + ",0 AS `TotalDebitJournals` "
		     + "\t\t\t" + ",0 AS `TotalExpenses` "
		     + "\t\t\t" + ",0 AS `TotalExpensesBank` "
		     + "\t\t\t" + ",0 AS `TotalBankedCash` "
		     + "\t\t\t" + ",0 AS `TotalBankWithdrawn`\t\t\t"			                                      
		     + "\t\t\t" + ",0 AS `TotalPVCash` " 
		     + "  \t\t        ,0 AS `TotalPVBank`"    
		     + "\t\t\t\t\t\t\t\t\t\t\t" + "FROM `receipts`"
		     + "\t\t\t" + "where `PaymentMode`='0' "+dDateTime+""                    
			 + ""+(isNotBlank(UserID) ? " and `UserID`="+UserID+"" : "")+"" 
			 + "\t\t\t" + "GROUP BY `Currency`"    
		     
		     + "\n"
		     + "\t\t\t" + "union " 
		     + " select "   			     
		     + "\t\t\t" + "`Currency`"      
		     + "\t\t\t" + ",0 AS `TotalQuotations`"
		     + "\t\t\t" + ",0 AS `TotalInvoices` "
		     + "\t\t\t" + ",0 AS `TotalReceipts`"
		     + "\t\t\t" + ",0 AS `TotalCashReceived`"
		     + "\t\t\t" + ",ifnull(sum( `Amount` ) ,0) AS `TotalPaidToBank`"
		     + "\t\t\t" + ",0 AS `TotalCreditJournals` "
		     + "\t\t\t" + ",0 AS `TotalDebitJournals` "
		     + "\t\t\t" + ",0 AS `TotalExpenses` "
		     + "\t\t\t" + ",0 AS `TotalExpensesBank` "
		     + "\t\t\t" + ",0 AS `TotalBankedCash` "
		     + "\t\t\t" + ",0 AS `TotalBankWithdrawn`\t\t\t"			                                      
		     + "\t\t\t" + ",0 AS `TotalPVCash` " 
		     + "  \t\t        ,0 AS `TotalPVBank`"    
		     + "\t\t\t\t\t\t\t\t\t\t\t" + "FROM `receipts`"
		     + "\t\t\t" + "where `PaymentMode`='1' "+dDateTime+""                    
			 + ""+(isNotBlank(UserID) ? " and `UserID`="+UserID+"" : "")+"" 
			 + "\t\t\t" + "GROUP BY `Currency`"     
		     + "\n"+"\t\t\t"
		     + "\t\t\t" + "union SELECT " 
		     + "\t\t\t\t\t\t" + ""
		     + "\t\t\t" + "`Currency`"        
		     + "\t\t\t" + ",0 AS `TotalQuotations`"
		     + "\t\t\t" + ",0 AS `TotalInvoices` "
		     + "\t\t\t" + ",0 AS `TotalReceipts`"
		     + "\t\t\t" + ",0 AS `TotalCashReceived`"
		     + "\t\t\t" + ",0 AS `TotalPaidToBank`"
		     + "\t\t\t" + ",ifnull(sum( `Amount` ) ,0) AS `TotalCreditJournals` "
		     + "\t\t\t" + ",0 AS `TotalDebitJournals` "
		     + "\t\t\t" + ",0 AS `TotalExpenses` "
		     + "\t\t\t" + ",0 AS `TotalExpensesBank` "
		     + "\t\t\t" + ",0 AS `TotalBankedCash` "
		     + "\t\t\t" + ",0 AS `TotalBankWithdrawn`\t\t\t"			                                      
		     + "\t\t\t" + ",0 AS `TotalPVCash` " 
		     + "  \t\t        ,0 AS `TotalPVBank`"    
		     + "\t\t\t\t\t\t\t\t\t\t\t" + "FROM `journals`"
		     + "\t\t\t" + "WHERE `Type`=1 "+dDateTime+""                    
			 + ""+(isNotBlank(UserID) ? " and `Issuedby`="+UserID+"" : "")+""			 
			 + "\t\t\t" + "GROUP BY `Currency`"       
			 
		     + "\n"+"\t\t\t"
			 + "\t\t\t" + "union SELECT " 
			 + "\t\t\t\t\t" + ""
			 + "\t\t\t" + "`Currency`"        
			 + "\t\t\t" + ",0 AS `TotalQuotations`"
			 + "\t\t\t" + ",0 AS `TotalInvoices` "
			 + "\t\t\t" + ",0 AS `TotalReceipts`"
			 + "\t\t\t" + ",0 AS `TotalCashReceived`"
			 + "\t\t\t" + ",0 AS `TotalPaidToBank`"
			 + "\t\t\t" + ",0 AS `TotalCreditJournals` "
			 + "\t\t\t" + ",ifnull(sum( `Amount` ) ,0) AS `TotalDebitJournals`"
			 + "\t\t\t" + ",0 AS `TotalExpenses` "
			 + "\t\t\t" + ",0 AS `TotalExpensesBank` "
			 + "\t\t\t" + ",0 AS `TotalBankedCash` "
			 + "\t\t\t" + ",0 AS `TotalBankWithdrawn`\t\t\t"			                                      
			 + "\t\t\t" + ",0 AS `TotalPVCash` " 
			 + "  \t\t        ,0 AS `TotalPVBank`"    
			 + "\t\t\t\t\t\t\t\t\t\t\t" + "FROM `journals`" 			 		
			 + "\t\t\t" + "WHERE `Type`=0 "+dDateTime+""                    
			 + ""+(isNotBlank(UserID) ? " and `Issuedby`="+UserID+"" : "")+""
			 + "\t\t\t" + "GROUP BY `Currency`"     
			 + "\n"+"\t\t\t"
		 	 + "\t\t\t\t\t\t" + "union SELECT " 
		 	 + "\t\t\t\t\t" 
		 	 + "\t\t\t" + "`Currency`"        
		 	 + "\t\t\t" + ",0 AS `TotalQuotations`"
		 	 + "\t\t\t" + ",0 AS `TotalInvoices` "
		 	 + "\t\t\t" + ",0 AS `TotalReceipts`"
		 	 + "\t\t\t" + ",0 AS `TotalCashReceived`"
		 	 + "\t\t\t" + ",0 AS `TotalPaidToBank`"
		 	 + "\t\t\t" + ",0 AS `TotalCreditJournals` "
		 	 + "\t\t\t" + ",0 AS `TotalDebitJournals` "
		 	 + "\t\t\t" + ",ifnull(sum( `Amount` ) ,0) AS `TotalExpenses`"
		 	 + "\t\t\t" + ",0 AS `TotalExpensesBank` "
		 	 + "\t\t\t" + ",0 AS `TotalBankedCash` "
		 	 + "\t\t\t" + ",0 AS `TotalBankWithdrawn`\t\t\t"			                                      
		 	 + "\t\t\t" + ",0 AS `TotalPVCash` " 
		 	 + "  \t\t        ,0 AS `TotalPVBank`"    
		 	 + "\t\t\t\t\t\t\t\t\t\t\t" + "FROM `expensies`"
		 	 + "\t\t\t" + "where `Approved`=1 and `FundFrom`=0 "+dDateTime+""           			     
		 	 + ""+(isNotBlank(UserID) ? " and `UserID`="+UserID+"" : "")+"" 
		 	 + "\t\t\t" + "GROUP BY `Currency`"        
		 	 		
		 	 + "\n"
		 	 + "\t\t\t" + "union SELECT " 
		 	 + "\t\t\t" + "`Currency`"        
		 	 + "\t\t\t" + ",0 AS `TotalQuotations`"
		 	 + "\t\t\t" + ",0 AS `TotalInvoices` "
		 	 + "\t\t\t" + ",0 AS `TotalReceipts`"
		 	 + "\t\t\t" + ",0 AS `TotalCashReceived`"
		 	 + "\t\t\t" + ",0 AS `TotalPaidToBank`"
		 	 + "\t\t\t" + ",0 AS `TotalCreditJournals` "
		 	 + "\t\t\t" + ",0 AS `TotalDebitJournals` "
		 	 + "\t\t\t" + ",0 AS `TotalExpenses` "
		 	 + "\t\t\t" + ",ifnull(sum( `Amount` ) ,0) AS `TotalExpensesBank`"
		 	 + "\t\t\t" + ",0 AS `TotalBankedCash` "
		 	 + "\t\t\t" + ",0 AS `TotalBankWithdrawn`\t\t\t"			                                      
		 	 + "\t\t\t" + ",0 AS `TotalPVCash` " 
		 	 + "  \t\t        ,0 AS `TotalPVBank`"    
		 	 + "\t\t\t\t\t\t\t\t\t\t\t" + "FROM `expensies`"
		 	 + "\t\t\t" + "where `Approved`=1 and `FundFrom`=1 "+dDateTime+""                   
		 	 + ""+(isNotBlank(UserID) ? " and `UserID`="+UserID+"" : "")+"" 
			 + "\t\t\t" + "GROUP BY `Currency`"    
		 	    
		 	  + "\n"+"\t\t\t"
		 	 + "\t\t\t" + "union SELECT"
		 	 + "\t\t\t\t\t" + "\t"
		 	 + "\t\t\t" + "`Currency`"        
		 	 + "\t\t\t" + ",0 AS `TotalQuotations`"
		 	 + "\t\t\t" + ",0 AS `TotalInvoices` "
		 	 + "\t\t\t" + ",0 AS `TotalReceipts`"
		 	 + "\t\t\t" + ",0 AS `TotalCashReceived`"
		 	 + "\t\t\t" + ",0 AS `TotalPaidToBank`"
		 	 + "\t\t\t" + ",0 AS `TotalCreditJournals` "
		 	 + "\t\t\t" + ",0 AS `TotalDebitJournals` "
		 	 + "\t\t\t" + ",0 AS `TotalExpenses`"
		 	 + "\t\t\t" + ",0 AS `TotalExpensesBank` "
		 	 + "\t\t\t" + ", ifnull(sum( `Amount` ) ,0) AS `TotalBankedCash`"
		 	 + "\t\t\t" + ",0 AS `TotalBankWithdrawn` \t\t\t"			                                      
		 	 + "\t\t\t" + ",0 AS `TotalPVCash` " 
		 	 + "  \t\t        ,0 AS `TotalPVBank`"    
		 	 + "\t\t\t\t\t\t\t\t\t\t\t" + "FROM `bankedcash`"
		 	 + "\t\t\t" + "where `Approved`=1 and `FundSource`=0 "+dDateDeposited+""                     	     
		 	 + ""+(isNotBlank(UserID) ? " and `UserID`="+UserID+"" : "")+"" 
		 	 + "\t\t\t" + "GROUP BY `Currency`"      
		 	 		
		 	  + "\n"+"\t\t\t"
		 	 + "\t\t\t" + "union SELECT"
			 + "\t\t\t\t\t" + "\t"
			 + "\t\t\t" + "`Currency`"        
			 + "\t\t\t" + ",0 AS `TotalQuotations`"
			 + "\t\t\t" + ",0 AS `TotalInvoices` "
			 + "\t\t\t" + ",0 AS `TotalReceipts`"
			 + "\t\t\t" + ",0 AS `TotalCashReceived`"
			 + "\t\t\t" + ",0 AS `TotalPaidToBank`"
			 + "\t\t\t" + ",0 AS `TotalCreditJournals` "
			 + "\t\t\t" + ",0 AS `TotalDebitJournals` "
			 + "\t\t\t" + ",0 AS `TotalExpenses`"
			 + "\t\t\t" + ",0 AS `TotalExpensesBank` "
			 + "\t\t\t" + ",0 AS `TotalBankedCash`"
			 + "\t\t\t" + ",ifnull(sum( `Amount` ) ,0) AS `TotalBankWithdrawn` \t\t\t"			                                      
			 + "\t\t\t" + ",0 AS `TotalPVCash` " 
			 + "  \t\t        ,0 AS `TotalPVBank`"    
			 + "\t\t\t\t\t\t\t\t\t\t\t" + "FROM `bankwithdraws`"
			 + "\t\t\t" + "where 1 >0 "+dDateWithdraw+""                    
			 + ""+(isNotBlank(UserID) ? " and `UserID`="+UserID+"" : "")+"" 
			 + "\t\t\t" + "GROUP BY `Currency`"      
			 
		 	  + "\n"
   		     + "\t\t\t"      + "union " 
 			 + " select " 
 			+ "\t\t\t" + "`Currency`"                    		         
 			 + "\t\t\t" + ",0 AS `TotalQuotations`"
 			 + "\t\t\t" + ",0 AS `TotalInvoices` "
 			 + "\t\t\t" + ",0 AS `TotalReceipts`"
 			 + "\t\t\t" + ",0 AS `TotalCashReceived` "
 			 + "\t\t\t" + ",0 AS `TotalPaidToBank`"
 			 + "\t\t\t" + ",0 AS `TotalCreditJournals` "
 			 + "\t\t\t" + ",0 AS `TotalDebitJournals` "
 			 + "\t\t\t" + ",0 AS `TotalExpenses` "
 			 + "\t\t\t" + ",0 AS `TotalExpensesBank` "
 			 + "\t\t\t" + ",0 AS `TotalBankedCash` "
 			 + "\t\t\t" + ",0 AS `TotalBankWithdrawn`\t\t\t"			                                      
 			 + "\t\t\t" + ",ifnull(sum( `Amount` ) ,0) AS `TotalPVCash`" 
 			 + "  \t\t        ,0 AS `TotalPVBank` "
 			 + "\t\t\t" + "FROM `pvoucher`"
 			+ "\t\t\t" + "where `Approved`=1 and `Mode`='0' "+dDate+""                    
 			 + ""+(isNotBlank(UserID) ? " and `UserID`="+UserID+"" : "")+"" 		 
 			 + "\t\t\t" + "GROUP BY `Currency`"        
 			+ "\n"
 			+ "\t\t\t" + "union " 	 
 		    + " select " 
 			+ "\t\t\t" + "`Currency`"                     		     
 			 + "\t\t\t" + ",0 AS `TotalQuotations`"
 			 + "\t\t\t" + ",0 AS `TotalInvoices` "
 			 + "\t\t\t" + ",0 AS `TotalReceipts`"
 			 + "\t\t\t" + ",0 AS `TotalCashReceived` "
 			 + "\t\t\t" + ",0 AS `TotalPaidToBank`"
 			 + "\t\t\t" + ",0 AS `TotalCreditJournals` "
 			 + "\t\t\t" + ",0 AS `TotalDebitJournals` "
 			 + "\t\t\t" + ",0 AS `TotalExpenses` "
 			 + "\t\t\t" + ",0 AS `TotalExpensesBank` "
 			 + "\t\t\t" + ",0 AS `TotalBankedCash` "
 			 + "\t\t\t" + ",0 AS `TotalBankWithdrawn`\t\t\t"			                                      
 			 + "  \t\t        ,0 AS `TotalPVCash` " 
 			 + "\t\t\t" + ",ifnull(sum( `Amount` ) ,0) AS `TotalPVBank`"
 			 + "\t\t\t" + "FROM `pvoucher`"
 			+ "\t\t\t" + "where `Approved`=1 and `Mode`!='0' "+dDate+""                    
 			 + ""+(isNotBlank(UserID) ? " and `UserID`="+UserID+"" : "")+"" 			 	 
 			 + "\t\t\t" + "GROUP BY `Currency`"    
 			 + "\n"+"\t\t\t"
		     + "\t\t\t"+  ") as `Data` GROUP BY `Data`.`Currency`\t  "
		     	
 	);
    	        
        // The header cells written here must stay in the same order as the data cells written per
        // row and as the query's column list.
        appendString(s, "<div class=\"scrolldiv table-responsive\"><table  class=\"table table-condensed table-striped table-hover \"   >  "
		+ "<thead>"
		+ "<tr>");   
        // In both cases exactly one leading header cell is emitted, so the column count matches
        // the leading cell every row writes.
        if(IsMultiDay) {
        	// Shown only when `sd` was present.
        	appendString(s, "<th>"+translateLabel(userContext, "Date")+"</th>");
        }else {
        	// A hidden placeholder keeps the header aligned with the hidden first cell of each
        	// row.
        	appendString(s, "<th class='hide' ></th>");
        }      
        // Quotation, invoice and journal headings come from labels in the user context, and the
        // others go through `translateLabel` or are fixed text. Their order follows the query
        // columns, ending with the derived cash balance.
        appendString(s, "\n<th class='remove_c_ifempty'>"+userContext.getQuotationLabel()+"</th>"
        + "<th class='remove_c_ifempty'>"+userContext.getInvoiceLabel()+"</th>"
        + "<th class='remove_c_ifempty'>"+translateLabel(userContext, "Receipts")+"</th>"
        + "<th class='remove_c_ifempty'>"+translateLabel(userContext, "Cash Received")+"</th>"
        + "<th class='remove_c_ifempty'>"+translateLabel(userContext, "Paid To Bank")+"</th>"
        + "<th class='remove_c_ifempty' title=\"Credit "+userContext.getFundNoteLabel()+"s\" >C. "+userContext.getFundNoteLabel()+"s</th>"
        + "<th class='remove_c_ifempty' title=\"Debit "+userContext.getFundNoteLabel()+"s\" >D. "+userContext.getFundNoteLabel()+"s</th>"
        + "<th class='remove_c_ifempty'>Expenses (Cash)</th>"
        + "<th class='remove_c_ifempty'>Expenses (Bank)</th>"
        + "<th class='remove_c_ifempty'  title=\"Bank Lodgements\">"+translateLabel(userContext, "Bank  Lodg.")+"</th>"
        + "<th class='remove_c_ifempty' title=\"Bank Withdrawals\" >"+translateLabel(userContext, "Bank Withd.")+"</th>"
        + "<th class='remove_c_ifempty'  title=\"Payment Voucher Cash\">"+translateLabel(userContext, "PVC")+"</th>"
        + "<th class='remove_c_ifempty' title=\"Payment Voucher Bank\" >"+translateLabel(userContext, "PVB")+"</th>"
        + "<th class='remove_c_ifempty'>"+translateLabel(userContext, "Cash Balance")+"</th>  \n"
  	    + "</tr>    </thead><tbody>   ");  	      	   	    
  	  // `rowN` flips before each row is written, so the first row gets index 1 ("even"), the
  	  // second index 0 ("odd"), and so on.
  	  int rowCount  = 0,rowN = 0 ;
	  // Indexed by `rowN`, which only ever holds 0 or 1.
	  final String[] rClass = {"odd" , "even"};
         // An empty result leaves just the header and an empty body, because the query yields rows
         // only for currencies that have matching records.
         while ( rs.next() ) {
        	// Toggles between the two entries of `rClass` so consecutive rows alternate.
        	if(rowN == 1 )  { 	   
        			rowN = 0 ;
        	} else {  rowN = 1 ;  }        	
        	rowCount++;       	
           		// Only cash columns count: cash received minus cash expenses, cash lodged at the
           		// bank and cash vouchers. For example, 500 received, 120 expenses, 200 lodged and
           		// 30 in vouchers gives 150. Bank receipts, bank expenses, withdrawals and journals
           		// are left out.
           		cashBalance = (rs.getDouble("TotalCashReceived") - rs.getDouble("TotalExpenses") - rs.getDouble("TotalBankedCash") - rs.getDouble("TotalPVCash"));		        	 
           		// Converted from the single request date using the user's time-zone offset, so
           		// every row, and every link in it, carries the same date.
           		final String Date_ = convertDateFromZone(userContext.timeZoneOffset, Date, "");
           		// Maps the row's numeric currency id to the text passed as the prefix for each
           		// formatted amount.
           		String _currency = userContext.getCurrencyEntityById(rs.getInt("Currency"));
           		// Narrows each detail link to this row's currency, so a click shows only the
           		// records behind this row's figures.
           		final String urlSearchRec = "&Currency="+rs.getInt("Currency")+"";
           		// The class is the `rClass` entry joined directly to "trshown", for example
           		// "oddtrshown".
           		appendString(s, "<tr class=\""+rClass[rowN]+"trshown\">");
           		// Mirrors the header choice, so the visible date cell appears only when the date
           		// column header does.
           		if(IsMultiDay) {
               		// Shows the converted request date, which is identical on every row.
               		appendString(s, "<td>"+Date_+"</td>");  
               	}else {
               		// The hidden cell holds the currency text, which keeps the row's column count
               		// equal to the header's.
               		appendString(s, "<td class='hide' >"+userContext.getCurrencyEntityById(rs.getInt("Currency"))+"</td>");  
               	} 
           		
           		// Each link repeats the filter of the matching query branch: `PaymentMode` 0 or 1
           		// for cash or bank receipts, `Type` 1 or 0 with `Issuedby` for credit or debit
           		// journals, `FundFrom` 0 or 1 for expenses, and `PMode` 0 or 1 for vouchers. Start
           		// and stop dates are both set to the one date, so the detail page covers that
           		// single day. The cash-balance cell is plain text because it is derived.
           		appendString(s,
           				 " \n"+"<td><a href='Sales_PInvoiceView.jsp?autosubmit=1"+urlSearchRec+"&startDate=" + Date_ +"&stopDate=" + Date_ + "&UserID="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalQuotations"), _currency)+"</a></td>" 
           		    	  + "<td><a href='Sales_InvoiceView.jsp?autosubmit=1"+urlSearchRec+"&startDate=" + Date_ +"&stopDate=" + Date_ + "&UserID="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalInvoices"), _currency)+"</a></td>" 
           		    	  + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1"+urlSearchRec+"&startDate=" + Date_ +"&stopDate=" + Date_ + "&UserID="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalReceipts"), _currency)+"</a></td>" 
           		    	  + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1"+urlSearchRec+"&PaymentMode=0&startDate=" + Date_ +"&stopDate=" + Date_ + "&UserID="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalCashReceived"), _currency)+"</a></td>"    
           		    	  + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1"+urlSearchRec+"&PaymentMode=1&startDate=" + Date_ +"&stopDate=" + Date_ + "&UserID="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalPaidToBank"), _currency)+"</a></td>" 
           		    	  + "<td><a href='Sales_JournalView.jsp?autosubmit=1"+urlSearchRec+"&Type=1&Issuedby="+UserID+"&LocationID="+LocationID+"&startDate=" + Date_ +"&stopDate=" + Date_ + "' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalCreditJournals"), _currency)+"</a></td>" 
           		    	  + "<td><a href='Sales_JournalView.jsp?autosubmit=1"+urlSearchRec+"&Type=0&Issuedby="+UserID+"&LocationID="+LocationID+"&startDate=" + Date_ +"&stopDate=" + Date_ + "' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalDebitJournals"), _currency)+"</a></td>"     
           		    	  + "<td><a href='Fin_ExpenseView.jsp?autosubmit=1"+urlSearchRec+"&FundFrom=0&startDate=" + Date_ +"&stopDate=" + Date_ + "&UserID="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalExpenses"), _currency)+"</a></td>"
           		    	  + "<td><a href='Fin_ExpenseView.jsp?autosubmit=1"+urlSearchRec+"&FundFrom=1&startDate=" + Date_ +"&stopDate=" + Date_ + "&UserID="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalExpensesBank"), _currency)+"</a></td>" 
           		    	  + "<td><a href='Fin_BankedCashView.jsp?autosubmit=1"+urlSearchRec+"&startDate=" + Date_ +"&stopDate=" + Date_ + "&UserID="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalBankedCash"), _currency)+"</a></td>"    
           		    	  + "<td><a href='Fin_BankWithdrawView.jsp?autosubmit=1"+urlSearchRec+"&startDate=" + Date_ +"&stopDate=" + Date_ + "&UserID="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalBankWithdrawn"), _currency)+"</a></td>"   
           		    	  + "<td><a href='PVoucher_View.jsp?autosubmit=1"+urlSearchRec+"&PMode=0&startDate=" + Date_ +"&stopDate=" + Date_ + "&UserID="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalPVCash"), _currency)+"</a></td>"    
           		    	  + "<td><a href='PVoucher_View.jsp?autosubmit=1"+urlSearchRec+"&PMode=1&startDate=" + Date_ +"&stopDate=" + Date_ + "&UserID="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ formatDoubleWithPrefix( rs.getDouble("TotalPVBank"), _currency)+"</a></td>"    
           		    	  + "<td>"+formatDoubleWithPrefix( cashBalance, _currency)+"</td>"
           		    	  + "</tr>");	
         }
         
  	    // Closes the wrapper opened before the loop; this is written even when no rows were
  	    // returned.
  	    appendString(s, "</tbody> </table></div>");	    
        // The result is closed only after the loop has read every row.
        rs.close();           
        // Headers are set before anything is written, because once the response is committed,
        // later header changes no longer reach the client.
        setHtmlHeaders(response);
		// Caching is added only when the user context enables it; otherwise only the HTML headers
		// apply.
		if(userContext.cacheDynamic){
         	setCacheFiveMinutes(response);
         }
        // The buffered page is written out in a single step as the last action of the request.
        printObject(response.getWriter(), s);
    }

    // Supplies the description the container reports for this servlet.
    @Override
    public String getServletInfo() {
        // The returned text contains the same name given in the `@WebServlet` annotation.
        return "Servlet/Page Dash_DFinSummary";
    }
}
