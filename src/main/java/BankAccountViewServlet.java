/*
 * Lists bank accounts with search filters and per-row balances. The default branch renders a
 * search form, and modes 1–3 build one SELECT over bankacc from whichever filters are present.
 * Mode 1 then emits an HTML table and mode 2 emits XML Result elements. Each table row links to
 * the edit page by ID and shows an enabled or disabled icon. Current balances are classed red when
 * negative and green otherwise, in both formats. All output goes into one StringBuilder that
 * renderResponse sends after the switch.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankAccView", urlPatterns = {"/Fin_BankAccView", "/Fin_BankAccView.jsp"})
public class BankAccountViewServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        // Runs before the mode switch with module code "7", a different code from the edit page's
        // "6", so listing and editing pass through separate calls.
        hasModuleAccess(request, userContext, db, "7", true);
        String currentUrl = (getScriptName(request));
        StringBuilder sb = new StringBuilder();

        // Modes 1–3 share the query path, but only modes 1 and 2 append output. Modes 4 and 5
        // append nothing, and any other value shows the search form.
        int reqAction = getIntParam(request, "rpMode");
        switch (reqAction) {
            case 1:
            case 2:
            case 3:
                //Filter Params
                String vID = "";
                String vBankName = "";
                String vAccName = "";
                String vStatus = "";
                String vAccNumber = "";
                String vAccType = "";
                String vCurrency = "";
                String vDateTime = "";

                String location = "";
                if (userContext.isMultiOfficeLocation()) {
                    location = buildLocationFilter(request, userContext, db, "-1");
                }

                // Each filter keeps its empty default unless its parameter is present, and an
                // empty filter adds no condition. The search form has no Currency or DateTime
                // inputs, so those two filters only apply when a request sends them.
                if (isNotNullString(getParamString(request, "ID"))) vID = getSanitizedParam(request, "ID");
                if (isNotNullString(getParamString(request, "BankName"))) vBankName = getSanitizedParam(request, "BankName");
                if (isNotNullString(getParamString(request, "AccName"))) vAccName = getSanitizedParam(request, "AccName");
                if (isNotNullString(getParamString(request, "Status"))) vStatus = getSanitizedParam(request, "Status");
                if (isNotNullString(getParamString(request, "AccNumber"))) vAccNumber = getSanitizedParam(request, "AccNumber");
                if (isNotNullString(getParamString(request, "AccType"))) vAccType = getSanitizedParam(request, "AccType");
                if (isNotNullString(getParamString(request, "Currency"))) vCurrency = getSanitizedParam(request, "Currency");
                if (isNotNullString(getParamString(request, "DateTime"))) vDateTime = getSanitizedParam(request, "DateTime");

                QueryParts qParams = createPageInfo(request, userContext);
                // The always-true 1>0 gives every optional condition a WHERE to extend with " and
                // ...", so any subset of filters produces a complete query. Unlike the picker,
                // disabled accounts are included unless Status is given.
                String query = "SELECT " + qParams.getSelectPrefix() + "* FROM `bankacc` where   1>0";

                if (isNotBlank(vID)) query = query + " and   `ID` = '" + vID + "' ";
                // Status is compared exactly. The form's "Any" option submits an empty value and
                // adds no condition, while "1" or "0" narrows the list.
                if (isNotBlank(vStatus)) query = query + " and   `Status` = '" + vStatus + "' ";
                // Text filters are substring matches. For example, BankName "Nat" adds " and
                // `BankName` LIKE '%Nat%' ".
                if (isNotBlank(vBankName)) query = query + " and   `BankName` LIKE '%" + vBankName + "%' ";
                if (isNotBlank(vAccName)) query = query + " and   `AccName` LIKE '%" + vAccName + "%' ";
                if (isNotBlank(vAccNumber)) query = query + " and   `AccNumber` LIKE '%" + vAccNumber + "%' ";
                if (isNotBlank(vAccType)) query = query + " and   `AccType` LIKE '%" + vAccType + "%' ";
                // Accounts with LocationID 0 satisfy every location filter, so they are listed
                // together with the selected location's accounts.
                if (isNotBlank(location)) query = query + " and (`LocationID`='" + location + "' OR `LocationID`=0 )";

                if (isNotBlank(vCurrency)) query = query + " and   `Currency` = '" + vCurrency + "%' ";

                if (isNotBlank(vDateTime)) query = query + " and   `DateTime` LIKE '%" + vDateTime + "%' ";
                // The limit clause must come after every condition. The pagination helpers receive
                // this whole query string.
                query = query + " " + qParams.limitClause;

                QueryResult result = db.query(query);
                // found counts the rows read from this result and feeds both the XML SN numbers
                // and the record total.
                int found = 0;
                int rowToggle = 0;

                // 1: HTML table, 2: XML data
                if (reqAction == 1) {
                    appendString(sb, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Status") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Currency") + "</th>"
                            + "<th st=\"2\">" + translateLabel(userContext, "Balance") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Account Number") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Bank Name") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Type") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Account Name") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\" >" + translateLabel(userContext, "Date") + " " + translateLabel(userContext, "Registered") + "</th>"
                            + (userContext.isMultiOfficeLocation() ? "<th  title=\"" + translateLabel(userContext, userContext.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + translateLabel(userContext, "LID") + "</th>" : "") + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (reqAction == 2) {
                    appendString(sb, "<data>" + buildPaginationXml(userContext, db, qParams, query));
                }
                while (result.next()) {
                    if (rowToggle == 1) {
                        rowToggle = 0;
                    } else {
                        rowToggle = 1;
                    }
                    found++;
                    String cssClass;
                    // The class is decided once per row and used by both output formats. A balance
                    // of -12.5 gives "red", while 0 and any positive balance give "green".
                    if (result.getDouble("CurrentBal") < 0) {
                        cssClass = "red";
                    } else {
                        cssClass = "green";
                    }

                    if (reqAction == 1) {
                        // The edit link passes only _durl=1 and the row ID to Fin_BankAccEdit.jsp,
                        // with no rpMode. Status 1 shows a green check and any other value a red
                        // cross. The balance is prefixed with the row's currency entity.
                        // LocationID 0 shows an empty cell, and other IDs show the location name.
                        appendString(sb, "<tr><td>"
                                + result.getString("ID")
                                + "<a href=\"Fin_BankAccEdit.jsp?_durl=1&ID=" + result.getString("ID") + "\" title=\"" + translateLabel(userContext, "Edit") + " " + translateLabel(userContext, "Bank Account") + " ID=" + result.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-pencil\"/></a></td>"
                                + "<td>" + (result.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                + "<td>" + userContext.getCurrencyNameById(result.getInt("Currency")) + "</td>"
                                + "<td class='" + cssClass + "'>" + formatDoubleWithPrefix(result.getDouble("CurrentBal"), userContext.getCurrencyEntityById(result.getInt("Currency"))) + "</td>"
                                + "<td>" + result.getString("AccNumber") + "</td>"
                                + "<td>" + result.getString("BankName") + "</td>"
                                + "<td>" + result.getString("AccType") + "</td>"
                                + "<td>" + result.getString("AccName") + "</td>"
                                + "<td>" + formatDateAmPm(userContext.timeZoneOffset, result.getString("DateTime")) + "</td>"
                                + (userContext.isMultiOfficeLocation() ? "<td>" + (result.getInt("LocationID") != 0 ? userContext.getLocationName(result.getInt("LocationID")) : "") + "</td>" : "") + "</tr>");
                    }
                    if (reqAction == 2) {
                        // XML rows carry the raw Status string and the currency entity instead of
                        // its numeric ID. They also carry the balance through formatNumber with 2
                        // decimals, the date adjusted by the user's time-zone offset, and the same
                        // red or green class as the table.
                        appendString(sb, "<Result SN=\"" + (found) + "\" "
                                + "ID=\"" + result.getString("ID") + "\" "
                                + "Status=\"" + result.getString("Status") + "\" "
                                + "Currency=\"" + userContext.getCurrencyEntityById(result.getInt("Currency")) + "\" "
                                + "CurrentBal=\"" + formatNumber(result.getDouble("CurrentBal"), 2) + "\" "
                                + "AccNumber=\"" + result.getString("AccNumber") + "\" "
                                + "BankName=\"" + result.getString("BankName") + "\" "
                                + "AccType=\"" + result.getString("AccType") + "\" "
                                + "AccName=\"" + result.getString("AccName") + "\" "
                                + "DateTime=\"" + formatDateAmPm(userContext.timeZoneOffset, result.getString("DateTime")) + "\" "
                                + "class=\"" + cssClass + "\" "
                                + "/>\t");
                    }
                }
                // After the loop the table is closed, followed by pagination links built from the
                // same query and the count of rows found.
                if (reqAction == 1) {
                    appendString(sb, "</tbody></table></div>");
                    appendString(sb, buildPaginationNav(userContext, db, qParams, query));
                    appendString(sb, buildTotalsHtml(userContext, qParams,
                            translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"),
                            formatDouble(found)));
                }
                if (reqAction == 2) {
                    // The totals element is named TotalBankAccounts here, while the picker uses
                    // TotalAccounts. It also closes the <data> root.
                    appendString(sb, "<Totals TotalBankAccounts=\"" + formatDouble(found) + "\"/></data>");
                }

                result.close();
                break;
            case 4:
            case 5:
                break;
            default:
                // The default branch builds the search form, and each input name matches a
                // parameter read by the query branch.
                writeSearchBox(sb, userContext, currentUrl, new String[]{});
                renderTextInput(sb, userContext, "ID", translateLabel(userContext, "Bank Account") + "-ID");
                // The Status select pre-selects Enabled when the HideDisabledRecordsinViews
                // setting is 1, so such users start by searching only enabled accounts. "Any"
                // submits an empty value.
                writeFormGroupField(sb, userContext, translateLabel(userContext, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + translateLabel(userContext, "Any") + "</option>" + "<option value=\"1\" " + (userContext.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + translateLabel(userContext, "Enabled") + "</option>" + "<option value=\"0\" >" + translateLabel(userContext, "Disabled") + "</option>" + "</select>" + "");
                renderTextInput(sb, userContext, "BankName", translateLabel(userContext, "Bank Name"));
                renderTextInput(sb, userContext, "AccName", translateLabel(userContext, "Account Name"));
                renderTextInput(sb, userContext, "AccNumber", translateLabel(userContext, "Account Number"));
                renderTextInput(sb, userContext, "AccType", translateLabel(userContext, "Account Type"));
                // Location choice is only offered in multi-office mode, matching when the query
                // branch reads a location filter.
                if (userContext.isMultiOfficeLocation()) {
                    renderLocationSelect(sb, userContext, "", "-1");
                }
                writeFetchDataForm(sb, userContext, currentUrl);
                break;
        }
        // Runs once after the switch for every mode, sending the body built above under a
        // translated "View Bank Accounts" title.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "View") + " " + translateLabel(userContext, "Bank Accounts"), sb, reqAction);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankAccView";
    }
}
