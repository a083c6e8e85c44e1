/*
 * Search-and-list page for supplier service invoices that branches on the rpMode parameter. Any
 * value not listed in the switch renders the filter form. Modes 1–3 read those filters, build a
 * parameter map for SqlQueries.buildSupplierInvoiceSelect and run one paged query. Mode 1 emits an
 * HTML table with pagination, mode 2 emits an XML data block, and mode 3 runs the query but
 * appends nothing. Modes 4 and 5 append nothing at all. Amount totals per currency are collected
 * in a map during the row loop and written out after it, and renderResponse always gets the chosen
 * mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_SInvoiceView", urlPatterns = {"/Supp_SInvoiceView", "/Supp_SInvoiceView.jsp"})
public class SupplierInvoiceViewServlet extends BaseServlet {
    
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);
        hasModuleAccess(request, userContext, database, "232", true);
        final String pageUrl = this.getScriptName(request);
        final StringBuilder listContent = new StringBuilder();
        // The mode picks both the branch below and the format renderResponse produces.
        final int rpMode = this.getIntParam(request, "rpMode");
        switch (rpMode) {
            // The default case comes first in source order but is taken only for values that match
            // no case label.
            default: {
                writeSearchBox(listContent, userContext, pageUrl, new String[0]);
                // The DateObject radio picks which date the range applies to. "Date" is checked by
                // default, the same value the list branch falls back to when the parameter is
                // absent.
                writeFormGroupField(listContent, userContext, this.translateLabel(userContext, "Date") + " " + this.translateLabel(userContext, "parameter") + " " + this.translateLabel(userContext, "to") + " " + this.translateLabel(userContext, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"Date\" onclick=\"$('#" + pageUrl + "dateparameter').show('slow')\" checked    />Value Date &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\" onclick=\"$('#" + pageUrl + "dateparameter').show('slow')\"   />Date Registered \n\t\t\n");
                appendString(listContent, "<div id=\"" + pageUrl + "dateparameter\" >   \n");
                renderBlankDateRange(listContent, userContext);
                appendString(listContent, "</div>");
                appendCurrencySelect(listContent, userContext, pageUrl);
                renderLocationSelect(listContent, userContext);
                renderTextInput(listContent, userContext, "ID", "", this.translateLabel(userContext, "ID"));
                // The empty "Any" option sends a blank PaymentStatus, and the list branch then
                // leaves that key out of the map.
                writeFormGroupField(listContent, userContext, this.translateLabel(userContext, "Payment Status"), "<select class=\"form-control\" name=\"PaymentStatus\"><option value=\"\">" + this.translateLabel(userContext, "Any") + "</option><option value=\"1\"  >" + this.translateLabel(userContext, "Paid") + "</option><option value=\"0\"   >" + this.translateLabel(userContext, "Pending") + "</option></select>");
                renderTextInput(listContent, userContext, "BatchRefNo", this.translateLabel(userContext, "Batch / Reference / Invoice No"));
                renderTextInput(listContent, userContext, "Description", this.translateLabel(userContext, "Description"));
                // The user picker is preselected with the UserID from the current request, if one
                // was sent.
                renderPopupPicker(listContent, userContext, "userpicker", "UserID", (this.isNotNullString(this.getParamString(request, "UserID"))) ? this.getSanitizedParam(request, "UserID") : "", this.translateLabel(userContext, "Registered By"), new String[0]);
                writeFetchDataForm(listContent, userContext, pageUrl);
                break;
            }
            // Modes 4 and 5 leave the content empty, but renderResponse still runs after the
            // switch.
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            case 3: {
                final String startDate = this.getStartDateFilter(request, userContext);
                final String stopDate = this.getStopDateFilter(request, userContext);
                final int currencyTy = this.getCurrencyOption(request);
                this.getCurrencyColumnSql(currencyTy);
                final String locationId = this.buildLocationFilter(request, userContext, database);
                String paymentStatus = null;
                String supplierId = null;
                String deptId = null;
                String batchRefNo = null;
                String description = null;
                String userId = null;
                String dtObject = null;
                // Each filter falls back to "" when absent, so the isNotBlank checks below drop
                // it. DateObject instead falls back to "Date", so it always reaches the map.
                if (this.isNotNullString(this.getParamString(request, "DateObject"))) {
                    dtObject = this.getSanitizedParam(request, "DateObject");
                }
                else {
                    dtObject = "Date";
                }
                // The ID request parameter is held in supplierId and passed on under the key "ID".
                if (this.isNotNullString(this.getParamString(request, "ID"))) {
                    supplierId = this.getSanitizedParam(request, "ID");
                }
                else {
                    supplierId = "";
                }
                if (this.isNotNullString(this.getParamString(request, "UserID"))) {
                    userId = this.getSanitizedParam(request, "UserID");
                }
                else {
                    userId = "";
                }
                if (this.isNotNullString(this.getParamString(request, "PaymentStatus"))) {
                    paymentStatus = this.getSanitizedParam(request, "PaymentStatus");
                }
                else {
                    paymentStatus = "";
                }
                if (this.isNotNullString(this.getParamString(request, "DeptID"))) {
                    deptId = this.getSanitizedParam(request, "DeptID");
                }
                else {
                    deptId = "";
                }
                if (this.isNotNullString(this.getParamString(request, "BatchRefNo"))) {
                    batchRefNo = this.getSanitizedParam(request, "BatchRefNo");
                }
                else {
                    batchRefNo = "";
                }
                if (this.isNotNullString(this.getParamString(request, "Description"))) {
                    description = this.getSanitizedParam(request, "Description");
                }
                else {
                    description = "";
                }
                // Only non-blank filters enter the map. For example, a request with just
                // PaymentStatus=0 yields PaymentStatus=0, DateObject=Date and orderby=1, plus any
                // dates and location the helper methods return.
                final Map<String, String> params = new HashMap<String, String>();
                if (this.isNotBlank(supplierId)) {
                    params.put("ID", supplierId);
                }
                if (this.isNotBlank(deptId)) {
                    params.put("DeptID", deptId);
                }
                if (this.isNotBlank(batchRefNo)) {
                    params.put("BatchRefNo", batchRefNo);
                }
                if (this.isNotBlank(description)) {
                    params.put("Description", description);
                }
                if (this.isNotBlank(paymentStatus)) {
                    params.put("PaymentStatus", paymentStatus);
                }
                if (this.isNotBlank(locationId)) {
                    params.put("LocationID", locationId);
                }
                if (this.isNotBlank(userId)) {
                    params.put("UserID", userId);
                }
                if (this.isNotBlank(startDate)) {
                    params.put("startDate", startDate);
                }
                if (this.isNotBlank(stopDate)) {
                    params.put("stopDate", stopDate);
                }
                if (this.isNotBlank(dtObject)) {
                    params.put("DateObject", dtObject);
                }
                params.put("orderby", "1");
                // The paging info supplies the select prefix and the limit clause. fullQry is kept
                // without the limit so the pagination builders get the unpaged query.
                final QueryParts paging = this.createPageInfo(request, userContext);
                final String qrySelectPart = "SELECT " + paging.getSelectPrefix();
                final String qryWhere = SqlQueries.buildSupplierInvoiceSelect(params);
                final String fullQry = qrySelectPart + qryWhere;
                final String pagedQuery = fullQry + " " + paging.limitClause;
                final QueryResult rs = database.executeQuery(pagedQuery);
                int totalCount = 0;
                int rowBackground = 0;
                // canAprove is 1 only for access id 231. It is echoed once in the XML header and
                // combined per row with the pending status.
                int canAprove = 0;
                if (userContext.hasAccessId(231)) {
                    canAprove = 1;
                }
                if (rpMode == 1) {
                    // The Loc column appears only when multi-office is 1, matching the conditional
                    // cell in each row, so header and rows keep the same column count.
                    appendString(listContent, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th st=\"0\">" + this.translateLabel(userContext, "Status") + "</th>" + "<th class=\"aggdate\" st=\"4\" >" + this.translateLabel(userContext, "Date") + "</th>  " + "<th st=\"3\">" + this.translateLabel(userContext, "Payment Due Date") + "</th>" + "<th class=\"aggregateable\" st=\"2\">" + this.translateLabel(userContext, "Amount") + "</th>" + "<th st=\"2\">" + this.translateLabel(userContext, userContext.getSupplierLabel()) + "</th>" + "<th st=\"0\">" + this.translateLabel(userContext, "Batch RefNo") + "</th>    \n" + "<th st=\"0\">" + this.translateLabel(userContext, "Description") + "</th>    \n" + "<th st=\"5\">" + this.translateLabel(userContext, userContext.getUserLabel()) + "-ID</th>" + ((userContext.getMultiOfficeLocation() == 1) ? ("<th title='" + this.translateLabel(userContext, userContext.getOfficeLocationLabel()) + "' st=\"1\">" + this.translateLabel(userContext, "Loc") + "</th>" + "") : "") + "<th class=\"aggdate\" st=\"4\" >" + this.translateLabel(userContext, "Date/Time") + "</th>  " + "</tr>" + "</thead>" + "<tbody>");
                }
                if (rpMode == 2) {
                    // The XML root is opened here and closed only after the totals at the end of
                    // mode 2.
                    appendString(listContent, "<data>" + this.buildPaginationXml(userContext, database, paging, fullQry) + "<MO>" + userContext.getMultiOfficeLocation() + "</MO>" + "<CanAprove>" + canAprove + "</CanAprove>");
                }
                // Totals are keyed by currency id. In converted mode every row uses key 0, so
                // there is a single combined total.
                final Map<Integer, CurrencyTotals> currencyTotalsMap = new HashMap<Integer, CurrencyTotals>();
                while (rs.next()) {
                    if (rowBackground == 1) {
                        rowBackground = 0;
                    }
                    else {
                        rowBackground = 1;
                    }
                    // The counter covers only the rows of the current page, since the query
                    // carries the limit clause. It supplies the SN attribute and the Total Records
                    // figure.
                    ++totalCount;
                    int rowCanAprove = 0;
                    // A row is approvable only when the user can approve and the row's
                    // PaymentStatus is 0.
                    if (canAprove == 1 && rs.getInt("PaymentStatus") == 0) {
                        rowCanAprove = 1;
                    }
                    if (rpMode == 1) {
                        // This writes the first four cells. The amount cell comes from the
                        // currency switch and the rest after it, so this append order must follow
                        // the header's column order.
                        appendString(listContent, "<tr><td>" + rs.getString("ID") + "<a href=\"Supp_SInvoiceViewDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" " + " title=\"Details of  Service Invoice with ID:" + rs.getString("ID") + "\" " + "            ><i class=\"taskicon fa fa-info-circle\"/></a>" + "</td>" + "\t\t<td>" + ((rs.getInt("PaymentStatus") == 1) ? "<i class=\"taskicon green fa fa-check \" title=\"Paid\"/>" : "") + ((rs.getInt("PaymentStatus") == 0) ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>" : "") + "</td>\t\n" + "<td>" + this.formatDateWithFallback(userContext.timeZoneOffset, rs.getString("Date"), rs.getString("DateTime_")) + "</td>\t\n" + "<td>" + this.formatDateWithFallback(userContext.timeZoneOffset, rs.getString("PaymentDueDate"), rs.getString("DateTime_")) + "</td>" + "");
                    }
                    if (rpMode == 2) {
                        // The Result element is left open here. Currency and Amount attributes are
                        // added in the switch, and the element is closed with " />" at the end of
                        // the loop body.
                        appendString(listContent, "<Result SN=\"" + totalCount + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "PaymentStatus=\"" + rs.getString("PaymentStatus") + "\" " + "UserID=\"" + rs.getString("UserID") + " : " + escapeMarkup(userContext.getStaffNameByIndex(rs.getInt("UserID"))) + "\" " + "DateTime=\"" + this.formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" " + "Date=\"" + this.formatDateWithFallback(userContext.timeZoneOffset, rs.getString("Date"), rs.getString("DateTime_")) + "\" " + "PaymentDueDate=\"" + this.formatDateWithFallback(userContext.timeZoneOffset, rs.getString("PaymentDueDate"), rs.getString("DateTime_")) + "\" " + "Description=\"" + escapeMarkup(rs.getString("Description")) + "\" " + "LocationID=\"" + rs.getString("LocationID") + " : " + escapeMarkup(rs.getString("OfficeLocation")) + "\" " + "BatchRefNo=\"" + escapeMarkup(rs.getString("BatchRefNo")) + "\" " + "SupplierID=\"" + rs.getString("SupplierID") + "\" " + "CanAprove=\"" + rowCanAprove + "\" ");
                    }
                    int localCurrencyID = 0;
                    float toGc = 1.0f;
                    // Currency option 1 converts each amount by its ToGCRate and keeps that rate
                    // in toGc while the bucket stays 0. For example, Amount 100 at rate 1.5 is
                    // shown as 150 and adds 150 to bucket 0.
                    switch (currencyTy) {
                        case 1: {
                            if (rpMode == 1) {
                                appendString(listContent, "<td>" + this.formatDoubleWithPrefix(rs.getDouble("Amount") * rs.getFloat("ToGCRate"), userContext.getCurrencyHtmlEntity()) + "</td>" + "");
                            }
                            if (rpMode == 2) {
                                appendString(listContent, "Currency=\"" + userContext.getCurrencyHtmlEntity() + "\" " + "Amount=\"" + this.formatDouble(rs.getDouble("Amount") * rs.getFloat("ToGCRate")) + "\" ");
                            }
                            toGc = rs.getFloat("ToGCRate");
                            break;
                        }
                        // Other options show the raw amount, keep toGc at 1 and bucket the total
                        // by the row's Currency id.
                        default: {
                            if (rpMode == 1) {
                                appendString(listContent, "<td>" + this.formatDoubleWithPrefix(rs.getDouble("Amount"), userContext.getCurrencyHtmlEntity()) + "</td>" + "");
                            }
                            if (rpMode == 2) {
                                appendString(listContent, "Currency=\"" + userContext.getCurrencyEntityById(rs.getInt("Currency")) + "\" " + "Amount=\"" + this.formatNumber(rs.getDouble("Amount"), 2) + "\" ");
                            }
                            localCurrencyID = rs.getInt("Currency");
                            break;
                        }
                    }
                    // A bucket is created the first time its currency id appears.
                    CurrencyTotals ctots = currencyTotalsMap.get(localCurrencyID);
                    if (ctots == null) {
                        ctots = new CurrencyTotals(localCurrencyID);
                        currencyTotalsMap.put(localCurrencyID, ctots);
                    }
                    // Slot 1 is the slot read back by getTotal(1) when the totals are written out.
                    ctots.add(1, rs.getDouble("Amount") * toGc);
                    if (rpMode == 1) {
                        // Closes the row with supplier, reference, description, user, the optional
                        // location cell and the registration time.
                        appendString(listContent, "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\"Details of " + userContext.getSupplierLabel() + " with ID:" + rs.getString("SupplierID") + "\">" + "" + rs.getString("SupplierID") + " : " + escapeMarkup(rs.getString("SupplierName")) + "</a>" + "</td>" + "<td>" + escapeMarkup(rs.getString("BatchRefNo")) + "</td>" + "<td>" + escapeMarkup(rs.getString("Description")) + "</td>" + "<td>" + rs.getString("UserID") + " : " + escapeMarkup(userContext.getStaffNameByIndex(rs.getInt("UserID"))) + "</td>" + ((userContext.getMultiOfficeLocation() == 1) ? ("<td>" + rs.getString("LocationID") + " : " + escapeMarkup(rs.getString("OfficeLocation")) + "</td>" + "") : "") + "<td>" + this.formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>\t\n" + "</tr>");
                    }
                    if (rpMode == 2) {
                        appendString(listContent, " />\t");
                    }
                }
                rs.close();
                if (rpMode == 1) {
                    appendString(listContent, "</tbody></table></div>");
                }
                if (rpMode == 1) {
                    appendString(listContent, this.buildPaginationNav(userContext, database, paging, fullQry));
                }
                if (rpMode == 1) {
                    // The record total uses the same paging info as the table and counts only the
                    // rows shown on this page.
                    appendString(listContent, this.buildTotalsHtml(userContext, paging, this.translateLabel(userContext, "Total") + " " + this.translateLabel(userContext, "Records"), this.formatDouble((double)totalCount)));
                }
                if (rpMode == 2) {
                    appendString(listContent, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + this.formatDouble((double)totalCount) + "\"/>");
                }
                // A HashMap gives no fixed order, so the per-currency total lines can appear in
                // any order. Each entry is reset after it is written.
                currencyTotalsMap.forEach((Integer currencyId, CurrencyTotals aTotalEntry) -> {
                    if (rpMode == 1) {
                        appendString(listContent, this.buildTotalsHtml(userContext, this.translateLabel(userContext, "Total"), this.formatDoubleWithPrefix(aTotalEntry.getTotal(1), userContext.getCurrencyEntityById(aTotalEntry.getCurrencyId()))));
                    }
                    if (rpMode == 2) {
                        appendString(listContent, "<Totals    Name=\"Total\"  Currency=\"" + userContext.getCurrencyEntityById(aTotalEntry.getCurrencyId()) + " \"" + " Value=\"" + this.formatNumber(aTotalEntry.getTotal(1), 2) + "\"/> \n");
                    }
                    aTotalEntry.reset();
                });
                currencyTotalsMap.clear();
                if (rpMode == 2) {
                    appendString(listContent, "</data>");
                    // Mode 2 leaves the switch here, right after closing the XML root.
                    break;
                }
                break;
            }
        }
        this.renderResponse(request, response, database, userContext, this.translateLabel(userContext, "View Service Invoice"), listContent, rpMode);
    }
    
    // Replaces the five markup characters with entities and returns null for null. For example,
    // O'Neil & Co becomes O&#39;Neil &amp; Co, which fits both the table cells and the
    // double-quoted XML attributes.
    private static String escapeMarkup(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    
    @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_SInvoiceView";
    }
}
