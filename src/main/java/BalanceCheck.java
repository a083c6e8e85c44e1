/*
 * Decides whether a user of client 8 or 188 may go on with sales by checking that last week's
 * cash, Monday to Sunday in UTC dates, was fully spent or banked. The first call runs the queries
 * and stores the outcome in the user's settings as the PreviousBalancesClosed and
 * DailyBalanceChekked flags. Later calls only read the stored flag. Other clients and user id 1
 * always pass.
 */
import javax.servlet.http.HttpServletRequest;

public class BalanceCheck {

    public static boolean checkPreviousBalancesClosed(HttpServletRequest request, StringBuilder out, MySqlDatabase db, UserContext userContext) {

        switch (userContext.getClientId()) {
            case 8:
            case 188:
                if (userContext.getUserId() == 1)
                    return true;

                // The queries run only while this flag is 0. It is set to 1 below, so the stored
                // result is reused afterwards.
                if (userContext.getSettingInt("DailyBalanceChekked") == 0) {
                    String prevMonday = "";
                    String prevSunday = "";
                    QueryResult rs = db.query("SELECT DAYOFWEEK(UTC_DATE()) as `Data` , date_sub(UTC_DATE(),interval 1 day) as `Data2`");
                    rs.next();
                    // DAYOFWEEK gives 1 for Sunday through 7 for Saturday, so 2 means Monday, and
                    // then yesterday is already the previous Sunday.
                    int curWeekDay = (rs).getInt("Data");
                    prevSunday = rs.getString("Data2"); //yesterday, used when today is monday

                    if (curWeekDay != 2) {
                        // On Thursday (5) it subtracts 4 days to reach last Sunday. On Sunday (1)
                        // it subtracts 7, so today is skipped and only a completed week is
                        // checked.
                        rs = db.query("SELECT DATE_SUB(UTC_DATE(), INTERVAL " + (curWeekDay == 1 ? 7 : curWeekDay - 1) + " DAY) as `Data`");
                        rs.next();
                        prevSunday = rs.getString("Data");
                    }//end if not monday

                    //now lets pick the actual monday..
                    rs = db.query("SELECT DATE_SUB('" + prevSunday + "', INTERVAL 6 DAY) as `Data`");
                    rs.next();
                    prevMonday = rs.getString("Data");

                    //now we get everything from this monday and this sunday
                    String filterDate = " and `DateTime` BETWEEN '" + prevMonday + "' and '" + prevSunday + "'";
                    // Banked cash is dated by DateDeposited rather than DateTime, so it needs its
                    // own filter. BETWEEN includes both end dates.
                    String filterDate2 = " and `DateDeposited` BETWEEN '" + prevMonday + "' and '" + prevSunday + "'";

                    // Each union branch sums one table and puts 0 in the other two columns, and
                    // the outer query adds the branches into a single row. Only this user's cash
                    // receipts (payment mode 0), approved expenses and approved deposits from fund
                    // 0 count. ifnull turns a week with no rows into 0.
                    rs = db.query("\t\t\t select "
                            + "\t\t\tifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`"
                            + "\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ),0) as `TotalExpenses` "
                            + "\t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`"
                            + "\t from (     SELECT "
                            + "\t\t\tifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\tFROM `receipts`"
                            + "\t\t\twhere `PaymentMode`='0' " + filterDate + "" + " and `UserID`=" + userContext.getUserId() + ""
                            + "\t\t\tunion SELECT "
                            + "\t\t\t0 AS `TotalCashReceived`"
                            + "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalExpenses`"
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\tFROM `expensies`"
                            + "\t\t\twhere `Approved`=1 and `FundFrom`=0 " + filterDate + "" + " and `UserID`=" + userContext.getUserId() + ""
                            + "\t\t\tunion SELECT\t"
                            + "\t\t\t\t\t"
                            + "\t\t\t0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalExpenses`"
                            + "\t\t\t, ifnull(sum( `Amount` ),0) as `TotalBankedCash`"
                            + "\t\t\tFROM `bankedcash`"
                            + "\t\t\twhere `Approved`=1 and `FundSource`=0  " + filterDate2 + "" + " and `UserID`=" + userContext.getUserId() + ""
                            + "\t\t\t) as `Data` \t  ");

                    rs.next();

                    // If 500 was received, 200 spent and 250 banked, 50 is left, so sales are
                    // blocked. A result of zero or below counts as closed.
                    if (rs.getDouble("TotalCashReceived") - rs.getDouble("TotalExpenses") - rs.getDouble("TotalBankedCash") > 0) {
                        userContext.setSetting("PreviousBalancesClosed", 0);
                        userContext.setSetting("SpecialException", "You have not balanced/closed your account for last week. You are not allowed to proceed with sales.");
                    } else {
                        userContext.setSetting("PreviousBalancesClosed", 1);
                    }

                    userContext.setSetting("DailyBalanceChekked", 1);
                } //End if DailyBalanceChekked==0

                // Calls after the first return the stored flag and do not query again.
                return userContext.getSettingInt("PreviousBalancesClosed") == 1;
            default:
                return true;
        }//end switch
    }
}
