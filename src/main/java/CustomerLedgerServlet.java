/*
 * Serves a customer's ledger (statement of account) and a form for requesting it. processRequest
 * picks the output from the rpMode parameter: 0 or any unlisted value builds the search form, 1 to
 * 3 produce the ledger, and 4 or 5 produce nothing. For modes 1 to 3 it passes the customer and
 * date range to writeLedgerTable, which combines invoices, receipts, journals and payment vouchers
 * in one query and writes an HTML table (1), XML (2) or JSON (3) into a shared StringBuilder. In
 * mode 1 that markup can also be wrapped in a styled page and emailed to the customer.
 * writeCustomerSummary totals the same sources into a single per-customer row, and every path ends
 * in renderResponse with whatever the builder holds.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both the bare path and the .jsp-style path map to this servlet, so links that use either form
 * reach the same handler.
 */
@WebServlet(name = "Cust_Ledger", urlPatterns = {"/Cust_Ledger", "/Cust_Ledger.jsp"  })
public class CustomerLedgerServlet extends BankedCashServlet {

    // The page is rendered before the module check. With its flag set to true, the check is
    // expected to stop or redirect an unauthorised user, because the result is not tested here.
    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database_, UserContext userContext_) {
        renderPage(request, response, userContext_, database_);
        hasModuleAccess(request, userContext_, database_, "5", true);


        String pagename = getScriptName(request);
        StringBuilder sB = new StringBuilder();
        String customerId = "";

        // rpMode drives everything below, and writeLedgerTable receives the same value. 1 means an
        // HTML table, 2 an XML fragment and 3 JSON; 0 or any other value falls through to the
        // search form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // A blank customer aborts the request with an exception whose message uses the
                // configurable customer label, so nothing is rendered for modes 1 to 3.
                customerId = getSanitizedParam(request, "CustomerID");
                if (isBlank(customerId)) {
                    throw new Exception(userContext_.getCustomerLabel() + " not specified");
                }
                String startdate = "";
                String stopdate = "";

                // Both dates come from request filters. writeLedgerTable appends " 23:59:59" to
                // the stop date for invoices and receipts, so the whole stop day is covered for
                // those sources.
                startdate = getStartDateFilter(request, userContext_);
                stopdate = getStopDateFilter(request, userContext_);

                // The flag names read here must match the checkbox names rendered in the default
                // branch; otherwise the options on the form have no effect.
                boolean showinvoiceitems = getIntParam(request, "showinvoiceitems") == 1;
                // rto is false here, so an empty ledger still produces the table with only the
                // opening-balance row. A false result means the customer was not visible to this
                // user, and no mail is then attempted.
                if (writeLedgerTable(database_, userContext_, sB, rpMode, customerId, startdate, stopdate,  getIntParam(request, "showeachcurrency") == 1, showinvoiceitems, false)) {
                    // sB already holds the mode-1 table at this point, and the same markup is
                    // embedded in the email body unchanged.
                    if (getIntParam(request, "SendToMail") == 1) {
                        String toEmail = "";
                        // The email address comes from the customers row with the same ID.
                        // writeLedgerTable has already confirmed that this row exists and is
                        // visible, so next() is expected to land on it.
                        QueryResult rs = database_.query(" select `Email` from `customers`  where  `ID`='" + customerId + "'");
                        rs.next();
                        toEmail = rs.getString("Email");

                        int MailID = 0;
                        String mSubject = "Ledger/Statement of account between " + startdate + " and " + stopdate;
                        String mailheader = userContext_.getCustomerLabel() + " Ledger/Statement of Account";
                        // Every failure while building or sending the mail is caught and printed,
                        // so the on-screen ledger is still returned even if mailing fails.
                        try {
                            StringBuilder mwriter = new StringBuilder();

                            appendString(mwriter, "<style  type=\"text/css\" >");
                            // The stylesheet is inlined inside a style tag rather than linked, so
                            // the message carries its own formatting.
                            appendFileContent(mwriter, "res/css/mailinvoice.css", true);
                            appendString(mwriter, "</style>");

                            appendString(mwriter, "<h1 style=\"margin:0; padding:0;text-align:center;\" >" + userContext_.getCompanyName() + "</h1>");
                            if (isNotBlank(userContext_.getCompanySlogan())) {
                                appendString(mwriter, "<h3 style=\"margin:0; padding:0;text-align:center;\"><em>(" + userContext_.getCompanySlogan() + ")</em></h3> ");
                            }
                            appendString(mwriter, "<hr/> ");
                            appendString(mwriter, "<h2 style=\"margin:0; padding:0;text-align:left;\">" + mailheader + "</h2> ");
                            mwriter.append(sB);
                            // The footer is added only when the user context is loaded.
                            if (userContext_.isLoaded()) {
                                mwriter.append(getPoweredByFooter());
                            }
                            {

                                // Only in debug logging mode is a copy of the mail written to disk
                                // and its details printed. The file name joins the header with
                                // spaces removed, the customer ID and a random number from 0 to
                                // 1,000,000, so repeated sends for one customer rarely overwrite
                                // each other.
                                if( userContext_.debugLogging) {
                                String filepath = getRealPathOrSlash(getContext(), "tmp/") + "/" + mailheader.replace(" ", "") + "_" + customerId + "_" + Math.round(Math.random() * 1000000) + ".html";
                                writeTextFile(filepath, mwriter.toString());
                                System.out.println("EMAIl  background job: " + toEmail + "\nSubject:" + mSubject + "\n Filepath:" + filepath);
}
                            }
                            // MailID 0 and a null attachment are passed; the body is the full HTML
                            // string assembled above.
                            sendMail(database_, userContext_, MailID, toEmail, mSubject, mwriter.toString(), null, true);
                        } catch (Exception e) {
                            // The stack trace goes to standard output, and the method carries on
                            // to renderResponse.
                            e.printStackTrace(System.out);
                        }

                    }

                }
                break;
            // Modes 4 and 5 append nothing, so renderResponse receives an empty builder.
            case 4:
            case 5:
                break;
            case 0:
            default:

                // This branch builds the request form: a search box, a customer picker, option
                // checkboxes, a date range and the data target that receives the ledger.
                writeSearchBox(sB, userContext_, pagename);
                customerId = "";
                // An ID request parameter preselects a customer in the picker; otherwise the
                // picker starts empty.
                if (isNotNullString(getParamString(request, "ID"))) {
                    customerId = getParamString(request, "ID");
                }
                // The script passed in empties the element whose id is the page name plus
                // "datatarget", which is the target set up by writeChartDataTargets below.
                appendCustomerPicker(sB, userContext_, database_, pagename, true, true, " $('#" + pagename + "datatarget').empty();", customerId);

                // The per-currency option is offered only to multi-currency contexts, matching the
                // check writeLedgerTable makes before it adds currency columns.
                if (userContext_.isMultiCurrency()) {
                    renderCheckboxWithScript(sB, userContext_, "showeachcurrency", "1", "0", true, "Show each transacted currency column", null);
                }
                renderCheckboxWithScript(sB, userContext_, "showinvoiceitems", "1", "0", false, "Show " + userContext_.getInvoiceLabel() + " items inline", null);
                renderCheckboxWithScript(sB, userContext_, "SendToMail", "1", "0", false, "Send the ledger to the " + userContext_.getCustomerLabel() + " email", null);

                renderBlankDateRange(sB, userContext_);
                writeChartDataTargets(sB, userContext_, pagename, translateLabel(userContext_, "Get Ledger"));

                break;

        }
        // The title joins the customer label with the translated word "Ledger", for example
        // "Client's Ledger" when the label is "Client". rpMode is passed on, so the response layer
        // can tell the form apart from the data modes.
        renderResponse(request, response, database_, userContext_, userContext_.getCustomerLabel() + "'s " + translateLabel(userContext_, "Ledger"), sB, rpMode);
    }

    // Writes the ledger for one customer into sB in the format chosen by rpMode and returns true.
    // It returns false without writing the ledger if the customer is not found or not visible, or
    // if rto is set and there are no transactions. When rto is true, the mode-1 output is also
    // wrapped in an extra bordered div.
    public boolean writeLedgerTable(MySqlDatabase database_, UserContext userContext_, StringBuilder sB, int rpMode, String CustomerID, String StartDate, String StopDate, boolean showeachcurrency, boolean showinvoiceitems, boolean rto) {
        QueryResult r1 = null;
        String query = " select * from `customers`  where  `ID`='" + CustomerID + "'";
        // Users without access id 80 see only customers whose UserID is their own. Any other
        // customer falls to the else branch, which reports an error.
        if (!userContext_.hasAccessId(80)) {
            query += " and `UserID`=" + userContext_.getUserId();
        }
        r1 = database_.query(query);
        // r1 stays open until the end because the customer details panel and the JSON trailer read
        // its columns.
        if (r1.next()) {
            double balancebroughtforward = 0;
            String baalancebroughtforwardstr = "";
            Map<Integer, CurrencyTotals> oTotals = null ;
            // Five sources share one column layout. Invoices and type-0 journals and payment
            // vouchers are debits, while receipts and type-1 journals are credits. Debit and
            // Credit are converted with ToGCRate, DAmount keeps the amount in its own Currency,
            // and Balance is each row's stored CurrentBal. Rows are sorted by time and then by the
            // literal Type 1 to 5, so an invoice and a receipt with the same timestamp list the
            // invoice first.
            QueryResult rsLedger = database_.query(" select * from (  select `LTID`,`LTType`, 1 as `Type`, 'Sales_InvoicePrinter.jsp' as `Details`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`, concat('" + userContext_.getInvoiceLabel() + "', ' on: ',`DateTime`) as `Description`, `ID` as `RefNo`, (`Total`+`Vat`)*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` , (`Total`+`Vat`) as `DAmount`,0 as `IsCredit`,`Currency` "
                    + " from `invoice` where `CustomerID`= '" + CustomerID + "' and `DateLastEdited` BETWEEN '" + StartDate + "'  and '" + StopDate + " 23:59:59'"
                    + " Union "
                    + " select `LTID`,`LTType`, 2 as `Type`,  'Sales_ReceiptPrinter.jsp' as `Details`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`,if(`BankAccID` is Null or `BankAccID`=0,CONCAT('Payment Receipt (',`Purpose`,' on: ',`DateTime`,' )'),CONCAT('Reciept( on: ',`DateTime`,' Paid to Bank ',ifnull(`BankDate`,''),' : ',`Purpose`,')')) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` , `Amount` as `DAmount`,1 as `IsCredit`,`Currency`"
                    + " from `receipts` where `CustomerID`= '" + CustomerID + "' and `DateLastEdited` BETWEEN '" + StartDate + "'  and '" + StopDate + " 23:59:59'"
                    + " Union "
                    + " select `LTID`,`LTType`, 3 as `Type`,  'Sales_JournalPrinter.jsp' as `Details`,TIMESTAMP(concat(`DateTime`,' ',`DateTime_`)) as  `DateTime`, `DateTime` as `Date`, CONCAT('Credit " + userContext_.getFundNoteLabel() + ": on ',`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance`, `Amount` as `DAmount`,1 as `IsCredit`,`Currency` "
                    + " from `journals` where `Type`='1' and  `CustomerID`= '" + CustomerID + "' and `DateTime` BETWEEN '" + StartDate + "'  and '" + StopDate + "'"
                    + " Union "
                    + " select `LTID`,`LTType`, 4 as `Type`,  'Sales_JournalPrinter.jsp' as `Details`, TIMESTAMP(concat(`DateTime`,' ',`DateTime_`)) as `DateTime`, `DateTime` as `Date`,  CONCAT('Debit " + userContext_.getFundNoteLabel() + ": on ',`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance`, `Amount` as `DAmount`,0 as `IsCredit`,`Currency` "
                    + " from `journals` where `Type`='0' and  `CustomerID`= '" + CustomerID + "' and `DateTime` BETWEEN '" + StartDate + "'  and '" + StopDate + "'"
                    + " Union "
                    + " select `LTID`,`LTType`, 5 as `Type`,  'PVoucher_Printer.jsp' as `Details`, TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance`, `Amount` as `DAmount`,0 as `IsCredit`,`Currency` "
                    + " from `pvoucher` where `CustomerID`= '" + CustomerID + "' and `SupplierJournalID`=0 and `DateRegistered` BETWEEN '" + StartDate + "'  and '" + StopDate + "'"
                    + " ) as `Data` order by `Data`.`DateTime` ASC,`Data`.`Type` ASC"
            );
            int Counter = 0;
            int clr = 0;

            double totalDebit = 0;
            double totalCredit = 0;
            double balanceCarriedDown = balancebroughtforward;
            // The row count is read before any row is consumed. With rto set, an empty period
            // returns false before any markup is written, so the caller can leave the customer out
            // entirely.
            int nRows = rsLedger.getRowCount();
            if (rto && nRows <= 0) {
                return false;
            }

            // The header has Date, Description and Ref No first, then an optional debit/credit
            // pair per currency, then the base Debit, Credit and Balance columns. Every body and
            // footer row must emit cells in exactly this order.
            if (rpMode == 1) {
                if (rto) {
                    appendString(sB, "<div class=\"clearfix mb10 mt10 bordered\">");
                }
                appendString(sB, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                        + "<tr>"
                        + "<th st=\"3\">" + translateLabel(userContext_, "Date") + "</th>"
                        + "<th st=\"0\">" + translateLabel(userContext_, "Description") + "</th>"
                        + "<th st=\"0\">" + translateLabel(userContext_, "Ref No") + "</th>");
                // oTotals is created only on this path. The later reads of it sit behind the same
                // condition and mode 1, so the map exists whenever it is used.
                if (showeachcurrency && userContext_.isMultiCurrency()) {
                    oTotals =new HashMap<>();

                    for (Currency oC1 : userContext_.currencies) {
                        if (oC1.getId() == 0) {
                            continue;
                        }
                        appendString(sB, "<th st=\"2\" class='remove_c_ifempty'>" + oC1.getName() + " (Debit)</th>");
                        appendString(sB, "<th st=\"2\" class='remove_c_ifempty'>" + oC1.getName() + " (Credit)</th>");

                    }
                }
                appendString(sB, "<th st=\"2\">" + translateLabel(userContext_, "Debit") + "</th>"
                        + "<th st=\"2\">" + translateLabel(userContext_, "Credit") + "</th>"
                        + "<th st=\"2\">" + translateLabel(userContext_, "Balance") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
            }
            // Mode 2 opens a data element. Each transaction becomes a self-closing Result element,
            // and Totals closes the list.
            if (rpMode == 2) {
                appendString(sB, "<data>");
            }
            // The JSON header carries the context's base currency id and its HTML entity, and then
            // opens the records array. The opening-balance record and the commas before later
            // records complete it.
            if (rpMode == 3) {
                appendString(sB, "{\"status\":\"1\",\"Currency\":\"" + userContext_.getCurrencyId() + "\" "
                        + ",\"CurrencySymbol\":\"" + userContext_.getCurrencyHtmlEntity() + "\" "
                        + ",\"records\":[");
            }
            // The first row is only peeked at to find the opening balance. If it has no positive
            // LTID, the opening balance stays 0 and its label stays empty.
            if (rsLedger.next()) {
                if (rsLedger.getInt("LTID") > 0) {
                    int LTID = rsLedger.getInt("LTID");
                    int LTType = rsLedger.getInt("LTType");
                    String MyTable = "";
                    String MyDate = "DateTime";
                    // The switch maps LTType to the table and date column to read: 1 is invoice, 2
                    // is receipts, 3 is journals and 10 is pvoucher. Codes other than these four
                    // leave MyTable empty.
                    switch (LTType) {
                        case 1:
                            MyTable = "invoice";
                            MyDate = "DateLastEdited";
                            break;
                        case 2:
                            MyTable = "receipts";
                            MyDate = "DateLastEdited";
                            break;
                        case 3:
                            MyTable = "journals";
                            MyDate = "DateTime";
                            break;
                        case 10:
                            MyTable = "pvoucher";
                            MyDate = "DateRegistered";
                            break;
                    }
                    // The opening balance is the CurrentBal of the record that the first row's
                    // LTID points to, and its date feeds the label. For example, LTType 1 with
                    // LTID 17 reads invoice 17; a stored balance of 250 becomes the
                    // brought-forward amount.
                    QueryResult r12 = database_.query("select  `CurrentBal`,Date(`" + MyDate + "`) as `Date` from `" + MyTable + "` where `ID`=" + LTID + " and `CustomerID`= " + CustomerID);
                    r12.next();
                    balancebroughtforward = r12.getDouble("CurrentBal");
                    baalancebroughtforwardstr = "Balance Brought Forward from " + r12.getString("Date");
                    r12.close();
                    r12 = null;
                }
            }
            // The result set is rewound so that the main loop starts again at the first row, which
            // the peek above has already consumed.
            rsLedger.beforeFirst();

            String bclr = "";
            // Negative balances are shown red; zero and positive balances are shown green.
            // Transaction rows use the same rule below.
            if (balancebroughtforward < 0) {
                bclr = "red";
            } else {
                bclr = "green";
            }
            // The opening row leaves Date and Ref No empty, adds one empty pair per non-zero
            // currency so that it lines up with the header, and shows only the balance.
            if (rpMode == 1) {
                appendString(sB, "<tr>"
                        + "<td></td>"
                        + "<td>" + baalancebroughtforwardstr + "</td>"
                        + "\t          <td></td>");
                if (showeachcurrency && userContext_.isMultiCurrency()) {
                    for (Currency oC1 : userContext_.currencies) {
                        if (oC1.getId() == 0) {
                            continue;
                        }
                        appendString(sB, "<td/><td/>");
                    }
                }
                appendString(sB, "\t\t  <td class=\"red\"></td> \n"
                        + "<td class=\"green\"></td> \n"
                        + "<td class=\"" + bclr + "\">" + formatDoubleWithPrefix(balancebroughtforward, userContext_.getCurrencyHtmlEntity()) + "</td>   "
                        + "</tr>");
            }
            // The opening record uses SN 0 and empty transaction fields, so in both mode 2 and
            // mode 3 it is always the first entry.
            if (rpMode == 2) {
                appendString(sB, "<Result SN=\"" + Counter + "\" "
                        + "Details=\"\" \n"
                        + "Date=\"\" \n"
                        + "Description=\"" + baalancebroughtforwardstr + "\" "
                        + "RefNo=\"\" \n"
                        + "Debit=\"\" \n"
                        + "Credit=\"\"\n"
                        + "Balance=\"" + formatNumber(balancebroughtforward, 2) + "\" "
                        + "class=\"" + bclr + "\" "
                        + "/>\t");
            }
            // This first JSON record has no leading comma; every later record starts with one,
            // which keeps the array valid.
            if (rpMode == 3) {
                appendString(sB, "{\"SN\":\"" + Counter + "\" "
                        + ",\"Date\":\"\" \n"
                        + ",\"Description\":\"" + baalancebroughtforwardstr + "\" "
                        + ",\"RefNo\":\"\" \n"
                        + ",\"Debit\":\"\" \n"
                        + ",\"Credit\":\"\"\n"
                        + ",\"Balance\":\"" + formatNumber(balancebroughtforward, 2) + "\" "
                        + "}");
            }
            // Each row adds to the running totals, and the carried-down balance becomes the last
            // row's stored Balance instead of a sum. For example, with brought-forward 100, an
            // invoice of 50 and then a receipt of 30 stored as 150 and 120, the result is debit
            // 50, credit 30 and carried-down 120.
            while (rsLedger.next()) {
                if (clr == 1) {
                    clr = 0;
                } else {
                    clr = 1;
                }
                // Counter numbers transactions from 1, because SN 0 is taken by the opening row.
                // It does not count the opening row.
                Counter++;
                totalCredit += rsLedger.getDouble("Credit");
                totalDebit += rsLedger.getDouble("Debit");
                balanceCarriedDown = rsLedger.getDouble("Balance");
                String rclr = "";
                if (balanceCarriedDown < 0) {
                    rclr = "red";
                } else {
                    rclr = "green";
                }
                if (rpMode == 1) {
                    appendString(sB, "<tr>"
                            + "<td>" + rsLedger.getString("Date") + "</td>"
                            + "<td>" + escapeHtmlEntities(rsLedger.getString("Description")) + "");
                    // Invoice lines are listed under the description only when the option is on
                    // and the row is an invoice (Type 1). RefNo holds the invoice ID.
                    if (showinvoiceitems && rsLedger.getInt("Type") == 1) {
                        // Product lines are joined through stocks to products to get the name and
                        // unit; each line is written as "<br/>Name Note / quantity with unit".
                        QueryResult r2 = database_.query("select `products`.`Name`,`products`.`Measure`,`Note`,`Qty` from `productsitems`,`stocks` ,`products` where `InvoiceID`=" + rsLedger.getString("RefNo") + " and `productsitems`.`StockID` = `stocks`.`ID` and `stocks`.`PID` = `products`.`ID`");
                        while (r2.next()) {
                            appendString(sB, "<br/>" + r2.getString("Name") + " " + r2.getString("Note") + " / " + formatAmountUnit(r2.getDouble("Qty"), r2.getString("Measure")));

                        }
                        // Service lines have no unit, so an empty Measure is selected to reuse the
                        // same line format.
                        r2 = database_.query("select `services`.`Name`,'' as `Measure`,`Note`,`Qty` from `servicesitems`,`services` where `InvoiceID`=" + rsLedger.getString("RefNo") + " and `servicesitems`.`ServiceID` = `services`.`ID`");
                        while (r2.next()) {
                            appendString(sB, "<br/>" + r2.getString("Name") + " " + r2.getString("Note") + " / " + formatAmountUnit(r2.getDouble("Qty"), r2.getString("Measure")));

                        }

                    }
                    // Ref No is plain text when the context is initialized or the row has no
                    // printer page. Otherwise it is a link that opens the row's printer page with
                    // ?ID=<RefNo>&rto=1 in a popup.
                    appendString(sB, "</td>"
                            + "\t          <td>" + (userContext_.initialized || rsLedger.getString("Details").isEmpty() ? rsLedger.getString("RefNo") : "<a onclick=\"loadPrintPop('" + rsLedger.getString("Details") + "?ID=" + rsLedger.getString("RefNo") + "&rto=1','" + translateLabel(userContext_, "Transaction Details") + ":" + rsLedger.getString("RefNo") + "')\""
                                    + "title=\"" + translateLabel(userContext_, "View Transaction Details") + ": ID=" + rsLedger.getString("RefNo") + "\" "
                                    + " >"
                                    + rsLedger.getString("RefNo")
                                    + "</a>"
                            ) + "</td>");
                    // Within each currency pair only the transaction's own currency gets a value.
                    // For example, a receipt of 40 in currency 2 fills the credit cell of currency
                    // 2, shows the amount with that currency's entity, and leaves every other pair
                    // empty.
                    if (showeachcurrency && userContext_.isMultiCurrency()) {
                        for (Currency oC1 : userContext_.currencies) {
                            if (oC1.getId() == 0) {
                                continue;
                            }
                            if (rsLedger.getInt("Currency") == oC1.getId()) {

                                appendString(sB, "<td class=\"red\">" + (rsLedger.getInt("IsCredit") == 0 ? formatDoubleWithPrefix(rsLedger.getDouble("DAmount"), userContext_.getCurrencyEntityById(rsLedger.getInt("Currency"))) : "") + "</td>"
                                        + "<td class=\"green\">" + (rsLedger.getInt("IsCredit") == 1 ? formatDoubleWithPrefix(rsLedger.getDouble("DAmount"), userContext_.getCurrencyEntityById(rsLedger.getInt("Currency"))) : "") + "</td>");

                                 // Totals are kept per currency id and created on first use. Slot
                                 // 1 holds debits and slot 2 holds credits, following IsCredit.
                                 CurrencyTotals oTot = oTotals.get(rsLedger.getInt("Currency"));
                                 if( oTot==null){
                                   oTot = new CurrencyTotals(rsLedger.getInt("Currency"));
                                   oTotals.put(rsLedger.getInt("Currency"), oTot);
                                 }
                                 if( rsLedger.getInt("IsCredit")==0 ){
                                  oTot.add(1,rsLedger.getDouble("DAmount"));
                                 }else{
                                   oTot.add(2,rsLedger.getDouble("DAmount"));
                                 }

                            } else {
                                appendString(sB, "<td/><td/>");
                            }

                        }
                    }
                    // The base columns always show the converted Debit and Credit, even when one
                    // of them is zero for this row.
                    appendString(sB, "\t\t  <td class=\"red\">" + formatDoubleWithPrefix(rsLedger.getDouble("Debit"), userContext_.getCurrencyHtmlEntity()) + "</td> \n"
                            + "<td class=\"green\">" + formatDoubleWithPrefix(rsLedger.getDouble("Credit"), userContext_.getCurrencyHtmlEntity()) + "</td> \n"
                            + "<td class=\"" + rclr + "\">" + formatDoubleWithPrefix(rsLedger.getDouble("Balance"), userContext_.getCurrencyHtmlEntity()) + "</td>   "
                            + "</tr>");
                }
                if (rpMode == 2) {
                    appendString(sB, "<Result SN=\"" + Counter + "\" "
                            + "Details=\"" + rsLedger.getString("Details") + "\" "
                            + "Date=\"" + rsLedger.getString("Date") + "\" "
                            + "Description=\"" + escapeHtmlEntities(rsLedger.getString("Description")) + "\" "
                            + "RefNo=\"" + rsLedger.getString("RefNo") + "\" "
                            + "Debit=\"" + formatNumber(rsLedger.getDouble("Debit"), 2) + "\" "
                            + "Credit=\"" + formatNumber(rsLedger.getDouble("Credit"), 2) + "\" "
                            + "Balance=\"" + formatNumber(rsLedger.getDouble("Balance"), 2) + "\" "
                            + "class=\"" + rclr + "\" "
                            + "/>\t");
                }
                if (rpMode == 3) {
                    // Mode 3 escapes the description as a JS string, while mode 2 escapes it as
                    // HTML for the attribute.
                    appendString(sB, ",{\"SN\":\"" + Counter + "\" "
                            + ",\"Date\":\"" + rsLedger.getString("Date") + "\" "
                            + ",\"Description\":\"" + escapeJsString(rsLedger.getString("Description")) + "\" "
                            + ",\"RefNo\":\"" + rsLedger.getString("RefNo") + "\" "
                            + ",\"Debit\":\"" + formatNumber(rsLedger.getDouble("Debit"), 2) + "\" "
                            + ",\"Credit\":\"" + formatNumber(rsLedger.getDouble("Credit"), 2) + "\" "
                            + ",\"Balance\":\"" + formatNumber(rsLedger.getDouble("Balance"), 2) + "\" "
                            + "}");
                }

            }
            if (rpMode == 1) {
                appendString(sB, "</tbody>");
                // The footer appears only with the per-currency columns. It has three blank cells,
                // then a pair per currency, then the base totals and a blank cell under Balance.
                if (showeachcurrency && userContext_.isMultiCurrency()) {
                    appendString(sB, "<tfoot>"
                            + "<tr>"
                    );
                    appendString(sB, "<th/><th/><th/>");
                    for (Currency oC1 : userContext_.currencies) {
                        if (oC1.getId() == 0) {
                            continue;
                        }
                       // A currency with no transactions gets a fresh zero total just for display;
                       // it is not added to the map.
                       CurrencyTotals oTot = oTotals.get(oC1.getId());
                       if( oTot==null){
                                   oTot = new CurrencyTotals(oC1.getId());
                       }
                        appendString(sB, "<th class=\"red\">" + formatDoubleWithPrefix(oTot.getTotal(1), userContext_.getCurrencyEntityById(oC1.getId())) + "</th>");
                        appendString(sB, "<th class=\"green\">" + formatDoubleWithPrefix(oTot.getTotal(2), userContext_.getCurrencyEntityById(oC1.getId())) + "</th>");
                    }
                    appendString(sB, "<th class=\"red\">" + formatDoubleWithPrefix(totalDebit, userContext_.getCurrencyHtmlEntity()) + "</th>"
                            + "<th class=\"green\">" + formatDoubleWithPrefix(totalCredit, userContext_.getCurrencyHtmlEntity()) + "</th>"
                            + "<th/>"
                            + "</tr>"
                            + "</tfoot>"
                    );
                }

                appendString(sB, "</table></div>");
                // The customer panel reads from r1. The summary panel shows the range, the
                // brought-forward amount (only when it is non-zero), the transaction count without
                // the opening row, both totals and the carried-down balance.
                appendString(sB, "<div class=\"col-sm-6\" >          <table class=\"table table-condensed table-striped table-hover\" >"
                        + "<tr>"
                        + "<td>" + translateLabel(userContext_, userContext_.getCustomerLabel()) + "-ID" + ":</td>"
                        + "<td>" + r1.getString("ID") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(userContext_, userContext_.getContactNameLabel()) + " :</td>"
                        + "<td>" + escapeHtmlEntities(asNonNull(r1.getString("Title"))) + " " + escapeHtmlEntities(r1.getString("FirstName")) + " " + escapeHtmlEntities(r1.getString("LastName")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(userContext_, userContext_.getCompanyNameLabel()) + ":</td>"
                        + "<td>" + escapeHtmlEntities(r1.getString("CompanyName")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(userContext_, "Address") + ":</td>"
                        + "<td>" + escapeHtmlEntities(r1.getString("Address")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(userContext_, "Mobile Number") + ": </td>"
                        + "<td>" + escapeHtmlEntities(r1.getString("MobileNumber")) + "</td>"
                        + "</tr>"
                        + "</table>"
                        + "</div>"
                        + "<div class=\"col-sm-6\" >"
                        + "          <table class=\"table table-condensed table-striped table-hover\" >"
                        + "<tr>"
                        + "<td    >" + translateLabel(userContext_, "Duration of time") + ":</td>"
                        + "<td class=\"bold\" >" + StartDate + "  TO  " + StopDate + "</td>"
                        + "</tr>"
                        + ((balancebroughtforward != 0) ? "             <tr><td>" + translateLabel(userContext_, "Balance Brought Forward") + ":</td>"
                                + "<td class=\"bold\" >" + formatDoubleWithPrefix(balancebroughtforward, userContext_.getCurrencyHtmlEntity()) + "</td>"
                                + "</tr>" : "")
                        + "<tr>"
                        + "<td    >" + translateLabel(userContext_, "Total Transactions") + ":</td>"
                        + "<td class=\"bold\" >" + formatDouble(Counter) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(userContext_, "Total Debit") + ":</td>"
                        + "<td class=\"bold\" >" + formatDoubleWithPrefix(totalDebit, userContext_.getCurrencyHtmlEntity()) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(userContext_, "Total Credit") + ":</td>"
                        + "<td class=\"bold\" >" + formatDoubleWithPrefix(totalCredit, userContext_.getCurrencyHtmlEntity()) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(userContext_, "Balance Carried Down") + ":</td>"
                        + "<td class=\"bold\" >" + formatDoubleWithPrefix(balanceCarriedDown, userContext_.getCurrencyHtmlEntity()) + "</td>"
                        + "</tr>"
                        + "</table>"
                        + "</div>");

                // This closes the bordered wrapper that was opened only when rto is set.
                if (rto) {
                    appendString(sB, "</div>");
                }

            }

            // Totals repeats the summary as attributes and closes the data element, so the XML has
            // a single root.
            if (rpMode == 2) {
                appendString(sB, "<Totals \n "
                        + "\t\tbaalancebroughtforward=\"" + formatNumber(balancebroughtforward, 2) + "\" "
                        + " \t\tTotalTransactions=\"" + formatDouble(Counter) + "\" "
                        + "      TotalDebit=\"" + formatNumber(totalDebit, 2) + "\" "
                        + "      TotalCredit=\"" + formatNumber(totalCredit, 2) + "\" "
                        + "      BalanceC_O=\"" + formatNumber(balanceCarriedDown, 2) + "\" "
                        + " />"
                        + "</data>"
                );
            }
            // recordcount is Counter + 1 so that it includes the opening record. For example, 3
            // transactions give 4 records and "4".
            if (rpMode == 3) {
                appendString(sB, "],"
                        + "\"recordcount\":\"" + formatDouble(Counter + 1) + "\" "
                        + ",\"startdate\":\"" + StartDate + "\" "
                        + ",\"stopdate\":\"" + StopDate + "\" "
                        + ",\"baalancebroughtforward\":\"" + formatNumber(balancebroughtforward, 2) + "\" "
                        + ",\"totaldebit\":\"" + formatNumber(totalDebit, 2) + "\" "
                        + ",\"totalcredit\":\"" + formatNumber(totalCredit, 2) + "\" "
                        + ",\"balancec_d\":\"" + formatNumber(balanceCarriedDown, 2) + "\" "
                        + ",\"customerid\":\"" + r1.getString("ID") + "\" "
                        + ",\"customername\":\"" + escapeJsString(asNonNull(r1.getString("Title")) + " " + r1.getString("FirstName") + " " + r1.getString("LastName")) + "\" "
                        + ",\"companyname\":\"" + escapeJsString(r1.getString("CompanyName")) + "\" "
                        + "}");
            }

            // The result sets are closed only on the success path.
            rsLedger.close();
            r1.close();
            r1 = null;
            return true;

        } else {
            // The error is put on the context and written through appendReply, so the caller gets
            // a message in sB as well as the false return.
            userContext_.setError("You are not allowed to view info for the specified record");

            appendReply(sB, userContext_, null);
            return false;
        }
    }


    // Writes one summary row for a customer over the date range: opening balance, invoice total,
    // receipt total, credit and debit journal totals, and closing balance. Only the row is
    // written, with no table or data wrapper, and the customer is not checked against the current
    // user here.
    public void writeCustomerSummary(MySqlDatabase database_, UserContext userContext_, StringBuilder sB, int rpMode, String CustomerID, String Name, String StartDate, String StopDate) {
        QueryResult r1 = null;
        userContext_.getCurrencyId();


        double balancebroughtforward = 0;
        String baalancebroughtforwardstr = "";


              // This union has the same sources, filters and ordering as the ledger query but
              // leaves out the printer-page and currency columns, so the totals here are always in
              // converted amounts.
              r1 = database_.query(" select * from (  select `LTID`,`LTType`, 1 as `Type`,  `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`, concat('" + userContext_.getInvoiceLabel() + "', ' on: ',`DateTime`) as `Description`, `ID` as `RefNo`, (`Total`+`Vat`)*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                    + " from `invoice` where `CustomerID`= '" + CustomerID + "' and `DateLastEdited` BETWEEN '" + StartDate + "'  and '" + StopDate + " 23:59:59'"
                    + " Union "
                    + " select `LTID`,`LTType`, 2 as `Type`,  `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`,if(`BankAccID` is Null or `BankAccID`=0,CONCAT('Payment Receipt (',`Purpose`,' on: ',`DateTime`,' )'),CONCAT('Reciept( on: ',`DateTime`,' Paid to Bank ',ifnull(`BankDate`,''),' : ',`Purpose`,')')) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                    + " from `receipts` where `CustomerID`= '" + CustomerID + "' and `DateLastEdited` BETWEEN '" + StartDate + "'  and '" + StopDate + " 23:59:59'"
                    + " Union "
                    + " select `LTID`,`LTType`, 3 as `Type`, TIMESTAMP(concat(`DateTime`,' ',`DateTime_`)) as  `DateTime`, `DateTime` as `Date`, CONCAT('Credit " + userContext_.getFundNoteLabel() + ": on ',`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                    + " from `journals` where `Type`='1' and  `CustomerID`= '" + CustomerID + "' and `DateTime` BETWEEN '" + StartDate + "'  and '" + StopDate + "'"
                    + " Union "
                    + " select `LTID`,`LTType`, 4 as `Type`,  TIMESTAMP(concat(`DateTime`,' ',`DateTime_`)) as `DateTime`, `DateTime` as `Date`,  CONCAT('Debit " + userContext_.getFundNoteLabel() + ": on ',`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                    + " from `journals` where `Type`='0' and  `CustomerID`= '" + CustomerID + "' and `DateTime` BETWEEN '" + StartDate + "'  and '" + StopDate + "'"
                    + " Union "
                    + " select `LTID`,`LTType`, 5 as `Type`,  TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                    + " from `pvoucher` where `CustomerID`= '" + CustomerID + "' and `SupplierJournalID`=0 and `DateRegistered` BETWEEN '" + StartDate + "'  and '" + StopDate + "'"
                    + " ) as `Data` order by `Data`.`DateTime` ASC,`Data`.`Type` ASC"
            );


            int Counter = 0;
            int clr = 0;

            double totalDebit = 0;
            double totalCredit = 0;
            double totalIncrementBalanceCredit=0;
            double totalDecrementBalanceDebit=0;


            // The opening balance is found by the same peek at the first row as in
            // writeLedgerTable, so both methods report the same brought-forward figure for the
            // same range.
            if (r1.next()) {
                if (r1.getInt("LTID") > 0) {
                    int LTID = r1.getInt("LTID");
                    int LTType = r1.getInt("LTType");
                    String MyTable = "";
                    String MyDate = "DateTime";
                    switch (LTType) {
                        case 1:
                            MyTable = "invoice";
                            MyDate = "DateLastEdited";
                            break;
                        case 2:
                            MyTable = "receipts";
                            MyDate = "DateLastEdited";
                            break;
                        case 3:
                            MyTable = "journals";
                            MyDate = "DateTime";
                            break;
                        case 10:
                            MyTable = "pvoucher";
                            MyDate = "DateRegistered";
                            break;
                    }
                    QueryResult r12 = database_.query("select  `CurrentBal`,Date(`" + MyDate + "`) as `Date` from `" + MyTable + "` where `ID`=" + LTID + " and `CustomerID`= " + CustomerID);
                    r12.next();
                    balancebroughtforward = r12.getDouble("CurrentBal");
                    baalancebroughtforwardstr = "Balance Brought Forward from " + r12.getString("Date");
                    r12.close();
                    r12 = null;
                }
            }

            // Rewinding here lets the totals loop include the first row that the peek consumed.
            r1.beforeFirst();


            // The closing balance starts at the opening balance and is replaced by each row's
            // stored Balance, so it ends as the last row's value.
            double balanceCarriedDown=balancebroughtforward;

            while (r1.next()) {
                // Types 1 to 4 each feed their own total. Type 5 payment vouchers fall through
                // without adding to any total, but they still update the closing balance.
                switch (r1.getInt("Type")) {
                    case 1:
                        totalDebit += r1.getDouble("Debit");
                        break;
                    case 2:
                        totalCredit += r1.getDouble("Credit");
                        break;
                    case 3:
                        totalIncrementBalanceCredit += r1.getDouble("Credit");

                        break;
                    case 4:
                        totalDecrementBalanceDebit += r1.getDouble("Debit");
                        break;
                }
                //update the balance
              balanceCarriedDown =  r1.getDouble("Balance");
            }

            // A customer whose totals are all zero in the range writes nothing. For example, a
            // range that holds only a payment voucher produces no row.
            if(totalDebit > 0 || totalCredit>0 || totalIncrementBalanceCredit >0 || totalDecrementBalanceDebit > 0)
            {
              // The row has eight cells: the ID, the name linked to the customer details page, the
              // opening balance, four totals and the closing balance. Name is inserted as given.
              if (rpMode == 1) {
                appendString(sB, "<tr><td>" + CustomerID + "</td>"
                        + "<td>"
                        + "<a href=\"Cust_Details.jsp?_durl=1&ID=" + CustomerID + "\" "
                        + "title=\"" + translateLabel(userContext_, "Details of") + " " + translateLabel(userContext_, userContext_.getCustomerLabel()) + " with ID:" + CustomerID + "\">" + Name + "</a></td>"
                        + "<td>" + formatDoubleWithPrefix(balancebroughtforward, userContext_.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + formatDoubleWithPrefix(totalDebit, userContext_.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + formatDoubleWithPrefix(totalCredit, userContext_.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + formatDoubleWithPrefix(totalIncrementBalanceCredit, userContext_.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + formatDoubleWithPrefix(totalDecrementBalanceDebit, userContext_.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + formatDoubleWithPrefix(balanceCarriedDown, userContext_.getCurrencyHtmlEntity()) + "</td>"
                       +"</tr>");
            }
            // The XML form carries the same eight values as attributes of one Result element.
            if (rpMode == 2) {
               appendString(sB, "<Result \n"
                            + "CID=\"" + CustomerID + "\" "
                            + "CName=\"" + Name + "\" "
                            + "OpeningBalance=\"" + formatNumber(balancebroughtforward, 2) + "\" "
                            + "TInvoice=\"" + formatNumber(totalDebit, 2) + "\" "
                            + "TReceipt=\"" + formatNumber(totalCredit, 2) + "\" "
                            + "TCJournal=\"" + formatNumber(totalIncrementBalanceCredit, 2) + "\" "
                            + "TDJournal=\"" + formatNumber(totalDecrementBalanceDebit, 2) + "\" "
                            + "ClosingBalance=\"" + formatNumber(balanceCarriedDown, 2) + "\" "
                            + "/>\t");
            }

            }


            r1.close();
            r1 = null;



    }

    // Returns a fixed description of this servlet.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_Ledger";
    }
}
