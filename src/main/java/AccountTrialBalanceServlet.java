/*
 * Builds a trial balance as of a chosen date. Each account is joined to its type, and for each one
 * the most recent stored balance on or before that date is looked up. The balance goes in the
 * debit or credit column by base type, and both columns are summed. The rpMode parameter picks the
 * output: 1 builds an HTML table, 2 builds XML with pagination data and a row count, and 4 or 5
 * add nothing. Any other value shows the date-entry form. All content goes into one StringBuilder,
 * which is passed with the mode to renderResponse.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Account_TrialBalance",
        urlPatterns = {"/Account_TrialBalance", "/Account_TrialBalance.jsp"}
)
public class AccountTrialBalanceServlet extends AccountBasePage {

    /**
     * Processes the user's request to the servlet and displays its results
     *
     * @param request Servlet request
     * @param response Servlet response
     */
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        // ensure the logged in user has access to view the module
        hasModuleAccess(request, user, db, "510", true);

        String gsRedirectUrl = getScriptName(request);

        StringBuilder gsContent = new StringBuilder();

        // get request mode
        int giRequestFunction = getIntParam(request, "rpMode");
        // A missing or non-numeric rpMode is assumed to reach the default branch, which shows the
        // parameter form.
        switch (giRequestFunction) {
            // Modes 4 and 5 leave gsContent empty, so renderResponse receives only the title and
            // the mode.
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            // Mode 3 runs the same queries and totals as modes 1 and 2 but appends nothing, since
            // every output step tests for 1 or 2.
            case 3:
                /*Display the trial balance*/
                QueryResult rsResults = null;
                String gsdate = getSanitizedParam(request, "Date");

                String gsToday = getUtcDateString();
                // A requested date later than today's UTC date is replaced by today, so a future
                // date shows the current balances.
                if (DateRangeBuilder.isBefore(gsToday, gsdate)) {
                    gsdate = gsToday;
                }
                // The same QueryParts supplies the select prefix here and the pagination XML in
                // mode 2, so both describe one query.
                QueryParts gsQParts=this.createPageInfo(request, user);
                 // Sorting by BaseType and then TypeID keeps accounts of the same base type
                 // together in the output rows.
                 String gssql = "SELECT "+gsQParts.getSelectPrefix()+"* FROM `accounts`,`accounttypes` where "
                        + "`accounts`.`AccountType`=`accounttypes`.`TypeID`"
                        + " order by `BaseType` asc, `TypeID` asc";
                
                rsResults = db.runQuery(gssql);
               
                int giTotal = 0, odd_even = 0;
                if (giRequestFunction == 1) {  // Display as HTML                    
                    appendString(gsContent, "<h3 class='underline'>As at " + gsdate + "</h3>"
                            + "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th  st=\"0\">" + translateLabel(user,"Code") + "</th>"
                            + "<th  st=\"0\">" + translateLabel(user,"Account Name") + "</th>"
                            + "<th st=\"0\">" + translateLabel(user,"Debit") + "</th>"
                            + "<th st=\"0\">" + translateLabel(user,"Credit") + "</th>"
                            + "</tr>" + "</thead>" + "<tbody>");

                }
                if (giRequestFunction == 2) {  // Display as XML  
                    appendString(gsContent, "<data>" + buildPaginationXml(user, db, gsQParts, gssql));                    
                }
                double gdTotalDr = 0, gdTotalCr = 0;
                
                while (rsResults.next()) {
                    if (odd_even == 1) {
                        odd_even = 0;
                    } else {
                        odd_even = 1;
                    }
                    giTotal++;
                    double dbal = 0;
                    QueryResult rsBal = null;
                    // Takes only the newest balance row dated on or before gsdate, so the balance
                    // carried forward from the last posting is used. The date goes through
                    // quoteLiteralText because it is spliced into the SQL text.
                    rsBal = db.runQuery("select "
                            + " `Balance` from `account_bal` where `AccountID`= " + rsResults.getString("ID")
                            + " and `Date`<='" + quoteLiteralText(gsdate) + "' order by `Date` desc limit 1");
                    // An account with no balance row on or before the date keeps a balance of 0.
                    if (rsBal.getRowCount() > 0) {
                        rsBal.next();
                        dbal = rsBal.getDouble("Balance");
                        rsBal.close();
                    }
                    double dDr = 0, dCr = 0;
                    // Base types 1, 5 and 7 go to the debit column and 2, 3, 4 and 6 to the credit
                    // column. Any other base type adds to neither total.
                    switch (rsResults.getInt("BaseType")) {
                        case 1:case 7:case 5: // debit-side account types
                            dDr = dbal;
                            gdTotalDr = gdTotalDr + dbal;
                            break;
                        case 2:case 3:case 6:case 4: // credit-side account types
                            dCr = dbal;
                            gdTotalCr = gdTotalCr + dbal;
                            break;
                    }

                    if (giRequestFunction == 1) {
                        // Accounts whose balance is zero are left out of the HTML rows but still
                        // counted in giTotal. Their zero adds nothing to the totals.
                        if ((dDr != 0) || (dCr != 0)) {
                            // Each account name links to its ledger page, passing its ID and a
                            // description of the form "Code - Name".
                            appendString(gsContent, "<tr><td>" + rsResults.getString("Code") + "</td>"
                                    + "<td>" + "<a href=\"Account_Ledger.jsp?_durl=1&ID="
                                    + rsResults.getString("ID") + "&Desc=" + rsResults.getString("Code") + " - " + rsResults.getString("Name")
                                    + "\" title=\"" + translateLabel(user,"General Ledger for account") + " with ID:" + rsResults.getString("ID") + "\">"
                                    + rsResults.getString("Name") + "</a>" + "</td>" + "<td>"
                                    + formatDoubleWithPrefix(dDr, user.getCurrencyHtmlEntity()) + "</td>" + "<td>"
                                    + formatDoubleWithPrefix(dCr, user.getCurrencyHtmlEntity()) + "</td>" + "</tr>");
                        }

                    }
                }
                
                if (giRequestFunction == 1) {  // Display as HTML
                    appendString(gsContent, "</tbody><tfoot><tr><th colspan='2'>" + translateLabel(user,"Totals")
                            + "</th>" + "<th>" + formatDoubleWithPrefix(gdTotalDr, user.getCurrencyHtmlEntity()) + "</th>"
                            + "<th>" + formatDoubleWithPrefix(gdTotalCr, user.getCurrencyHtmlEntity()) + "</th>" + "</tr>" + "</tfoot>" + "</table>" + "</div>");
          
                }
                if (giRequestFunction == 2) {  // Display as XML   
                    // TotalBankAccounts carries giTotal, which counts every account row read,
                    // including those with a zero balance.
                    appendString(gsContent, "<Totals TotalBankAccounts=\"" + formatDouble(giTotal) + "\"/>"
                            + "</data>");
                }
                rsResults.close();
                break;
            default:
                /*Display form to enter layout and other parameters*/
                
                writeSearchBox( gsContent, user, gsRedirectUrl);
                
                renderDateDropdown(gsContent, user, "Date", "", "", translateLabel(user,"Date"), true);               
                
                writeFetchDataForm(gsContent, user, gsRedirectUrl);
                break;
        }
        renderResponse(request, response, db, user, translateLabel(user,"View") + " " + translateLabel(user,"Trial Balance"), gsContent, giRequestFunction);
    }

    /**
     * Returns an artefact information
     *
     * @return String information
     */
    public String getServletInfo() {
        return "Servlet/Page Account_" + "TrialBalance";
    }

    // Doubles each backslash and each single quote so the value can sit inside a single-quoted SQL
    // literal. For example, O'Neil\ becomes O''Neil\\. A null value is returned as null.
    private static String quoteLiteralText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
