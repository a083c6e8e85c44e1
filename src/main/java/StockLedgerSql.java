/**
 * Builds MySQL query strings for one stock item's quantity ledger and uses them to work out
 * opening and closing balances. Each kind of movement (sales, intakes, returns, transfers, recycle
 * bin, adjustments, returns to supplier) is one UNION branch with a fixed numeric Type and its
 * quantity in either Credit (in) or Debit (out). buildUnionSql is shared by summaryQuery, which
 * gives per-day totals, and detailQuery, which gives one row per movement with a Beneficiary.
 * openingBalance starts from the newest stocks_bal snapshot before the start date, rolls it
 * forward, and writes new snapshots back so later calls sum less history. computeTotals adds the
 * in-range totals on top of that opening balance.
 */
public class StockLedgerSql extends BankedCashServlet {

    /**
     * Picks the newest stocks_bal snapshot dated strictly before from, plus helper columns for
     * rolling it forward: DateAfter is the day after the snapshot, DateBefore is the day before
     * from, and Diff is the day count from the snapshot to from. Example: a snapshot on day D with
     * from = D+5 gives DateAfter D+1, DateBefore D+4 and Diff 5.
     */
    protected String balanceQuery(UserContext userContext, String stockId, String from, String to) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select `Balance`,`Date`,DATE_ADD(`Date`, INTERVAl 1 DAY) as `DateAfter`,DATE_SUB('").append(from).append("', INTERVAl 1 DAY) as `DateBefore`");
        sql.append(", DATEDIFF('").append(from).append("',`Date`) as `Diff`");
        sql.append(" from `stocks_bal` where `StockID`= '").append(stockId).append("' and `Date`<'").append(from).append("' order by `Date` desc limit 1");
        return sql.toString();
    }

    /**
     * Sums every movement of the stock before from, with no lower bound, so a balance can be
     * rebuilt from scratch when no snapshot exists. Type codes: 0 sold, 1 recycle bin, 2 transfer
     * out, 3 transfer in, 4 intake, 5 returned inwards, 6 adjustment in, 7 adjustment out, 8
     * returned to supplier. In-branches fill Credit and out-branches fill Debit, leaving the other
     * column 0.
     */
    protected String movementsQuery(UserContext userContext, String stockId, String from, String to) {
        StringBuilder sql = new StringBuilder();
        // The outer select groups by Type and day, so each result row is one movement kind's total
        // for one date; Description is fixed per Type, so each group carries a single value.
        sql.append(" select sum(`Credit`) as `Credit`,sum(`Debit`) as `Debit`,`Date`,`Description`,`Type` from ( ");

        // Sold  Items
        sql.append(" select 0 as `Type` , `productsitems`.`ID`,'Sold  Items' as `Description` ,`DateTimeWritten` as `DateTime`,Date(`DateTimeWritten`) as `Date`,0 as  `Credit`,`Qty` as `Debit`");
        // Only items with Supplied=1 count as stock leaving; each item is tied to its invoice
        // through InvoiceID, and its time is DateTimeWritten.
        sql.append("   from `productsitems`,`invoice` where `productsitems`.`InvoiceID`=`invoice`.`ID` and `StockID`= '").append(stockId).append("' and `Supplied`=1 and `DateTimeWritten` <'").append(from).append("'  ");

        // Stock-Intake
        sql.append(" Union ");
        sql.append(" select 4 as `Type` ,`ID`, 'Stock-Intake' as `Description` , `DateRegistered` as `DateTime`,Date(`DateRegistered`) as `Date`,`Qty` as `Credit`, 0 as  `Debit` ");
        // Isreturned=0 keeps ordinary intakes apart from returned-inwards rows, which use the same
        // two tables joined through BatchID = ID_.
        sql.append(" from `stockintakes`,`stockintakes_b` where `Isreturned`=0 and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` and  `StockID`= '").append(stockId).append("' and `DateRegistered` <'").append(from).append("' ");

        // Stock Returned Inwards
        sql.append(" Union ");
        sql.append(" select 5 as `Type` ,`ID`, 'Stock Returned Inwards' as `Description` , `DateRegistered` as `DateTime`,Date(`DateRegistered`) as `Date`,`Qty` as `Credit`, 0 as  `Debit` ");
        sql.append(" from `stockintakes`,`stockintakes_b` where  `Isreturned`=1 and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` and `StockID`= '").append(stockId).append("' and `DateRegistered` <'").append(from).append("' ");

        // Stock Transfered In from another warehouse
        sql.append(" Union ");
        // The transfer table is read twice: a DSID match makes this stock the destination, so it
        // is a credit here; the SSID branch below is the debit side.
        sql.append(" select 3 as `Type` , `ID`,'Stock Transfered In from another ").append(userContext.getWareHouseLabel()).append("' as `Description` , `DateTime`,Date(`DateTime`) as `Date`,`Qty` as `Credit`, 0 as  `Debit` ");
        sql.append(" from `stocktransfer` where `DSID`= '").append(stockId).append("' and `DateTime` <'").append(from).append("'");

        // Stock Transfered Out to another warehouse
        sql.append(" Union ");
        sql.append(" select 2 as `Type` ,`ID`, 'Stock Transfered Out to another ").append(userContext.getWareHouseLabel()).append(" ' as `Description` ,  `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` ");
        sql.append(" from `stocktransfer` where `SSID`= '").append(stockId).append("' and `DateTime` <'").append(from).append("'");

        // Stock Transfered Out to Recycle Bin
        sql.append(" Union ");
        sql.append(" select 1 as `Type` ,`ID`, 'Stock Transfered Out to Recycle Bin' as `Description` ,  `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` ");
        sql.append(" from `stocks_bin` where `StockID`= '").append(stockId).append("' and `DateTime` <'").append(from).append("' ");

        // Stock-Adjustment In
        sql.append(" Union ");
        sql.append(" select 6 as `Type` ,`ID`, 'Stock-Adjustment In' as `Description` ,  `DateTime`,Date(`DateTime`) as `Date`,`Qty` as `Credit`, 0 as  `Debit` ");
        // This Type is the stocks_adj column (0 in, 1 out), not the output Type code, which is 6
        // here and 7 in the next branch.
        sql.append(" from `stocks_adj` where `Type`=0  and `StockID`= '").append(stockId).append("' and `DateTime` <'").append(from).append("' ");

        // Stock-Adjustment Out
        sql.append(" Union ");
        sql.append(" select 7 as `Type` ,`ID`, 'Stock-Adjustment Out' as `Description` ,  `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` ");
        sql.append(" from `stocks_adj` where `Type`=1  and `StockID`= '").append(stockId).append("' and `DateTime` <'").append(from).append("' ");

        // Returned to <supplier>
        sql.append(" Union ");
        sql.append(" select 8 as `Type` ,`ID`, 'Returned to ").append(userContext.getSupplierLabel()).append(" ' as `Description` ,  `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` ");
        sql.append(" from `stocks_returned` where  `StockID`= '").append(stockId).append("' and `DateTime` <'").append(from).append("' ");

        // Within one date, Type descending lists code 8 first and sales last; sums do not depend
        // on this order, only the row sequence does.
        sql.append(" ) as `Data` group by `Data`.`Type`,`Data`.`Date`  order by   `Data`.`Date` ASC,`Data`.`Type` DESC ");
        return sql.toString();
    }

    /**
     * Per-day totals for movements between start and end, inclusive at both ends through BETWEEN;
     * used both to roll snapshots forward and for computeTotals.
     */
    protected String summaryQuery(UserContext userContext, String stockId, String start, String end) {
        return " select sum(`Credit`) as `Credit`,sum(`Debit`) as `Debit`,`Date`,`Description`,`Type` from ( "
                + buildUnionSql(userContext, stockId, start, end, false) +
                " ) as `Data` group by `Data`.`Type`,`Data`.`Date`  order by  `Data`.`Date` ASC, `Data`.`Type` DESC";
    }

    /**
     * One row per movement with every branch column plus Beneficiary. Qty = Credit + Debit gives
     * the moved amount because each branch sets one side to 0, e.g. Credit 0 and Debit 7 give Qty
     * 7.
     */
    protected String detailQuery(UserContext userContext, String stockId, String start, String end) {
        return " select *,(`Credit`+`Debit`) as `Qty` from ( "
                + buildUnionSql(userContext, stockId, start, end, true) +
                " ) as `Data`   order by  `Data`.`DateTime` ASC, `Data`.`Type` DESC";
    }

    /**
     * Same Type codes and Credit/Debit sides as movementsQuery, but bounded by start and end, and
     * each branch adds RefNo. With detail true, each branch gains Beneficiary and extra tables
     * joined by plain equality, so a movement with no matching customer, supplier or warehouse row
     * drops out of detail output while summary mode still counts it. Every branch appends its
     * Beneficiary on the same flag, which keeps the UNION column counts equal.
     */
    protected String buildUnionSql(UserContext userContext, String stockId, String start, String end, boolean detail) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select  0 as `Type` ,`productsitems`.`ID`,`InvoiceID` as `RefNo`,'Sold  Items' as `Description` , `DateTimeWritten` as `DateTime`,Date(`DateTimeWritten`) as `Date`, 0 as  `Credit`,`Qty` as `Debit` ");
        // Customer display name: CompanyName when it is non-empty, otherwise Title, then a space
        // and FirstName unless FirstName is NULL (IFNULL turns that part into ''), then a space
        // and LastName.
        sql.append(detail ? ",IF(`customers`.`CompanyName`!='',`customers`.`CompanyName`,concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`)) as `Beneficiary`" : "");
        sql.append(" from `invoice`,`productsitems` ");
        sql.append(detail ? ",`customers`" : "");
        sql.append(" where  ");
        // Each join condition ends in "and " so the WHERE clause stays valid whether or not detail
        // adds it.
        sql.append(detail ? "`invoice`.`CustomerID`=`customers`.`ID` and " : "");
        sql.append(" `StockID`= '").append(stockId).append("' and `productsitems`.`InvoiceID`=`invoice`.`ID` and `Supplied`=1 and `DateTimeWritten` BETWEEN '").append(start).append("' and '").append(end).append("'");

        sql.append(" Union ");
        sql.append(" select  4 as `Type` ,`stockintakes`.`ID`,`stockintakes`.`ID` as `RefNo`, 'Stock-Intake' as `Description` , `DateRegistered` as `DateTime`,Date(`DateRegistered`) as `Date`,`Qty` as `Credit`, 0 as  `Debit` ");
        sql.append(detail ? ",IF(`suppliers`.`CompanyName`!='',`suppliers`.`CompanyName`,`suppliers`.`ContactName`) as `Beneficiary`" : "");
        sql.append(" from `stockintakes_b`,`stockintakes` ");
        sql.append(detail ? ",`suppliers`" : "");
        sql.append(" where ");
        sql.append(detail ? "`stockintakes_b`.`SupplierID`=`suppliers`.`ID` and " : "");
        sql.append(" `Isreturned`=0 and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` and   `StockID`= '").append(stockId).append("' and `DateRegistered` BETWEEN '").append(start).append("' and '").append(end).append("'");

        sql.append(" Union ");
        sql.append(" select  5 as `Type` ,`stockintakes`.`ID`,`stockintakes`.`ID` as `RefNo`, 'Stock Returned Inwards' as `Description` , `DateRegistered` as `DateTime`,Date(`DateRegistered`) as `Date`,`Qty` as `Credit`, 0 as  `Debit` ");
        sql.append(detail ? ",IF(`customers`.`CompanyName`!='',`customers`.`CompanyName`,concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`)) as `Beneficiary`" : "");
        sql.append(" from `stockintakes_b`,`stockintakes` ");
        sql.append(detail ? ",`customers`" : "");
        sql.append(" where ");
        // Here the batch's SupplierID is matched against customers.ID, so the beneficiary of a
        // returned-inwards row is shown as a customer name.
        sql.append(detail ? "`stockintakes_b`.`SupplierID`=`customers`.`ID` and " : "");
        sql.append("  `Isreturned`=1 and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` and   `StockID`= '").append(stockId).append("' and `DateRegistered` BETWEEN '").append(start).append("' and '").append(end).append("'");

        sql.append(" Union ");
        sql.append(" select  3 as `Type` ,`stocktransfer`.`ID`,`stocktransfer`.`ID` as `RefNo`, 'Stock Transfered In from another ").append(userContext.getWareHouseLabel()).append(" ' as `Description` ,  `DateTime`,Date(`DateTime`) as `Date`,`Qty` as `Credit`, 0 as  `Debit` ");
        // Names the source warehouse and source stock id by joining SSID to stocks and stocks.WID
        // to warehouses, e.g. warehouse North with SSID 12 gives "From North(12)".
        sql.append(detail ? ",concat('From ',`warehouses`.`Name`,'(',`SSID`,')') as `Beneficiary`" : "");
        sql.append(" from `stocktransfer` ");
        sql.append(detail ? ",`stocks`,`warehouses`" : "");
        sql.append(" where ");
        sql.append(detail ? "`stocktransfer`.`SSID`=`stocks`.`ID` and `stocks`.`WID`=`warehouses`.`ID` and " : "");
        sql.append(" `DSID`= '").append(stockId).append("' and `DateTime` BETWEEN '").append(start).append("'  and '").append(end).append("'");

        sql.append(" Union ");
        sql.append(" select  2 as `Type` ,`stocktransfer`.`ID`,`stocktransfer`.`ID` as `RefNo`, 'Stock Transfered Out to another ").append(userContext.getWareHouseLabel()).append(" ' as `Description` , `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` ");
        sql.append(detail ? ",concat('To ',`warehouses`.`Name`,'(',`DSID`,')') as `Beneficiary`" : "");
        sql.append(" from `stocktransfer` ");
        sql.append(detail ? ",`stocks`,`warehouses`" : "");
        sql.append(" where ");
        // Outbound transfers join on DSID instead, so the name shown is the destination warehouse.
        sql.append(detail ? "`stocktransfer`.`DSID`=`stocks`.`ID` and `stocks`.`WID`=`warehouses`.`ID` and " : "");
        sql.append(" `SSID`= '").append(stockId).append("' and `DateTime` BETWEEN '").append(start).append("'  and '").append(end).append("'");

        sql.append(" Union ");
        sql.append(" select 1 as `Type` ,`ID`,`ID` as `RefNo`, 'Stock Transfered Out to Recycle Bin' as `Description` , `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` ");
        // The recycle bin has no counterparty table, so a fixed text fills Beneficiary.
        sql.append(detail ? ",'Recycle Bin' as `Beneficiary`" : "");
        sql.append(" from `stocks_bin` where `StockID`= '").append(stockId).append("' and `DateTime` BETWEEN '").append(start).append("'  and '").append(end).append("'");

        sql.append(" Union ");
        sql.append(" select 6 as `Type` ,`ID`,`ID` as `RefNo`, 'Stock-Adjustment In' as `Description` , `DateTime`,Date(`DateTime`) as `Date`,`Qty` as `Credit`, 0 as  `Debit` ");
        // Adjustments have no counterparty either; their Remarks take the Beneficiary slot.
        sql.append(detail ? ",`Remarks` as `Beneficiary`" : "");
        sql.append(" from `stocks_adj` where `Type`=0  and `StockID`= '").append(stockId).append("' and `DateTime` BETWEEN '").append(start).append("'  and '").append(end).append("'");

        sql.append(" Union ");
        sql.append(" select 7 as `Type` ,`ID`,`ID` as `RefNo`, 'Stock-Adjustment Out' as `Description` , `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` ");
        sql.append(detail ? ",`Remarks` as `Beneficiary`" : "");
        sql.append(" from `stocks_adj` where `Type`=1  and `StockID`= '").append(stockId).append("' and `DateTime` BETWEEN '").append(start).append("'  and '").append(end).append("'");

        sql.append(" Union ");
        sql.append(" select 8 as `Type` ,`stocks_returned`.`ID`,`stocks_returned`.`ID` as `RefNo`, 'Returned to ").append(userContext.getSupplierLabel()).append("' as `Description` , `DateTime`,Date(`DateTime`) as `Date`,0 as `Credit`, `Qty` as  `Debit` ");
        sql.append(detail ? ",IF(`suppliers`.`CompanyName`!='',`suppliers`.`CompanyName`,`suppliers`.`ContactName`) as `Beneficiary`" : "");
        sql.append(" from `stocks_returned` ");
        sql.append(detail ? ",`suppliers`" : "");
        sql.append(" where ");
        sql.append(detail ? "`stocks_returned`.`SupplierID`=`suppliers`.`ID` and " : "");
        sql.append("  `StockID`= '").append(stockId).append("' and `DateTime` BETWEEN '").append(start).append("'  and '").append(end).append("'");
        return sql.toString();
    }

    /**
     * Returns three strings: the balance as Double text (120.0 becomes "120.0"), a label, and the
     * date the balance stands at. When nothing precedes start, it returns "0.0" with an empty
     * label and date. The snapshot path is used when one exists; otherwise the full history before
     * start is summed.
     */
    protected String[] openingBalance(MySqlDatabase db, UserContext userContext, String stockId, String start, String end) {
        double openingBal = 0;
        String label = "";
        String lastDate = "";
        String balanceQuery = balanceQuery(userContext, stockId, start, end);
        QueryResult qr = db.query(balanceQuery);
        if (db.rowCount(qr) > 0) {
            qr.next();
            openingBal += qr.getDouble("Balance");
            label = "Balance Brought Forward from " + qr.getString("Date");
            lastDate = qr.getString("Date");
            // Diff > 1 means at least one full day lies between the snapshot and start. Example:
            // balance 100 on day D, start D+5; movements on D+1..D+4 with credits 30 and debits 10
            // give 120, stored at D+4.
            if (qr.getInt("Diff") > 1) {
                QueryResult qr2 = db.query(summaryQuery(userContext, stockId, qr.getString("DateAfter"), qr.getString("DateBefore")));
                while (qr2.next()) {
                    openingBal += qr2.getDouble("Credit");
                    openingBal -= qr2.getDouble("Debit");
                }
                qr2.close();
                // Saving the rolled balance at DateBefore lets a later call with the same start
                // find it with Diff 1 and skip this sum; insert ignore skips the row instead of
                // failing when it would duplicate a unique key.
                db.update("insert ignore into `stocks_bal` set  `StockID`= ?, `Balance`= ?,`Date`=?", stockId, openingBal, qr.getString("DateBefore"));
                label = "Balance Brought Forward from " + qr.getString("DateBefore");
                lastDate = qr.getString("DateBefore");
            }
        } else {
            // No snapshot before start, so every earlier movement is summed.
            String movements = movementsQuery(userContext, stockId, start, end);
            qr = db.query(movements);
            if (db.rowCount(qr) > 0) {
                String updatedDate = "";
                // Rows arrive in ascending Date order, so after the loop updatedDate and label
                // hold the latest day that had any movement.
                while (qr.next()) {
                    openingBal += qr.getDouble("Credit");
                    openingBal -= qr.getDouble("Debit");
                    updatedDate = qr.getString("Date");
                    label = "Balance Brought Forward from " + qr.getString("Date");
                }
                // The snapshot is stored at that last movement date, which is before start, so the
                // next call takes the snapshot path.
                db.update("insert ignore into `stocks_bal` set  `StockID`= ?, `Balance`= ?,`Date`=?", stockId, openingBal, updatedDate);
                lastDate = updatedDate;
            }
            qr.close();
        }
        // The balance becomes text here and computeTotals parses it back.
        return new String[]{openingBal + "", label, lastDate};
    }

    /**
     * Returns opening balance, total credit, total debit and closing balance in that order; e.g.
     * opening 120, credits 50, debits 20 give closing 150. Through openingBalance it may also
     * write a stocks_bal snapshot.
     */
    protected double[] computeTotals(MySqlDatabase db, UserContext userContext, String stockId, String startDate, String endDate) {
        double openingBalance = 0;
        double totalCredit = 0;
        double totalDebit = 0;
        double runningBalance = 0;
        String[] openingBal = openingBalance(db, userContext, stockId, startDate, endDate);
        openingBalance += parseDoubleSafe(openingBal[0]);
        runningBalance = openingBalance;
        QueryResult qr = db.query(summaryQuery(userContext, stockId, startDate, endDate));
        // Each row is one Type's total for one day in the range, so adding every row covers all
        // movements between startDate and endDate.
        while (qr.next()) {
            totalCredit += qr.getDouble("Credit");
            totalDebit += qr.getDouble("Debit");
            runningBalance += qr.getDouble("Credit");
            runningBalance -= qr.getDouble("Debit");
        }
        qr.close();
        return new double[]{openingBalance, totalCredit, totalDebit, runningBalance};
    }
}
