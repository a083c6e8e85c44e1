/*
 * Supplies a bank-account picker popup. The default branch renders a search form bound to the
 * "bankaccountpicker" client object, and modes 1 and 2 search the enabled rows of bankacc. Mode 1
 * returns an HTML table whose rows call the picker's setSelectedValue_Hide on click. Mode 2
 * returns the same rows as XML Result elements, with pagination data and a totals element. Every
 * branch appends to one StringBuilder, which renderResponse sends after the switch.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankAccPopJS", urlPatterns = {"/Fin_BankAccPopJS", "/Fin_BankAccPopJS.jsp"})
public class BankAccountPopupServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        getScriptName(request);
        StringBuilder sb = new StringBuilder();

        // Modes 1, 2 and 3 share the query path, but only 1 and 2 have output blocks, so mode 3
        // runs the search and appends nothing. Modes 4 and 5 append nothing either.
        int reqAction = getIntParam(request, "rpMode");
        switch (reqAction) {
            case 1:
            case 2:
            case 3:
                //Filter Params
                String vID = "";
                String vCurrencyBase = "";
                String vAccNumber = "";
                String vBankName = "";
                String vAccType = "";
                String vAccName = "";

                // The location stays blank outside multi-office mode, which leaves out the
                // location condition further down.
                String location = "";
                if (userContext.isMultiOfficeLocation()) {
                    location = buildLocationFilter(request, userContext, db, "-1");
                }

                // Each filter stays an empty string unless its parameter is present, and an empty
                // filter adds no condition. So a request with no filters lists every enabled
                // account the limit clause allows.
                if (isNotNullString(getParamString(request, "ID"))) vID = getSanitizedParam(request, "ID");
                if (isNotNullString(getParamString(request, "CurrencyBase"))) vCurrencyBase = getSanitizedParam(request, "CurrencyBase");
                if (isNotNullString(getParamString(request, "AccNumber"))) vAccNumber = getSanitizedParam(request, "AccNumber");
                if (isNotNullString(getParamString(request, "BankName"))) vBankName = getSanitizedParam(request, "BankName");
                if (isNotNullString(getParamString(request, "AccType"))) vAccType = getSanitizedParam(request, "AccType");
                if (isNotNullString(getParamString(request, "AccName"))) vAccName = getSanitizedParam(request, "AccName");

                QueryParts qParams = createPageInfo(request, userContext);
                // Status=1 restricts the picker to enabled accounts. It also gives every later
                // filter an existing WHERE to extend with " and ...". The select prefix from
                // createPageInfo is placed before the column list.
                String query = "SELECT " + qParams.getSelectPrefix() + "* FROM `bankacc` where   `Status`=1";

                // ID and currency must match exactly, while the four text filters are substring
                // matches. For example, BankName "Nat" adds " and `BankName` LIKE '%Nat%' ".
                if (isNotBlank(vID)) query = query + " and   `ID` = '" + vID + "' ";
                if (isNotBlank(vCurrencyBase)) query = query + " and   `Currency` = '" + vCurrencyBase + "' ";
                if (isNotBlank(vAccNumber)) query = query + " and   `AccNumber` LIKE '%" + vAccNumber + "%' ";
                if (isNotBlank(vBankName)) query = query + " and   `BankName` LIKE '%" + vBankName + "%' ";
                if (isNotBlank(vAccType)) query = query + " and   `AccType` LIKE '%" + vAccType + "%' ";
                // Rows with LocationID 0, as the edit page stores when no location is chosen,
                // satisfy every location filter. So shared accounts appear next to the chosen
                // location's own.
                if (isNotBlank(location)) query = query + " and (`LocationID`='" + location + "' OR `LocationID`=0 )";
                if (isNotBlank(vAccName)) query = query + " and   `AccName` LIKE '%" + vAccName + "%' ";

                // The limit clause goes last because it must follow all conditions. The pagination
                // helpers below receive this full query string.
                query = query + " " + qParams.limitClause;

                QueryResult result = db.query(query);
                // Counts the rows read from this result, so the totals reflect what this limited
                // query returned.
                int found = 0;

                // 1: HTML table, 2: XML data
                if (reqAction == 1) {
                    appendString(sb, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Currency") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Account Number") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Bank Name") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Type") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Account Name") + "</th>"
                            + "<th st=\"0\" class='hide'>" + translateLabel(userContext, "Currency") + "</th>"
                            + (userContext.isMultiOfficeLocation() ? "<th  title=\"" + translateLabel(userContext, userContext.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + translateLabel(userContext, "LID") + "</th>" : "") + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (reqAction == 2) {
                    // The XML root opens with the pagination data before any Result element. The
                    // matching </data> is written after the loop.
                    appendString(sb, "<data>" + buildPaginationXml(userContext, db, qParams, query));

                }
                while (result.next()) {
                    found++;
                    if (reqAction == 1) {
                        // The click handler is given the whole row. The hidden cell keeps the
                        // numeric currency ID next to the visible currency entity, and a
                        // LocationID of 0 shows as an empty cell.
                        appendString(sb, "<tr onclick=\"pU.bankaccountpicker.setSelectedValue_Hide(this)\" class=\"link \">        \t\t "
                                + "<td>" + result.getString("ID") + "</td>"
                                + "<td>" + userContext.getCurrencyEntityById(result.getInt("Currency")) + "</td>"
                                + "<td>" + result.getString("AccNumber") + "</td>"
                                + "<td>" + result.getString("BankName") + "</td>"
                                + "<td>" + result.getString("AccType") + "</td>"
                                + "<td>" + result.getString("AccName") + "</td>"
                                + "<td class='hide'>" + result.getString("Currency") + "</td>"
                                + (userContext.isMultiOfficeLocation() ? "<td>" + (result.getInt("LocationID") != 0 ? result.getString("LocationID") : "") + "</td>" : "") + "</tr>");
                    }
                    if (reqAction == 2) {
                        // SN is the running row number read from found after its increment, so the
                        // first row gets SN="1". Each row carries both the numeric Currency and
                        // its CurrencyName.
                        appendString(sb, "<Result SN=\"" + (found) + "\" "
                                + "\t\t\t\t\tID=\"" + result.getString("ID") + "\" "
                                + "\t\t\t\t\tCurrency=\"" + result.getInt("Currency") + "\" "
                                + "\t\t\t\t\tCurrencyName=\"" + userContext.getCurrencyEntityById(result.getInt("Currency")) + "\" "
                                + "\t\t\t\t\tAccNumber=\"" + result.getString("AccNumber") + "\" "
                                + "\t\t\t\t\tBankName=\"" + result.getString("BankName") + "\" "
                                + "\t\t\t\t\tAccType=\"" + result.getString("AccType") + "\" "
                                + "\t\t\t\t\tAccName=\"" + result.getString("AccName") + "\" "
                                + "\t\t\t\t/>\t");
                    }

                }
                // The table close, pagination links and record total come after the loop so they
                // follow every row.
                if (reqAction == 1) {
                    appendString(sb, "</tbody></table></div>");
                    appendString(sb, buildPaginationNav(userContext, db, qParams, query));
                    appendString(sb, buildTotalsHtml(userContext, qParams,
                            translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"),
                            formatDouble(found)));
                }
                if (reqAction == 2) {
                    // The totals element also closes the <data> root opened before the loop.
                    appendString(sb, "<Totals TotalAccounts=\"" + formatDouble(found) + "\"/></data>");
                }

                result.close();
                break;
            case 4:
            case 5:
                break;
            default:
                // In the default branch, the search box is bound to the bankaccountpicker name and
                // points at the Fin_BankAccPopJS.jsp mapping of this servlet. The input names
                // below match the parameters read by the query branch.
                writePopupSearchBox(sb, userContext, "bankaccountpicker", "bankaccpop", "Fin_BankAccPopJS.jsp", null);
                renderTextInput(sb, userContext, "ID", translateLabel(userContext, "Bank Account") + "-ID");
                renderTextInput(sb, userContext, "AccNumber", translateLabel(userContext, "Account Number"));
                renderTextInput(sb, userContext, "BankName", translateLabel(userContext, "Bank Name"));
                renderTextInput(sb, userContext, "AccType", translateLabel(userContext, "Account Type"));
                renderTextInput(sb, userContext, "AccName", translateLabel(userContext, "Account Name"));

                // The location selector only appears in multi-office mode, the same condition
                // under which the search reads a location filter.
                if (userContext.isMultiOfficeLocation()) {
                    renderLocationSelect(sb, userContext);
                }

                writeFetchDataFooter(sb, userContext);
                break;
        }

        // Called once after the switch for every mode, with an empty title and an extra argument
        // of 1, unlike the edit and view pages.
        renderResponse(request, response, db, userContext, "", sb, reqAction, 1);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankAccPopJS";
    }
}
