/*
 * Builds an account ledger report. With no account chosen, it lists every account with its opening
 * balance, period debits and credits, and closing balance. With one account chosen, it lists that
 * account's journal entries in date order with a running balance, followed by a totals panel. The
 * rpMode parameter picks the output: 1 renders HTML tables, 2 writes XML inside a data element,
 * and any other value shows a date-range and account-picker form. Balances at the period edges
 * come from the latest account_bal snapshot, while period movements are summed or walked from
 * account_entries joined to account_journal. All output goes into one StringBuilder that is handed
 * to renderResponse at the end.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this servlet, so requests to either reach the same
 * handler.
 */
@WebServlet(name = "Account_Ledger", urlPatterns = {"/Account_Ledger", "/Account_Ledger.jsp"})
public class AccountLedgerServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user)  {
        // Page setup and the module access check run before any query, for every rpMode value.
        renderPage(request, response, user, db);
        hasModuleAccess(request, user,db, "514",true);

        String scriptname = getScriptName(request);
        StringBuilder content = new StringBuilder();

        // rpMode 1 gives HTML and 2 gives XML, 3 shares the report branch, 4 and 5 add nothing,
        // and any other value shows the search form.
        int currentAction = getIntParam(request, "rpMode");
        switch (currentAction) {          
            case 1:
            case 2:
            // Mode 3 enters the report branch, but every append below tests for 1 or 2, so it runs
            // the queries without adding rows.
            case 3:
            {
                // The date bounds are strings placed into the SQL as quoted literals, and BETWEEN
                // makes the period inclusive at both ends.
                String startdate = getStartDateFilter(request, user);
                String stopdate = getStopDateFilter(request, user);
                int AccountID=  getAbsIntParam( request, "AccountID");
                // An AccountID of 0 selects the all-accounts summary; any other value selects the
                // detailed ledger for that one account.
                if( AccountID==0){
                         // The join to accounttypes keeps only accounts whose AccountType matches
                         // a type row, and each joined row yields one summary line.
                         QueryResult accountsRS = db.query(" select * from `accounts`,`accounttypes` where `accounts`.`AccountType`=`accounttypes`.`TypeID`");

                        if(currentAction==1) appendString(content,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                + "<thead><tr><th st=\"1\">ID</th><th st=\"0\">" + translateLabel(user, "Code") + "</th>"
                                + "<th st=\"0\">" + translateLabel(user, "Name") + "</th>"
                                + "<th st=\"0\">" + translateLabel(user, "Opening Balance") + "</th>"
                                + "<th st=\"0\">" + translateLabel(user, "Debit") + "</th>"
                                + "<th st=\"0\">" + translateLabel(user, "Credit") + "</th>"
                                + "<th st=\"2\">" + translateLabel(user, "Balance") + "</th>"
                                + "</tr>"
                                + "</thead>"
                                + "<tbody>"                            
                                );                             
                        // In XML mode the summary writes only the opening and closing data tags;
                        // per-account rows are appended for mode 1 only.
                        if (currentAction == 2 ) appendString(content, "<data>");
                                while (accountsRS.next()) {
                                       
                                        // Every figure restarts at zero for each account, so an
                                        // account with no snapshot or no entries shows zeros
                                        // rather than the previous account's values.
                                        double openingBalance =0;
                                        double debitsTotal =0;
                                        double creditsTotal=0;
                                        double balance=0;       
                                        // The opening balance is the most recent snapshot dated
                                        // strictly before the start date. For example, snapshots
                                        // on the 5th and the 20th with a start on the 15th give
                                        // the Balance from the 5th.
                                        QueryResult b_rs = db.query("select  `Balance` from `account_bal` where `AccountID`= " + accountsRS.getString("ID") + " and `Date`<'" + startdate + "' order by `Date` desc limit 1");
                                        if (b_rs.getRowCount() > 0) {
                                            b_rs.next();
                                            openingBalance =b_rs.getDouble("Balance");
                                        } 
                                        b_rs.close();
                                        // The closing balance uses the same lookup with <=
                                        // stopdate, so a snapshot dated exactly on the stop date
                                        // counts. It is read directly rather than computed as
                                        // opening plus movements, so the two can disagree when
                                        // snapshots are missing.
                                        QueryResult bb_rs = db.query("select  `Balance` from `account_bal` where `AccountID`= " + accountsRS.getString("ID") + " and `Date`<='" + stopdate + "' order by `Date` desc limit 1");
                                        if (bb_rs.getRowCount() > 0) {
                                            bb_rs.next();
                                            balance =bb_rs.getDouble("Balance");
                                        } 
                                        bb_rs.close();
                                        String tablename ="account_entries";
                                        // Sums Amount for this account's entries whose journal
                                        // ValueDate falls in the period; grouping by CType yields
                                        // at most one row per CType value.
                                        String SQL= " select sum(`Amount`) as `Value`,`CType` from `"+tablename+"`,`account_journal` where `"+tablename+"`.`JournalID`=`account_journal`.`ID` "
                                                    + "and `AccountID`= " + accountsRS.getString("ID") + " and `ValueDate` BETWEEN '" + startdate+"'  and '"+stopdate+"' ";

                                        QueryResult acct_rs = db.query(SQL + " group by `CType`");                               

                                        while (acct_rs.next()) {
                                            // CType 0 sets the debit total and any other CType
                                            // sets the credit total; with several non-zero CType
                                            // groups, the last one read replaces creditsTotal.
                                            if (acct_rs.getInt("CType")==0) {
                                                debitsTotal = acct_rs.getDouble("Value");
                                            } else {
                                                creditsTotal = acct_rs.getDouble("Value");
                                            }
                                        }
                                        acct_rs.close();
                                        
                                        // Every money cell is prefixed with the user's currency
                                        // entity.
                                        if (currentAction == 1) appendString(content, "<tr><td>" + accountsRS.getString("ID") + "</td>"
                                                + "<td>" + accountsRS.getString("Code") + "</td>"
                                                + "<td>" + accountsRS.getString("Name") + "</td>"
                                                +"<td>"+formatDoubleWithPrefix(openingBalance,user.getCurrencyHtmlEntity())+"</td>"
                                                + "<td>" + formatDoubleWithPrefix(debitsTotal,user.getCurrencyHtmlEntity()) + "</td>"
                                                + "<td>" + formatDoubleWithPrefix(creditsTotal,user.getCurrencyHtmlEntity()) + "</td>"                                                
                                                +"<td>"+formatDoubleWithPrefix(balance,user.getCurrencyHtmlEntity())+"</td>"
                                                + "</tr>");
                                    
                                }
                        if (currentAction == 1) appendString(content, "</tbody></table></div>");
                        if (currentAction == 2) appendString(content, "</data>");
                        accountsRS.close();
                  }else{ 
                         // Re-reads the chosen account with its type so the summary panel can show
                         // ID, TypeName, Code and Name; when nothing matches, control falls to the
                         // not-found reply.
                         QueryResult accountRS = db.query(" select * from `accounts`,`accounttypes` where `accounts`.`AccountType`=`accounttypes`.`TypeID` and `ID`='"+AccountID+"'");
                        if(accountRS.next()){
                            double openingBalance = 0;
                            //get the openning balance of the account:
                            String balBroughtF = "";
                            String tablename="account_entries";
                            // Entries are ordered by ValueDate and then JournalID, which fixes the
                            // order in which the running balance accumulates; entries on the same
                            // date follow journal ID order.
                            String SQL= " select `"+tablename+"`.*,`ValueDate`,`Description` from `"+tablename+"`,`account_journal` where `"+tablename+"`.`JournalID`=`account_journal`.`ID` "
                                       + "and `AccountID`= '" + AccountID + "' and `ValueDate` BETWEEN '" + startdate +"' "
                                       + " and '"+stopdate+"' order by `ValueDate` asc, `JournalID` asc";
                            QueryResult acct_rs = db.query(SQL );   
                            // sn numbers the entry rows from 1 and ends as the transaction count;
                            // the brought-forward row is written while sn is still 0.
                            int sn = 0, I = 0;
                            double totalDebits = 0;
                            double totalCredits = 0;
                            // balance holds the running balance and is seeded from the opening
                            // balance before the first entry.
                            double balance =0;
                            
                            if(currentAction==1) appendString(content,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>" 
                                + "<th st=\"3\">" + translateLabel(user, "Date") + "</th>" 
                                + "<th st=\"0\">" + translateLabel(user, "Ref No") + "</th>"
                                + "<th st=\"0\">" + translateLabel(user, "Description") + "</th>"
                                + "<th st=\"2\">" + translateLabel(user, "Debit") + "</th>"
                                + "<th st=\"2\">" + translateLabel(user, "Credit") + "</th>"                                                
                                + "<th st=\"2\">" + translateLabel(user, "Balance") + "</th>"            
                                + "</tr>"
                                + "</thead>"
                                + "<tbody>") ;
                            if (currentAction == 2) {
                                appendString(content, "<data>");
                            }
                            //add opening balance with the narration 'BalBroughtForward'
                            QueryResult b_rs = db.query("select  * from `account_bal` where `AccountID`= " + AccountID + " and `Date`<'" + startdate + "' order by `Date` desc limit 1");
                            if (b_rs.getRowCount() > 0) {
                               b_rs.next();
                               openingBalance = b_rs.getDouble("Balance");
                               // The label carries the snapshot's own date, which can be well
                               // before the start date.
                               balBroughtF = "Balance Brought Forward from " + b_rs.getString("Date");
                            } 
                            b_rs.close();
                            balance = openingBalance;
                            // The brought-forward row fills only the second cell, with the label,
                            // and the last cell, with the opening balance.
                            if(currentAction==1)  appendString(content,("<tr><td></td>"
                                    + "<td>" + balBroughtF + "</td>"
                                    + "\t          <td></td>"
                                    + "\t\t  <td></td> \n"
                                    + "<td></td> \n"
                                    + "<td>"+formatDoubleWithPrefix(openingBalance,user.getCurrencyHtmlEntity()) + "</td>   "
                                    + "</tr>"));
                            if (currentAction == 2) {
                                    // The XML brought-forward record uses SN 0 and leaves the
                                    // date, reference, debit and credit empty.
                                    appendString(content, "<Result SN=\"" + sn + "\" "
                                        + "Date=\"\" \n"
                                        + "Description=\"" + balBroughtF + "\" "
                                        + "RefNo=\"\" \n"
                                        + "Debit=\"\" \n"
                                        + "Credit=\"\"\n"
                                        + "Currency=\" " + user.getCurrencyHtmlEntity() + "\" "
                                        + "Balance=\"" + formatNumber(openingBalance, 2) + "\" "
                                        + "/>\t");
                            }
                            while (acct_rs.next()) {                                   
                                     
                                    if(I==1){
                                        I=0;                                        
                                    }else{
                                        I=1;
                                    }                                        
                                    sn++;
                                    double amntDR = 0, amntCR = 0;
                                    // CType decides only which column and total an amount goes
                                    // into, while Mode sets the direction of the running balance:
                                    // 0 subtracts and any other value adds. For example, an
                                    // opening of 100, then a debit of 30 with Mode 1, gives 130; a
                                    // credit of 20 with Mode 0 then gives 110.
                                    if (acct_rs.getInt("CType") == 0) {//it is a debit entry                              
                                            amntDR = acct_rs.getDouble("Amount");
                                            totalDebits +=amntDR; 
                                            if(acct_rs.getInt("Mode")==0){
                                                balance -= amntDR;
                                            }else{
                                                balance += amntDR;
                                            }
                                    } else {//it is a credit entry
                                        amntCR = acct_rs.getDouble("Amount");
                                        totalCredits +=amntCR;
                                        if(acct_rs.getInt("Mode")==0){
                                                balance -= amntCR;
                                            }else{
                                                balance += amntCR;
                                            }
                                    }
                                    // Each HTML row shows the balance after its own entry is
                                    // applied, and the Ref No column shows JournalID.
                                    if(currentAction==1)  appendString(content,("<tr><td>" + acct_rs.getString("ValueDate") + "</td>"
                                                + "<td>" + acct_rs.getString("JournalID") + "</td>"
                                                + "<td>" + acct_rs.getString("Description") + "</td>"
                                                + "\t\t  <td>" + formatDoubleWithPrefix(amntDR, user.getCurrencyHtmlEntity()) + "</td> \n"
                                                + "<td>" + formatDoubleWithPrefix(amntCR, user.getCurrencyHtmlEntity()) + "</td> \n"  
                                                + "<td>" + formatDoubleWithPrefix(balance, user.getCurrencyHtmlEntity()) + "</td>   "
                                                + "</tr>"));
                                    if (currentAction == 2) {
                                        // The XML record takes RefNo from the entry's RefNo column
                                        // and passes Description through escapeHtmlEntities.
                                        appendString(content, "<Result SN=\"" + sn + "\" "
                                                + "Date=\"" + acct_rs.getString("ValueDate") + "\" "
                                                + "Description=\"" + escapeHtmlEntities(acct_rs.getString("Description")) + "\" "
                                                + "RefNo=\"" + acct_rs.getString("RefNo") + "\" "
                                                + "Debit=\"" + formatNumber(amntDR, 2) + "\" "
                                                + "Credit=\"" + formatNumber(amntCR, 2) + "\" "
                                                + "Currency=\" " + user.getCurrencyHtmlEntity() + "\" "
                                                + "Balance=\"" + formatNumber(balance, 2) + "\" "
                                                + "/>\t");
                                      
                                    }
                            }//end loop
                            // The summary panel follows the entries table: account identity in the
                            // left column and period figures in the right.
                            if(currentAction==1)  {
                                appendString(content, "</tbody></table></div>");
                                appendString(content,("<div class=\"col-sm-6\" > "
                                        + "         <table class=\"table table-condensed table-striped table-hover\" >" 
                                        + "<tr>" 
                                        + "<td>" + translateLabel(user, "Account") + "-ID" + ":</td>" 
                                        + "<td>" + accountRS.getString("ID") + "</td>"
                                        +"</tr>"
                                        + "<tr>"
                                        + "<td>" + translateLabel(user, "Type") + " :</td>"
                                        + "<td>" + accountRS.getString("TypeName") + "</td>"
                                        +"</tr>" 
                                        + "<tr>"    
                                        + "<td>" + translateLabel(user, "Code") + " :</td>"
                                        + "<td>" + accountRS.getString("Code") + "</td>"
                                        +"</tr>"
                                        + "<tr>"  
                                        + "<td>" + translateLabel(user, "Name") + ":</td>"
                                        + "<td>" + accountRS.getString("Name") + "</td>"
                                        +"</tr>"
                                        + "</table>"                                            
                                        +"</div>"   
                                        + "<div class=\"col-sm-6\" > "                                          
                                        + "         <table class=\"table table-condensed table-striped table-hover\" >"
                                        + "<tr>"
                                        + "<td    >" + translateLabel(user, "Duration of time") + ":</td>"
                                        + "<td class=\"bold\" >" + startdate + "  TO  " + stopdate + "</td>"
                                        +"</tr>"  
                                        +((openingBalance!=0)?
                                                   "             <tr><td>" + translateLabel(user, "Balance Brought Forward") + ":</td>"
                                                    + "<td class=\"bold\" >" + formatDoubleWithPrefix(openingBalance, user.getCurrencyHtmlEntity()) + "</td>"
                                                    +"</tr>": ""
                                         )
                                        +"<tr>"
                                        + "<td    >" + translateLabel(user, "Total Transactions") + ":</td>"
                                        + "<td class=\"bold\" >" + formatDouble(sn) + "</td>"
                                        +"</tr>"
                                        +"<tr>"
                                        + "<td>" + translateLabel(user, "Total Debit") + ":</td>"
                                        + "<td class=\"bold\" >" +formatDoubleWithPrefix(totalDebits, user.getCurrencyHtmlEntity()) + "</td>"
                                        +"</tr>"    
                                        +"<tr>"
                                        + "<td>" + translateLabel(user, "Total Credit") + ":</td>"
                                        + "<td class=\"bold\" >" +formatDoubleWithPrefix(totalCredits, user.getCurrencyHtmlEntity()) + "</td>"
                                        +"</tr>"  
                                        +"<tr>"
                                        + "<td>" + translateLabel(user, "Balance Carried Down") + ":</td>"
                                        + "<td class=\"bold\" >" + formatDoubleWithPrefix(balance, user.getCurrencyHtmlEntity()) + "</td>"
                                        + "</tr>"                                                
                                        + "</table>")                                    
                                        +"</div>");                           
                            }//endif currentAction==1
                            // The XML totals carry the same figures as the HTML panel, include the
                            // brought-forward value even when it is 0, and close the data element
                            // opened above.
                            if (currentAction == 2) {
                                     appendString(content, "<Totals \n \t\tbaalancebroughtforward=\"" + formatNumber(openingBalance, 2) + "\" "
                                            + " \t\tTotalTransactions=\"" +formatDouble(sn) + "\" "
                                            + "      TotalDebit=\"" + formatNumber(totalDebits, 2) + "\" "
                                            + "      TotalCredit=\"" + formatNumber(totalCredits, 2) + "\" "
                                            + "      BalanceC_O=\"" + formatNumber(balance, 2) + "\" "
                                            + "      Currency=\"" + user.getCurrencyHtmlEntity() + "\" "                                                
                                            + "     \n"
                                            + " />" 
                                            + "</data>");
                                }
                                acct_rs.close();
                                accountRS.close();
                        }else{
                            // Without a matching account, an error is set and the method returns
                            // here, skipping the renderResponse call at the end.
                            user.setError("Account record not found");
                            appendReply(content, user, null);
                            return;
                        }                   
                   }                                                 
                break; 
            }
            // Modes 4 and 5 add no content and go straight to renderResponse.
            case 4:    
            case 5:   
                break;
            default:
                    // An ID parameter prefills the picker with that account and its Desc label;
                    // without it, both stay empty.
                    writeSearchBox(content, user, scriptname, new String[] {});
                    String AccountID = "",Desc = "";                            
                    if (isNotNullString(getParamString(request, "ID"))) {
                        AccountID = getParamString(request, "ID");
                        Desc = getParamString(request, "Desc");
                    }
                    renderBlankDateRange(content, user);                                        
                    appendString(content, "<div class=\"callout callout-info\"><p>"+translateLabel(user, "To view  for a specific account, you can specify the account below")+"</p>" 
                                      +  "</div>");   
                    // Changing the picked account empties the data target element, so results
                    // fetched for the previous account are cleared.
                    renderPopupPicker(content, user, "accountpicker", "AccountID", AccountID, translateLabel(user, "Accont") + "-ID",
                            new String[]{Desc,"onchangecallback", "$('#"+scriptname+"datatarget').empty();"});
                    writeChartDataTargets(content, user, scriptname,  translateLabel(user, "Get Ledger"));           
 
                    break;
        }
        // The title joins the fixed prefix and the translated Ledger label with no separator
        // between them.
        renderResponse(request, response, db, user, "General Accounts" + translateLabel(user, "Ledger"), content,currentAction);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Account_Ledger";
    }
}
