/*
 * Renders a printable sales invoice or quotation for one reference number, as HTML or as an XML
 * document passed to an XSL step. processRequest checks module permissions and then loads the
 * header row, the issuing user, the office and the customer. writeDocument writes the page head,
 * and the method then appends a table of service rows followed by product rows, the totals, the
 * amount in words and the footer. When the print layout is 2, every item and total is also copied
 * into an XmlDocument. The result goes to handlePrintRequest or writeResponse, both inherited from
 * InvoicePrinter.
 */
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import lombok.SneakyThrows;

/**
 * The same servlet answers both the plain path and the path ending in .jsp, so links built
 * elsewhere with either form reach this handler.
 */
@WebServlet(name="Sales_InvoicePrinter", urlPatterns={"/Sales_InvoicePrinter", "/Sales_InvoicePrinter.jsp"})	
public class InvoicePrinterServlet extends InvoicePrinter {
	
    // Builds the whole response in one pass using local state only. html collects markup, doc
    // collects XML when layout 2 is chosen, and the StringBuilders collect item data for the
    // verification codes. @SneakyThrows lets the catch block at the end rethrow a checked
    // Exception without declaring it. Errors stop the build part-way, but the method still falls
    // through to the final write with whatever html or doc holds at that moment.
    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {

        // renderPage runs before any parameter is read or any permission is checked.
        renderPage(request, response, userContext, database);
        
        // Any non-blank type other than "i" (compared ignoring case) selects the quotation path.
        // For example, type=q sets isInvoice to false, which switches the tables to invoicep* and
        // the module check to "81".
        String type = "i";
        if(isNotBlank(getParamString(request, "type"))) {
            type = getSanitizedParam(request, "type");
        }
        
        boolean isInvoice = false;
        
        if(equalsIgnoreCaseNullable(type, "i")) {
            isInvoice = true;
        }
        
        // The true argument is passed on every module check in this method. The id checked depends
        // only on whether the document is an invoice or a quotation.
        if(isInvoice){
            hasModuleAccess(request, userContext, database,"78", true);
        } else {
            hasModuleAccess(request, userContext, database,"81", true);
        }                                  
        
        boolean isDeleted = false;
        // A non-blank del parameter switches to the _d tables. A non-blank edited parameter
        // switches to edit-history mode, where ID is read as an EditSN. Both modes require module
        // "220". If both are given, the items query uses the _e suffix because the edit branch at
        // 424 runs after the delete branch.
        if(isNotBlank(getParam(request, "del"))) {
            hasModuleAccess(request, userContext, database,"220", true);
            isDeleted = true;
        }
        
        // Filled only in edit-history mode. It keeps the EditSN the caller passed, while invoiceId
        // is replaced by the real invoice ID read from the header row.
        String editSN = "";
        boolean isEditHistory = false;
        if(isNotBlank(getParam(request, "edited"))) {
            hasModuleAccess(request, userContext, database,"220", true);
            isEditHistory = true;
        } 
        
        StringBuilder html = new StringBuilder();
        XmlDocument doc = null;
        int printLayout = 0;
        String staffName = "";
        List<ColumnDef> fieldSet = null;
        List<ColumnDef> fieldSet1 = null;
        int showSignature = 0;
        String signature = null;
        
        // StockID:Qty:UnitPrice of each product, used for the QR authenticity code
        StringBuilder supplItems = new StringBuilder(); 
        // for final details
        StringBuilder qtys = new StringBuilder();
        // qtys and stdids are appended with no separator. Quantities 2 and 3 produce "23", in
        // service order first and then product order. They feed only the verification hashes.
        StringBuilder stdids = new StringBuilder();
        
        String invoiceId = "";

        try {
            // Controls whether the warehouse cells carry a "/ID" suffix, whether the QR
            // authenticity key uses the supplied items, and whether the three verification codes
            // are emitted.
            int showTaxIds = 0;

            invoiceId = getSanitizedParam(request, "ID");
            // no ID supplied when requesting XML data: fall back to a default reference
            if(isBlank(invoiceId) && (getIntParam(request, "getxmldata") == 1)) {
                String idQuery;
                if(isInvoice){
                    idQuery = " select `ID` from `sequences_id` where `Name`='invoice'";
                }
                else{
                    idQuery = "select `ID` from `invoicep` limit 1";
                }
            
                QueryResult idResult = database.executeQuery(idQuery);
                if(idResult.next()) {
                    invoiceId = idResult.getString("ID");
                }
                idResult.close();
            }
            
            if(isBlank(invoiceId)) {
                throw new Exception("Reference number  not provided");
            }

            String query;
            // Three header queries join the main row with its _cust extension row. Edit history
            // matches on EditSN and exists only for invoices. The other two match both ID and
            // __ID, and choose the _d table when isDeleted is set.
            if(isEditHistory && isInvoice){
                query = " select `invoice_e`.*,`invoice_cust`.* from `invoice_e`,`invoice_cust`  where `invoice_e`.`ID`=`invoice_cust`.`__ID` and `invoice_e`.`EditSN`='"+(invoiceId)+"'";
            }
            else if(isInvoice){
                query = " select `invoice"+(isDeleted?"_d":"")+"`.*,`invoice_cust`.* from `invoice"+(isDeleted?"_d":"")+"`,`invoice_cust`  where `invoice"+(isDeleted?"_d":"")+"`.`ID`=`invoice_cust`.`__ID` and `ID`='"+(invoiceId)+"' and `__ID`='"+(invoiceId)+"'";
            }
            else{
                query = " select `invoicep"+(isDeleted?"_d":"")+"`.*,`invoicep_cust`.*  from `invoicep"+(isDeleted?"_d":"")+"`,`invoicep_cust`  where  `invoicep"+(isDeleted?"_d":"")+"`.`ID`=`invoicep_cust`.`__ID` and `ID`='"+(invoiceId)+"' and `__ID`='"+(invoiceId)+"'";
            }
            
            // Users without access 244 can only load documents whose UserID is their own. Anyone
            // else's document then fails with the "not found" exception below.
            if(!userContext.hasAccessId(244)) {
                query += " and `UserID`="+userContext.getUserId();
            }           
            
            QueryResult qryResult = database.executeQuery(query);

            // No row and a row whose ID reads as 0 both end in the same "not found" exception,
            // which uses the invoice or quotation label.
            if(!qryResult.next()) {
                throw new Exception( (isInvoice?userContext.getInvoiceLabel():userContext.getQuotationLabel())+"  not found for ID:"+(invoiceId));
            }
            if(qryResult.getInt("ID")==0) {
                throw new Exception( (isInvoice?userContext.getInvoiceLabel():userContext.getQuotationLabel())+"  not found for ID:"+(invoiceId));
            }
          
            // The header query matched on EditSN. From here on, invoiceId must hold the real
            // invoice ID so that links, the file name and the auth keys refer to the invoice
            // itself, while editSN is kept for the items query.
            if(isEditHistory && isInvoice) {
                editSN = invoiceId;
                invoiceId = qryResult.getString("ID");
            }
                                    
            String ofId = qryResult.getString("OF_ID");
            
            // The date and time are stored in two columns and joined with a space. The joined
            // string is shown as is and converted to epoch millis with the user's time-zone offset
            // for the authenticity key.
            String dateTime = qryResult.getString("DateTime")+" "+qryResult.getString("DateTime_");
            long dateTimeMillis = toEpochMillis(userContext.timeZoneOffset,qryResult.getString("DateTime")+" "+qryResult.getString("DateTime_"));

            String customerId = qryResult.getString("CustomerID");
            String customerIdA = qryResult.getString("CustomerIDA");
            int currency = qryResult.getInt("Currency");
            String currencyWord = userContext.getCurrencyWordById(currency);
                
            // CurrentBal, Paid and Supplied are read only for invoices. Quotations keep a balance
            // of 0, paid of 0 and supplied of true, so no payment status is built for them.
            double customerBalance = 0;
            if(isInvoice) {
                customerBalance = qryResult.getDouble("CurrentBal");
            }

            int vatInclusive = qryResult.getInt("VatInclusive");
            double toGCRate = qryResult.getDouble("ToGCRate");
            double total = qryResult.getDouble("Total");
            double discount = qryResult.getDouble("Discount");
            double vat = qryResult.getDouble("Vat");
            double paid = 0;
            if(isInvoice) {
                paid = qryResult.getDouble("Paid");
            }              
            boolean supplied = true;
            if(isInvoice){
                supplied = qryResult.getInt("Supplied")==1;
            }

            String userId = qryResult.getString("UserID");
            String locationId = qryResult.getString("LocationID");
            String notes = qryResult.getString("Notes");
            // Quotations have no written-at columns, so their transaction date stands in for the
            // "Date/Time Written" line shown on screen.
            String dateTimeWritten;
            if(isInvoice) {
                dateTimeWritten = qryResult.getString("DateTimeWritten")+" "+qryResult.getString("DateTimeWritten_");
            } 
            else {
                dateTimeWritten = qryResult.getString("DateTime")+" "+qryResult.getString("DateTime_");
            }                        
            String dateTimeWrittenText = formatDateAmPm(userContext.timeZoneOffset,dateTimeWritten);
                
            // The discount is expressed against the pre-discount amount. For example, total 900,
            // discount 100 and vat 50 give 100/(900+0+100)*100 = 10% when vatInclusive is 0, and
            // 100/(900+50+100)*100 ≈ 9.52% when vatInclusive is 1. A zero discount skips the
            // division and leaves 0.
            double discountPercent = 0;
            if(discount != 0){
                discountPercent = discount / (total + (vatInclusive*vat) + discount)*100;                        
            }

            // The CASH/CREDIT prefix is added only when the setting is 1. It reads CASH for the
            // walk-in customer id "0" and CREDIT for any other customer.
            String paymentType = "";
            if( userContext.getSettingInt("ShowCASH_CREDITonInvoice") == 1)  {
                paymentType = "CREDIT ";
                
                if(customerId.equalsIgnoreCase("0")){
                    paymentType = "CASH ";
                }
            }
            // title carries the DELETED or EDIT HISTORY marker, the payment prefix and the
            // upper-cased label for writeDocument. DELETED wins when both flags are set.
            String title = isInvoice?((isDeleted?" DELETED ":isEditHistory?" EDIT HISTORY ":"")+paymentType+userContext.getInvoiceLabel().toUpperCase() ):((isDeleted?" DELETED ":isEditHistory?" EDIT HISTORY ":"")+userContext.getQuotationLabel().toUpperCase());

            // permission flags for supplying/approving items; not used further on this page
            if(isInvoice){   
                boolean canViewAll = userContext.hasAccessId(192);
                boolean canViewLocation = userContext.hasAnyAccess("192,193");
                boolean canViewItems = false;

                if( canViewAll||canViewLocation){                 
                    canViewItems = true; 
                }

                if(userContext.getInvoicedItemsAutoSupplied()==1){
                    canViewItems = false;
                }               

                int canApprove = 0;
                if( canViewAll && qryResult.getInt("Supplied")==0){
                    canApprove = 1;
                }
                else if( canViewLocation && (qryResult.getInt("LocationID")== userContext.getLocationId() && qryResult.getInt("Supplied")==0)){
                    canApprove = 1;
                }

                boolean canSupplyAll = userContext.hasAccessId(149);
                boolean canSupplyLocation = userContext.hasAccessId(150);
                int canSupply = 0;
                if(canSupplyAll &&(qryResult.getInt("LocationID")== userContext.getLocationId() || userContext.getUserId()==1)){
                    canSupply = 1;
                }     

                int canSupplyHere = 0;                                        
                if(canSupplyLocation &&(qryResult.getInt("LocationID")== userContext.getLocationId())){
                    canSupplyHere = 1;
                }
            }        

            // fieldSet is created lazily, so it stays null when there is no due or valid-till date
            // and no custom field definitions. The null check at 852 then skips the bottom
            // custom-field block.
            if(isInvoice){
                if(isNotBlank(qryResult.getString("DPaymentDue"))){
                    if(fieldSet == null)
                        fieldSet = new ArrayList<ColumnDef>();
                            
                    fieldSet.add(new ColumnDef("DPaymentDue", toDisplayDate(qryResult.getString("DPaymentDue")), "DATE", "0", "1", "1", "Payment Due Date", ""));
                }
            }
            else{
                if(isNotBlank(qryResult.getString("QValidTo"))){
                    if(fieldSet == null)
                        fieldSet = new ArrayList<ColumnDef>();
                    fieldSet.add(new ColumnDef("QValidTo", toDisplayDate(qryResult.getString("QValidTo")), "DATE", "0", "1", "1", "Valid Till", ""));                    
                }
            }
                
            // invoice/quotation custom fields
            QueryResult fieldDefs = database.executeQuery("SELECT * FROM `invoice"+(isInvoice?"":"p")+"_cust_fields` order by `DataType` asc");
            if(fieldDefs.getRowCount()>0){
                if(fieldSet == null)
                    fieldSet = new ArrayList<ColumnDef>();
                while(fieldDefs.next()){
                    // Each definition's FieldName is used as a column name in the header row,
                    // which includes the _cust columns. Appending "" turns a null column value
                    // into the text "null" before trim.
                    String fieldValue = (qryResult.getString(fieldDefs.getString("FieldName"))+"").trim();
                        
                    if(equalsIgnoreCaseNullable(fieldDefs.getString("DataType"), "DATETIME")) {
                        fieldValue = formatDateTimeAmPmValue(userContext.timeZoneOffset,fieldValue);
                    }
                        
                    fieldSet.add(new ColumnDef(fieldDefs.getString("FieldName"), fieldValue, fieldDefs.getString("DataType"), fieldDefs.getString("EditOnPrintPage"), fieldDefs.getString("PrintableOnPrintPage"), fieldDefs.getString("DisplayPosition"),fieldDefs.getString("FieldLabel"),fieldDefs.getString("ListValues")));
                }
            }
                
            fieldDefs.close();
            qryResult.close();

            // Any failure in the user, staff or signature lookups is swallowed. staffName,
            // showSignature and signature keep whatever values were assigned before the failure;
            // for example, a missing staff row leaves staffName "" and signature null.
            try{
                QueryResult userResult = database.executeQuery(" select `StaffID` from `users`  where  `UID`='"+(userId)+"'");
                userResult.next();

                QueryResult staffResult = database.executeQuery(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='"+(userResult.getString("StaffID"))+"'");

                staffResult.next();
                staffName = trimString(staffResult.getString("Title")+" "+staffResult.getString("FirstName"));

                QueryResult signatureResult = database.executeQuery(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='"+(userId)+"'");

                signatureResult.next();
                showSignature = signatureResult.getInt("ShowSignature");
                signature = signatureResult.getString("Signature");
                signatureResult.close();

            }catch(Exception ex){
            }

            // The office details come from the location recorded on the document, not from the
            // current user's location.
            QueryResult officeResult = database.executeQuery(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='"+(locationId)+"'");
            officeResult.next();
            String officeName = officeResult.getString("Name");
            String officeAddress = officeResult.getString("Address");
            String officePhone = officeResult.getString("PhoneNumber");
            String officeEmail = officeResult.getString("OfficeEmail");
            String officeWebsite = officeResult.getString("OfficeWebsite");
            officeResult.close();

            // subTotal is the amount before discount. For example, total 900, discount 100 and vat
            // 50 give subTotal 1000 and grossTotal 1050 when VAT is added, or subTotal 1050 and
            // grossTotal 1050 when VAT is inclusive. The printed Total is grossTotal - discount,
            // which is 950 in both cases.
            double subTotal = total + discount;
            double grossTotal;
            if(vatInclusive == 1){
                subTotal += vat;
                grossTotal = subTotal;
            } else 
                grossTotal = subTotal + vat;

            // CustName is trimmed in SQL after the three name parts are joined with spaces. The
            // customers_cust columns are selected as well, so the customer custom fields below can
            // be read from this same row by name.
            QueryResult customerResult = database.executeQuery(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`,`CanReceiveEmail`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   where  `ID`='"+(customerId)+"' and `customers`.`ID` = `customers_cust`.`__ID`");
            customerResult.next();
            double customerCurrentBal = customerResult.getDouble("CurrentBal");

            String custName = customerResult.getString("CustName");
            String companyName = customerResult.getString("CompanyName");
            String customerTitle = asNonNull(customerResult.getString("Title"));
            // The mobile number is used when isNotNullString accepts it; otherwise the landline is
            // used.
            String customerPhone;
            if(isNotNullString(customerResult.getString("MobileNumber"))){
                customerPhone = customerResult.getString("MobileNumber");
            }else{
                customerPhone = customerResult.getString("PhoneNumber");
            }
            String customerAddress = customerResult.getString("Address")+" "+customerResult.getString("State_Region")+" "+customerResult.getString("Country");

            // The email address, document label and display name are put on the request only for
            // customers who accept email. The name includes the company in brackets when one is
            // set.
            if(customerResult.getInt("CanReceiveEmail")==1){
                request.setAttribute("__email", customerResult.getString("Email"));
                request.setAttribute("__trdesc", isInvoice?userContext.getInvoiceLabel():userContext.getQuotationLabel());
                request.setAttribute("__cname", customerTitle+" "+custName+(isNotBlank(companyName)?" ("+companyName+")":""));                               
            }
                
            // The walk-in customer "0" gets no custom customer fields. fieldSet1 is created only
            // when at least one field is marked ShowOnPrintOut, and fields with empty values are
            // left out.
            if(!customerId.equals("0")){
                    
                QueryResult customerFieldDefs = database.executeQuery("SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");
                if(customerFieldDefs.getRowCount()>0){
                    fieldSet1 = new ArrayList<ColumnDef>();
                    while(customerFieldDefs.next()){

                        String fieldLabel = customerFieldDefs.getString("FieldLabel");
                        String fieldValue = asNonNull(customerResult.getString(customerFieldDefs.getString("FieldName"))).trim();

                        if(!fieldValue.isEmpty()){                            
                            // Display conversion by type. DATETIME is reformatted. BOOL shows "No"
                            // for "0" and "Yes" for any other non-empty value. THREESTATES shows
                            // "Completed" for "1", "Not Yet" for "-1" and "In Progress" for
                            // anything else, such as "0". Other types pass through unchanged.
                            switch(customerFieldDefs.getString("DataType")){
                                case "DATETIME" : 
                                    fieldValue = formatDateAmPm(userContext.timeZoneOffset,fieldValue);
                                    break;
                                case "BOOL":
                                    fieldValue = fieldValue.equals("0") ? "No":"Yes";
                                    break;
                                case "THREESTATES" :
                                    switch(fieldValue){
                                        case "1":
                                            fieldValue = "Completed";
                                            break;
                                        case "-1" : 
                                            fieldValue = "Not Yet";
                                            break;
                                        default:
                                            fieldValue = "In Progress";
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            fieldSet1.add( new ColumnDef(fieldLabel, fieldValue));
                        }

                    }
                }
                customerFieldDefs.close();     

            }
            customerResult.close();
                
            // walk-in customer
            if(equalsIgnoreCaseNullable(customerId, "0")){
                // For walk-in sales the balance is forced to 0 and the name, phone and address
                // come from customers1, keyed by CustomerIDA. The company and title are cleared so
                // the print shows no company line. If no customers1 row exists, the values from
                // the customers row remain.
                customerCurrentBal = 0;
                QueryResult walkInResult = database.executeQuery("select * from `customers1`   where  `ID`='"+(customerIdA)+"'");
                if(walkInResult.next()){
                    custName = walkInResult.getString("Name");
                    customerPhone = walkInResult.getString("Mobile");
                    customerAddress = walkInResult.getString("Address");
                    companyName = null;
                    customerTitle = "";
                }
                walkInResult.close();
            }

            String customerLabel = userContext.getCustomerLabel();
            String contactNameLabel = userContext.getContactNameLabel();
            String companyNameLabel = userContext.getCompanyNameLabel();               

            String docTitle;
            if(isInvoice){
                docTitle = ""+(isDeleted?" DELETED ":isEditHistory?" EDIT HISTORY ":"")+" Invoice";   
            }else{
                docTitle = ""+(isDeleted?" DELETED ":isEditHistory?" EDIT HISTORY ":"")+"Quotation";
            }

            // Invoices and quotations use separate layout settings. Either XML or JSON data
            // requests force layout 2, and an XmlDocument is created only when the layout is 2 at
            // this point.
            if(isInvoice){
                printLayout = userContext.getPrintLayout();
            }else{
                printLayout = userContext.getPrintLayout3();
            }
                
            if(getIntParam(request, "getxmldata") == 1) {
                printLayout = 2;
            }
                
            if(getIntParam(request, "getjsondata") == 1) {
                printLayout = 2;
            }

            if(printLayout == 2){ 
                doc = new XmlDocument();
            }

            // PL is applied after doc may have been created. So PL=0 with getxmldata=1 keeps doc
            // but prints HTML, because the final branch needs both printLayout==2 and doc. PL=2
            // without a data request leaves doc null, skips the totals tail at 843, and still ends
            // in writeResponse.
            if(isNotBlank(getParam(request, "PL"))){
                printLayout = getIntParam(request, "PL");
            }

            // Only the presence of each parameter matters. css4pdfprint hides interactive extras
            // such as links, scripts and the hideonprint columns. html4mail switches to inline
            // float and width styles and drops the warehouse column.
            boolean css4pgprint = getParam(request, "css4pdfprint") != null;
            boolean forMail = getParam(request, "html4mail") != null;

            // writeDocument receives the header data and fields, the layout and doc. The table
            // name "invoice" or "invoicep" tells it which document kind it is writing.
            writeDocument(html, userContext, request, database, title, officeName, officePhone, officeAddress, officeEmail, officeWebsite, staffName, custName, customerTitle, companyName, customerPhone, customerAddress, dateTime, customerId, customerLabel, contactNameLabel, companyNameLabel, customerCurrentBal, userId, currencyWord, invoiceId, ofId, docTitle, printLayout, currency, dateTimeWrittenText, fieldSet1, fieldSet, isInvoice?"invoice":"invoicep", doc);

            writeNothing(html, dateTime, userId);

            appendString(html, "<div id=\"leftsidecontentifneeded\"></div>");

            appendString(html, "<div id=\"subcontentdiv\" style=\""+(forMail?"float:left;width:100%; clear:both;margin-top:10px;":"")+"\">");
                
            // PREPARE ITEMS QUERY
                
            boolean hasProducts = false;
            boolean hasServices = false;
                
            // The same key map is used for both product and service queries. In edit history only
            // EditSN is set, with the _e suffix; otherwise both InvoiceID and PInvoiceID carry the
            // invoice ID, so either the invoice or the quotation builder finds its key.
            Map<String,String> qryMap = new HashMap<>();
            String tableSuffix = "";
                
            if(isDeleted){
                tableSuffix = "_d";
            }
                
            if(isEditHistory) {
                tableSuffix = "_e";
                qryMap.put("EditSN", editSN);
            }
            else{
                qryMap.put("InvoiceID", invoiceId);
                qryMap.put("PInvoiceID", invoiceId);
            }
                
            String itemsQuery;
            if(isInvoice){
                itemsQuery = "SELECT "+SqlQueries.buildProductItemsQuery(tableSuffix, qryMap)+"  order by   `ProductID` ASC";
            }
            else{
                itemsQuery = "SELECT "+SqlQueries.buildProductItemsPQuery(tableSuffix, qryMap)+"  order by   `ProductID` ASC";
            }

            QueryResult productItems = database.executeQuery(itemsQuery);
            // The hasProducts and hasServices flags decide which custom-field definitions load,
            // which links and columns appear, and how the payment status sentence is phrased.
            if(database.rowCount(productItems) > 0) hasProducts = true;
                
            if(isInvoice){
                itemsQuery = "SELECT "+SqlQueries.buildServiceItemsQuery(tableSuffix, qryMap)+"  order by   `ServiceID` ASC";
            }
            else{
                itemsQuery = "SELECT "+SqlQueries.buildServiceItemsPQuery(tableSuffix, qryMap)+"  order by   `ServiceID` ASC";
            }
                
            QueryResult serviceItems = database.executeQuery(itemsQuery);
            if(database.rowCount(serviceItems) > 0) hasServices = true;
                
            // item custom fields
            HashMap<String,Setting> itemFields = new HashMap<String,Setting>();
            // Product and service definitions share one map keyed by FieldName, so a name defined
            // for both keeps the service definition. Header cells and row cells iterate the same
            // unchanged HashMap, so their column order matches, although it is not necessarily
            // DisplayOrder.
            if(hasProducts){
                QueryResult itemFieldDefs = database.executeQuery("select `FieldName`,`FieldLabel`,  `ShowOnPrintOut` from `products_cust_fields` order by `DisplayOrder` asc");
                while(itemFieldDefs.next()) {
                    itemFields.put(itemFieldDefs.getString("FieldName"), new Setting(this, itemFieldDefs.getString("FieldName"), itemFieldDefs.getString("FieldLabel"), itemFieldDefs.getInt("ShowOnPrintOut") == 1));                
                }
                itemFieldDefs.close();
            }
            if (hasServices) {
                QueryResult itemFieldDefs = database.executeQuery("select `FieldName`,`FieldLabel`, `ShowOnPrintOut` from `services_cust_fields` order by `DisplayOrder` asc");
                while(itemFieldDefs.next()) {
                    itemFields.put(itemFieldDefs.getString("FieldName"), new Setting(this, itemFieldDefs.getString("FieldName"), itemFieldDefs.getString("FieldLabel"), itemFieldDefs.getInt("ShowOnPrintOut") == 1));        
                }
                itemFieldDefs.close();
            }
            if(isInvoice) {
                // The waybill and participant-register links appear only for live invoices (not
                // deleted, not edit history) and never in the PDF print mode. The participant link
                // also needs the tracking setting and access 87.
                if(hasProducts && !isDeleted && !isEditHistory && !css4pgprint){
                    appendString(html, "<p class=\"hideonprint right\" style='margin:0;'> ");
                    appendString(html, "<a class=\"hideonprint\"  href=\"Sales_InvoicePrinterWayBill.jsp?_durl=1&ID="+(invoiceId)+"\">Print " + userContext.getSettingText("WayBillLabel") + "</a>" + "</p>");
                }
                if(!isDeleted && !isEditHistory && !css4pgprint && hasServices && (userContext.getSettingInt("TrackServiceParticipants")==1) && userContext.hasAccessId(87)){
                    appendString(html, "<p class=\"hideonprint right\" style='margin:0;'> <a class=\"hideonprint\" onclick=\"top.pU.load_atag_url(this.href,this.title);"+(userContext.canBackdate?" window.close();" : " top.pU.removeMDI(top.$('#"+(getSanitizedParam(request, "hookid"))+"'));")+" return false;\"  href=\"Sales_ServiceParticipantsRegister.jsp?_durl=1&ID="+(invoiceId)+"\" title=\"Register Service Participants:"+(invoiceId)+"\" >" + translateLabel(userContext, "Register Service Participants") + "</a>" + "</p>");
                }
            }
            else{
                // For quotations the link opens the invoice writer with _cs=1, the quotation ID
                // and its customer, converting the quotation into an invoice. It requires access
                // 12.
                if(!css4pgprint && userContext.hasAccessId(12)){
                    appendString(html, "<p class=\"hideonprint right\" style='margin:0;'> <a class=\"hideonprint\" onclick=\"top.pU.load_atag_url(this.href,this.title);"+(userContext.canBackdate?" window.close();" : " top.pU.removeMDI(top.$('#"+(getSanitizedParam(request, "hookid"))+"'));")+" return false;\"  href=\"Sales_InvoiceWrite.jsp?_cs=1&ID="+(invoiceId)+"&CustomerID="+(customerId)+"\" title=\"" + translateLabel(userContext, "Convert") + " " + translateLabel(userContext, userContext.getQuotationLabel()) + " ID:"+(invoiceId)+" " + translateLabel(userContext, "to") + " " + translateLabel(userContext, userContext.getInvoiceLabel()) + "\">" + translateLabel(userContext, "Convert") + " " + translateLabel(userContext, "to") + " " + translateLabel(userContext, userContext.getInvoiceLabel()) + "</a>" + "</p>"); 
                }
            }

            boolean canCollect = userContext.hasAccessId(240);
            // This script is emitted only for users with access 240. Each checkbox passes the item
            // ID and its note. The function swaps the preceding status image for a spinner, sends
            // val=1 or 0 with a 20-second timeout, and shows an error image if the reply is '-1'
            // or the request fails; any other reply replaces the image with the returned HTML.
            if( canCollect && !css4pgprint){
                appendString(html, "<script class=\"hideonprint\">function saveinvoiceitemcollectedstatus(obj,id,desc){    var val=0;    if(obj.checked) val=1;"+
                "$(obj).prev().replaceWith('<img class=\"itemstatus taskicon\" title=\"Processing\" src=\"res/img/running.gif\" alt=\"\" />'); "+
                "var url_=\"Sales_InvoiceItemCollection.jsp?_durl=1&ID=\"+id+\"&val=\"+val+\"&desc=\"+desc;"+
                "$.ajax({   timeout: 1*20*1000,    type: 'GET',    cache:false,   dataType :'html',     url: url_,     success: function(data, textStatus){"+
                "    try{ if(data=='-1') $(obj).prev().replaceWith('<img class=\"itemstatus taskicon\" title=\"Session Error Occured\" src=\"res/img/no.gif\" alt=\"\" />'); else $(obj).prev().replaceWith(data);     }catch(exception){}     },     error:  function (XMLHttpreq, textStatus) {"+
                "  try{$(obj).prev().replaceWith('<img class=\"itemstatus taskicon\" title=\"Error Occured\" src=\"res/img/no.gif\" alt=\"\" />');  alert('Network Error:'+textStatus);  }catch(exception){} "+
                "  }   });}</script>");                                               
            }
                
            // For deleted and edit-history prints the items table gets the hideonprint class,
            // which is also applied to the totals and amount-in-words blocks below.
            appendString(html, "    \n"
                    + "    <hr class=\"hrclear\" style=\"margin-top:0;margin-bottom:0\"/>"
                    + "    <table   id=\"SalesItems\"  class=\"bold3 "+ ((!isDeleted && !isEditHistory)?"":"hideonprint") +"\"  style=\""+(forMail?"border-collapse:separate;border-spacing:0; padding:0; margin:0 0 0 0; text-align:left;width:100%;":"")+"\" >"
                    + "       \t<thead>"
                    + "<tr>"
                    + "<th class=\"left3\" >S/N</th>"
                    + "<th>" + translateLabel(userContext, "Description") + "</th>");
            // Only fields flagged ShowOnPrintOut get a header cell. The XML copy later includes
            // every field in the map, whether flagged or not.
            if(itemFields.size() > 0){
                itemFields.forEach((fieldName, field) -> {
                    if(field.enabled){
                        appendString(html, "<th>"+field.value+"</th>");
                    }
                });
            }        
            if(!forMail){
                // The warehouse column is left out of mail output. When there are no products it
                // is still written with the hide class, so service rows still line up with it.
                appendString(html, "          <th class=\""+(userContext.getInvoicePrintWareHouse()==0?"hideonprint":"")+" "+(!hasProducts?"hide":"")+" warehousedist\" >"+userContext.getWareHouseLabel()+"</th>");
            }
                
            // When ShowItemDiscountsOnPrintout is 1, three more header cells appear before Price.
            // The rows at 587 and 667 add the matching cells under the same setting.
            appendString(html, "<th>" + translateLabel(userContext, "Qty") + "</th>"+ 
                 ((userContext.getSettingInt("ShowItemDiscountsOnPrintout")==1)?
                 "<th class=\"itdshown priceA\">" + translateLabel(userContext, "Incl Price") + "</th>"+
                 "<th class=\"itdshown itemdiscount\">Disc</th>"+
                 "<th class=\"itdshown itemdiscountper\">Disc %</th>"
                 :"")+"<th>" + translateLabel(userContext, "Price") + "</th>  "+
                 "<th>" + translateLabel(userContext, "Amount") + "</th>");
                
            // The Participants and Collected columns are screen-only and are added only for
            // invoices outside PDF mode. Each row below adds a cell under the same condition so
            // the columns stay aligned.
            appendString(html, ""+
                ((!css4pgprint && isInvoice && hasServices && (userContext.getSettingInt("TrackServiceParticipants")==1))?"<th  class=\"hideonprint\">"+translateLabel(userContext, "Participants")+"</th>":"")+
                ((!css4pgprint && isInvoice && hasProducts && (userContext.getInvoicedItemsNeedWhmApproval()==1))?"<th  class=\"hideonprint\">"+translateLabel(userContext, "Collected")+"</th>":"")+
                "</tr>"+
                "       \t</thead>"+
                "       \t<tbody>");
                
            // service item ID -> comma separated participant nick names
            Map<String, String> participants = null;
            // One query returns a row per participant. Rows with the same item ID are joined, so
            // rows for item 7 with "Ann" and then "Bo" give "Ann, Bo". Items with no participants
            // get no key and an empty cell.
            if(isInvoice && hasServices && (userContext.getSettingInt("TrackServiceParticipants")==1)) {
                participants = new HashMap<>();
                Map<String,String> participantsQryMap = new HashMap<>();
                participantsQryMap.put("InvoiceID", invoiceId);
                QueryResult participantsResult = database.executeQuery("SELECT  "+ReportQueries.serviceItemsQuery("0",false, participantsQryMap));
                while(participantsResult.next()) {
                    String itemId = participantsResult.getString("ID");
                    String nickNames = participantsResult.getString("NickName");
                    if(participants.containsKey(itemId)){
                        nickNames = participants.get(itemId)+", "+nickNames;
                    }
                    participants.put(itemId, nickNames);
                } 
                participantsResult.close();
            }
               
            // serialNumber and rowStyle carry on from the service rows into the product rows, so
            // products keep counting and striping where the services stopped. The first row flips
            // rowStyle from 0 to 1 and gets the "even" class.
            int serialNumber = 0;
            int rowStyle = 0;
            String[] cls={"odd","even"};
            String[] cls2={"","background-color:#f9f9f9;"};

            int showDescription = userContext.getSettingInt("ShowProductsDescInInv");
            int showImage = userContext.getSettingInt("ShowProductsImageInInv");
            // Service rows are written before product rows and get Type "0" in the XML.
            while(serviceItems.next()){
                if(rowStyle == 1){
                    rowStyle = 0; 
                }
                else{
                    rowStyle = 1;
                }
                serialNumber++;

                // Service IDs go into stdids but not into supplItems, so the QR key at 866 covers
                // only the supplied products.
                qtys.append(formatNumberTrimmed(serviceItems.getString("Qty")));
                stdids.append(serviceItems.getString("ServiceID"));

                appendString(html, "<tr class=\""+(cls[rowStyle])+"\" style=\""+(forMail?cls2[rowStyle]:"")+"\">"+
                    "<td class=\"left3\">"+(serialNumber)+"</td>"+
                    "<td class='name_desc'><span class='prod_name'>"+(serviceItems.getString("Service"))+" "+serviceItems.getString("Note")+"</span>"
                    + ((showDescription ==1) ?
                        (isNotBlank(serviceItems.getString("Description") ))?"<span class='prod_desc'>"+serviceItems.getString("Description")+"</span>":"":"")+
                    ((showImage ==1)?
                        (isNotBlank(serviceItems.getString("ThumbImage")))?"<img class='prod_desc' alt='' src='res/img/items/"+serviceItems.getString("ThumbImage")+"'></img>":""  : "" )+
                    "</td>"); 
                    
                if(itemFields.size() > 0){
                    for (Map.Entry<String, Setting> entry : itemFields.entrySet()) {
                        Setting field = entry.getValue();
                        if(field.enabled){
                            appendString(html, "<td class=\"ocols\">"+serviceItems.getString(field.name)+"</td>");
                        }                            
                    }
                }        
                if(!forMail){
                    // Service rows leave the warehouse cell empty unless the tax-ID suffix is on.
                    // They keep the cell in every non-mail print so the row lines up with the
                    // header.
                    appendString(html, "<td class=\"" +(userContext.getInvoicePrintWareHouse()==0?"hideonprint":"")+" "+(!hasProducts?"hide":"")+ " warehousedist\">"+(showTaxIds!=0?"/"+serviceItems.getString("ServiceID"):"")+"</td>");
                }
                    
                // The discount percentage is ItemDiscount / UnitPriceA * 100; for example, 5 off
                // 50 gives 10%. A zero UnitPriceA gives a non-finite double here, which is passed
                // straight to formatAmountUnit. The line amount is Qty * UnitPrice, recomputed
                // rather than read from a column.
                appendString(html, "<td class=\"qty\">"+formatNumber(serviceItems.getDouble("Qty"),2)+"</td>"+
                    ((userContext.getSettingInt("ShowItemDiscountsOnPrintout")==1)?
                    "<td class=\"ocols itdshown priceA\">"+formatNumber(serviceItems.getDouble("UnitPriceA"),2)+"</td>"+
                    "<td class=\"ocols itdshown itemdiscount\">"+formatNumber(serviceItems.getDouble("ItemDiscount"),2)+"</td>"+
                    "<td class=\"ocols itdshown itemdiscountper\">"+formatAmountUnit(serviceItems.getDouble("ItemDiscount")/serviceItems.getDouble("UnitPriceA")*100,"%")+"</td>"
                    :"")+"<td class=\"uprice\">"+formatNumber(serviceItems.getDouble("UnitPrice"),2)+"</td>"+
                    "<td class=\"lamount\">"+formatNumber((serviceItems.getDouble("Qty")*serviceItems.getDouble("UnitPrice")),2)+"</td>");

                // participants is non-null whenever this cell is written, because the same
                // invoice, services and tracking conditions created it at 531.
                appendString(html, ""+
                    ((!css4pgprint && isInvoice && hasServices && (userContext.getSettingInt("TrackServiceParticipants")==1))?"<td class=\"hideonprint\">"+asNonNull(participants.get(serviceItems.getString("ID")))+"</td>":"")+
                    ((!css4pgprint && isInvoice && hasProducts && (userContext.getInvoicedItemsNeedWhmApproval()==1))?"<td class=\"hideonprint\"></td>":"")+
                    "</tr>");

                // The XML attributes repeat the cell values. All custom fields are included as
                // extra attributes even when they are not printable, and each item is added under
                // a single shared "items" element.
                if(doc != null){
                    Element element = doc.createElement("Item");                    
                    doc.setAttribute(element, "SN",(serialNumber)+"");
                    doc.setAttribute(element, "Type","0");
                    doc.setAttribute(element, "Name",serviceItems.getString("Service"));
                    doc.setAttribute(element, "Note",serviceItems.getString("Note"));
                    doc.setAttribute(element, "Description",serviceItems.getString("Description"));
                    doc.setAttribute(element, "ThumbImage",serviceItems.getString("ThumbImage"));
                    
                    doc.setAttribute(element, "Qty", formatNumber(serviceItems.getDouble("Qty"),2));
                    doc.setAttribute(element, "UM", "");
                    doc.setAttribute(element, "SellingPrice",formatNumber(serviceItems.getDouble("UnitPriceA"),2));
                    doc.setAttribute(element, "ItemDiscount",formatNumber(serviceItems.getDouble("ItemDiscount"),2));
                    doc.setAttribute(element, "Price",formatNumber(serviceItems.getDouble("UnitPrice"),2));
                    doc.setAttribute(element, "Amount", formatNumber((serviceItems.getDouble("Qty")*serviceItems.getDouble("UnitPrice")),2));
                    doc.setAttribute(element, "WH", "");
                    if(itemFields.size() > 0){                       
                        for (Map.Entry<String, Setting> entry : itemFields.entrySet()) {
                            Setting field = entry.getValue();
                            doc.setAttribute(element, field.name, serviceItems.getString(field.name));
                        }
                    }
                        
                    doc.appendNode(doc.getOrCreateElement("items"), element);
                }
                    
            }
                
            serviceItems.close();     
                
            // Product rows get Type "1" in the XML and carry their unit of measure and warehouse.
            while(productItems.next()){
                
                if(rowStyle == 1){
                    rowStyle = 0; 
                }
                else{
                    rowStyle = 1;
                }
                serialNumber++;

                // supplItems holds one StockID:Qty:UnitPrice entry per product, joined with
                // commas. For example, two lines give "12:2:5,40:1:9.5". It is used only by the QR
                // authenticity key.
                if(supplItems.length() > 0) supplItems.append(",");

                supplItems.append(productItems.getString("StockID")+":"+formatNumberTrimmed(productItems.getString("Qty"))+":"+formatNumberTrimmed(productItems.getString("UnitPrice")));

                qtys.append(formatNumberTrimmed(productItems.getString("Qty")));
                stdids.append(productItems.getString("StockID"));
                    
                appendString(html, "<tr class=\""+(cls[rowStyle])+"\" style=\""+(forMail?cls2[rowStyle]:"")+"\">"+
                    "<td class=\"left3\">"+(serialNumber)+"</td>"+
                    "<td class=\"name_desc\"><span class='prod_name'>"+(productItems.getString("Product"))+" "+productItems.getString("Note")+"</span>"
                    + ((showDescription ==1) ?
                    (isNotBlank(productItems.getString("Description") ))?"<span class='prod_desc'>"+productItems.getString("Description")+"</span>":"":"")+
                    ((showImage ==1)?
                    (isNotBlank(productItems.getString("ThumbImage")))?"<img class='prod_desc' alt='' src='res/img/items/"+productItems.getString("ThumbImage")+"'></img>":""  : "" )+
                    "</td>"); 
                if(itemFields.size() > 0){
                    for (Map.Entry<String, Setting> entry : itemFields.entrySet()) {
                        Setting field = entry.getValue();
                        if(field.enabled){
                            appendString(html, "<td class=\"ocols\">"+productItems.getString(field.name)+"</td>");
                        }                            
                    }
                }
                // hasProducts is always true inside this loop, so only the mail flag decides
                // whether the warehouse cell is written.
                if(!forMail && hasProducts){
                    appendString(html, "<td class=\"" + (userContext.getInvoicePrintWareHouse()==0?"hideonprint":"")+ " warehousedist\">"+productItems.getString("WareHouse")+(showTaxIds!=0?"/"+productItems.getString("StockID"):"")+"</td>");
                }
                    
                // The Collected cell shows a collected or pending icon only when the invoice is
                // marked supplied. Users with access 240 also get a checkbox, checked when
                // WHApproved is 1, that calls the script from 486. The note passes through
                // replaceIn before it is placed inside the single-quoted script argument.
                appendString(html, "<td class=\"qty\">"+formatNumber(productItems.getDouble("Qty"),2)
                    +(isNotBlank(productItems.getString("Measure"))?" "+productItems.getString("Measure"):"")
                    +"</td>"+
                    ((userContext.getSettingInt("ShowItemDiscountsOnPrintout")==1)?
                    "<td class=\"ocols itdshown priceA\">"+formatNumber(productItems.getDouble("UnitPriceA"),2)+"</td>"+
                    "<td class=\"ocols itdshown itemdiscount\">"+formatNumber(productItems.getDouble("ItemDiscount"),2)+"</td>"+
                    "<td class=\"ocols itdshown itemdiscountper\">"+formatAmountUnit(productItems.getDouble("ItemDiscount")/productItems.getDouble("UnitPriceA")*100,"%")+"</td>"
                    :"")+"<td class=\"uprice\">"+formatNumber(productItems.getDouble("UnitPrice"),2)+"</td>"+
                    "<td class=\"lamount\">"+formatNumber((productItems.getDouble("Qty")*productItems.getDouble("UnitPrice")),2)+"</td>"+
                    ((!css4pgprint && isInvoice && hasServices && (userContext.getSettingInt("TrackServiceParticipants")==1))?"<td class=\"hideonprint\"></td>":"")+
                    ((!css4pgprint && isInvoice && (userContext.getInvoicedItemsNeedWhmApproval()==1))?"<td class=\"hideonprint\">"+
                    (supplied?((productItems.getInt("WHApproved")==1)?"<img class=\"itemstatus taskicon\" title=\"collected\" src=\"res/img/yes.gif\" alt=\"\" />":"<img class=\"itemstatus taskicon\" title=\"Pending\" src=\"res/img/pending.png\" alt=\"Pending\" />")+
                    (canCollect?"<input cbig=\"1\" type=\"checkbox\" onchange=\"saveinvoiceitemcollectedstatus(this,"+(productItems.getInt("ID"))+",'"+(replaceIn("'", "\\'",productItems.getString("Note")))+"')\" "+((productItems.getInt("WHApproved")==1)?"checked":"")+" value=\"1\" />":""):"")+"</td>":"")+
                    "</tr>");
  
                if(doc != null){
                    Element element = doc.createElement("Item");                    
                    doc.setAttribute(element, "SN",(serialNumber)+"");
                    doc.setAttribute(element, "Type","1");
                    doc.setAttribute(element, "Name",productItems.getString("Product"));
                    doc.setAttribute(element, "Note",productItems.getString("Note"));
                    doc.setAttribute(element, "Description",productItems.getString("Description"));
                    doc.setAttribute(element, "ThumbImage",productItems.getString("ThumbImage"));
                    
                    doc.setAttribute(element, "Qty", formatNumber(productItems.getDouble("Qty"),2));
                    doc.setAttribute(element, "UM",productItems.getString("Measure"));
                    doc.setAttribute(element, "SellingPrice",formatNumber(productItems.getDouble("UnitPriceA"),2));
                    doc.setAttribute(element, "ItemDiscount",formatNumber(productItems.getDouble("ItemDiscount"),2));
                    doc.setAttribute(element, "Price",formatNumber(productItems.getDouble("UnitPrice"),2));
                    doc.setAttribute(element, "Amount", formatNumber((productItems.getDouble("Qty")*productItems.getDouble("UnitPrice")),2));
                    doc.setAttribute(element, "WH", productItems.getString("WareHouse"));
                    if(itemFields.size() > 0){                       
                        for (Map.Entry<String, Setting> entry : itemFields.entrySet()) {
                            Setting field = entry.getValue();
                            doc.setAttribute(element, field.name, productItems.getString(field.name));
                        }
                    }
                        
                    doc.appendNode(doc.getOrCreateElement("items"), element);
                }
                    
            }
                
            productItems.close();  
                
            String statusMessage = "";
            String statusSuffix = "";
            // The noun and verb depend on which item kinds exist. For example, both kinds give
            // "Goods/<service label>s" and " Supplied/Rendered". Quotations keep both strings
            // empty.
            if(isInvoice) {
                if(hasProducts && hasServices){
                    statusMessage = "Goods/"+userContext.getServiceLabel()+"s";
                    statusSuffix = " Supplied/Rendered";
                }else if(hasProducts) {
                    statusMessage = "Goods";
                    statusSuffix = " Supplied ";
                }else if(hasServices){
                    statusMessage = userContext.getServiceLabel()+"s";
                    statusSuffix = " Rendered ";
                }
                    
                // The paid state compares paid with the printed total, grossTotal - discount. With
                // a total of 950, paid 950 reads PAID, paid 200 reads PARTLY-PAID and paid 0 reads
                // NOT-YET-PAID. The supplied flag chooses between "and"/"but" and "and not yet".
                if(supplied){
                    // items supplied
                    if(paid >=(grossTotal-discount)){
                        statusMessage = statusMessage+" PAID and "+statusSuffix;
                    }
                    else if(paid>0){
                        statusMessage = statusMessage+" PARTLY-PAID and "+statusSuffix;
                    }
                    else{
                        statusMessage = statusMessage+" NOT-YET-PAID but "+statusSuffix;
                    }
                }
                else{
                    if(paid >=(grossTotal-discount)){
                        statusMessage = statusMessage+" PAID and not yet "+statusSuffix;
                    }
                    else if(paid>0){
                        statusMessage = statusMessage+" PARTLY-PAID and not yet "+statusSuffix;
                    }
                    else{
                        statusMessage = statusMessage+" NOT-YET-PAID and not yet "+statusSuffix;
                    }
                }                    
            }
                
            // The XML message puts the status line before the thank-you text, separated by <br/>.
            // When the status is blank, the message is just the thank-you text.
            if(doc != null){
                String message = userContext.getThankYouMessage();
                if(!statusMessage.trim().isEmpty()){
                    message = statusMessage+"<br/>"+userContext.getThankYouMessage();
                }       
                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("Message",message));
            }
                
            // Layout 0 opens a thankyou_totals wrapper that holds the message beside the totals,
            // and closes it at 845. Layout 1 renames the totals div with an _m suffix and places
            // the message after the amount in words instead.
            appendString(html, "</tbody></table>" + ((printLayout==0)? 
                "<div class=\"thankyou_totals "+((!isDeleted && !isEditHistory)?"":"hideonprint")+"\" style=\""+(forMail?"float: left;width:100%;":"")+"\">"+
                   "<div id=\"Message\"  style=\""+(forMail?"width:57%; margin: 5px 0pt 0pt;padding:0px; padding-right: 2%;float:left;text-align: left;":"")+"\" >"+
                        "<span class='extramsg'>"+statusMessage+"<br/></span>"+
                        "<div class='thankyoumsg'>"+userContext.getThankYouMessage()+"</div>"
                   +"</div>"                      
                 :"")+
                "<div id=\"invoice_toltals"+
                (printLayout == 1? "_m":"")
                +"\"  style=\""+(forMail?"width:"+((printLayout==0)?"40":"100")+"%; float:left;text-align: right;":"")+"\" >"+
                "     <label class=\"row subtotalrow\">"+translateLabel(userContext, "Sub Total")+": <strong>  "+userContext.getCurrencyEntityById(currency)+"</strong> <span  class=\"bold\">"+formatNumber(subTotal,2)+"</span></label>"+
                "     \n");
            if(vat != 0 && vat != 0){
                appendString(html, "<br class='removable'/> <label class=\"row vatrow\">"+translateLabel(userContext, "Vat")+": <strong>  "+userContext.getCurrencyEntityById(currency)+"</strong> <span  class=\"bold\">"+formatNumber(vat,2)+"</span>            </label>");
            }
            if(discount != 0 && discount != 0){
                appendString(html, "<br class='removable'/> <label class=\"row discountrow\">"+translateLabel(userContext, "Discount")+"("+formatNumber(discountPercent,2)+"%)"+": <strong>  "+userContext.getCurrencyEntityById(currency)+"</strong> <span  class=\"bold\">"+
                    formatNumber(discount,2)+"</span>"+
                    "</label>");
            }
            // The printed Total is the gross total less the discount, the same figure used for the
            // paid status, the words, the balance and the auth key.
            appendString(html, "<br  />  <label class=\"row totalrow\">"+translateLabel(userContext, "Total")+": <strong>  "+userContext.getCurrencyEntityById(currency)+"</strong>"+
                "     <span  class=\"bold \" id=\"Total\"> "+
                formatNumber(grossTotal-discount,2)+
                "</span>    </label>");
            if(doc != null){
                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("SubTotal",formatNumber(subTotal,2)));
                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("Vat",formatNumber(vat,2)));
                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("Discount",formatNumber(discount,2)));
                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("Total", formatNumber(grossTotal-discount,2)));
            }
                
            // The words come from the same grossTotal - discount figure, followed by the currency
            // word.
            String amountInWords = toWords(doubleToString(grossTotal-discount)+"")+" "+currencyWord;

            if(doc != null){                    
                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("TotalinWords",amountInWords));
            }

            if(paid != 0 && paid != 0){
                // balance is grossTotal - paid - discount. A positive value prints as "Debited
                // Balance" and a negative one as "Balance". Both print the absolute amount, so
                // with a total of 950, paid 1000 prints Balance 50. The whole block is skipped
                // when nothing is paid.
                double balance = grossTotal-paid-discount;
                String balanceLabel = "";
                if(balance > 0){
                    balanceLabel = "" + translateLabel(userContext, "Debited Balance");
                }
                if(balance < 0){
                    balanceLabel = "" + translateLabel(userContext, "Balance");
                }

                appendString(html, "<label id=\"printpaid\" class=\"row\"> <br/>"+translateLabel(userContext, "Paid")+": <strong>  "+userContext.getCurrencyEntityById(currency)+"</strong> <span  class=\"bold  \">"+formatNumber(paid,2)+"</span>            </label>");

                if(balance != 0 && balance != 0){
                    appendString(html, "<label class=\"printpaid2 row\" > <br class='removable' /> "+balanceLabel+": <strong>  "+userContext.getCurrencyEntityById(currency)+
                        "</strong> <span  class=\"bold  \">"+formatNumber(absDouble(balance),2)+"</span>            </label>");
                }

                if(doc != null){                    
                    doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("Paid",formatNumber(paid,2)));
                }
            } 

            double balanceCD = 0;
            // Customer balances are shown only for named customers on invoices when the setting is
            // on. With CurrentBal -500, a total of 950, paid 200 and rate 1, B/F is -500+950 = 450
            // and C/D is -500+200 = -300. Both are converted by ToGCRate and labelled with
            // getCurrencyHtmlEntity, not the transaction currency.
            if(isInvoice && (!customerId.equalsIgnoreCase("0")) && userContext.getSettingInt("ShowCustomerBalanceBFCDOnPrintout")==1) {
                double balanceBF = customerBalance+(grossTotal-discount)*toGCRate;
                balanceCD = customerBalance+paid*toGCRate;
                    
                if(balanceBF != 0 && balanceBF != 0){
                    appendString(html, "<label class=\"printpaid2 row\" style=\"border-top:#000 1px dotted\" > <br/><br/> "+translateLabel(userContext, "Balance")+" B/F: <strong>  "+userContext.getCurrencyHtmlEntity()+"</strong> <span  class=\"bold  \">  "+formatNumber(balanceBF,2)+"</span></label>");
                }

                if(balanceCD != 0 && balanceCD != 0){
                    appendString(html, "<label class=\"printpaid2 row\" > <br/> "+translateLabel(userContext, "Balance")+" C/D: <strong>  "+userContext.getCurrencyHtmlEntity()+"</strong> <span  class=\"bold  \">  "+formatNumber(balanceCD,2)+"</span>            </label>");
                }
                    
                if(doc != null){                    
                    doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("BalanceBF",formatNumber(balanceBF,2)));
                    doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("BalanceCD",formatNumber(balanceCD,2)));
                }
            }
                
            // The checkbox toggles #printpaid and every .printpaid2 label, so a user can hide the
            // paid and balance lines before printing. It is not offered in mail output.
            if( ((paid != 0 && paid != 0) || (balanceCD != 0)) && (!forMail) ){
                appendString(html,
                    "             <label class=\"hideonprint\"><br/> <input onchange=\"$('#printpaid').toggle(); $('.printpaid2').toggle()\" cbig=\"1\" type=\"checkbox\"  value=\"1\"/>" + translateLabel(userContext, "Dont Print Amount Paid/Balances") + "</label>");
            }    
            appendString(html, "</div>");    
                
            // Layout 2 stops here with no amount in words, custom fields, notes, auth key or
            // footer. Its output is the doc built above.
            if(printLayout != 2){
                appendString(html, "" +
                    (printLayout==0?"</div>":"") +
                    "<div class=\"amountinwords "+((!isDeleted && !isEditHistory)?"":"hideonprint")+"\" style=\""+(forMail?"text-align: right;width: 100%;float: left;":"")+"\">"+
                    "    \t"+translateLabel(userContext, "Amount In Words")+":<span id=\"toword\" class=\"bold\" style=\""+(forMail?"text-transform:lowercase; font-style:italic":"")+"\">  "+amountInWords+"</span>"+
                    "</div>"+
                    "<hr class=\"hrclear\"  />" + 
                    (printLayout==1? "<div id=\"Message\" class=\"Message\"  ><span class='extramsg'>"+statusMessage+"<br/></span><div class='thankyoumsg'>"+userContext.getThankYouMessage()+"</div></div>":""));

                // The due-date or valid-till entry and the custom fields are written at the
                // bottom. The access check passed to writeCustomFields uses id 195 for invoices
                // and 196 for quotations.
                if(fieldSet != null) {  
                    appendString(html, "       <div id=\"transactioninfobottom\" style=\""+(forMail?"margin-top:5px; margin-bottom: 5px;display:block;clear:both;float:left;width:100%;":"")+"\">");

                    writeCustomFields(userContext, html, fieldSet, isInvoice?"invoice":"invoicep", invoiceId, "0", (isInvoice?userContext.hasAccessId(195):userContext.hasAccessId(196)), forMail);

                    appendString(html, "</div>");
                }    
                    
                if(!forMail) {
                    appendString(html, "<div class=\"hideonprint\" style=\"background-color:#fff;clear:both;\">" + translateLabel(userContext, "Date/Time Written") + ": "+dateTimeWrittenText+"<br/>" + translateLabel(userContext, "NOTES") + ": "+ notes + "<hr class=\"hrclear\"  />" 
                              +"</div>");
                }
                    
                String authKey;                         
                // The QR variant runs only with the tax-ID flag on, the authenticity setting equal
                // to "QR" (ignoring case) and at least one product. It signs the supplied product
                // list; in every other case, type 0 is used without the list. The second argument
                // is 1 for invoices and 4 for quotations.
                if(showTaxIds != 0 && userContext.getSettingText("PrintedTransactionAuthenticityBCode").equalsIgnoreCase("QR") && supplItems.length() > 0){                   
                    authKey = buildAuthKey(1, isInvoice?1:4, invoiceId, customerId, userId, dateTimeMillis, grossTotal-discount, custName, supplItems.toString(), userContext);                    
                }               
                else{
                    authKey = buildAuthKeyWithExtra(0, isInvoice?1:4, invoiceId, customerId, userId, dateTimeMillis, grossTotal-discount, custName, userContext);                    
                } 

                if(showTaxIds != 0){                            
                    // verification codes: 4 digits of hashes over key, ID, time, quantities, amount and item IDs
                    String printKey = getPrintAuthKey(userContext);
                    String printTime = formatDateTimeValue(userContext.timeZoneOffset,"hh:mm:a:dd:MM:yyyy",dateTime);
                    String amount = formatNumberTrimmed((grossTotal-discount)+"");

                    // Each code is the first four decimal digits left after stripping the letters
                    // from an MD5 hex digest. The three inputs grow in turn: amount only, then the
                    // quantities, then the quantities with the item IDs, all joined by colons with
                    // empty slots kept.
                    String amountCode = substringRange(digitsOnly(md5Hex(printKey+":"+invoiceId+":"+printTime+":"+""+":"+amount+":"+"")), 0, 4);
                    String qtysCode = substringRange(digitsOnly(md5Hex(printKey+":"+invoiceId+":"+printTime+":"+qtys+":"+amount+":"+"")), 0, 4);
                    String itemsCode = substringRange(digitsOnly(md5Hex(printKey+":"+invoiceId+":"+printTime+":"+qtys+":"+amount+":"+stdids)), 0, 4);
                    if(!css4pgprint)
                        appendString(html, "<script type=\"text/javascript\">otherverifycodesdata='/"+(amountCode)+"/"+(qtysCode)+"/"+(itemsCode)+"';\n</script>");                    
                }           
                    
                appendString(html, "</div>");
                appendString(html, "<div id=\"sidecontentifneeded\"></div>");
                // The footer gets the staff name and signature from the lookups at 252, which may
                // still be "" and null if those failed, plus the auth key.
                writeFooter(html, userContext, staffName, signature, showSignature, custName, customerTitle, authKey, "", printLayout, forMail);
            }  
        }catch(SQLException se) {
            logSqlError(database.getLastQuery(), se, userContext, getServletName());
        }
        catch(Exception ex){
            // For an initialized context, other exceptions propagate through @SneakyThrows.
            // Otherwise the message becomes the context error, and it is printed to stdout only in
            // debug mode.
            if(userContext.initialized){
                throw ex;
            }
            if(userContext.debugMode) {System.out.println("Invoice Printer Exception:"+ex.getMessage());}
            userContext.setError(ex.getMessage());
        }       
        // XML goes out only when both the final layout is 2 and a doc exists. It is transformed
        // with the Invoice.xsl or Quotation.xsl sheet. Every other case writes the HTML. Both name
        // the output after the label and the reference, for example "Invoice_1024".
        if(printLayout==2 && doc != null) {            
            handlePrintRequest(request, response, database, userContext, (isInvoice?userContext.getInvoiceLabel():userContext.getQuotationLabel())+"_"+(invoiceId), isInvoice?"Invoice.xsl":"Quotation.xsl", doc);
        }
        else {                
            writeResponse(request, response, database, userContext, (isInvoice?userContext.getInvoiceLabel():userContext.getQuotationLabel())+"_"+(invoiceId), html);
        }
    }

    // Returns a fixed descriptive string that names the page this servlet serves.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoicePrinter";
    }

}
