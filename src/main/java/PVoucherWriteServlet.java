/*
 * Serves the payment voucher page. Without a save mode it renders an entry form whose hidden
 * rpMode of 4 makes its own submission come back as a save. With rpMode 4 or 5 it validates the
 * posted fields and inserts one pvoucher row, then creates a journal entry. It then lowers the
 * chosen bank account balance when payment is not cash, and lowers the supplier's or customer's
 * balance. Each account is pointed at the new voucher, and the ledger link and type it held before
 * are kept on the voucher row. By default the servlet opens and commits its own database
 * transaction; a false TransactionCommit request attribute leaves that to the caller and reports
 * the outcome through the TransactionSuccess attribute.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "PVoucher_Write", urlPatterns = {"/PVoucher_Write", "/PVoucher_Write.jsp"})
public class PVoucherWriteServlet extends BaseServlet {
    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {

        renderPage(request,response,userContext,database);

        hasModuleAccess(request,userContext,database,"157",true);
        String scriptname=getScriptName(request);
        StringBuilder replybuilder = new StringBuilder();
        // Selects the branch below: 1 to 3 produce no body, 4 and 5 save a voucher, and any other
        // value, including a request without the parameter, renders the empty form.
        int rpMode = getIntParam(request,"rpMode");


    switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            default:

                // The form posts back with rpMode 4, so submitting it reaches the save branch. The
                // three handler names bind the page's reset and print hooks to the functions
                // defined in the script block at the end of this case.
                writeDataEntryForm(replybuilder, userContext, scriptname,
                        new String[] {"rpMode","4",
                                "onpostformreset","pU.ps."+scriptname+".resetform",
                                "printpophandler","pU.ps."+scriptname+".callprint",
                                "printpophandleroffline","pU.ps."+scriptname+".callprintoffline"});
                renderDateDropdown(replybuilder,userContext,"Date","","", translateLabel(userContext,"Date"),true);

                writeFundPicker(replybuilder, userContext, database, scriptname);
                appendCurrencyPicker(replybuilder, userContext, scriptname);
                appendToGcRate(replybuilder,userContext,scriptname);
                {//Receiver Type
                    StringBuilder partner_=new StringBuilder();
                    // The option values 0 and 1 are the same ReceiverType codes the save branch
                    // tests. Value 0 picks the supplier and any other value the customer.
                    partner_.append("<select class=\"form-control\" id=\""+scriptname+"Type\"   name=\"ReceiverType\" ");
                    // The change handler hides every element carrying the ReceiverType class and
                    // then shows the one whose id ends in the selected value. This only works
                    // because the two wrapper divs below are named ReceiverType0 and
                    // ReceiverType1.
                    partner_.append(" onchange=\" $('."+scriptname+"ReceiverType').hide(); $('#" +scriptname+ "ReceiverType'+this.value).show();\" >");
                    partner_.append("<option value=\"0\">"+translateLabel(userContext,userContext.getSupplierLabel())+"</option>");
                    partner_.append("<option value=\"1\" >"+translateLabel(userContext,userContext.getCustomerLabel())+"</option>");
                    partner_.append("     </select>");
                    writeFormGroupField(replybuilder,userContext,
                            translateLabel(userContext,"Receiver Type"),
                            partner_.toString() );
                }
                // The supplier picker is visible by default to match the first option of the type
                // select, while the customer picker starts hidden. The offline print script also
                // finds the Date input by climbing from this div to its parent.
                appendString(replybuilder,"<div  class=\""+ scriptname +"ReceiverType\"  id=\""+ scriptname +"ReceiverType0\" >");
                appendSupplierPicker(replybuilder, userContext, database, scriptname);
                appendString(replybuilder,"</div><div class=\""+ scriptname +"ReceiverType\" style=\"display:none;\" id=\""+ scriptname +"ReceiverType1\">");
                appendCustomerPicker(replybuilder, userContext, database, scriptname,true,false);
                appendString(replybuilder,"</div>");
                // Captures who physically received the payment; it is stored on the voucher and is
                // required by the save branch.
                renderRequiredTextInput(replybuilder,userContext, "Receiver","",
                        translateLabel(userContext,"Received By"),scriptname+"Receiver",50);
                writeDatalistFormGroup(replybuilder,userContext,"Amount","",userContext.getAccessEndTime(),translateLabel(userContext,"Amount"),true,scriptname,new String[]{ "id", scriptname+"Amount" });
                {//Mode of payment
                    StringBuilder mode_=new StringBuilder();
                    // Mode 0 is cash and hides the bank block; any other mode, bank transfer (1)
                    // or cheque (2), shows it. The save branch likewise demands a bank account
                    // whenever Mode is not 0.
                    mode_.append("<select  class=\"form-control\" id=\"").append(scriptname).append("Mode\"  val=\"0\" name=\"Mode\" ")
                    .append("onchange=\"if(this.value==0) $('#")
                            .append(scriptname).append("BankInfo').hide(); else $('#")
                            .append(scriptname).append("BankInfo').show();\" >");
                    mode_.append("<option value=\"0\" selected=\" selected\">")
                            .append(translateLabel(userContext,"Cash")).append("</option>")
                            .append("<option value=\"1\">")
                            .append(translateLabel(userContext,"Bank Transfer"))
                            .append("</option>");
                    mode_.append("<option value=\"2\">").append(translateLabel(userContext,"Cheque")).append("</option>");
                    mode_.append("     </select>");
                    writeFormGroupField(replybuilder,userContext,
                            translateLabel(userContext,"Mode of payment"),
                            mode_.toString() );
                }
                // Wraps the bank account picker and the bank detail text in one block so the mode
                // select and the reset hook can hide or show them together. It starts hidden
                // because cash is preselected.
                appendString(replybuilder,"<div id=\""+ scriptname + "BankInfo\" style=\"display:none;\">");
                renderPopupPickerWithoutValue(replybuilder,userContext, "bankaccountpicker", "BankAccID", translateLabel(userContext,"Source Bank Account"), new String[]{"id", scriptname+"BankAccID"});
                renderTextInput(replybuilder,userContext, "BankInfo","",
                        translateLabel(userContext,"Bank / Transaction Info / Cheque No."),scriptname+"BankInfo",100);
                appendString(replybuilder,"</div>");

                renderTextArea(replybuilder, userContext, "Purpose", "", translateLabel(userContext,"Purpose / Services-Rendered / References"),null,true, new String[]{  "maxlength", "250",
                        "rows", "3",
                        "id", scriptname+"Purpose"});
                // Prefilled with the logged-in user's first and last name, but still editable and
                // required.
                renderRequiredTextInput(replybuilder,userContext, "PaymentMadeBy", userContext.getFirstAndLastName(),
                        translateLabel(userContext,"Payment Made By"),
                        scriptname+"PaymentMadeBy",50);

                writeDefaultFormControls(replybuilder, userContext, scriptname);

                // The online print hook opens the server-rendered voucher for the saved ID. The
                // offline hook builds a plain object from the values still in the form and passes
                // it to a client-side template.
                appendString( replybuilder,"<script type=\"text/javascript\"> pU.ps."+scriptname+".callprint=function(nid,tdesc)\n" +
                        "{\n" +
                        "loadPrintPop(\"PVoucher_Printer.jsp?ID=\"+nid,\""+translateLabel(userContext,"Payment Voucher")+"\");\n" +
                        "};\n"+
                        " pU.ps."+scriptname+".callprintoffline=function(nid)\n" +
                        "{\n" +
                        "var pc={};\n"+
                        "pc.tid=nid;\n"+
                        "pc.datetime=pU.getcurrenttimeformarted();\n"+
                        "var tt=$$$('"+scriptname+"Type');\n"+
                        "if(tt=='1'){\n"+
                        "pc.customerid=$$$('"+scriptname+"CustomerID');\n"+
                        "var cnm=$('#"+scriptname+"CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n"+
                        "pc.customername=cnm[0].trim();\n"+
                        "pc.companyname=cnm[1].trim();\n"+
                        "pc.mobile=cnm[2];\n"+
                        "}\n"+
                        "else {\n"+
                        "pc.customerid=$$$('"+scriptname+"SupplierID');\n"+
                        "var cnm=$('#"+scriptname+"SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n"+
                        "pc.customername=cnm[0].trim();\n"+
                        "pc.companyname=cnm[1].trim();\n"+
                        "pc.mobile=cnm[2];\n"+
                        "}\n"+
                        "pc.date=$('#"+scriptname+"ReceiverType0').parent().find('input[datepicker=1][name=Date]').eq(0).val();\n"+
                        "pc.bankinfo=$$$('"+scriptname+"BankInfo');\n"+
                        "pc.paymentmadeby=$$$('"+scriptname+"PaymentMadeBy');\n"+
                        "pc.paymentapprovedby=$$$('"+scriptname+"PaymentMadeBy');\n"+
                        "pc.receiver=$$$('"+scriptname+"Receiver');\n"+
                        "pc.purpose=$$$('"+scriptname+"Purpose');\n"+
                        "pc.amount=format(filter($$$('"+scriptname+"Amount')));\n"+
                        "pc.amountinwords=pU.numberword.toword(filter($$$('"+scriptname+"Amount')))+' '+getcomboattr($$('"+scriptname+"CurrencyID'),'valueword');\n"+
                        "pc.currency=getcomboattr($$('"+scriptname+"CurrencyID'),'valuesymbol');\n"+
                        "pc.paymentmode=$$$('"+scriptname+"Mode')===1?'BANK':'CASH';\n"+
                        " pU.loadPrintPopManual(nid+'_printframe','Print Payment Voucher','/PVoucher_PrinterTemplate.jsp',pc);\n" +
                        "};\n" +
                        " pU.ps."+scriptname+".resetform=function()\n" +
                        "{\n" +
                        " $('#"+scriptname+"BankInfo').hide();" +
                        "};\n"+
                        "</script> \n");
                break;
            case 4:
            case 5:
                // True means this servlet owns the transaction: it checks for resubmission,
                // begins, commits and builds the reply. When a caller sets TransactionCommit to
                // false, those steps are skipped and only TransactionSuccess is set, so the caller
                // can commit or roll back.
                boolean isTransaction = true;
                if(isNotNull(request.getAttribute("TransactionCommit"))) isTransaction = isTrueObject(request.getAttribute("TransactionCommit"));
                StringBuilder transactionsb = new StringBuilder();
                try {

                    if(isTransaction) checkResubmission(request, database, userContext);
                    // The entry limit check runs in both transaction modes and before any
                    // parameter is read, so an exceeded limit stops the save before validation.
                    enforceEntryLimit2(database,userContext,"`pvoucher`",translateLabel(userContext,"Payment")+" "+translateLabel(userContext,"Voucher"));
                    String Date                 = getZonedDateParam(request,userContext,"Date");
                    int Mode                   = getAbsIntValue(request, "Mode");
                    double Amount               = getAbsDoubleValue(request,"Amount");
                    int CurrencyID              = getAbsIntValue(request, "Currency");
                    if(isBlankObject(CurrencyID))   throw new Exception("Transaction Currency "+" not provided");
                    String Purpose              = getHtmlEscapedParam(request, "Purpose");
                    int SupplierID             = getAbsIntValue(request, "SupplierID");
                    int CustomerID             = getAbsIntValue(request, "CustomerID");
                    int ReceiverType           = getAbsIntValue(request, "ReceiverType");
                    // Only the ID that matches the chosen receiver type survives. For example
                    // ReceiverType 1 with SupplierID 5 and no CustomerID zeroes the supplier and
                    // then fails the next check because both IDs are 0.
                    if(ReceiverType==0) CustomerID=0; else SupplierID=0;
                    if(SupplierID==0&&CustomerID==0)  throw new Exception("Select " + " the "+userContext.getSupplierLabel()+" or "+userContext.getCustomerLabel());

                    String Receiver             = getHtmlEscapedParam(request, "Receiver");
                    String PaymentMadeBy        = getHtmlEscapedParam(request, "PaymentMadeBy");
                    String BankInfo             = getHtmlEscapedParam(request, "BankInfo");
                    int BankAccID              = getAbsIntValue(request, "BankAccID");
                    String CategoryID           = getHtmlEscapedParam(request, "CategoryID");
                    String SubCategoryID        = getHtmlEscapedParam(request, "SubCategoryID");
                    // A category without a subcategory is discarded entirely; both IDs fall back
                    // to 0 rather than keeping a half-filled pair.
                    if(isBlank(SubCategoryID)&&isNotBlank(CategoryID)){
                        SubCategoryID = "0";
                        CategoryID = "0";
                    }
                    if(isBlank(CategoryID)){
                        SubCategoryID = "0";
                        CategoryID = "0";
                    }
                    // The category IDs go into the query unquoted, so only numbers are kept
                    if(!CategoryID.matches("-?\\d+")||!SubCategoryID.matches("-?\\d+")){
                        SubCategoryID = "0";
                        CategoryID = "0";
                    }
                    // The amount must be strictly positive; a zero or empty amount is rejected
                    // before any write.
                    if(isBlankObject(Amount)||Amount<=0D) throw new Exception("Amount not provided");
                    // Non-cash payments must name the source bank account. Cash payments may omit
                    // it, and the bank steps below are then skipped.
                    if(Mode!=0&&BankAccID==0)  throw new Exception("Bank Account"+" not provided");

                    // The rate turns the transaction currency amount into the amounts used for the
                    // journal and the partner balances. For example 100 at a rate of 1.5 becomes
                    // 150.
                    float GCRate = userContext.getCurrencyRateById(CurrencyID);
                    if(isBlank(Purpose))            throw new Exception("Purpose"+" not provided");
                    if(isBlank(Receiver))        throw new Exception("Receiver"+" not provided");
                    if(isBlank(PaymentMadeBy))   throw new Exception("Payment Made By"+" not provided");



                    // All validation above runs before begin, so a rejected request never opens a
                    // transaction.
                    if(isTransaction) database.begin();
                    // These are SQL fragments, not values: NULL and UTC_TIMESTAMP() are inserted
                    // unquoted. That is why ApprovedBy carries its own quotes when auto-approval
                    // fills it with the current user ID.
                    String Approved="0";
                    String ApprovedBy="NULL";
                    String DateApproved="NULL";
                    if(userContext.getSettingInt("PVoucherAutoApproved")==1){
                        Approved="1";
                        ApprovedBy="'"+userContext.getUserId()+"'";
                        DateApproved="UTC_TIMESTAMP()";
                    }

                    //Insert into pvoucher
                    database.execute("insert into `pvoucher` set " +
                            " `ID`=seq_next_val('pvoucher') " +
                            			",`SupplierID`='"+SupplierID+"'"+					         			",`CustomerID`='"+CustomerID+"'"+					         			",`Date`='"+Date+"'"+
                            			",`Purpose`='"+Purpose+"'"+
                            			",`Receiver`='"+Receiver+"'"+
                            			",`PaymentMadeBy`='"+PaymentMadeBy+"'"+
                            			",`Mode`='"+Mode+"'"+
                            			",`BankInfo`='"+BankInfo+"'"+
                                                                    ",`Currency`='"+CurrencyID+"'"+
                                                                    ",`Amount`='"+Amount+"'"+
                            			",`UserID`='"+ userContext.getUserId()+"'"+				           			",`LocationID`='"+ userContext.getLocationId()+"'"+					         			",`ToGCRate`='"+GCRate+"'"+
                            			",`CategoryID`="+CategoryID+""+
                            			",`SubCategoryID`="+SubCategoryID+""+					 					         			",`DateRegistered`=UTC_TIMESTAMP()"+
                            						",`DateRegistered_`=UTC_TIMESTAMP()"+						 						  					            ",`Approved`="+Approved+""+
                            			",`ApprovedBy`="+ApprovedBy+""+
                            			",`DateApproved`="+DateApproved+""
                    );
                    // The new voucher ID is reused for the journal, as the new ledger link on the
                    // bank and partner rows, and in the reply and notices.
                    int ID=database.getLastSequenceInsertId();


                    //Journalize; the journal type depends on the receiver type and the payment mode
                    if(ReceiverType==0){
                    // The journal type code depends on the receiver type and on cash versus
                    // non-cash: supplier gives 13 or 14 and customer gives 27 or 28. Bank transfer
                    // and cheque share the non-cash code. The posted amount is the converted one,
                    // Amount times GCRate.
                    AccountBasePage.createJournal(database,userContext, ID,Mode==0?13:14, Amount*(GCRate), Date, translate2(userContext,"Payment")+" "+translate2(userContext,"Voucher")+" "+translate2(userContext,"with")+" ID:"+ID);
                    }else {
                        AccountBasePage.createJournal(database,userContext, ID,Mode==0?27:28, Amount*(GCRate), Date, translate2(userContext,"Payment")+" "+translate2(userContext,"Voucher")+" "+translate2(userContext,"with")+" ID:"+ID);
                    }
                        if (Mode!=0){
                            double OldBKBalance = 0D;
                            int OldBKBType = 0;
                            int OldBKBID = 0;
                            QueryResult rs = database.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType` from `bankacc`  where  `ID`='"+BankAccID+"'");
                            // The result of next is not checked; a missing account is caught by
                            // the following null ID test, which aborts the save before any bank
                            // update.
                            rs.next();
                            if(isNullObject(rs.getString("ID"))) throw new Exception(translateLabel(userContext,"Bank Account")+" "+translateLabel(userContext,"not found") + translateLabel(userContext,"for")+" ID:"+BankAccID);
                            int BACurrency=rs.getInt("Currency");
                            OldBKBalance=rs.getDouble("CurrentBal");
                            if(isNullObject(OldBKBalance))OldBKBalance=0D;
                            // The bank balance is lowered by the unconverted amount, because the
                            // currency check below requires the account to hold the transaction
                            // currency. For example a balance of 1000 and an amount of 100 gives
                            // 900.
                            double NewBkBalance=OldBKBalance-Amount;
                            OldBKBID=rs.getInt("BLTID");
                            OldBKBType=rs.getInt("BLTType");
                            // A currency mismatch throws before the bank row is updated, so the
                            // already inserted voucher and journal stay uncommitted because commit
                            // is never reached.
                            if(BACurrency!=CurrencyID){
                                throw new Exception(translateLabel(userContext,"Transaction "+" Currency")+": "+CurrencyID+" "+translateLabel(userContext,"is Different from the Specified Bank Account Currency")+": "+BACurrency+"");
                            }
                                //Update the Bank Account Balance for BankAcc
                            database.execute(("update `bankacc` set `CurrentBal`=`CurrentBal`-'"+Amount+"', " +
                            "`BLTID`="+ID+""+
                            ",`BLTType`='"+10+"'"+
                            "   where  `ID`='"+BankAccID+"'"));

                                //Store the previous bank ledger link and the new balance in pvoucher
                                database.execute("update `pvoucher` set `BLTID`='"+OldBKBID+"'"+
                                ",`BLTType`='"+OldBKBType+"' "+
                                ",`BankAccID` ="+BankAccID+""+
                                    ",`BCurrentBal`='"+NewBkBalance+"'"+
                                        "  where  `ID`="+ID+"");
                        }
                    if(ReceiverType==0){
                    //Update the Supplier Balance for SupplierID
                    double OldBalance = 0D;
                    int OldBCBType = 0;
                    int OldCBID = 0;
                    // Same pattern as the bank step, but the partner's balance is lowered by the
                    // converted amount. For example an old balance of 500, an amount of 100 and a
                    // rate of 1.5 leave 350.
                    QueryResult rs = database.query(" select `ID`,`SCurrentBal`,`SLTID`,`SLTType` from `suppliers`  where  `ID`='"+SupplierID+"'");
                    rs.next();
                    if(isNullObject(rs.getString("ID"))) throw new Exception(userContext.getSupplierLabel() +" "+translateLabel(userContext,"not found") + translateLabel(userContext,"for")+" ID:"+SupplierID);

                    double AmountinGC=Amount*(GCRate);
                    OldBalance=rs.getDouble("SCurrentBal");
                        if(isNullObject(OldBalance))OldBalance=0D;
                    double NewBalance=OldBalance-AmountinGC;
                    OldCBID=rs.getInt("SLTID");
                    OldBCBType=rs.getInt("SLTType");

                    // The supplier row now points at this voucher with type 10. The link it held
                    // before is copied to the voucher's SLTID and SLTType columns right after.
                    database.execute(("update `suppliers` set `SCurrentBal`=`SCurrentBal`-'"+AmountinGC+"', `SLTID`="+ID+","+"`SLTType`='"+10+"'"+"   where  `ID`='"+SupplierID+"'"));
                    //Store the previous supplier ledger link and the new balance in pvoucher
                    database.execute("update `pvoucher` set `SLTID`='"+OldCBID+"'"+
                    ",`SLTType`='"+OldBCBType+"' "+
                    ",`SCurrentBal`='"+NewBalance+"'"+
                    "  where  `ID`="+ID+"");
                }else if(ReceiverType==1){
                            //Update the Customer Balance for CustomerID
                            double OldBalance = 0D;
                            int OldBCBType = 0;
                            int OldCBID = 0;
                            // Customers keep their balance and links in CurrentBal, LTID and
                            // LTType, so the voucher's copies go to its own columns of the same
                            // names.
                            QueryResult rs = database.query(" select `ID`,`CurrentBal`,`LTID`,`LTType` from `customers`  where  `ID`='"+CustomerID+"'");
                            rs.next();
                            if(isNullObject(rs.getString("ID"))) throw new Exception(userContext.getCustomerLabel() +" "+translateLabel(userContext,"not found") + translateLabel(userContext,"for")+" ID:"+CustomerID);

                            double AmountinGC=Amount*(GCRate);
                            OldBalance=rs.getDouble("CurrentBal");
                                if(isNullObject(OldBalance))OldBalance=0D;
                            double NewBalance=OldBalance-AmountinGC;
                            OldCBID=rs.getInt("LTID");
                            OldBCBType=rs.getInt("LTType");

                            database.execute(("update `customers` set `CurrentBal`=`CurrentBal`-'"+AmountinGC+"'" +
                                    ", `LTID`="+ID+"" +
                                    ","+"`LTType`='"+10+"'"+
                                    "   where  `ID`='"+CustomerID+"'"));
                            //Store the previous customer ledger link and the new balance in pvoucher
                            database.execute("update `pvoucher` set `LTID`='"+OldCBID+"'"+
                            ",`LTType`='"+OldBCBType+"' "+
                            ",`CurrentBal`='"+NewBalance+"'"+
                            "  where  `ID`="+ID+"");
                }

                    //If All ok, commit and notify user
                    if(isTransaction) {
                        // The submission is logged inside the transaction so it commits together
                        // with the voucher. A failed commit is turned into an error carrying the
                        // database's last message.
                        logSubmission(request,database,userContext);
                        if(!database.commit()) throwError(database.getLastError());
                    }

                    //Also notify user
                    logActivity(request,userContext,database,translate2(userContext,"Registered")+" "+translate2(userContext,"Payment")+" "+translate2(userContext,"Voucher")+" "+translate2(userContext,"with")+" ID:"+ID+" "+translate2(userContext,"Amount")+":"+userContext.getCurrencyEntityById(CurrencyID)+Amount);
                    //Notify users
                    notifyUsers(userContext,database,33,translate2(userContext,"Registered")+" "+translate2(userContext,"Payment")+" "+translate2(userContext,"Voucher")+" "+translate2(userContext,"with")+" ID:"+ID+" "+translate2(userContext,"Amount")+":"+userContext.getCurrencyEntityById(CurrencyID)+Amount,"",Purpose);
                    if(isTransaction){
                        // The notice and the TransactionID reply are produced only when this
                        // servlet owns the transaction; a caller-managed save gets neither.
                        userContext.setNotice("Payment Voucher of '"+userContext.getCurrencyEntityById(CurrencyID)+" "+Amount+"'  "+"registered");
                        transactionsb.append("<TransactionID ");
                        transactionsb.append("UserID=\"" + userContext.getUserId() + "\" ");
                        transactionsb.append("tdesc=\"Payment Voucher - " + ID + "\" ");
                        transactionsb.append("val=\"" + ID +  "\" ");
                        transactionsb.append(" >");
                        // The client sends the last time it refreshed. Suppliers and customers
                        // updated since then are returned so it can refresh their balances.
                        // Without a usable value the cutoff is the current timestamp.
                        String lastupdate=getParamString(request, "LastUpdate");
                        // Goes into the query unquoted, so only a numeric timestamp is accepted
                        if(!lastupdate.matches("\\d+(\\.\\d+)?")) lastupdate="";
                        QueryResult get = database.query("SELECT `ID`,`LastTransDate`,`SCurrentBal`,`CreditLimit` FROM `suppliers` where  `LastUpdate`>="+(lastupdate.isEmpty()?"CURRENT_TIMESTAMP":"FROM_UNIXTIME("+lastupdate+")"));
                        while (get.next()) {
                            // Each changed supplier becomes a USU element with its ID, last
                            // transaction date, formatted balance and credit limit. IDC is red for
                            // a negative balance, so a balance of -20 shows red and 0 shows green.
                            transactionsb.append("<USU I=\"").append(get.getString("ID"))
                                    .append("\" ").append("LD=\"").append(get.getString("LastTransDate"))
                                    .append("\" ").append("CB=\"").append(formatDoubleWithPrefix(get.getDouble("SCurrentBal"),userContext.getAccessEndTime()))
                                    .append("\" ").append("CL=\"").append(formatDoubleWithPrefix(get.getDouble("CreditLimit"),userContext.getAccessEndTime()))
                                    .append("\" ").append("IDC=\"").append(get.getDouble("SCurrentBal")<0?"red":"green").append("\" ").append("/>");
                        }
                        get.close();
                        get = database.query("SELECT `ID`,`LastTransDate`,`CurrentBal`,`CreditLimit` FROM `customers` where  `LastUpdate`>="+(lastupdate.isEmpty()?"CURRENT_TIMESTAMP":"FROM_UNIXTIME("+lastupdate+")"));
                        while (get.next()) {
                            // Customers follow the same layout under the UC element, reading
                            // CurrentBal instead of SCurrentBal.
                            transactionsb.append("<UC I=\"").append(get.getString("ID"))
                                    .append("\" ").append("LD=\"").append(get.getString("LastTransDate"))
                                    .append("\" ").append("CB=\"").append(formatDoubleWithPrefix(get.getDouble("CurrentBal"),userContext.getAccessEndTime()))
                                    .append("\" ").append("CL=\"").append(formatDoubleWithPrefix(get.getDouble("CreditLimit"),userContext.getAccessEndTime()))
                                    .append("\" ").append("IDC=\"").append(get.getDouble("CurrentBal")<0?"red":"green").append("\" ").append("/>");
                        }
                        get.close();
                        transactionsb.append("</TransactionID>");
                    }
                }catch (SQLException e){ logSqlError(database.getLastQuery(), e, userContext, getServletName());
                    if(!isTransaction) {
                        request.setAttribute("TransactionSuccess",false);throw e;}
                }
                catch (Exception e){
                    // Validation and lookup failures surface to the user through the error
                    // message. In caller-managed mode they are also rethrown after
                    // TransactionSuccess is set to false, so the caller can roll back.
                    userContext.setError(e.getMessage());
                    if(!isTransaction) {
                        request.setAttribute("TransactionSuccess",false);throw e;}
                }


                // In caller-managed mode a normal finish is the only path that sets
                // TransactionSuccess to true, because both catch blocks rethrow there.
                if(isTransaction) appendReply(replybuilder,userContext,transactionsb.toString());
                else request.setAttribute("TransactionSuccess",true);

                break;

        }
        // Runs for every mode; the title is always the translated write page label and rpMode is
        // passed on so the response can be shaped to the branch taken.
        renderResponse(request, response, database,userContext, translateLabel(userContext,"Write Payment Voucher"), replybuilder, rpMode);

    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description string identifying this servlet page.
        return "Servlet/Page PVoucher_Write";
    }
}
