/*
 * Builds an HTML table fragment that totals, per currency, quotations, invoices, receipts,
 * journals, expenses, bank lodgements, bank withdrawals and payment vouchers over a date range,
 * optionally narrowed to one user and one location. processRequest turns request parameters into
 * SQL filter fragments, runs one aggregated query and renders one table row per currency it
 * returns. Each amount links to a detail page that carries the same currency, dates, user and
 * location, encoded through encodeQueryValue. The markup collects in a StringBuilder and is
 * written to the response only once, after the headers and optional five-minute caching are set.
 */
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map to this one servlet, so the plain path and the path ending in .jsp give
 * the same output.
 */
@WebServlet(
    name = "Dash_PFinSummary",
    urlPatterns = {"/Dash_PFinSummary", "/Dash_PFinSummary.jsp"}
)
public class PFinSummaryDashboardServlet extends BaseServlet {
  // Renders the finance summary dashboard HTML fragment for cash and bank activity.
  @Override
  public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {
    
    renderPage(request, response, user, db, 2);
  hasModuleAccess(request, user, db, "52",false, false);
 // Collects the whole fragment; nothing reaches the response writer until printObject at the end,
 // so the headers set just before it still apply.
 StringBuilder members =new StringBuilder();
     // startDate and stopDate start empty, so when the request omits them, the blank checks below
     // fall back to today's UTC date.
     String startDate="",stopDate="",catID="", xPath="", fileName="",spare3="",ID="", spare1="",fileName1="",fileNameOnly="",fileNameOnly1="";
  QueryResult st=null; String spare6="";
           String UserID="";
     // Any non-null UserID is kept as given, but the query adds a user condition only when
     // isNumber accepts it; a non-numeric value therefore drops the user filter from the SQL while
     // still being encoded into the detail links.
     if(isNotNullString(getParamString(request,"UserID")))
     {
       UserID=getParamString(request,"UserID");
     } 
     // buildLocationFilter gives the default location; the mere presence of a non-null "l"
     // parameter, whatever its value, replaces it with the user's own location id.
     String locationId=buildLocationFilter(request,user,db);
     if(isNotNullString(getParamString(request,"l")))
     {
       locationId=user.getLocationId()+"";
     }
        // Any non-null "sd" turns on the visible date column; otherwise the first column becomes a
        // hidden cell, so header and row cell counts still match.
        int showDate=0;
          if(isNotNullString(getParamString(request,"sd")))
          {
              showDate=1;
          }
          String locationFilter;
          // Only a numeric location id yields a condition, e.g. "3" gives " and `LocationID`='3'";
          // anything else leaves every location in scope.
          if (isNumber(locationId)) {
              locationFilter = " and `LocationID`='" + locationId + "'";
          } else {
              locationFilter = "";
          }
          if(isNotNullString(getParamString(request,"startDate")))
          {
              // The zoned date helper converts the user-entered date before it is placed in the
              // SQL; if it returns blank, the next check replaces it with today's UTC date.
              startDate=getZonedDateParam(request, user, "startDate");
          }
          if(isBlank(startDate))
          {startDate = getUtcDateString(); }
          if(isNotNullString(getParamString(request,"stopDate")))
          {
              stopDate=getZonedDateParam(request, user, "stopDate");
          }
          if(isBlank(stopDate))
          {stopDate =  getUtcDateString(); }
          // The literal text UTC_DATE() is swapped for a concrete date because these values go
          // inside quotes in the SQL, where the function name would only be compared as a plain
          // string; the check ignores case.
          if(equalsIgnoreCaseNullable(startDate,"UTC_DATE()")){startDate=getUtcDateString();}
          if(equalsIgnoreCaseNullable(stopDate,"UTC_DATE()")){stopDate=getUtcDateString();}
        String todayDate = getUtcDateString();
        // When DateRangeBuilder.isBefore reports today before stopDate, the end of the range is
        // pulled back to today, so a future end date does not stretch the range.
        if (DateRangeBuilder.isBefore(todayDate, stopDate)) {
            stopDate = todayDate;
        }
           
    // The four filters differ only in the date column: DateTime for quotations, invoices,
    // receipts, journals and expenses, DateDeposited for lodgements, DateWithDrawn for withdrawals
    // and Date for payment vouchers. With start S, stop E and location 3, this one reads " and
    // `DateTime` BETWEEN 'S' and 'E' and `LocationID`='3'".
    String dateTimeFilter=" and `DateTime` BETWEEN '" + startDate + "' and" +
    " '" + stopDate + "'" + locationFilter + "";
    String depositFilter=" and `DateDeposited` BETWEEN '" + startDate + "' and" +
    " '" + stopDate + "'" + locationFilter + "";
    String withdrawFilter=" and `DateWithDrawn` BETWEEN '" + startDate + "' and" +
    " '" + stopDate + "'" + locationFilter + "";
      String dateFilter=" and `Date` BETWEEN '" + startDate + "' and" +
    " '" + stopDate + "'" + locationFilter + "";
    
   // Each of the thirteen union branches sums one measure per currency into its own column and
   // returns zero in the other twelve; the outer query then adds the columns per currency, giving
   // one row per currency. UNION collapses identical rows, which can only be rows where every
   // column is zero, so the sums do not change. Each branch opens its WHERE with a fixed condition
   // such as "1 >0" so the appended filters can all begin with " and". Journals filter the user on
   // Issuedby; every other branch uses UserID. Receipts count every mode in TotalReceipts, then
   // PaymentMode '0' and '1' separately. Expenses, lodgements and payment vouchers require
   // Approved=1, while withdrawals have no approval condition. Vouchers with any Mode other than
   // '0' fall into the bank column.
   st=db.query(""
+"		 select "
+"	`Currency`"
+"		,ifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`"
+"		,ifnull(sum( `Data`.`TotalInvoices` ),0) as `TotalInvoices`"
+"		,ifnull(sum(`Data`.`TotalReceipts`),0) as `TotalReceipts`"
+"		,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`"
+"		,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`"
+"		,ifnull(sum( `Data`.`TotalCreditJournals` ),0) as `TotalCreditJournals`"
+"		,ifnull(sum(`Data`. `TotalDebitJournals` ),0) as `TotalDebitJournals`"
+"		,ifnull(sum( `Data`.`TotalExpenses` ),0) as `TotalExpenses` "
+"		,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` "
+"		,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`"
+"				,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`"
+"						,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`"
+"				,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`"
+"				 from ("
+"	"
+"                      select "
+"                      `Currency`"
+"		,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalQuotations` "
+"		,0 AS `TotalInvoices`"
+"		,0 AS `TotalReceipts`"
+"		,0 AS `TotalCashReceived`"
+"		,0 AS `TotalPaidToBank`"
+"		,0 AS `TotalCreditJournals` "
+"		,0 AS `TotalDebitJournals` "
+"		,0 AS `TotalExpenses` "
+"		,0 AS `TotalExpensesBank` "
+"		,0 AS `TotalBankedCash` "
+"		,0 AS `TotalBankWithdrawn`"
+"						,0 AS `TotalPVCash` "
+"	        ,0 AS `TotalPVBank`"
+"				from `invoicep`"
+"		where 1 >0 "
+""+dateTimeFilter+""+((isNumber(UserID))?" and `UserID`="+UserID+"":"")
+"		GROUP BY `Currency`"
+"		"
+"		union "
+" select "
+"                     `Currency`"
+"		,0 AS `TotalQuotations`"
+"		,ifnull(sum( `Total` + `Vat` ),0) as `TotalInvoices` "
+"		,0 AS `TotalReceipts`"
+"		,0 AS `TotalCashReceived`"
+"		,0 AS `TotalPaidToBank`"
+"		,0 AS `TotalCreditJournals` "
+"		,0 AS `TotalDebitJournals` "
+"		,0 AS `TotalExpenses` "
+"		,0 AS `TotalExpensesBank` "
+"		,0 AS `TotalBankedCash` "
+"      		,0 AS `TotalBankWithdrawn`"
+"		,0 AS `TotalPVCash` "
+"  		        ,0 AS `TotalPVBank` "
+"		from `invoice`"
+"		where 1 >0 "
+""+dateTimeFilter+""+((isNumber(UserID))?" and `UserID`="+UserID+"":"")
+"		GROUP BY `Currency`"
+"		"
+"		union "
+" select "
+"	`Currency`"
+"		,0 AS `TotalQuotations`"
+"		,0 AS `TotalInvoices` "
+"		,ifnull(sum( `Amount` ),0) as `TotalReceipts`"
+"		,0 AS `TotalCashReceived`"
+"		,0 AS `TotalPaidToBank`"
+"		,0 AS `TotalCreditJournals` "
+"		,0 AS `TotalDebitJournals` "
+"		,0 AS `TotalExpenses` "
+"		,0 AS `TotalExpensesBank` "
+"		,0 AS `TotalBankedCash` "
+"		,0 AS `TotalBankWithdrawn`"
+"		,0 AS `TotalPVCash` "
+"  		        ,0 AS `TotalPVBank`"
+"				from `receipts`"
+"		where 1 >0 "+dateTimeFilter+""+((isNumber(UserID))?" and `UserID`="+UserID+"":"")
+"		GROUP BY `Currency`"
+"		"
+"		union "
+" select "
+"	`Currency`"
+"		,0 AS `TotalQuotations`"
+"		,0 AS `TotalInvoices` "
+"		,0 AS `TotalReceipts`"
+"		,ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`"
+"		,0 AS `TotalPaidToBank`"
+"		,0 AS `TotalCreditJournals` "
+"		,0 AS `TotalDebitJournals` "
+"		,0 AS `TotalExpenses` "
+"		,0 AS `TotalExpensesBank` "
+"		,0 AS `TotalBankedCash` "
+"		,0 AS `TotalBankWithdrawn`"
+"		,0 AS `TotalPVCash` "
+"  		        ,0 AS `TotalPVBank`"
+"				from `receipts`"
+"		where `PaymentMode`='0' "+dateTimeFilter+""+((isNumber(UserID))?" and `UserID`="+UserID+"":"")
+"		GROUP BY `Currency`"
+"		union "
+" select "
+"	`Currency`"
+"		,0 AS `TotalQuotations`"
+"		,0 AS `TotalInvoices` "
+"		,0 AS `TotalReceipts`"
+"		,0 AS `TotalCashReceived`"
+"		,ifnull(sum( `Amount` ) ,0) AS `TotalPaidToBank`"
+"		,0 AS `TotalCreditJournals` "
+"		,0 AS `TotalDebitJournals` "
+"		,0 AS `TotalExpenses` "
+"		,0 AS `TotalExpensesBank` "
+"		,0 AS `TotalBankedCash` "
+"		,0 AS `TotalBankWithdrawn`"
+"		,0 AS `TotalPVCash` "
+"  		        ,0 AS `TotalPVBank`"
+"				from `receipts`"
+"		where `PaymentMode`='1' "+dateTimeFilter+""+((isNumber(UserID))?" and `UserID`="+UserID+"":"")
+"		GROUP BY `Currency`"
+"		union"
+" SELECT "
+"			"
+"`Currency`"
+"		,0 AS `TotalQuotations`"
+"		,0 AS `TotalInvoices` "
+"		,0 AS `TotalReceipts`"
+"		,0 AS `TotalCashReceived`"
+"		,0 AS `TotalPaidToBank`"
+"		,ifnull(sum( `Amount` ),0) as `TotalCreditJournals` "
+"		,0 AS `TotalDebitJournals` "
+"		,0 AS `TotalExpenses` "
+"		,0 AS `TotalExpensesBank` "
+"		,0 AS `TotalBankedCash` "
+"		,0 AS `TotalBankWithdrawn`"
+"		,0 AS `TotalPVCash` "
+"  		        ,0 AS `TotalPVBank`"
+"				FROM `journals`"
+"		WHERE `Type`=1 "+dateTimeFilter+""+((isNumber(UserID))?" and `Issuedby`="+UserID+"":"")
+" 		GROUP BY `Currency`"
+"		union"
+" SELECT "
+"		"
+"	`Currency`"
+"		,0 AS `TotalQuotations`"
+"		,0 AS `TotalInvoices` "
+"		,0 AS `TotalReceipts`"
+"		,0 AS `TotalCashReceived`"
+"		,0 AS `TotalPaidToBank`"
+"		,0 AS `TotalCreditJournals` "
+"		,ifnull(sum( `Amount` ),0) as `TotalDebitJournals`"
+"		,0 AS `TotalExpenses` "
+"		,0 AS `TotalExpensesBank` "
+"		,0 AS `TotalBankedCash` "
+"		,0 AS `TotalBankWithdrawn`"
+"		,0 AS `TotalPVCash` "
+"  		        ,0 AS `TotalPVBank`"
+"				FROM `journals`"
+"		WHERE `Type`=0 "+dateTimeFilter+""+((isNumber(UserID))?" and `Issuedby`="+UserID+"":"")
+" 		GROUP BY `Currency`"
+"			"
+"		union"
+" SELECT "
+"		"
+"	`Currency`"
+"		,0 AS `TotalQuotations`"
+"		,0 AS `TotalInvoices` "
+"		,0 AS `TotalReceipts`"
+"		,0 AS `TotalCashReceived`"
+"		,0 AS `TotalPaidToBank`"
+"		,0 AS `TotalCreditJournals` "
+"		,0 AS `TotalDebitJournals` "
+"		,ifnull(sum( `Amount` ),0) as `TotalExpenses`"
+"		,0 AS `TotalExpensesBank` "
+"		,0 AS `TotalBankedCash` "
+"		,0 AS `TotalBankWithdrawn`"
+"		,0 AS `TotalPVCash` "
+"  		        ,0 AS `TotalPVBank`"
+"				FROM `expensies`"
+"		where `Approved`=1 and `FundFrom`=0 "+dateTimeFilter+""+((isNumber(UserID))?" and `UserID`="+UserID+"":"")
+" 		GROUP BY `Currency`"
+"		union"
+" SELECT "
+"			"
+"`Currency`"
+"		,0 AS `TotalQuotations`"
+"		,0 AS `TotalInvoices` "
+"		,0 AS `TotalReceipts`"
+"		,0 AS `TotalCashReceived`"
+"		,0 AS `TotalPaidToBank`"
+"		,0 AS `TotalCreditJournals` "
+"		,0 AS `TotalDebitJournals` "
+"		,0 AS `TotalExpenses` "
+"		,ifnull(sum( `Amount` ) ,0) AS `TotalExpensesBank`"
+"		,0 AS `TotalBankedCash` "
+"		,0 AS `TotalBankWithdrawn`"
+"		,0 AS `TotalPVCash` "
+"  		        ,0 AS `TotalPVBank`"
+"				FROM `expensies`"
+"		where `Approved`=1 and `FundFrom`=1 "+dateTimeFilter+""+((isNumber(UserID))?" and `UserID`="+UserID+"":"")
+" 		GROUP BY `Currency`"
+"		"
+"		union"
+" SELECT	"
+"			"
+"`Currency`"
+"		,0 AS `TotalQuotations`"
+"		,0 AS `TotalInvoices` "
+"		,0 AS `TotalReceipts`"
+"		,0 AS `TotalCashReceived`"
+"		,0 AS `TotalPaidToBank`"
+"		,0 AS `TotalCreditJournals` "
+"		,0 AS `TotalDebitJournals` "
+"		,0 AS `TotalExpenses`"
+"		,0 AS `TotalExpensesBank` "
+"		, ifnull(sum( `Amount` ),0) as `TotalBankedCash`"
+"		,0 AS `TotalBankWithdrawn` 			"
+"		,0 AS `TotalPVCash` "
+"  		        ,0 AS `TotalPVBank`"
+"				FROM `bankedcash`"
+"		where `Approved`=1 and `FundSource`=0  "+depositFilter+""+((isNumber(UserID))?" and `UserID`="+UserID+"":"")
+" 		GROUP BY `Currency`	"
+"		union"
+" SELECT	"
+"			"
+"`Currency`"
+"		,0 AS `TotalQuotations`"
+"		,0 AS `TotalInvoices` "
+"		,0 AS `TotalReceipts`"
+"		,0 AS `TotalCashReceived`"
+"		,0 AS `TotalPaidToBank`"
+"		,0 AS `TotalCreditJournals` "
+"		,0 AS `TotalDebitJournals` "
+"		,0 AS `TotalExpenses`"
+"		,0 AS `TotalExpensesBank` "
+"		,0 AS `TotalBankedCash`"
+"		,ifnull(sum( `Amount` ),0) as `TotalBankWithdrawn` 			"
+"		,0 AS `TotalPVCash` "
+"  		        ,0 AS `TotalPVBank`"
+"				FROM `bankwithdraws`"
+"		where 1 >0 "+withdrawFilter+""+((isNumber(UserID))?" and `UserID`="+UserID+"":"")
+" 		GROUP BY `Currency`"
+"		union "
+" select "
+"	`Currency`"
+"		,0 AS `TotalQuotations`"
+"		,0 AS `TotalInvoices` "
+"		,0 AS `TotalReceipts`"
+"		,0 AS `TotalCashReceived` "
+"		,0 AS `TotalPaidToBank`"
+"		,0 AS `TotalCreditJournals` "
+"		,0 AS `TotalDebitJournals` "
+"		,0 AS `TotalExpenses` "
+"		,0 AS `TotalExpensesBank` "
+"		,0 AS `TotalBankedCash` "
+"		,0 AS `TotalBankWithdrawn`"
+"		,ifnull(sum( `Amount` ) ,0) AS `TotalPVCash`"
+"  		        ,0 AS `TotalPVBank` "
+"				FROM `pvoucher`"
+"		where `Approved`=1 and `Mode`='0' "+dateFilter+""+((isNumber(UserID))?" and `UserID`="+UserID+"":"")+""
+" 		GROUP BY `Currency`"
+"		"
+"		union "
+" select "
+"	`Currency`"
+"		,0 AS `TotalQuotations`"
+"		,0 AS `TotalInvoices` "
+"		,0 AS `TotalReceipts`"
+"		,0 AS `TotalCashReceived` "
+"		,0 AS `TotalPaidToBank`"
+"		,0 AS `TotalCreditJournals` "
+"		,0 AS `TotalDebitJournals` "
+"		,0 AS `TotalExpenses` "
+"		,0 AS `TotalExpensesBank` "
+"		,0 AS `TotalBankedCash` "
+"		,0 AS `TotalBankWithdrawn`"
+"  		        ,0 AS `TotalPVCash` "
+"		,ifnull(sum( `Amount` ) ,0) AS `TotalPVBank`"
+"				FROM `pvoucher`"
+"		where `Approved`=1 and `Mode`!='0' "+dateFilter+""+((isNumber(UserID))?" and `UserID`="+UserID+"":"")+""
+" 		GROUP BY `Currency`"
+"		"
+"		"
+"		) as `Data` GROUP BY `Data`.`Currency`	 ");
     
appendString(members,"<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover \"    >"
+"<thead><tr>");
        // This header cell pairs with the hidden cell written per row, so the columns line up
        // whether or not the date is shown.
        if(showDate !=0)
        { appendString(members,"<th>"+translateLabel(user,"Date")+"</th>");}
        else
        {
            appendString(members,"<th class='hide' ></th>");
        }
// These fourteen headers match, in order, the thirteen linked amounts and the cash balance written
// for each row; adding or moving a measure means changing the query, the headers and the row cells
// together.
appendString(members,"<th class='remove_c_ifempty'>"+user.getQuotationLabel()+"</th>"
+"<th class='remove_c_ifempty'>"+user.getInvoiceLabel()+"</th>"
+"<th class='remove_c_ifempty'>"+translateLabel(user, "Receipts")+"</th>"
+"<th class='remove_c_ifempty'>"+translateLabel(user, "Cash Received")+"</th>"
+"<th class='remove_c_ifempty'>"+translateLabel(user,"Paid To Bank")+"</th>"

+"<th class='remove_c_ifempty' title=\"Credit "+user.getFundNoteLabel()+"s\" >"
+"C. "+user.getFundNoteLabel()+"s</th>"

+"<th class='remove_c_ifempty' title=\"Debit "+user.getFundNoteLabel()+"s\" >"
+"D. "+user.getFundNoteLabel()+"s</th>"

+"<th class='remove_c_ifempty'>Expenses (Cash)</th>"
+"<th class='remove_c_ifempty'>Expenses (Bank)</th>"
+"<th class='remove_c_ifempty'  title=\"Bank Lodgements\">"
+""+translateLabel(user,"Bank  Lodg.")+"</th>"

+"<th class='remove_c_ifempty' title=\"Bank Withdrawals\" >"
+""+translateLabel(user, "Bank Withd.")+"</th>  \n"

+"<th class='remove_c_ifempty'  title=\"Payment Voucher Cash\">"+translateLabel(user, "PVC")+"</th>"

+"<th class='remove_c_ifempty' title=\"Payment Voucher Bank\" >"+translateLabel(user, "PVB")+"</th>"

+"<th class='remove_c_ifempty'>"+translateLabel(user,"Cash Balance")+"</th>  \n"
+"</tr> </thead><tbody>");
            int gRow=0;int counterx=0;
            while(st.next())
            {
         if(counterx==1)
         {counterx=0;}
         else
         {counterx=1;} gRow=gRow+1;
            // Cash balance: cash received less cash expenses, banked cash and cash payment vouchers
            double TotalCash= st.getDouble("TotalCashReceived")-st.getDouble("TotalExpenses")-st.getDouble("TotalBankedCash")-st.getDouble("TotalPVCash");
            double balance=TotalCash+0;
            String Dated=convertDateFromZone(user.timeZoneOffset,spare6, "");
 // One row is written for each currency the query returns; a range with no activity in any table
 // produces only the header row.
 appendString(members,"<tr class=\"trshown\">");
            if(showDate !=0)
            { 
                appendString(members,"<td>"+Dated+"</td>");
            }
            else
            {
                // With the date hidden, the first cell still holds the currency name so the row
                // keeps the same number of cells as the header.
                appendString(members,"<td class='hide' >"+user.getCurrencyEntityById(st.getInt("Currency"))+"</td>");
            }
        // Single quotes are stripped from the dates before they are converted for display and
        // placed inside the single-quoted href attributes below.
        startDate=startDate.replace("'","");
        stopDate=stopDate.replace("'","");
 // The link dates are converted into the user's time zone offset so the detail pages receive dates
 // in the same form a user would enter.
 String displayStartDate=convertDateFromZone(user.timeZoneOffset,startDate, "");
 String displayStopDate=convertDateFromZone(user.timeZoneOffset,stopDate, "");
    // The link carries the numeric currency id, while the currency name serves only as the prefix
    // on each formatted amount.
    String currencyLabel=user.getCurrencyEntityById(st.getInt("Currency")) , currencyParam="&Currency="+st.getInt("Currency"); 
    // The user and location values are URL-encoded before they go into the links; a null user
    // becomes an empty parameter. The dates are inserted as converted, without encoding.
    String userIdParam=encodeQueryValue(UserID), locationParam=encodeQueryValue(locationId);
             // Each link passes the filter that matches its query branch: PaymentMode 0 or 1 for
             // cash and bank receipts, Type 1 or 0 with the user as Issuedby for journals,
             // FundFrom 0 or 1 for expenses and PMode 0 or 1 for vouchers. The last cell has no
             // link; for example cash received 500, cash expenses 120, banked cash 200 and cash
             // vouchers 30 give a cash balance of 150.
             appendString(members,	"<td><a href='Sales_PInvoiceView.jsp?autosubmit=1"+currencyParam+"&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&UserID="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalQuotations"), currencyLabel)+"</a></td>"
    +  "<td><a href='Sales_InvoiceView.jsp?autosubmit=1"+currencyParam+"&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&UserID="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalInvoices"), currencyLabel)+"</a></td>"
    +  "<td><a href='Sales_ReceiptView.jsp?autosubmit=1"+currencyParam+"&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&UserID="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalReceipts"), currencyLabel)+"</a></td>"
    +  "<td><a href='Sales_ReceiptView.jsp?autosubmit=1"+currencyParam+"&PaymentMode=0&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&UserID="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalCashReceived"), currencyLabel)+"</a></td>"
    +  "<td><a href='Sales_ReceiptView.jsp?autosubmit=1"+currencyParam+"&PaymentMode=1&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&UserID="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalPaidToBank"), currencyLabel)+"</a></td>"
    +  "<td><a href='Sales_JournalView.jsp?autosubmit=1"+currencyParam+"&Type=1&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&Issuedby="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalCreditJournals"), currencyLabel)+"</a></td>"
    +  "<td><a href='Sales_JournalView.jsp?autosubmit=1"+currencyParam+"&Type=0&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&Issuedby="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalDebitJournals"), currencyLabel)+"</a></td>"
    +  "<td><a href='Fin_ExpenseView.jsp?autosubmit=1"+currencyParam+"&FundFrom=0&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&UserID="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalExpenses"), currencyLabel)+"</a></td>"
    +  "<td><a href='Fin_ExpenseView.jsp?autosubmit=1"+currencyParam+"&FundFrom=1&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&UserID="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalExpensesBank"), currencyLabel)+"</a></td>"
    +  "<td><a href='Fin_BankedCashView.jsp?autosubmit=1"+currencyParam+"&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&UserID="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalBankedCash"),currencyLabel)+"</a></td>"
    +    "<td><a href='Fin_BankWithdrawView.jsp?autosubmit=1"+currencyParam+"&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&UserID="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalBankWithdrawn"), currencyLabel)+"</a></td>"
            +  "<td><a href='PVoucher_View.jsp?autosubmit=1"+currencyParam+"&PMode=0&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&UserID="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalPVCash"), currencyLabel)+"</a></td>"
    +    "<td><a href='PVoucher_View.jsp?autosubmit=1"+currencyParam+"&PMode=1&startDate="+displayStartDate+"&stopDate="+displayStopDate+"&UserID="+userIdParam+"&LocationID="+locationParam+"' title='View Details'>"+formatDoubleWithPrefix(st.getDouble("TotalPVBank"), currencyLabel)+"</a></td>"
            + "<td>"+formatDoubleWithPrefix(TotalCash,currencyLabel)+"</td>"
            +"</tr>");
         }
        // The table is closed after the loop, so the fragment is well formed even when there are
        // no rows.
        appendString(members,"</tbody></table></div>");
     // The query result is closed before any output is written; the headers must be set before
     // getWriter is used below.
     st.close();setHtmlHeaders(response);
     // Five-minute caching is applied only when the user's cacheDynamic flag is set; otherwise the
     // response keeps whatever the header helper set.
     if(user.cacheDynamic)
     {
setCacheFiveMinutes(response);
     }
     // The whole fragment is written in one call.
     printObject(response.getWriter(),members);
    
    return;
  }
  // Form-encodes a query value with UTF-8, so spaces become "+" and reserved characters become
  // percent escapes, e.g. "a b&c" becomes "a+b%26c"; null gives an empty string. UTF-8 is a
  // charset every Java platform must support, so the checked exception cannot occur in practice
  // and is only wrapped in an unchecked one.
  private static String encodeQueryValue(String value) {
    if (value == null) {
      return "";
    }
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
  // Returns a fixed description naming the servlet's mapped page.
  @Override
  public String getServletInfo()
  {
    return "Servlet/Page " + "Dash_PFinSummary";
  }
}
