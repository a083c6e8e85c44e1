/*
 * Prints one customer journal entry, either a debit or a credit, looked up by ID in `journals`, or
 * in `journals_d` when the `del` parameter is present. After the access checks it loads the
 * journal row, the issuer's staff name and signature, the office location, and the customer row
 * with the custom fields flagged for printout. It passes these to the inherited `writeDocument`,
 * then adds remarks, amount, balances and amount-in-words HTML to `sb`, and finishes with
 * `writeFooter`. When layout 2 is in effect and an `XmlDocument` was built, the same data goes out
 * through `handlePrintRequest` with `CustomerJournal.xsl`; otherwise `sb` goes out through
 * `writeResponse`.
 */
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns map to this one servlet, so a request for the `.jsp` name is handled by this
 * class.
 */
@WebServlet(
        name = "Sales_JournalPrinter",
        urlPatterns = {
                "/Sales_JournalPrinter",
                "/Sales_JournalPrinter.jsp"
        }
)
public class SalesJournalPrinter extends InvoicePrinter {
    // All page output is built here: the HTML goes into `sb` and, for layout 2, the data also goes
    // into `xmlDoc`. Nothing is written to the response until the try block finishes, so failures
    // end up in the log or in the user context, not in a partial page.
    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        
        renderPage( request, response, user, db);
        
        hasModuleAccess(request, user, db, "84", true);
        
        getScriptName (request);
        
        StringBuilder sb= new StringBuilder ();
        XmlDocument xmlDoc = null;
        
        int printLayout=0;
        boolean deletedRec = false;
        
        // A present `del` parameter needs the extra module `227` check. It also switches the
        // lookup to the `_d` table, adds ` DELETED ` to the title and puts `hideonprint` on the
        // totals blocks.
        if(isNotBlank (getParam(request, "del"))) {
            hasModuleAccess (request,user,db,"227",true);
            deletedRec=true;
        }
        
        String employeeName="";
        
        
        List<ColumnDef> extraCustomerFields=null;
        int printSignature=0;
        String signatureImage=null;
        
        String journalID="";
        
        try {
            journalID = getSanitizedParam(request , "ID");
            
            // XML requests without an ID fall back to the current journal sequence value
            if(isBlank (journalID) && getIntParam(request,"getxmldata")  ==1 ) {
                // The value is taken from the `sequences_id` row named `journals`. If that row is
                // absent, `journalID` stays blank and the exception below is thrown.
                QueryResult rsx=db.query(" select `ID` from `sequences_id` where `Name`='journals'");
                if(rsx.next ()){ journalID=rsx.getString ("ID");}
                rsx.close ();
            }
            
            if(isBlank (journalID)) {
                throw new Exception("Reference number  not provided");
            }
            
            // For example, ID `105` with `del` set gives ``select * from `journals_d` where
            // `ID`='105'``.
            String sql=" select * from `journals"+(deletedRec?"_d":"")+"`  where  `ID`='"+journalID+"'";
            
            QueryResult rs = db.query(sql);
            
            // There are two not-found paths: no row at all, or a row whose `ID` column reads as 0.
            // Both close the result before throwing.
            if(!rs.next()){
                rs.close ();
                throw new Exception(user.getFundNoteLabel ()+" not found for ID:"+journalID );
            }else if(rs.getInt ("ID") ==0){
                rs.close ();
                throw new Exception(user.getFundNoteLabel ()+"  Not Found for ID:"+journalID );
                
            }else{
                
                // The `DateTime` and `DateTime_` columns are joined with a space. The same joined
                // text is converted to epoch millis with the user's time zone offset, and those
                // millis feed the footer's auth key.
                final String dateTime=rs.getString ("DateTime")+" "+rs.getString ("DateTime_");
                final long epochTranTime= toEpochMillis(user.timeZoneOffset, rs.getString ("DateTime")+" "+rs.getString ("DateTime_") );
                final String customerId=rs.getString ("CustomerID");
                final int currencyId =rs.getInt ("Currency");
                final String currencyWord=user.getCurrencyWordById (currencyId);
                final int refType = rs.getInt ("Type");
                // Type 0 prints as DEBIT and every other value prints as CREDIT.
                final String transTypeStr= (refType==0?"DEBIT":"CREDIT");
                final double amount =rs.getDouble ("Amount");
                final double amountRaw =rs.getDouble ("Amount");
                final double currentBalance =rs.getDouble ("CurrentBal");
                final double toGCRate =rs.getDouble ("ToGCRate");
                final String remarks=rs.getString ("Remarks");
                final String dateStr =rs.getString ("Date");
                final String processedBy=rs.getString ("Issuedby");
                final String locationId=rs.getString ("LocationID");
                // The journal values are copied into locals above, so the result can be closed
                // before the next queries.
                rs.close ();
                QueryResult staffUserRs=null;
                QueryResult staffRs=null;
                QueryResult signatureRs=null;
                
                // The lookup follows users to staff to users_cust, starting from the journal's
                // `Issuedby` value. Any exception leaves the remaining values at their defaults:
                // an empty name, signature flag 0 and a null image. A name found before a later
                // failure is kept.
                try{
                    
                    staffUserRs=db.query(" select `StaffID` from `users`  where  `UID`='"+processedBy+"'");
                    staffUserRs.next ();
                    staffRs=db.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='"+staffUserRs.getString ("StaffID")+"'");
                    staffRs.next ();
                    // The printed name is the staff title followed by the first name, trimmed.
                    employeeName=trimString(staffRs.getString ("Title")+" "+staffRs.getString ("FirstName"));
                    
                    signatureRs=db.query(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='"+processedBy+"'");
                    signatureRs.next ();
                    printSignature=signatureRs.getInt ("ShowSignature");
                    signatureImage=signatureRs.getString ("Signature");
                    
                }catch (Exception e){
                    // staff name and signature are optional on the printout
                }finally{
                    // Only results that were actually opened are closed, whichever step failed.
                    if(staffUserRs!=null) staffUserRs.close ();
                    if(staffRs!=null) staffRs.close ();
                    if(signatureRs!=null) signatureRs.close ();
                }
                
                // The header office details come from the location stored on the journal, not from
                // the staff member's location.
                QueryResult rsx=db.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='"+locationId+"'");
                rsx.next ();
                final String printlocation=rsx.getString ("Name");
                final String printLocation_address=rsx.getString ("Address");
                final String printLocation_phone=rsx.getString ("PhoneNumber");
                final String printLocation_email=rsx.getString ("OfficeEmail");
                final String printLocation_website=rsx.getString ("OfficeWebsite");
                rsx.close ();
                
                // The join keeps all `customers_cust` columns in this row, so the custom field
                // names read further down resolve against it. The row stays open until after the
                // footer.
                QueryResult custRs=db.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`,`CanReceiveEmail`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   where  `ID`='"+customerId+"' and `customers`.`ID` = `customers_cust`.`__ID`");
                custRs.next();
                
                final double accountBalance=custRs.getDouble ("CurrentBal");
                final String customerName=custRs.getString ("CustName");
                final String customerCompanyName=custRs.getString ("CompanyName");
                final String customerTitle=asNonNull (custRs.getString ("Title"));
                
                // The mobile number is used when `isNotNullString` accepts it; otherwise the
                // landline number is used.
                String custPhone;
                if(isNotNullString (custRs.getString ("MobileNumber")))custPhone=(custRs.getString ("MobileNumber"));
                else custPhone=(custRs.getString ("PhoneNumber"));
                
                // The address, region and country are joined with single spaces, whatever their
                // values.
                final String companyAddress=(custRs.getString ("Address")+" "+custRs.getString ("State_Region")+" "+custRs.getString ("Country"));
                
                // These request attributes are set only when `CanReceiveEmail` is 1. The name is
                // the title, a space and the name, followed by the company in parentheses only
                // when the company name is not blank.
                if(custRs.getInt ("CanReceiveEmail")==1) {
                    request.setAttribute ("__email", custRs.getString ("Email"));
                    request.setAttribute ("__trdesc",transTypeStr+user.getFundNoteLabel ());
                    request.setAttribute ("__cname",customerTitle+" "+customerName+(isNotBlank (customerCompanyName) ?" ("+customerCompanyName+")":""));
                }
                
                // Customer ID "0" skips the custom fields here and the balance lines further down.
                if(!customerId.equals ("0")){
                    QueryResult fieldsRs=db.query("SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");
                    // The list is created only when at least one field is flagged. It can still
                    // end up empty if every value is blank; otherwise it stays null.
                    if(fieldsRs.getRowCount ()>0){
                        extraCustomerFields=new ArrayList<>();
                        while(fieldsRs.next ()){
                            final String fieldLabel = fieldsRs.getString ("FieldLabel");
                            // the field's value is read from the customer's own row
                            String fieldValue=(custRs.getString (fieldsRs.getString ("FieldName"))+"").trim ();
                            
                            if(!fieldValue.isEmpty ()){
                                // DATETIME values are formatted with the user's offset. BOOL gives
                                // "No" for "0" and "Yes" for anything else. THREESTATES maps "1"
                                // to Completed, "-1" to Not Yet and any other value, such as "0",
                                // to In Progress. Other types print unchanged.
                                switch (fieldsRs.getString ("DataType")){
                                    case "DATETIME":
                                        fieldValue = formatDateAmPm(user.timeZoneOffset, fieldValue);
                                        break;
                                    case "BOOL":
                                        fieldValue =  fieldValue.equals ( "0")?"No":"Yes" ;
                                        break;
                                    case "THREESTATES":
                                        switch (fieldValue) {
                                            case "1":
                                                fieldValue = "Completed";
                                                break ;
                                            case "-1":
                                                fieldValue = "Not Yet";
                                                break ;
                                            default:
                                                fieldValue = "In Progress";
                                                break ;
                                        }
                                        break ;
                                    default:
                                        break;
                                }
                                
                                extraCustomerFields.add (new ColumnDef (fieldLabel, fieldValue));
                            }
                        }
                    }
                    fieldsRs.close ();
                }
                
                final String customerLabel=user.getCustomerLabel ();
                final String contactPerson=user.getContactNameLabel ();
                final String companyNameLabel=user.getCompanyNameLabel ();
                // For example, a deleted record of Type 1 with a fund note label of "Journal"
                // gives the title " DELETED CREDIT JOURNAL".
                final String documentTitle=""+(deletedRec?" DELETED ":"")+ transTypeStr+" "+user.getFundNoteLabel ().toUpperCase ();
                
                // The layout comes from the user setting and is forced to 2 by `getxmldata` or
                // `getjsondata`. `xmlDoc` is created from that value, before `PL` can override it
                // further down.
                printLayout=user.getPrintLayout4 ();
                if(getIntParam(request,"getxmldata")  ==1 ) {
                    printLayout=2;
                }
                
                if(getIntParam(request,"getjsondata")  ==1 ) {
                    printLayout=2;
                }
                
                if(printLayout==2) {
                    xmlDoc=new XmlDocument();
                }
                
                // Because `PL` is applied after `xmlDoc` exists, `PL=2` alone does not create an
                // XML document, and a `PL` other than 2 leaves an unused `xmlDoc` in place.
                if(isNotBlank (getParam(request, "PL"))){
                    printLayout = getIntParam(request , "PL");
                }
                
                // Only the parameter's presence matters, even with an empty value. It adds inline
                // float and width styles to the blocks below.
                final boolean html4mail=getParam(request,"html4mail")!=null;
                
                // This writes the page header and the customer block. `dateTime` is passed in two
                // positions.
                writeDocument (sb,
                        user,
                        request,
                        db,
                        documentTitle,
                        printlocation,
                        printLocation_phone,
                        printLocation_address,
                        printLocation_email,
                        printLocation_website,
                        employeeName,
                        customerName,customerTitle,
                        customerCompanyName,
                        custPhone,
                        companyAddress,
                        dateTime ,
                        customerId,
                        customerLabel,
                        contactPerson,
                        companyNameLabel,
                        accountBalance,
                        processedBy,
                        currencyWord,
                        journalID,
                        "",
                        user.getFundNoteLabel (),
                        printLayout, currencyId ,  dateTime,
                        extraCustomerFields, null,null, xmlDoc);
                
                writeNothing(sb, dateTime,processedBy);
                // This opens the totals wrapper, the remarks box and the pay-details box. These
                // are closed by the append after the balance lines. Remarks are inserted as
                // stored.
                appendString(sb, "<div class=\"clear\">    <hr class=\"clear\" width=\"100%\" /></div>    <div  class=\"clear thankyou_totals "+(deletedRec?"hideonprint":"")+"\" style=\""+(html4mail?"float: left;width:100%;":"")+"\">"
                        + "<div  class=\"receipt_remarks\" style=\""+(html4mail?"width:51%; float:left;":"")+"\" >"
                        +"\t <h3 class=\"Remarks\">"+translateLabel (user,"Remarks")+": </h3>"
                        + "    \t\t<p>  "+remarks+"</p>"
                        + "</div>"
                        + "<div  class=\"receipt_paydetails\" style=\""+(html4mail?"width:48%;float:left;text-align: right;":"")+"\" >"
                        + "     \n");
                
                // The Date row appears only when the journal's `Date` is not blank.
                if(isNotBlank (dateStr)) {
                    appendString (sb, "<label class=\"row\">"+translateLabel (user,"Date:   ")+"<span  class=\"bold\" >  "+dateStr+"</span>                   </label>"+"<br/>");
                }
                // The words are built from the double's Java text form; for example, 1500.5
                // becomes "1500.5" before conversion, and the currency word follows.
                final String amountInWords = (  decimalToWords(amount+"")+" "+currencyWord ) ;
                
                appendString(sb,"<label class=\"row\">"+translateLabel (user,"Amount")+": <strong>  "+user.getCurrencyEntityById (currencyId)+"</strong>     <span  class=\"bold bold2\" id=\"Total\">  "+formatNumber(amount,2)+"</span>                   </label>");
                
                // For customer "0" both balances stay 0, and the XML then reports 0.00 for them.
                double balanceBf=0 ;double balanceCd=0;
                if(customerId .equalsIgnoreCase ("0")==false){
                    // balance before this journal, undoing its amount at the journal's conversion rate
                    if(refType==1){
                        balanceBf=(currentBalance-(amountRaw*toGCRate));
                    }else{
                        balanceBf=(currentBalance+(amountRaw*toGCRate) );
                    }
                    balanceCd=currentBalance;
                    
                    // Balances print only when this setting is 1, and each line prints only when
                    // its value is nonzero.
                    if(user.getSettingInt ("ShowCustomerBalanceBFCDOnPrintout")==1){
                        if(balanceBf!=0 &&balanceBf!=0 ) appendString(sb,"<label class=\"printpaid2 row\"style=\"border-top:#000 1px dotted\" > <br/><br/> Balance B/F: <strong>  "+user.getCurrencyHtmlEntity ()+"</strong> <span  class=\"bold  \">  "+formatNumber(balanceBf,2)+"</span></label>");
                        if(balanceCd!=0 &&balanceCd!=0 ) appendString(sb,"<label class=\"printpaid2 row\" id=\"printpaid2\"> <br/> Balance C/D: <strong>  "+user.getCurrencyHtmlEntity ()+"</strong> <span  class=\"bold  \">  "+formatNumber(balanceCd,2)+"</span>            </label>");
                    }
                }
                
                // This closes the pay-details and totals containers opened above, then adds the
                // amount-in-words block, which is hidden on print for deleted records.
                appendString(sb,""
                        + "</div>    </div>    <div class=\"clear right amountinwords "+(deletedRec?"hideonprint":"")+"\" style=\""+(html4mail?"text-align: right;width: 100%;float: left;":"")+"\">  \n"
                        + "    \tAmount In Words:<span id=\"toword\"  class=\"bold\" style=\""+(html4mail?"text-transform:lowercase; font-style:italic":"")+"\">  "+amountInWords+"</span>"
                        + "<hr class=\"clear\" width=\"100%\" />"
                        + "     </div>");
                
                // The XML `Type` is the raw number from the row, not the DEBIT/CREDIT text.
                // Balances use the same two-decimal format as the HTML.
                if(xmlDoc!=null){
                    xmlDoc.appendNode (xmlDoc.getOrCreateElement ("transaction")
                            , xmlDoc.createElementWithText ("Date",dateStr+"" ));
                    xmlDoc.appendNode (xmlDoc.getOrCreateElement ("transaction")
                            , xmlDoc.createElementWithText ("Type",refType+"" ));
                    xmlDoc.appendNode (xmlDoc.getOrCreateElement ("transaction")
                            , xmlDoc.createElementWithText ("Amount",formatNumber(amount,2) ));
                    xmlDoc.appendNode (xmlDoc.getOrCreateElement ("transaction")
                            , xmlDoc.createElementWithText ("BalanceBF",formatNumber(balanceBf,2) ));
                    xmlDoc.appendNode (xmlDoc.getOrCreateElement ("transaction")
                            , xmlDoc.createElementWithText ("BalanceCD",formatNumber(balanceCd,2) ));
                    xmlDoc.appendNode (xmlDoc.getOrCreateElement ("transaction")
                            , xmlDoc.createElementWithText ("Remarks",remarks ));
                    xmlDoc.appendNode (xmlDoc.getOrCreateElement ("transaction")
                            , xmlDoc.createElementWithText ("AmountinWords",amountInWords ));
                }
                
                // The auth key combines the journal ID, customer, issuer, epoch time of the
                // transaction, amount and customer name with the user context.
                writeFooter (sb,
                        user,
                        employeeName,
                        signatureImage,
                        printSignature,
                        customerName,
                        customerTitle,
                        buildAuthKeyWithExtra(0, 3 ,journalID,customerId,processedBy,epochTranTime,amount,customerName,user),
                        "",  printLayout ,
                        html4mail);
                
                custRs.close();
            }
            
        }catch(SQLException e){
            // SQL failures are logged with the last query and not rethrown, so output below still
            // runs with whatever `sb` holds.
            logSqlError(db.getLastQuery (),e,user,getServletName());
        }catch(Exception e){
            // Other errors propagate when the user context is initialized; otherwise the message
            // is stored with `setError` and the response is still written.
            if(user.initialized ){
                throw e;
            }
            user.setError (e.getMessage ());
        }
        
        // XML output needs both conditions: layout 2 after any `PL` override, and an `xmlDoc`
        // created before that override.
        if(printLayout == 2 && xmlDoc!=null){
            handlePrintRequest (request,  response,  db,user,user.getFundNoteLabel()+"_"+journalID,"CustomerJournal.xsl",xmlDoc);
        }else{
            writeResponse ( request,response, db, user, user.getFundNoteLabel()+"_"+journalID,  sb);
        }
        
    }
    
    // This returns a fixed description naming the servlet.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalPrinter";
    }
    
}
