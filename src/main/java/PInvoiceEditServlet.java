/*
 * Edits a stored record in the invoicep tables: a GET-style request renders an edit form with the
 * record's cart and a browser pricing script, and the form posts back through the rpMode 4/5
 * branch to rebuild the record. Both paths first look up the header row through
 * ReportQueries.invoicePrintQuery, limited to the requested ID, to editable rows, and to the
 * caller's own rows unless they hold access 244; the row must also belong to the caller's
 * location. On save, the posted cart text is parsed into item arrays and the totals and VAT are
 * recomputed on the server. The old record is then reverted by dispatching to the
 * Cust_TransRevert2 page, and the header and item rows are reinserted under the same ID between
 * db.begin and db.commit. The generated script keeps each cart row's data in hidden table cells,
 * and its Validate function turns them into the newline-separated ItemsData field that the save
 * branch parses.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Registered for both the bare path and a .jsp-suffixed path, so links and form posts using either
 * URL reach this servlet.
 */
@WebServlet(name="Sales_PInvoiceEdit", urlPatterns={"/Sales_PInvoiceEdit", "/Sales_PInvoiceEdit.jsp"})
public class PInvoiceEditServlet extends InvoiceWriteBase {
    // Every request runs the shared header lookup and location check and then branches on rpMode;
    // @SneakyThrows lets checked exceptions raised outside the save branch's try, such as the
    // plain Exception thrown for a record from another location, leave the method without a throws
    // clause.
    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, MySqlDatabase db, UserContext user) {

        renderPage(req, resp, user, db);
        // Access to module code 230 is checked before the record is looked up.
        hasAnyModuleAccess(req,user,db,"230",true);

        // The script name prefixes every element id and the pU.ps.<prefix> script namespace, so
        // the ids and functions generated below stay distinct for this page.
        String pre=getScriptName(req);
        // Collects either the form markup or the save reply; it is only handed to renderResponse
        // at the very end, so modes 1 to 3 render with it empty.
        StringBuilder buf=new StringBuilder();

        // The requested record ID drives the header lookup and, in the form branch, the product
        // and service item queries; the save branch instead reads its ID back from the looked-up
        // row.
        int id=getAbsIntParam(req,"ID");
        // Filter map for the report query builder; every value is a string, so numbers are
        // appended to "" before they are stored.
        Map conds=new HashMap<>();

        conds.put("ID",id+"");
        // Editable=1 limits the lookup to records that are still open for editing.
        conds.put("Editable","1");//edit
        // Callers without access 244 get an extra UserID condition, so records created by other
        // users look exactly like missing ones and fall into the not-found error below.
        if(!user.hasAccessId(244)) conds.put("UserID", "" + user.getUserId());
        // The builder's query text is prefixed with a computed Amount column,
        // (Total+Vat)*ToGCRate; for example, Total 180, Vat 32 and ToGCRate 1.5 give 318. The form
        // branch shows this value with the record's currency. The InvoiceRevertionLimit setting is
        // passed to the builder as text.
        final QueryResult datainput=db.executeQuery("select ((`Total`+`Vat`)*`ToGCRate`) as `Amount` , "
                +ReportQueries.invoicePrintQuery(user.getSettingTextOrZero("InvoiceRevertionLimit"), false, conds));

        // With the conditions above, an empty result means a wrong ID, a record no longer
        // editable, or one excluded by the user filter; one message covers all three.
        if(db.rowCount(datainput)<=0){
            throwException(translateLabel(user, "Transaction Record not found or no longer editable"));
        }

        // The cursor has to be moved onto the first row before any getInt or getString call; only
        // that first row is ever used.
        datainput.next();

        // The location check runs for every rpMode, before the switch and outside the save
        // branch's try, so a record from another location stops the form and the save alike and
        // the exception leaves processRequest.
        if(datainput.getInt("LocationID")!=user.getLocationId()){
            throw new Exception(""+translateLabel(user, "The transaction did not occur in your")+" "+translateLabel(user, user.getOfficeLocationLabel()));
        }
        // rpMode picks the branch; the form rendered in the default branch posts rpMode 5 through
        // writeDataEntryForm, so its submission comes back into the save branch.
        int dmode = getIntParam(req,"rpMode");
        switch(dmode)
        {
            // Modes 1 to 3 add nothing to the buffer, so only the lookup and the location check
            // run before the response is rendered.
            case 1:
            case 2:
            case 3:
                break;
            // Modes 4 and 5 share the save branch.
            case 4:
            case 5:
            {
                // Stays empty unless the whole revert-and-rebuild path finishes, so a failed save
                // or a name-only save hands appendReply an empty string.
                String xmlstr="";
                // Exceptions thrown inside this block, including the explicit ones for a missing
                // customer or a zero total, are caught below: SQLExceptions are logged, the rest
                // become the user's error text, and the method still goes on to renderResponse.
                try {
                    // The header ID comes from the looked-up row, so the reinserted header carries
                    // the same ID that passed the editable and user filters.
                    int pinvoiceId=datainput.getInt("ID");
                    int custId=datainput.getInt("CustomerID");
                    // CustomerIDA keys the walk-in customer record; it is used for the name update
                    // and is written back unchanged into the rebuilt header.
                    String custIdA=datainput.getString("CustomerIDA");
                    // A name-only save updates the walk-in customer's contact details; it can run
                    // in the same request as the full rebuild and, if so, runs first.
                    if(isNotBlank(getParam(req,"savenameonly"))){
                        // The three contact values are HTML-escaped before they reach
                        // updateCustomer.
                        String newName=getHtmlEscapedParam(req,"NewCustomerName");
                        String newAddress=getHtmlEscapedParam(req,"NewCustomerAddress");
                        String newMobile=getHtmlEscapedParam(req,"NewCustomerMobile");
                        // Only records with CustomerID 0, whose contact details live under
                        // CustomerIDA, are updated here; for a registered customer this request
                        // changes nothing.
                        if(custId==0){
                            // A blank name is rejected, while address and mobile may be empty.
                            if(isBlank(newName)){
                                throwException(translateLabel(user,"At least the name of the new")+" "+translateLabel(user,user.getCustomerLabel())+" "
                                        +translateLabel(user,"should be provided"));
                            }
                            // updateCustomer reporting false aborts the save with a translated
                            // message built from the customer label.
                            if(!updateCustomer(req,buf,user,db,custIdA,newName,newAddress,newMobile)){
                                throwException(translateLabel(user,"Could not update Walkin")+" "+translateLabel(user,user.getCustomerLabel())+" "
                                        +translateLabel(user,"information"));
                            }
                        }
                    }
                    // The revertinvoice flag is posted by a hidden input in the form below, so
                    // every normal submission of that form takes this path.
                    if(isNotBlank(getParam(req,"revertinvoice"))){
                        datainput.getString("DateTime");
                        // The original creator's UserID is kept for the rebuilt header, while
                        // LocationID is taken from the current user; the location check above
                        // guarantees the two locations match.
                        String userId=datainput.getString("UserID");
                        datainput.getString("UserID");
                        // A non-blank OF_ID is inserted as a quoted literal, and a blank one as
                        // SQL NULL rather than an empty string.
                        String ofId=datainput.getString("OF_ID");
                        String ofIdSql;
                        if(isNotBlank(ofId)){
                            ofIdSql="'"+ofId+"'";
                        } else {
                            ofIdSql="NULL";
                        }
                        datainput.getString("DateTime");
                        // The stored date and time columns are joined with a space inside one
                        // quoted literal, and that same literal is written to both DateTime and
                        // DateTime_, so an edit keeps the original timestamp.
                        String dateTimeSql="'"+datainput.getString("DateTime")+" "+datainput.getString("DateTime_")+"'";
                        // VAT rate and the inclusive flag start from the user's defaults and are
                        // replaced by the posted VatRate and VatInclusive whenever those are
                        // non-blank; the form always emits both inside its VAT group, so normally
                        // the posted values win.
                        float vatRate=user.vatRate;
                        int vatInclusive=user.vatInclusive;
                        if(isNotBlank(getParam(req,"VatRate"))){
                            vatRate=getFloatParam(req,"VatRate");
                        }
                        if(isNotBlank(getParam(req,"VatInclusive"))){
                            vatInclusive=getAbsIntParam(req,"VatInclusive");
                        }
                        // Both running totals are built from the posted cart lines, not from the
                        // stored header.
                        double taxableTotal=0.0;
                        double itemsTotal=0.0;
                        double discount=0.0;
                        // The invoice-level discount is accepted only when the
                        // CustomersCanGetDiscountDuringInvoicing setting is 1 and the user holds
                        // access 42; otherwise it stays 0 whatever was posted.
                        if(user.getCustomersCanGetDiscountDuringInvoicing()==1 && user.hasAccessId(42)){
                            discount=getDoubleParam(req,"Discount");
                        }
                        // The posted Total and Vat are provisional: both are replaced by server
                        // values further down, so the posted Total matters only for the zero-total
                        // check.
                        double total=getDoubleParam(req,"Total");
                        double vat=getDoubleParam(req,"Vat");
                        getParamString(req,"Items");
                        // ItemsData holds eight newline-separated lines per cart row, in the order
                        // described in the comment below.
                        String itemsData=trimString(getParam(req,"ItemsData"));
                        int currency=getIntParam(req,"Currency");
                        // The exchange rate comes from the stored header, so an edit keeps the
                        // original rate even though Currency is taken from the request.
                        float toGcRate=datainput.getFloat("ToGCRate");
                        if(isMissing(custId)){
                            throw new Exception("No "+user.getCustomerLabel()+" Selected ");
                        }
                        // The check uses the posted total rounded to a whole number: 0.4 rounds to
                        // 0 and is rejected, while 0.5 rounds to 1 and passes.
                        if((int)Math.round(total)==0){
                            throw new Exception(translateLabel(user,"The total on the transaction cannot be 0 "));
                        }
                        // An empty Valid Till date is stored as SQL NULL, and any other value as a
                        // quoted literal.
                        String validTo=getZonedDateParam(req,user,"QValidTo");
                        String validToSql;
                        if(isNotBlank(validTo)){
                            validToSql="'"+validTo+"'";
                        } else {
                            validToSql="NULL";
                        }
                        // The new Notes value is the stored notes plus an "Edited on:<time> by
                        // USER:<id>" stamp, escaped with mode 3 before it goes into a quoted
                        // literal; each edit starts from the stored text, so the stamps build up
                        // one per edit.
                        String notes=escapeByMode(datainput.getString("Notes")+" "+translateLabel(user,"Edited on")+":"+formatDateTimeAmPm(user.timeZoneOffset)+" "
                                +translateLabel(user,"by USER")+":"+user.getUserId(),3);
                        // each cart item is sent as 8 lines: type, id, qty, price, taxable, base unit price, discount, note
                        String[] fields=splitString("\n",itemsData);
                        int fieldCount=lengthOf(fields);
                        int fieldsPerItem=8;
                        String[] itemTypes=new String[fieldCount/fieldsPerItem];
                        int[] itemIds=new int[fieldCount/fieldsPerItem];
                        double[] qtys=new double[fieldCount/fieldsPerItem];
                        double[] unitPrices=new double[fieldCount/fieldsPerItem];
                        double[] basePrices=new double[fieldCount/fieldsPerItem];
                        double[] itemDiscounts=new double[fieldCount/fieldsPerItem];
                        String[] itemNotes=new String[fieldCount/fieldsPerItem];
                        String[] taxables=new String[fieldCount/fieldsPerItem];
                        int row=-1;
                        // pos walks the field list eight lines at a time while row counts up from
                        // 0, so fields[pos+n] is field n of the current row.
                        for(int pos=0;pos<fieldCount;pos+=fieldsPerItem){
                            row++;
                            itemTypes[row]=trimString(fields[pos]);
                            // Fields are read by position in the order the page's Validate
                            // function writes them, so a change to the order has to be made in the
                            // script and here together.
                            itemIds[row]=parseIntSafe(trimString(fields[pos+1]));
                            qtys[row]=parseDoubleSafe(trimString(fields[pos+2]));
                            unitPrices[row]=parseDoubleSafe(trimString(fields[pos+3]));
                            // The taxable flag is kept as text and compared with "1" below.
                            taxables[row]=trimString(fields[pos+4]);
                            basePrices[row]=parseDoubleSafe(trimString(fields[pos+5]));
                            itemDiscounts[row]=parseDoubleSafe(trimString(fields[pos+6]));
                            itemNotes[row]=trimString(fields[pos+7]);
                            // Validate appends '_' to every note, so even an empty note gives a
                            // non-empty last line; the marker is stripped here before storage.
                            itemNotes[row]=removeTrailingChar(itemNotes[row],'_');
                            // The unit price here is the cart's discounted price (column 7,
                            // UnitPriceA minus the per-unit discount), so line discounts already
                            // reduce itemsTotal; for example, qty 3 at price 45 adds 135.
                            itemsTotal+=round2(qtys[row])*round2(unitPrices[row]);
                            // Only rows whose taxable field is "1" count toward the VAT base.
                            if(equalsIgnoreCaseNullable(taxables[row],"1")){
                                taxableTotal+=round2(qtys[row])*round2(unitPrices[row]);
                            }
                            // A row with quantity zero or below aborts the whole save, even though
                            // its amount was already added to the running totals.
                            if(qtys[row]<=0.0){
                                throwException(""+translateLabel(user,"Quantity not provided for one of the items"));
                            }
                        }
                        // Without the discount setting and access 42, every posted per-item
                        // discount is reset to zero before it can be stored.
                        int length=itemIds.length;
                        if(user.getCustomersCanGetDiscountDuringInvoicing()!=1 || !user.hasAccessId(42)){
                            for(int k=0;k<length;k++){
                                itemDiscounts[k]=0.0;
                            }
                        }
                        // Looks for any positive per-item discount; the first one found is enough.
                        boolean hasItemDiscount=false;
                        for(int k=0;k<length;k++){
                            if(itemDiscounts[k]>0.0){
                                hasItemDiscount=true;
                                break;
                            }
                        }
                        // Item and invoice discounts exclude each other: one positive item
                        // discount zeroes the invoice discount, matching the page script that
                        // clears and hides the invoice discount control in the same case.
                        if(hasItemDiscount){
                            discount=0.0;
                        }
                        // VAT is the rate applied to the taxable total and rounded to cents; for
                        // example, rate 16 on a taxable total of 250 gives 40.0.
                        double computedVat=Math.round(vatRate/100.0F*taxableTotal*100.0)/100.0;
                        double grossTotal;
                        double netTotal;
                        // With itemsTotal 200 and VAT 32, inclusive mode treats the item prices as
                        // already containing the VAT, giving a net of 168, while exclusive mode
                        // keeps a net of 200 and adds the VAT on top.
                        if(vatInclusive==1){
                            grossTotal=itemsTotal;
                            netTotal=itemsTotal-computedVat;
                        } else {
                            grossTotal=itemsTotal+computedVat;
                            netTotal=itemsTotal;
                        }
                        // The discount comes off the net figure: inclusive 168-20=148, exclusive
                        // 200-20=180; this becomes the stored Total.
                        double subTotal=netTotal-discount;
                        // After these two steps total always equals subTotal and vat always equals
                        // computedVat, whatever the client posted.
                        if(subTotal!=total){
                            total=subTotal;
                        }
                        if(computedVat!=vat){
                            vat=computedVat;
                        }
                        // spread the invoice discount over the items
                        if(!hasItemDiscount && discount>0.0){
                            // The denominator works out to itemsTotal in both VAT modes (net+VAT
                            // inclusive, net exclusive), so the share is the discount as a
                            // fraction of the item total; for example, a discount of 20 on items
                            // worth 200 gives 0.1.
                            double discountShare=discount/(total+vatInclusive*vat+discount);
                            for(int k=0;k<length;k++){
                                // Each item's share is taken from its base price (UnitPriceA) and
                                // rounded to the user's autoPriceDecimalPlaces; a base price of 50
                                // with share 0.1 gives 5.0 per unit.
                                itemDiscounts[k]=roundDouble(discountShare*round2(basePrices[k]),user.autoPriceDecimalPlaces);
                            }
                        }
                        // The transaction starts before the revert dispatch, so the revert, the
                        // header insert and every item insert all happen before the single commit
                        // below.
                        db.begin();
                        debugLog(user,"calling for deletion of entire invoicep");
                        // These request attributes are set on the shared request before the
                        // dispatch so the dispatched revert page can read them.
                        req.setAttribute("ign_pre_called_amodule", true);
                        req.setAttribute("TransactionCommit", false);
                        req.setAttribute("nosavedeleted", "true");
                        // The revert page runs with a CapturingResponse wrapper instead of the
                        // real response, under the Cust_TransRevert2 path and servlet class.
                        dispatchPageSafely(req,new CapturingResponse(resp),db,user,"/Cust_TransRevert2.jsp",CustTransRevert2Servlet.class);
                        // The revert's outcome is read back from the TransactionSuccess request
                        // attribute; anything but a true value aborts the save, with the user's
                        // error text appended to the message.
                        if(!isTrueObject(req.getAttribute("TransactionSuccess"))){
                            throwException(translateLabel(user,"Transfered execution")+" "+translateLabel(user,"for")+" "+translateLabel(user,user.getQuotationLabel())+" "
                                    +translateLabel(user,"cancelation failed")+" -- "+user.getError());
                        }
                        // The header is reinserted under the same ID with the original timestamp,
                        // creator and exchange rate, together with the server-computed Total, Vat
                        // and Discount and the current user's location; all values are joined into
                        // the SQL text directly.
                        db.executeUpdate("INSERT INTO `invoicep` (`ID` ,`OF_ID`,`DateTime` ,`DateTime_`,`QValidTo`,`CustomerID` ,`CustomerIDA` ,`Currency`,`Total`,`Vat`,`Discount` ,`UserID`,`LocationID`,`VatInclusive`,`ToGCRate`,`Notes`)VALUES ("
                                +pinvoiceId+" ,"+ofIdSql+", "+dateTimeSql+", "+dateTimeSql+" ,"+validToSql+", '"+custId+"','"
                                +custIdA+"', '"+currency+"','"+total+"', '"+vat+"', '"+discount+"','"+userId
                                +"', '"+user.getLocationId()+"',"+vatInclusive+","+toGcRate+",'"+notes+"')");
                        // The stored DateTime and DateTime_ are read back so the reply carries the
                        // values exactly as the database holds them.
                        QueryResult saved=db.executeQuery(" select `DateTime`,`DateTime_` from `invoicep`  where  `ID`='"+pinvoiceId+"'");
                        saved.next();
                        String savedDateTime=saved.getString("DateTime")+" "+saved.getString("DateTime_");
                        int itemCount=itemIds.length;
                        // Rows are inserted in posted order; type "0" goes to servicesitemsp and
                        // type "1" to productsitemsp, and a row with any other type is skipped.
                        for(int k=0;k<itemCount;k++){
                            if(equalsIgnoreCaseNullable(itemTypes[k],"0")){
                                // The service is looked up by ID first; a blank ID column in the
                                // result aborts the save inside the open transaction.
                                QueryResult service=db.executeQuery("select `ID`,`Price`,`Name` from `services` where `ID`="+itemIds[k]);
                                service.next();
                                if(isBlank(service.getString("ID"))){
                                    throwException("The Specified Service Record Not Found");
                                }
                                // Each service row stores the discounted UnitPrice, the base
                                // UnitPriceA and the per-unit ItemDiscount; the note goes through
                                // escapeNoteLiteral before it is quoted.
                                db.executeUpdate("INSERT INTO `servicesitemsp` (`PInvoiceID` ,`ServiceID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount` )VALUES ('"
                                        +pinvoiceId+"', '"+itemIds[k]+"', '"+escapeNoteLiteral(itemNotes[k])+"', '"+qtys[k]+"','"
                                        +unitPrices[k]+"', '"+basePrices[k]+"','"+itemDiscounts[k]+"')");
                            } else if(equalsIgnoreCaseNullable(itemTypes[k],"1")){
                                // The stock lookup is limited to the user's location and, when
                                // UsersAttachedToWareHouse is 1, to stock the user may use, so
                                // stock outside those filters reads as not found.
                                Map stockConds=new HashMap<>();
                                if(user.getSettingInt("UsersAttachedToWareHouse")==1){
                                    stockConds.put("AllowedUserID",user.getUserId()+"");
                                }
                                stockConds.put("LocationID",user.getLocationId()+"");
                                stockConds.put("StockID",itemIds[k]+"");
                                QueryResult stock=db.executeQuery("SELECT "+SqlQueries.buildStockQuery(stockConds));
                                stock.next();
                                // A blank ID column in the stock result aborts the save with a
                                // translated "stock record not found" message.
                                if(isBlank(stock.getString("ID"))){
                                    throwException(translateLabel(user,"the specified")+" "+translateLabel(user,"stock record")+" "
                                            +translateLabel(user,"not found"));
                                }
                                // Product rows store the same price, base price, discount and
                                // escaped note columns as service rows, keyed by StockID.
                                db.executeUpdate("INSERT INTO `productsitemsp` (`PInvoiceID` ,`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount` )VALUES ('"
                                        +pinvoiceId+"', '"+itemIds[k]+"', '"+escapeNoteLiteral(itemNotes[k])+"', '"+qtys[k]+"','"
                                        +unitPrices[k]+"', '"+basePrices[k]+"','"+itemDiscounts[k]+"')");
                            }
                        }
                        // The submission is logged before the commit.
                        logSubmission(req,db,user);
                        // A false commit result is turned into an error carrying the database's
                        // last error text.
                        if(!db.commit()){
                            throwError(db.getLastError());
                        }
                        // The audited amount is subTotal plus VAT: 148+32=180 in the inclusive
                        // example and 180+32=212 in the exclusive one.
                        String auditText=translateLabel(user,"Edited")+" "+translateLabel(user,user.getQuotationLabel())+" "+translateLabel(user,"with")+" ID:"+pinvoiceId
                                +" "+translateLabel(user,"for")+" "+translateLabel(user,user.getCustomerLabel())+": "+custId+" "+translateLabel(user,"Amount")
                                +":"+user.getCurrencyEntityById(currency)+(subTotal+computedVat);
                        logActivity(req,user,db,auditText);
                        // The same audit text goes to the users subscribed to notification code
                        // 36.
                        notifyUsers(user,db,36,auditText);
                        // The success notice repeats the ID, customer and amount in the user's
                        // translated labels.
                        user.setNotice(translateLabel(user,translateLabel(user,user.getQuotationLabel())+" "+translateLabel(user,"with"))+" ID: "+pinvoiceId+" "+translateLabel(user,"for")
                                +" "+translateLabel(user,user.getCustomerLabel())+": "+custId+" "+translateLabel(user,"Amount")+":"+user.getCurrencyEntityById(currency)
                                +(subTotal+computedVat)+" "+translateLabel(user,"saved"));
                        // The reply is a single TransactionID element with val, DateTime, UserID
                        // and StaffName attributes.
                        xmlstr=xmlstr+"<TransactionID ";
                        xmlstr=xmlstr+"val=\""+pinvoiceId+"\" ";
                        xmlstr=xmlstr+"DateTime=\""+savedDateTime+"\" ";
                        // UserID and StaffName here describe the editing user, while the stored
                        // header keeps the original creator's UserID.
                        xmlstr=xmlstr+"UserID=\""+user.getUserId()+"\" ";
                        xmlstr=xmlstr+"StaffName=\""+user.getFirstAndLastName()+"\" ";
                        xmlstr=xmlstr+" />";
                        // The two result sets are closed only on the success path.
                        closeQuery(saved);
                        closeQuery(datainput);
                    }
                } catch(SQLException e){
                    // SQL failures are logged with the last query text and the servlet name.
                    logSqlError(db.getLastQuery(),e,user,getServletName());
                } catch(Exception e){
                    // Any other failure, including the explicit validation throws, ends up as the
                    // user's error message.
                    user.setError(e.getMessage());
                }
                // The reply is appended whether the save succeeded or not; after a failure xmlstr
                // is empty.
                appendReply(buf,user,xmlstr);
                break;
            }
            // Any other rpMode renders the edit form for the looked-up record.
            default:
            {
                String xmlstr="";
                // Registered customer details are read by CustomerID; the walk-in branch below
                // replaces them when CustomerID is 0.
                int mcustID=datainput.getInt("CustomerID");
                QueryResult $cresult=db.executeQuery(" select `PriceDiscountPercent`,`IADiscount`,`SDiscount`,`Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='"+mcustID+"'");
                $cresult.next();

                String ctname=$cresult.getString("CustName");//Contact Person Name
                String coname=$cresult.getString("CompanyName");//Company Name
                String ctitle=nullToEmpty($cresult.getString("Title"));//customer Title
                String cphone;
                String caddress;

                // The mobile number is preferred, and the landline is used only when the mobile
                // value fails isNotNullString.
                if(isNotNullString($cresult.getString("MobileNumber"))){
                    cphone=$cresult.getString("MobileNumber");//Mobile Phone
                } else cphone=$cresult.getString("PhoneNumber");//Phone

                // The address shown is the address, region and country joined with single spaces.
                caddress=$cresult.getString("Address")+ " "+$cresult.getString("State_Region")+ " "+$cresult.getString("Country");

                // The customer's three discount settings are passed through unchanged into hidden
                // spans that the page script reads when it reprices items.
                String ciadiscount=$cresult.getString("IADiscount");
                String cpricediscountpercent=$cresult.getString("PriceDiscountPercent");
                String csdiscount=$cresult.getString("SDiscount");//discount

                closeQuery($cresult);
                boolean iswlking=false;
                // For walk-in records the contact data comes from customers1 keyed by CustomerIDA,
                // and the name, phone and address inputs below become editable.
                if(equalsIntString(mcustID,"0")){
                    iswlking=true;
                    mcustID=datainput.getInt("CustomerIDA");
                    QueryResult rswlk=db.executeQuery("select * from `customers1`   where  `ID`='"+mcustID+"'");
                    if(rswlk.next()){
                        ctname= rswlk.getString("Name");
                        cphone=rswlk.getString("Mobile");
                        caddress=rswlk.getString("Address");
                        // Walk-in records have no title or company, so both are blanked and only
                        // the walk-in name, phone and address are shown.
                        ctitle=coname=""; //nullify title and company name
                    }
                    closeQuery(rswlk);
                }
                // The stored Total is net of both discount and VAT, as written by the save branch.
                double total=datainput.getDouble("Total");
                double discount=datainput.getDouble("Discount");
                double vat=datainput.getDouble("Vat");
                int rendertype=user.getRenderType();
                appendString(buf, "<script type=\"text/javascript\">");

                int vatinclu=datainput.getInt("VatInclusive");
                double $vatbase;
                // This rebuilds the items total the save branch started from: for stored Total
                // 180, Discount 20, Vat 32 in exclusive mode it gives 200, and in inclusive mode
                // Total 148 plus 20 gives 168, then 200 once the VAT is added back.
                double itemsobjtotal=total+discount;
                //if vat inclusive now add,its exclusive you already have the total
                if(vatinclu==1) {
                    itemsobjtotal+=vat;
                    // In inclusive mode the VAT base equals the items total (200 in the example),
                    // so the amount to pay is 200-20=180.
                    $vatbase=itemsobjtotal;
                }
                else {$vatbase=itemsobjtotal+vat;}
                // The rate is recovered from stored amounts, e.g. 32/200*100 = 16 in both
                // examples, rounded to two places.
                double $vatrate=roundDouble(vat/(itemsobjtotal) *100,2);// recompute vatrate
                // The recovered rate and mode seed the script's VatRate and VatInclusive, which
                // calcTotal_Vat reads; isinvoice is false on this page.
                appendString(buf,"pU.ps."+pre+".VatRate=   "+$vatrate+" ;\n"+"pU.ps."+pre+".VatInclusive=   "+vatinclu+" ;\n"+"pU.ps."+pre+".isinvoice=false;\n");
                // iswalking lets calcTotal_Vat copy ToPay into the hidden Paid field for walk-in
                // records, and callprint opens the printer page with type=p for a given record ID.
                appendString(buf,"pU.ps."+pre+".iswalking="+booleanString(iswlking)+";" +
                        " pU.ps."+pre+".callprint=function(PInvoiceID)\n" +
                        "{\n" +
                        "\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&rto=1&type=p&ID=\"+PInvoiceID,\""+translateLabel(user,"Print")+" \"+UserPreferences['QuotationLabel']+\":\"+PInvoiceID);\n" +
                        "}\n");
                // set readonly properity on the price input if user not granted custom price permission
                String $readonly="";
                // Without access 112 the price input of product rows and of newly added rows is
                // rendered readonly.
                boolean $aeditprice=user.hasAccessId(112);
                if(!$aeditprice) $readonly="readonly=\"readonly\"";
                appendString(buf, "</script>");

                // The form posts rpMode 5 and wires the script's reset, validation and print
                // functions into the shared form handling.
                writeDataEntryForm(buf, user, pre,new String[]{"rpMode","5",
                        "onpostformreset","pU.ps."+pre+".resetform","validator","pU.ps."+pre+".Validate",
                        "printpophandler","pU.ps."+pre+".callprint"});

                // The hidden revertinvoice input sends every submission down the rebuild path; the
                // hidden customertype radios mirror whether CustomerID is above 0, which decides
                // if the customer discounts apply; the contact inputs share their names with the
                // parameters the name-only save reads.
                appendString(buf, "<input type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>" +
                        "<input type=\"hidden\" name=\"PInvoiceID\" id=\""+pre+"PInvoiceID\" value=\""+datainput.getInt("ID")+"\"/>"+
                        "<input type=\"hidden\" name=\"CustomerID\" id=\""+pre+"CustomerID\" value=\""+datainput.getInt("CustomerID")+"\"/>"+

                        "<input style='display:none' id=\""+pre+"customertype1\"  rbig=\"1\" type=\"radio\" "+(datainput.getInt("CustomerID")>0?"checked":"")+" name=\"customertype\" value=\"1\"/>"+
                        "<input style='display:none' id=\""+pre+"customertype0\"  rbig=\"1\" type=\"radio\" "+(datainput.getInt("CustomerID")==0?"checked":"")+" name=\"customertype\"  value=\"0\"/>"+

                        "     <table class=\"table table-condensed table-striped\" >" +
                        "       <tbody>"+
                        "<tr><td>"+user.getQuotationLabel()+" ID:</td><td>"+datainput.getInt("ID")+"</td></tr>"+
                        "<tr><td>"+user.getCustomerLabel()+" ID:</td><td>"+datainput.getInt("CustomerID")+"</td></tr>"+
                        "<tr><td>"+translateLabel(user,"Phone Number")+":</td> <td><input "+(!iswlking?"readonly":"")+" type=\"text\" id=\""+pre+"NewCustomerMobile\" name=\"NewCustomerMobile\" value=\""+escapeHtmlEntities(cphone)+"\"/></td></tr>"+
                        "<tr><td>"+translateLabel(user,user.getContactNameLabel())+":</td><td><input "+(!iswlking?"readonly":"")+" type=\"text\" id=\""+pre+"NewCustomerName\" name=\"NewCustomerName\" value=\""+escapeHtmlEntities(ctitle+" "+ctname)+"\" size=\"50\"/> </td></tr>"+
                        "<tr><td>"+translateLabel(user,user.getCompanyNameLabel())+":</td><td>"+escapeHtmlEntities(coname)+"</td></tr>"+

                        "<tr><td>"+translateLabel(user,"Address")+":</td><td><input "+(!iswlking?"readonly":"")+" type=\"text\" id=\""+pre+"NewCustomerAddress\" name=\"NewCustomerAddress\" value=\""+escapeHtmlEntities(caddress)+"\" size=\"50\"/> </td> </tr>"+

                        "     <tr><td>"+translateLabel(user,"Date/Time")+":</td><td>"
                        +formatDateAmPm(user.timeZoneOffset,datainput.getString("DateTime")+" "+datainput.getString("DateTime_"))+"</td></tr>"+
                        "<tr><td>"+translateLabel(user,user.getOfficeLocationLabel())+" ID:</td><td>"+datainput.getString("LocationID")+"</td></tr>"+

                        "<tr><td>"+translateLabel(user,"Amount")+":</td><td>"
                        +formatDoubleWithPrefix(datainput.getDouble("Amount"), user.getCurrencyEntityById(datainput.getInt("Currency")))  +"</td></tr>"+

                        "<tr><td>"+translateLabel(user,user.getUserLabel())+" ID:</td><td>"+datainput.getString("UserID")+"</td></tr>"+
                        "<tr><td>"+translateLabel(user,"Notes")+"/"+translateLabel(user,"Remarks")+":</td><td>"+datainput.getString("Notes")+"</td></tr>"+


                        "<tr id=\""+pre+"customerinfolabel\"><td></td><td>" +
                        "<span class='hide SDiscount' val='"+csdiscount+"'></span>"+
                        "<span class='hide IADiscount' val='"+ciadiscount+"'></span>"+
                        "<span class='hide PriceDiscountPercent' val='"+cpricediscountpercent+"'></span>"+
                        "</td></tr>"+
                        "</tbody>"+
                        "</table>");

                appendString(buf,"<hr class=\"clear\" width=\"100%\" />");

                // The left column holds the currency picker preset to the record's currency, the
                // exchange-rate field and the Valid Till date.
                appendString(buf,"<div class=\"col-sm-6\" >");
                appendCurrencyPicker(buf, user, pre,datainput.getInt("Currency"));
                appendToGcRate(buf, user, pre);

                // Valid Till starts from the stored QValidTo and is posted back as QValidTo, which
                // the save branch stores as NULL when empty.
                renderDateDropdown(buf, user,
                        "QValidTo", datainput.getString("QValidTo"),"",
                        translateLabel(user,"Valid Till"));
                appendString(buf,"</div>");

                //=================Barcode input and warehouse selection
                appendString(buf,"<div class=\"col-sm-6\" >");
                // The barcode box appears only for render types 1 and 2 and users with access 53;
                // its quantity starts at 1 when the BarcodeScanner setting is 1.
                if((rendertype==1 || rendertype==2) && user.hasAccessId(53) ){
                    //Barcode Scan Box
                    writeFormGroupField(buf, user, translateLabel(user,"Barcode /StockID"),
                            "<div class=\"input-group\" > "+
                                    "    <input size=\"6\"  type=\"text\" id=\""+pre+"SearchStockID\"  onkeypress=\"doonenter(event,function(){pU.ps."+pre+".selectsearchstockid($$('"+pre+"SearchStockID'),$$('"+pre+"Qtyf')); return false;})\" />"+
                                    "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+pre+"SearchStockID')\"/>"+
                                    "     Qty: <input size=\"5\"  type=\"text\" id=\""+pre+"Qtyf\" value=\""+(user.getSettingInt("BarcodeScanner")==1?"1":"")+"\" class=\"numeric\"  />"+
                                    "<input type=\"button\"   value=\"+\"   onclick=\"pU.ps."+pre+".selectsearchstockid($$('"+pre+"SearchStockID'),$$('"+pre+"Qtyf')); return false;\"/>" +
                                    "</div>");
                }

                // The warehouse filter appears for any non-zero render type; choosing one reloads
                // the item picker through togglewarehouse.
                if(user.getRenderType() != 0) {
                    writeFormGroupStart(buf, user, translateLabel(user,user.getWareHouseLabel()));
                    appendString(buf, "<select class=\"form-control\" onchange=\"pU.ps."+pre+".togglewarehouse(this.value)\" >"
                            + "<option value=''>"+translateLabel(user,"Any")+"</option>");

                    // Only enabled warehouses at the user's location are listed.
                    String query="SELECT * FROM `warehouses` where `Enabled`=1 and  `LocationID`='"+user.getLocationId()+"' ";
                    if(user.getSettingInt("UsersAttachedToWareHouse") == 1) {
                        // Wrapping UserIDS in commas makes the match exact: for "3,7,12", user 7
                        // matches ",3,7,12," but user 1 does not match ",12,"; warehouses with
                        // NULL UserIDS are open to everyone.
                        query+=" and ( `warehouses`.`UserIDS` IS NULL  OR concat(',',`warehouses`.`UserIDS`,',') like '%,"+user.getUserId()+",%'  )";
                    }
                    String selectedAttr="";
                    QueryResult warehouseRs= db.executeQuery(query);
                    while(warehouseRs.next()){
                        selectedAttr="";
                        // The warehouse matching the user's WareHouseID setting is preselected;
                        // the "Any" option comes first.
                        if(user.getSettingInt("WareHouseID") == warehouseRs.getInt("ID"))
                            selectedAttr="selected";
                        appendString(buf, "<option value='"
                                +warehouseRs.getString("ID")+"' "+selectedAttr+">"+warehouseRs.getString("Name")+"</option>");
                    }
                    warehouseRs.close();
                    appendString(buf, "</select>");
                    writeFormGroupEnd(buf, user);
                }
                appendString(buf,"</div>");

                //===========table for items
                String sdiscount="";
                // Discount columns are hidden unless the discount setting is on and the user holds
                // access 42, the same gate the save branch applies.
                if(user.getCustomersCanGetDiscountDuringInvoicing()==0 || !user.hasAccessId(42))
                    sdiscount=" display:none; ";
                // Each cart row has 19 cells that the script addresses by index: 0 S/N, 1
                // description, 2 note, 3 warehouse, 4 qty, 5 UnitPriceA, 6 discount, 7 price, 8
                // amount, 9 delete, then hidden 10 id, 11 base price, 12 type, 13 stock, 14 row
                // number, 15 retail, 16 PSID, 17 tier rates, 18 taxable.
                appendString(buf,"<hr class=\"clear\" width=\"100%\" /><div  class=\"scrolldiv table-responsive\">"+
                        "       <table class=\"table table-condensed table-striped SalesItems\"   id=\""+pre+"SalesItems\"   >"+
                        "       \t<thead>"+
                        "<tr>"+
                        "<th>"+translateLabel(user,"S/N")+"</th>"+
                        "<th>"+translateLabel(user,"Description")+"</th>" +
                        "<th style=\""+((user.getSettingInt("AllowAddNotesToInvoiceItems") == 1)?"":"display:none")+"\" >"+translateLabel(user,"Notes")+"</th>" +
                        "<th>"+translateLabel(user,user.getWareHouseLabel())+"</th>" +
                        "<th>"+translateLabel(user,"Qty")+"</th>" +
                        "<th>"+translateLabel(user,"Unit Price")+"</th>  " +
                        "<th style=\""+sdiscount+"\">"+translateLabel(user,"Disc")+"</th>  " +
                        "<th style=\""+sdiscount+"\">"+translateLabel(user,"Price")+"</th>  " +
                        "<th>"+translateLabel(user,"Amount")+"</th>" +
                        "<th></th>" +
                        "</tr>"+
                        "</thead>"+
                        "       \t<tbody>");
                // Product items are loaded by the requested record ID, ordered by ProductID.
                Map cook=new HashMap<>();
                cook.put("PInvoiceID",id+"");

                //load the item to edit
                QueryResult items=db.executeQuery("SELECT "+SqlQueries.buildProductItemsPQuery("",cook)+"  order by   `ProductID` ASC");

                // One counter numbers product rows first and service rows after them, so the
                // item_<n> row ids stay unique across both lists and deletecartitem can find any
                // row.
                int $l=0;
                while(items.next()){
                    $l++;
                    // Product rows are type 1 with the "R_1_" ssid and barcode attributes the
                    // barcode lookup searches; the discount cell is left empty when the header
                    // holds an invoice-level discount, and the hidden stock cell is set to twice
                    // the quantity.
                    appendString(buf,"<tr class=\"item\" id=\""+pre + "item_" + $l +  "\" ssid=\"R_1_"+items.getString("StockID")+"\" barcode=\"R_1_"+items.getString("Barcode")+"\" >"+
                            "<td>"+$l+"</td>"+
                            "<td class=\"link \" onclick=\"pU.ps."+pre+".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+pre+".updatecart\"/><span>" + items.getString("Product") + "</span></td>" +
                            "<td class=\" \"  style=\""+((user.getSettingInt("AllowAddNotesToInvoiceItems") == 1)?"":"display:none")+"\"><input class=\"inlineeditor\" maxlength=\"50\" value=\""+escapeHtmlEntities(items.getString("Note"))+"\" /></td>" +
                            "<td>"+items.getString("WareHouse")+"</td>" +
                            "<td class=\" \" ><input class=\"inlineeditor2 numeric valid1\" value=\""+formatNumber(items.getDouble("Qty"),2)+"\" "+changeEventAttr+"=\"pU.ps."+pre+".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span>" + (isNotBlank(items.getString("Measure"))?" "+items.getString("Measure"):"") + "</span></td>" +
                            "<td class=\" \" ><input class=\"inlineeditor "+(($aeditprice)?"priceedited":"")+"  valid1\" value=\""+formatNumber(items.getDouble("UnitPriceA"),2)+"\" "+$readonly+"  "+changeEventAttr+"=\"pU.ps."+pre+".editQtyPrice(this,false)\" /></td>" +

                            "<td style=\""+sdiscount+"\" ><input "+(( user.getSettingInt("DirectDiscountEntryAllowed")==0) ?"readonly":"")+" class=\"inlineeditor\" value=\""+((datainput.getDouble("Discount")>0)?"":formatAmountDigits(items.getString("ItemDiscount"),2))+"\" "+changeEventAttr+"=\"pU.ps."+pre+".editQtyPrice(this,false)\" /></td>" +
                            "<td style=\""+sdiscount+"\" >"+formatNumber(items.getDouble("UnitPrice"),2)+"</td>" +

                            "<td>"+ formatNumber(items.getDouble("Qty")* items.getDouble("UnitPrice"),2)+"</td>" +
                            "<td><a  onclick=\"pU.ps."+pre+".deletecartitem("+$l+")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"+//last column is hidden
                            "<td class=\"hide\">"+items.getString("StockID")+"</td>"+ //Service/StockID
                            "<td class=\"hide\">"+items.getString("UnitPriceA")+"</td>"+ //BaseUnitPrice
                            "<td class=\"hide\">1</td>"+//Type
                            "<td class=\"hide\">"+items.getDouble("Qty")*2+"</td>"+//UnitsInStock
                            "<td class=\"hide\">"+$l+"</td>"+
                            "<td class=\"hide\">"+formatNumber(items.getDouble("SellingPrice"),2)+"</td>"+//reatil price
                            "<td class=\"hide\">"+items.getString("SDiscount")+"</td>"+//PSID
                            "<td class=\"hide\">"+items.getString("SDiscount")+"</td>"+//Whole sale price Discount rates
                            "<td class=\"hide\">"+items.getString("Taxable")+"</td>"+// taxable
                            "</tr>\t\n");

                }

                //load the services to edit
                items=db.executeQuery("SELECT `servicesitemsp`.*,`services`.`Taxable`,`services`.`Name` as `Service` FROM `servicesitemsp`,`services` where  `servicesitemsp`.`ServiceID`=`services`.`ID` and `servicesitemsp`.`PInvoiceID` = '"+id+"' order by   `servicesitemsp`.`ServiceID` ASC");
                // Service rows are type 0 with "R_0_" ids, no warehouse and empty retail, PSID and
                // tier cells; their quantity input calls editQtyPrice with false, so a quantity
                // change never reprices a service.
                while(items.next()){
                    $l++;
                    appendString(buf,"<tr class=\"item\" id=\""+pre + "item_" + $l +  "\" ssid=\"R_0_"+items.getString("ServiceID")+"\">"+//ssid is stock service ID
                            "<td>"+$l+"</td>"+
                            "<td class=\"link \"  onclick=\"pU.ps."+pre+".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+pre+".updatecart\"/><span>" + items.getString("Service") + "</span></td>" +

                            "<td class=\" \"   style=\""+((user.getSettingInt("AllowAddNotesToInvoiceItems") == 1)?"":"display:none")+"\"><input class=\"inlineeditor\" maxlength=\"50\" value=\""+escapeHtmlEntities(items.getString("Note"))+"\" /></td>" +
                            "<td></td>" +
                            "<td class=\" \" ><input class=\"inlineeditor numeric valid1\" value=\""+formatNumber(items.getDouble("Qty"),2)+"\" "+changeEventAttr+"=\"pU.ps."+pre+".editQtyPrice(this,false)\" errmsg=\"Enter the Qty\"/></td>" +
                            "<td class=\" \" ><input class=\"inlineeditor "+(($aeditprice)?"priceedited":"")+" valid1\" value=\""+formatNumber(items.getDouble("UnitPriceA"), 2)+"\"  "+changeEventAttr+"=\"pU.ps."+pre+".editQtyPrice(this,false)\" /></td>" +
                            "<td style=\""+sdiscount+"\" ><input "+(( user.getSettingInt("DirectDiscountEntryAllowed")==0) ?"readonly":"")+" class=\"inlineeditor\" value=\""+((datainput.getDouble("Discount")>0)?"":formatAmount(items.getString("ItemDiscount")))+"\" "+changeEventAttr+"=\"pU.ps."+pre+".editQtyPrice(this,false)\" /></td>" +

                            "<td style=\""+sdiscount+"\" >"+formatNumber(items.getDouble("UnitPrice"), 2)+"</td>" +
                            "<td>"+ formatNumber(items.getDouble("Qty")* items.getDouble("UnitPrice"),2)+"</td>" +
                            "<td><a  onclick=\"pU.ps."+pre+".deletecartitem("+$l+")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"+//last column is hidden
                            "<td class=\"hide\">"+ items.getString("ServiceID")+"</td>"+ //Service/StockID
                            "<td class=\"hide\">"+items.getString("UnitPriceA")+"</td>"+ //BaseUnitPrice
                            "<td class=\"hide\">0</td>"+//Type
                            "<td class=\"hide\">"+items.getDouble("Qty")*2+"</td>"+//UnitsInStock
                            "<td class=\"hide\">"+$l+"</td>"+
                            "<td class=\"hide\"></td>"+//reatil price
                            "<td class=\"hide\"></td>"+//PSID
                            "<td class=\"hide\"></td>"+//Whole sale price Discount rates
                            "<td class=\"hide\">"+items.getString("Taxable")+"</td>"+//Taxable
                            "</tr>\t\n");

                }


                appendString(buf,"</tbody></table></div><hr class=\"clear\" width=\"100%\" />");

                //Items Total
                renderHiddenField(buf, user,"Items", "", new String[]{ "id", pre+"Items"});
                // ItemsData and TheTotal start empty and are filled on the client: ItemsData by
                // Validate before submit, TheTotal by calcTotal_Vat as the net amount.
                renderHiddenField(buf, user,"ItemsData", "", new String[]{ "id", pre+"ItemsData"});
                renderHiddenField(buf, user,"TheTotal" , "", new String[]{ "id", pre+"TheTotal"});

                // The discount group is hidden when the discount setting is 0, though the Discount
                // field is still posted.
                String discountStyle="";
                if(user.getCustomersCanGetDiscountDuringInvoicing()==0) discountStyle=" display:none; ";
                // The read-only Sub Total shows the rebuilt items total (200 in the examples)
                // until the script recalculates it.
                writeDatalistFormGroup(buf, user, "Total",itemsobjtotal+"", user.getCurrencyHtmlEntity(),
                        translateLabel(user,"Sub Total"), true, pre,
                        new String[]{ "id", pre+"Total", "readonly", "readonly" });

                // The VAT group is only hidden when TaxEnabled is 0, so VatRate and VatInclusive
                // are still posted and still override the user's defaults on save.
                appendString(buf, "<div style=\""+(user.getSettingInt("TaxEnabled")==0?"display:none;":"")+" \" >");
                writeFormGroupField(buf, user, translateLabel(user,"VAT"),
                        "<div class=\"input-group\" >"+
                                "<span class=\"input-group-addon "+pre+"tcurrency\">"+user.getCurrencyHtmlEntity()+"</span>" +

                                "<input   name=\"Vat\" value=\""+vat+"\" type=\"text\" id=\""+pre+"Vat\" readonly=\"readonly\" class=\"form-control\" style=\"max-width:150px;margin-right:10px;margin-left:0;\" />"+
                                "<input   name=\"VatRate\"  type=\"text\" value=\""+$vatrate+"\" "+changeEventAttr+"=\"pU.ps."+pre+".VatRate=this.value;pU.ps."+pre+".calcTotal_Vat(true)\"" +
                                " maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%" +
                                "<select name=\"VatInclusive\" "+changeEventAttr+"=\"pU.ps."+pre+".VatInclusive=this.value;pU.ps."+pre+".calcTotal_Vat(true)\"" +
                                " style=\"max-width:60px;margin-right:0;margin-left:2px;\">" +
                                "<option value='1' "+ (vatinclu==1?" selected ":"")   +" >"+translateLabel(user,"Inclusive")+"</option>" +
                                "<option value='0' "+ (vatinclu==0?" selected ":"")    +" >"+translateLabel(user,"Exclusive")+"</option>" +
                                "</select>" +
                                "</div>");
                appendString(buf,"</div>");

                // Both discount inputs are readonly when DirectDiscountEntryAllowed is 0; the
                // percent input has no name, so only the amount in Discount is posted.
                appendString(buf, "<div style=\""+discountStyle+"\" id=\""+pre+"DiscountControlDiv\">");
                writeFormGroupField(buf, user, translateLabel(user,"Discount"),
                        "<div class=\"input-group\" >"+
                                "<input "+(( user.getSettingInt("DirectDiscountEntryAllowed")==0) ?"readonly":"")+" class=\"inlineeditor2\"  name=\"Discount\"  type=\"text\" id=\""+pre+"Discount\"  value=\""+discount+"\" "+changeEventAttr+"=\"pU.ps."+pre+".calcTotal_Vat()\"  />"
                                +"<input "+(( user.getSettingInt("DirectDiscountEntryAllowed")==0) ?"readonly":"")+"  id=\""+pre+"DiscountPercent\" "+changeEventAttr+"=\"pU.ps."+pre+".calcTotal_Vat()\"  maxlength=\"4\" style=\"max-width:30px;margin-right:0;margin-left:2px;\" >%" +
                                "</div>");
                appendString(buf,"</div>");

                // The amount to pay is the VAT base minus the discount: 232-20=212 exclusive,
                // 200-20=180 inclusive.
                writeDatalistFormGroup(buf, user, "ToPay", $vatbase - discount+ "", user.getCurrencyHtmlEntity(),
                        translateLabel(user,"Total"), true, pre, new String[]{ "id", pre+"ToPay", "readonly", "readonly" });

                //Total amount paid
                appendString(buf, "\t\t\t\t    \n<input  name=\"Paid\" type=\"hidden\" id=\""+pre+"Paid\"  value=\"0\"  />");

                // Editors are asked for a reason of at most 150 characters in two rows.
                renderTextArea(buf,user,"Reason","",translateLabel(user,"Reason/Purpose for Editing"),null,true,new String[]{"maxlength","150","rows","2"});

                writeDefaultFormControls(buf, user, pre);

                // Validate skips rows with an empty id cell and writes eight lines per row in the
                // order the save branch parses: type, id, qty, price (col 7), taxable, UnitPriceA,
                // per-unit discount, note plus '_'; "10%" on UnitPriceA 50 becomes 5. On a
                // quantity edit (checklm true) with an unedited price, editQtyPrice reprices from
                // retail cell 15, trying in turn the customer's PSID-specific rate (added to
                // retail), PriceDiscountPercent, then quantity tiers "min:percent" where the last
                // satisfied tier wins, else plain retail, each divided by the currency's togcrate;
                // calls with false mark the price priceedited.
                appendString(buf,
                        "<script type=\"text/javascript\">"+
                                "if(!pU[\"invoiceitempoppicker\"])        {"+
                                "        pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);"+
                                "        }"+
                                "if($$$('SaleItemPopShowStockOnly')==1) {"+
                                "            $$('SaleItemPopShowStockOnly').value='';"+
                                "            $('#invoiceitempop_form').submit();"+//submit to load the invoice items pop up
                                "}"+

                                "pU.ps."+pre+".activerow=null;\n"+

                                " pU.ps."+pre+".Validate=function()\n" +
                                "{\n" +
                                "\t\n" +
                                "\tif ($$$('"+pre+"ToGCRate')==\"\" ) {alert($('#"+pre+"ToGCRate').attr('errmsg'));return false;}\n" +
                                "\t\n" +
                                "\tif ($$$('"+pre+"Total')==\"\" || $$$('"+pre+"Total')==\"0\") {alert('"+translateLabel(user,"At least 1 item  should be in the cart")+".');return false;}\n"+
                                "\t\n" +
                                "\t\n" +
                                "\tvar items=  $(\"#"+pre+"SalesItems\").find(\"tr\")\n" +
                                "\tvar len=items.length;\n" +
                                "\tvar itemsdata=\"\";\n" +
                                "\tvar i=1;\n" +
                                "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n" +
                                "\t{\n" +
                                "\t\tvar sitem=$(items[i]).children();\n" +
                                "      if(sitem[10].innerHTML=='') continue;\n" +
                                " var UnitPriceA=filter($(sitem[5]).children().eq(0).val());" +
                                " var PDiscount=$(sitem[6]).children().eq(0).val();"+
                                " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ,"+user.autoPriceDecimalPlaces+");"+
                                " else PDiscount=todecimal(filter(PDiscount),"+user.autoPriceDecimalPlaces+");"+
                                "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n" +
                                "\t\titemsdata+=sitem[12].innerHTML+\"\\n\";\n" +
                                "\t\titemsdata+=sitem[10].innerHTML+\"\\n\";\n" +

                                "\t\titemsdata+=filter($(sitem[4]).children().eq(0).val()) +\"\\n\";\n" +
                                "\t\titemsdata+=filter(sitem[7].innerHTML)+\"\\n\";\n" +
                                "\t\titemsdata+=sitem[18].innerHTML+\"\\n\";\n" +//taxable
                                "\t\titemsdata+=UnitPriceA+\"\\n\";\n" +
                                "\t\titemsdata+=PDiscount+\"\\n\";\n" +
                                "\t        itemsdata+=\"\" +$(sitem[2]).children().eq(0).val() + \"_\";\n" +//Notes with _ as the last char
                                "\t}\n" +
                                "$$('"+pre+"Items').value=(len-1);" +
                                "$$('"+pre+"ItemsData').value=itemsdata;"+
                                "if(itemsdata=='') {alert('"+translateLabel(user,"the cart is empty")+"'); return false;}" +
                                "   pU.ps."+pre+".labela=' "+user.getQuotationLabel().toUpperCase()+"';\n" +
                                "\tif(!confirm('"
                                +translateLabel(user, "About to execute")+" "+translateLabel(user,"EDITED")+" '+pU.ps."+pre+".labela+' "
                                +translateLabel(user, "Transaction") +" "+translateLabel(user, "of") +" "
                                +translateLabel(user,"Amount")+": '+getcomboattr($$('"+pre+"CurrencyID'),'valuesymbol')+' '+$$$('"+pre+"Total')" +
                                "+'\\n "+translateLabel(user, "SHOULD I CONTINUE")+"?'" +
                                "       )) return false;\n" +
                                "return true;"+
                                "\t\n" +
                                "}\n" +
                                " pU.ps."+pre+".editQtyPrice=function(ele,checklm)\n" +
                                "{\n" +
                                " var actrowc=$(ele).parent().parent().children('td');\n" +
                                " var tqty=filter($(actrowc[4]).children().eq(0).val());"+//edit the qty
                                "if(checklm){"+
                                " if(  !$(actrowc[5]).children().eq(0).hasClass('priceedited')){" +     //not edited
                                " var SDiscountUsed=false;\n"+
                                " var SDiscount='';\n"+
                                "if($$('"+pre+"customertype1').checked && $$$('"+pre+"CustomerID')>0) SDiscount=$('#"+pre+"customerinfolabel span."+"SDiscount').attr('val')+'';\n"+
                                " if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' && SDiscount!='' ) "+
                                "{"+//ProductSpecificDiscount Rate
                                "       var PSID=actrowc[16].innerHTML ;"+// P_SID at pos 16
                                "       var spti1=SDiscount.split(',');\n" +// specified discounts
                                "       var $len=spti1.length;\n" +
                                "       var $i;\n" +
                                "      for($i=0;$i<$len;$i++)\n" +
                                "      {\n" +
                                "var data_=spti1[$i].split(':');\n" +//discount[i]
                                "if( data_[0]==PSID) "+
                                "{"+
                                "SDiscountUsed=true; "+
                                "var defaultprice=filter(actrowc[15].innerHTML);"+//reatil price
                                " var newprice=todecimal(defaultprice+defaultprice*(data_[1]/100),"+user.autoPriceDecimalPlaces+");" +
                                "$(actrowc[5]).children().eq(0).val(todecimal(newprice/getcomboattr($$('"+pre+"CurrencyID'),'togcrate'),2));" +
                                " break;"+
                                "}\n" +
                                "       }\n" +
                                "}"+
                                "if(!SDiscountUsed)"+
                                "{"+//LOOK FOR if it has a pricediscountpercent
                                "     var PriceDiscountPercent='';"+
                                "if($$('"+pre+"customertype1').checked && $$$('"+pre+"CustomerID')>0) PriceDiscountPercent=$('#"+pre+"customerinfolabel span."+"PriceDiscountPercent').attr('val')+'';\n"+
                                "      if(UserPreferences['AllowDiscountPriceLevels']=='1' && PriceDiscountPercent>0 ) "+
                                "{"+
                                "   var defaultprice=filter(actrowc[15].innerHTML);"+//reatil price
                                "     var newprice=defaultprice;"+
                                "    newprice=todecimal(defaultprice-defaultprice*(PriceDiscountPercent/100),"+user.autoPriceDecimalPlaces+");\n" +
                                "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getcomboattr($$('"+pre+"CurrencyID'),'togcrate'),2));" +
                                "SDiscountUsed=true; "+
                                "}"+
                                "      else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getcomboattr($$('"+pre+"CurrencyID'),'togcrate'),2));" +//default
                                " }"+

                                "  if(!SDiscountUsed)"+ // no need to consider wholesale price switching for a pre specified price
                                "{"+
                                "  if(UserPreferences['AllowWholeSalePriceSwitching']=='1' && actrowc[17].innerHTML!='' ) "+
                                "{"+
                                "  var defaultprice=filter(actrowc[15].innerHTML);"+//reatil price
                                "   var newprice=defaultprice;"+
                                "    var spti1=actrowc[17].innerHTML.split(',');\n" +// specified discounts
                                "     var $len=spti1.length;\n" +
                                "    var $i;\n" +
                                "      for($i=0;$i<$len;$i++)\n" +
                                " {\n" +
                                "     var data_=spti1[$i].split(':');\n" +//discount[i]
                                "     if( tqty>= 1*data_[0]) newprice=todecimal(defaultprice-defaultprice*(data_[1]/100),"+user.autoPriceDecimalPlaces+");\n" +
                                " }\n" +
                                "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getcomboattr($$('"+pre+"CurrencyID'),'togcrate'),2));" +
                                "}"+
                                "  else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getcomboattr($$('"+pre+"CurrencyID'),'togcrate'),2));" +//default
                                " }"+
                                "}"+
                                "}"+
                                "else {"+
                                "  $(actrowc[5]).children().eq(0).addClass('priceedited');" +
                                "}"
                );

                // The stock warning needs a quantity edit on a type 1 row, a quantity above the
                // stock cell, and isinvoice true; this page sets isinvoice to false at the top of
                // its script, so the warning does not show here.
                appendString(buf," if(checklm && actrowc[12].innerHTML=='1' && tqty > (filter(actrowc[13].innerHTML)) && pU.ps."+pre+".isinvoice==true){ alert('"+translateLabel(user,"Units in stock")+": '+(filter(actrowc[13].innerHTML))+' "+translateLabel(user,"of stock item")+": '+unescape(actrowc.eq(1).children().eq(1)[0].innerHTML)+' \\n"+translateLabel(user,"is lesser than the specified  Qty")+": '+tqty+'\\n"+translateLabel(user,"This transaction may not execute")+"!'); }\n" );

                // editQtyPrice then reads the discount only when discounts are allowed, turns a
                // percentage into an amount, clears a discount larger than the price and sets
                // price and amount, e.g. qty 3, price 50, discount 5 gives 45 and 135. Barcode
                // entry adds quantity to a row matched by stock id, barcode or bc_ class, else
                // fills the active row from the picker or an XML lookup; addcartrow appends a
                // blank row only when the last row has an id; calcTotal_Vat sums column 8, taxes
                // the taxable rows and refreshes Discount, ToPay and TheTotal.
                appendString(buf," var UnitPriceA=filter($(actrowc[5]).children().eq(0).val());"+
                        " var PDiscount=0;"+
                        "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1' "+
                        " && "+user.hasAccessId(42)+"){\n"+
                        "  PDiscount=$(actrowc[6]).children().eq(0).val();"+
                        " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ,"+user.autoPriceDecimalPlaces+");"+
                        " else PDiscount=todecimal(filter(PDiscount),"+user.autoPriceDecimalPlaces+");"+
                        "}"+
                        "if(PDiscount>UnitPriceA) {PDiscount=0; $(actrowc[6]).children().eq(0).val('');}"+


                        "var pricecalc=UnitPriceA-PDiscount;"+
                        "actrowc[7].innerHTML=pricecalc+'';\n"+
                        "" +

                        "actrowc[8].innerHTML= getcomboattr($$('"+pre+"CurrencyID'),'valuesymbol')+' '+format( tqty*pricecalc) ;//Total\n" +
                        "\tpU.ps."+pre+".calcTotal_Vat(true);\n" +
                        "}\n" +
                        "pU.ps."+pre+".showItemSelector=function(td)\n" +
                        "{\n" +
                        "pU.ps."+pre+".activerow=$(td).parent();"+
                        "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();"+

                        "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"+
                        "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();"+
                        "};\n"+

                        //auto select the barcode input
                        "  pU.ps."+pre+".focusneeder=function(){"+
                        "  if(!pU.AppClientMobile && $$('"+pre+"SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('"+pre+"SearchStockID').focus();\n"+
                        "};\n"+
                        "  pU.ps."+pre+".focusneeder2=function(){"+
                        " pU.ps."+pre+".focusneeder();\n"+
                        "};\n"+
                        "    window.onfocus = function () { \n"+
                        "    if(pU.ps."+pre+")   pU.ps."+pre+".focusneeder();\n"+
                        "      };\n"+

                        //end autoselect
                        //============BARCODE INPUT FUNCTION==========
                        " pU.ps."+pre+".selectsearchstockid=function(ele,qty)"+
                        "{\n"
                        + "if(qty.value=='') {alert('Enter a quantity');$('#"+pre+"Qtyf').focus();return false;}"+
                        "var dat=filterAlphaNumeric($(ele).val());\n" +
                        "dat=dat.toUpperCase();"+ //convert the the case
                        "var exists=$(\"tr[ssid='R_1_\"+dat+\"']\",$('#"+pre+"SalesItems'));"+//stockid
                        "if(exists.length==0) "+
                        "exists=$(\"tr[barcode='R_1_\"+dat+\"']\",$('#"+pre+"SalesItems'));"+//barcode
                        "if(exists.length==0) "+
                        "exists=$(\"tr.bc_\"+dat,$('#"+pre+"SalesItems'));"+//barcode
                        "if(exists.length>0) "+
                        "{"+
                        "  var qtyedito=exists.eq(0).children('td').eq(4).children().eq(0);"+
                        "    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );"+
                        " qtyedito.blur();"+
                        "} "+
                        "else{"+
                        "pU.ps."+pre+".activerow.children('td').eq(4).children().eq(0).val(qty.value);"+
                        "  var item=$('.invoiceitempoptable tr.R_1_'+dat);"+//stock items
                        "if(item.length>0) "+
                        "{"+
                        "pU.ps."+pre+".updatecart(null,item);"+
                        "} "+
                        "else{"+
                        "var itemrow=pU.ps."+pre+".activerow;"+
                        "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='fa fa-refresh fa-spin'/> "+translateLabel(user,"Loading")+"...\");"+
                        "itemrow.children('td').eq(10).text(dat);\n"+//stock id
                        "itemrow.children('td').eq(12).text('1');\n"+//type
                        "$.ajax({"+
                        "    type: 'GET',"+
                        "    cache:false,"+
                        "   dataType :'xml',"+
                        "     url: 'InvoiceSalesItemsPopJS.jsp?rpMode=2&Ctype="+user.getRenderType()+"&SOSWUnits=1&BarcodeStockID='+dat,"+
                        "     success: function(data, textStatus)" +
                        "{"+
                        " var Result = data.getElementsByTagName('Result').item(0);"+
                        "if(Result==null){ "+
                        "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> "+(translateLabel(user,"No record found for Barcode  or StockID")+": ")+"\"+dat);"+
                        "return;"+
                        "}"+
                        "itemrow.attr('ssid','R_1_'+Result.getAttribute('ID'));\n"+
                        "itemrow.attr('barcode','R_1_'+Result.getAttribute('Barcode'));\n"+
                        "var actrowc=itemrow.children('td');\n"+
                        "$(actrowc[4]).children().eq(1).text(Result.getAttribute('Measure'));"+
                        "$(actrowc[4]).children().eq(0).attr('required','required');\n"+
                        "var tqty=$(actrowc[4]).children().eq(0).val();"+
                        " actrowc.eq(1).children().eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"+
                        " actrowc[3].innerHTML=Result.getAttribute('WareHouse');//WareHouse\n"+
                        //the unit price is converted from the default currency using the selected currency rate
                        " $(actrowc[5]).children().eq(0).val(getcomboattr($$('"+pre+"CurrencyID'),'valuesymbol')+' '+format(filter(Result.getAttribute('SellingPrice'))/getcomboattr($$('"+pre+"CurrencyID'),'togcrate')));//UnitPrice\n"+
                        "$(actrowc[5]).children().eq(0).attr('required','required');\n"+
                        "actrowc[7].innerHTML=$(actrowc[5]).children().eq(0).val();\n"+
                        "actrowc[8].innerHTML= getcomboattr($$('"+pre+"CurrencyID'),'valuesymbol')+' '+format( tqty*filter(Result.getAttribute('SellingPrice'))/getcomboattr($$('"+pre+"CurrencyID'),'togcrate')) ;//Total\n" +
                        " actrowc[10].innerHTML=Result.getAttribute('ID');//Service/StockID\n"+
                        " actrowc[11].innerHTML=Result.getAttribute('SellingPrice');//BaseUnitPrice\n"+//base unit price is default currency price
                        "actrowc[12].innerHTML='1';//Type\n"+
                        " actrowc[15].innerHTML=Result.getAttribute('SellingPrice');//reatil price\n"+
                        " actrowc[16].innerHTML=Result.getAttribute('PSID');//PSID\n"+
                        " actrowc[17].innerHTML=Result.getAttribute('SDiscount');//Whole sale price Discount rates\n"+
                        " actrowc[18].innerHTML=Result.getAttribute('Taxable');//Taxable\n"+
                        "actrowc[13].innerHTML=Result.getAttribute('UnitsInStock');//UnistInStock\n"+
                        "$(actrowc[4]).children().eq(0).blur();\n"+
                        "},"+
                        "     error: function (XMLHttpreq, textStatus) {"+
                        "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> "+translateLabel(user,"Barcode or StockID")+": \"+dat+\" "+translateLabel(user,"Failed")+":\"+textStatus);"+
                        "  }"+
                        "   });" +
                        "pU.ps."+pre+".addcartrow(false);"+
                        "} "+
                        "} "+
                        "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"+
                        "ele.value='';\n"+
                        "ele.focus();\n"+
                        "}\n" +


                        //========END BARCODE INPUT FUNCTION============

                        " pU.ps."+pre+".updatecart=function(active_element,tr_)\n" +
                        "{\n" +
                        "var tr=$(tr_);"+
                        "\t//update object\n" +
                        "pU.ps."+pre+".activerow.attr('ssid',tr.attr('sid'));\n" +
                        "pU.ps."+pre+".activerow.attr('barcode',tr.attr('barcode'));\n" +
                        " var actrowc=pU.ps."+pre+".activerow.children('td');\n" +
                        " var datarowc=tr.children('td');\n" +
                        "var type=datarowc.eq(2).attr('type')*1;"+
                        "$(actrowc[4]).children().eq(1).text(datarowc[7].innerHTML);        "+
                        "if(type==1) {var aqty=datarowc[4].innerHTML*1; if(aqty>0 && aqty<1)$(actrowc[4]).children().eq(0).val(aqty);}//fractions\n"+
                        "else { var cur=actrowc.eq(4).children().eq(0).val(); if(cur=='')actrowc.eq(4).children().eq(0).val('1');}"+

                        "var tqty=$(actrowc[4]).children().eq(0).val();"+

                        " if(type==1 && tqty > (filter(datarowc[4].innerHTML))  && pU.ps."+pre+".isinvoice==true && UserPreferences['InvoicedItemsAutoSupplied']=='1'){ alert('UnitsInStock: '+(filter(datarowc[4].innerHTML))+' of Stock Item: '+unescape(datarowc[0].innerHTML)+' \\nis lesser than the specified  Qty: '+tqty+'\\n This transaction may not execute!'); return; }\n" +
                        "$(actrowc[4]).children().eq(0).attr('required','required');\n"+
                        " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n" +
                        " actrowc[3].innerHTML=datarowc[5].innerHTML;//WareHouse\n" +
                        " $(actrowc[5]).children().eq(0).val(getcomboattr($$('"+pre+"CurrencyID'),'valuesymbol')+' '+format(filter(datarowc[1].innerHTML)/getcomboattr($$('"+pre+"CurrencyID'),'togcrate')));//UnitPrice\n" +
                        "$(actrowc[5]).children().eq(0).attr('required','required');\n"+
                        "actrowc[7].innerHTML=actrowc.eq(5).children().eq(0).val();\n"+
                        "actrowc[8].innerHTML= getcomboattr($$('"+pre+"CurrencyID'),'valuesymbol')+' '+format( tqty*filter(datarowc[1].innerHTML)/getcomboattr($$('"+pre+"CurrencyID'),'togcrate')) ;//Total\n" +
                        " actrowc[10].innerHTML=datarowc[3].innerHTML;//Service/StockID\n" +
                        " actrowc[11].innerHTML=datarowc[1].innerHTML;//BaseUnitPrice\n" +
                        "actrowc[12].innerHTML=type;//Type\n" +
                        " actrowc[15].innerHTML=datarowc[1].innerHTML;//reatil price\n"+
                        " actrowc[16].innerHTML=datarowc[9].innerHTML;//PSID\n"+
                        " actrowc[17].innerHTML=datarowc[8].innerHTML;//Whole sale price Discount rates\n"+
                        " actrowc[18].innerHTML=datarowc[6].innerHTML;//Taxable\n"+

                        "if(type==1) actrowc[13].innerHTML=datarowc[4].innerHTML;//UnistInStock\n" +
                        " pU.ps."+pre+".editQtyPrice(actrowc.eq(4).children().eq(0)[0],true);\n"+
                        "actrowc=datarowc=null;\n" +
                        "}\n" +

                        " pU.ps."+pre+".addcartrow=function(fromblur)\n" +
                        "{\n" +
                        "\tvar len= $(\"#"+pre+"SalesItems\").find(\"tr\").length;\n" +
                        "var textval='1';\n"+
                        "if(len>1) try{textval= $(\"#"+pre+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n"+
                        "if( textval!=''){"+
                        "\t\n" +
                        " var rowlen=0;"+
                        " try{rowlen=1*$(\"#"+pre+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(14).text();}catch(exception){}\n" +

                        "  rowlen+=1;"+
                        "\t\n" +
                        "\t//construct object\n" +
                        " var cartitemid='"+pre+"item_'+rowlen;"+
                        " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n" +
                        " cartitem +='<td>'+len+'</td>';//S/N\n" +
                        " cartitem +='<td class=\"link \" onclick=\"pU.ps."+pre+".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+pre+".updatecart\"/><span>"+translateLabel(user, "Click to select an item")+"</span></td>';//Description\n" +
                        " cartitem +='<td class=\" \"  style=\""+((user.getSettingInt("AllowAddNotesToInvoiceItems") == 1)?"":"display:none")+"\" ><input class=\"inlineeditor\" maxlength=\"50\" /></td>';//Notes\n" +
                        " cartitem +='<td class=\" \" ></td>';//WareHouse\n" +
                        " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\"\" "+changeEventAttr+"=\"pU.ps."+pre+".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span></span></td>';//Qty\n" +
                        " cartitem +='<td class=\" \" ><input class=\"inlineeditor\"  "+$readonly+" "+changeEventAttr+"=\"pU.ps."+pre+".editQtyPrice(this,false)\" /></td>';//UnitPriceA\n" +

                        " cartitem +='<td style=\""+sdiscount+"\" ><input "+(( user.getSettingInt("DirectDiscountEntryAllowed")==0) ?"readonly":"")+" class=\"inlineeditor2\"  "+changeEventAttr+"=\"pU.ps."+pre+".editQtyPrice(this,false)\" /></td>';" +
                        " cartitem +='<td style=\""+sdiscount+"\" ></td>';" +

                        " cartitem +='<td></td>';//Total\n" +
                        " cartitem +='<td><a  onclick=\"pU.ps."+pre+".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n" +
                        " cartitem +='<td class=\"hide\"></td>';//Service/StockID\n" +
                        " cartitem +='<td class=\"hide\"></td>';//BaseUnitPrice\n" +
                        " cartitem +='<td class=\"hide\">0</td>';//Type\n" +
                        " cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n" +
                        " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n" +
                        " cartitem +='<td class=\"hide\"></td>';//Retail Sale Price\n" +
                        " cartitem +='<td class=\"hide\"></td>';//PSID\n" +
                        " cartitem +='<td class=\"hide\"></td>';//Whole sale price switch rate\n" +
                        " cartitem +='<td class=\"hide\"></td>';//Taxable\n" +
                        " cartitem +='</tr>';\t\n" +
                        "\t//inject into table object\n" +
                        "\t$(\"#"+pre+"SalesItems\").append(cartitem);\n" +
                        "cartitem=null;  \n" +
                        " }\n"+
                        "\tpU.ps."+pre+".sortcartitem();\n" +

                        "       pU.ps."+pre+".focusneeder();\n" +
                        "}\n" +

                        " pU.ps."+pre+".calcTotal_Vat=function(fromblur)\n" +
                        "{\n" +
                        "\tvar obj= $(\"#"+pre+"SalesItems\").find(\"tr\")\n" +
                        "\tvar len=obj.length;\n" +
                        "\tvar i=1;" +
                        " var Amount=0;\n" +
                        "  var AmountV=0;\n"+
                        "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" +
                        "\t{\n" +
                        "\t\tAmount+=(1*filter($(obj[i]).children()[8].innerHTML));\n" +
                        "\tif(1*filter($(obj[i]).children()[18].innerHTML)==1)\t" +//taxable
                        "             AmountV+=(1*filter($(obj[i]).children()[8].innerHTML));\n" +
                        "\t}\n" +
                        "  $$('"+pre+"Total').value=Amount;\n" +
                        "\t$$('"+pre+"Vat').value=todecimal( (pU.ps."+pre+".VatRate/100)*AmountV ,2);\n" +
                        "" +
                        "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1' "+
                        " && "+user.hasAccessId(42)+"){\n"+
                        "var itemspecificdiscount=false;"+
                        "for(i=1;i<len;i++)//i=1 because of the tble header it self\n" +
                        "{\n" +
                        "if(1*filter($(obj[i]).children().eq(6).children().eq(0).val())!=0) {itemspecificdiscount=true;break;}\n" +
                        "}\n" +
                        "if(itemspecificdiscount)"+
                        "{"+
                        "$$('"+pre+"DiscountPercent').value=''; \n"+
                        "$$('"+pre+"Discount').value=''; \n"+
                        "$('#"+pre+"DiscountControlDiv').addClass('hide');"+
                        "}"+
                        "else{"+
                        "$('#"+pre+"DiscountControlDiv').removeClass('hide');"+
                        "}"+

                        " var discountpercent=$$$('"+pre+"DiscountPercent');\n" +
                        " if(discountpercent!=''){$$('"+pre+"Discount').value=todecimal((discountpercent*1/100)*Amount ,"+user.autoPriceDecimalPlaces+");}        \n" +
                        " if(filter($$('"+pre+"Discount').value)>Amount) $$('"+pre+"Discount').value=0;\n" +
                        "}\n" +

                        "  if(pU.ps."+pre+".VatInclusive==1) \n" +
                        "  {\n" +
                        "  $$('"+pre+"ToPay').value=$$$('"+pre+"Total')-1*(filter($$('"+pre+"Discount').value));\n" +
                        "  }\n" +
                        "  else\n" +
                        "  {\n" +
                        "\t$$('"+pre+"ToPay').value= 1*$$('"+pre+"Total').value+ $$('"+pre+"Vat').value*1 -1*(filter($$('"+pre+"Discount').value)) ;\n" +
                        "  }\n" +
                        "$$('"+pre+"Total').value=format($$$('"+pre+"Total'));" +
                        "$$('"+pre+"Vat').value=format($$$('"+pre+"Vat'));" +
                        "$$('"+pre+"ToPay').value=format($$$('"+pre+"ToPay'));"+
                        "       if( pU.ps."+pre+".iswalking && $$('"+pre+"Paid')){ $$('"+pre+"Paid').value=$$$('"+pre+"ToPay');}" +
                        "  if(pU.ps."+pre+".VatInclusive==1) \n" +
                        "  {\n" +
                        " $$('"+pre+"TheTotal').value= filter($$$('"+pre+"Total'))-filter($$$('"+pre+"Vat'));\n" +
                        "  }\n" +
                        "  else\n" +
                        "  {\n" +
                        " $$('"+pre+"TheTotal').value= filter($$$('"+pre+"Total'));\n" +
                        "  }\n" +
                        "pU.ps."+pre+".addcartrow(fromblur);"+
                        "}\n" +
                        "pU.ps."+pre+".deletecartitem=function(ind)\n" +
                        "{\n" +
                        "\t//delete item from table \n" +
                        "\t$(\"#"+pre+"item_\"+ind).remove();\n" +
                        "\t\n" +
                        "\tpU.ps."+pre+".calcTotal_Vat();\n" +
                        "\treturn false;\n" +
                        "}\n" +
                        " pU.ps."+pre+".resetform=function()\n" +
                        "{\n" +
                        "\t$(\" .item\",$(\"#"+pre+"SalesItems\")).remove();\n" +
                        "\t$$('"+pre+"Total').value=\"\";\n" +
                        "\t$$('"+pre+"Vat').value=\"\";\n" +
                        "\t$$('"+pre+"ToPay').value=\"\";\n" +
                        "      $$('"+pre+"Paid').value=\"0\";\n" +
                        "      $$('"+pre+"Discount').value=\"\";\n" +
                        "      $$('"+pre+"DiscountPercent').value=\"\";\n" +
                        "     if($$('"+pre+"PaidCASH')) $$('"+pre+"PaidCASH').value=\"0\";\n" +
                        "     if($$('"+pre+"PaidBANK')) $$('"+pre+"PaidBANK').value=\"0\";\n" +
                        "   if($$('"+pre+"Supplied'))   $$('"+pre+"Supplied').value='1';\n" +
                        "pU.ps."+pre+".addcartrow();"+//default so that the search box could be activated
                        "}\n" +
                        "  pU.ps."+pre+".togglewarehouse=function(wid){"+
                        "   if($$('SaleItemPopWareHouseID'))   $$('SaleItemPopWareHouseID').value=wid;\n"+
                        "pU.ajaxAform($('#invoiceitempop_form'),'','');"+//submit to reload the invoice items pop up
                        "};\n"+
                        " pU.ps."+pre+".sortcartitem=function()\n" +
                        "{\n" +
                        "//get number of children in SaleItems\n" +
                        "\tvar obj= $(\"#"+pre+"SalesItems\").find(\"tr\")\n" +
                        "\tvar len=obj.length;\n" +
                        "\tvar i=1;\n" +
                        "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" +
                        "\t{\n" +
                        "\t\tobj.eq(i).children()[0].innerHTML=(i);\n" +
                        "\t}\n" +
                        "pU.ps."+pre+".activerow=obj.eq(len-1);"+
                        "};\n" +
                        "pU.ps."+pre+".addcartrow();\n"+
                        "\t\t\t\t  </script> \n");

                // The generated script ends by calling addcartrow, so the cart always opens with
                // one blank row ready for the next item.
                break;
            }
        }

        // Every mode ends here with the collected buffer, a title built from the translated "Edit"
        // and quotation labels, and the rpMode value.
        renderResponse(req, resp, db, user, translateLabel(user, "Edit")+" "+  translateLabel(user, user.getQuotationLabel()), buf, dmode,false);//render the page


    }

    // Prepares a note for a single-quoted SQL literal; null becomes an empty string.
    private static String escapeNoteLiteral(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled and single quotes are doubled, so it's\x becomes it''s\\x inside
        // the quotes.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_PInvoiceEdit";
    }
}
