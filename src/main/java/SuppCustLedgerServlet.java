/*
 * Builds a combined ledger for one supplier and one customer over a chosen date range, or shows
 * the form that picks them. The request's rpMode chooses the path. Modes 1 to 3 check the two IDs
 * and compute a brought-forward balance from the latest stored balance of each party before the
 * start date. They then read every in-period journal, voucher, invoice and receipt in one
 * time-ordered query and keep a running balance. Mode 1 writes the rows as an HTML table with
 * summary panels, and mode 2 writes them as XML attributes. Any other value draws the selection
 * form, and every path that doesn't return ends in one renderResponse call with the collected
 * builder.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both the bare path and the .jsp path map to this servlet, so links aimed at either name reach
 * the same handler.
 */
@WebServlet(name="Supp_Cust_Ledger", urlPatterns={"/Supp_Cust_Ledger", "/Supp_Cust_Ledger.jsp"})
public class SuppCustLedgerServlet extends BaseServlet {
    
    /**
     * Renders the combined ledger of a supplier and a customer for the selected period,
     * either as an HTML table (rpMode 1) or as XML data (rpMode 2), or shows the selection form.
     * 
     * @param request
     * @param response
     * @param db
     * @param user 
     */
    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        
        // The page and module checks run before any parameter is read, so the work below runs only
        // after these calls return normally.
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "246", true);
        // The script name prefixes the id of the client-side data target that the form's picker
        // callbacks empty.
        String scriptName = getScriptName(request);

        // Every branch appends its markup to this one builder, which is passed to renderResponse
        // at the end.
        StringBuilder s = new StringBuilder();
        // The mode decides both which branch runs and, inside the ledger branch, which output
        // format is appended; modes 1, 2 and 3 share the ledger branch.
        int rptMode = getIntParam(request, "rpMode");
        switch (rptMode) {
            case 1:
            case 2:
            case 3:                
                String SupplierID = getSanitizedParam(request, "SupplierID");
                String CustomerID = getSanitizedParam(request, "CustomerID");
                // With @SneakyThrows these checked exceptions leave the method undeclared, so a
                // blank ID ends the request before any query runs.
                if(isBlank(SupplierID))throw new Exception(user.getSupplierLabel()+" not specified");
                if(isBlank(CustomerID))throw new Exception(user.getCustomerLabel()+" not specified");
                String selectQ;
                // The supplier row must exist before the customer is even looked up; its columns
                // are read again later for the mode 1 summary panel, so this result stays open.
                selectQ = " select * from `suppliers` " + " where  `ID`='" + SupplierID + "'";
                QueryResult suppQuery = db.executeQuery(selectQ);
                if (suppQuery.next()) {
                    selectQ = " select * from `customers` " + " where  `ID`='" + CustomerID + "'";
                    // Users without access id 80 see only customers whose UserID is their own; for
                    // anyone else a customer owned by another user gives no row and lands in the
                    // error branch below.
                    if(!user.hasAccessId(80)){
                        selectQ += " and `UserID`=" + user.getUserId();
                    }
                    QueryResult custQuery = db.executeQuery(selectQ);
                    if (custQuery.next()) {


                        // These two bounds feed every query below: earlier queries use a strict
                        // less-than on the start date, while the period query uses an inclusive
                        // BETWEEN, so a record stamped exactly at the start date counts in the
                        // period, not in the brought-forward balance.
                        String startDate = getStartDateFilter(request, user);
                        String stopDate = getStopDateFilter(request, user);

                        // latest supplier balance before the start date
                        double balanceC_F = 0.0;
                        // The supplier side's date and message are kept so they can be compared
                        // with the customer side's date below.
                        String openingMessage = "";
                        String openingDate = "";
                        // The three supplier sources are put into one derived table and sorted
                        // newest first with LIMIT 1, so only the stored SCurrentBal of the single
                        // most recent supplier record before the start date is used, not a sum;
                        // vouchers with a nonzero SupplierJournalID are left out.
                        selectQ = " select * from ("
                                + "  select `DateTime`, Date(`DateTime`) as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `SCurrentBal` as `Balance`  "
                                + "from `supp_journals` where `Type`='1' and  `SupplierID`= '" + SupplierID + "'"
                                + "  and `DateTime` <'" + startDate + "' "
                                + " Union "
                                + " select `DateTime`, Date(`DateTime`) as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `SCurrentBal` as `Balance` "
                                + " from `supp_journals` where `Type`='0' and  `SupplierID`= '" + SupplierID + "'"
                                + "  and `DateTime` <'" + startDate + "' "
                                + " Union "
                                + " select TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `SCurrentBal` as `Balance` "
                                + " from `pvoucher` where `SupplierID`= '" + SupplierID + "' and `SupplierJournalID`=0 and `DateRegistered` < '" + startDate + "' "                                
                                + " ) as `Data` order by `Data`.`DateTime` DESC limit 1";
                        QueryResult preOpeningBalanceQuery = db.executeQuery(selectQ);
                        // With no earlier supplier record the balance stays 0.0 and both strings
                        // stay empty.
                        if (db.rowCount(preOpeningBalanceQuery) > 0) {
                            preOpeningBalanceQuery.next();
                            // The stored balance is taken as it is; no debit or credit of this row
                            // is added on top.
                            balanceC_F = preOpeningBalanceQuery.getDouble("Balance");
                            openingMessage = "Balance Brought Forward from " + preOpeningBalanceQuery.getString("Date");
                            openingDate = preOpeningBalanceQuery.getString("Date");
                        }
                        preOpeningBalanceQuery.close();

                        // latest customer balance before the start date
                        double preOpeningBalance = 0.0;
                        // The customer side uses the same shape of variables as the supplier side;
                        // badate holds the date of its latest earlier record, or stays empty.
                        String preOpeningMessage = "";
                        String badate = "";
                        // Five customer sources are merged and the newest row before the start
                        // date is kept; when several share the same DateTime, the tie-break on
                        // Type DESC picks the highest type, so a voucher (5) wins over a journal,
                        // a receipt or an invoice (1).
                        selectQ = " select * from ("
                                + "  select 1 as `Type`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`, '"+user.getInvoiceLabel()+"' as `Description`, `ID` as `RefNo`, (`Total`+`Vat`)*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `invoice` where `CustomerID`= '" + CustomerID + "'"
                                + "   and `DateLastEdited` <'" + startDate + "' "
                                + " Union "
                                + " select 2 as `Type`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`,if(`BankAccID` is Null or `BankAccID`=0,CONCAT('Payment Receipt (',`Purpose`,')'),CONCAT('Reciept(Paid to Bank ',ifnull(`BankDate`,''),' : ',`Purpose`,')')) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `receipts` where `CustomerID`= '" + CustomerID + "'"
                                + "   and `DateLastEdited` <'" + startDate + "' "
                                + " Union "
                                + " select 3 as `Type`,`DateTime`, Date(`DateTime`) as `Date`, CONCAT('Credit "+user.getFundNoteLabel()+": ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `journals` where `Type`='1' and  `CustomerID`= '" + CustomerID + "'"
                                + "  and `DateTime` <'" + startDate + "' "
                                + " Union "
                                + " select 4 as `Type`, `DateTime`, Date(`DateTime`) as `Date`,  CONCAT('Debit "+user.getFundNoteLabel()+": ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `journals` where `Type`='0' and  `CustomerID`= '" + CustomerID + "'"
                                + "   and `DateTime` <'" + startDate + "' "
                                + " Union "
                                + " select 5 as `Type`, TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `pvoucher` where `CustomerID`= '" + CustomerID + "' and `SupplierJournalID`=0 and `DateRegistered` < '" + startDate + "' "
                                + " ) as `Data` order by `Data`.`DateTime` DESC ,`Data`.`Type` DESC limit 1";
                        QueryResult preCustomerJournalsOpeningBalanceQuery = db.executeQuery(selectQ);

                        // As on the supplier side, no earlier customer record leaves
                        // preOpeningBalance at 0.0.
                        if (db.rowCount(preCustomerJournalsOpeningBalanceQuery) > 0) {
                            preCustomerJournalsOpeningBalanceQuery.next();
                            preOpeningBalance = preCustomerJournalsOpeningBalanceQuery.getDouble("Balance");
                            preOpeningMessage = "Balance Brought Forward from " + preCustomerJournalsOpeningBalanceQuery.getString("Date");
                            badate = preCustomerJournalsOpeningBalanceQuery.getString("Date");
                        }
                        preCustomerJournalsOpeningBalanceQuery.close();

                        // The brought-forward figure is the sum of the two stored balances; for
                        // example a supplier balance of 200.0 and a customer balance of -50.0 give
                        // 150.0.
                        balanceC_F += preOpeningBalance;
                        // The supplier message built above is discarded here; only the date
                        // comparison below decides the text of the opening row.
                        openingMessage = "";

                        String broughtForwardDate;
                        // When both sides have a date and the customer date is earlier, the
                        // supplier date is shown; in every other case the customer date is shown.
                        // For example customer 2023-01-05 and supplier 2023-02-10 give "from
                        // 2023-02-10"; with no customer record the message ends with an empty
                        // date.
                        if (!badate.isEmpty() && !openingDate.isEmpty() && DateRangeBuilder.isBefore(badate, openingDate)) {
                            broughtForwardDate = openingDate;
                        } else {
                            broughtForwardDate = badate;
                        }
                        openingMessage = "Balance Brought Forward from " + broughtForwardDate;

                        // all supplier and customer transactions within the period
                        selectQ = " select * from ("
                                + "  select -1 as `Type`, 'Supp_JournalPrinter.jsp' as `Details`,`DateTime`, Date(`DateTime`) as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `SCurrentBal` as `Balance`  "
                                + "from `supp_journals` where `Type`='1' and  `SupplierID`= '" + SupplierID + "'"
                                + " and `DateTime` BETWEEN '" + startDate + "'  and '" + stopDate + "'" 
                                + " Union "
                                + " select 0 as `Type`, 'Supp_JournalPrinter.jsp' as `Details`, `DateTime`, Date(`DateTime`) as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `SCurrentBal` as `Balance` "
                                + " from `supp_journals` where `Type`='0' and  `SupplierID`= '" + SupplierID + "'"
                                + " and `DateTime` BETWEEN '" + startDate + "'  and '" + stopDate + "'" 
                                + " Union "
                                + " select -2 as `Type`, 'PVoucher_Printer.jsp' as `Details`, TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `SCurrentBal` as `Balance` "
                                + " from `pvoucher` where `SupplierID`= '" + SupplierID + "' and `SupplierJournalID`=0 and `DateRegistered` BETWEEN '" + startDate + "'  and '" + stopDate + "'" 
                                + " Union "
                                + " select 1 as `Type`, 'Sales_InvoicePrinter.jsp' as `Details`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`, concat('"+user.getInvoiceLabel()+"', ' on: ',`DateTime`) as `Description`, `ID` as `RefNo`, (`Total`+`Vat`)*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `invoice` where `CustomerID`= '" + CustomerID + "'"
                                + " and `DateLastEdited` BETWEEN '" + startDate + "' and '" + stopDate + "'" 
                                + " Union "
                                + " select 2 as `Type`,  'Sales_ReceiptPrinter.jsp' as `Details`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`,if(`BankAccID` is Null or `BankAccID`=0,CONCAT('Payment Receipt (',`Purpose`,' on: ',`DateTime`,' )'),CONCAT('Reciept( on: ',`DateTime`,' Paid to Bank ',ifnull(`BankDate`,''),' : ',`Purpose`,')')) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `receipts` where `CustomerID`= '" + CustomerID + "'"
                                + " and `DateLastEdited` BETWEEN '" + startDate + "' and '" + stopDate + "'"
                                + " Union "
                                + " select 3 as `Type`,  'Sales_JournalPrinter.jsp' as `Details`, `DateTime`, Date(`DateTime`) as `Date`, CONCAT('Credit "+user.getFundNoteLabel()+": ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `journals` where `Type`='1' and  `CustomerID`= '" + CustomerID + "'"
                                + " and `DateTime` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                                + " Union "
                                + " select 4 as `Type`,  'Sales_JournalPrinter.jsp' as `Details`, `DateTime`, Date(`DateTime`) as `Date`,  CONCAT('Debit "+user.getFundNoteLabel()+": ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `journals` where `Type`='0' and  `CustomerID`= '" + CustomerID + "'"
                                + " and `DateTime` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                                + " Union "
                                + " select 5 as `Type`, 'PVoucher_Printer.jsp' as `Details`, TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `pvoucher` where `CustomerID`= '" + CustomerID + "' and `SupplierJournalID`=0 and `DateRegistered` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                                + " ) as `Data` order by `Data`.`DateTime` ASC, `Data`.`Type` ASC";

                        QueryResult r = db.executeQuery(selectQ);

                        // cnt counts the in-period rows; it is still 0 when the opening row is
                        // written, so that row carries SN 0.
                        int cnt = 0;
                        int rowalt = 0;
                        double totalDB = 0.0, totalCR = 0.0;
                        // Both copies start from the brought-forward value, while balanceC_F
                        // itself stays unchanged for the summary's "Balance Brought Forward" line
                        // and the XML total.
                        double balanceCF = balanceC_F;
                        double runningBalance = balanceC_F;
                        // The table header is written only in mode 1; the st attributes on the
                        // header cells are read by the client-side table sorter.
                        if (rptMode == 1) {
                            appendString(s, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    + "<thead>"
                                    + "<tr>"
                                    + "<th st=\"3\">" + translateLabel(user, "Date") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(user, "Description") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(user, "Ref No") + "</th>"
                                    + "<th st=\"2\">" + translateLabel(user, "Debit") + "</th>"
                                    + "<th st=\"2\">" + translateLabel(user, "Credit") + "</th>"
                                    + "<th st=\"2\">" + translateLabel(user, "Balance") + "</th>"
                                    + "</tr>"
                                    + "</thead>"
                                    + "<tbody>");
                        }
                        // Mode 2 wraps the result rows and the totals in one data element, which
                        // is closed after the totals.
                        if (rptMode == 2) {
                            appendString(s, "<data>");
                        }
                        // The opening row is written only for a nonzero brought-forward balance; a
                        // zero balance produces no opening row at all.
                        if (balanceCF != 0.0) {
                            String colour = "green";

                            // A negative balance is shown in red and zero or positive in green;
                            // the same rule colours each running balance in the loop.
                            if (balanceCF < 0.0) {
                                colour = "red";
                            } else {
                                colour = "green";
                            }
                            if (rptMode == 1) {
                                appendString(s, "<tr>"
                                        + "<td></td>"
                                        + "<td>" + openingMessage + "</td>"
                                        + "\t          <td></td>"
                                        + "\t\t  <td class=\"red\"></td> \n"
                                        + "<td class=\"green\"></td> \n"
                                        + "<td class=\"" + colour + "\">" + formatDoubleWithPrefix(balanceCF, user.getCurrencyHtmlEntity()) + "</td>   "
                                        + "</tr>");

                            }
                            // The XML opening row leaves Date, RefNo, Debit and Credit empty and
                            // carries only the message and the balance.
                            if (rptMode == 2) {
                                appendString(s, "<Result SN=\"" + cnt + "\" "
                                        + "Date=\"" + "" + "\" \n"
                                        + "Description=\"" + openingMessage + "\" "
                                        + "RefNo=\"" + "" + "\" \n"
                                        + "Debit=\"" + "" + "\" \n"
                                        + "Credit=\"" + "" + "\"\n"
                                        + "Currency=\" " + user.getCurrencyHtmlEntity() + "\" "
                                        + "Balance=\"" + formatDouble(balanceCF) + "\" "
                                        + "class=\"" + colour + "\" "
                                        + "/>" + "\t");

                            }
                        }

                        // Rows arrive in ascending time order, so the running balance below
                        // follows the ledger chronologically.
                        while (r.next()) {
                            if (rowalt == 1) {
                                rowalt = 0;
                            } else {
                                rowalt = 1;
                            }
                            cnt++;

                            // The totals add up every in-period row and don't include the
                            // brought-forward balance.
                            totalCR += r.getDouble("Credit");
                            totalDB += r.getDouble("Debit");

                            // Credits raise the balance and debits lower it; for example from
                            // 100.0 a debit of 30.0 gives 70.0, and a following credit of 50.0
                            // gives 120.0.
                            runningBalance = runningBalance + r.getDouble("Credit") - r.getDouble("Debit");
                            // After the last row balanceCF equals runningBalance; with no rows
                            // both keep the brought-forward value, so the carried-down figure
                            // equals the opening one.
                            balanceCF = runningBalance;

                            String colour = "green";

                            if (  balanceCF < 0.0) {
                                colour = "red";
                            } else {
                                colour = "green";
                            }
                            // The reference cell becomes a link that opens the row's printer page
                            // from Details with ID=RefNo and rto=1 in a popup; the plain RefNo is
                            // shown only when Details is empty.
                            if (rptMode  == 1) {
                                appendString(s, "<tr>"
                                        + "<td>" + r.getString("Date") + "</td>"
                                        + "<td>" + escapeHtmlEntities(r.getString("Description")) + "</td>"
                                        + "\t          <td>" + (r.getString("Details").isEmpty() ? r.getString("RefNo") : "<a onclick=\"loadPrintPop('" + r.getString("Details") + "?ID=" + r.getString("RefNo") + "&rto=1','" + translateLabel(user, "Transaction Details") + ":" + r.getString("RefNo") + "')\"" + "title=\"" + translateLabel(user, "View Transaction Details") + ": ID=" + r.getString("RefNo") + "\" " + " >" + r.getString("RefNo") + "</a>") + "</td>"
                                        + "\t\t  <td class=\"red\">" + formatDoubleWithPrefix(r.getDouble("Debit"), user.getCurrencyHtmlEntity()) + "</td> \n"
                                        + "<td class=\"green\">" + formatDoubleWithPrefix(r.getDouble("Credit"), user.getCurrencyHtmlEntity()) + "</td> \n"
                                        + "<td class=\"" + colour + "\">" + formatDoubleWithPrefix(runningBalance, user.getCurrencyHtmlEntity()) + "</td>   "
                                        + "</tr>");
                            }
                            // The XML row holds the same values as the HTML row, with raw
                            // formatted numbers and the currency in its own attribute, so the
                            // client can build its own display.
                            if (rptMode == 2) {
                                appendString(s, "<Result SN=\"" + cnt + "\" "
                                        + "Details=\"" + r.getString("Details") + "\" "
                                        + "Date=\"" + r.getString("Date") + "\" "
                                        + "Description=\"" + escapeHtmlEntities(r.getString("Description")) + "\" "
                                        + "RefNo=\"" + r.getString("RefNo") + "\" "
                                        + "Debit=\"" + formatDouble(r.getDouble("Debit")) + "\" "
                                        + "Credit=\"" + formatDouble(r.getDouble("Credit")) + "\" "
                                        + "Currency=\" " + user.getCurrencyHtmlEntity() + "\" "
                                        + "Balance=\"" + formatDouble(runningBalance) + "\" "
                                        + "class=\"" + colour + "\" "
                                        + "/>" + "\t");

                            }
                        }
                        // Closing the period result here leaves the supplier and customer results
                        // open, because the summary below still reads their columns.
                        r.close();

                        // The summary uses three panels: the supplier's details, the customer's
                        // details, and the period figures with the brought-forward line shown only
                        // when it is nonzero.
                        if (rptMode == 1) {
                            appendString(s, "</tbody></table></div>");
                            appendString(s, "<div class=\"col-sm-4\" >"
                                    + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, user.getSupplierLabel()) + "-ID" + ":</td>"
                                    + "<td>" + suppQuery.getString("ID") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, "Contact Name") + " :</td>"
                                    + "<td>" + suppQuery.getString("ContactName") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, "Company Name") + ":</td>"
                                    + "<td>" + suppQuery.getString("CompanyName") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, "Address") + ":</td>"
                                    + "<td>" + suppQuery.getString("Address") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, "Mobile Number") + ": </td>"
                                    + "<td>" + suppQuery.getString("MobileNumber") + "</td>"
                                    + "</tr>"
                                    + "</table>"
                                    + "</div>"
                                    + "<div class=\"col-sm-4\" >"
                                    + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, user.getCustomerLabel()) + "-ID" + ":</td>"
                                    + "<td>" + custQuery.getString("ID") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, user.getContactNameLabel()) + " :</td>"
                                    + "<td>" + asNonNull(custQuery.getString("Title")) + " " + custQuery.getString("FirstName") + " " + custQuery.getString("LastName") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, user.getCompanyNameLabel()) + ":</td>"
                                    + "<td>" + custQuery.getString("CompanyName") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, "Address") + ":</td>"
                                    + "<td>" + custQuery.getString("Address") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, "Mobile Number") + ": </td>"
                                    + "<td>" + custQuery.getString("MobileNumber") + "</td>"
                                    + "</tr>"
                                    + "</table>"
                                    + "</div>"
                                    + "<div class=\"col-sm-4\" >"
                                    + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                    + "<tr>"
                                    + "<td    >" + translateLabel(user, "Duration of time") + ":</td>"
                                    + "<td class=\"bold\" >" + startDate + "  TO  " + stopDate + "</td>"
                                    + "</tr>"
                                    + ((balanceC_F != 0.0) ? ""
                                            + "             <tr>"
                                            + "<td>" + translateLabel(user, "Balance Brought Forward") + ":</td>"
                                            + "<td class=\"bold\" >" + formatDoubleWithPrefix(balanceC_F, user.getCurrencyHtmlEntity()) + "</td>"
                                            + "</tr>" : "" )
                                    + "<tr>"
                                    + "<td    >" + translateLabel(user, "Total Transactions") + ":</td>"
                                    + "<td class=\"bold\" >" + formatDouble((double) cnt) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, "Total Debit") + ":</td>"
                                    + "<td class=\"bold\" >" + formatDoubleWithPrefix(totalDB, user.getCurrencyHtmlEntity()) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, "Total Credit") + ":</td>"
                                    + "<td class=\"bold\" >" + formatDoubleWithPrefix(totalCR, user.getCurrencyHtmlEntity()) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(user, "Balance Carried Down") + ":</td>"
                                    + "<td class=\"bold\" >" + formatDoubleWithPrefix(balanceCF, user.getCurrencyHtmlEntity()) + "</td>"
                                    + "</tr>"
                                    + "</table>"
                                    + "</div>");

                        }
                        // The XML totals give the debit, credit and carried-down balance with two
                        // decimals through formatNumber, while the brought-forward figure and the
                        // count use formatDouble.
                        if (rptMode  == 2) {
                            appendString(s, "<Totals \n"
                                    + "   \t\tbaalancebroughtforward=\"" + formatDouble(balanceC_F) + "\" "
                                    + "   \t\tTotalTransactions=\"" + formatDouble((double) cnt) + "\" "
                                    + "TotalDebit=\"" + formatNumber(totalDB, 2) + "\" "+
                                            "TotalCredit=\"" + formatNumber(totalCR, 2) + "\" "
                                    + "BalanceC_O=\"" + formatNumber(runningBalance, 2) + "\" "
                                    + "Currency=\"" + user.getCurrencyHtmlEntity() + "\" "
                                    + "   \n"
                                    + "   />"
                                    + "</data>");
                            suppQuery.close();
                            custQuery.close();
                        }
                        
                        // This break passes the built ledger on to renderResponse below; the two
                        // error branches return instead and skip it.
                        break;

                    } else {
                        // A customer that is missing, or not owned by a user without access id 80,
                        // gets the same message as a missing supplier, so the reply doesn't reveal
                        // which check failed.
                        user.setError("You are not allowed to view info for the specified record");
                        appendReply(s, user, null );
                        
                        // Returning here skips the final renderResponse, so the reply written by
                        // appendReply is the whole response.
                        return;
                    }
                } else {
                    // This is reached when no supplier row matches the given ID.
                    user.setError("You are not allowed to view info for the specified record");
                    appendReply(s, user, null );
                    return;
                }
            // Modes 4 and 5 append nothing, so renderResponse is called with an empty builder.
            case 4:
            case 5:
                break;
            default:
                // showing the form
                
                writeSearchBox(s, user, scriptName);
                // Changing either picker empties the data target, so a ledger drawn for an earlier
                // selection doesn't stay on screen beside the new choice.
                renderPopupPickerWithoutValue(s, user, "supplierpicker", "SupplierID", translateLabel(user, user.getSupplierLabel()) + "-ID", new String[]{"onchangecallback", "$('#" + scriptName + "datatarget').empty();"});
                renderPopupPickerWithoutValue(s, user, "customerpicker", "CustomerID", translateLabel(user, user.getCustomerLabel()) + "-ID", new String[]{"onchangecallback", "$('#" + scriptName + "datatarget').empty();"});
                renderBlankDateRange(s, user);
                // The button text given here starts the ledger request that fills the data target.
                writeChartDataTargets(s, user, scriptName, translateLabel(user, "Get Ledger"));
                
                break;
        }

        // The title is put together from the user's supplier and customer labels before
        // translation, and rptMode is passed along with the builder so the response can be shaped
        // for the chosen mode.
        renderResponse(request, response, db, user, translateLabel(user, user.getSupplierLabel() + "-" + user.getCustomerLabel() + " Contract Ledger"), s, rptMode);

    }
   
    // Returns the fixed description string for this page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_Cust_Ledger";
    }
}
