/*
 * Builds an HTML table of daily money totals for the current week, from Monday up to today's UTC
 * date, optionally narrowed to one location. The week's dates come from a series of small MySQL
 * date queries. For each date, one aggregate query unions per-table sums (quotations, invoices,
 * receipts, journals, expenses, bank lodgements, withdrawals and payment vouchers) and folds them
 * into one row per currency. Each currency row becomes a table row whose amounts link to list
 * pages filtered by currency, that date and the location, followed by a computed cash balance. The
 * markup is gathered in one StringBuilder and written to the response only after the headers are
 * set.
 */
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map here, so the location select's reload URL, which
 * targets the .jsp name, is served by this same servlet.
 */
@WebServlet(
    name = "Dash_WklyFsummaryDetails",
    urlPatterns = {
      "/Dash_WklyFsummaryDetails",
      "/Dash_WklyFsummaryDetails.jsp"
    }
)
public class WeeklyFsummaryDetailsServlet extends BaseServlet {

  // The table is built entirely in the local StringBuilder and sent only by the final printObject
  // call, so a query that throws partway through leaves none of the table written.
  @Override
  public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mysql, UserContext userContext) throws java.io.IOException {

    renderPage(request, response, userContext, mysql);
    hasModuleAccess(request, userContext, mysql, "52", false, false);
    StringBuilder sh = new StringBuilder();
    // One variable is reused for every query result below, so each new executeQuery replaces
    // whatever result it held before.
    QueryResult s = null;

    // The location value that buildLocationFilter derives from the request and user context drives
    // three things: the selected option in the location dropdown, the SQL location clause and the
    // LocationID parameter in every drill-down link.
    String LocationID = buildLocationFilter(request, userContext, mysql);

    // Any non-empty "l" parameter ignores the value just computed and forces the user's own
    // location id; concatenating with "" turns that id into text.
    if (isNotNullString(getParamString(request, "l"))) {
      LocationID = userContext.getLocationId() + "";
    }
   
    //Display list of Locations the user can view
    renderLocationSelect(sh,
      userContext, LocationID, null, "pU.getData(this,'Dash_WklyFsummaryDetails.jsp?LocationID='+this.value); ");

    // The select appended just above calls pU.getData with this page's .jsp URL and the chosen
    // option as LocationID, so picking a location reloads this report for that location.
    appendString(sh, "<div class='clear'></div>");
    // With no location this stays empty, and every subquery then covers all locations; otherwise
    // the same clause is appended to each of the four date filters built per day.
    String storeSqlAdd = "";
    if(isNotBlank(LocationID)){
     // Backslashes are doubled and single quotes doubled before the value is placed inside quotes,
     // e.g. a'b\c becomes a''b\\c.
     storeSqlAdd = " and `LocationID`='"+ LocationID.replace("\\", "\\\\").replace("'", "''") + "'";
    }
    // Encoded once and reused in every link; String.valueOf turns a null location into the text
    // "null" before encoding.
    String locationParam = encodeQueryValue(LocationID);
    // The header holds fifteen columns: Date, thirteen linked amounts and Cash Balance. Their
    // order must match the cell order in the row builder inside the result loop. Quotation,
    // invoice and fund-note headings come from the user context's labels; the other headings go
    // through translateLabel, except the two expense headings, which are fixed English text.
    appendString(sh, "<div class=\"table-responsive\">"
      + "\t\t"
      + "<table   class=\"table table-condensed table-striped table-hover\"  >  \n"
      + "<thead>   \t "
      + "<tr>"
      + "\t\t\t\t\n<th>" + translateLabel(userContext, "Date") + "</th>"
      + "<th class='remove_c_ifempty'>" + userContext.getQuotationLabel() + "</th>"
      + "<th class='remove_c_ifempty'>" + userContext.getInvoiceLabel() + "</th>"
      + "<th class='remove_c_ifempty'>" + translateLabel(userContext, "Receipts") + "</th>"
      + "<th class='remove_c_ifempty'>" + translateLabel(userContext, "Cash Received") + "</th>"
      + "<th class='remove_c_ifempty'>" + translateLabel(userContext, "Paid To Bank") + "</th>"
      + "<th class='remove_c_ifempty' title=\"Credit " + userContext.getFundNoteLabel() + "s\" >C. " + userContext.getFundNoteLabel() + "s</th>"
      + "<th class='remove_c_ifempty' title=\"Debit " + userContext.getFundNoteLabel() + "s\" >D. " + userContext.getFundNoteLabel() + "s</th>"
      + "<th class='remove_c_ifempty'>Expenses (Cash)</th>"
      + "<th class='remove_c_ifempty'>Expenses (Bank)</th>"
      + "<th class='remove_c_ifempty'  title=\"Bank Lodgements\">" + translateLabel(userContext, "Bank  Lodg.") + "</th>"
      + "<th class='remove_c_ifempty' title=\"Bank Withdrawals\" >" + translateLabel(userContext, "Bank Withd.") + "</th>"
      + "<th class='remove_c_ifempty'  title=\"Payment Voucher Cash\">" + translateLabel(userContext, "PVC") + "</th>"
      + "<th class='remove_c_ifempty' title=\"Payment Voucher Bank\" >" + translateLabel(userContext, "PVB") + "</th>"
      + "<th class='remove_c_ifempty'>" + translateLabel(userContext, "Cash Balance") + "</th>  \n"
      + "    \n"
      + "</tr> \n"
      + "       </thead>"
      + "       <tbody>");

    //Get period from and to
    String periodFrom = "";
    // periodTo holds today's date, and periodFrom will hold the Monday that opens the week.
    String periodTo = "";

    // "Today" comes from the database's UTC date, not the JVM clock, so the week boundary follows
    // the UTC day. The date is read back as text and spliced into the later date queries.
    s = mysql.executeQuery("SELECT UTC_DATE() as `Data`");

    // UTC_DATE returns exactly one row, so a single next() positions on it.
    s.next();
    periodTo = s.getString("Data");

    // MySQL's DAYOFWEEK numbers days from 1 for Sunday through 7 for Saturday.
    s = mysql.executeQuery("SELECT DAYOFWEEK('" + periodTo + "') as `Data`");
    s.next();
    //Find how many days to subtract from the current date
    int dayType = s.getInt("Data");
    // Converts that number into days elapsed since Monday, so Monday gives 0 and Sunday gives 6; a
    // Sunday therefore closes the week that began six days earlier. Example: Thursday is 5, which
    // maps to 3, so the week starts three days back.
    switch (dayType) {
      case 1: //Sunday
        dayType = 6;
        break;
      case 2: //Monday
        dayType = 0;
        break;
      case 3: //Tuesday
        dayType = 1;
        break;
      case 4: //Wed
        dayType = 2;
        break;
      case 5: //Thur
        dayType = 3;
        break;
      case 6: //Friday
        dayType = 4;
        break;
      case 7: //Saturday
        dayType = 5;
        break;
    }

    // The report starts on Monday of the current week
    s = mysql.executeQuery("SELECT DATE_SUB('" + periodTo + "', INTERVAL " + dayType + " DAY) as `Data`");

    // periodFrom now holds the week's Monday, e.g. Wednesday minus 2 days.
    s.next();
    periodFrom = s.getString("Data");
    // The day gap is recomputed in SQL from the two dates; with the mapping above it equals
    // dayType, a value from 0 to 6.
    s = mysql.executeQuery("SELECT DATEDIFF('" + periodTo + "','" + periodFrom + "') as `Data`");
    s.next();
    int OffSet = s.getInt("Data");
    s.close();
    // The offset is never negative for the mapped values, so this block runs. On a Monday the
    // offset is 0, and the report covers that single day.
    if (OffSet > -1) {
      int DayCount = 0;
      // Holds Monday through today inclusive. Example: on Wednesday the offset is 2, giving three
      // entries for Monday, Tuesday and Wednesday.
      String[] Dates = new String[OffSet + 1];
      Dates[0] = periodFrom;
      // Index 0 is already Monday, so the loop fills indexes 1 through OffSet.
      for (int i = 1; i < OffSet + 1; i++) {

        // Each later day is produced by its own DATE_ADD query, i days after Monday, so the
        // strings keep MySQL's date format.
        s = mysql.executeQuery("SELECT DATE_ADD('" + periodFrom + "', INTERVAL " + i + " DAY) as `Data`");
        s.next();
        Dates[i] = s.getString("Data");
        s.close();
      }

      int tos = lengthOf(Dates);
      DayCount = 0;
      /*zebra striping*/
      int zebraCount = 0;
      // ods is indexed by zebraCount, which is always 0 or 1 when read.
      String[] ods = {"odd", "even"};
     
      // Each pass renders one date: it flips the stripe, formats the label, runs the aggregate
      // query and emits one row per currency found.
      for (int k = 0; k < tos; k++) {
        // The flip runs before use, so the first day gets index 1 ("even") and the second gets
        // index 0 ("odd"). All currency rows of the same day share one stripe.
        if (zebraCount == 1) {
          zebraCount = 0;
        } else {
          zebraCount = 1;
        }

        // From here on periodFrom means the day being rendered, not Monday; the SQL filters and
        // every link date below use it.
        periodFrom = Dates[k];
        // The '%a %D,%b' format gives the abbreviated weekday, the day with its English suffix and
        // the abbreviated month, e.g. "Wed 5th,Jun".
        s = mysql.executeQuery("SELECT DATE_FORMAT('" + periodFrom + "','%a %D,%b')as `Data`");

        s.next();
        String periodFromFormated = s.getString("Data");

        // Four filters are needed because the tables name their date column differently. invoicep,
        // invoice, receipts, journals and expensies use DateTime, bankedcash uses DateDeposited,
        // bankwithdraws uses DateWithDrawn and pvoucher uses Date. Each filter ends with the
        // optional location clause.
        String dtAdd = " and `DateTime`='" + periodFrom + "'" + storeSqlAdd;
        String dtAddDT = " and `DateDeposited`='" + periodFrom + "'" + storeSqlAdd;
         String dtAddDW = " and `DateWithDrawn`='" + periodFrom + "'" + storeSqlAdd;
        String dtAddDate = " and `Date`='" + periodFrom + "'" + storeSqlAdd;

        // Thirteen subqueries share one column list. Each fills a single sum and zeros elsewhere,
        // grouped by Currency, and the outer query sums them per currency. receipts feeds three
        // columns: all rows, PaymentMode '0' as cash received and '1' as paid to bank. journals
        // Type 1 gives credit and 0 gives debit. Approved expensies with FundFrom 0 or 1 give cash
        // or bank expenses. Approved bankedcash with FundSource 0 gives lodgements, and all
        // bankwithdraws give withdrawals. Approved pvoucher rows split on Mode '0' versus any
        // other value. "1 >0" lets filters start with " and".
        s = mysql.executeQuery("\t\t\t select "
          + "\t\t\t`Currency`"
          + "\t\t\t,ifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`"
          + "\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) AS `TotalInvoices`"
          + "\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) AS `TotalReceipts`"
          + "\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`"
          + "\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`"
          + "\t\t\t,ifnull(sum( `Data`.`TotalCreditJournals` ) ,0) AS `TotalCreditJournals`"
          + "\t\t\t,ifnull(sum(`Data`. `TotalDebitJournals` ) ,0) AS `TotalDebitJournals`"
          + "\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ) ,0) AS `TotalExpenses` "
          + "\t\t\t,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` "
          + "\t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`"
          + "\t\t\t\t,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`"
          + "\t\t\t\t\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`"
           + "\t\t\t\t,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`"
          + "\t\t\t\t\t "
          + "from (\t\t\t                      select   "
          + "                    `Currency`"
          + "\t\t\t,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalQuotations` "
          + "\t\t\t,0 AS `TotalInvoices`"
          + "\t\t\t,0 AS `TotalReceipts`"
          + "\t\t\t,0 AS `TotalCashReceived`"
          + "\t\t\t,0 AS `TotalPaidToBank`"
          + "\t\t\t,0 AS `TotalCreditJournals` "
          + "\t\t\t,0 AS `TotalDebitJournals` "
          + "\t\t\t,0 AS `TotalExpenses` "
          + "\t\t\t,0 AS `TotalExpensesBank` "
          + "\t\t\t,0 AS `TotalBankedCash` "
          +"    ,0 AS `TotalBankWithdrawn`"
          +"\t\t\t\t\t\t\t\t"
          + "\t\t\t,0 AS `TotalPVCash` "
          +"  \t\t        ,0 AS `TotalPVBank`"
          + "\t\t\t\t\t\t\t\t"
          + "\t\t\tFROM `invoicep`"
          + "\t\t\twhere 1 >0 "+dtAdd+
          "\t\t\tGROUP BY `Currency`\t\t"
          + "\t\t\t                      union " 
          + " select "
          + "                      `Currency`"
          + "\t\t\t,0 AS `TotalQuotations`"
          + "\t\t\t,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalInvoices` "
          + "\t\t\t,0 AS `TotalReceipts`"
          + "\t\t\t,0 AS `TotalCashReceived`"
          + "\t\t\t,0 AS `TotalPaidToBank`"
          + "\t\t\t,0 AS `TotalCreditJournals` "
          + "\t\t\t,0 AS `TotalDebitJournals` "
          + "\t\t\t,0 AS `TotalExpenses` "
          + "\t\t\t,0 AS `TotalExpensesBank` "
          + "\t\t\t,0 AS `TotalBankedCash` "
          + " \t\t        ,0 AS `TotalBankWithdrawn`"
          + "\t\t\t\t\t\t\t\t"
          + "\t\t\t,0 AS `TotalPVCash` "
          + "  \t\t        ,0 AS `TotalPVBank`"
          + "\t\t\t\t\t\t\t\t"
          + "\t\t\tFROM `invoice`"
          + "\t\t\twhere 1 >0 "+dtAdd+
          "\t\t\tGROUP BY `Currency`\t\t"
          + "\t\t\t"
          + "\t\t\tunion " 
          + " select "
          + "\t\t\t`Currency`"
          + "\t\t\t,0 AS `TotalQuotations`"
          + "\t\t\t,0 AS `TotalInvoices` "
          + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalReceipts`"
          + "\t\t\t,0 AS `TotalCashReceived`"
          + "\t\t\t,0 AS `TotalPaidToBank`"
          + "\t\t\t,0 AS `TotalCreditJournals` "
          + "\t\t\t,0 AS `TotalDebitJournals` "
          + "\t\t\t,0 AS `TotalExpenses` "
          + "\t\t\t,0 AS `TotalExpensesBank` "
          + "\t\t\t,0 AS `TotalBankedCash` "
          + "\t\t\t,0 AS `TotalBankWithdrawn`"
          + "\t\t\t"
          +  "\t\t\t,0 AS `TotalPVCash` "
          +  "  \t\t        ,0 AS `TotalPVBank`"
          + "\t\t\t\t\t\t\t\t"
          + "\t\t\tFROM `receipts`"
          + "\t\t\twhere 1 >0 "+dtAdd+
          "\t\t\tGROUP BY `Currency`\t\t\t" 
          + "\t\t\t"
          + "\t\t\tunion "
          + " select "
          + "\t\t\t`Currency`"
          + "\t\t\t,0 AS `TotalQuotations`"
          + "\t\t\t,0 AS `TotalInvoices` "
          + "\t\t\t,0 AS `TotalReceipts`"
          + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`"
          + "\t\t\t,0 AS `TotalPaidToBank`"
          + "\t\t\t,0 AS `TotalCreditJournals` "
          + "\t\t\t,0 AS `TotalDebitJournals` "
          + "\t\t\t,0 AS `TotalExpenses` "
          + "\t\t\t,0 AS `TotalExpensesBank` "
          + "\t\t\t,0 AS `TotalBankedCash` "
          + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
          + "\t\t\t,0 AS `TotalPVCash` "
          +"  \t\t        ,0 AS `TotalPVBank`"
          + "\t\t\t\t\t\t\t\t"
          + "\t\t\tFROM `receipts`"
          + "\t\t\twhere `PaymentMode`='0' "+dtAdd+
          "\t\t\tGROUP BY `Currency`\t\t\t"
          + "\t\t\tunion " 
          + " select "
          + "\t\t\t`Currency`"
          + "\t\t\t,0 AS `TotalQuotations`"
          + "\t\t\t,0 AS `TotalInvoices` "
          + "\t\t\t,0 AS `TotalReceipts`"
          + "\t\t\t,0 AS `TotalCashReceived`"
          + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPaidToBank`"
          + "\t\t\t,0 AS `TotalCreditJournals` "
          + "\t\t\t,0 AS `TotalDebitJournals` "
          + "\t\t\t,0 AS `TotalExpenses` "
          + "\t\t\t,0 AS `TotalExpensesBank` "
          + "\t\t\t,0 AS `TotalBankedCash` "
          + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
          +"\t\t\t,0 AS `TotalPVCash` "
          +"  \t\t        ,0 AS `TotalPVBank`"
          + "\t\t\t\t\t\t\t\t"
          + "\t\t\tFROM `receipts`"
          + "\t\t\twhere `PaymentMode`='1' "+dtAdd+
          "\t\t\tGROUP BY `Currency`\t\t\t"
          + "\t\t\tunion SELECT " 
          + "\t\t\t`Currency`"
          + "\t\t\t,0 AS `TotalQuotations`"
          + "\t\t\t,0 AS `TotalInvoices` "
          + "\t\t\t,0 AS `TotalReceipts`"
          + "\t\t\t,0 AS `TotalCashReceived`"
          + "\t\t\t,0 AS `TotalPaidToBank`"
          + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCreditJournals` "
          + "\t\t\t,0 AS `TotalDebitJournals` "
          + "\t\t\t,0 AS `TotalExpenses` "
          + "\t\t\t,0 AS `TotalExpensesBank` "
          + "\t\t\t,0 AS `TotalBankedCash` "
          + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
          +"\t\t\t,0 AS `TotalPVCash` "
          +"  \t\t        ,0 AS `TotalPVBank`"
          + "\t\t\t\t\t\t\t\t"
          + "\t\t\tFROM `journals`"
          + "\t\t\tWHERE `Type`=1 "+dtAdd+
          "\t\t\tGROUP BY `Currency`"
          + "\t\t\t"
          + "\t\t\tunion SELECT " 
          + "\t\t\t`Currency`"
          + "\t\t\t,0 AS `TotalQuotations`"
          + "\t\t\t,0 AS `TotalInvoices` "
          + "\t\t\t,0 AS `TotalReceipts`"
          + "\t\t\t,0 AS `TotalCashReceived`"
          + "\t\t\t,0 AS `TotalPaidToBank`"
          + "\t\t\t,0 AS `TotalCreditJournals` "
          + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalDebitJournals`"
          + "\t\t\t,0 AS `TotalExpenses` "
          + "\t\t\t,0 AS `TotalExpensesBank` "
          + "\t\t\t,0 AS `TotalBankedCash` "
          + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
          + "\t\t\t,0 AS `TotalPVCash` "
          +"  \t\t        ,0 AS `TotalPVBank`"
          + "\t\t\t\t\t\t\t\t"
          + "\t\t\tFROM `journals`"
          + "\t\t\tWHERE `Type`=0 "+dtAdd+
          "\t\t\tGROUP BY `Currency`"
          + "\t\t\t\t\t\t"
          + "\t\t\tunion SELECT " 
          + "\t\t\t`Currency`"
          + "\t\t\t,0 AS `TotalQuotations`"
          + "\t\t\t,0 AS `TotalInvoices` "
          + "\t\t\t,0 AS `TotalReceipts`"
          + "\t\t\t,0 AS `TotalCashReceived`"
          + "\t\t\t,0 AS `TotalPaidToBank`"
          + "\t\t\t,0 AS `TotalCreditJournals` "
          + "\t\t\t,0 AS `TotalDebitJournals` "
          + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpenses`"
          + "\t\t\t,0 AS `TotalExpensesBank` "
          + "\t\t\t,0 AS `TotalBankedCash` "
          +"\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"+
          "\t\t\t,0 AS `TotalPVCash` "
          +"  \t\t        ,0 AS `TotalPVBank`"
          + "\t\t\t\t\t\t\t\t"
          + "\t\t\tFROM `expensies`"
          + "\t\t\twhere `Approved`=1 and `FundFrom`=0 "+dtAdd+
          "\t\t\tGROUP BY `Currency`"
          + "\t\t\tunion SELECT " 
          + "\t\t\t`Currency`"
          + "\t\t\t,0 AS `TotalQuotations`"
          + "\t\t\t,0 AS `TotalInvoices` "
          + "\t\t\t,0 AS `TotalReceipts`"
          + "\t\t\t,0 AS `TotalCashReceived`"
          + "\t\t\t,0 AS `TotalPaidToBank`"
          + "\t\t\t,0 AS `TotalCreditJournals` "
          + "\t\t\t,0 AS `TotalDebitJournals` "
          + "\t\t\t,0 AS `TotalExpenses` "
          + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpensesBank`"
          + "\t\t\t,0 AS `TotalBankedCash` "
          + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
          + "\t\t\t,0 AS `TotalPVCash` "
          +"  \t\t        ,0 AS `TotalPVBank`"
          + "\t\t\t\t\t\t\t\t"
          + "\t\t\tFROM `expensies`"
          + "\t\t\twhere `Approved`=1 and `FundFrom`=1 "+dtAdd+
          "\t\t\tGROUP BY `Currency`"
          + "\t\t\t"
          + "\t\t\tunion SELECT\t"
          + "\t\t\t`Currency`"
          + "\t\t\t,0 AS `TotalQuotations`"
          + "\t\t\t,0 AS `TotalInvoices` "
          + "\t\t\t,0 AS `TotalReceipts`"
          + "\t\t\t,0 AS `TotalCashReceived`"
          + "\t\t\t,0 AS `TotalPaidToBank`"
          + "\t\t\t,0 AS `TotalCreditJournals` "
          + "\t\t\t,0 AS `TotalDebitJournals` "
          + "\t\t\t,0 AS `TotalExpenses`"
          + "\t\t\t,0 AS `TotalExpensesBank` "
          + "\t\t\t, ifnull(sum( `Amount` ) ,0) AS `TotalBankedCash`"
          + "\t\t\t,0 AS `TotalBankWithdrawn` "
          + "\t\t\t"
          + "\t\t\t,0 AS `TotalPVCash` "
          +"  \t\t        ,0 AS `TotalPVBank`"
          + "\t\t\t\t\t\t\t\t"
          + "\t\t\tFROM `bankedcash`"
          + "\t\t\twhere `Approved`=1 and `FundSource`=0  "+dtAddDT+
          "\t\t\tGROUP BY `Currency`"
          + "\t\t\t"
          + "\t\t\tunion SELECT\t"
          + "\t\t\t`Currency`"
          + "\t\t\t,0 AS `TotalQuotations`"
          + "\t\t\t,0 AS `TotalInvoices` "
          + "\t\t\t,0 AS `TotalReceipts`"
          + "\t\t\t,0 AS `TotalCashReceived`"
          + "\t\t\t,0 AS `TotalPaidToBank`"
          + "\t\t\t,0 AS `TotalCreditJournals` "
          + "\t\t\t,0 AS `TotalDebitJournals` "
          + "\t\t\t,0 AS `TotalExpenses`"
          + "\t\t\t,0 AS `TotalExpensesBank` "
          + "\t\t\t,0 AS `TotalBankedCash`"
          + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalBankWithdrawn` "
          + "\t\t\t"
          + "\t\t\t,0 AS `TotalPVCash` "
          +"  \t\t        ,0 AS `TotalPVBank`"
          + "\t\t\t\t\t\t\t\t"
          + "\t\t\tFROM `bankwithdraws`"
          + "\t\t\twhere 1 >0 "+dtAddDW+
          "\t\t\tGROUP BY `Currency`"
          + "\t\t\tunion  select " 
          + "\t\t\t`Currency`"
          + "\t\t\t,0 AS `TotalQuotations`"
          + "\t\t\t,0 AS `TotalInvoices` "
          + "\t\t\t,0 AS `TotalReceipts`"
          + "\t\t\t,0 AS `TotalCashReceived` "
          + "\t\t\t,0 AS `TotalPaidToBank`"
          + "\t\t\t,0 AS `TotalCreditJournals` "
          + "\t\t\t,0 AS `TotalDebitJournals` "
          + "\t\t\t,0 AS `TotalExpenses` "
          + "\t\t\t,0 AS `TotalExpensesBank` "
          + "\t\t\t,0 AS `TotalBankedCash` "
          + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
          + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVCash`"
          + "  \t\t        ,0 AS `TotalPVBank` "
          + "\t\t\tFROM `pvoucher`"
          + "\t\t\twhere `Approved`=1 and `Mode`='0' "+dtAddDate+
          "\t\t\tGROUP BY `Currency`\t\t\t"
          + "\t\t\tunion  select " 
          + "\t\t\t`Currency`"
          + "\t\t\t,0 AS `TotalQuotations`"
          + "\t\t\t,0 AS `TotalInvoices` "
          + "\t\t\t,0 AS `TotalReceipts`"
          + "\t\t\t,0 AS `TotalCashReceived` "
          + "\t\t\t,0 AS `TotalPaidToBank`"
          + "\t\t\t,0 AS `TotalCreditJournals` "
          + "\t\t\t,0 AS `TotalDebitJournals` "
          + "\t\t\t,0 AS `TotalExpenses` "
          + "\t\t\t,0 AS `TotalExpensesBank` "
          + "\t\t\t,0 AS `TotalBankedCash` "
          +"\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
          + "  \t\t        ,0 AS `TotalPVCash` "
          + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVBank`"
          + "\t\t\tFROM `pvoucher`"
          + "\t\t\twhere `Approved`=1 and `Mode`!='0' "+dtAddDate+
          "\t\t\tGROUP BY `Currency`\t\t\t"
          + "\t\t\t"
          + "\t\t\t) as `Data` GROUP BY `Data`.`Currency`\t  "
        );

        // UNION drops duplicate rows, but rows from different subqueries differ in which column
        // carries the sum, so only all-zero rows for the same currency can merge, and those add
        // nothing. A day with no matching rows in any table produces no table row at all, so some
        // dates can be missing from the output.
        while (s.next()) {
          // DayCount counts emitted currency rows across all days, not distinct days.
          DayCount++;
          double rowTotal = 0;
          // The cash balance is cash received minus cash expenses, bank lodgements and cash
          // payment vouchers. For example, 500 − 120 − 200 − 30 gives 150. Bank-side columns and
          // journals do not enter the figure.
          rowTotal += s.getDouble("TotalCashReceived")
            - s.getDouble("TotalExpenses")
              - s.getDouble("TotalBankedCash")
                - s.getDouble("TotalPVCash");

          // The row class joins the stripe name and "trshown" with no space, giving "eventrshown"
          // or "oddtrshown". Each amount cell links to a list page with autosubmit=1, the currency
          // id, the same date as start and stop (converted with the user's time-zone offset) and
          // the encoded location. An extra parameter picks the subset the query summed:
          // PaymentMode 0/1, Type 1/0, FundFrom 0/1 or PMode 0/1. Amounts are formatted with the
          // row currency's entity, and the balance cell is not linked.
          appendString(sh, "<tr class=\"" + ods[zebraCount] + "trshown\">"
            + "<td>" + periodFromFormated + "</td>"
            + "<td><a href='Sales_PInvoiceView.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalQuotations"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td><a href='Sales_InvoiceView.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalInvoices"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalReceipts"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&PaymentMode=0" + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalCashReceived"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&PaymentMode=1" + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalPaidToBank"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td><a href='Sales_JournalView.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&Type=1" + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalCreditJournals"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td><a href='Sales_JournalView.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&Type=0" + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalDebitJournals"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td><a href='Fin_ExpenseView.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&FundFrom=0" + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalExpenses"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td><a href='Fin_ExpenseView.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&FundFrom=1" + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalExpensesBank"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td><a href='Fin_BankedCashView.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalBankedCash"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td><a href='Fin_BankWithdrawView.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalBankWithdrawn"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td><a href='PVoucher_View.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&PMode=0" + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalPVCash"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td><a href='PVoucher_View.jsp?autosubmit=1" + "&Currency=" + s.getInt("Currency") + "&PMode=1" + "&startDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&stopDate=" + convertDateFromZone(userContext.timeZoneOffset, periodFrom, "") + "&LocationID=" + locationParam + "' title='View Details'>" + formatDoubleWithPrefix(s.getDouble("TotalPVBank"), userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</a></td>"
            + "<td>" + formatDoubleWithPrefix(rowTotal, userContext.getCurrencyEntityById(s.getInt("Currency"))) + "</td>"
            + "</tr>"
          );
        }

        // Closes this day's aggregate result before the next iteration reassigns s to that day's
        // format query.
        s.close();
      }
      //end displaying the detailed report

    }
    // Closes the div, table and tbody opened with the header, whether or not any day rows were
    // added.
    appendString(sh, "</tbody>   \n     </table>  \n</div>");
    // Response headers are set here, after the query work and before the writer is obtained on the
    // final line.
    setHtmlHeaders(response);
    // The five-minute caching is added only when the user context's cacheDynamic flag is set;
    // otherwise nothing cache-related is set here.
    if (userContext.cacheDynamic) {
      setCacheFiveMinutes(response);
    }
    // This single write sends the whole table, header and day rows together.
    printObject(response.getWriter(), sh);
  }

  // Turns the location into a URL query value. Spaces become '+' and reserved characters become
  // %XX escapes in UTF-8, so a location value cannot break the link's parameter list.
  private static String encodeQueryValue(String value) {
    try {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to run. Wrapping
      // the exception keeps the helper free of a checked exception.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String getServletInfo() {
    // Returns a fixed description string; nothing else in this class reads it.
    return "Servlet/Page Reports_PeriodicFsummaryDetails";
  }

}
