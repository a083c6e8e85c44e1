/*
 * Produces a cash book report for a date range, an optional location and, for multi-currency
 * users, one currency, with receipts (Dr) and payouts (Cr) each split into cash and bank columns.
 * A first aggregate query sums six source tables before the start date to derive an opening
 * balance per column. A second query lists each in-range transaction from the same tables, tagged
 * with 0/1 flags that say which of the four columns its amount falls into. The loop adds each row
 * into running period totals, and the closing rows combine those totals with the opening figures
 * to derive the carried-down and brought-down balances. rpMode picks an HTML table, an XML
 * fragment or the empty search form, and after the switch the built string is passed to
 * renderResponse.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the servlet path and the .jsp path map to this class, so either URL reaches the same
 * report.
 */
@WebServlet(name = "Reports_CashBook", urlPatterns = {"/Reports_CashBook", "/Reports_CashBook.jsp"})
public class CashBookReportServlet extends BaseServlet {

    // Builds the report in one pass: filters are read from the request, both queries run against
    // db, and markup goes into one StringBuilder that is handed to renderResponse after the
    // switch, whichever branch filled it.
    @Override
 /*
    *
    *   rpMode= 1 - load data into page
    *   rpMode= 2 - xml data
    *   rpMode= 4, 5 - nothing rendered here
    *   any other rpMode - empty search form
    */
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {

        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "517", true);

        // Used by the default branch so the form's target and the id of the results div are built
        // from the same value.
        String scriptSelf = getScriptName(request);

        StringBuilder result = new StringBuilder();

        //============ BEGIN BODY CONTENT ==============

        int rpMode = getIntParam(request, "rpMode");

        // Modes 1, 2 and 3 share one block that computes the figures, but only modes 1 and 2
        // append output inside it, so mode 3 runs the queries and leaves result empty.
        switch (rpMode) {
            case 1:  //show data
            case 2:  //export xml
            case 3: {
                // An empty location filter drops the LocationID condition from every subquery of
                // both queries below.
                String bID = buildLocationFilter(request, userContext, db); 
                String currency = "";
               
                //Date range
                String strStartDate = getStartDateFilter(request, userContext);
                String strStopDate = getStopDateFilter(request, userContext);
                // If isBefore reports today ahead of the requested stop date, the stop date is
                // replaced by today's UTC date, which then bounds the listing and dates the C/D
                // row.
                String todaydate = getUtcDateString();

                if (DateRangeBuilder.isBefore(todaydate, strStopDate))
                    strStopDate = todaydate;
                
                // Any value other than 1 counts as unchecked; the flag only decides whether
                // individual rows are output, never the totals.
                int showeachtransactionChecked = getIntParam(request, "showeachtransaction");
                int showeachtransaction = 0;
                if (showeachtransactionChecked == 1)
                    showeachtransaction = 1;
                
           
                // Only multi-currency users can pick a currency; for everyone else it stays empty,
                // so every amount goes through the group-currency conversion.
                if (userContext.isMultiCurrency())
                    currency = getSanitizedParam(request, "Currency");

                // without a currency filter, amounts are converted to the group currency
                String toGC = "";
                // toGC is spliced directly after each `Amount` reference in both queries, turning
                // it into Amount*ToGCRate; with a currency chosen, rows are already limited to
                // that currency and summed as stored.
                if (isBlank(currency))
                    toGC = "*`ToGCRate`";

                QueryResult rsSum;
                // Opening query: each source table gives one row of sums for dates strictly before
                // the start date, placed into fixed slots (LC/LB receipts cash/bank, RC/RB payouts
                // cash/bank), and the outer select adds those rows. Union all keeps rows whose
                // sums happen to be identical, which plain Union would merge. A lodgement counts
                // as bank in and cash out, and a withdrawal as cash in and bank out, so transfers
                // move money between columns without changing the net.
                rsSum = db.query(" select  sum(`Data`.`LC`) as `TLC` ,sum(`Data`.`LB`) as `TLB` ,sum(`Data`.`RC`) as `TRC`"
                        + " ,sum(`Data`.`RB`) as `TRB`"
                        + " from ( \n"
                        + " select  sum(if(`PaymentMode`=0,`Amount`" + toGC + ",0)) as `LC`"
                        + ",sum(if(`PaymentMode`!=0,`Amount`" + toGC + ",0)) as `LB`"
                        + ",0 as `RC`"
                        + ",0 as `RB`"
                        + " from `receipts` where " + (!currency.isEmpty() ? "`Currency`= '" + currency + "' and " : "") + " " + (!bID.isEmpty() ? "`LocationID`=  '" + bID + "' and " : "") + " `DateTime` < '" + strStartDate + "'"
                        + "\n Union all "
                        + " select "
                        + " 0 as `LC`"
                        + ",sum(`Amount`" + toGC + ") as `LB`"
                        + ",sum(`Amount`" + toGC + ") as `RC`"
                        + ",0 as `RB`"
                        + " from `bankedcash` where " + (!currency.isEmpty() ? "`Currency`= '" + currency + "' and " : "") + " " + (!bID.isEmpty() ? "`LocationID`= '" + bID + "' and " : "") + " `Approved`=1 and  `DateDeposited` < '" + strStartDate + "' "
                        + "\n Union all "
                        + " select "
                        + " sum(`Amount`" + toGC + ") as `LC`"
                        + ",0 as `LB`"
                        + ",0 as `RC`"
                        + ",sum(`Amount`" + toGC + ") as `RB`"
                        + " from `bankwithdraws` where " + (!currency.isEmpty() ? "`Currency`= '" + currency + "' and " : "") + " " + (!bID.isEmpty() ? "`LocationID`= '" + bID + "' and " : "") + " `DateWithDrawn` < '" + strStartDate + "' "
                        + "\n Union all "
                        + " select  "
                        + " 0 as `LC`"
                        + ",0 as `LB`"
                        + ",sum(if(`FundFrom`=0,`Amount`" + toGC + ",0)) as `RC`"
                        + ",sum(if(`FundFrom`!=0,`Amount`" + toGC + ",0)) as `RB`"
                        + " from `expensies` where " + (!currency.isEmpty() ? "`Currency`= '" + currency + "' and " : "") + " " + (!bID.isEmpty() ? "`LocationID`= '" + bID + "' and " : "") + "  `Approved`=1 and  `DateTime` < '" + strStartDate + "' "
                        + "\n Union all "
                        + " select  "
                        + " 0 as `LC`"
                        + ",0 as `LB`"
                        + ",sum(`Amount`" + toGC + ") as `RC`"
                        + ",0 as `RB`"
                        + " from `pettycashitem` where " + (!currency.isEmpty() ? "`Currency`= '" + currency + "' and " : "") + " " + (!bID.isEmpty() ? "`LocationID`= '" + bID + "' and " : "") + "  `Type` =2 and  `DateTime` < '" + strStartDate + "' "
                        + "\n Union all "
                        + " select "
                        + " 0 as `LC`"
                        + ",0 as `LB`"
                        + ",sum(if(`Mode`=0,`Amount`" + toGC + ",0)) as `RC`"
                        + ",sum(if(`Mode`!=0,`Amount`" + toGC + ",0)) as `RB`"
                        + " from `pvoucher` where " + (!currency.isEmpty() ? "`Currency`= '" + currency + "' and " : "") + " " + (!bID.isEmpty() ? "`LocationID`= '" + bID + "' and " : "") + "  `Approved`=1 and  `Date` < '" + strStartDate + "'"
                        + "\n ) as `Data`");
   
                // An aggregate select with no GROUP BY returns exactly one row, so a single next()
                // positions on it.
                rsSum.next();

                double TLC = rsSum.getDouble("TLC");
                double TLB = rsSum.getDouble("TLB");
                double TRC = rsSum.getDouble("TRC");
                double TRB = rsSum.getDouble("TRB");

                double CDRC, CDRB, CDLC, CDLB;
                CDRC = 0;
                CDRB = 0;
                CDLC = 0;
                CDLB = 0;
                // Each medium is netted against its counterpart and only the positive excess is
                // kept, so at most one slot per medium is non-zero. Example: TLC 500 and TRC 200
                // give CDLC 300 and CDRC 0; TLB 100 and TRB 400 give CDRB 300 and CDLB 0.
                CDRC = (TRC - TLC) > 0 ? (TRC - TLC) : 0;
                CDRB = TRB - TLB > 0 ? TRB - TLB : 0;
                CDLC = TLC - TRC > 0 ? TLC - TRC : 0;
                CDLB = TLB - TRB > 0 ? TLB - TRB : 0;

                double BFLC, BFLB, BFRC, BFRB;

                // The B/F figures reuse these netted values, so a surplus sits in the receipts
                // column and an excess of payouts in the payouts column.
                BFLC = CDLC;
                BFLB = CDLB;
                BFRC = CDRC;
                BFRB = CDRB;

                String BFLabel = "";
                String BNLabel = "";
                // When all four opening figures are zero the labels stay blank, so the B/F rows
                // still render but without captions.
                if(BFLC != 0 || BFLB != 0 || BFRC != 0 || BFRB != 0) {
                    BNLabel = "Net B/F:";
                    BFLabel = translateLabel(userContext,"Balance") + " B/F:";
                }//if(BFLC != 0 || BFLB != 0 || BFRC != 0 || BFRB != 0)

                QueryResult rsData;
                // Lists in-range rows from the same six tables with the same filters; BETWEEN
                // includes both ends, so it meets the opening query's strict < at the start date.
                // MySQL comparisons such as `PaymentMode`=0 yield 1 or 0, which become the column
                // flags. LF 'C' marks the two-sided transfer rows, and Union here drops rows
                // identical in every column. Sorting uses each source's DateTime/DateTime_
                // aliases, which for receipts come from DateLastEdited and for expenses and
                // vouchers from the registration fields, while Date holds the transaction date.
                rsData = db.query(" select * from ( "
                        + " select  `PaymentMode`=0 as `LC`,`PaymentMode`!=0 as `LB`,0 as `RC`,0 as `RB`,'' as `LF`,`ID`,Date(`DateLastEdited`) as `DateTime`,Time(`DateLastEdited`) as `DateTime_`, `DateTime` as `Date`, if(`PaymentMode`=0,CONCAT('Payment Receipt Cash/',`Purpose`),CONCAT('Payment Receipt Bank /',`Purpose`)) as `Description`,`Amount`" + toGC + " as  `Value` "
                        + " from `receipts` where " + (!currency.isEmpty() ? "`Currency`= '" + currency + "' and " : "") + " " + (!bID.isEmpty() ? "`LocationID`=  '" + bID + "' and " : "") + " `DateTime` BETWEEN '" + strStartDate + "'  and '" + strStopDate + "'"
                        + " Union "
                        + " select "
                        + " 0 as `LC`"
                        + ",1 as `LB`"
                        + ",1 as `RC`"
                        + ",0 as `RB`"
                        + ",'C' as `LF`"
                        + ",`ID`"
                        + ",`DateTime`"
                        + ",`DateTime_`"
                        + ",`DateDeposited` as `Date`"
                        + ",CONCAT('Bank Lodgement /',`Depositor`,'/',`Notes`) as `Description`"
                        + ",`Amount`" + toGC + " as  `Value`"
                        + " from `bankedcash` where " + (!currency.isEmpty() ? "`Currency`= '" + currency + "' and " : "") + " " + (!bID.isEmpty() ? "`LocationID`= '" + bID + "' and " : "") + " `Approved`=1 and `DateDeposited` BETWEEN '" + strStartDate + "'  and '" + strStopDate + "'"
                        + " Union "
                        + " select "
                        + " 1 as `LC`"
                        + ",0 as `LB`"
                        + ",0 as `RC`"
                        + ",1 as `RB`"
                        + ",'C' as `LF`"
                        + ",`ID`"
                        + ",`DateTime`"
                        + ",`DateTime_`"
                        + ",`DateWithDrawn` as `Date`"
                        + ",CONCAT('Bank Withdrawal /',`Beneficiary`,'/',`Notes`) as `Description`"
                        + ",`Amount`" + toGC + " as `Value`"
                        + " from `bankwithdraws` where " + (!currency.isEmpty() ? "`Currency`= '" + currency + "' and " : "") + " " + (!bID.isEmpty() ? "`LocationID`= '" + bID + "' and " : "") + " `DateWithDrawn` BETWEEN '" + strStartDate + "'  and '" + strStopDate + "'"
                        + " Union "
                        + " select  "
                        + " 0 as `LC`"
                        + ",0 as `LB`"
                        + ",`FundFrom`=0 as `RC`"
                        + ",`FundFrom`!=0 as `RB`"
                        + ",'' as `LF`"
                        + ",`ID`"
                        + ",`DateTimeRegistered` as `DateTime`"
                        + ",`DateTimeRegistered_` as `DateTime_`"
                        + ", `DateTime` as `Date`"
                        + ", CONCAT('Expense /',`Beneficiary`,'/',`Purpose`) as `Description`"
                        + ", `Amount`" + toGC + " as `Value`"
                        + " from `expensies` where " + (!currency.isEmpty() ? "`Currency`= '" + currency + "' and " : "") + " " + (!bID.isEmpty() ? "`LocationID`= '" + bID + "' and " : "") + "  `Approved`=1 and `DateTime` BETWEEN '" + strStartDate + "'  and '" + strStopDate + "'"
                        + " Union "
                        + " select  "
                        + " 0 as `LC`"
                        + ",0 as `LB`"
                        + ",1 as `RC`"
                        + ",0 as `RB`"
                        + ",'' as `LF`"
                        + ",`ID`"
                        + ",`DateTime`"
                        + ",`DateTime_`"
                        + ",`DateTime` as `Date`"
                        + ", CONCAT('Petty-Cash Expense /',`Purpose`) as `Description`"
                        + ",`Amount`" + toGC + " as `Value`"
                        + " from `pettycashitem` where " + (!currency.isEmpty() ? "`Currency`= '" + currency + "' and " : "") + " " + (!bID.isEmpty() ? "`LocationID`= '" + bID + "' and " : "") + "  `Type` =2 and  `DateTime` BETWEEN '" + strStartDate + "'  and '" + strStopDate + "'"
                        + " Union "
                        + " select "
                        + " 0 as `LC`"
                        + ",0 as `LB`"
                        + ",`Mode`=0 as `RC`"
                        + ",`Mode`!=0 as `RB`"
                        + ",'' as `LF`"
                        + ",`ID`"
                        + ",`DateRegistered` as `DateTime`"
                        + ",`DateRegistered_` as `DateTime_`"
                        + ", `Date`"
                        + ", CONCAT('Payment Voucher /',`Receiver`,'/',`Purpose`) as `Description`"
                        + ", `Amount`" + toGC + " as `Value`"
                        + " from `pvoucher` where " + (!currency.isEmpty() ? "`Currency`= '" + currency + "' and " : "") + " " + (!bID.isEmpty() ? "`LocationID`= '" + bID + "' and " : "") + "  `Approved`=1 and `Date` BETWEEN '" + strStartDate + "'  and '" + strStopDate + "'"
                        + " ) as `Data` order by `Data`.`DateTime` ASC,`Data`.`DateTime_` ASC");

                // pk numbers the rows for the XML SN attribute and is still 0 for the B/F entry.
                // LC..RB hold the current row's split, and LC1..RB1 accumulate the period sums.
                int pk = 0;
                double RB = 0;
                double RC = 0;
                double LB = 0;
                double LC = 0;

                double RB1 = 0;
                double RC1 = 0;
                double LB1 = 0;
                double LC1 = 0;


                // The table opens only in mode 1; its tbody and tfoot are closed by the later
                // mode-1 blocks, so those blocks must stay in step for the markup to be complete.
                if (rpMode == 1) {
                    appendString(result, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th ></th>"
                            + "<th ></th>"
                            + "<th ></th>"
                            + "<th ></th>"
                            + "<th colspan='2' class=\"left br1\">Dr.(Receipts)</th>"
                            + "<th colspan='2' class=\"right\">Cr.(Payouts)</th>"
                            + "</tr>"
                            + "<tr>"
                            + "<th st=\"3\">" + translateLabel(userContext, "Date") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Description") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Ref No") + "</th>"
                            + "<th st=\"0\">L.F</th>"
                            + "<th st=\"2\" class=\"bb1\">" + translateLabel(userContext, "Cash") + "</th>"
                            + "<th st=\"2\" class=\"bb1 br1\">" + translateLabel(userContext, "Bank") + "</th>"
                            + "<th st=\"2\" class=\"bb1\">" + translateLabel(userContext, "Cash") + "</th>"
                            + "<th st=\"2\" class=\"bb1\">" + translateLabel(userContext, "Bank") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
}//if(rpMode ==1)
                // The XML output is wrapped in a data element whose closing tag is appended after
                // the balance figures.
                if(rpMode ==2)
appendString(result, "<data>");
                if (rpMode == 1) {
                    // Net B/F folds the four opening slots into one figure, receipts minus
                    // payouts: BFLC 300 with BFRB 300 shows 0.
                    appendString(result, "<tr>"
                            + "<td></td>"
                            + "<td class=\"right ital\">" + BNLabel + "</td>"
                            + "<td></td>"
                            + "<td></td>"
                            + "<td class=\"center bb1\" colspan=\"4\">" + formatDoubleWithPrefix(BFLC + BFLB - (BFRC + BFRB), userContext.getCurrencyHtmlEntityByText(currency)) + "</td> \n"
                            + "</tr>");
                    appendString(result, "<tr>"
                            + "<td></td>"
                            + "<td class=\"right ital\">" + BFLabel + "</td>"
                            + "<td></td>"
                            + "<td></td>"
                            + "<td >" + formatDoubleWithPrefix(BFLC, userContext.getCurrencyHtmlEntityByText(currency)) + "</td> \n"
                            + "<td class=\"br1\">" + formatDoubleWithPrefix(BFLB, userContext.getCurrencyHtmlEntityByText(currency)) + "</td> \n"
                            + "<td >" + formatDoubleWithPrefix(BFRC, userContext.getCurrencyHtmlEntityByText(currency)) + "</td> \n"
                            + "<td>" + formatDoubleWithPrefix(BFRB, userContext.getCurrencyHtmlEntityByText(currency)) + "</td> \n"
                            + "</tr>");
                }//if(rpMode ==1)
                // The XML B/F entry gets SN 0 and leaves its date, reference and side attributes
                // empty.
                if(rpMode ==2)
appendString(result, "<Result SN=\""+pk+"\" "
 + "Date=\"\" \n"
+ "Description=\""+ BFLabel +"\" "
 + "RefNo=\"\" \n"
 + "LRSide=\"\" \n"
 + "CashOrBank=\"\"\n"
 + "LC=\""+formatNumber(BFLC,2)+"\" "
 + "LB=\""+formatNumber(BFLB,2)+"\" "
 + "RC=\""+formatNumber(BFRC,2)+"\" "
 + "RB=\""+formatNumber(BFRB,2)+"\" "
 + "Currency=\""+userContext.getCurrencyHtmlEntityByText(currency)+"\" "
+"/>\t");


                // Each flag decides whether Value lands in that column. A transfer row sets two
                // flags, so its amount appears on both sides and cancels out of the net.
                while (rsData.next()) {

                    pk++;
                    LC = rsData.getInt("LC") == 1 ? rsData.getDouble("Value") : 0;
                    LB = rsData.getInt("LB") == 1 ? rsData.getDouble("Value") : 0;
                    RC = rsData.getInt("RC") == 1 ? rsData.getDouble("Value") : 0;
                    RB = rsData.getInt("RB") == 1 ? rsData.getDouble("Value") : 0;

                    // Sums accumulate for every row whether or not rows are shown, so hiding
                    // transactions leaves SUMS and the balances unchanged.
                    LC1 += LC;
                    LB1 += LB;
                    RC1 += RC;
                    RB1 += RB;

                    // Rows are output only when the checkbox was 1. The shown date comes from
                    // convertDateToZone, given the user's offset, the transaction Date and the
                    // DateTime_ time.
                    if (rpMode == 1 && showeachtransaction != 0) {
                        appendString(result, "<tr>"
                                + "<td>" + convertDateToZone(userContext.timeZoneOffset, rsData.getString("Date"), rsData.getString("DateTime_")) + "</td>"
                                + "<td>" + escapeHtmlEntities(rsData.getString("Description")) + "</td>"
                                + "<td>" + rsData.getString("ID") + "</td>"
                                + "<td>" + rsData.getString("LF") + "</td>"
                                + "<td >" + formatDoubleWithPrefix(LC, userContext.getCurrencyHtmlEntityByText(currency)) + "</td> \n"
                                + "<td class=\"br1\">" + formatDoubleWithPrefix(LB, userContext.getCurrencyHtmlEntityByText(currency)) + "</td> \n"
                                + "<td >" + formatDoubleWithPrefix(RC, userContext.getCurrencyHtmlEntityByText(currency)) + "</td> \n"
                                + "<td>" + formatDoubleWithPrefix(RB, userContext.getCurrencyHtmlEntityByText(currency)) + "</td> \n"
                                + "</tr>");
                    }//if(rpMode ==1 && showeachtransaction != 0)
                    if(rpMode ==2 && showeachtransaction != 0)
appendString(result, "<Result SN=\""+pk+"\" "
 + "Date=\""+ convertDateToZone(userContext.timeZoneOffset, rsData.getString("Date"), rsData.getString("DateTime_")) +"\" "
 + "Description=\""+ escapeHtmlEntities(rsData.getString("Description")) +"\" "
 + "RefNo=\""+ rsData.getString("RefNo") +"\" "
 + "LRSide=\""+ rsData.getInt("LRSide") +"\" "
 + "CashOrBank=\""+ rsData.getInt("CashOrBank") +"\" "
 + "LC=\""+formatNumber(LC,2)+"\" "
 + "LB=\""+formatNumber(LB,2)+"\" "
 + "RC=\""+formatNumber(RC,2)+"\" "
 + "RB=\""+formatNumber(RB,2)+"\" "
 + "Currency=\" "+userContext.getCurrencyHtmlEntityByText(currency)+"\" "
+"/>\t");
                    
                }//while(rsData.next())
                // SUMS covers only the period rows, without the opening balance; the total class
                // is applied only when individual rows are shown above it.
                if (rpMode == 1) {
              
                    appendString(result, "</tbody>"
                            + "<tfoot>"
                            + "<tr>"
                            + "<th></th>"
                            + "<th class=\"right ital\">SUMS( " + strStartDate + " TO " + strStopDate + "):</th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th class=\"" + (showeachtransaction != 0 ? "total" : "") + "\">" + formatDoubleWithPrefix(LC1, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"" + (showeachtransaction != 0 ? "total" : "") + " br1\">" + formatDoubleWithPrefix(LB1, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"" + (showeachtransaction != 0 ? "total" : "") + "\">" + formatDoubleWithPrefix(RC1, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"" + (showeachtransaction != 0 ? "total" : "") + "\">" + formatDoubleWithPrefix(RB1, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "</tr>");
}//if(rpMode ==1)

                // totals: period sums plus the brought-forward balances
                LC = LC1 + BFLC;
                LB = LB1 + BFLB;
                RC = RC1 + BFRC;
                RB = RB1 + BFRB;
                if (rpMode == 1) {
                    appendString(result, "<tr>"
                            + "<th></th>"
                            + "<th class=\"right\">TOTALS:</th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th class=\"bt1\">" + formatDoubleWithPrefix(LC, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"bt1 br1\">" + formatDoubleWithPrefix(LB, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"bt1\">" + formatDoubleWithPrefix(RC, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"bt1\">" + formatDoubleWithPrefix(RB, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "</tr>");
                }//if(rpMode ==1)

                // Closing balance per medium, netted the same way as the opening but from totals
                // that include B/F. Each surplus goes on the opposite side so both sides agree: LC
                // 1000 and RC 700 give CDLC 300 under Cr cash, and the next row shows LC+CDRC and
                // RC+CDLC, 1000 each.
                CDRC = (RC - LC) > 0 ? (RC - LC) : 0;
                CDRB = (RB - LB) > 0 ? (RB - LB) : 0;
                CDLC = (LC - RC) > 0 ? (LC - RC) : 0;
                CDLB = (LB - RB) > 0 ? (LB - RB) : 0;

                // The C/D row carries the stop date, after any clamping to today above.
                if (rpMode == 1) {
                    appendString(result, "<tr>"
                            + "<th>" + formatDateWithDefault(userContext.timeZoneOffset, strStopDate) + "</th>"
                            + "<th class=\"right\">" + translateLabel(userContext, "Balance") + " C/D:" + "</th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th class=\"bt1\">" + formatDoubleWithPrefix(CDRC, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"bt1 br1\">" + formatDoubleWithPrefix(CDRB, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"bt1\">" + formatDoubleWithPrefix(CDLC, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"bt1\">" + formatDoubleWithPrefix(CDLB, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "</tr>"
                            + "<tr>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th class=\"bt1\">" + formatDoubleWithPrefix(LC + CDRC, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"bt1 br1\">" + formatDoubleWithPrefix(LB + CDRB, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"bt1\">" + formatDoubleWithPrefix(RC + CDLC, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"bt1\">" + formatDoubleWithPrefix(RB + CDLB, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "</tr>");
}//if(rpMode ==1)

                // B/D repeats the C/D values but on their own side, so a 300 cash surplus
                // reappears under Dr cash, the same placement BFLC gets at the top.
                double BDLC, BDLB, BDRC, BDRB;
                BDLC = CDLC;
                BDLB = CDLB;
                BDRC = CDRC;
                BDRB = CDRB;

                // B/D is dated one day after the stop date through DateRangeBuilder.addDays. Net
                // B/D uses the same receipts-minus-payouts fold as Net B/F.
                if (rpMode == 1) {
                    appendString(result, "<tr>"
                            + "<th>" + formatDateWithDefault(userContext.timeZoneOffset, DateRangeBuilder.addDays(strStopDate, 1, db)) + "</th>"
                            + "<th class=\"right\">" + translateLabel(userContext, "Balance") + " B/D:" + "</th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th class=\"bt1\">" + formatDoubleWithPrefix(BDLC, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"bt1 br1\">" + formatDoubleWithPrefix(BDLB, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"bt1\">" + formatDoubleWithPrefix(BDRC, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "<th class=\"bt1\">" + formatDoubleWithPrefix(BDRB, userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "</tr>"
                            + "<tr>"
                            + "<th></th>"
                            + "<th class=\"right\">" + translateLabel(userContext, "Net") + " B/D:" + "</th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th class=\"bt1 center\" colspan=\"4\">" + formatDoubleWithPrefix(BDLC + BDLB - (BDRC + BDRB), userContext.getCurrencyHtmlEntityByText(currency)) + "</th>"
                            + "</tr>"
                            + "</tfoot>"
                            + "</table>"
                            + "</div>");
}//if(rpMode ==1)
// Closes the data element opened before the B/F entry.
if(rpMode ==2)
appendString(result, "</data>");
                // Closes the listing result set after the last row has been read.
                rsData.close();
                break;
            }

            case 4:
            case 5:
                // result stays empty for these modes, but renderResponse below still runs, with
                // rpMode passed along.
                break;

            default: //empty form 
                // The form carries rpMode 1 and targets the datatarget div appended at the end of
                // this branch. Both ids are built from scriptSelf, so results load under the form.
                appendString(result, "<div class=\"clear mb10 right\" ><form class=\"datasearchform form-horizontal\" method=\"post\"  rpMode=\"1\"   target=\"#" + scriptSelf + "datatarget\">");
                renderLocationSelect(result, userContext);
                renderBlankDateRange(result, userContext);
                // The currency select is shown only for multi-currency users, matching the read in
                // the report branch.
                if (userContext.isMultiCurrency())
                    renderCurrencySelect(result, userContext, "", "", false, translateLabel(userContext, "Transacted Currency"), null, null);

                // The values 1 and 0 passed here match the report branch, which treats only 1 as
                // checked.
                renderCheckboxWithScript(result, userContext, "showeachtransaction", "1", "0", true, "Show transaction entries", null);
                appendString(result, "<input type=\"submit\"   class=\"btn btn-primary hideonprint\" value=\"Get Report\" /></form></div><hr class='clear'/>       <div id=\"" + scriptSelf + "datatarget\" class=\"datatarget\" ></div>");
                break;
        }

// Runs after every branch. The title is built from two translated labels, and rpMode goes along
// with the result.
renderResponse(request, response, db, userContext, translateLabel(userContext, "Cash")
                            + " " + translateLabel(userContext, "Book Report"), result, rpMode);
    }

    // Returns a fixed description string for the servlet.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Reports_CashBook";
    }

}
