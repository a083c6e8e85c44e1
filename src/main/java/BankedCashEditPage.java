/*
 * Edits a bank lodgment in two steps. The default branch loads the record, filtered by RegBy as
 * the current user and by Editable. It then renders a form that posts with rpMode 5 and carries
 * the stored date, location, fund source, currency and old amount as hidden fields. Modes 4 and 5
 * validate the submitted values, reload the record, and inside one transaction rewrite the row,
 * update the journal for fund source 0, and pass the amount difference through shiftChain.
 * shiftChain applies that difference to the account and to the entries above the row in its chain.
 * Approved records are editable only when the auto-approval setting is 1.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankedCashEdit", urlPatterns = { "/Fin_BankedCashEdit", "/Fin_BankedCashEdit.jsp"})
public class BankedCashEditPage  extends BaseServlet {	
        @Override
        public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uc) {
            renderPage(request, response, uc,db); 
            // Access to module 8 is checked before any mode runs.
            hasModuleAccess(request, uc, db, "8",true);
            String scriptName = getScriptName(request);
            StringBuilder sb = new StringBuilder();
            int rpMode = getIntParam(request,"rpMode");
                switch (rpMode) {
                    case 1:
                    case 2:
                    case 3:
                            break;
                    case 4:
                    case 5:{
                            try{
                                    loadConfiguration(request,db,uc);
                                    // The record ID arrives as BID, the name of the read-only
                                    // field the form renders.
                                    int ID = getAbsIntValue(request,"BID");
                                    String dateDeposited= getZonedDateParam(request,uc,"DateDeposited");
                                    String dateDepositedold = getZonedDateParam(request,uc,"DateDepositedOld");
                                    int oldloc = getAbsIntValue(request,"LocationID");
                                    // Users without access id 76 get no date dropdown, so the date
                                    // falls back to the hidden DateDepositedOld value and cannot
                                    // change.
                                    if(!uc.hasAccessId(76))dateDeposited = dateDepositedold;
                                    String RefNo= getHtmlEscapedParam(request,"RefNo");
                                    String BankBranch = getHtmlEscapedParam(request,"BankBranch");
                                    // Currency and fund source come from hidden fields the form
                                    // wrote from the stored row. They are not reread from the
                                    // database on save.
                                    int BankCurrency = getAbsIntValue(request,"BankCurrency");
                                    double Amount = getAbsDoubleParam(request,"Amount");
                                    String Depositor = getHtmlEscapedParam(request,"Depositor");
                                    String Notes = getHtmlEscapedParam(request,"Notes");
                                    int FundSource = getAbsIntValue(request,"FundSource");				
                                    String BankAccID = getAbsIntValue(request,"BankAccID")+"";	

                                    // This first difference uses the client's AmountOld. It is
                                    // recomputed from the stored amount further down.
                                    double amtDiff  =  Amount- getAbsDoubleParam(request,"AmountOld");

                                    // Zero is rejected here, so a saved edit never sets the amount
                                    // to 0.
                                    if(isBlankObject(Amount) || Amount<=0 ){
                                            throw new Exception(translateLabel(uc,"Amount")+" "+translateLabel(uc,"not provided")+"");
                                    }
                                    if(isBlankObject(ID) ){
                                            throw new Exception(translateLabel(uc,"ID")+" "+translateLabel(uc,"not provided")+"");
                                    }
                                    if(isBlank(RefNo)){
                                            throw new Exception(translateLabel(uc,"Transaction")+" "+translateLabel(uc,"Reference")+" "+translateLabel(uc,"Number")+" "+translateLabel(uc,"not provided")+"");
                                    }
                                    if(isBlank(Depositor)){
                                            throw new Exception(translateLabel(uc,"Depositor")+" "+translateLabel(uc,"not provided")+"");
                                    }
                                    // A deposit date later than the current UTC date is rejected.
                                    if(DateRangeBuilder.isBefore(getUtcDateString(),dateDeposited)){
                                            throw new Exception(translateLabel(uc,"Specified date is in the future"));
                                    }

                                    Map<String,String>  f = new HashMap<>();
                                    f.put("ID", ID+"");
                                    // RegBy is the current user, which matches the error message
                                    // below about only the registering user being able to edit.
                                    f.put("RegBy", uc.getUserId()+"");
                                    f.put("Editable", "1");
                                    String sql = "SELECT "+ SqlQueries.bankedCashQuery(uc.getSettingTextOrZero("BankTransRevertionLimit"), f);
                                    
                                    // Any setting value other than 1 counts as not auto-approved.
                                    int autoapproved=(uc.getSettingInt("BankLodgementAutoApproved")==1)?1:0;
                                    
                                    QueryResult qr = db.query(sql);
                                    qr.next();
                                    // Without auto-approval, only rows with Approved equal to 0
                                    // pass; with it, the approval state is not checked. For
                                    // example, setting 0 and Approved 1 gives the error.
                                    if(isNullObject(qr.getString("ID")) || (!(autoapproved==1) && qr.getInt("Approved")!=0)){
                                            uc.setError(translateLabel(uc,"Bank Lodgment")+" "+translateLabel(uc,"Item")+" "+translateLabel(uc,"not found")+" "+translateLabel(uc,"or")+" "+translateLabel(uc,"Can only be edited by the")+" "+translateLabel(uc,uc.getUserLabel())+" "+translateLabel(uc,"that registered it"));
                                            appendMessages(sb, uc);
                                            qr.close();
                                            finishResponse(response,  sb);
                                    }
                                    // The stored account and amount replace the submitted ones, so
                                    // the chain shift uses the row's real account and the
                                    // difference from what is saved. Example: stored 500 and
                                    // submitted 650 give an amtDiff of 150.
                                    BankAccID = qr.getInt("BankAccID")+"";
                                    amtDiff = Amount - qr.getDouble("Amount");
                                    // The row update, journal update, chain shift and submission
                                    // log all run between this begin and the commit below.
                                    db.begin();	

                                    // The row's own running balance moves by amtDiff here, because
                                    // shiftChain stops at the entry above this row and never
                                    // updates the row itself.
                                    db.execute("update"
                                            + " `bankedcash` "
                                            + " set"
                                            + "\t`DateDeposited`='"+
                                            dateDeposited
                                            + "' ,"
                                            + "\t`Depositor`='"+
                                            Depositor
                                            + "' ,"
                                            + "\t`Amount`='"+
                                            Amount
                                            + "' ,"
                                            + "\t`BCurrentBal`=`BCurrentBal`+("+
                                            (amtDiff)
                                            + ") ,"
                                            + "\t`RefNo`='"+
                                            RefNo
                                            + "'  ,"
                                            + "\t`BankBranch`='"+
                                            BankBranch
                                            + "' ,"
                                            + "\t`Notes`='"+
                                            Notes
                                            + "'"
                                            + " where `ID`="+ID);

                                    // The journal receives the amount converted by the currency
                                    // rate. For example, 650 at rate 2.0 is posted as 1300. Only
                                    // fund source 0 has a journal entry to update.
                                    float rate =uc.getCurrencyRateById(BankCurrency);						
                                    if(FundSource==0){
                                            AccountBasePage.updateJournal(db, uc,  ID, 7, 
                                                            (Amount*rate), dateDeposited);
                                    }  

                                    // Type 5 marks a lodgment. An amtDiff of 0 leaves the account
                                    // and the chain untouched.
                                    shiftChain(db, uc, BankAccID, ID, 5, amtDiff);
                                    logSubmission(request,db,uc);
                                    // When commit returns false, the database's last error goes to
                                    // throwError. The activity log, notification type 16 and the
                                    // notice follow the commit call.
                                    if(!db.commit()){
                                            throwError(db.getLastError());
                                    }   
                                    logActivity(request, uc, db, translate2(uc,"Edited")+" "+translate2(uc,"Bank Lodgment")+" "+translate2(uc,"with")+" ID:"+ID);
                                    notifyUsers(uc, db, 16, translate2(uc,"Edited")+" "+translate2(uc,"Bank Lodgment")+" "+translate2(uc,"with")+" ID:"+ID+" Amount"+Amount+" "+Depositor+" "+Notes);
                                    uc.setNotice(translateLabel(uc,"Bank Lodgment")+" "+translateLabel(uc,"with")+" ID: "+ID+" "+translateLabel(uc,"updated"));

                            } catch(SQLException e){
                                    // SQL errors are logged with the last query. Validation
                                    // messages and other exceptions become the error shown to the
                                    // user.
                                    logSqlError(db.getLastQuery(), e,uc,getServletName());
                            } catch(Exception ex){
                                    uc.setError(ex.getMessage());
                            }
                            // The reply is built from whichever error or notice was set above.
                            appendReply(sb, uc, null);
                            break;
                    }
                    default:{
                            // The ID is read as a sanitized string and put into the filter map as
                            // it is.
                            String _ID = getSanitizedParam(request,"ID");
                            Map<String,String>  f = new HashMap<>();
                            f.put("ID", _ID+"");
                            f.put("RegBy", uc.getUserId()+"");
                            f.put("Editable", "1");
                            String sql = "SELECT "+ SqlQueries.bankedCashQuery(uc.getSettingTextOrZero("BankTransRevertionLimit"), f);                            
                            int autoapproved=(uc.getSettingInt("BankLodgementAutoApproved")==1)?1:0; 
                            QueryResult qr = db.query(sql);
                            qr.next();
                            // This is the same not-found and approval check as the save branch, so
                            // the form and the save accept the same records.
                            if(isNullObject(qr.getString("ID")) || (!(autoapproved==1) && qr.getInt("Approved")!=0)){
                                    uc.setError(translateLabel(uc,"Bank Lodgment")+" "+translateLabel(uc,"Item")+" "+translateLabel(uc,"not found")+" "+translateLabel(uc,"or")+" "+translateLabel(uc,"Can only be edited by the")+" "+translateLabel(uc,uc.getUserLabel())+" "+translateLabel(uc,"that registered it"));
                                    appendMessages(sb, uc);
                                    qr.close();
                                    finishResponse(response,  sb);
                            }				

                            // The form submits with rpMode 5, which the save branch handles.
                            writeDataEntryForm(sb, uc, scriptName, new String[]{"rpMode", "5"});
                            // The read-only ID field is named BID, which is the name the save
                            // branch reads the record ID from.
                            renderReadonlyInput(sb, uc, "BID", qr.getString("ID"), "ID", scriptName+"_ID");	

                            // The dropdown appears only with access id 76. Its value is the stored
                            // deposit date converted to the user's time-zone offset together with
                            // the stored time.
                            if(uc.hasAccessId(76))
                                renderDateDropdown(sb,uc, "DateDeposited",convertDateFromZone(uc.timeZoneOffset,qr.getString("DateDeposited"),qr.getString("DateTime_")),formatTimeWithPattern(uc.timeZoneOffset,qr.getString("DateTime_")),translateLabel(uc,"Date Deposited"), true);

                            // DateDepositedOld holds the same converted date, so a user without
                            // the dropdown resubmits it unchanged. LocationID and FundSource
                            // travel as hidden fields.
                            appendString(sb, new StringBuilder().append("<input type=\"hidden\" name=\"DateDepositedOld\" value=\"")
                                .append(convertDateFromZone(uc.timeZoneOffset,qr.getString("DateDeposited"),qr.getString("DateTime_")))
                                .append("\" />")
                                .append("<input type=\"hidden\" name=\"LocationID\" value=\"")
                                .append(qr.getString("LocationID"))
                                .append("\" />")
                                .append("<input type=\"hidden\" name=\"FundSource\" value=\"")
                                .append(qr.getString("FundSource"))
                                .append("\" />").toString());

                            renderReadonlyInput(sb, uc, "BankAccID", qr.getString("BankAccID"), translateLabel(uc,"Bank Account")+" ID", scriptName+"_ID");

                            renderTextInput(sb, uc, "BankBranch", qr.getString("BankBranch"), translateLabel(uc,"Bank Branch"));
                            renderTextInput(sb, uc, "RefNo", qr.getString("RefNo"), translateLabel(uc,"Ref No")+"("+translateLabel(uc,"Teller No")+")", scriptName+"RefNo");

                            // BankCurrency keeps the record's currency for the rate lookup on
                            // save. AmountOld carries the stored amount.
                            appendString(sb, new StringBuilder().append("<input type=\"hidden\" name=\"BankCurrency\" value=\"")
                                .append(qr.getInt("Currency")).append("\" />")
                                .append("<input type=\"hidden\" name=\"AmountOld\" value=\"")
                                .append(qr.getDouble("Amount")).append("\" />").toString());

                            // The amount field is prefilled with the stored amount and shown with
                            // the currency prefix.
                            writeDatalistFormGroup(sb, uc, "Amount", qr.getDouble("Amount")+"", uc.getCurrencyEntityById(qr.getInt("Currency")),translateLabel(uc,"Amount"), true, scriptName,new String[]{"id",scriptName+"Amount"});

                            renderRequiredTextInput(sb, uc, "Depositor", qr.getString("Depositor"), translateLabel(uc,"Depositor"));

                            // Notes are limited to 500 characters in a two-row text area.
                            renderTextArea(sb, uc, "Notes", qr.getString("Notes"), translateLabel(uc,"Notes"),null,false,new String[]{"maxlength","500","rows","2"});

                            writeDefaultFormControls(sb, uc, scriptName);
                            qr.close();					
                            break;
                    }
                } 
                renderResponse(request, response, db, uc, translateLabel(uc,"Edit")+" "+translateLabel(uc,"Bank Lodgment"), sb, rpMode);
	} 
       
        /** Moves the bank account and the transactions of its chain down to the given one (of type 5 lodgment, 6 withdrawal)
         * by the amount difference. */
        protected void shiftChain(MySqlDatabase db, UserContext uc, String BankAccID, int ID, int type, double amtDiff) {
            //Propagate the amount difference along the balance chain down to this transaction
            if(amtDiff!=0){
                //Adjust the account balance by the amount difference
                db.execute("update `bankacc` set `CurrentBal`=`CurrentBal`+("+(amtDiff)+")   where  `ID`='"+BankAccID+"'");
                // The account row gives the chain's head as an ID and a type.
                int	transBLTID   = 0;
                int         transBLTType   = 0;
                QueryResult qr2 = db.query("SELECT `BLTID`,`BLTType` "
                        + "from  `bankacc` where `ID`="+BankAccID);
                qr2.next();
                transBLTID   = qr2.getInt("BLTID");
                transBLTType   = qr2.getInt("BLTType");  
                closeQuery(qr2);

                boolean continueScan=true;				
                // When the edited row is itself the head, only the account balance changes.
                if(!(transBLTID == ID && transBLTType == type)){
                        // Example: the head is (12, 6) and withdrawal 12 links to (7, 5). Editing
                        // lodgment 7 with an amtDiff of 150 adds 150 to the account, then reads
                        // withdrawal 12, adds 150 to its BCurrentBal, sees that its link is (7,
                        // 5), and stops.
                        do{								
                            String tableName="";
                            // The link's type picks the table, with types 8 and 9 sharing
                            // banktransfers.
                            switch (transBLTType) {
                                            case 2:
                                                    tableName="receipts";
                                            break;	
                                            case 6:
                                                    tableName="bankwithdraws";
                                            break;
                                            case 5:
                                                    tableName="bankedcash";
                                            break;
                                            case 8: 
                                            case 9:
                                                    tableName="banktransfers";
                                            break;
                                            case 10:
                                                    tableName="pvoucher";
                                            break;
                            }

                            // Each lookup is limited to the same bank account. A missing row gets
                            // a translated error from throwError.
                            String sql2ExecXStr="select  `BLTID`,`BLTType` from `"+tableName+"` where `ID`="+transBLTID   +" and `BankAccID`="+BankAccID;
                            qr2 = db.query(sql2ExecXStr);
                            if(db.rowCount(qr2)<=0){
                                    throwError(translateLabel(uc,"Transaction")+" "+translateLabel(uc,"Record")
                                                    +"(s) "+translateLabel(uc,"in")+" "
                                                    +translateLabel(uc,"chain")+" "
                                                    +translateLabel(uc,"not found"));
                            }
                            qr2.next();//Read the next link in the chain
                            int s_transUBLTID=qr2.getInt("BLTID");
                            int s_transUBLTType=qr2.getInt("BLTType"); 
                            closeQuery(qr2);

                            // Every entry passed on the way down gains amtDiff, including the one
                            // that links directly to the edited row.
                            db.execute("update"
                                    + " `"
                                    +tableName
                                    +"` set `BCurrentBal`=`BCurrentBal`+("+            
                                    (amtDiff)+") where `ID`="+transBLTID   +" and `BankAccID`="+BankAccID);
                        
                            // The walk stops at the entry that links to the edited row. Unlike a
                            // revert, no link is rewritten, because the chain's order does not
                            // change.
                            if(
                                (ID== s_transUBLTID  )
                                &&
                                (s_transUBLTType==type)
                            ){                                                            
                                continueScan=false;										
                            }else{
                                    transBLTID=s_transUBLTID;
                                    transBLTType=s_transUBLTType;
                            }

                        }while(continueScan);
                }
            }
        }

        @Override
        public String getServletInfo() {
            return "Servlet/Page Fin_BankedCashEdit";
        }
}
