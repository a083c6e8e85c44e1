/*
 * Edits an existing sales invoice. Each request loads the invoice row rsInfo, filtered to Editable
 * invoices, to the caller's own unless they have access id 244, and to the caller's location.
 * rpMode values other than 1 to 5 render the edit form, whose client script serializes the cart
 * into ItemsData at eight lines per item. rpMode 4 or 5 parses that text and recomputes totals,
 * VAT and discounts. It then checks payment and credit limit and, in one transaction, dispatches
 * reversal pages for the invoice and its receipts. Finally it rewrites the invoice under the same
 * ID with items, stock, receipts, journals, commission and points.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this class, so the form's own submission and the walk-in save button's
 * Sales_InvoiceEdit.jsp link are handled by the same processRequest.
 */
@WebServlet(name = "Sales_InvoiceEdit", urlPatterns = {"/Sales_InvoiceEdit", "/Sales_InvoiceEdit.jsp"})
public class SalesInvoiceEditServlet extends InvoiceWriteBase {

    // Runs both phases inside one try whose Throwable handler rethrows through sneakyThrow, so
    // checked exceptions leave this method unchanged although its signature declares none. Only
    // the save branch catches its own errors, reporting them through ctx instead of throwing.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
        try {
            renderPage(request, response, ctx, db);
            hasModuleAccess(request, ctx, db, "150", true);
            // form_rand prefixes every generated element id and names the pU.ps entry that holds
            // this form's script functions, so the ids written into the HTML and the selectors
            // written into the script always refer to the same elements.
            String form_rand = getScriptName(request);
            // b collects all output: the rendered form in the default branch, or the reply from
            // appendReply in the save branch. renderResponse emits it at the end for every mode.
            StringBuilder b = new StringBuilder();
            int transid = getIntParam(request, "ID");
            // fields_info is the column filter handed to SqlQueries.buildInvoiceListSelect: the
            // invoice ID, Editable set to "1" and, for callers without access id 244, their own
            // user id. With that last filter, another user's invoice yields no row and falls into
            // the not-found error below.
            Map fields_info = new HashMap();
            fields_info.put("ID", transid + "");
            fields_info.put("Editable", "1");
            if (!ctx.hasAccessId(244)) {
                fields_info.put("UserID", "" + ctx.getUserId());
            }
            // The extra Amount column converts stored total plus VAT with the invoice's own
            // ToGCRate. For example, Total 100, Vat 7.5 and ToGCRate 2 give 215. The form shows it
            // as the read-only Amount row. The InvoiceRevertionLimit setting is passed into the
            // builder as text.
            QueryResult rsInfo = db.query("select ((`Total`+`Vat`)*`ToGCRate`) as `Amount` , " + SqlQueries.buildInvoiceListSelect(ctx.getSettingTextOrZero("InvoiceRevertionLimit"), false, false, fields_info));

            // Zero rows covers a wrong ID as well as any invoice excluded by the Editable and user
            // filters, so all of them produce the same message.
            if (db.rowCount(rsInfo) <= 0) {
                throwError((translateLabel(ctx, ("Transaction Record not found or no longer editable"))));
            }
            // rsInfo stays on this first row for the rest of the request. Both branches read its
            // columns long after other queries have run, so later code must not move or reuse it.
            rsInfo.next();
            //check if inv was writen in the caller loc
            if ((rsInfo.getInt("LocationID") != ctx.getLocationId())) {
                throw new Exception(translateLabel(ctx, "The transaction did not occur in your") + " " + translateLabel(ctx, ctx.getOfficeLocationLabel()));
            }
            // rpMode picks the branch below and is also handed to renderResponse. The rendered
            // form itself always submits rpMode 5, so posting it lands in the save branch.
            int addmode = getIntParam(request, "rpMode");

            // Modes 1 to 3 add nothing to b, 4 and 5 save, and every other value falls to default
            // and renders the form.
            switch (addmode) {
                case 1:
                case 2:
                case 3:
                    //not handled
                    break;
                case 4:
                case 5: {
                    // ret stays empty unless the rewrite reaches commit. appendReply is called
                    // with it after the try either way, so a failed save replies with an empty
                    // body while the error text sits in ctx.
                    String ret = "";
                    // This inner try turns an SQLException into a logged query error and any other
                    // exception into ctx's error message. The switch therefore still breaks
                    // normally and renderResponse still runs after a failed save.
                    try {
                        // transid2 is reused as the primary key when the invoice is re-inserted,
                        // so the edited invoice keeps its number. fcustomerid 0 marks a walk-in,
                        // whose name, mobile and address live in customers1 under CustomerIDA.
                        int transid2 = rsInfo.getInt("ID");
                        int fcustomerid = rsInfo.getInt("CustomerID");
                        String customerIDa = rsInfo.getString("CustomerIDA");
                        // savenameonly comes from the walk-in save button, which sends only ID,
                        // name, mobile and address. That request carries no revertinvoice, so it
                        // ends after this block. A request carrying both flags runs this block
                        // first and then the rewrite.
                        if (isNotBlank(getParamString(request, "savenameonly"))) {
                            //set new name
                            String transactionName = getHtmlEscapedParam(request, "NewCustomerName");
                            String address = getHtmlEscapedParam(request, "NewCustomerAddress");
                            String mobile = getHtmlEscapedParam(request, "NewCustomerMobile");
                            // Only walk-in invoices have their contact details saved here. For a
                            // registered customer the posted name fields are shown read-only on
                            // the form and are ignored by this block.
                            if (fcustomerid == 0) {
                                //this is for walkin cust
                                if (isBlank(transactionName)) {
                                    // A walk-in must keep at least a name; mobile and address may
                                    // be blank and are passed to updateCustomer as posted.
                                    throwError(translateLabel(ctx, "At least the name of the new") + " " + translateLabel(ctx, ctx.getCustomerLabel()) + " " + translateLabel(ctx, "should be provided"));
                                }
                                // updateCustomer reports failure by returning false, which becomes
                                // an error. On success the notice names the configured customer
                                // label.
                                if (!updateCustomer(request, b, ctx, db, customerIDa, transactionName, address, mobile)) {
                                    throwError(translateLabel(ctx, "Could not update Walkin") + " " + translateLabel(ctx, ctx.getCustomerLabel()) + " " + translateLabel(ctx, "information"));
                                }
                                ctx.setNotice("Walkin " + ctx.getCustomerLabel() + " Name and Info Saved");
                            }
                        }
                        // revertinvoice is the hidden field the edit form always posts, so every
                        // submitted form enters the full reverse-and-rewrite path below.
                        if (isNotBlank(getParamString(request, "revertinvoice"))) {
                            rsInfo.getString("DateTime");
                            // otheruserid keeps the invoice's original writer for the re-inserted
                            // row, so editing does not change who wrote the invoice. receiptuserid
                            // starts with the same value but is replaced below by the old
                            // receipt's writer or by the current user.
                            String otheruserid = rsInfo.getString("UserID");
                            String receiptuserid = rsInfo.getString("UserID");
                            String fusername = "";
                            // OF_ID is spliced into the INSERT text, so it becomes a single-quoted
                            // literal when present and the bare word NULL when blank.
                            String OF_ID = rsInfo.getString("OF_ID");
                            String OF_ID1 = "NULL";
                            if (isNotBlank(OF_ID)) {
                                OF_ID1 = "'" + OF_ID + "'";
                            }
                            // fdatetime2 is the plain date used for journals and receipts.
                            // fdatetime2_a joins DateTime and DateTime_ with a space and quotes
                            // the result for both date columns of the INSERT. fdatetime2written
                            // does the same for the written-time columns and the stock
                            // DateOfChange.
                            String fdatetime2 = rsInfo.getString("DateTime");
                            String fdatetime2_a = "'" + rsInfo.getString("DateTime") + " " + rsInfo.getString("DateTime_") + "'";
                            String fdatetime2written = "'" + rsInfo.getString("DateTimeWritten") + " " + rsInfo.getString("DateTimeWritten_") + "'";
                            {
                                //transaction date time
                                if (isNotNullString(getParamString(request, "TransDate")) && isNotBlank(getParamString(request, "TransDate"))) {
                                    // The posted TransDate is converted by getZonedDateParam and
                                    // quoted so it can be embedded in the date-difference query.
                                    String chkdate = "'" + getZonedDateParam(request, ctx, "TransDate") + "'";
                                    //only dates that are not in the future are accepted
                                    QueryResult rsDiff = db.query("select DATEDIFF(UTC_DATE()," + chkdate + ") as `Diff` , Date(" + chkdate + ") as `TransDate`");
                                    // A missing result row is reported as an error rather than
                                    // silently keeping the stored date.
                                    if (db.rowCount(rsDiff) < 1) {
                                        throwError("Date Difference  record not found");
                                    }
                                    rsDiff.next();
                                    int datedif = rsDiff.getInt("Diff");
                                    if (datedif >= 0 && ctx.hasAccessId(151)) {
                                        // The override changes both values: the quoted input for
                                        // the INSERT, and the plain date for journals and
                                        // receipts, taken from MySQL's Date() of that same input.
                                        fdatetime2_a = chkdate;
                                        fdatetime2 = rsDiff.getString("TransDate");
                                    }
                                    closeQuery(rsDiff);
                                }
                            }
                            // When items are auto-supplied both flags stay 1. Otherwise the posted
                            // Supplied value is stored raw in the invoice, while fsuppliedx
                            // collapses it to 1 or 0 and alone decides whether stock is reduced. A
                            // posted 2 is therefore stored as 2 but reduces no stock.
                            int fsuppliedx = 1;
                            int fsupplied = 1;
                            if (ctx.getInvoicedItemsAutoSupplied() == 0) {
                                fsupplied = getIntParam(request, "Supplied");
                                fsuppliedx = fsupplied == 1 ? 1 : 0;
                            }

                            // whapproved is written on each product line; it is 0 only when the
                            // setting requires warehouse approval for invoiced items, and 1
                            // otherwise.
                            int whapproved = 1;
                            if (ctx.getInvoicedItemsNeedWhmApproval() == 1) {
                                whapproved = 0;
                            }
                            // itemscost sums the base-currency cost of stock lines and feeds the
                            // cost journal. Service lines add nothing, so a services-only invoice
                            // writes no cost journal.
                            double itemscost = 0;
                            // VAT rate and inclusiveness default from the user context and are
                            // replaced by the form's VatRate and VatInclusive inputs whenever
                            // those are non-blank.
                            float vatrate = ctx.vatRate;
                            int vatinclusive = ctx.vatInclusive;
                            if (isNotBlank(getParamString(request, "VatRate"))) {
                                vatrate = getFloatParam(request, "VatRate");
                            }
                            if (isNotBlank(getParamString(request, "VatInclusive"))) {
                                vatinclusive = getIntParam(request, "VatInclusive");
                            }
                            // Despite its name, itemsvat sums qty × price over all lines, while
                            // itemsvatlimit sums it over taxable lines only. fdiscount stays 0
                            // unless the discount setting is on and the caller has access id 42.
                            double itemsvatlimit = 0;
                            double itemsvat = 0;
                            double fdiscount = 0;
                            if (ctx.getCustomersCanGetDiscountDuringInvoicing() == 1 && ctx.hasAccessId(42)) {
                                fdiscount = getDoubleParam(request, "Discount");
                            }

                            // The posted Total and Vat are provisional: after the item lines are
                            // parsed, both are overwritten with server-computed values. Paid,
                            // PaidCASH and PaidBANK are used exactly as posted.
                            double newtotal = getDoubleParam(request, "Total");
                            double newvat = getDoubleParam(request, "Vat");
                            double paidds = getDoubleParam(request, "Paid");
                            double paidCASH = getDoubleParam(request, "PaidCASH");
                            double paidBANK = getDoubleParam(request, "PaidBANK");
                            getHtmlEscapedParam(request, "Items");
                            String itemsdatastring = trimString(getParamText(request, "ItemsData"));
                            int fcurrencyid = getIntParam(request, "Currency");
                            // togcrate comes from the stored invoice, not the form. Every
                            // base-currency amount in this path therefore uses the rate the
                            // invoice was first written with, even if the currency picker changes.
                            float togcrate = rsInfo.getFloat("ToGCRate");
                            // When the invoice has a receipt, that receipt's writer owns the new
                            // receipts if its row is found. An invoice without a receipt gives new
                            // receipts to the current user.
                            int rid = rsInfo.getInt("ReceiptID");
                            if (rid > 0) {
                                QueryResult rsReceipt = db.query(" select `UserID` from `receipts`   where  `ID`='" + rid + "'");
                                if (rsReceipt.next()) {
                                    receiptuserid = rsReceipt.getString("UserID");
                                }
                                closeQuery(rsReceipt);
                            } else {
                                receiptuserid = ctx.getUserId() + "";
                            }
                            if (isBlankObject(fcustomerid)) {
                                throw new Exception("No " + ctx.getCustomerLabel() + " Selected ");
                            }
                            //the rounded total must not be zero
                            int ftotal1 = (int) Math.round(newtotal);
                            if (ftotal1 == 0) {
                                throw new Exception(translateLabel(ctx, ("The total on the transaction cannot be 0 ")));
                            }
                            // A blank due date is stored as SQL NULL, otherwise as a quoted date,
                            // because the value is spliced straight into the INSERT.
                            String XpaymentDue = getZonedDateParam(request, ctx, "DPaymentDue");
                            String fpaymentduesql = "NULL";
                            if (isNotBlank(XpaymentDue)) {
                                fpaymentduesql = "'" + XpaymentDue + "'";
                            }

                            // The stored notes get an edit stamp with the user's local time and id
                            // appended. The whole string then goes through escapeByMode mode 3,
                            // the same treatment item notes get, before being embedded in the
                            // INSERT.
                            String Recstr = "" + rsInfo.getString("Notes") + " " + translate2(ctx, "Edited on") + ":" + formatDateTimeAmPm(ctx.timeZoneOffset) + " " + translate2(ctx, "by USER") + ":" + ctx.getUserId();
                            Recstr = (escapeByMode(Recstr, 3));

                            //each item takes 8 lines: type, id, qty, price, taxable, base price, discount, note
                            String[] itemS = splitString("\n", itemsdatastring);
                            int ilen = lengthOf(itemS);
                            int iplen = 0;
                            int fieldsPerItem = 8;
                            // Arrays are sized ilen / fieldsPerItem with integer division, so 16
                            // lines give 2 items. itemIndex then fills them in the same order as
                            // the lines arrive.
                            String[] itemtypes = new String[ilen / fieldsPerItem];
                            int[] itemids1 = new int[ilen / fieldsPerItem];
                            double[] itemqty = new double[ilen / fieldsPerItem];
                            double[] itemprice = new double[ilen / fieldsPerItem];
                            double[] itempricea = new double[ilen / fieldsPerItem];
                            double[] itemdiscount = new double[ilen / fieldsPerItem];
                            String[] itemnote = new String[ilen / fieldsPerItem];
                            String[] itemtaxable = new String[ilen / fieldsPerItem];
                            int itemIndex = -1;

                            for (iplen = 0; iplen < ilen; iplen += fieldsPerItem) {
                                int iplen_1 = iplen + 1;
                                int iplen_2 = iplen + 2;
                                int iplen_3 = iplen + 3;
                                int iplen_4 = iplen + 4;
                                int iplen_5 = iplen + 5;
                                int iplen_6 = iplen + 6;
                                int iplen_7 = iplen + 7;
                                itemIndex++;
                                itemtypes[itemIndex] = trimString(itemS[iplen]);
                                itemids1[itemIndex] = parseIntSafe(trimString(itemS[iplen_1]));
                                itemqty[itemIndex] = parseDoubleSafe(trimString(itemS[iplen_2]));
                                itemprice[itemIndex] = parseDoubleSafe(trimString(itemS[iplen_3]));
                                itemtaxable[itemIndex] = trimString(itemS[iplen_4]);
                                itempricea[itemIndex] = parseDoubleSafe(trimString(itemS[iplen_5]));
                                itemdiscount[itemIndex] = parseDoubleSafe(trimString(itemS[iplen_6]));
                                itemnote[itemIndex] = trimString(itemS[iplen_7]);
                                itemnote[itemIndex] = removeTrailingChar(itemnote[itemIndex], '_');
                                // Sums use the discounted unit price. Qty 2 at 50, taxable, plus
                                // qty 1 at 30, not taxable, give itemsvat 130 and itemsvatlimit
                                // 100. Taxable matches only the text "1", ignoring case.
                                itemsvat += identityDouble(itemqty[itemIndex]) * identityDouble(itemprice[itemIndex]);
                                if (equalsIgnoreCaseNullable(itemtaxable[itemIndex], "1")) {
                                    itemsvatlimit += identityDouble(itemqty[itemIndex]) * identityDouble(itemprice[itemIndex]);
                                }
                                // A zero or negative quantity on any line is rejected; by then
                                // that line has already been added to both sums.
                                if (itemqty[itemIndex] <= 0) {
                                    throwError("" + translateLabel(ctx, "Quantity not provided for one of the items"));
                                }
                            }
                            int itotalitems = itemids1.length;
                            //handle item specific discounts now
                            if (ctx.getCustomersCanGetDiscountDuringInvoicing() == 1 && ctx.hasAccessId(42)) {
                            } else {
                                // Without the discount setting and access id 42, every posted
                                // per-item discount is cleared, matching the earlier rule for the
                                // overall discount.
                                for (int itd = 0; itd < itotalitems; itd++) {
                                    itemdiscount[itd] = 0;
                                }
                            }
                            //item specific discounts replace the overall discount
                            boolean hasItemDiscounts = false;
                            // A single positive item discount clears the overall discount, so the
                            // two never apply together. The browser's calcTotal_Vat hides the
                            // overall control in the same case.
                            for (int itd = 0; itd < itotalitems; itd++) {
                                if (itemdiscount[itd] > 0) {
                                    hasItemDiscounts = true;
                                    break;
                                }
                            }
                            if (hasItemDiscounts) {
                                fdiscount = 0;
                            }

                            // VAT is charged on taxable lines only and rounded to two decimals:
                            // rate 7.5 on 100 taxable gives 7.5. vatrate is a float, so the rate
                            // multiplication runs in float before widening to double.
                            double newvat_noftotal = Math.round(((vatrate / 100) * itemsvatlimit) * 100.0) / 100.0;
                            double newtotal_noftotal = 0;
                            double ftotal2 = 0;
                            double ftotal2_inclusive = 0;
                            // Inclusive means the lines already contain VAT, so net = itemsvat -
                            // VAT. Exclusive means net = itemsvat, with VAT added on top.
                            // ftotal2_inclusive is the gross amount in both cases.
                            if (vatinclusive == 1) {

                                ftotal2 = itemsvat;
                                newtotal_noftotal = itemsvat - newvat_noftotal;
                                ftotal2_inclusive = itemsvat;
                            } else {

                                ftotal2 = itemsvat + newvat_noftotal;
                                ftotal2_inclusive = itemsvat + newvat_noftotal;
                                newtotal_noftotal = itemsvat;
                            }

                            // These lines replace the ftotal2 values set above with net minus
                            // discount; only ftotal2_inclusive keeps the gross. Exclusive:
                            // itemsvat 130, VAT 7.5 and discount 10 give ftotal2 120 and gross
                            // 127.5. Inclusive, the same figures give ftotal2 112.5 and gross 120.
                            ftotal2 = newtotal_noftotal - fdiscount;
                            ftotal2_inclusive = ftotal2_inclusive - fdiscount;
                            // The server figures always replace the posted Total and Vat; the !=
                            // tests only decide whether an assignment is needed.
                            if (ftotal2 != newtotal) {
                                newtotal = ftotal2;
                            }
                            if (newvat_noftotal != newvat) {
                                newvat = newvat_noftotal;
                            }
                            //spread the overall discount over the items
                            if (!hasItemDiscounts && fdiscount > 0) {
                                double pcent = (fdiscount) / ((newtotal + (vatinclusive * newvat) + fdiscount));
                                for (int itd = 0; itd < itotalitems; itd++) {
                                    itemdiscount[itd] = roundTo((pcent * identityDouble(itempricea[itd])), ctx.autoPriceDecimalPlaces);
                                }
                            }
                            // The full-payment rule applies only to walk-in invoices that already
                            // had a receipt; one without a receipt passes unchecked. With gross
                            // 127.5, a payment of 120 is refused, while 127.5 or more passes.
                            if (rid <= 0) {
                            } else if (fcustomerid == 0) {
                                //walk in customers must pay in full
                                if (paidds < ftotal2_inclusive) {
                                    throw new Exception("" + translateLabel(ctx, ("Walk In")) + " " + translateLabel(ctx, ctx.getCustomerLabel()) + " " + translateLabel(ctx, ("should pay completely the exact specified amount")) + ": " + ftotal2_inclusive + "   " + translateLabel(ctx, ("not")) + ": " + paidds);
                                }
                            }

                            //check current bal of customer against the credit limit
                            QueryResult rsCustomeroriginal_dt = db.query(" select `ID`,`CurrentBal`,`CreditLimit`,`LTID`,`LTType` from `customers`  where  `ID`='" + fcustomerid + "'");
                            rsCustomeroriginal_dt.next();
                            if (isNullObject(rsCustomeroriginal_dt.getString("ID"))) {
                                throw new Exception(translateLabel(ctx, ctx.getCustomerLabel()) + " " + translateLabel(ctx, ("Account not found for")) + " ID:" + fcustomerid);
                            }
                            // The old invoice is undone in base currency and the new one applied.
                            // At rate 1, balance -50 with old Total 100, Vat 0 and Paid 50 becomes
                            // 0. New net 120, VAT 7.5 and Paid 0 then give -127.5. Balances fall
                            // as debt grows, so the limit is a floor: CreditLimit -100 refuses
                            // this edit.
                            double currentbal_ = rsCustomeroriginal_dt.getDouble("CurrentBal");
                            double csrcreditlimit = rsCustomeroriginal_dt.getDouble("CreditLimit");
                            currentbal_ = currentbal_ - (rsInfo.getDouble("Paid") * togcrate);//add orig rct
                            currentbal_ = currentbal_ + (rsInfo.getDouble("Total") * togcrate);//add orig tot
                            currentbal_ = currentbal_ + (rsInfo.getDouble("Vat") * togcrate);//add orig vat
                            double csrnewbalance = currentbal_ + ((paidds - ftotal2 - newvat) * togcrate);
                            // Enforcement needs the setting at 1 and a registered customer;
                            // walk-ins are never checked against a credit limit.
                            if (ctx.getSettingInt("EnforceCreditLimitation") == 1) {
                                if (fcustomerid != 0) {
                                    if (csrnewbalance < csrcreditlimit) {
                                        throw new Exception(translateLabel(ctx, "This transaction will exceed the") + " " + translateLabel(ctx, ctx.getCustomerLabel()) + " " + translateLabel(ctx, "credit limit of") + ": " + ctx.getCurrencyName() + formatNumber(csrcreditlimit, 2) + "  " + translateLabel(ctx, "so cannot be proccessed"));
                                    }
                                }
                            }
                            //Update  Reversal
                            MySqlDatabase dbc = db;
                            {
                                // dbc is the same object as db, so the queries, the dispatched
                                // revert pages and the insertReceipt calls passed db all work
                                // through the transaction begun here. dbc.commit at the end is the
                                // only commit in this method.
                                dbc.begin();
                                debugLog(ctx, "calling for deletion of entire invoice");
                                // These flags are set on the shared request for the dispatched
                                // revert page to read. TransactionSuccess is read back from the
                                // request afterwards; a false or missing value aborts the edit
                                // with the error text ctx then holds.
                                request.setAttribute("ign_pre_called_amodule", true);
                                request.setAttribute("TransactionCommit", false);
                                request.setAttribute("nosavedeleted", "true");
                                // The revert pages are given dummycapture rather than response,
                                // and this method never reads anything back from that object.
                                CapturingResponse dummycapture = new CapturingResponse(response);
                                // The old invoice is reversed before anything is written because
                                // the INSERT below reuses its ID transid2.
                                dispatchPage(request, dummycapture, dbc, ctx, "/Cust_TransRevert3.jsp", CustTransRevert3Servlet.class);
                                if (!isTrueObject(request.getAttribute("TransactionSuccess"))) {
                                    throwError(translateLabel(ctx, "Transfered execution") + " " + translateLabel(ctx, "for") + " " + translateLabel(ctx, ctx.getInvoiceLabel()) + " " + translateLabel(ctx, "cancelation failed") + " -- " + ctx.getError());
                                }

                                //reverse the receipt as well if
                                if (rsInfo.getDouble("Paid") > 0) {

                                    debugLog(ctx, "calling for deletion of entire receipt");
                                    // Every attribute is set again before each dispatch instead of
                                    // relying on what the previous dispatched page left on the
                                    // request.
                                    request.setAttribute("ign_pre_called_amodule", true);
                                    request.setAttribute("CheckEditableLImit", false);
                                    request.setAttribute("TransactionCommit", false);
                                    request.setAttribute("ID_", rsInfo.getString("ReceiptID"));
                                    request.setAttribute("revertreceipt", "true");
                                    request.setAttribute("nosavedeleted", "true");
                                    dispatchPage(request, dummycapture, dbc, ctx, "/Cust_TransRevert4.jsp", ReceiptRevertServlet.class);
                                    if (!isTrueObject(request.getAttribute("TransactionSuccess"))) {
                                        throwError(translateLabel(ctx, "Transfered execution") + " " + translateLabel(ctx, "for") + " " + translateLabel(ctx, "receipt") + " " + translateLabel(ctx, "cancelation failed") + " -- " + ctx.getError());
                                    }

                                    //for secondary receipt
                                    if (rsInfo.getInt("ReceiptID2") > 0) {

                                        debugLog(ctx, "calling for deletion of entire second receipt");
                                        request.setAttribute("ign_pre_called_amodule", true);
                                        request.setAttribute("CheckEditableLImit", false);
                                        request.setAttribute("TransactionCommit", false);
                                        request.setAttribute("ID_", rsInfo.getString("ReceiptID2"));
                                        request.setAttribute("revertreceipt", "true");
                                        request.setAttribute("nosavedeleted", "true");
                                        dispatchPage(request, dummycapture, dbc, ctx, "/Cust_TransRevert4.jsp", ReceiptRevertServlet.class);
                                        if (!isTrueObject(request.getAttribute("TransactionSuccess"))) {
                                            throwError(translateLabel(ctx, "Transfered execution") + " " + translateLabel(ctx, "for") + " " + translateLabel(ctx, "second") + " " + translateLabel(ctx, "receipt") + " " + translateLabel(ctx, "cancelation failed") + " -- " + ctx.getError());
                                        }

                                    }
                                }

                                //get customer info again
                                QueryResult rsCustomera = dbc.query(" select `ID`,`CurrentBal`,`PointBal`,`ReferredBy`,`CommisionCount`,`CreditLimit`,`LTID`,`LTType`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName`  from `customers`  where  `ID`='" + fcustomerid + "'");
                                rsCustomera.next();
                                if (isNullObject(rsCustomera.getString("ID"))) {
                                    throw new Exception(translateLabel(ctx, ctx.getCustomerLabel()) + " " + translateLabel(ctx, "Account") + " " + translateLabel(ctx, "not found") + " " + translateLabel(ctx, "for") + " ID:" + fcustomerid);
                                }
                                String csrcontactname = rsCustomera.getString("ContactName");
                                int LTID = rsCustomera.getInt("LTID");
                                int LTType = rsCustomera.getInt("LTType");
                                double pointsbal = rsCustomera.getDouble("PointBal");
                                int csrCommisionCount = rsCustomera.getInt("CommisionCount");
                                int csrReferredBy = rsCustomera.getInt("ReferredBy");
                                double csrcurrent_bal = rsCustomera.getDouble("CurrentBal");
                                double csrcreditlimit2 = rsCustomera.getDouble("CreditLimit");
                                if (isNullObject(csrcurrent_bal)) {
                                    csrcurrent_bal = 0;
                                }
                                //new total including vat in the base currency
                                double fgrandtotal = (newtotal + newvat) * togcrate;
                                //subtract new totals from customer account using latest customer bal
                                csrnewbalance = csrcurrent_bal - fgrandtotal;

                                //insert new transaction
                                dbc.executeUpdate("INSERT INTO `invoice` (`ID` ,`OF_ID`,`DateTime` ,`DateTime_`,`Supplied`,`CustomerID` ,`CustomerIDA` ,`Currency`,`Total`,`Vat` ,`Discount`,`Paid`,`CurrentBal` ,`UserID`,`LocationID`,`VatInclusive`,`ToGCRate`,`Notes`,`LTID`,`LTType`,`DateTimeWritten`,`DateTimeWritten_`,`DPaymentDue`,`DateLastEdited`)VALUES ("
                                        + transid2 + " ," + OF_ID1 + ", " + fdatetime2_a + " ," + fdatetime2_a + " ,'" + fsupplied + "', '" + fcustomerid + "','" + customerIDa + "', '" + fcurrencyid + "','" + newtotal + "', '" + newvat + "','" + fdiscount + "','" + paidds + "','" + csrnewbalance + "', '" + otheruserid + "', '" + ctx.getLocationId() + "'," + vatinclusive + "," + togcrate + ",'" + Recstr + "'," + LTID + "," + LTType + "," + fdatetime2written + "," + fdatetime2written + "," + fpaymentduesql + ",UTC_TIMESTAMP())");
                                // The customer's balance is reduced by fgrandtotal in SQL, and
                                // LTID/LTType are pointed at this invoice with type 1. The same
                                // LTType value is later passed to the single or cash receipt.
                                LTType = 1;
                                dbc.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal` - '" + fgrandtotal + "',`LTID`='" + transid2 + "',`LTType`='" + LTType + "'   where  `ID`='" + fcustomerid + "'");
                                //get new invoice date time
                                QueryResult custSaleSDate = dbc.query(" select `DateTime`,`DateTime_` from `invoice`  where  `ID`='" + transid2 + "'");
                                custSaleSDate.next();
                                String saledatetimer = custSaleSDate.getString("DateTime") + " " + custSaleSDate.getString("DateTime_");
                                //sales items updated
                                boolean servicesSoldFlag = false;
                                itotalitems = itemids1.length;
                                // Type "0" lines are services and type "1" lines are stock; a line
                                // with any other type string writes nothing.
                                for (int ip = 0; ip < itotalitems; ip++) {
                                    if (equalsIgnoreCaseNullable(itemtypes[ip], "0")) {
                                        //Services
                                        QueryResult rsServiceSold = dbc.query("select `ID`,`Price`,`Name` from `services` where `ID`=" + itemids1[ip] + "");
                                        rsServiceSold.next();
                                        if (isBlank(rsServiceSold.getString("ID"))) {
                                            throwError("The Specified Service Record Not Found");
                                        }
                                        String servicename = (trimString(rsServiceSold.getString("Name"))) + " ";
                                        //write item
                                        dbc.executeUpdate("INSERT INTO `servicesitems` (`ID`,`InvoiceID` ,`ServiceID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount` )VALUES (seq_next_val('servicesitems'),'" + transid2 + "', '" + itemids1[ip] + "', '" + escapeByMode(itemnote[ip], 3) + "', '" + itemqty[ip] + "', '" + itemprice[ip] + "', '" + itempricea[ip] + "','" + itemdiscount[ip] + "')");
                                        //collect a short description of the items
                                        if (itotalitems < 6) {
                                            fusername = fusername + (isNotBlank(fusername) ? "," : " ") + servicename + itemnote[ip];
                                        }
                                        servicesSoldFlag = true;
                                    } else if (equalsIgnoreCaseNullable(itemtypes[ip], "1")) {

                                        Map selectf = new HashMap();
                                        // The stock row is looked up by StockID at the caller's
                                        // location. When users are attached to warehouses, the
                                        // caller's id is added as well, so stock outside those
                                        // limits is reported as not found.
                                        if (ctx.getSettingInt("UsersAttachedToWareHouse") == 1) {
                                            selectf.put("AllowedUserID", ctx.getUserId() + "");
                                        }
                                        selectf.put("LocationID", ctx.getLocationId() + "");
                                        selectf.put("StockID", itemids1[ip] + "");
                                        QueryResult rsStocks = dbc.query("SELECT " + SqlQueries.buildStockQuery(selectf));
                                        rsStocks.next();
                                        if (isBlank(rsStocks.getString("ID"))) {
                                            throwError(translateLabel(ctx, "the specified") + " " + translateLabel(ctx, "stock record") + " " + translateLabel(ctx, "not found"));
                                        }
                                        //subtract the qty from stock
                                        if ((fsuppliedx) != 0) {
                                            double unostck = rsStocks.getDouble("UnitsInStock") - identityDouble(itemqty[ip]);
                                            if (unostck < 0) {
                                                throwError(translateLabel(ctx, "Stock") + " ID: " + rsStocks.getInt("ID") + " " + translateLabel(ctx, ctx.getProductLabel()) + ": " + rsStocks.getString("Product") + " " + translateLabel(ctx, "in") + " " + translateLabel(ctx, ctx.getWareHouseLabel()) + ": " + rsStocks.getString("WareHouse") + " " + translateLabel(ctx, "does not have up to the specified Quantity") + ":" + itemqty[ip] + ". " + translateLabel(ctx, "It has") + ": " + rsStocks.getString("UnitsInStock") + " " + translateLabel(ctx, "Units"));
                                            }
                                            // The decrement is applied in SQL relative to the
                                            // current UnitsInStock, and DateOfChange takes the
                                            // written date, not a changed transaction date.
                                            dbc.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + itemqty[ip] + " " + ",`DateOfChange`=date(" + fdatetime2written + ")" + " WHERE `ID` =" + itemids1[ip] + " ");
                                        }
                                        // Unit cost is converted to base currency for itemscost,
                                        // then divided by the invoice rate for the stored line
                                        // cost. Cost 10 at stock rate 1, invoice rate 2 and qty 3
                                        // adds 30 to itemscost and stores 5.
                                        double xcostprice = rsStocks.getDouble("UnitCostPrice") * rsStocks.getDouble("ToGCRate");
                                        itemscost += xcostprice * itemqty[ip];
                                        xcostprice = xcostprice / togcrate;
                                        String stockitemname = (trimString(rsStocks.getString("Product"))) + " ";
                                        //write item
                                        dbc.executeUpdate("INSERT INTO `productsitems` (`ID`,`WHApproved` ,`InvoiceID` ,`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitCostPrice`,`UnitPriceA`,`ItemDiscount` )VALUES (seq_next_val('productsitems'),'" + whapproved + "','" + transid2 + "', '" + itemids1[ip] + "', '" + escapeByMode(itemnote[ip], 3) + "', '" + itemqty[ip] + "', '" + itemprice[ip] + "','" + xcostprice + "', '" + itempricea[ip] + "','" + itemdiscount[ip] + "')");
                                        //collect a short description of the items
                                        if (itotalitems < 6) {
                                            fusername = fusername + (isNotBlank(fusername) ? "," : " ") + stockitemname + itemnote[ip];
                                        }
                                    }
                                }
                                //flag invoices with services for participant tracking
                                if (servicesSoldFlag && ctx.getSettingInt("TrackServiceParticipants") == 1) {
                                    dbc.executeUpdate("update `invoice` set `SRPartReg`=0 where `ID`=" + transid2 + "");
                                }

                                //logreceipt here
                                int itid1 = 0;

                                // Receipts are written only for a positive payment. An edit that
                                // sets Paid to 0 leaves the reversed receipts without
                                // replacements.
                                if (paidds > 0) {
                                    //this receipt has to be logged as well

                                    itid1 = transid2;
                                    // itid1 starts as the invoice id and itid2_ as the LTType
                                    // value 1. rrid1 and rrid2 carry the old receipt ids, or 0,
                                    // into insertReceipt.
                                    int itid2_ = LTType;
                                    int itid3 = 0;
                                    int rrid1 = 0;
                                    int rrid2 = 0;
                                    //replacing the previous receipts
                                    if (rsInfo.getInt("ReceiptID") > 0) {
                                        rrid1 = rsInfo.getInt("ReceiptID");
                                    }
                                    if (rsInfo.getInt("ReceiptID2") > 0) {
                                        rrid2 = rsInfo.getInt("ReceiptID2");
                                    }
                                    // Poption 0 and 1 write one receipt, while 2 splits the
                                    // payment. A split must add up exactly: 60 cash plus 40 bank
                                    // against Paid 100 passes, while 60 plus 50 or 60 plus 30 is
                                    // refused.
                                    int POPtion = getIntParam(request, "Poption");
                                    if (POPtion == 2) {
                                        //this checks if out of bounds
                                        if ((paidCASH + paidBANK) != paidds) {
                                            throw new Exception(translateLabel(ctx, "Amount paid") + " " + translateLabel(ctx, "to") + " " + translateLabel(ctx, "BANK/POS") + " " + translateLabel(ctx, "and") + " " + translateLabel(ctx, "CASH") + " " + translateLabel(ctx, "exceeds the total amount to be paid"));
                                        }
                                    }
                                    itid3 = 0;

                                    // A single receipt passes the posted Poption where the split
                                    // passes 0 and 1, and carries the whole paid amount.
                                    if (POPtion != 2) {
                                        //not both
                                        insertReceipt(request, b, ctx, db, form_rand, rrid1, POPtion, "", transid2, fcustomerid + "", customerIDa, fcurrencyid, paidds, itid1, itid2_, "ADDTIME(TIMESTAMP('" + saledatetimer + "'),'00:00:01')", fdatetime2written, fdatetime2, togcrate, receiptuserid, fusername);
                                    } else {
                                        //this makes succeeding receipt child of the first
                                        itid1 = insertReceipt(request, b, ctx, db, form_rand, rrid1, 0, "", transid2, fcustomerid + "", customerIDa, fcurrencyid, (paidCASH), itid1, itid2_, "ADDTIME(TIMESTAMP('" + saledatetimer + "'),'00:00:01')", fdatetime2written, fdatetime2, togcrate, receiptuserid, fusername);
                                        // The cash receipt's returned id becomes itid1, which the
                                        // bank receipt receives in the same argument position. The
                                        // bank receipt also uses suffix "2", the second old
                                        // receipt id, and 2 where the other receipts pass LTType.
                                        itid1 = insertReceipt(request, b, ctx, db, form_rand, rrid2, 1, "2", transid2, fcustomerid + "", customerIDa, fcurrencyid, (paidBANK), itid1, 2, "ADDTIME(TIMESTAMP('" + saledatetimer + "'),'00:00:01')", fdatetime2written, fdatetime2, togcrate, receiptuserid, fusername);
                                    }

                                }

                                //write the journals;
                                AccountBasePage.createJournal(dbc, ctx, transid2, 3, fgrandtotal, fdatetime2, translate2(ctx, ctx.getInvoiceLabel()) + " " + translate2(ctx, "with") + " ID:" + transid2);
                                // The sales journal above always records fgrandtotal under kind 3.
                                // The cost journal, kind 4, is skipped when no stock cost accrued,
                                // as on a services-only invoice.
                                if (itemscost > 0) {
                                    AccountBasePage.createJournal(dbc, ctx, transid2, 4, itemscost, fdatetime2, "Cost of goods sold(Inventory) on " + translate2(ctx, ctx.getInvoiceLabel()) + " " + translate2(ctx, "with") + " ID:" + transid2);

                                }

                                //postreferral commission if applicable
                                if (ctx.getSettingInt("CR_Allowed") == 1 && fcustomerid > 0 && csrReferredBy > 0) {
                                    // Referral commission needs the feature on, a registered
                                    // customer with a referrer, and a grand total of at least
                                    // CR_MinimumAmount. It also needs a commission count under
                                    // CR_MaxFrequency, where 0 means no cap, and a CR_Commision
                                    // text other than "0". The stored CR_JournalID is passed
                                    // along.
                                    if (fgrandtotal >= ctx.getSettingInt("CR_MinimumAmount")) {
                                        if (ctx.getSettingInt("CR_MaxFrequency") == 0 || csrCommisionCount < ctx.getSettingInt("CR_MaxFrequency")) {
                                            if (!ctx.getSettingText("CR_Commision").equals("0")) {
                                                postReferralCommission(request, response, dbc, ctx, rsInfo.getInt("CR_JournalID"), fdatetime2, transid2, fgrandtotal, csrReferredBy, fcustomerid, csrCommisionCount, csrcontactname);
                                            }
                                        }
                                    }
                                }
                                //point system update
                                if (ctx.getSettingInt("PointAccuSystem") == 1 && fdiscount > 0) {
                                    // A discount is charged against points only when the customer
                                    // has a positive balance at or above MinimumPointsRequired.
                                    // applyPointsLog gets -1 and the discount in base currency,
                                    // and its returned balance feeds the next call.
                                    if (fcustomerid > 0) {
                                        if (pointsbal > 0) {
                                            if (pointsbal >= ctx.getSettingInt("MinimumPointsRequired")) {
                                                pointsbal = applyPointsLog(request, b, dbc, ctx, -1, transid2, fcustomerid, fdiscount * togcrate, pointsbal);
                                            }
                                        }
                                    }
                                }
                                if (ctx.getSettingInt("PointAccuSystem") == 1 && fcustomerid > 0) {
                                    // Points are then logged with 1 and the full grand total for
                                    // every registered customer, whether or not any were charged
                                    // above.
                                    pointsbal = applyPointsLog(request, b, dbc, ctx, 1, transid2, fcustomerid, fgrandtotal, pointsbal);
                                }
                                // setupRequestDefaults runs before the commit, so it still works
                                // within the open transaction.
                                setupRequestDefaults(request, db, ctx);
                                // A failed commit is reported with the connection's last error
                                // text; nothing from this edit is committed before this call.
                                if (!dbc.commit()) {
                                    throwError(dbc.getLastError());
                                }
                                // The logged amount is net after discount plus VAT, the amount
                                // payable: 120 + 7.5 = 127.5 exclusive, or 112.5 + 7.5 = 120
                                // inclusive. The same text goes to the activity log and to
                                // notifyUsers.
                                String timeoflog = translate2(ctx, "Edited") + " " + translate2(ctx, ctx.getInvoiceLabel()) + " " + translate2(ctx, "with") + " ID:" + transid2 + " " + translate2(ctx, "for") + " " + translate2(ctx, ctx.getCustomerLabel()) + ": " + fcustomerid + " " + translateLabel(ctx, "Amount") + ":" + ctx.getCurrencyEntityById(fcurrencyid) + (ftotal2 + newvat_noftotal);
                                logActivity(request, ctx, dbc, timeoflog);
                                notifyUsers(ctx, dbc, 17, timeoflog);
                                ctx.setNotice(translateLabel(ctx, translateLabel(ctx, ctx.getInvoiceLabel()) + " " + translateLabel(ctx, "with")) + " ID: " + transid2 + " " + translateLabel(ctx, "for") + " " + translateLabel(ctx, ctx.getCustomerLabel()) + ": " + fcustomerid + " " + translateLabel(ctx, "Amount") + ":" + ctx.getCurrencyEntityById(fcurrencyid) + (ftotal2 + (newvat_noftotal)) + " " + translateLabel(ctx, "saved"));
                                // The reply is a single TransactionID element carrying the invoice
                                // id, the stored sale time, and the editing user's id and titled
                                // name.
                                ret += "<TransactionID ";
                                ret += "val=\"" + transid2 + "\" ";
                                ret += "DateTime=\"" + saledatetimer + "\" ";
                                ret += "UserID=\"" + ctx.getUserId() + "\" ";
                                ret += "StaffName=\"" + ctx.getFullTitledName() + "\" ";
                                ret += " />";
                                closeQuery(custSaleSDate);
                            }
                            closeQuery(rsInfo);
                        }
                    } catch (SQLException e) {
                        logSqlError(db.getLastQuery(), e, ctx, getServletName());
                    } catch (Exception e) {
                        ctx.setError(e.getMessage());
                    }
                    appendReply(b, ctx, ret);
                    break;
                }
                default: {
                    String ret = "";
                    int frcptid = 0;
                    int fcustomerid = 0;
                    String fBankBranch = "";
                    String fRefNo = "";
                    String fBankDepositor = "";
                    String fBankAccID = "";
                    String fBankDate = "";
                    int fBankPType = 0;

                    String rct2info = "";

                    double frcptinfo = 0;
                    double frcpt2info = 0;
                    int fPoption = 0;
                    // Fund category 23 and subcategory 39 are the defaults shown when the invoice
                    // has no receipt; a found receipt's own values replace them.
                    int fcategoryid = 23;
                    int fsubcategoryid = 39;
                    fcustomerid = rsInfo.getInt("CustomerID");
                    frcptid = rsInfo.getInt("ReceiptID");
                    int frcpt2id = rsInfo.getInt("ReceiptID2");
                    // Customer details prefill the form; for walk-ins they are replaced further
                    // down from customers1.
                    QueryResult rsCustomer = db.query(" select `PriceDiscountPercent`,`IADiscount`,`SDiscount`,`Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='" + fcustomerid + "'");
                    rsCustomer.next();
                    String customername = rsCustomer.getString("CustName");
                    String cscustomername = rsCustomer.getString("CompanyName");
                    String ftitle_ = "";
                    ftitle_ = nullToEmpty(rsCustomer.getString("Title"));
                    // The mobile number replaces the phone number whenever it is not a null
                    // string.
                    String fmobileNumber = rsCustomer.getString("PhoneNumber");
                    if (isNotNullString(rsCustomer.getString("MobileNumber"))) {
                        fmobileNumber = rsCustomer.getString("MobileNumber");
                    }
                    String CustAddress = rsCustomer.getString("Address") + " " + rsCustomer.getString("State_Region") + " " + rsCustomer.getString("Country");
                    String SDiscount = rsCustomer.getString("SDiscount");
                    String IADiscount = rsCustomer.getString("IADiscount");
                    String PriceDiscountPercent = rsCustomer.getString("PriceDiscountPercent");
                    closeQuery(rsCustomer);
                    // A stored ReceiptID whose row is gone blocks editing outright. Otherwise the
                    // first receipt sets the payment mode, the amount later shown as PaidCASH and,
                    // for mode 1, the bank details.
                    if (frcptid > 0) {
                        QueryResult rsCustomerReceipt = db.query(" select * from `receipts`   where  `ID`='" + (frcptid) + "'");
                        if (rsCustomerReceipt.next()) {
                            fcategoryid = rsCustomerReceipt.getInt("CategoryID");
                            fsubcategoryid = rsCustomerReceipt.getInt("SubCategoryID");
                            fPoption = rsCustomerReceipt.getInt("PaymentMode");
                            frcptinfo = rsCustomerReceipt.getDouble("Amount");
                            if (rsCustomerReceipt.getInt("PaymentMode") == 1) {
                                fBankPType = rsCustomerReceipt.getInt("BankPType");
                                fBankBranch = rsCustomerReceipt.getString("BankBranch");
                                fRefNo = rsCustomerReceipt.getString("RefNo");
                                fBankDepositor = rsCustomerReceipt.getString("BankDepositor");
                                fBankAccID = rsCustomerReceipt.getString("BankAccID");
                                fBankDate = rsCustomerReceipt.getString("BankDate");
                            }
                        } else {
                            throwError("" + translateLabel(ctx, "The Associated Receipt") + " " + translateLabel(ctx, "could not be found") + " " + translateLabel(ctx, "or") + " " + translateLabel(ctx, "it has been deleted") + ". " + translateLabel(ctx, "Thus") + " " + translateLabel(ctx, "you cannot edit this transaction") + ". " + translateLabel(ctx, "Delete and rewrite it."));
                        }
                        closeQuery(rsCustomerReceipt);
                    }
                    // Any second receipt marks the payment as split. Its amount becomes PaidBANK,
                    // and when its mode is 1 its bank details overwrite the first receipt's. This
                    // mirrors the save path, where a split writes cash first and bank second.
                    if (frcpt2id > 0) {
                        fPoption = 2;
                        QueryResult rsCustomerReceipt2 = db.query(" select * from `receipts`   where  `ID`='" + (frcpt2id) + "'");
                        if (rsCustomerReceipt2.next()) {
                            frcpt2info = rsCustomerReceipt2.getDouble("Amount");
                            if (rsCustomerReceipt2.getInt("PaymentMode") == 1) {
                                fBankPType = rsCustomerReceipt2.getInt("BankPType");
                                fBankBranch = rsCustomerReceipt2.getString("BankBranch");
                                fRefNo = rsCustomerReceipt2.getString("RefNo");
                                fBankDepositor = rsCustomerReceipt2.getString("BankDepositor");
                                fBankAccID = rsCustomerReceipt2.getString("BankAccID");
                                fBankDate = rsCustomerReceipt2.getString("BankDate");
                            }
                        } else {
                            throwError("" + translateLabel(ctx, "The Associated Receipt") + " " + translateLabel(ctx, "could not be found") + " " + translateLabel(ctx, "or") + " " + translateLabel(ctx, "it has been deleted") + ". " + translateLabel(ctx, "Thus") + " " + translateLabel(ctx, "you cannot edit this transaction") + ". " + translateLabel(ctx, "Delete and rewrite it."));
                        }
                        closeQuery(rsCustomerReceipt2);
                    }
                    // The bank account label is built as currency:::account number, a line break,
                    // then bank:::account name, and is shown by the bank account picker.
                    if (isNotBlank(fBankAccID)) {
                        QueryResult rsbanks = db.query(" select * from `bankacc`   where  `ID`='" + (fBankAccID) + "'");
                        rsbanks.next();
                        rct2info = ctx.getCurrencyEntityById(rsbanks.getInt("Currency")) + ":::" + rsbanks.getString("AccNumber") + "<br/>" + rsbanks.getString("BankName") + ":::" + rsbanks.getString("AccName");
                    }
                    //if walk in account, repath
                    boolean iswalkin = false;
                    // Walk-in invoices take name, mobile and address from customers1, keyed by
                    // CustomerIDA, and clear company name and title.
                    if (equalsIntString(fcustomerid, "0")) {
                        iswalkin = true;
                        int walkinid = rsInfo.getInt("CustomerIDA");
                        QueryResult rsTranscation = db.query("select * from `customers1`   where  `ID`='" + walkinid + "'");
                        if (rsTranscation.next()) {
                            customername = rsTranscation.getString("Name");
                            fmobileNumber = rsTranscation.getString("Mobile");
                            CustAddress = rsTranscation.getString("Address");
                            cscustomername = "";
                            ftitle_ = "";
                        }
                        closeQuery(rsTranscation);
                    }
                    double totalamount = rsInfo.getDouble("Total");
                    double fdiscount = rsInfo.getDouble("Discount");
                    double vatamount = rsInfo.getDouble("Vat");
                    double amountpaid = rsInfo.getDouble("Paid");
                    int Type = ctx.getRenderType();
                    appendString(b, "<script type=\"text/javascript\">");

                    int vatinclusivea = rsInfo.getInt("VatInclusive");
                    double fvatperc = 0;
                    // ftotal0 rebuilds the pre-discount line sum from the stored net. Exclusive:
                    // Total 90, Discount 10 and Vat 7.5 give 100, with 107.5 to pay before
                    // discount. Inclusive adds VAT back, giving the gross sum, which is also the
                    // amount to pay.
                    double ftotal0 = totalamount + fdiscount;
                    double ftotal0_topay;
                    if (vatinclusivea == 1) {
                        ftotal0 += vatamount;
                        ftotal0_topay = ftotal0;
                    } else {
                        ftotal0_topay = ftotal0 + vatamount;
                    }
                    // The rate is recovered from the stored figures: 7.5 / 100 × 100 = 7.5%. Apart
                    // from rounding, it matches the original rate only when every line was
                    // taxable, since VAT was charged on taxable lines alone.
                    fvatperc = vatamount / ftotal0 * 100;
                    fvatperc = roundTo(fvatperc, 2);
                    // These pU.ps entries seed the client script. calcTotal_Vat reads VatRate and
                    // VatInclusive, iswalking makes it copy ToPay into Paid, and callprint opens
                    // the invoice printer popup.
                    appendString(b, "pU.ps." + form_rand + ".VatRate=   " + fvatperc + " ;\n"
                            + "pU.ps." + form_rand + ".VatInclusive=   " + vatinclusivea + " ;\n"
                            + "pU.ps." + form_rand + ".isinvoice=true;\n"
                            + "pU.ps." + form_rand + ".iswalking=" + booleanString(iswalkin) + ";"
                            + " pU.ps." + form_rand + ".callprint=function(InvoiceID)\n"
                            + "{\n"
                            + "\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&rto=1&ID=\"+InvoiceID,\"" + translateLabel(ctx, "Print") + " \"+UserPreferences['InvoiceLabel']+\":\"+InvoiceID);\n"
                            + "}\n");

                    String pricesdisable = "";
                    // With access id 112, existing stock rows start marked priceedited, so
                    // quantity edits keep their prices. Without it, stock rows and new cart rows
                    // are read-only and editQtyPrice reprices them when the quantity changes.
                    boolean AllowPriceEdits = ctx.hasAccessId(112);
                    if (!AllowPriceEdits) {
                        pricesdisable = "readonly=\"readonly\"";
                    }
                    appendString(b, "</script>");
                    // The form posts rpMode 5, which routes the submission to the save branch. It
                    // also wires the script's resetform, Validate and callprint functions into the
                    // generic form.
                    writeDataEntryForm(b, ctx, form_rand, new String[]{"rpMode", "5",
                        "onpostformreset", "pU.ps." + form_rand + ".resetform",
                        "validator", "pU.ps." + form_rand + ".Validate",
                        "printpophandler", "pU.ps." + form_rand + ".callprint"});
                    // The hidden customertype radios exist for editQtyPrice, which applies
                    // customer pricing only when customertype1 is checked and CustomerID is
                    // positive. The customer's discount data rides in hidden spans in the
                    // customerinfolabel row.
                    appendString(b, "<input type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>"
                            + "<input type=\"hidden\" name=\"InvoiceID\" id=\"" + form_rand + "InvoiceID\" value=\"" + rsInfo.getInt("ID") + "\"/>"
                            + "<input type=\"hidden\" name=\"CustomerID\" id=\"" + form_rand + "CustomerID\" value=\"" + rsInfo.getInt("CustomerID") + "\"/>"
                            + "<input style='display:none' id=\"" + form_rand + "customertype1\"  rbig=\"1\" type=\"radio\" " + ((rsInfo.getInt("CustomerID") > 0) ? "checked" : "") + " name=\"customertype\" value=\"1\"/>"
                            + "<input style='display:none' id=\"" + form_rand + "customertype0\"  rbig=\"1\" type=\"radio\" " + ((rsInfo.getInt("CustomerID") == 0) ? "checked" : "") + " name=\"customertype\"  value=\"0\"/>"
                            + "     <table class=\"table table-condensed table-striped\" >"
                            + "       <tbody>"
                            + "<tr><td>" + ctx.getInvoiceLabel() + " ID:</td><td>" + rsInfo.getInt("ID") + "</td></tr>"
                            + "<tr><td>" + ctx.getCustomerLabel() + " ID:</td><td>" + rsInfo.getInt("CustomerID") + "</td></tr>"
                            + "<tr><td>" + translateLabel(ctx, ctx.getCompanyNameLabel()) + ":</td><td>" + cscustomername + "</td></tr>"
                            + "<tr><td>" + translateLabel(ctx, ctx.getContactNameLabel()) + ":</td><td><input " + (iswalkin ? "" : "readonly") + " type=\"text\" id=\"" + form_rand + "NewCustomerName\" name=\"NewCustomerName\" value=\"" + ftitle_ + " " + customername + "\" size=\"50\"/> </td></tr>"
                            + "<tr><td>" + translateLabel(ctx, "Phone Number") + ":</td> <td><input " + (iswalkin ? "" : "readonly") + " type=\"text\" id=\"" + form_rand + "NewCustomerMobile\" name=\"NewCustomerMobile\" value=\"" + fmobileNumber + "\"/></td></tr>"
                            + "<tr><td>" + translateLabel(ctx, "Address") + ":</td><td><input " + (iswalkin ? "" : "readonly") + " type=\"text\" id=\"" + form_rand + "NewCustomerAddress\" name=\"NewCustomerAddress\" value=\"" + CustAddress + "\" size=\"50\"/> </td> </tr>"
                            + ((iswalkin) ? ("<tr><td></td><td><button class=\"btn btn-primary\" onclick=\"pU.load_pop_url('Sales_InvoiceEdit.jsp?rpMode=5&savenameonly=1&ID=" + transid + "&NewCustomerMobile='+$$$('" + form_rand + "NewCustomerMobile')+'&NewCustomerName='+$$$('" + form_rand + "NewCustomerName')+'&NewCustomerAddress='+$$$('" + form_rand + "NewCustomerAddress'),'Save Updated Info'); $(this).parent().parent().remove()\">Save Walkin " + ctx.getCustomerLabel() + " Info</button>" + "</td></tr>") : "")
                            + "     <tr><td>" + translateLabel(ctx, "Date/Time") + ":</td><td>" + formatDateAmPm(ctx.timeZoneOffset, rsInfo.getString("DateTime") + " " + rsInfo.getString("DateTime_")) + "</td></tr>"
                            + "     <tr><td>" + translateLabel(ctx, "Date/Time") + " " + translateLabel(ctx, "Written") + ":</td><td>" + formatDateAmPm(ctx.timeZoneOffset, rsInfo.getString("DateTimeWritten") + " " + rsInfo.getString("DateTimeWritten_")) + "</td></tr>"
                            + "<tr><td>" + translateLabel(ctx, ctx.getOfficeLocationLabel()) + " ID:</td><td>" + rsInfo.getString("LocationID") + "</td></tr>"
                            + "<tr><td>" + translateLabel(ctx, "Amount") + ":</td><td>" + formatDoubleWithPrefix(rsInfo.getDouble("Amount"), ctx.getCurrencyEntityById(rsInfo.getInt("Currency"))) + "</td></tr>"
                            + "<tr><td>" + translateLabel(ctx, ctx.getUserLabel()) + " ID:</td><td>" + rsInfo.getString("UserID") + "</td></tr>"
                            + "<tr><td>" + translateLabel(ctx, "Notes") + "/" + translateLabel(ctx, "Remarks") + ":</td><td>" + rsInfo.getString("Notes") + "</td></tr>"
                            + "<tr id=\"" + form_rand + "customerinfolabel\"><td></td><td>"
                            + "<span class='hide SDiscount' val='" + (SDiscount) + "'></span>"
                            + "<span class='hide IADiscount' val='" + (IADiscount) + "'></span>"
                            + "<span class='hide PriceDiscountPercent' val='" + (PriceDiscountPercent) + "'></span>"
                            + "</td></tr>"
                            + "</tbody>"
                            + "</table>"
                    );
                    appendString(b, "<hr class=\"clear\" width=\"100%\" />");
                    appendString(b, "<div class=\"col-sm-6\" >");
                    // The currency picker starts on the invoice's currency. Validate refuses to
                    // submit while the ToGCRate field is empty.
                    appendCurrencyPicker(b, ctx, form_rand, rsInfo.getInt("Currency"));
                    appendToGcRate(b, ctx, form_rand);
                    //trans time editable for super capable
                    if (ctx.hasAccessId(151)) {
                        renderDateTime(b, ctx, "TransDate", formatDateMinutesAt(ctx.timeZoneOffset, rsInfo.getString("DateTime") + " " + rsInfo.getString("DateTime_")), translateLabel(ctx, "Transaction") + " " + translateLabel(ctx, "Date/Time"), true);
                    }
                    //payment due date
                    renderDateDropdown(b, ctx, "DPaymentDue", rsInfo.getString("DPaymentDue"), "", translateLabel(ctx, "Payment Due Date"));
                    appendString(b, "</div>");
                    appendString(b, "<div class=\"col-sm-6\" >");
                    // The barcode/StockID box appears for render types 1 and 2 with access id 53.
                    // With BarcodeScanner on, its quantity starts at 1, so each scan adds one
                    // unit.
                    if ((Type == 1 || Type == 2) && ctx.hasAccessId(53)) {
                        writeFormGroupField(b, ctx, translateLabel(ctx, "Barcode /StockID"), "<div class=\"input-group\" >"
                                + "     <input size=\"6\"  type=\"text\" id=\"" + form_rand + "SearchStockID\"  onkeypress=\"doonenter(event,function(){pU.ps." + form_rand + ".selectsearchstockid($$('" + form_rand + "SearchStockID'),$$('" + form_rand + "Qtyf')); return false;})\" />"
                                + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + form_rand + "SearchStockID')\"/>"
                                + "     Qty: <input size=\"5\"  type=\"text\" id=\"" + form_rand + "Qtyf\" value=\"" + ((ctx.getSettingInt("BarcodeScanner") == 1) ? "1" : "") + "\" class=\"numeric\"  />"
                                + "<input type=\"button\"   value=\"+\"   onclick=\"pU.ps." + form_rand + ".selectsearchstockid($$('" + form_rand + "SearchStockID'),$$('" + form_rand + "Qtyf')); return false;\"/>"
                                + "</div>"
                        );
                    }
                    // Only enabled warehouses at the caller's location are listed, with the
                    // configured WareHouseID preselected. Choosing one re-queries the item picker
                    // through togglewarehouse.
                    if (ctx.getRenderType() != 0) {
                        writeFormGroupStart(b, ctx, translateLabel(ctx, ctx.getWareHouseLabel()));
                        appendString(b, "<select class=\"form-control\" onchange=\"pU.ps." + form_rand + ".togglewarehouse(this.value)\" >"
                                + "<option value=''>" + translateLabel(ctx, "Any") + "</option>");
                        String whquery = "SELECT * FROM `warehouses` where `Enabled`=1 and  `LocationID`='" + ctx.getLocationId() + "' ";
                        if (ctx.getSettingInt("UsersAttachedToWareHouse") == 1) {
                            // Wrapping UserIDS in commas makes LIKE match whole ids: with "3,12",
                            // user 12 matches ",3,12," while user 1 does not. A NULL list admits
                            // every user.
                            whquery += " and ( `warehouses`.`UserIDS` IS NULL  OR concat(',',`warehouses`.`UserIDS`,',') like '%," + ctx.getUserId() + ",%'  )";
                        }
                        String fields = "";
                        QueryResult rsCategories = db.query(whquery);
                        while (rsCategories.next()) {
                            String sel = "";
                            if (ctx.getSettingInt("WareHouseID") == rsCategories.getInt("ID")) {
                                sel = "selected";
                            }
                            appendString(b, "<option value='" + rsCategories.getString("ID") + "' " + sel + ">" + rsCategories.getString("Name") + "</option>");
                        }
                        rsCategories.close();
                        appendString(b, "</select>");
                        writeFormGroupEnd(b, ctx);
                    }
                    appendString(b, "</div>");
                    String otherstyle = "";
                    // otherstyle hides the discount and discounted-price columns unless the
                    // discount setting is on and the caller has access id 42, the same pair the
                    // save path checks.
                    if ((ctx.getCustomersCanGetDiscountDuringInvoicing() == 0) || (!ctx.hasAccessId(42))) {
                        otherstyle = " display:none; ";
                    }
                    // Cell positions are fixed because the script indexes them. Visible cells are
                    // 0 S/N, 1 description, 2 note, 3 warehouse, 4 qty, 5 list price, 6 discount,
                    // 7 discounted price, 8 amount and 9 delete. Hidden cells are 10 item id, 11
                    // base price, 12 type, 13 units available, 14 row counter, 15 retail price, 16
                    // PSID, 17 wholesale rates and 18 taxable.
                    appendString(b, "<hr class=\"clear\" width=\"100%\" />"
                            + "<div  class=\"scrolldiv table-responsive\">"
                            + "       <table class=\"table table-condensed table-striped SalesItems\"   id=\"" + form_rand + "SalesItems\"   >"
                            + "       \t<thead>"
                            + "<tr>"
                            + "<th>" + translateLabel(ctx, "S/N") + "</th>"
                            + "<th>" + translateLabel(ctx, "Description") + "</th>"
                            + "<th style=\"" + ((ctx.getSettingInt("AllowAddNotesToInvoiceItems") == 1) ? "" : "display:none") + "\" >" + translateLabel(ctx, "Notes") + "</th>"
                            + "<th>" + translateLabel(ctx, ctx.getWareHouseLabel()) + "</th>"
                            + "<th>" + translateLabel(ctx, "Qty") + "</th>"
                            + "<th>" + translateLabel(ctx, "Unit Price") + "</th>  "
                            + "<th style=\"" + otherstyle + "\">" + translateLabel(ctx, "Disc") + "</th>  "
                            + "<th style=\"" + otherstyle + "\">" + translateLabel(ctx, "Price") + "</th>  "
                            + "<th>" + translateLabel(ctx, "Amount") + "</th>"
                            + "<th></th>"
                            + "</tr>"
                            + "</thead>"
                            + "       \t<tbody>"
                    );

                    {
                        //start writing the item added list
                        Map fields_itemadds = new HashMap();
                        // Product lines of this invoice come from
                        // SqlQueries.buildProductItemsQuery filtered by InvoiceID and are listed
                        // in ProductID order.
                        fields_itemadds.put("InvoiceID", transid + "");
                        String fields = SqlQueries.buildProductItemsQuery("", fields_itemadds) + "  order by   `ProductID` ASC";
                        QueryResult rsItems = db.query("SELECT " + fields);
                        // wc counts across both product and service rows, so each row id
                        // form_rand+"item_"+wc is unique and deletecartitem(wc) removes exactly
                        // one row.
                        int wc = 0;
                        while (rsItems.next()) {
                            wc++;
                            // Stock rows carry ssid and barcode as R_1_ keys, so scanning an item
                            // already in the cart adds to its quantity. Hidden cell 13 adds the
                            // invoiced Qty to UnitsInStock, so 3 in stock and 2 invoiced allow 5.
                            // The discount cell stays blank under an overall discount; otherwise
                            // calcTotal_Vat would read the spread shares as item discounts and
                            // hide the overall control.
                            appendString(b, "<tr class=\"item\" id=\"" + form_rand + "item_" + wc + "\" ssid=\"R_1_" + rsItems.getString("StockID") + "\" barcode=\"R_1_" + rsItems.getString("Barcode") + "\" >"
                                    + "<td>" + wc + "</td>"
                                    + "<td class=\"link \" onclick=\"pU.ps." + form_rand + ".showItemSelector(this)\">"
                                    + "<input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + form_rand + ".updatecart\"/>"
                                    + "<span>" + rsItems.getString("Product") + "</span></td>"
                                    + "<td class=\" \"  style=\"" + ((ctx.getSettingInt("AllowAddNotesToInvoiceItems") == 1) ? "" : "display:none") + "\"><input class=\"inlineeditor\" maxlength=\"50\" value=\"" + escapeHtmlNumeric(rsItems.getString("Note")) + "\" /></td>"
                                    + "<td>" + rsItems.getString("WareHouse") + "</td>"
                                    + "<td class=\" \" ><input class=\"inlineeditor2 numeric valid1\" value=\"" + formatNumber(rsItems.getDouble("Qty"), 2) + "\" " + changeEventAttr + "=\"pU.ps." + form_rand + ".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span>" + (isNotBlank(rsItems.getString("Measure")) ? (" " + rsItems.getString("Measure")) : "") + "</span></td>"
                                    + "<td class=\" \" ><input class=\"inlineeditor " + (AllowPriceEdits ? "priceedited" : "") + "  valid1\" value=\"" + formatNumber(rsItems.getDouble("UnitPriceA"), 2) + "\" " + pricesdisable + "  " + changeEventAttr + "=\"pU.ps." + form_rand + ".editQtyPrice(this,false)\" /></td>"
                                    + "<td style=\"" + otherstyle + "\" ><input " + ((ctx.getSettingInt("DirectDiscountEntryAllowed") == 0) ? "readonly" : "") + " class=\"inlineeditor\" value=\"" + ((rsInfo.getDouble("Discount") > 0) ? "" : (formatAmountDigits(rsItems.getString("ItemDiscount"), 2))) + "\" " + changeEventAttr + "=\"pU.ps." + form_rand + ".editQtyPrice(this,false)\" /></td>"
                                    + "<td style=\"" + otherstyle + "\" >" + formatNumber(rsItems.getDouble("UnitPrice"), 2) + "</td>"
                                    + "<td>" + formatNumber(rsItems.getDouble("Qty") * rsItems.getDouble("UnitPrice"), 2) + "</td>"
                                    + "<td><a  onclick=\"pU.ps." + form_rand + ".deletecartitem(" + wc + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                    + "<td class=\"hide\">" + rsItems.getString("StockID") + "</td>"
                                    + "<td class=\"hide\">" + rsItems.getString("UnitPriceA") + "</td>"
                                    + "<td class=\"hide\">1</td>"
                                    + "<td class=\"hide\">" + (rsItems.getDouble("UnitsInStock") + rsItems.getDouble("Qty")) + "</td>"
                                    + "<td class=\"hide\">" + wc + "</td>"
                                    + "<td class=\"hide\">" + formatNumber(rsItems.getDouble("SellingPrice"), 2) + "</td>"
                                    + "<td class=\"hide\">" + (rsItems.getString("SDiscount")) + "</td>"
                                    + "<td class=\"hide\">" + (rsItems.getString("SDiscount")) + "</td>"
                                    + "<td class=\"hide\">" + rsItems.getString("Taxable") + "</td>"
                                    + "</tr>\t\n");
                        }
                        //services
                        QueryResult rsServices = db.query("SELECT `servicesitems`.*,`services`.`Taxable`,`services`.`Name` as `Service` FROM `servicesitems`,`services` where  `servicesitems`.`ServiceID`=`services`.`ID` and `servicesitems`.`InvoiceID` = '" + transid + "' order by   `servicesitems`.`ServiceID` ASC");
                        while (rsServices.next()) {
                            wc++;
                            // Service rows are keyed R_0_ and typed 0 in cell 12. editQtyPrice's
                            // stock warning fires only for type 1, so cell 13 never limits a
                            // service quantity.
                            appendString(b, "<tr class=\"item\" id=\"" + form_rand + "item_" + wc + "\" ssid=\"R_0_" + rsServices.getString("ServiceID") + "\">"
                                    + "<td>" + wc + "</td>"
                                    + "<td class=\"link \"  onclick=\"pU.ps." + form_rand + ".showItemSelector(this)\">"
                                    + "<input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + form_rand + ".updatecart\"/>"
                                    + "<span>" + rsServices.getString("Service") + "</span></td>"
                                    + "<td class=\" \"   style=\"" + ((ctx.getSettingInt("AllowAddNotesToInvoiceItems") == 1) ? "" : "display:none") + "\"><input class=\"inlineeditor\" maxlength=\"50\" value=\"" + escapeHtmlNumeric(rsServices.getString("Note")) + "\" /></td>"
                                    + "<td></td>"
                                    + "<td class=\" \" ><input class=\"inlineeditor numeric valid1\" value=\"" + formatNumber(rsServices.getDouble("Qty"), 2) + "\" " + changeEventAttr + "=\"pU.ps." + form_rand + ".editQtyPrice(this,false)\" errmsg=\"Enter the Qty\"/></td>"
                                    + "<td class=\" \" ><input class=\"inlineeditor " + (AllowPriceEdits ? "priceedited" : "") + " valid1\" value=\"" + formatNumber(rsServices.getDouble("UnitPriceA"), 2) + "\"  " + changeEventAttr + "=\"pU.ps." + form_rand + ".editQtyPrice(this,false)\" /></td>"
                                    + "<td style=\"" + otherstyle + "\" ><input " + ((ctx.getSettingInt("DirectDiscountEntryAllowed") == 0) ? "readonly" : "") + " class=\"inlineeditor\" value=\"" + ((rsInfo.getDouble("Discount") > 0) ? "" : (formatAmount(rsServices.getString("ItemDiscount")))) + "\" " + changeEventAttr + "=\"pU.ps." + form_rand + ".editQtyPrice(this,false)\" /></td>"
                                    + "<td style=\"" + otherstyle + "\" >" + formatNumber(rsServices.getDouble("UnitPrice"), 2) + "</td>"
                                    + "<td>" + formatNumber(rsServices.getDouble("Qty") * rsServices.getDouble("UnitPrice"), 2) + "</td>"
                                    + "<td><a  onclick=\"pU.ps." + form_rand + ".deletecartitem(" + wc + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                    + "<td class=\"hide\">" + rsServices.getString("ServiceID") + "</td>"
                                    + "<td class=\"hide\">" + rsServices.getString("UnitPriceA") + "</td>"
                                    + "<td class=\"hide\">0</td>"
                                    + "<td class=\"hide\">" + (rsServices.getDouble("Qty") * 2) + "</td>"
                                    + "<td class=\"hide\">" + wc + "</td>"
                                    + "<td class=\"hide\"></td>"
                                    + "<td class=\"hide\"></td>"
                                    + "<td class=\"hide\"></td>"
                                    + "<td class=\"hide\">" + rsServices.getString("Taxable") + "</td>"
                                    + "</tr>\t\n");
                        }
                    }
                    appendString(b, "</tbody></table></div><hr class=\"clear\" width=\"100%\" />");
                    // Validate fills Items with the row count, including the blank trailing row.
                    // It fills ItemsData with the eight-lines-per-item text the save branch
                    // parses, skipping rows whose item id cell is empty. An empty ItemsData blocks
                    // submission.
                    renderHiddenField(b, ctx, "Items", "", new String[]{"id", form_rand + "Items"});
                    renderHiddenField(b, ctx, "ItemsData", "", new String[]{"id", form_rand + "ItemsData"});

                    // calcTotal_Vat fills TheTotal with the total net of VAT: Total minus Vat when
                    // inclusive, Total itself when exclusive.
                    renderHiddenField(b, ctx, "TheTotal", "", new String[]{"id", form_rand + "TheTotal"});
                    String discountStyle = "";
                    // The overall discount group is hidden whenever the discount setting is off.
                    if ((ctx.getCustomersCanGetDiscountDuringInvoicing() == 0)) {

                        discountStyle = " display:none; ";
                    }
                    // Sub Total starts at the pre-discount sum ftotal0 and is read-only;
                    // calcTotal_Vat rewrites it from the row amounts after every change.
                    writeDatalistFormGroup(b, ctx, "Total", ftotal0 + "", ctx.getCurrencyHtmlEntity(), translateLabel(ctx, "Sub Total"), true, form_rand, new String[]{"id", form_rand + "Total", "readonly", "readonly"});
                    // The VAT block is hidden when TaxEnabled is 0, but its VatRate and
                    // VatInclusive inputs are still posted and read by the save branch.
                    appendString(b, "<div style=\"" + ((ctx.getSettingInt("TaxEnabled") == 0) ? "display:none;" : "") + " \" >");
                    writeFormGroupField(b, ctx, translateLabel(ctx, "VAT"), "<div class=\"input-group\" >"
                            + "<span class=\"input-group-addon " + form_rand + "tcurrency\">" + ctx.getCurrencyHtmlEntity() + "</span>"
                            + "<input   name=\"Vat\" value=\"" + vatamount + "\" type=\"text\" id=\"" + form_rand + "Vat\" readonly=\"readonly\" class=\"form-control\" style=\"max-width:150px;margin-right:10px;margin-left:0;\" />"
                            + "<input   name=\"VatRate\"  type=\"text\" value=\"" + (fvatperc) + "\" " + changeEventAttr + "=\"pU.ps." + form_rand + ".VatRate=this.value;pU.ps." + form_rand + ".calcTotal_Vat(true)\""
                            + " maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%"
                            + "<select name=\"VatInclusive\" " + changeEventAttr + "=\"pU.ps." + form_rand + ".VatInclusive=this.value;pU.ps." + form_rand + ".calcTotal_Vat(true)\""
                            + " style=\"max-width:60px;margin-right:0;margin-left:2px;\">"
                            + "<option value='1' " + ((vatinclusivea == 1) ? " selected " : "") + " >" + translateLabel(ctx, "Inclusive") + "</option>"
                            + "<option value='0' " + ((vatinclusivea == 0) ? " selected " : "") + " >" + translateLabel(ctx, "Exclusive") + "</option>"
                            + "</select>"
                            + "</div>"
                    );
                    appendString(b, "</div>");
                    appendString(b, "<div style=\"" + discountStyle + "\" id=\"" + form_rand + "DiscountControlDiv\">");
                    // Both discount inputs are read-only unless DirectDiscountEntryAllowed is set.
                    // A percentage typed into DiscountPercent is turned by calcTotal_Vat into an
                    // amount on the sub total.
                    writeFormGroupField(b, ctx, translateLabel(ctx, "Discount"), "<div class=\"input-group\" >"
                            + "<input " + ((ctx.getSettingInt("DirectDiscountEntryAllowed") == 0) ? "readonly" : "") + " class=\"inlineeditor2\"  name=\"Discount\"  type=\"text\" id=\"" + form_rand + "Discount\"  value=\"" + fdiscount + "\" " + changeEventAttr + "=\"pU.ps." + form_rand + ".calcTotal_Vat()\"  />"
                            + "<input " + ((ctx.getSettingInt("DirectDiscountEntryAllowed") == 0) ? "readonly" : "") + "  id=\"" + form_rand + "DiscountPercent\" " + changeEventAttr + "=\"pU.ps." + form_rand + ".calcTotal_Vat()\"  maxlength=\"4\" style=\"max-width:30px;margin-right:0;margin-left:2px;\" >%"
                            + "</div>");
                    appendString(b, "</div>");
                    // The initial amount to pay is ftotal0_topay minus discount: 107.5 - 10 = 97.5
                    // in the exclusive example, equal to stored Total plus Vat.
                    writeDatalistFormGroup(b, ctx, "ToPay", (ftotal0_topay - (fdiscount)) + "", ctx.getCurrencyHtmlEntity(), translateLabel(ctx, "Total"), true, form_rand, new String[]{"id", form_rand + "ToPay", "readonly", "readonly"});
                    // Entering a nonzero Paid shows the fund picker, and clearing it hides the
                    // picker again.
                    writeDatalistFormGroup(b, ctx, "Paid", amountpaid + "", ctx.getCurrencyHtmlEntity(), translateLabel(ctx, "Amount Paid"), true, form_rand, new String[]{"id", form_rand + "Paid", changeEventAttr + "", "if(this.value!=0 && this.value!='') $('#" + form_rand + "fundpadecate').show(); else $('#" + form_rand + "fundpadecate').hide();"});
                    // The split cash/bank inputs start visible only when the stored payment was
                    // split; they are prefilled from the first and second receipts.
                    appendString(b, "<div id=\"" + (form_rand) + "SplitPayment\"  style=\"" + ((fPoption == 2) ? "" : "display:none") + "\">         ");
                    writeDatalistFormGroup(b, ctx, "PaidCASH", frcptinfo + "", ctx.getCurrencyHtmlEntity(), translateLabel(ctx, "Amount Paid") + " " + translateLabel(ctx, "in") + " " + translateLabel(ctx, "CASH"), true, form_rand, new String[]{"id", form_rand + "PaidCASH"});
                    writeDatalistFormGroup(b, ctx, "PaidBANK", frcpt2info + "", ctx.getCurrencyHtmlEntity(), translateLabel(ctx, "Amount Paid") + " " + translateLabel(ctx, "to") + " " + translateLabel(ctx, "BANK"), true, form_rand, new String[]{"id", form_rand + "PaidBANK"});
                    appendString(b, "     </div>");
                    // Each payment radio toggles the bank details and the split block. Cash hides
                    // both, bank shows only the details, and both shows the two.
                    writeFormGroupField(b, ctx, translateLabel(ctx, "Method of payment"), "<span style=\"padding-left:20px;\"> \n"
                            + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\"" + (" value=\"0\" id=\"" + form_rand + "Poption_0\" ") + "" + ((fPoption == 0) ? " checked=\"checked\" " : "") + " onchange=\"toggleHide('" + form_rand + "bankinfodisplay','');toggleHide('" + form_rand + "SplitPayment','')\"/>"
                            + "    " + translateLabel(ctx, "CASH") + ""
                            + "</span>"
                            + "<span style=\"padding-left:20px;\">"
                            + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\"" + (" value=\"1\" id=\"" + form_rand + "Poption_1\" ") + "" + ((fPoption == 1) ? " checked=\"checked\" " : "") + " onchange=\"toggleShow('" + form_rand + "bankinfodisplay','');toggleHide('" + form_rand + "SplitPayment','')\"/>"
                            + "    " + translateLabel(ctx, "BANK") + ""
                            + "</span>"
                            + "<span style=\"padding-left:20px;\">"
                            + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\"" + (" value=\"2\" id=\"" + form_rand + "Poption_2\" ") + "" + ((fPoption == 2) ? " checked=\"checked\" " : "") + " onchange=\"toggleShow('" + form_rand + "bankinfodisplay','');toggleShow('" + form_rand + "SplitPayment','')\"/>"
                            + "    " + translateLabel(ctx, "BOTH") + ""
                            + "</span>"
                    );
                    //bank informations
                    appendString(b, "<div id=\"" + (form_rand) + "bankinfodisplay\" style=\"" + ((fPoption == 0) ? " display:none " : "") + "\">");
                    // Bank fields start with whichever receipt last supplied bank details, the
                    // second receipt taking precedence over the first.
                    renderPopupPicker(b, ctx, "bankaccountpicker", "BankAccID", fBankAccID, translateLabel(ctx, "Bank Account"), true, false, rct2info, new String[]{"id", form_rand + "BankAccID"});
                    // The bank payment type is a fixed list 0 to 4, with 0 as a blank entry,
                    // preselected from the receipt's BankPType.
                    String[] bankPTypeSelect = new String[]{"<select name=\"BankPType\" >"
                        + "<option value='0' " + ((fBankPType == 0) ? "selected" : "") + " > </option>"
                        + "<option value='1' " + ((fBankPType == 1) ? "selected" : "") + ">" + translateLabel(ctx, "POS") + "</option>"
                        + "<option value='2' " + ((fBankPType == 2) ? "selected" : "") + ">" + translateLabel(ctx, "Transfer") + "</option>"
                        + "<option value='3' " + ((fBankPType == 3) ? "selected" : "") + ">" + translateLabel(ctx, "Deposit") + "</option>"
                        + "<option value='4' " + ((fBankPType == 4) ? "selected" : "") + ">" + translateLabel(ctx, "Cheque") + "</option>"
                        + "</select>"};
                    writeFormGroupField(b, ctx, translateLabel(ctx, "Payment Type"), bankPTypeSelect[0]);
                    renderTextInput(b, ctx, "BankBranch", fBankBranch, translateLabel(ctx, "Bank Branch"), form_rand + "BankBranch");
                    renderDateDropdown(b, ctx, "BankDate", convertDateFromZone(ctx.timeZoneOffset, fBankDate, rsInfo.getString("DateTimeWritten_")), formatTimeWithPattern(ctx.timeZoneOffset, rsInfo.getString("DateTimeWritten_")), translateLabel(ctx, "Date") + " " + translateLabel(ctx, "of") + " " + translateLabel(ctx, "Bank Transaction"));
                    renderTextInput(b, ctx, "BankDepositor", fBankDepositor, translateLabel(ctx, "Payer") + "/" + translateLabel(ctx, "Depositor"), form_rand + "BankDepositor");
                    renderTextInput(b, ctx, "RefNo", fRefNo, translateLabel(ctx, "Transaction") + " " + translateLabel(ctx, "RefNo"), form_rand + "RefNo");
                    // The fund picker is shown only when the invoice had a payment, and defaults
                    // to the receipt's category and subcategory.
                    appendString(b, "</div><div id=\"" + (form_rand) + "fundpadecate" + "\" style=\"" + (((amountpaid > 0)) ? "" : "display:none") + "\">");

                    writeFundPicker(b, ctx, db, form_rand, translateLabel(ctx, "Fund"), fcategoryid + "", fsubcategoryid + "");
                    // The Items Supplied choice is hidden when items are auto-supplied, matching
                    // the save path, which then ignores the posted Supplied value.
                    appendString(b, "</div> <div style=\"" + ((ctx.getInvoicedItemsAutoSupplied() == 1) ? "display:none;" : "") + "\">");
                    writeFormGroupField(b, ctx, translateLabel(ctx, "Items Supplied"), "<select  name=\"Supplied\" id=\"" + form_rand + "Supplied\" >"
                            + "<option value='1' " + ((rsInfo.getInt("Supplied") == 1) ? "selected" : "") + " >" + translateLabel(ctx, "YES") + "</option>"
                            + "<option value='0' " + ((rsInfo.getInt("Supplied") == 0) ? "selected" : "") + ">" + translateLabel(ctx, "NO") + "</option>"
                            + "</select>");
                    appendString(b, "</div> ");
                    //reason
                    renderTextArea(b, ctx, "Reason", "", translateLabel(ctx, "Reason/Purpose for Editing"), null, true, new String[]{"maxlength", "150", "rows", "2"});
                    writeDefaultFormControls(b, ctx, form_rand);
                    {
                        // The first block defines Validate, which checks rate, total and split
                        // payments, builds ItemsData and asks for confirmation. It also starts
                        // editQtyPrice. When a quantity changes on a row not marked priceedited,
                        // the price is rebuilt from hidden retail cell 15. The first rule that
                        // applies wins: a matching PSID:percent entry adds that percent, otherwise
                        // PriceDiscountPercent subtracts, otherwise wholesale qty:percent tiers
                        // apply the last tier reached. For example, "10:5,50:10" at qty 60 gives
                        // 10% off.
                        appendString(b, "<script type=\"text/javascript\">"
                                + "if(!pU[\"invoiceitempoppicker\"])        {        pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);        }"
                                + "if($$$('SaleItemPopShowStockOnly')==1) {            $$('SaleItemPopShowStockOnly').value='';            $('#invoiceitempop_form').submit();}"
                                + "pU.ps." + form_rand + ".activerow=null;\n"
                                + " pU.ps." + form_rand + ".Validate=function()\n"
                                + "{\n"
                                + "\t\n"
                                + "\tif ($$$('" + form_rand + "ToGCRate')==\"\" ) {alert($('#" + form_rand + "ToGCRate').attr('errmsg'));return false;}\n"
                                + "\t\n"
                                + "\tif ($$$('" + form_rand + "Total')==\"\" || $$$('" + form_rand + "Total')==\"0\") {alert('" + (translateLabel(ctx, ("At least 1 item  should be in the cart"))) + ".');return false;}\n"
                                + "\t\n"
                                + "      if($$('" + form_rand + "Poption_2')) {\n"
                                + "      if($$('" + form_rand + "Poption_2').checked) "
                                + " {"
                                + " if ($$$('" + form_rand + "PaidCASH')==\"\" || $$$('" + form_rand + "PaidCASH')==\"0\") {alert('" + (translateLabel(ctx, ("Both Payment Modes were selected"))) + " " + (translateLabel(ctx, ("so enter the amount paid in CASH"))) + " .');return false;}\n"
                                + " if ($$$('" + form_rand + "PaidBANK')==\"\" || $$$('" + form_rand + "PaidBANK')==\"0\") {alert('" + (translateLabel(ctx, ("Both Payment Modes were selected"))) + " " + (translateLabel(ctx, ("so enter the amount paid to BANK/POS"))) + ".');return false;}\n"
                                + " if (1*$$$('" + form_rand + "PaidCASH')+ 1*$$$('" + form_rand + "PaidBANK') != 1*filter($$$('" + form_rand + "Paid'))) {alert('" + (translateLabel(ctx, ("Amount paid"))) + " " + (translateLabel(ctx, ("to"))) + " " + (translateLabel(ctx, ("BANK/POS"))) + " " + (translateLabel(ctx, ("and"))) + " " + (translateLabel(ctx, ("CASH"))) + " " + (translateLabel(ctx, ("exceeds"))) + " " + (translateLabel(ctx, ("the total amount to be paid"))) + ".');return false;}\n"
                                + " }"
                                + "      }\n"
                                + "\t\n"
                                + "\tvar items=  $(\"#" + form_rand + "SalesItems\").find(\"tr\")\n"
                                + "\tvar len=items.length;\n"
                                + "\tvar itemsdata=\"\";\n"
                                + "\tvar i=1;\n"
                                + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                                + "\t{\n"
                                + "\t\tvar sitem=$(items[i]).children();\n"
                                + "      if(sitem[10].innerHTML=='') continue;\n"
                                + " var UnitPriceA=filter($(sitem[5]).children().eq(0).val());"
                                + " var PDiscount=$(sitem[6]).children().eq(0).val();"
                                + " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ," + (ctx.autoPriceDecimalPlaces) + ");"
                                + " else PDiscount=todecimal(filter(PDiscount)," + (ctx.autoPriceDecimalPlaces) + ");"
                                + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                                + "\t\titemsdata+=sitem[12].innerHTML+\"\\n\";\n"
                                + "\t\titemsdata+=sitem[10].innerHTML+\"\\n\";\n"
                                + "\t\titemsdata+=filter($(sitem[4]).children().eq(0).val()) +\"\\n\";\n"
                                + "\t\titemsdata+=filter(sitem[7].innerHTML)+\"\\n\";\n"
                                + "\t\titemsdata+=sitem[18].innerHTML+\"\\n\";\n"
                                + "\t\titemsdata+=UnitPriceA+\"\\n\";\n"
                                + "\t\titemsdata+=PDiscount+\"\\n\";\n"
                                + "\t        itemsdata+=\"\" +$(sitem[2]).children().eq(0).val() + \"_\";\n"
                                + "\t}\n"
                                + "$$('" + form_rand + "Items').value=(len-1);"
                                + "$$('" + form_rand + "ItemsData').value=itemsdata;"
                                + "if(itemsdata=='') {alert('" + (translateLabel(ctx, ("the cart is empty"))) + "'); return false;}"
                                + "   pU.ps." + form_rand + ".labela=' " + ctx.getInvoiceLabel().toUpperCase() + "';\n"
                                + "  if(pU.ps." + form_rand + ".isinvoice==false) pU.ps." + form_rand + ".labela=' " + ctx.getQuotationLabel().toUpperCase() + "'; \n"
                                + "\tif(!confirm('" + (translateLabel(ctx, ("About to execute"))) + " " + (translateLabel(ctx, ("EDITED"))) + " '+pU.ps." + form_rand + ".labela+' " + (translateLabel(ctx, ("Transaction"))) + " " + (translateLabel(ctx, ("of"))) + " " + (translateLabel(ctx, ("Amount"))) + ": '+getcomboattr($$('" + form_rand + "CurrencyID'),'valuesymbol')+' '+$$$('" + form_rand + "Total')+'\\n " + (translateLabel(ctx, ("SHOULD I CONTINUE"))) + "?'"
                                + "       )) return false;\n"
                                + "return true;"
                                + "\t\n"
                                + "}\n"
                                + " pU.ps." + form_rand + ".editQtyPrice=function(ele,checklm)\n"
                                + "{\n"
                                + " var actrowc=$(ele).parent().parent().children('td');\n"
                                + " var tqty=filter($(actrowc[4]).children().eq(0).val());"
                                + "if(checklm){"
                                + " if(  !$(actrowc[5]).children().eq(0).hasClass('priceedited'))"
                                + "{"
                                + " var SDiscountUsed=false;\n"
                                + " var SDiscount='';\n"
                                + "if($$('" + form_rand + "customertype1').checked && $$$('" + form_rand + "CustomerID')>0) SDiscount=$('#" + form_rand + "customerinfolabel span.SDiscount').attr('val')+'';\n"
                                + " if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' && SDiscount!='' ) "
                                + "{"
                                + "       var PSID=actrowc[16].innerHTML ;"
                                + "       var spti1=SDiscount.split(',');\n"
                                + "       var $len=spti1.length;\n"
                                + "       var $i;\n"
                                + "      for($i=0;$i<$len;$i++)\n"
                                + "      {\n"
                                + "var data_=spti1[$i].split(':');\n"
                                + "if( data_[0]==PSID) "
                                + "{"
                                + "SDiscountUsed=true; "
                                + "var defaultprice=filter(actrowc[15].innerHTML);"
                                + " var newprice=todecimal(defaultprice+defaultprice*(data_[1]/100)," + (ctx.autoPriceDecimalPlaces) + ");"
                                + "$(actrowc[5]).children().eq(0).val(todecimal(newprice/getcomboattr($$('" + form_rand + "CurrencyID'),'togcrate'),2));"
                                + " break;"
                                + "}\n"
                                + "       }\n"
                                + "}"
                                + "if(!SDiscountUsed)"
                                + "{"
                                + "     var PriceDiscountPercent='';"
                                + "if($$('" + form_rand + "customertype1').checked && $$$('" + form_rand + "CustomerID')>0) PriceDiscountPercent=$('#" + form_rand + "customerinfolabel span.PriceDiscountPercent').attr('val')+'';\n"
                                + "      if(UserPreferences['AllowDiscountPriceLevels']=='1' && PriceDiscountPercent>0 ) "
                                + "{"
                                + "   var defaultprice=filter(actrowc[15].innerHTML);"
                                + "     var newprice=defaultprice;"
                                + "    newprice=todecimal(defaultprice-defaultprice*(PriceDiscountPercent/100)," + (ctx.autoPriceDecimalPlaces) + ");\n"
                                + "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getcomboattr($$('" + form_rand + "CurrencyID'),'togcrate'),2));"
                                + "SDiscountUsed=true; "
                                + "}"
                                + "      else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getcomboattr($$('" + form_rand + "CurrencyID'),'togcrate'),2));"
                                + " }"
                                + "  if(!SDiscountUsed)"
                                + "{"
                                + "  if(UserPreferences['AllowWholeSalePriceSwitching']=='1' && actrowc[17].innerHTML!='' ) "
                                + "{"
                                + "  var defaultprice=filter(actrowc[15].innerHTML);"
                                + "   var newprice=defaultprice;"
                                + "    var spti1=actrowc[17].innerHTML.split(',');\n"
                                + "     var $len=spti1.length;\n"
                                + "    var $i;\n"
                                + "      for($i=0;$i<$len;$i++)\n"
                                + " {\n"
                                + "     var data_=spti1[$i].split(':');\n"
                                + "     if( tqty>= 1*data_[0]) newprice=todecimal(defaultprice-defaultprice*(data_[1]/100)," + (ctx.autoPriceDecimalPlaces) + ");\n"
                                + " }\n"
                                + "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getcomboattr($$('" + form_rand + "CurrencyID'),'togcrate'),2));"
                                + "}"
                                + "  else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getcomboattr($$('" + form_rand + "CurrencyID'),'togcrate'),2));"
                                + " }"
                                + "}"
                                + "}"
                                + "else {"
                                + "  $(actrowc[5]).children().eq(0).addClass('priceedited');"
                                + "}"
                        );

                        // The rest of editQtyPrice warns, without blocking, when a type 1 quantity
                        // exceeds cell 13. It turns a discount ending in % into an amount off the
                        // list price, clears a discount larger than the price, then writes cells 7
                        // and 8 and recalculates. selectsearchstockid adds to a matching row or
                        // fills the blank row from the picker or an XML lookup. updatecart fills a
                        // row from the picker and reprices it.
                        appendString(b, " if(checklm && actrowc[12].innerHTML=='1' && tqty > (filter(actrowc[13].innerHTML)) && pU.ps." + form_rand + ".isinvoice==true){ alert('" + translateLabel(ctx, "Units in stock") + ": '+(filter(actrowc[13].innerHTML))+' " + translateLabel(ctx, "of stock item") + ": '+unescape(actrowc.eq(1).children().eq(1)[0].innerHTML)+' \\n" + translateLabel(ctx, "is lesser than the specified  Qty") + ": '+tqty+'\\n" + translateLabel(ctx, "This transaction may not execute") + "!'); }\n"
                                + " var UnitPriceA=filter($(actrowc[5]).children().eq(0).val());"
                                + " var PDiscount=0;"
                                + "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && " + ctx.hasAccessId(42) + "){\n"
                                + "  PDiscount=$(actrowc[6]).children().eq(0).val();"
                                + " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ," + (ctx.autoPriceDecimalPlaces) + ");"
                                + " else PDiscount=todecimal(filter(PDiscount)," + (ctx.autoPriceDecimalPlaces) + ");"
                                + "}"
                                + "if(PDiscount>UnitPriceA) {PDiscount=0; $(actrowc[6]).children().eq(0).val('');}"//prevent Disc > Unit Price
                                + "var pricecalc=UnitPriceA-PDiscount;"
                                + "actrowc[7].innerHTML=pricecalc+'';\n"//UnitPrice
                                + "actrowc[8].innerHTML= getcomboattr($$('" + form_rand + "CurrencyID'),'valuesymbol')+' '+format( tqty*pricecalc) ;//Total\n"
                                + "\tpU.ps." + form_rand + ".calcTotal_Vat(true);\n"
                                + "}\n"
                                + "pU.ps." + form_rand + ".showItemSelector=function(td)\n"
                                + "{\n"
                                + "pU.ps." + form_rand + ".activerow=$(td).parent();"
                                + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();"
                                + "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                                + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();"
                                + "};\n"
                                + "  pU.ps." + form_rand + ".focusneeder=function(){"
                                + "  if(!pU.AppClientMobile && $$('" + form_rand + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + form_rand + "SearchStockID').focus();\n"
                                + "};\n"
                                + "  pU.ps." + form_rand + ".focusneeder2=function(){"
                                + " pU.ps." + form_rand + ".focusneeder();\n"
                                + "};\n"
                                + "    window.onfocus = function () { \n"
                                + "    if(pU.ps." + (form_rand) + ")   pU.ps." + (form_rand) + ".focusneeder();\n"
                                + "      };\n"
                                + " pU.ps." + form_rand + ".selectsearchstockid=function(ele,qty)"
                                + "{\n"
                                + "if(qty.value=='') {alert('Enter a quantity');$('#" + form_rand + "Qtyf').focus();return false;}"
                                + "var dat=filterAlphaNumeric($(ele).val());\n"
                                + "dat=dat.toUpperCase();"
                                + "var exists=$(\"tr[ssid='R_1_\"+dat+\"']\",$('#" + form_rand + "SalesItems'));"
                                + "if(exists.length==0) "
                                + "exists=$(\"tr[barcode='R_1_\"+dat+\"']\",$('#" + form_rand + "SalesItems'));"
                                + "if(exists.length==0) "
                                + "exists=$(\"tr.bc_\"+dat,$('#" + form_rand + "SalesItems'));"
                                + "if(exists.length>0) "
                                + "{"
                                + "  var qtyedito=exists.eq(0).children('td').eq(4).children().eq(0);"
                                + "    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );"
                                + " qtyedito.blur();"
                                + "} "
                                + "else{"
                                + "pU.ps." + form_rand + ".activerow.children('td').eq(4).children().eq(0).val(qty.value);"
                                + "  var item=$('.invoiceitempoptable tr.R_1_'+dat);"
                                + "if(item.length>0) "
                                + "{"
                                + "pU.ps." + form_rand + ".updatecart(null,item);"
                                + "} "
                                + "else{"
                                + "var itemrow=pU.ps." + form_rand + ".activerow;"
                                + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + translateLabel(ctx, "Loading") + "...\");"
                                + "itemrow.children('td').eq(10).text(dat);\n"
                                + "itemrow.children('td').eq(12).text('1');\n"
                                + "$.ajax({"
                                + "    type: 'GET',"
                                + "    cache:false,"
                                + "   dataType :'xml',"
                                + "     url: 'InvoiceSalesItemsPopJS.jsp?rpMode=2&Ctype=" + (ctx.getRenderType()) + "&SOSWUnits=1&BarcodeStockID='+dat,"
                                + "     success: function(data, textStatus)"
                                + "{"
                                + " var Result = data.getElementsByTagName('Result').item(0);"
                                + "if(Result==null){ "
                                + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + translateLabel(ctx, "No record found for Barcode  or StockID") + ": \"+dat);"
                                + "return;"
                                + "}"
                                + "itemrow.attr('ssid','R_1_'+Result.getAttribute('ID'));\n"
                                + "itemrow.attr('barcode','R_1_'+Result.getAttribute('Barcode'));\n"
                                + "var actrowc=itemrow.children('td');\n"
                                + "$(actrowc[4]).children().eq(1).text(Result.getAttribute('Measure'));"
                                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                                + "var tqty=$(actrowc[4]).children().eq(0).val();"
                                + " actrowc.eq(1).children().eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                                + " actrowc[3].innerHTML=Result.getAttribute('WareHouse');//WareHouse\n"
                                + " $(actrowc[5]).children().eq(0).val(getcomboattr($$('" + form_rand + "CurrencyID'),'valuesymbol')+' '+format(filter(Result.getAttribute('SellingPrice'))/getcomboattr($$('" + form_rand + "CurrencyID'),'togcrate')));//UnitPrice\n"
                                + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                                + "actrowc[7].innerHTML=$(actrowc[5]).children().eq(0).val();\n"
                                + "actrowc[8].innerHTML= getcomboattr($$('" + form_rand + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter(Result.getAttribute('SellingPrice'))/getcomboattr($$('" + form_rand + "CurrencyID'),'togcrate')) ;//Total\n"
                                + " actrowc[10].innerHTML=Result.getAttribute('ID');//Service/StockID\n"
                                + " actrowc[11].innerHTML=Result.getAttribute('SellingPrice');//BaseUnitPrice\n"
                                + "actrowc[12].innerHTML='1';//Type\n"
                                + " actrowc[15].innerHTML=Result.getAttribute('SellingPrice');//reatil price\n"
                                + " actrowc[16].innerHTML=Result.getAttribute('PSID');//PSID\n"
                                + " actrowc[17].innerHTML=Result.getAttribute('SDiscount');//Whole sale price Discount rates\n"
                                + " actrowc[18].innerHTML=Result.getAttribute('Taxable');//Taxable\n"
                                + "actrowc[13].innerHTML=Result.getAttribute('UnitsInStock');//UnistInStock\n"
                                + "$(actrowc[4]).children().eq(0).blur();\n"
                                + "},"
                                + "     error: function (XMLHttpreq, textStatus) {"
                                + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + translateLabel(ctx, "Barcode or StockID") + ": \"+dat+\" " + translateLabel(ctx, "Failed") + ":\"+textStatus);"
                                + "  }"
                                + "   });"
                                + "pU.ps." + form_rand + ".addcartrow(false);"
                                + "} "
                                + "} "
                                + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                                + "ele.value='';\n"
                                + "ele.focus();\n"
                                + "}\n"
                                + " pU.ps." + form_rand + ".updatecart=function(active_element,tr_)\n"
                                + "{\n"
                                + "var tr=$(tr_);"
                                + "\t//update object\n"
                                + "pU.ps." + form_rand + ".activerow.attr('ssid',tr.attr('sid'));\n"
                                + "pU.ps." + form_rand + ".activerow.attr('barcode',tr.attr('barcode'));\n"
                                + " var actrowc=pU.ps." + form_rand + ".activerow.children('td');\n"
                                + " var datarowc=tr.children('td');\n"
                                + "var type=datarowc.eq(2).attr('type')*1;"
                                + "$(actrowc[4]).children().eq(1).text(datarowc[7].innerHTML);        "
                                + "if(type==1) {var aqty=datarowc[4].innerHTML*1; if(aqty>0 && aqty<1)$(actrowc[4]).children().eq(0).val(aqty);}//fractions\n"
                                + "else { var cur=actrowc.eq(4).children().eq(0).val(); if(cur=='')actrowc.eq(4).children().eq(0).val('1');}"
                                + "var tqty=$(actrowc[4]).children().eq(0).val();"
                                + " if(type==1 && tqty > (filter(datarowc[4].innerHTML))  && pU.ps." + form_rand + ".isinvoice==true && UserPreferences['InvoicedItemsAutoSupplied']=='1'){ alert('UnitsInStock: '+(filter(datarowc[4].innerHTML))+' of Stock Item: '+unescape(datarowc[0].innerHTML)+' \\nis lesser than the specified  Qty: '+tqty+'\\n This transaction may not execute!'); return; }\n"
                                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                                + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n"
                                + " actrowc[3].innerHTML=datarowc[5].innerHTML;//WareHouse\n"
                                + " $(actrowc[5]).children().eq(0).val(getcomboattr($$('" + form_rand + "CurrencyID'),'valuesymbol')+' '+format(filter(datarowc[1].innerHTML)/getcomboattr($$('" + form_rand + "CurrencyID'),'togcrate')));//UnitPrice\n"
                                + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                                + "actrowc[7].innerHTML=actrowc.eq(5).children().eq(0).val();\n"
                                + "actrowc[8].innerHTML= getcomboattr($$('" + form_rand + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter(datarowc[1].innerHTML)/getcomboattr($$('" + form_rand + "CurrencyID'),'togcrate')) ;//Total\n"
                                + " actrowc[10].innerHTML=datarowc[3].innerHTML;//Service/StockID\n"
                                + " actrowc[11].innerHTML=datarowc[1].innerHTML;//BaseUnitPrice\n"
                                + "actrowc[12].innerHTML=type;//Type\n"
                                + " actrowc[15].innerHTML=datarowc[1].innerHTML;//reatil price\n"
                                + " actrowc[16].innerHTML=datarowc[9].innerHTML;//PSID\n"
                                + " actrowc[17].innerHTML=datarowc[8].innerHTML;//Whole sale price Discount rates\n"
                                + " actrowc[18].innerHTML=datarowc[6].innerHTML;//Taxable\n"
                                + "if(type==1) actrowc[13].innerHTML=datarowc[4].innerHTML;//UnistInStock\n"
                                + " pU.ps." + form_rand + ".editQtyPrice(actrowc.eq(4).children().eq(0)[0],true);\n"
                                + "actrowc=datarowc=null;\n"
                                + "}\n"
                                //add an empty row to provide a place to click
                                + " pU.ps." + form_rand + ".addcartrow=function(fromblur)\n"
                                + "{\n"
                                + "\tvar len= $(\"#" + form_rand + "SalesItems\").find(\"tr\").length;\n"
                                + "var textval='1';\n"
                                + "if(len>1) try{textval= $(\"#" + form_rand + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n"
                                + "if( textval!=''){"
                                + "\t\n"
                                + " var rowlen=0;"
                                + " try{rowlen=1*$(\"#" + form_rand + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(14).text();}catch(exception){}\n"
                                + "  rowlen+=1;"
                                + "\t\n"
                                + "\t//construct object\n"
                                + " var cartitemid='" + form_rand + "item_'+rowlen;"
                                + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                                + " cartitem +='<td class=\"link \" onclick=\"pU.ps." + form_rand + ".showItemSelector(this)\">"
                                + "<input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + form_rand + ".updatecart\"/>"
                                + "<span>" + translateLabel(ctx, "Click to select an item") + "</span></td>';//Description\n"
                                + " cartitem +='<td class=\" \"  style=\"" + ((ctx.getSettingInt("AllowAddNotesToInvoiceItems") == 1) ? "" : "display:none") + "\" ><input class=\"inlineeditor\" maxlength=\"50\" /></td>';//Notes\n"
                                + " cartitem +='<td class=\" \" ></td>';//WareHouse\n"
                                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\"\" " + changeEventAttr + "=\"pU.ps." + form_rand + ".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span></span></td>';//Qty\n"
                                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor\"  " + pricesdisable + " " + changeEventAttr + "=\"pU.ps." + form_rand + ".editQtyPrice(this,false)\" /></td>';//UnitPriceA\n"
                                + " cartitem +='<td style=\"" + otherstyle + "\" ><input " + ((ctx.getSettingInt("DirectDiscountEntryAllowed") == 0) ? "readonly" : "") + " class=\"inlineeditor2\"  " + changeEventAttr + "=\"pU.ps." + form_rand + ".editQtyPrice(this,false)\" /></td>';"
                                + " cartitem +='<td style=\"" + otherstyle + "\" ></td>';"
                                + " cartitem +='<td></td>';//Total\n"
                                + " cartitem +='<td><a  onclick=\"pU.ps." + form_rand + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                                + " cartitem +='<td class=\"hide\"></td>';//Service/StockID\n"
                                + " cartitem +='<td class=\"hide\"></td>';//BaseUnitPrice\n"
                                + " cartitem +='<td class=\"hide\">0</td>';//Type\n"
                                + " cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n"
                                + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                        );
                    }
                    // addcartrow appends a blank row only when the last row already holds an item,
                    // so exactly one empty row stays at the bottom. Its id number is the last
                    // row's cell 14 counter plus 1, so ids stay unique after deletions even when
                    // S/N numbers are reused.
                    appendString(b, " cartitem +='<td class=\"hide\"></td>';//Retail Sale Price\n"
                            + " cartitem +='<td class=\"hide\"></td>';//PSID\n"
                            + " cartitem +='<td class=\"hide\"></td>';//Whole sale price switch rate\n"
                    );
                    // calcTotal_Vat mirrors the server. It sums cell 8, charges VAT only on rows
                    // whose cell 18 is 1, hides the overall discount when any row has its own, and
                    // resets a discount above the total to 0. ToPay is Total minus discount when
                    // inclusive, or Total plus Vat minus discount. For walk-ins it copies ToPay
                    // into Paid, matching the server's full-payment rule.
                    appendString(b, " cartitem +='<td class=\"hide\"></td>';//Taxable\n"
                            + " cartitem +='</tr>';\t\n"
                            + "\t//inject into table object\n"
                            + "\t$(\"#" + form_rand + "SalesItems\")" + ".append(cartitem);\n"
                            + "cartitem=null;  \n"
                            + " }\n"
                            + "\tpU.ps." + form_rand + ".sortcartitem();\n"
                            + "       pU.ps." + form_rand + ".focusneeder();\n"
                            + "}\n"
                            + " pU.ps." + form_rand + ".calcTotal_Vat=function(fromblur)\n"
                            + "{\n"
                            + "\tvar obj= $(\"#" + form_rand + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;"
                            + " var Amount=0;\n"
                            + "  var AmountV=0;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + "\t\tAmount+=(1*filter($(obj[i]).children()[8].innerHTML));\n"
                            + "\tif(1*filter($(obj[i]).children()[18].innerHTML)==1)\t"
                            + "             AmountV+=(1*filter($(obj[i]).children()[8].innerHTML));\n"
                            + "\t}\n"
                            + "  $$('" + form_rand + "Total').value=Amount;\n"
                            + "\t$$('" + form_rand + "Vat').value=todecimal( (pU.ps." + form_rand + ".VatRate/100)*AmountV ,2);\n"
                            + "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && " + ctx.hasAccessId(42) + "){\n"
                            + "var itemspecificdiscount=false;"
                            + "for(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "{\n"
                            + "if(1*filter($(obj[i]).children().eq(6).children().eq(0).val())!=0) {itemspecificdiscount=true;break;}\n"
                            + "}\n"
                            + "if(itemspecificdiscount)"
                            + "{"
                            + "$$('" + form_rand + "DiscountPercent').value=''; \n"
                            + "$$('" + form_rand + "Discount').value=''; \n"
                            + "$('#" + form_rand + "DiscountControlDiv').addClass('hide');"
                            + "}"
                            + "else{"
                            + "$('#" + form_rand + "DiscountControlDiv').removeClass('hide');"
                            + "}"
                            + " var discountpercent=$$$('" + form_rand + "DiscountPercent');\n"
                            + " if(discountpercent!=''){$$('" + form_rand + "Discount').value=todecimal((discountpercent*1/100)*Amount ," + (ctx.autoPriceDecimalPlaces) + ");}"
                            + "        \n"
                            + " if(filter($$('" + form_rand + "Discount').value)>Amount) $$('" + form_rand + "Discount').value=0;\n"
                            + "}\n"
                            + "  if(pU.ps." + form_rand + ".VatInclusive==1) \n"
                            + "  {\n"
                            + "  $$('" + form_rand + "ToPay').value=$$$('" + form_rand + "Total')-1*(filter($$('" + form_rand + "Discount').value));\n"
                            + "  }\n"
                            + "  else\n"
                            + "  {\n"
                            + "\t$$('" + form_rand + "ToPay').value= 1*$$('" + form_rand + "Total').value"
                            + "+ $$('" + form_rand + "Vat').value*1"
                            + " -1*(filter($$('" + form_rand + "Discount').value)) ;\n"
                            + "  }\n"
                            + "$$('" + form_rand + "Total').value=format($$$('" + form_rand + "Total'));"
                            + "$$('" + form_rand + "Vat').value=format($$$('" + form_rand + "Vat'));"
                            + "$$('" + form_rand + "ToPay').value=format($$$('" + form_rand + "ToPay'));"
                            + "       if( pU.ps." + form_rand + ".iswalking && $$('" + form_rand + "Paid')){ $$('" + form_rand + "Paid').value=$$$('" + form_rand + "ToPay');}"
                            + "  if(pU.ps." + form_rand + ".VatInclusive==1) \n"
                            + "  {\n"
                            + " $$('" + form_rand + "TheTotal').value= filter($$$('" + form_rand + "Total'))-filter($$$('" + form_rand + "Vat'));\n"
                            + "  }\n"
                            + "  else\n"
                            + "  {\n"
                            + " $$('" + form_rand + "TheTotal').value= filter($$$('" + form_rand + "Total'));\n"
                            + "  }\n"
                            + "pU.ps." + form_rand + ".addcartrow(fromblur);"
                            + "}\n"
                            //delete cart item
                            + "pU.ps." + form_rand + ".deletecartitem=function(ind)\n"
                            + "{\n"
                            + "\t//delete item from table \n"
                            + "\t$(\"#" + form_rand + "item_\"+ind).remove();\n"
                            + "\t\n"
                            + "\tpU.ps." + form_rand + ".calcTotal_Vat();\n"
                            + "\treturn false;\n"
                            + "}\n"
                            + " pU.ps." + form_rand + ".resetform=function()\n"
                            + "{\n"
                            + "\t$(\" .item\",$(\"#" + form_rand + "SalesItems\")).remove();\n"
                            + "\t$$('" + form_rand + "Total').value=\"\";\n"
                            + "\t$$('" + form_rand + "Vat').value=\"\";\n"
                            + "\t$$('" + form_rand + "ToPay').value=\"\";\n"
                            + "      $$('" + form_rand + "Paid').value=\"0\";\n"
                            + "      $$('" + form_rand + "Discount').value=\"\";\n"
                            + "      $$('" + form_rand + "DiscountPercent').value=\"\";\n"
                            + "     if($$('" + form_rand + "PaidCASH')) $$('" + form_rand + "PaidCASH').value=\"0\";\n"
                            + "     if($$('" + form_rand + "PaidBANK')) $$('" + form_rand + "PaidBANK').value=\"0\";\n"
                            + "   if($$('" + form_rand + "Supplied'))   $$('" + form_rand + "Supplied').value='1';\n"
                            + "pU.ps." + form_rand + ".addcartrow();"
                            + "}\n"
                            + "  pU.ps." + form_rand + ".togglewarehouse=function(wid){"
                            + "   if($$('SaleItemPopWareHouseID'))   $$('SaleItemPopWareHouseID').value=wid;\n"
                            + "pU.ajaxAform($('#invoiceitempop_form'),'','');"
                            + "};\n"
                            + " pU.ps." + form_rand + ".sortcartitem=function()\n"
                            + "{\n"
                            + "//get number of children in SaleItems\n"
                            + "\tvar obj= $(\"#" + form_rand + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header"
                            + " it self\n"
                            + "\t{\n"
                            + "\t\tobj.eq(i).children()[0].innerHTML=(i);\n"
                            + "\t}\n"
                            + "pU.ps." + form_rand + ".activerow=obj.eq(len-1);"
                            + "};\n"
                            + "pU.ps." + form_rand + ".addcartrow();\n"
                            + "\t\t\t\t  </script>"
                            + " \n");
                    break;
                }
            }

            // Every mode ends here, including modes 1 to 3 with an empty b. The page title joins
            // the translated Edit with the invoice label.
            renderResponse(request, response, db, ctx, translateLabel(ctx, "Edit") + " " + translateLabel(ctx, ctx.getInvoiceLabel()), b, addmode, false);
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, leaves processRequest exactly as it was thrown,
            // without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceEdit";
    }

    //rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
