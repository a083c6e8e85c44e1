/**
 * Base servlet for raw material stock card/history reports. Provides methods
 * to build SQL queries, calculate balances brought forward, and compute totals.
 */
public class StockCardQueries extends BaseServlet {

    /**
     * Build query to find the most recent daily balance snapshot before
     * the given start date.
     */
    protected String buildBalanceQuery(UserContext userContext, String StockID, String startDate, String term) {

        // Selects the latest stored daily balance dated strictly before startDate, plus derived
        // dates: DateAfter is the day after that snapshot, DateBefore is the day before startDate,
        // and Diff is the day count between them. For example, a snapshot on day D with startDate
        // D+5 gives DateAfter D+1, DateBefore D+4 and Diff 5. The limit of one row with descending
        // date order is what makes it the most recent snapshot.
        String balbfSQL = ""
                + " select `Balance`,`Date` ,DATE_ADD(`Date`, INTERVAl 1 DAY) as `DateAfter`,DATE_SUB('" + escapeLiteral(startDate) + "', INTERVAl 1 DAY) as `DateBefore`"
                + ", DATEDIFF('" + escapeLiteral(startDate) + "',`Date`) as `Diff`"
                + " from `stocks_rawm_bal` where `StockID`= '" + escapeLiteral(StockID) + "'"
                + " and `Date`<'" + escapeLiteral(startDate) + "'"
                + " order by `Date` desc"
                + " limit 1";
        // Only the date bounds and StockID are escaped; the term argument does not affect the
        // query text.
        return balbfSQL;
    }

    /**
     * Build query summarising all goods received, used, movements in/out,
     * and returns before the given cutoff date.
     */
    protected String buildLedgerSummaryQuery(UserContext userContext, String StockID, String cutoff, String term) {

        // Merges six movement sources into one credit/debit stream, each tagged with a Type code:
        // 0 usage (debit), 4 intake (credit), 3 transfer in where this stock is the destination
        // DSID (credit), 2 transfer out where it is the source SSID (debit), 1 recycle bin
        // (debit), 8 supplier return (debit). The outer query sums credits and debits per Type per
        // calendar day. It orders by date ascending and then Type descending, so within a day rows
        // come as 8, 4, 3, 2, 1, 0. Every branch uses a strict less-than cutoff, so movements at
        // or after cutoff are excluded.
        String balbfSQL = ""
                + " select sum(`Credit`) as `Credit`,sum(`Debit`) as `Debit`,`Date`,`Description`,`Type` from (  "
                + "select 0 as `Type` ,`ID`, 'Usage' as `Description` ,`DateTime` as `DateTime`,Date(`DateTime`) as `Date`,0 as  `Credit`,`Qty` as `Debit`  "
                + " from `rawmaterialsused`,`rawmaterialsused_b`"
                + " where `StockID`= '" + escapeLiteral(StockID) + "' "
                + " and `rawmaterialsused`.`BatchID`=`rawmaterialsused_b`.`ID_`"
                + "  and `DateTime` <'" + escapeLiteral(cutoff) + "' "
                + " "
                + " Union "
                + " select 4 as `Type` ,`ID`, 'Stock-Intake' as `Description` , `DateRegistered` as `DateTime`,Date(`DateRegistered`) as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
                + " from `stockintakes_rawm`,`stockintakes_rawm_b` where `StockID`= '" + escapeLiteral(StockID) + "'"
                + " and `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_`"
                + " and `DateRegistered` <'" + escapeLiteral(cutoff) + "' "
                + ""
                + " Union "
                + " select 3 as `Type` ,`ID`, 'Stock Transfered In from another " + userContext.getWareHouseLabel() + "' as `Description` , `DateTime`,Date(`DateTime`) as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
                + " from `stocktransfer_rawm` where `DSID`= '" + escapeLiteral(StockID) + "'"
                + " and `DateTime` <'" + escapeLiteral(cutoff) + "'"
                + ""
                + " Union "
                + " select 2 as `Type` ,`ID`, 'Stock Transfered Out to another " + userContext.getWareHouseLabel() + " ' as `Description` ,  `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + " from `stocktransfer_rawm` where `SSID`= '" + escapeLiteral(StockID) + "'"
                + " and `DateTime` <'" + escapeLiteral(cutoff) + "'"
                + ""
                + " Union "
                + " select 1 as `Type` ,`ID`, 'Stock Transfered Out to Recycle Bin' as `Description` ,  `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + " from `stocks_rawm_bin` where `StockID`= '" + escapeLiteral(StockID) + "'"
                + " and `DateTime` <'" + escapeLiteral(cutoff) + "' "
                + " Union "
                + " select 8 as `Type` ,`ID`, 'Returned to " + userContext.getSupplierLabel() + " ' as `Description` ,  `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + " from `stocks_rawm_returned` where  `StockID`= '" + escapeLiteral(StockID) + "'"
                + " and `DateTime` <'" + escapeLiteral(cutoff) + "' "
                + ""
                + " ) as `Data` group by `Data`.`Type`,`Data`.`Date`  order by  `Data`.`Date` ASC,`Data`.`Type` DESC ";

        // The usage and intake branches join detail rows to their batch header through BatchID =
        // ID_, so StockID and the timestamp can come from either joined table.
        return balbfSQL;
    }

    /**
     * Build query to retrieve all stock movements within a date range.
     */
    protected String buildLedgerRangeQuery(UserContext userContext, String StockID, String startDate, String stopDate) {

        // Uses the same six-way union, Type codes and per-day grouping as the summary query, but
        // bounds every branch with BETWEEN, which includes both startDate and stopDate. The
        // computeBroughtForward and computeTotals methods rely on the Credit and Debit columns
        // being per-day sums and ignore Description.
        String stkInfoSQL = ""
                + " select sum(`Credit`) as `Credit`,sum(`Debit`) as `Debit`,`Date`,`Description`,`Type` from (  "
                + "select  0 as `Type` ,`ID`,'Usage' as `Description` , `DateTime` as `DateTime`,Date(`DateTime`) as `Date`, 0 as  `Credit`,`Qty` as `Debit` "
                + " from `rawmaterialsused_b`,`rawmaterialsused`"
                + " where `StockID`= '" + escapeLiteral(StockID) + "' "
                + " and `rawmaterialsused`.`BatchID`=`rawmaterialsused_b`.`ID_`"
                + " and `DateTime` BETWEEN '" + escapeLiteral(startDate) + "' "
                + " and '" + escapeLiteral(stopDate) + "'"
                + " Union "
                + " select  4 as `Type` ,`ID`, 'Stock-Intake' as `Description` , `DateRegistered` as `DateTime`,Date(`DateRegistered`) as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
                + " from `stockintakes_rawm_b`,`stockintakes_rawm` where `StockID`= '" + escapeLiteral(StockID) + "' "
                + " and `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_`"
                + " and `DateRegistered` BETWEEN '" + escapeLiteral(startDate) + "'"
                + " and '" + escapeLiteral(stopDate) + "'"
                + ""
                + " Union "
                + " select 3 as `Type` ,`ID`, 'Stock Transfered In from another " + userContext.getWareHouseLabel() + " ' as `Description` ,  `DateTime`,Date(`DateTime`) as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
                + " from `stocktransfer_rawm` where `DSID`= '" + escapeLiteral(StockID) + "'"
                + " and `DateTime` BETWEEN '" + escapeLiteral(startDate) + "'"
                + "  and '" + escapeLiteral(stopDate) + "'"
                + ""
                + " Union "
                + " select 2 as `Type` ,`ID`, 'Stock Transfered Out to another " + userContext.getWareHouseLabel() + " ' as `Description` , `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + " from `stocktransfer_rawm` where `SSID`= '" + escapeLiteral(StockID) + "'"
                + " and `DateTime` BETWEEN '" + escapeLiteral(startDate) + "'"
                + "  and '" + escapeLiteral(stopDate) + "'"
                + " Union "
                + " select 1 as `Type` ,`ID`, 'Stock Transfered Out to Recycle Bin' as `Description` , `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + " from `stocks_rawm_bin` where `StockID`= '" + escapeLiteral(StockID) + "'"
                + " and `DateTime` BETWEEN '" + escapeLiteral(startDate) + "'"
                + "  and '" + escapeLiteral(stopDate) + "'"
                + " Union "
                + " select 8 as `Type` ,`ID`, 'Returned to " + userContext.getSupplierLabel() + "' as `Description` , `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + " from `stocks_rawm_returned` where `StockID`= '" + escapeLiteral(StockID) + "'"
                + " and `DateTime` BETWEEN '" + escapeLiteral(startDate) + "'"
                + "  and '" + escapeLiteral(stopDate) + "'"
                + " )"
                + " as `Data` group by `Data`.`Type`,`Data`.`Date`  order by  `Data`.`Date` ASC, `Data`.`Type` DESC";

        // Callers only need the Credit and Debit columns. The row order matters only where a
        // running balance is read row by row.
        return stkInfoSQL;
    }

    /**
     * Compute the opening (brought-forward) balance for a stock item,
     * creating a daily snapshot record where needed.
     */
    protected String[] computeBroughtForward(MySqlDatabase db, UserContext userContext, String StockID, String startDate, String stopDate) {
        // Running opening balance. It stays 0 when neither a snapshot nor any earlier movement
        // exists.
        double balbf = 0;
        // The caption and the bare date stay empty strings when no history is found before
        // startDate.
        String balbfOn = "";
        String balbfBy = "";
        String sql = buildBalanceQuery(userContext, StockID, startDate, stopDate);
        QueryResult stkRS = null;
        stkRS = db.executeQuery(sql);

        // Path one: start from the nearest earlier snapshot. Path two, in the else branch: rebuild
        // the balance from every movement before startDate.
        if (db.rowCount(stkRS) > 0) {
            // there's a balance brought forward
            stkRS.next();
            balbf += stkRS.getDouble("Balance");
            balbfOn = "Balance Brought Forward from " + stkRS.getString("Date");
            balbfBy = stkRS.getString("Date");
            // A Diff of 1 means the snapshot is already dated the day before startDate, so nothing
            // lies between them. When Diff is larger, movements from DateAfter through DateBefore
            // are added. For example, a snapshot of 100 on day D with startDate D+5 and range
            // totals of credit 30 and debit 10 gives 120.
            if (stkRS.getInt("Diff") > 1) {
                QueryResult stkRS2 = db.executeQuery(buildLedgerRangeQuery(userContext, StockID, stkRS.getString("DateAfter"), stkRS.getString("DateBefore")));
                while (stkRS2.next()) {
                    balbf = balbf + stkRS2.getDouble("Credit") - stkRS2.getDouble("Debit");
                }
                stkRS2.close();
                // Stores the rolled-forward balance as a snapshot dated DateBefore, so a later
                // call with the same startDate finds a snapshot with Diff 1 and skips the range
                // query. INSERT IGNORE skips the row when it conflicts on a unique key, leaving
                // any existing snapshot unchanged.
                db.execute("insert ignore into `stocks_rawm_bal` set "
                        + " `StockID`= '" + escapeLiteral(StockID) + "'  "
                        + ", `Balance`= " + (balbf) + "  "
                        + ",`Date`='" + escapeLiteral(stkRS.getString("DateBefore")) + "'");
                // The caption and date are moved to DateBefore because the balance now includes
                // everything up to that day.
                balbfOn = "Balance Brought Forward from " + stkRS.getString("DateBefore");
                balbfBy = stkRS.getString("DateBefore");
            }
            stkRS.close();
        } else {
            // The empty result is closed before the variable is reused for the full-history
            // summary.
            stkRS.close();
            stkRS = db.executeQuery(buildLedgerSummaryQuery(userContext, StockID, startDate, stopDate));
            if (db.rowCount(stkRS) > 0) {
                String gotDate = "";
                // Rows come in ascending date order, so after the loop gotDate and balbfOn hold
                // the last day that had any movement before startDate.
                while (stkRS.next()) {
                    balbf = balbf + stkRS.getDouble("Credit") - stkRS.getDouble("Debit");
                    gotDate = stkRS.getString("Date");
                    balbfOn = "Balance Brought Forward from " + stkRS.getString("Date");
                }
                // The snapshot is dated at the last movement day, not the day before startDate.
                // This keeps it consistent with the summed rows and lets later calls start from
                // it.
                db.execute("insert ignore into `stocks_rawm_bal` set "
                        + " `StockID`= '" + escapeLiteral(StockID) + "'  "
                        + ", `Balance`= " + (balbf) + "  "
                        + ",`Date`='" + escapeLiteral(gotDate) + "'");
                balbfBy = gotDate;
            }
            stkRS.close();
        }
        // Results are packed as strings: the balance formatted by Java's double-to-string
        // conversion, for example "120.0", then the caption, then the snapshot date. computeTotals
        // parses the first element back to a number.
        return new String[]{balbf + "", balbfOn, balbfBy};
    }

    /**
     * Compute aggregate totals (brought forward, total in, total out,
     * and closing balance) for a stock item over a date range.
     */
    protected double[] computeTotals(MySqlDatabase db, UserContext userContext, String StockID, String startDate, String stopDate) {
        // Returned order is opening balance, total credits in range, total debits in range,
        // closing balance.
        double balbf = 0;
        double totalCR = 0, totalDR = 0, balc = 0;
        // This call can write a snapshot row to stocks_rawm_bal as a side effect, so computing
        // totals is not read-only.
        String[] balbfData = computeBroughtForward(db, userContext, StockID, startDate, stopDate);
        balbf = parseDoubleSafe(balbfData[0]);
        // The closing balance starts at the opening balance and is moved by each day's net
        // movement.
        balc = balbf;
        QueryResult stkRS2 = db.executeQuery(buildLedgerRangeQuery(userContext, StockID, startDate, stopDate));
        while (stkRS2.next()) {
            totalCR += stkRS2.getDouble("Credit");
            totalDR += stkRS2.getDouble("Debit");
            // For example, an opening of 120 with range credits of 50 and debits of 20 gives a
            // closing of 150. Because addition is order-independent, the row order does not change
            // the totals.
            balc = balc + stkRS2.getDouble("Credit") - stkRS2.getDouble("Debit");
        }
        stkRS2.close();

        return new double[]{balbf, totalCR, totalDR, balc};

    }

    /**
     * Escape a value for use inside a single-quoted MySQL string literal.
     */
    private static String escapeLiteral(String value) {
        // A null input returns null. When that is concatenated into a query, it appears as the
        // text null inside the quotes.
        if (value == null) {
            return null;
        }
        // The extra 8 characters are only an initial capacity guess. The builder grows if more
        // escapes are needed.
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each character is handled independently, so the replacements cannot re-escape each
            // other. For example, O'Neil becomes O\'Neil and a single backslash becomes two.
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\0': sb.append("\\0"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Character 0x1A is written as \Z, the escape MySQL string literals accept for
                // that control character.
                case '\u001A': sb.append("\\Z"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
