/*
 * Renders the supplier view page and chooses its output from the rpMode parameter. Modes 1 to 3
 * turn request parameters into a filter map and build the SQL from SqlQueries.suppliersQuery,
 * custom field conditions and a paging clause, then walk the result once: mode 1 writes an HTML
 * table with footers, mode 2 writes an XML data block, and mode 3 writes no rows. Modes 4 and 5
 * add nothing, and any other value writes the search form, whose field names match the parameters
 * the query modes read. Every branch ends in renderResponse with the buffer ret, and escapeHtml
 * encodes text taken from the database.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_View", urlPatterns = {"/Supp_View", "/Supp_View.jsp"})
public class SupplierViewServlet extends BaseServlet {

    // Module "108" is checked after renderPage has run, and its result is not used; the page
    // content built below goes into ret, which is handed to renderResponse at the end.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uc) {
        renderPage(request, response, uc, db);
        hasModuleAccess(request, uc, db, "108", true);
        // urlExtra is the script name; besides prefixing the date block id, it is passed to
        // writeSearchBox and writeFetchDataForm.
        String urlExtra = getScriptName(request);
        StringBuilder ret = new StringBuilder();
        // Any value other than 1 to 5 lands in the default branch and shows the search form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String pageExtra = "";
                // The location filter is only built when suppliers are tied to locations;
                // otherwise pageExtra stays empty and no LocationID key is added below.
                if (uc.getSettingInt("SupplierAttachedToLocation") == 1) {
                    pageExtra = buildLocationFilter(request, uc, db);
                }
                String id = "";
                String contactName = "";
                String email = "";
                String status = "";
                int currentBal = 0;
                String address = "";
                String stateRegion = "";
                String country = "";
                String mobileNumber = "";
                String website = "";
                String companyName = "";
                String dateObjectParam = getParamString(request, "DateObject");
                String dateObject = "";
                // DateObject names the date column to filter on ("DateReg" or "LastTransDate" from
                // the search form's radio buttons); the empty "None" choice leaves dateObject empty.
                if (isNotNullString( dateObjectParam)) {
                    // The raw value only decides whether the parameter is present. The stored
                    // value is the sanitized one, and it then decides whether the date bounds are
                    // kept.
                    dateObject = getSanitizedParam(request, "DateObject");
                }
                String sStartDate = "";
                String sStopDate = "";
                // Both bounds are fetched first and then cleared when no date column was chosen,
                // so a date range on its own never filters; for example, an empty DateObject with
                // any start date yields no startDate key.
                sStartDate = getStartDateFilter(request, uc);
                sStopDate = getStopDateFilter(request, uc);
                if (dateObject.isEmpty()) {
                    sStartDate = "";
                    sStopDate = "";
                }
                // CurrentBal is parsed as an integer only when it is present; the form offers -1,
                // 0 and 1, and only the sign is used below.
                if (isNotNullString( getParamString(request, "CurrentBal"))) {
                    currentBal = getIntParam(request, "CurrentBal");
                }
                // Each text filter is read through getSanitizedParam only when the raw parameter
                // passes isNotNullString. An absent parameter leaves its variable empty, and the
                // blank checks below then leave it out of the map.
                if (isNotNullString( getParamString(request, "ID"))) {
                    id = getSanitizedParam(request, "ID");
                }
                if (isNotNullString( getParamString(request, "ContactName"))) {
                    contactName = getSanitizedParam(request, "ContactName");
                }
                if (isNotNullString( getParamString(request, "CompanyName"))) {
                    companyName = getSanitizedParam(request, "CompanyName");
                }
                if (isNotNullString( getParamString(request, "Status"))) {
                    status = getSanitizedParam(request, "Status");
                }
                if (isNotNullString( getParamString(request, "Address"))) {
                    address = getSanitizedParam(request, "Address");
                }
                if (isNotNullString( getParamString(request, "State_Region"))) {
                    stateRegion = getSanitizedParam(request, "State_Region");
                }
                if (isNotNullString( getParamString(request, "Country"))) {
                    country = getSanitizedParam(request, "Country");
                }
                if (isNotNullString( getParamString(request, "Email"))) {
                    email = getSanitizedParam(request, "Email");
                }
                if (isNotNullString( getParamString(request, "Website"))) {
                    website = getSanitizedParam(request, "Website");
                }
                if (isNotNullString( getParamString(request, "MobileNumber"))) {
                    mobileNumber = getSanitizedParam(request, "MobileNumber");
                }
                Map<String, String> sfm = new HashMap<>();
                // Status defaults to "1" (enabled only) and is overwritten below when the
                // request carries a Status value. The form's "Any" option sends an empty value,
                // which fails the blank check, so the default stays in force.
                sfm.put("Status", "1");
                // Map keys match the request parameter names, except startDate and stopDate, which
                // carry the range bounds for the column named under DateObject.
                if (isNotBlank(id)) {
                    sfm.put("ID", id);
                }

                // Only the sign matters: 1 (Creditors) becomes ">0", -1 (Debtors) becomes "<0",
                // and 0 (Any) adds no key; a value of 5 would also give ">0".
                if (currentBal > 0) {
                    sfm.put("CurrentBal", ">0");
                }
                if (currentBal < 0) {
                    sfm.put("CurrentBal", "<0");
                }
                if (isNotBlank(contactName)) {
                    sfm.put("ContactName", contactName);
                }
                if (isNotBlank(companyName)) {
                    sfm.put("CompanyName", companyName);
                }
                if (isNotBlank(address)) {
                    sfm.put("Address", address);
                }
                if (isNotBlank(stateRegion)) {
                    sfm.put("State_Region", stateRegion);
                }
                if (isNotBlank(country)) {
                    sfm.put("Country", country);
                }
                if (isNotBlank(email)) {
                    sfm.put("Email", email);
                }
                if (isNotBlank(website)) {
                    sfm.put("Website", website);
                }
                if (isNotBlank(mobileNumber)) {
                    sfm.put("MobileNumber", mobileNumber);
                }
                // Because the bounds were cleared whenever dateObject is empty, startDate and
                // stopDate can only be present together with DateObject.
                if (isNotBlank(sStartDate)) {
                    sfm.put("startDate", sStartDate);
                }
                if (isNotBlank(sStopDate)) {
                    sfm.put("stopDate", sStopDate);
                }
                if (isNotBlank(dateObject)) {
                    sfm.put("DateObject", dateObject);
                }
                // Choosing Disabled sends "0", which replaces the default and lists disabled
                // suppliers.
                if (isNotBlank(status)) {
                    sfm.put("Status", status);
                }
                // The setting is checked again because pageExtra may be non-blank only when it was
                // built under the same setting above.
                if (uc.getSettingInt("SupplierAttachedToLocation") == 1 && isNotBlank(pageExtra)) {
                   sfm.put("LocationID", pageExtra);
                }
                QueryParts qp = createPageInfo(request, uc);
                String sql = "";
                // The filter map is turned into the WHERE clause by suppliersQuery. Custom field
                // conditions are appended after it, then qp.limitClause, which comes from createPageInfo and
                // is applied last, so it must stay at the end of the statement.
                sql = "SELECT " + SqlQueries.suppliersQuery(sfm);
                sql = sql + buildCustomFieldFilters("suppliers", 4, null, request,ret, uc, db);

                sql = sql + " " + qp.limitClause;
                // The query runs once, and the same QueryResult feeds whichever HTML or XML branch
                // rpMode selects; it is closed after the loop.
                QueryResult mrs = db.query(sql);
                // recCount counts only the rows returned after qp.limitClause, so the Total
                // Records and TotalSuppliers footers count this page's rows; it also numbers the
                // XML Result elements starting from 1.
                int recCount = 0;
                // alternating row flag, toggled per record
                int oddRow = 0;
                // Access id 247 turns the credit limit cell into an edit link and sets
                // CanSetLimit. Access id 246 adds the three financial columns or attributes and
                // the debit and credit totals.
                boolean canSetLimit = uc.hasAccessId(247);
                boolean showFinInfo = uc.hasAccessId(246);
                // computeTotals receives the full SQL, including the paging tail qp.limitClause.
                computeTotals(uc, db, qp, sql);
                String[] gsCustomQueryColumns = null;
                String[] gsCustomQueryColumnsDataTypes = null;
                // When this is false, the column arrays stay null, and every custom cell loop
                // below is guarded by the same flag.
                boolean gbCustomQuery = hasCustomFields("suppliers", 55, null, request, ret, uc, db);
                // The fixed headers go first; the three financial headers appear only with access
                // id 246, matching the three financial cells of each row.
                if (rpMode == 1) {
                    appendString(ret, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + translateLabel(uc, "Status") + "</th>  "
                            + "<th st=\"0\">" + translateLabel(uc, "Contact Name") + "</th>"
                            + "<th st=\"0\">" + translateLabel(uc, "Company Name") + "</th>"
                            + "<th st=\"0\">" + translateLabel(uc, "Mobile Number") + "</th>"
                            + "<th st=\"0\">" + translateLabel(uc, "Email") + "</th>"
                            + (showFinInfo ? "<th st=\"3\">" + translateLabel(uc, "Last Trans Date") + "</th>"
                                    + "<th st=\"2\">" + translateLabel(uc, "Current Balance") + "</th>"
                                    + "<th st=\"2\">" + translateLabel(uc, "Credit Limit") + "</th>" : "")
                            + "");
                    if (gbCustomQuery) {
                        // cq[0] holds the column names and cq[1] their type codes, and the cell
                        // loops read both arrays with the same index.
                        String[][] cq = getCustomFieldColumns("suppliers", 52, null, request, ret, uc, db);
                        gsCustomQueryColumns = cq[0];
                        gsCustomQueryColumnsDataTypes = cq[1];
                    }
                    // The location and Date Registered headers come after any custom field
                    // headers, matching the cell order of the rows below.
                    appendString(ret, ""
                            + (uc.getSettingInt("SupplierAttachedToLocation") == 1 ? "     <th st=\"0\">" + uc.getOfficeLocationLabel() + "</th>" : "") + "<th st=\"3\">" + translateLabel(uc, "Date Registered") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );
                }
                if (rpMode == 2) {
                    // The XML header carries pagination from buildPaginationXml and three flags:
                    // CanSetLimit and CanViewFinInfo as 1 or 0, and SAL as the raw
                    // SupplierAttachedToLocation setting value.
                    appendString(ret, "<data>"
                            + buildPaginationXml(uc, db, qp, sql)
                            + "<CanSetLimit>" + (canSetLimit ? "1" : "0") + "</CanSetLimit>"
                            + "<CanViewFinInfo>" + (showFinInfo ? "1" : "0") + "</CanViewFinInfo>"
                            + "<SAL>" + uc.getSettingInt("SupplierAttachedToLocation") + "</SAL>"
                    );
                    // The XML branch requests the column arrays with code 51, where the HTML
                    // branch uses 52; cell output in both branches depends on these arrays.
                    if (gbCustomQuery) {
                        String[][] cq = getCustomFieldColumns("suppliers", 51, null, request, ret, uc, db);
                        gsCustomQueryColumns = cq[0];
                        gsCustomQueryColumnsDataTypes = cq[1];
                    }
                }

                // Balances are summed over this page's rows, with negatives going into totalDr and
                // zero or positive values into totalCr. For balances -20, 0 and 35, totalDr is
                // -20, totalCr is 35, and the rows get the classes red, green and green.
                double totalDr = 0, totalCr = 0;
                while (mrs.next()) {
                    if (oddRow == 1) {
                        oddRow = 0;
                    } else {
                        oddRow = 1;
                    }
                    recCount = recCount + 1;
                    double cb = mrs.getDouble("SCurrentBal");
                    String cbclass = "";
                    if (cb < 0) {
                        cbclass = "red";
                    } else {
                        cbclass = "green";
                    }
                    if (cb < 0) {
                        totalDr += cb;
                    } else {
                        totalCr += cb;
                    }
                    if (rpMode == 1) {
                        // Each HTML row starts with the ID, followed by details, rate-analysis and
                        // edit links built from that ID. MobileNumber and Email become SMS and
                        // mail links only when isNotNullString accepts them. A zero balance leaves
                        // its cell empty. A zero credit limit shows "set limit" as the link text
                        // when the user has access id 247, and an empty cell otherwise.
                        appendString(ret, "<tr><td>"
                                + mrs.getString("ID")
                                + "<a href=\"Supp_Details.jsp?_durl=1&ID=" + mrs.getString("ID") + "\" title=\"" + translateLabel(uc,
                                        "Details of") + " " + translateLabel(uc, uc.getSupplierLabel()) + " with ID:" + mrs.getString("ID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + "<a href=\"Supp_Rate.jsp?_durl=1&ID=" + mrs.getString("ID") + "\" title=\"" + translateLabel(uc,
                                        "Supply Rate Analysis for") + " " + translateLabel(uc, uc.getUserLabel()) + " with ID:" + mrs.getString("ID") + "\"><i class=\"taskicon fa fa-line-chart\"/></a>"
                                + "<a href=\"Supp_Edit.jsp?_durl=1&ID=" + mrs.getString("ID") + "\" title=\"" + translateLabel(uc,
                                        "Edit") + " " + translateLabel(uc, uc.getSupplierLabel()) + " with ID:" + mrs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>"
                                + "</td>"
                                + "<td>"
                                + ((mrs.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"" + 1 + "\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"" + 0 + "\"/>")
                                + "</td>"
                                + "<td>" + escapeHtml(mrs.getString("ContactName")) + "</td>\t\t\n"
                                + "<td>" + escapeHtml(mrs.getString("CompanyName")) + "</td>"
                                + "<td>"
                                + (isNotNullString( mrs.getString("MobileNumber")) ? "<a href=\"User_SMS.jsp?To=" + escapeHtml(mrs.getString("MobileNumber")) + "\" "
                                        + "title=\"Send SMS to " + uc.getSupplierLabel() + " with ID:" + mrs.getString("ID") + " : " + escapeHtml(mrs.getString("ContactName")) + " \"" + ">" + escapeHtml(mrs.getString("MobileNumber")) + "</a>" : "") + "\t\t</td>\t\n"
                                + "<td>" + (isNotNullString( mrs.getString("Email")) ? "<a href=\"User_Mail.jsp?To=" + escapeHtml(mrs.getString("Email")) + "\" "
                                        + "title=\"Send Mail to " + uc.getUserLabel() + " with ID:" + mrs.getString("ID") + " : " + escapeHtml(mrs.getString("ContactName")) + " \"" + ">" + escapeHtml(mrs.getString("Email")) + "</a>" : "") + "\t\t</td>\t\t\n"
                                + ((showFinInfo ? "<td>" + formatDateWithFallback(uc.timeZoneOffset,mrs.getString("LastTransDate"), "") + "</td>\t\t\n"
                                        + "<td class='" + cbclass + "'>" + ((mrs.getDouble("SCurrentBal") != 0) ? formatDoubleWithPrefix(mrs.getDouble("SCurrentBal"), uc.getCurrencyHtmlEntity()) : "") + "</td>"
                                        + "<td>" + (canSetLimit ? "<a href=\"Supp_EditCreditLimit.jsp?_durl=1&ID=" + mrs.getString("ID") + "\" title=\"Edit Credit Limit for " + uc.getSupplierLabel() + " with ID:" + mrs.getString("ID") + "\" >" + ((mrs.getDouble("CreditLimit") != 0) ? formatDoubleWithPrefix(mrs.getDouble("CreditLimit"), uc.getCurrencyHtmlEntity()) : "set limit") + "</a>" : ((mrs.getDouble("CreditLimit") != 0) ? formatDoubleWithPrefix(mrs.getDouble("CreditLimit"), uc.getCurrencyHtmlEntity()) : "")) + "</td>"
                                : ""))
                                + "");
                        // Custom field cells are written in the same order as the header columns
                        // fetched above. Type codes: "1" number to two decimals, "2" yes/no
                        // icon, "3" date, "4" time, "5" progress icon; any other type is escaped
                        // text.
                        if (gbCustomQuery) {
                            // The loop length comes from the name array, and the same index reads
                            // the type array, so both must have the same length.
                            int ll = lengthOf(gsCustomQueryColumns);
                            for (int nnk = 0; nnk < ll; nnk++) {
                                String val = "";
                                switch (gsCustomQueryColumnsDataTypes[nnk]) {
                                    case "1": {
                                        val = formatNumber(mrs.getDouble(gsCustomQueryColumns[nnk]), 2);
                                        break;
                                    }
                                    case "2": {
                                        val = mrs.getString(gsCustomQueryColumns[nnk]);
                                        // Only the exact string "1" shows the check icon; null,
                                        // "0" and any other value show the cross.
                                        if ("1".equals(val)) {
                                            val = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                        } else {
                                            val = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                                        }
                                        break;
                                    }
                                    case "3": {
                                        // Date cells pass the time part of the row's DateTime
                                        // column as the third argument.
                                        val = formatDateWithFallback(uc.timeZoneOffset, mrs.getString(gsCustomQueryColumns[nnk]),
                                                getTimePart(mrs.getString("DateTime")));
                                        break;
                                    }
                                    case "4": {
                                        val = formatTimeAmPmDateValue(uc.timeZoneOffset, mrs.getString(gsCustomQueryColumns[nnk]));
                                        break;
                                    }
                                    case "5": {
                                        val = mrs.getString(gsCustomQueryColumns[nnk]);
                                        // As in case "2", equals is called on the literal, so a
                                        // null column value falls to the last branch.
                                        if ("1".equals(val)) {
                                            val = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                        } else if ("0".equals(val)) {
                                            val = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                                        } else {
                                            val = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                        }
                                        break;
                                    }

                                    // Any type code not listed above, including an empty string,
                                    // gets escaped text.
                                    default: {
                                        val = escapeHtml(mrs.getString(gsCustomQueryColumns[nnk]));
                                        break;
                                    }
                                }
                                // Each custom cell carries its column name and type code as
                                // attributes.
                                appendString(ret, "<td header=\""
                                + gsCustomQueryColumns[nnk]
                                + "\" type=\""
                                + gsCustomQueryColumnsDataTypes[nnk]
                                + "\" >" + val + "</td>");
                            }
                        }
                        // The location cell is written only under the same setting that wrote its
                        // header, which keeps cells and headers aligned; it shows getLocationName
                        // of the row's LocationID.
                        appendString(ret, ""
                                + (uc.getSettingInt("SupplierAttachedToLocation") == 1 ? "                           <td>" + uc.getLocationName(mrs.getInt("LocationID")) + "</td>" : "") + "\t\t\t\t<td>" + formatDateWithDefault(uc.timeZoneOffset,mrs.getString("DateReg")) + "</td>"
                                + ""
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // SN is the running row number, starting from 1. Text attributes pass
                        // through escapeHtml, which returns null for a null column, so string
                        // concatenation writes the word null. LastTransDate, CurrentBal and
                        // CreditLimit appear only with access id 246, and the class attribute
                        // repeats the red or green balance class.
                        appendString(ret, "<Result SN=\"" + recCount + "\" "
                                + "ID=\"" + mrs.getString("ID") + "\" "
                                + "Status=\"" + mrs.getString("Status") + "\" "
                                + "LocationID=\"" + mrs.getString("LocationID") + "\" "
                                + "ContactName=\"" + escapeHtml(mrs.getString("ContactName")) + "\" "
                                + "CompanyName=\"" + escapeHtml(mrs.getString("CompanyName")) + "\" "
                                + "MobileNumber=\"" + escapeHtml(mrs.getString("MobileNumber")) + "\" "
                                + "Email=\"" + escapeHtml(mrs.getString("Email")) + "\" "
                                + (showFinInfo ? "LastTransDate=\"" + formatDateWithFallback(uc.timeZoneOffset,mrs.getString("LastTransDate"), "") + "\" "
                                        + "CurrentBal=\"" + formatNumber(mrs.getDouble("SCurrentBal"), 2) + "\" "
                                        + "CreditLimit=\"" + formatDouble(mrs.getDouble("CreditLimit")) + "\" " : "")
                                + "DateReg=\"" + formatDateAmPm(uc.timeZoneOffset,mrs.getString("DateReg")) + "\" Currency=\" " + uc.getCurrencyHtmlEntity() + "  \" \n"
                                + "class=\"" + cbclass + "\" "
                                + ">\t");
                        // The XML custom cells are formatted less than the HTML ones: type 2
                        // writes the stored value instead of an icon, and type 5 falls through to
                        // escaped text. Each value is wrapped in an AFD element carrying its type
                        // code.
                        if (gbCustomQuery) {
                            int ll = lengthOf(gsCustomQueryColumns);
                            for (int nnk = 0; nnk < ll; nnk++) {
                                String val = "";
                                switch (gsCustomQueryColumnsDataTypes[nnk]) {
                                    case "1": {
                                        val = formatNumber(mrs.getDouble(gsCustomQueryColumns[nnk]), 2);
                                        break;
                                    }
                                    case "2": {
                                        val = mrs.getString(gsCustomQueryColumns[nnk]);
                                        break;
                                    }
                                    case "3": {
                                        val = formatDateWithFallback(uc.timeZoneOffset, mrs.getString(gsCustomQueryColumns[nnk]),
                                                getTimePart(mrs.getString("DateTime")));
                                        break;
                                    }
                                    case "4": {
                                        val = formatTimeAmPmDateValue(uc.timeZoneOffset, mrs.getString(gsCustomQueryColumns[nnk]));
                                        break;
                                    }
                                    case "5":
                                    default: {
                                        val = escapeHtml(mrs.getString(gsCustomQueryColumns[nnk]));
                                        break;
                                    }
                                }
                                appendString(ret, "<AFD dt=\""
                                + gsCustomQueryColumnsDataTypes[nnk]
                                + "\">" + val + "</AFD>");
                            }
                        }

                        appendString(ret, "</Result>\t");
                    }
                }
                // The result set is closed before the footers, and the pagination navigation
                // receives the same sql string that was run as the query.
                mrs.close();
                if (rpMode == 1) {
                    appendString(ret, "</tbody></table></div>");
                    appendString(ret, buildPaginationNav(uc, db, qp, sql));

                    // This call passes qp together with the label and value, while the debit and
                    // credit lines below use a form without qp.
                    appendString(ret, buildTotalsHtml(uc, qp, translateLabel(uc, "Total") + " " + translateLabel(uc, "Records"), formatDouble(recCount)));
                    if (showFinInfo) {
                        // A zero debit or credit total is left out of the HTML footer, while the
                        // XML footer below always emits both totals.
                        if (totalDr != 0) {
                            appendString(ret, buildTotalsHtml(uc,
                                    translateLabel(uc, "Total") + " " + translateLabel(uc, "Debit"),
                                    formatDoubleWithPrefix(totalDr, uc.getCurrencyHtmlEntity())));
                        }
                        if (totalCr != 0) {
                            appendString(ret, buildTotalsHtml(uc,
                                    translateLabel(uc, "Total") + " " + translateLabel(uc, "Credit"),
                                    formatDoubleWithPrefix(totalCr, uc.getCurrencyHtmlEntity())));
                        }
                    }
                }
                if (rpMode == 2) {
                    // TotalSuppliers is recCount passed through formatDouble, as in the HTML
                    // footer.
                    appendString(ret, "<Totals TotalSuppliers=\"" + formatDouble(recCount) + "\"/>");
                    if (showFinInfo) {
                        // Each value is the currency entity, a space and the sum to two decimals;
                        // totalDr is zero or negative, so a page with debtors shows a negative
                        // debit total.
                        appendString(ret, "<Totals Name=\"Total Debit\" Value=\"" + uc.getCurrencyHtmlEntity() + " " + formatNumber(totalDr, 2) + "\"/>"
                                + "<Totals Name=\"Total Credit\" Value=\"" + uc.getCurrencyHtmlEntity() + " " + formatNumber(totalCr, 2) + "\"/>");
                    }
                    // Closes the data element opened in the XML header.
                    appendString(ret, "</data>");
                }

                break;
            }
            // Modes 4 and 5 add nothing to ret, but renderResponse below still runs with the empty
            // buffer and their rpMode.
            case 4:
            case 5:
                break;
            default: {
                // The field names written here are the parameters the query modes read back.
                writeSearchBox(ret, uc, urlExtra, new String[]{});
               // This check decides whether the two-column wrapper and the custom search inputs
               // are written.
               boolean hasCustomFields = hasCustomFields("suppliers", 22, null, request, ret, uc, db);
                if (hasCustomFields) {
                    // When custom fields exist, the built-in inputs sit in a left half-width
                    // column and the custom search fields go into a second column opened further
                    // down; both wrappers are closed only in that later block.
                    appendString(ret, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }

                // The location selector appears only when suppliers are tied to locations, which
                // is the same condition under which the query modes read a location filter.
                if (uc.getSettingInt("SupplierAttachedToLocation") == 1) {
                    renderLocationSelect(ret, uc);
                }

                renderTextInput(ret, uc, "ID", translateLabel(uc, "ID"));
                // Enabled is preselected when HideDisabledRecordsinViews is 1; otherwise the first
                // option, Any, is shown as selected and sends an empty Status.
                writeFormGroupField(ret, uc, translateLabel(uc, "Status"), 
                        "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + translateLabel(uc, "Any") + "</option>"
                        + "<option value=\"1\" " + (uc.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + translateLabel(uc, "Enabled") + "</option>"
                        + "<option value=\"0\" >" + translateLabel(uc, "Disabled") + "</option>"
                        + "</select>");
                renderTextInput(ret, uc, "ContactName", translateLabel(uc, "Contact Name"));
                renderTextInput(ret, uc, "CompanyName", translateLabel(uc, "Company Name"));
                renderTextInput(ret, uc, "Address", translateLabel(uc, "Address"));
                renderTextInput(ret, uc, "State_Region", translateLabel(uc, "State/Region"));
                renderTextInput(ret, uc, "Email", translateLabel(uc, "Email"));
                renderTextInput(ret, uc, "Website", translateLabel(uc, "Website"));
                // The option values -1, 0 and 1 match the sign handling of CurrentBal in the query
                // branch.
                writeFormGroupField(ret, uc, translateLabel(uc, "Current Balance"), "<select class=\"form-control\" name=\"CurrentBal\"  >"
                        + "<option value='0'>" + translateLabel(uc, "Any") + "</option>"
                        + "<option value='-1' >" + translateLabel(uc, "Debtors") + "</option>"
                        + "<option value='1' >" + translateLabel(uc, "Creditors") + "</option>"
                        + "</select>");
                // Each radio button toggles the date range block below. The element id is
                // prefixed with urlExtra so that the script targets this page's own block.
                writeFormGroupField(ret, uc, translateLabel(uc, "Date") + " " + translateLabel(uc, "parameter") + " " + translateLabel(uc, "to") + " " + translateLabel(uc, "use"), 
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"\" "
                        + "onclick=\"$('#" + urlExtra + "dateparameter').hide('slow')\" checked    />"
                        + "None &nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateReg\" "
                        + "onclick=\"$('#" + urlExtra + "dateparameter').show('slow')\"     />"
                        + "Date Registered &nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"LastTransDate\" "
                        + "onclick=\"$('#" + urlExtra + "dateparameter').show('slow')\"   />"
                        + "Last Transaction Date \n");
                // The date range inputs start hidden; the radio handlers above show or hide this
                // block, and None is checked by default.
                appendString(ret, "<div id=\"" + urlExtra + "dateparameter\" style=\"display:none\">   \n");
                renderBlankDateRange(ret, uc);
                appendString(ret, "</div>");

// This block also closes the wrappers opened before the built-in inputs.
if (hasCustomFields) {
                    appendString(ret, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    appendCustomFields("suppliers", 2, null, request, ret, uc, db);
                    appendString(ret, "</div></div>");
                }
                writeFetchDataForm(ret, uc, urlExtra);

                break;
            }
        }
        // The title passed is the translation of "View " joined with the supplier label as a
        // single string.
        renderResponse(request, response, db, uc, translateLabel(uc,"View " + uc.getSupplierLabel()), ret, rpMode);
    }

    // Encodes the five HTML-significant characters and returns null for null input. For example,
    // a<"b" becomes a&lt;&quot;b&quot;.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // The builder starts at the input length and grows as entities lengthen the output, so
        // text without any of the five characters comes back unchanged.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters other than the five are copied unchanged, including non-ASCII ones.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

     @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_View";
    }

}
