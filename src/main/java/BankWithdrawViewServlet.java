/*
 * Lists registered bank withdrawals. When rpMode is not 1 to 5 it renders a search form whose
 * fields are prefilled from the request. Modes 1 and 2 build a filter map from the nonblank
 * parameters, run the paged query from SqlQueries.bankWithdrawsQuery and emit either an HTML table
 * (mode 1) or an XML <data> document (mode 2). Both outputs end with a record count and one amount
 * total per currency. Per-row Edit and Cancel links depend on the row's Editable flag and on the
 * user's id, location and access rights.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankWithdrawView", urlPatterns = { "/Fin_BankWithdrawView", "/Fin_BankWithdrawView.jsp" })
public class BankWithdrawViewServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext user) {
        renderPage(request, response, user, database);
        // Access to module "37" is checked before the form or any query.
        hasModuleAccess(request, user, database, "37", true);
        String prefix = getScriptName(request);
        StringBuilder builder = new StringBuilder();
        int mode = getIntParam(request, "rpMode");
        switch (mode) {
        default:
            // Autosubmit is passed as "1" whenever the request carried any nonblank autosubmit
            // value.
            writeSearchBox(builder, user, prefix, new String[] { "autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : "" });
            renderLocationSelect(builder, user);
            renderBlankDateRange(builder, user);
            // The DateObject radio picks the date column the range filters on: DateWithDrawn (the
            // default), DateTime, or -1 to ignore dates.
            writeFormGroupField(
                    builder,
                    user,
                    translateLabel(user, "Date") + " " + translateLabel(user, "parameter") + " " + translateLabel(user, "to") + " " + translateLabel(user, "use"),
                    "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateWithDrawn\"  checked    />" + translateLabel(user, "Value") + " "
                            + translateLabel(user, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  />"
                            + translateLabel(user, "Date") + " " + translateLabel(user, "Written") + " \n" + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                            + translateLabel(user, "None") + "/" + translateLabel(user, "Ignore") + " " + translateLabel(user, "Date") + " \n" + "\t\t" + "\n");
            // Each field is refilled from the request, so a repeated search shows the previous
            // criteria.
            renderTextInput(builder, user, "ID", isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "", "ID");
            renderOptionalCurrencySelect(builder, user, isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "");
            renderTextInput(builder, user, "Amount", isNotNullString(getParamString(request, "Amount")) ? getSanitizedParam(request, "Amount") : "",
                    translateLabel(user, "Amount"));
            renderPopupPicker(builder, user, "bankaccountpicker", "BankAccID",
                    isNotNullString(getParamString(request, "BankAccID")) ? getSanitizedParam(request, "BankAccID") : "", translateLabel(user, "Bank Account") + "-ID",
                    new String[0]);
            renderTextInput(builder, user, "RefNo", isNotNullString(getParamString(request, "RefNo")) ? getSanitizedParam(request, "RefNo") : "",
                    translateLabel(user, "Ref No"));
            renderTextInput(builder, user, "Beneficiary",
                    isNotNullString(getParamString(request, "Beneficiary")) ? getSanitizedParam(request, "Beneficiary") : "", translateLabel(user, "Beneficiary"));
            renderTextInput(builder, user, "Notes", isNotNullString(getParamString(request, "Notes")) ? getSanitizedParam(request, "Notes") : "",
                    translateLabel(user, "Notes"));
            renderPopupPicker(builder, user, "userpicker", "UserID", isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "",
                    translateLabel(user, user.getUserLabel()) + "-ID", new String[0]);
            writeFetchDataForm(builder, user, prefix);
        // The form case falls through to here and leaves the switch without querying.
        case 4:
        case 5:
            break;
        case 1:
        case 2:
        case 3:
            String startDate = getStartDateFilter(request, user);
            String stopDate = getStopDateFilter(request, user);


            // DateWithDrawn is used when no DateObject was sent.
            String dateField = "DateWithDrawn";
            if (isNotBlank(getParamString(request, "DateObject"))) {
                dateField = getSanitizedParam(request, "DateObject");
            }
            // Choosing -1 blanks both range bounds, so no startDate or stopDate enters the filter
            // map, though DateObject "-1" is still passed.
            if (dateField.equalsIgnoreCase("-1")) {
                startDate = "";
                stopDate = "";
            }
            String id = isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";
            String userId = isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "";
            String currency = isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "";
            String amount = isNotNullString(getParamString(request, "Amount")) ? getSanitizedParam(request, "Amount") : "";
            String notes = isNotNullString(getParamString(request, "Notes")) ? getSanitizedParam(request, "Notes") : "";
            String bankAccId = isNotNullString(getParamString(request, "BankAccID")) ? getSanitizedParam(request, "BankAccID") : "";
            String refNo = isNotNullString(getParamString(request, "RefNo")) ? getSanitizedParam(request, "RefNo") : "";

            String locationId = isNotNullString(getParamString(request, "LocationID")) ? getSanitizedParam(request, "LocationID") : "";

            // The location filter is built by buildLocationFilter, and its result replaces the
            // LocationID value read above.
            locationId = buildLocationFilter(request, user, database);

            // Beneficiary is read HTML-escaped, unlike the other filters, which go through
            // getSanitizedParam.
            String beneficiary = getHtmlEscapedParam(request, "Beneficiary");
            // Only nonblank filters become keys, so an empty field adds no condition for
            // bankWithdrawsQuery.
            Map params = new HashMap();
            if (isNotBlank(id))
                params.put("ID", id);
            if (isNotBlank(bankAccId))
                params.put("BankAccID", bankAccId);
            if (isNotBlank(locationId))
                params.put("LocationID", locationId);
            if (isNotBlank(amount))
                params.put("Amount", amount);
            if (isNotBlank(userId))
                params.put("UserID", userId);
            if (isNotBlank(notes))
                params.put("Notes", notes);
            if (isNotBlank(beneficiary))
                params.put("Beneficiary", beneficiary);
            if (isNotBlank(refNo))
                params.put("RefNo", refNo);
            if (isNotBlank(currency))
                params.put("Currency", currency + "");
            if (isNotBlank(startDate))
                params.put("startDate", startDate);
            if (isNotBlank(stopDate))
                params.put("stopDate", stopDate);
            if (isNotBlank(dateField))
                params.put("DateObject", dateField);

            // Without access right 244, any requested UserID filter is replaced by the current
            // user's id.
            if (!user.hasAccessId(244)) {
                params.put("UserID", user.getUserId() + "");
            }
            params.put("orderby", "1");
            // The page info supplies the select prefix and the LIMIT clause. The pagination
            // helpers receive the full limited SQL.
            QueryParts pageInfo = createPageInfo(request, user);
            String baseSql = "SELECT " + pageInfo.getSelectPrefix() + SqlQueries.bankWithdrawsQuery(user.getSettingTextOrZero("BankTransRevertionLimit"), params);

            String fullSql = baseSql + " " + pageInfo.limitClause;
            QueryResult result = database.query(fullSql);
            // The counter numbers rows in the XML SN attribute and gives the Total Records figure.
            int counter = 0;
            int toggle = 0;

            // Right 204 is the first of three conditions for the Cancel link; as 0 or 1 it also
            // heads the XML as CanRevertTransactions.
            boolean canRevertAllowed = user.hasAccessId(204);
            int canRevertInt = 0;
            if (canRevertAllowed)
                canRevertInt = 1;

            // The office location column appears only when MultiOfficeLocation is 1, matching the
            // conditional cell in each row.
            if (mode == 1) {
                appendString(
                        builder,
                        "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>" + "<tr><th class=\"notaggregateable\" >ID</th>"
                                + "<th st=\"3\">" + translateLabel(user, "Date") + "</th>" + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Amount") + "</th>"
                                + "<th st=\"1\">" + translateLabel(user, "Bank Account") + " ID" + "</th>" + "<th st=\"0\">" + translateLabel(user, "Bank Name") + "</th>" + "<th st=\"0\">"
                                + translateLabel(user, "Account Number") + "</th>" + " " + "<th st=\"0\">" + translateLabel(user, "RefNo") + "</th>" + "<th st=\"0\">"
                                + translateLabel(user, "Beneficiary") + "</th>" + "<th st=\"5\">" + translateLabel(user, user.getUserLabel()) + " ID" + "</th>" + "<th st=\"4\">"
                                + translateLabel(user, "Date/Time") + " " + translateLabel(user, "Registered") + "</th>"
                                + (user.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + translateLabel(user, user.getOfficeLocationLabel()) + " ID</th>" : "")
                                + "                   <th st=\"0\">" + translateLabel(user, "Notes") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
            }
            if (mode == 2) {
                // The XML header carries pagination data, the revert right and the multi-office
                // flag before any Result element.
                appendString(builder, "<data>" + buildPaginationXml(user, database, pageInfo, fullSql) + "<CanRevertTransactions>" + canRevertInt + "</CanRevertTransactions>"
                        + "<MO>" + user.getMultiOfficeLocation() + "</MO>");
            }

            Map totalsByCurrency = new HashMap();
            while (result.next()) {
                if (toggle == 1) {
                    toggle = 0;
                } else {
                    toggle = 1;
                }
                counter++;
                int canRevert = 0;
                // Cancel is allowed only with right 204, on an Editable row, and when the row is
                // in the user's location or the user id is 1.
                if (canRevertAllowed && (result.getInt("LocationID") == user.getLocationId() || user.getUserId() == 1) && result.getInt("Editable") == 1) {
                    canRevert = 1;
                }

                // Edit needs an Editable row that the current user registered.
                int editable = result.getInt("Editable") == 1 && result.getInt("UserID") == user.getUserId() ? 1 : 0;
                if (mode == 1) {
                    // The cells follow the header order; the date cell falls back to DateTime_
                    // through formatDateWithFallback.
                    appendString(
                            builder,
                            "<tr><td>"
                                    + result.getString("ID")
                                    + (editable == 1 ? "<a href=\"Fin_BankWithdrawEdit.jsp?_durl=1&ID=" + result.getString("ID") + "\" " + " title=\"" + translateLabel(user, "Edit") + " "
                                            + translateLabel(user, "Bank Withdrawal") + " " + translateLabel(user, "with") + " ID:" + result.getString("ID") + "\" "
                                            + "            ><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                    + (canRevert == 1 ? "<a href=\"Fin_BankWithdrawDel.jsp?_durl=1&ID=" + result.getString("ID") + "\" " + " title=\"" + translateLabel(user, "Cancel") + " "
                                            + translateLabel(user, "this record") + "\" " + "            ><i class=\"taskicon red fa fa-times \"  /></a>" : "") + "</td>"
                                    + "\t\t<td>"
                                    + formatDateWithFallback(user.timeZoneOffset, result.getString("DateWithDrawn"), result.getString("DateTime_"))
                                    + "</td>\t\n"
                                    + "\t\t<td>"
                                    + formatDoubleWithPrefix(result.getDouble("Amount"), user.getCurrencyEntityById(result.getInt("Currency")))
                                    + "</td>"
                                    + "\t\t<td>"
                                    + result.getString("BankAccID")
                                    + " : "
                                    + result.getString("AccName")
                                    + "</td>"
                                    + "<td>"
                                    + result.getString("BankName")
                                    + "</td>"
                                    + "<td>"
                                    + result.getString("AccNumber")
                                    + "</td>"
                                    + "<td>"
                                    + result.getString("RefNo")
                                    + "</td>"
                                    + "<td>"
                                    + result.getString("Beneficiary")
                                    + "</td>"
                                    + "<td>"
                                    + result.getString("UserID")
                                    + ": "
                                    + user.getStaffTitleByIndex(result.getInt("UserID"))
                                    + "</td>"
                                    + "<td>"
                                    + convertTimeZone(user.timeZoneOffset, result.getString("DateTime") + " " + result.getString("DateTime_"))
                                    + "</td>"
                                    + (user.getMultiOfficeLocation() == 1 ? "<td>" + result.getString("LocationID") + "</td>" : "")
                                    + "<td>" + result.getString("Notes") + "</td>" + "</tr>");
                }

                if (mode == 2) {
                    // The XML gives Amount as a plain formatted number, with the currency symbol
                    // in its own Currency attribute.
                    appendString(
                            builder,
                            "<Result SN=\"" + counter + "\" " + "ID=\"" + result.getString("ID") + "\" " + "DateWithDrawn=\""
                                    + formatDateWithFallback(user.timeZoneOffset, result.getString("DateWithDrawn"), result.getString("DateTime_")) + "\" " + "DateTime=\""
                                    + convertTimeZone(user.timeZoneOffset, result.getString("DateTime") + " " + result.getString("DateTime_")) + "\" " + "Currency=\""
                                    + user.getCurrencyEntityById(result.getInt("Currency")) + "\" " + "Amount=\"" + formatDouble(result.getDouble("Amount")) + "\" "
                                    + "BankAccID=\"" + result.getString("BankAccID") + "\" " + "BankName=\"" + result.getString("BankName") + "\" " + "AccName=\""
                                    + result.getString("AccName") + "\" " + "AccNumber=\"" + result.getString("AccNumber") + "\" " + "AccType=\"" + result.getString("AccType") + "\" "
                                    + "RefNo=\"" + result.getString("RefNo") + "\" " + "UserID=\"" + result.getString("UserID") + ": "
                                    + user.getStaffTitleByIndex(result.getInt("UserID")) + "\" " + "LocationID=\"" + result.getString("LocationID") + "\" " + "Notes=\""
                                    + result.getString("Notes") + "\" " + "Beneficiary=\"" + result.getString("Beneficiary") + "\" " + "Editable=\"" + editable + "\" "
                                    + "CanRevert=\"" + canRevert + "\" " + "/>\t");
                }

                // The rate is fixed at 1, so each total is a plain sum in its own currency: rows
                // of 100 and 50 in one currency and 30 in another give totals of 150 and 30.
                float rate = 1;
                int currencyId = result.getInt("Currency");
                // The map is keyed by currency id. A CurrencyTotals is created at the first row in
                // each currency, and slot 2 accumulates the amounts.
                CurrencyTotals totals = (CurrencyTotals) totalsByCurrency.get(currencyId);
                if (totals == null) {
                    totals = new CurrencyTotals(currencyId);
                    totalsByCurrency.put(currencyId, totals);
                }
                totals.add(2, result.getDouble("Amount") * rate);
            }
            result.close();

            if (mode == 1) {
                appendString(builder, "</tbody></table></div>");
                appendString(builder, buildPaginationNav(user, database, pageInfo, fullSql));
                // The record count is appended before the currency totals.
                appendString(builder, buildTotalsHtml(user, pageInfo, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble(counter)));
            }
            if (mode == 2) {
                appendString(builder, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble(counter) + "\"/>");
            }
            // One total line per currency. The map is a HashMap, so the order of the currency
            // lines is not defined.
            totalsByCurrency.forEach((BiConsumer<Integer, CurrencyTotals>) (currencyId, totals) -> {
                if (mode == 1) {
                    appendString(builder, buildTotalsHtml(user, translateLabel(user, "Total"), formatDoubleWithPrefix(totals.getTotal(2), user.getCurrencyEntityById(totals.getCurrencyId()))));
                }
                if (mode == 2) {
                    appendString(builder,
                            "<Totals "
                                    + "   Name=\"Total\"  Currency=\""
                                    + user.getCurrencyEntityById(totals.getCurrencyId())
                                    + "\" "
                                    + " Value=\""
                                    + formatNumber(totals.getTotal(2), 2)
                                    + "\"/> \n");
                }
                // Each accumulator is reset after its line is written, and the map is cleared
                // afterwards.
                totals.reset();
                totals = null;
            });
            totalsByCurrency.clear();
            totalsByCurrency = null;
            // The closing tag comes after the totals, so in mode 2 every Totals element sits
            // inside <data>.
            if (mode == 2) {
                appendString(builder, "</data>");
            }
            break;
        }
        renderResponse(request, response, database, user, translateLabel(user, "View") + " " + translateLabel(user, "Bank Withdrawals"), builder, mode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankWithdrawView";
    }
}
