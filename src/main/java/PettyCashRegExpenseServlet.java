/*
 * Records a petty-cash expense for the signed-in user. The default mode renders an entry form that
 * posts with rpMode=4. Modes 4 and 5 check input, make sure the user's pettycash account row
 * exists, and then, inside a transaction, read the current balance and last item id. An expense
 * larger than that balance is rejected; otherwise a Type 2 item is inserted with the new balance
 * and a link to the previous item, the account is updated, and an optional journal is posted
 * before commit. Any thrown message becomes the context error and is returned through appendReply.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PettyCashRegExpense", urlPatterns = { "/Fin_PettyCashRegExpense", "/Fin_PettyCashRegExpense.jsp" })
public class PettyCashRegExpenseServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
        renderPage(request, response, ctx, db);
        hasModuleAccess(request, ctx, db, "502",true);
        String scriptName=getScriptName(request);

        StringBuilder out=new StringBuilder();
        int pageMode = getIntParam(request, "rpMode");

        switch (pageMode) {
            case 1 :
            case 2 :
            case 3 :
                break;
            case 4 :
            case 5 :
                try {
                    // Both guards run before any input is read, and an exception from either skips
                    // the whole insert.
                    checkResubmission(request, db, ctx);
                    enforceEntryLimit2(db, ctx, "`pettycashitem`",translateLabel(ctx,"Petty Cash"));
                    int uid = ctx.getUserId();
                    String txDate=getZonedDateParam(request, ctx, "Date");
                    // Amount is read as an absolute value, and Currency must be given.
                    double amt = getAbsDoubleParam(request, "Amount");
                    String description = getHtmlEscapedParam(request, "Purpose");
                    String category = getHtmlEscapedParam(request, "CategoryID");
                    String subcategory = getHtmlEscapedParam(request, "SubCategoryID");
                    int acurrency = getAbsIntValue(request, "Currency");
                    if(isBlankObject(acurrency)) throw new Exception("Transaction Currency  not provided");
                    // The deduction is converted with the currency's rate. For example, 50 at a
                    // rate of 2.0 takes 100 off the balance.
                    float toGCRate=ctx.getCurrencyRateById(acurrency);
                    double ToGH= amt*toGCRate;

                    // A zero user id or an amount that is missing or not above zero stops the
                    // request with a message.
                    if (uid == 0)
                        throw new Exception(ctx.getUserLabel() + "-ID "  + " not provided");
                    if (isBlankObject(amt) || amt<=0)
                        throw new Exception(" Amount  "  + " not provided");
                    // A category needs a subcategory. With no category, both are stored as 0.
                    if (isBlank(subcategory) && isNotBlank(category))
                        throw new Exception( "Category Selected but the corresponding subcategry not selected");
                    if (isBlank(category)) {
                        subcategory="0";
                        category="0";
                    }
                    // insert ignore creates the user's account row when it is missing. This lets
                    // the select below find a row for a first-time user, and leaves an existing
                    // row untouched.
                    db.execute( "insert ignore into `pettycash` set `UserID`="+uid+"") ;

                    // The balance read, item insert and account update share one transaction until
                    // commit.
                    db.begin();

                    //check if the user has enough to go
                    double CurrentBal= 0;
                    int ltID=0;
                    QueryResult rsu = db.executeQuery( "select `CurrentBal`,`LTID` from  `pettycash` where `UserID`="+uid+"") ;
                    // The cursor is advanced once; the insert above means a row exists for this
                    // user.
                    rsu.next();
                    CurrentBal=rsu.getDouble("CurrentBal");
                    ltID=rsu.getInt("LTID");
                    // The expense is refused only when the balance is below the converted amount.
                    // A balance of 80 against 100 fails, while 100 against 100 succeeds and leaves
                    // 0.
                    if (CurrentBal<ToGH)
                        throw new Exception(" You do not have sufficient funds in your account for this expenditure");
                    //proceed with getcurrentbal insert and update

                    db.execute("insert into  `pettycashitem`  set" +
                            "   `ID` =seq_next_val('pettycashitem') " +
                            ",`UserID` ='" + uid + "'"+
                            " ,`DateTime`=UTC_TIMESTAMP()" +
                            " ,`DateTime_`=UTC_TIMESTAMP()" +
                            " ,`Date`='" + txDate + "'" +
                            " ,`LocationID` ='" + ctx.getLocationId() + "'"+
                            " ,`Type` =2" +
                            " ,`Amount`='" + amt + "'" +
                            " ,`Currency` ='" + acurrency + "'" +
                            " ,`Purpose` ='" + description + "'" +
                            " ,`CategoryID`='" + category + "'" +
                            " ,`SubCategoryID` ='" + subcategory + "'" +
                            " ,`ToGCRate` ="+toGCRate+"" +
                            " ,`LTID`='" + ltID + "'" +
                            " ,`CurrentBal`=" + (CurrentBal-ToGH)+" " );
                    // The new item id becomes the account's LTID, so the next item links back to
                    // this one. The same id goes to the journal and the activity log.
                    int tid=db.getLastSequenceInsertId();


                    //update the current balance and the ltid
                    db.execute("update `pettycash` set `LastTransDate`=UTC_TIMESTAMP()" +
                            ",`CurrentBal`=`CurrentBal`-" + ToGH + " " +
                            ",`LTID`=" + tid + " " +
                            "where `UserID`=" + uid + "") ;

                    //post journal
                    if(ctx.getSettingInt("AccrualAccounting")==1)
                        AccountBasePage.createJournal(db, ctx,tid,34,ToGH,txDate, description);

                    logSubmission(request,db,ctx); 

                    // A failed commit raises the database's last error, and the catch turns it
                    // into the context error.
                    if (!db.commit())
                        throwError(db.getLastError());

                    // The activity log and success notice come only after a commit succeeds.
                    logActivity(request, ctx, db, translate2(ctx, "Registered") + " " + translate2(ctx, "Petty-Cash") + " " + translate2(ctx, "Expense") + " " + translate2(ctx, "with") + " ID:" + tid);
                    ctx.setNotice("Petty-Cash Expense of  '" + ctx.getCurrencyEntityById(acurrency) + " "+amt+"'  registered") ;
                } catch (SQLException e) {
                    // SQL errors are logged together with the last query that ran.
                    logSqlError(db.getLastQuery(),e, ctx, getServletName() );
                } catch (Exception e) {
                    ctx.setError(e.getMessage());
                }
                // The reply is built from whatever notice or error the context now holds.
                appendReply(out, ctx, null);

                break;
            default:
                // The form posts with rpMode 4, which runs the registration branch.
                writeDataEntryForm(out, ctx, scriptName, new String[]{"rpMode", "4"});
                renderDateDropdown(out, ctx, "Date", "", "","Date of Expenditure", true);
                appendCurrencyPicker(out, ctx, scriptName);
                appendToGcRate(out, ctx, scriptName);
                writeDatalistFormGroup(out,ctx,"Amount","", ctx.getCurrencyHtmlEntity(), translateLabel(ctx,"Amount"),true, scriptName, new String[]{"id",scriptName + "Amount"});

                writeFundPicker(out, ctx, db, scriptName);
                renderTextArea(out, ctx, "Purpose","",translateLabel(ctx,"Purpose"),null,true, new String[]{"maxlength","100","rows","3"});
                writeDefaultFormControls(out, ctx, scriptName);

                break;


        }
        renderResponse(request, response, db, ctx, translateLabel(ctx,"Register My Petty Cash Expenditure"), out, pageMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_PettyCashRegExpense";
    }


}
