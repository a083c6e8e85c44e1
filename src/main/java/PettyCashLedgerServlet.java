/*
 * Shows one user's petty-cash ledger. With no handled mode, it shows that user's account summary
 * and a date-range form. The form posts back with rpMode=1, getdata=1 and the user ID. Modes 1 to
 * 3 with getdata set run two queries on pettycashitem: the latest item before the start date gives
 * the brought-forward balance, and the items inside the range are read in time order. Mode 1
 * writes an HTML table and a totals panel, mode 2 writes the same figures as XML Result and Totals
 * elements, and mode 3 runs the queries but writes nothing. Modes 4 and 5 write nothing, and all
 * output goes to renderResponse with the page mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path reach this servlet.
 */
@WebServlet(name = "Fin_PettyCashLedger", urlPatterns = { "/Fin_PettyCashLedger", "/Fin_PettyCashLedger.jsp" })
public class PettyCashLedgerServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
        renderPage(request, response, ctx, db);
        // Access is checked against module ids 501 and 502 before any data is read.
        hasAnyModuleAccess(request, ctx, db, "501,502",true);
        String scriptName=getScriptName(request);

        StringBuilder out=new StringBuilder();
        // A page mode outside 1 to 5 takes the default branch, which builds the summary and the
        // form.
        int pageMode = getIntParam(request, "rpMode");
        int uid=ctx.getUserId();
        int isOwn;
        // Only a caller with access id 501 can open another user's ledger through the ID
        // parameter. An ID that comes back as 0 falls back to the caller's own ledger, so uid is
        // never left at zero here.
        if (ctx.hasAccessId(501) && isNotBlank(getParamString(request, "ID"))){
            uid=getAbsIntParam(request, "ID");
            if (uid==0)
                uid=ctx.getUserId();
        }
        String date1,date2,description="";
        String balancebroughtforward_description="";
        int currency;

        switch (pageMode) {
            case 1 :
            case 2 :
            case 3 :
                // The hidden getdata field from the default-mode form sets this; without it, modes
                // 1 to 3 produce an empty body.
                if (isNotNullString(getParamString(request, "getdata"))) {
                    // isOwn is 1 only when the viewer is the ledger's owner, and canRevert needs
                    // it, so edit and cancel links never show on someone else's ledger.
                    isOwn=((uid==ctx.getUserId())?1:0);
                    description = "";
                    balancebroughtforward_description = "";
                    // currency is the viewer's context currency and is used only for the Currency
                    // attribute in the XML output.
                    currency = ctx.getCurrencyId();
                    date1 = getStartDateFilter(request, ctx);
                    date2 = getStopDateFilter(request, ctx);

                    // The literal 00 is octal zero, so the opening balance starts at 0.0. The
                    // query below takes the single latest item strictly before date1, ordered by
                    // DateTime then DateTime_, and that item's stored CurrentBal becomes the
                    // balance brought forward. Debit is Amount times ToGCRate for Type 2 items and
                    // Credit is the same product for any other type. Editable is true while
                    // DateTime plus ExpenseEditLimit days is still at or after the current UTC
                    // time.
                    double balancebroughtforward = 00;
                    //get the balancebroughtforward
                    QueryResult rsbal = db.executeQuery(" select `ID`,`Type`, `DateTime`,`DateTime_`, `DateTime` as `Date`, concat(`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`," +
                            "IF(`Type`=2,`Amount`*`ToGCRate`,0) as `Debit`," +
                            "IF(`Type`=2,0,`Amount`*`ToGCRate`) as `Credit`, " +
                            "`CurrentBal` as `Balance` , " +
                            "DATE_ADD(`DateTime`,INTERVAL " + ctx.getSettingTextOrZero("ExpenseEditLimit") + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                            " from `pettycashitem` where  `UserID`= '" + uid + "'  and `DateTime` <'" + date1 + "' " +
                            " order by `DateTime` DESC,`DateTime_` DESC limit 1");
                    // When no item comes before date1, the opening balance stays 0 and its
                    // description stays empty.
                    if (db.rowCount(rsbal) > 0) {
                        rsbal.next();
                        balancebroughtforward = rsbal.getDouble("Balance");
                        balancebroughtforward_description = "Balance Brought Forward from " + formatDateWithFallback(ctx.timeZoneOffset, rsbal.getString("Date"), rsbal.getString("DateTime_"));
                    }
                    rsbal.close();


                    // BETWEEN includes both date1 and date2. Ascending order keeps each row's
                    // stored CurrentBal in step with the running position in the table.
                    QueryResult rs = db.executeQuery(" select `ID`,`Type`, `DateTime`,`DateTime_`, `DateTime` as `Date`, concat(`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`," +
                            "IF(`Type`=2,`Amount`*`ToGCRate`,0) as `Debit`," +
                            "IF(`Type`=2,0,`Amount`*`ToGCRate`) as `Credit`, " +
                            "`CurrentBal` as `Balance` , " +
                            "DATE_ADD(`DateTime`,INTERVAL " + ctx.getSettingTextOrZero("ExpenseEditLimit") + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                            " from `pettycashitem`" +
                            " where  `UserID`= '" + uid + "'" +
                            " and `DateTime` BETWEEN '" + date1 + "'  and '" + date2 + "'" +
                            "  order by `DateTime` ASC,`DateTime_` ASC");
                    // Balance starts at the brought-forward figure, so a range with no items
                    // reports a carried-down balance equal to the opening balance.
                    double debittotal, credittotal, balance;
                    int n = 0;
                    // acol picks the colour class: 1 gives red for a negative balance, and any
                    // other value gives green.
                    int acol = 0;
                    debittotal = 0;
                    credittotal = 0;
                    balance = balancebroughtforward;
                    //start the format for html or for xml data
                    if (pageMode == 1)
                        appendString(out, "<div  class=\"scrolldiv table-responsive\">" +
                                "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >" +
                                "<thead>" +
                                "<tr>" +
                                "<th></th>" +
                                "<th st=\"3\">" + translateLabel(ctx, "Date") + "</th>" +
                                "<th st=\"0\">" + translateLabel(ctx, "Description") + "</th>" +
                                "<th st=\"0\">" + translateLabel(ctx, "Ref No") + "</th>" +
                                "<th st=\"2\">" + translateLabel(ctx, "Debit") + "</th>" +
                                "<th st=\"2\">" + translateLabel(ctx, "Credit") + "</th>" +
                                "<th st=\"2\">" + translateLabel(ctx, "Balance") + "</th>" +
                                "</tr>" +
                                "</thead>" +
                                "<tbody>"
                        );

                    if (pageMode == 2)
                        appendString(out, "<data>");

                    // The brought-forward row is written only for a non-zero opening balance. In
                    // XML it gets SN=0, because n is still 0 here, while range rows are numbered
                    // from 1.
                    if (balancebroughtforward != 00) {
                        acol = (balance < 0 ? 1 : 2);
                        if (pageMode == 1)
                            appendString(out, "<tr>" +
                                    "<td></td>" +
                                    "<td></td>" +
                                    "<td>" + balancebroughtforward_description + "</td>" +
                                    "\t          <td></td>" +
                                    "\t\t  <td class=\"red\"></td> \n" +
                                    "<td class=\"green\"></td> \n" +
                                    "<td class=\"" + (acol == 1 ? "red" : "green") + "\">" + formatDoubleWithPrefix(balancebroughtforward, ctx.getCurrencyHtmlEntity()) + "</td>   " +
                                    "</tr>"
                            );
                        if (pageMode == 2)
                            appendString(out, "<Result SN=\"" + (n) + "\" " +
                                    "ID=\"\" \n" +
                                    "Date=\"\" \n" +
                                    "Description=\"" + balancebroughtforward_description + "\" " +
                                    "RefNo=\"\" \n" +
                                    "Debit=\"\" \n" +
                                    "Credit=\"\"\n" +
                                    "Currency=\" " + ctx.getCurrencyEntityById(currency) + "\" " +
                                    "Balance=\"" + formatDouble(balancebroughtforward) + "\" " +
                                    "Editable=\"0\"\n" +
                                    "CanRevert=\"0\" \n" +
                                    "class=\"" + (acol == 1 ? "red" : "green") + "\" " +
                                    "/>\t");

                    }
                    // Each row adds its Debit and Credit to the totals, and n counts rows for both
                    // the SN attribute and Total Transactions.
                    while (rs.next()) {
                        if (acol == 1)
                            acol = 0;
                        else
                            acol = 1;
                        n++;
                        credittotal +=rs.getDouble("Credit");
                        debittotal +=rs.getDouble("Debit");
                        // Balance is taken from each row's stored CurrentBal, not recomputed. For
                        // example, with 100 brought forward and rows storing 80 then 50, the
                        // carried-down balance is 50.
                        balance=rs.getDouble("Balance");
                        // The colour depends only on the sign of this row's stored balance.
                        acol = (balance < 0 ? 1 : 2);
                        // Edit and cancel links need three things: the viewer owns the ledger, the
                        // item is Type 2, and the item is still inside the ExpenseEditLimit
                        // window.
                        boolean canRevert = isOwn==1 && rs.getInt("Type")==2 && rs.getInt("Editable")==1;

                        // In HTML mode, the first cell holds the edit and cancel links, each
                        // passing the item ID, when canRevert holds; otherwise the cell is empty.
                        // The date cell joins the Date and DateTime_ columns before formatting.
                        if (pageMode == 1)
                            appendString(out, "<tr>" +
                                    "<td>" +
                                    (canRevert?
                                            "<a href=\"Fin_PettyCashEditFund.jsp?_durl=1&ID=" + rs.getString("ID") + "\" " +
                                                    "                           title=\"" + translateLabel(ctx, "Edit Petty Cash Entry") + ": ID=" + rs.getString("ID") + "\" " +
                                                    "><i class=\"taskicon fa fa-pencil\"/></a>"+
                                                    "                      <a href=\"Fin_PettyCashDelFund.jsp?t=1&ID=" +rs.getString("ID") + "\" "+
                                                    "                           title=\"" + translateLabel(ctx, "Cancel this Petty Cash Entry") + ": ID=" +rs.getString("ID") + "\" "+
                                                    "><i class=\"taskicon red fa fa-times \"  /></a>":
                                            ""
                                    ) +
                                    "</td>" +
                                    "<td>" + formatDateAmPm(ctx.timeZoneOffset, rs.getString("Date")+" "+rs.getString("DateTime_"))+ "</td>" +
                                    "<td>" + rs.getString("Description") + "</td>" +
                                    "\t          <td>" + rs.getString("RefNo") + "</td>" +
                                    "\t\t  <td class=\"red\">" + formatDoubleWithPrefix(rs.getDouble("Debit"), ctx.getCurrencyHtmlEntity()) + "</td> \n" +
                                    "<td class=\"green\">" + formatDoubleWithPrefix(rs.getDouble("Credit"), ctx.getCurrencyHtmlEntity()) + "</td> \n" +
                                    "<td class=\"" + (acol == 1 ? "red" : "green") + "\">" + formatDoubleWithPrefix(rs.getDouble("Balance"), ctx.getCurrencyHtmlEntity()) + "</td>   " +
                                    "</tr>"
                            );
                        // In XML mode, Editable and CanRevert both come from canRevert, so they
                        // always carry the same value.
                        if (pageMode == 2)
                            appendString(out, "<Result SN=\"" + (n) + "\" " +
                                    "ID=\"" + rs.getString("ID") + "\" " +
                                    "Date=\"" + formatDateAmPm(ctx.timeZoneOffset, rs.getString("Date")+" "+rs.getString("DateTime_")) + "\" " +
                                    "Description=\"" + rs.getString("Description") + "\" " +
                                    "RefNo=\"" + rs.getString("RefNo") + "\" " +
                                    "Debit=\"" + formatDouble(rs.getDouble("Debit")) + "\" " +
                                    "Credit=\"" + formatDouble(rs.getDouble("Credit")) + "\" " +
                                    "Currency=\"" + ctx.getCurrencyEntityById(currency) + " \" \n" +
                                    "Balance=\"" + formatDouble(rs.getDouble("Balance")) + "\" " +
                                    "Editable=\"" + ((canRevert)?1:0) + "\" " +
                                    "CanRevert=\"" + ((canRevert)?1:0) + "\" "+
                                    "class=\"" + (acol == 1 ? "red" : "green") + "\" " +
                                    "/>\t");

                    } // end of while
                    rs.close();
                    // The summary panel shows the formatted range, the brought-forward line only
                    // when it is non-zero, the row count, the debit and credit totals, and the
                    // last balance as Balance Carried Down.
                    if (pageMode == 1) {
                        appendString(out, "</tbody></table></div>");
                        appendString(out, "<div class=\"col-sm-4\" ></div>" +
                                "<div class=\"col-sm-8\" >          <table class=\"table table-condensed table-striped table-hover\" >" +
                                "<tr>" +
                                "<td    >" + translateLabel(ctx, "Duration of time") + ":</td>" +
                                "<td class=\"bold\" >" + formatDateWithFallback(ctx.timeZoneOffset, date1, "")+"  TO  "+formatDateWithFallback(ctx.timeZoneOffset, date2, "") + "</td>" +
                                "</tr>" +
                                (balancebroughtforward == 0 ? "" : (
                                                "             <tr>" +
                                                        "<td>" + translateLabel(ctx, "Balance Brought Forward") + ":</td>" +
                                                        "<td class=\"bold\" >" + formatDoubleWithPrefix(balancebroughtforward, ctx.getCurrencyHtmlEntity()) + "</td>" +
                                                        "</tr>"
                                        )
                        ) +
                                "<tr>" +
                                "<td    >" + translateLabel(ctx, "Total Transactions") + ":</td>" +
                                "<td class=\"bold\" >" + formatDouble(n) + "</td>" +
                                "</tr>" +
                                "<tr>" +
                                "<td>" + translateLabel(ctx, "Total Debit") + ":</td>" +
                                "<td class=\"bold\" >" + formatDoubleWithPrefix(debittotal, ctx.getCurrencyHtmlEntity()) + "</td>" +
                                "</tr>" +
                                "<tr>" +
                                "<td>" + translateLabel(ctx, "Total Credit") + ":</td>" +
                                "<td class=\"bold\" >" + formatDoubleWithPrefix(credittotal, ctx.getCurrencyHtmlEntity()) + "</td>" +
                                "</tr>" +
                                "<tr>" +
                                "<td>" + translateLabel(ctx, "Balance Carried Down") + ":</td>" +
                                "<td class=\"bold\" >" + formatDoubleWithPrefix(balance, ctx.getCurrencyHtmlEntity()) + "</td>" +
                                "</tr>" +
                                "</table>" +
                                "</div>");
                    }
                    // The XML Totals element formats the debit, credit and closing balance to 2
                    // places, and the brought-forward value and row count through formatDouble.
                    if (pageMode == 2)
                        appendString(out, "<Totals \n   " +
                                "\t\tbaalancebroughtforward=\"" + formatDouble(balancebroughtforward) + "\" " +
                                "   \t\tTotalTransactions=\"" + formatDouble(n) + "\" " +
                                "TotalDebit=\"" + formatNumber(debittotal, 2) + "\" " +
                                "TotalCredit=\"" + formatNumber(credittotal, 2) + "\" " +
                                "BalanceC_O=\"" + formatNumber(balance, 2) + "\" " +
                                "Currency=\"" + ctx.getCurrencyEntityById(currency) + " \"\n" +
                                "   \n" +
                                "   />");
                    // The data element opened before the rows is closed only in XML mode, matching
                    // where it was opened.
                    if (pageMode == 2)
                        appendString(out, "</data>");

                }
                break;
            // Modes 4 and 5 produce no content on this page.
            case 4 :
            case 5 :
                break;
            default:
                // buildPettyCashQuery gets the target user id under the key UID and supplies the
                // text after SELECT. The summary table appears only when that query returns a row.
                Map<String, String> map = new HashMap<>();
                map.put("UID",uid+"");
                QueryResult rs2 = db.executeQuery("SELECT " + SqlQueries.buildPettyCashQuery( map));
                if (rs2.next()) {
                    appendString(out, "<table class=\"table table-condensed table-striped\">" +
                            "<tbody>" +
                            "<tr><td>" + ctx.getUserLabel() + "-ID:</td> <td><span >   " + rs2.getString("UserID") + "</span> </td> </tr>     \n" +
                            "<tr><td>" + translateLabel(ctx, "Name") + ": </td> <td><span >   " + rs2.getString("FullName") + "</span> </td> </tr>     \n" +
                            "<tr><td>" + ctx.getDepartmentLabel() + ":</td> <td><span >  " + rs2.getString("Depts") + "</span> </td> </tr>     \n" +
                            "<tr><td>" + ctx.getOfficeLocationLabel() + ":</td> <td><span >   " + rs2.getString("OfficeLocation") + "</span> </td> </tr>     \n" +
                            "<tr><td>" + translateLabel(ctx, "Last Transaction Date") + ": </td> <td><span >   " + formatDateAmPm(ctx.timeZoneOffset, rs2.getString("LastTransDate")) + "</span> </td> </tr>     \n" +
                            "<tr><td>" + translateLabel(ctx, "Current Balance") + ": </td> <td><span >  " + ctx.getCurrencyHtmlEntity() + " " + formatNumber(rs2.getDouble("CurrentBal"), 2) + "</span> </td> </tr>     \n" +
                            "</tbody>" +
                            "</table>");
                }
                rs2.close();
                // The result div's id comes from scriptName, and the form targets that id with
                // rpMode=1, so the fetched ledger is tied to this div.
                appendString(out, "<hr class='clear'/>       <div id=\"" + scriptName + "datatarget\" class=\"datatarget\" ></div>" +
                        "<hr class='clear'/>" +
                        "<div   style=\"display:block; margin:0\">" +
                        "<form class=\"dataentryform form-inline\"  method=\"post\"  rpMode=\"1\"  target=\"#" + scriptName + "datatarget\">"
                );
                renderBlankDateRange(out, ctx);
                // The hidden getdata=1 meets the check in modes 1 to 3. The hidden ID keeps the
                // chosen user, so a caller viewing someone else's account fetches that same
                // ledger.
                appendString(out, "<input type=\"hidden\" name=\"getdata\"   value=\"1\" />" +
                        "<input type=\"hidden\" name=\"ID\"   value=\"" + uid + "\" />" +
                        "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Get Ledger\" />" +
                        "</form>" +
                        "</div>"
                );
                break;

        }
        // The page title is translated, and pageMode is passed along so the response can match the
        // chosen output mode.
        renderResponse(request, response, db, ctx, translateLabel(ctx,"View Petty-Cash Account Ledger"), out, pageMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_PettyCashLedger";
    }
}
