/*
 * Shows the points history of one customer over a date range. In mode 1 it renders an HTML table
 * of points log rows, followed by panels with the customer's details and period totals; in mode 2
 * it emits a <data> block of Result elements closed by a Totals element. The default mode writes a
 * form with a customer picker and a date range. A running balance and addition and subtraction
 * totals are accumulated in the row loop and reused in both footers. Every throwable is rethrown
 * unchecked through a generic helper, so processRequest needs no throws clause.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/Cust_PointHistory", "/Cust_PointHistory.jsp"}, name = "Cust_PointHistory")
public class CustPointHistoryServlet extends BankedCashServlet {


    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase connMngr, UserContext userContext)
    {
        // Wraps everything so checked exceptions, such as the one raised for a missing customer,
        // can escape through rethrowUnchecked.
        try {
            renderPage(request, response, userContext, connMngr);
            // Module "142" is checked before any request parameter is read.
            hasModuleAccess(request, userContext, connMngr, "142", true);
            String servpath = getScriptName(request);
            StringBuilder xdata = new StringBuilder();//data to return to  client; 
            int rpMode = getIntParam(request, "rpMode");
            switch (rpMode) {
                case 4:
                    break;
                case 5:
                    break;
                case 1:
                case 2:
                case 3: {
                    // A blank customer ID aborts with an exception whose message uses the
                    // configured customer label.
                    String customerID = getSanitizedParam(request, "CustomerID");
                    if (isBlank(customerID)) {
                        throw new Exception(userContext.getCustomerLabel() + " not specified");
                    }
                    // Parsing as a long turns the ID into plain digits before it is concatenated
                    // into SQL, e.g. " 0042 " becomes "42". Non-numeric input throws
                    // NumberFormatException instead.
                    customerID = String.valueOf(Long.parseLong(customerID.trim()));
                    String sql = "SELECT * FROM `customers` where `ID`=" + customerID;
                    // Without access id 80 the lookup only matches customers owned by the current
                    // user. Any other customer falls to the not-allowed branch below.
                    if (!userContext.hasAccessId(80)) {
                        sql += " and `UserID`=" + userContext.getUserId();
                    }
                    QueryResult cust2 = connMngr.executeQuery(sql);
                    if (cust2.next()) {

                        String startDate = getStartDateFilter(request, userContext);
                        String stopDate = getStopDateFilter(request, userContext);
                        double openingPointsBalance = 0;
                        String pointsExpiredTransDescrip = "";

                        // PType 1 rows are described as additions and all others as subtractions.
                        // The Rate text reads "points = currency" for PType -1 and "currency =
                        // points" otherwise. Value converts points to money as Points / Rate1 *
                        // Rate2; e.g. 50 points with Rate1 10 and Rate2 2 gives 10. Ordering by
                        // DateTime then DateTime_ keeps the stored balances in chronological
                        // order.
                        QueryResult csh = connMngr.executeQuery(""
                                + " select *,if (`PType`=1,'Addition(" + userContext.getInvoiceLabel() + "-amount)','Subtraction(Discount-given)' ) as `Description` "
                                + ",if (`PType`=-1,concat(`Rate1`,' Point(s) = " + userContext.getCurrencyHtmlEntity() + "',`Rate2`),concat('" + userContext.getCurrencyHtmlEntity() + "',`Rate2`,' = ',`Rate1`,' Point(s)') ) as `Rate` "
                                + ",(`Points`/`Rate1`)*`Rate2` as `Value` "
                                + " from `pointslog` where `CustomerID`= '" + (customerID) + "' "
                                + "and `DateTime` BETWEEN '" + (startDate) + "'  and '" + (stopDate) + "' "
                                + " order by `DateTime` ASC,`DateTime_` ASC"
                        );

                        int counter = 0;
                        int rowToggle = 0;
                        double totalDeb = 0;
                        double totalCred = 0;
                        // The running balance starts from the opening value and is then
                        // overwritten by each row's stored Balance column. After the loop it holds
                        // the last row's balance in date order, not a sum of the movements.
                        double balanceBal = openingPointsBalance;
                        // Mode 1 opens an HTML table, and mode 2 opens a <data> wrapper that is
                        // closed after the Totals element.
                        if (rpMode == 1) {
                            appendString(xdata, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    + "<thead>"
                                    + "<tr>"
                                    + "<th st=\"3\">" + translateLabel(userContext, "Date") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(userContext, "Description") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(userContext, userContext.getInvoiceLabel()) + " iD</th> "
                                    + "<th st=\"2\">" + translateLabel(userContext, "Points") + "</th>"
                                    + "<th st=\"2\">" + translateLabel(userContext, "Rate") + "</th>"
                                    + "<th st=\"2\">" + translateLabel(userContext, "Value") + "</th>"
                                    + "<th st=\"2\">" + translateLabel(userContext, "Points Balance") + "</th>" //balance
                                    + "</tr>" //headers
                                    + "</thead>"
                                    + "<tbody>"
                            );
                        }
                        if (rpMode == 2) {
                            appendString(xdata, "<data>");
                        }
                        // An opening row is emitted only for a non-zero opening balance, coloured
                        // red when negative and green otherwise.
                        if (openingPointsBalance != 0) {
                            String balanceClass = (openingPointsBalance < 0 ? "red" : "green");
                            if (rpMode == 1) {
                                appendString(xdata, "<tr>"
                                        + "<td>" + "</td>"
                                        + "<td>" + (pointsExpiredTransDescrip) + "</td>"
                                        + "\t          <td></td>"
                                        + "\t          <td></td>"
                                        + "\t          <td></td>"
                                        + "\t          <td></td>"
                                        + "<td class=\"" + balanceClass + "\">" + (formatDouble(openingPointsBalance)) + "</td>" //balance
                                        + "</tr>"
                                );
                            }
                            if (rpMode == 2) {
                                // The opening entry reuses the current counter value as its SN and
                                // leaves the per-row fields empty.
                                appendString(xdata, "<Result SN=\"" + (counter) + "\" "
                                        + "Date=\"" + "" + "\" \n"
                                        + "Description=\"" + (pointsExpiredTransDescrip) + "\" "
                                        + "RefNo=\"" + "" + "\" \n"
                                        + "Points=\"" + "" + "\"\n"
                                        + "Currency=\" " + userContext.getCurrencyHtmlEntity() + "\" "
                                        + "Balance=\"" + formatNumber(openingPointsBalance, 2) + "\" "
                                        + "Value=\"" + "" + "\"\n"
                                        + "Rate=\"" + "" + "\"\n"
                                        + "class=\"" + balanceClass + "\" "
                                        + "/>\t");
                            }
                        }

                        while (csh.next()) {
                            if (rowToggle == 1) {
                                rowToggle = 0;//alternating styles
                            } else {
                                rowToggle = 1;
                            }
                            counter++;

                            // Only PType 1 counts toward additions; every other PType, including
                            // -1, counts toward subtractions. E.g. rows of +100 and -30 points
                            // give additions 100 and subtractions 30.
                            if (csh.getInt("PType") == 1) {
                                totalCred += csh.getDouble("Points");
                            } else {
                                totalDeb += csh.getDouble("Points");
                            }
                            balanceBal = csh.getDouble("Balance");
                            // Red marks a negative balance after this row and green marks zero or
                            // positive.
                            String balClass = (balanceBal < 0 ? "red" : "green");
                            if (rpMode == 1) {

                                // The invoice ID cell links to a print popup of the invoice
                                // (Sales_InvoicePrinter, rto=1).
                                appendString(xdata, "<tr>"
                                        + "<td>" + (formatDateAmPm(userContext.timeZoneOffset, csh.getString("DateTime") + " " + csh.getString("DateTime_"))) + "</td>"
                                        + "<td>" + (csh.getString("Description")) + "</td>"
                                        + "\t          <td>"
                                        + "<a onclick=\"loadPrintPop('Sales_InvoicePrinter?ID=" + (csh.getString("InvoiceID")) + "&rto=1','" + (translateLabel(userContext, "Transaction Details")) + ":" + (csh.getString("InvoiceID")) + "')\""
                                        + "title=\"" + (translateLabel(userContext, "View Transaction Details")) + " ID:" + (csh.getString("InvoiceID")) + "\" "
                                        + " >" + (csh.getString("InvoiceID")) + "</a>"
                                        + "</td>"
                                        + "<td>" + (formatDouble(csh.getDouble("Points"))) + "</td>"
                                        + "<td>" + csh.getString("Rate") + "</td>"
                                        + "<td>" + (formatDoubleWithPrefix(csh.getDouble("Value"), userContext.getCurrencyHtmlEntity())) + "</td>"
                                        + "<td class=\"" + balClass + "\">" + (formatDouble(csh.getDouble("Balance"))) + "</td>" //balance
                                        + "</tr>"
                                );
                            }
                            if (rpMode == 2) {
                                // Mode 2 carries the same values as the HTML row as attributes,
                                // with numbers fixed to two decimals through formatNumber.
                                appendString(xdata, "<Result SN=\"" + (counter) + "\" "
                                        + "Date=\"" + (formatDateAmPm(userContext.timeZoneOffset, csh.getString("DateTime") + " " + csh.getString("DateTime_"))) + "\" "
                                        + "Description=\"" + (csh.getString("Description")) + "\" "
                                        + "RefNo=\"" + (csh.getString("InvoiceID")) + "\" "
                                        + "Points=\"" + (formatNumber(csh.getDouble("Points"), 2)) + "\" "
                                        + "Balance=\"" + (formatNumber(csh.getDouble("Balance"), 2)) + "\" "
                                        + "Value=\"" + formatNumber(csh.getDouble("Value"), 2) + "\" "
                                        + "Rate=\"" + (csh.getString("Rate")) + "\" "
                                        + "class=\"" + balClass + "\" "
                                        + "Currency=\"" + userContext.getCurrencyHtmlEntity() + "\" "
                                        + "/>\t");
                            }
                        }//end while loop rs next
                        if (rpMode == 1) {
                            appendString(xdata, "</tbody>"
                                    + "</table></div>"
                            );
                            // Customer text fields are HTML-escaped before output, and Title is
                            // first passed through asNonNull.
                            appendString(xdata, "<div class=\"col-sm-6\" >"
                                    + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                    + "<tr><td>" + (translateLabel(userContext, userContext.getCustomerLabel())) + "-" + ("ID") + (":") + "</td>"
                                    + "<td>" + (cust2.getString("ID")) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + (translateLabel(userContext, userContext.getContactNameLabel())) + " :</td>"
                                    + "<td>" + escapeHtmlEntities(asNonNull(cust2.getString("Title"))) + " " + escapeHtmlEntities(cust2.getString("FirstName")) + " " + escapeHtmlEntities(cust2.getString("LastName")) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + (translateLabel(userContext, userContext.getCompanyNameLabel())) + (":") + "</td>"
                                    + "<td>" + escapeHtmlEntities(cust2.getString("CompanyName")) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + (translateLabel(userContext, "Address")) + (":") + "</td>"
                                    + "<td>" + escapeHtmlEntities(cust2.getString("Address")) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + (translateLabel(userContext, "Mobile Number")) + (": ") + "</td>"
                                    + "<td>" + escapeHtmlEntities(cust2.getString("MobileNumber")) + "</td>"
                                    + "</tr>"
                                    + "</table>"
                                    + "</div>"
                                    + "<div class=\"col-sm-6\" >"
                                    + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                    + "<tr>"
                                    + "<td    >" + translateLabel(userContext, "Duration of time") + (":") + "</td>"
                                    + "<td class=\"bold\" >" + startDate + "  TO  " + stopDate + "</td>"
                                    + "</tr>"
                                    + ((openingPointsBalance != 0)
                                            ? "             <tr><td>" + (translateLabel(userContext, "Balance Brought Forward")) + (":") + "</td>"
                                            + "<td class=\"bold\" >" + (formatDouble(openingPointsBalance)) + "</td>"
                                            + "</tr>"
                                            : "")
                                    + "<tr>"
                                    + "<td    >" + translateLabel(userContext, "Total Records") + (":") + "</td>"
                                    + "<td class=\"bold\" >" + (formatDouble(counter)) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(userContext, "Total Additions") + (":") + "</td>"
                                    + "<td class=\"bold\" >" + (formatDouble(totalCred)) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(userContext, "Total Subtractions") + (":") + "</td>"
                                    + "<td class=\"bold\" >" + (formatDouble(totalDeb)) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + translateLabel(userContext, "Balance Carried Down") + (":") + "</td>"
                                    + "<td class=\"bold\" >" + (formatDouble(balanceBal)) + "</td>"
                                    + "</tr>"
                                    + "</table>"
                                    + "</div>"
                            );
                        }
                        if (rpMode == 2) {
                            // The totals use the same accumulators as the HTML panel: additions go
                            // into TotalCredit, subtractions into TotalDebit, and the last row's
                            // balance into BalanceC_O.
                            appendString(xdata, "<Totals " + "\n \t\t"
                                    + "baalancebroughtforward=\"" + formatNumber(openingPointsBalance, 2) + "\" "
                                    + " \t\t"
                                    + "TotalTransactions=\"" + (formatDouble(counter)) + "\" "
                                    + "      "
                                    + "TotalDebit=\"" + formatNumber(totalDeb, 2) + "\" "
                                    + "      "
                                    + "TotalCredit=\"" + formatNumber(totalCred, 2) + "\" "
                                    + "      "
                                    + "BalanceC_O=\"" + formatNumber(balanceBal, 2) + "\" "
                                    + "      "
                                    + "Currency=\"" + userContext.getCurrencyHtmlEntity() + "\" "
                                    + "     " + "\n"
                                    + " />"
                                    + "</data>");
                        }
                        // The log result is closed only on the found-customer path, where it was
                        // opened.
                        csh.close();
                    } else {// record not found or not accessible to this user
                        // The not-found message is the same whether the customer is missing or
                        // belongs to another user, so ownership is not revealed.
                        userContext.setError("You are not allowed to view info for the specified record");
                        appendReply(xdata, userContext, null);

                        break;
                    }
                    break;
                }
                default: {
                    // The default form preselects a customer when an ID parameter is supplied.
                    // Changing the picker empties the page's data target, so stale results do not
                    // stay on screen.
                    writeSearchBox(xdata, userContext, servpath);
                    //form write
                    String customerId = "";
                    if (isNotNullString(getParamString(request, "ID"))) {
                        customerId = getParamString(request, "ID");
                    }
                    appendCustomerPicker(xdata, userContext, connMngr, servpath, true, true,
                            " $('#" + servpath + "datatarget').empty();", customerId);
                    renderBlankDateRange(xdata, userContext);
                    //form write end.
                    writeChartDataTargets(xdata, userContext, servpath, translateLabel(userContext, "Get Data"));
                    break;
                }
            }
            // The title appends "s" to the configurable customer label and translates only "Points
            // History".
            String reportTitlecss = userContext.getCustomerLabel() + "s " + (translateLabel(userContext, "Points History"));
            renderResponse(request, response, connMngr, userContext, reportTitlecss, xdata, rpMode);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_PointHistory";
    }

    // rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no conversion happens. The original throwable
        // object, checked or not, propagates unchanged, and the method never returns normally. The
        // RuntimeException return type only lets callers write "throw rethrowUnchecked(t)" so the
        // compiler sees the path end.
        throw (T) thrown;
    }

}
