/*
 * Serves the customer picker popup. Depending on rpMode it either searches customers and writes
 * one page of results as an HTML table (mode 1) or as an XML data block (mode 2), or it builds the
 * popup shell (any mode outside 1–5). The shell holds a quick registration form and a search form.
 * Request parameters are collected into a search map that SqlQueries.customersQuery turns into
 * SQL; the query is paged, re-sorted by name and written row by row into one shared StringBuilder.
 * Permission IDs and user settings decide which columns, attributes and form fields appear, and
 * every mode ends in a single renderResponse call.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped to both the bare name and the .jsp name, so the search box built at the end of the
 * default branch, which posts to Cust_PopJS.jsp, reaches this servlet.
 */
@WebServlet(name = "Cust_PopJS", urlPatterns = {"/Cust_PopJS", "/Cust_PopJS.jsp"})
public class CustomerPopServlet extends BankedCashServlet {
 
    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_Pop";
    }
 
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
            renderPage(request, response, userContext, db);
            hasAnyModuleAccess(request, userContext, db, "4,80", false);

            // scriptName prefixes element ids in the default branch (the response target, the
            // regedit form, the PriceDiscountPercent field), so the generated script can find the
            // elements the form helpers write.
            String scriptName = getScriptName(request);
            StringBuilder buffer = new StringBuilder();
            
            int rpMode = getIntParam(request, "rpMode");
        // Mode 1 returns an HTML table and mode 2 an XML document. Mode 3 runs the same query and
        // totals but appends nothing in the row loop, and modes 4 and 5 append nothing at all. Any
        // other value, including whatever getIntParam yields when the parameter is absent, draws
        // the popup shell.
        switch (rpMode) {
            // Case 1 has no body and no break, so it runs the case 2/3 code; the rpMode checks
            // inside that code pick the output format.
            case 1:

            case 2:
            case 3:
                String sortedQuery = "";
                String strSql = "";
                String locationId = "";
                //check for locaction
                if (userContext.getSettingInt("CustomerAttachedToLocation") == 1) {
                    // A location filter is built only when customers are tied to locations;
                    // otherwise locationId stays empty and LocationID is left out of the search
                    // map.
                    locationId = this.buildLocationFilter(request, userContext, db);
                }
                String custID = "";
                // Each filter follows one pattern: check that the raw parameter is present, then
                // read its sanitized value. An absent parameter leaves the empty string, which the
                // isNotBlank checks further down keep out of the map.
                if (isNotNullString(this.getParamString(request, "ID"))) {
                    custID = getSanitizedParam(request, "ID");
                }
                String IDS = "";
                if (isNotNullString(this.getParamString(request, "IDS"))) {
                    IDS = getSanitizedParam(request, "IDS");
                }
                // A single ID typed into the IDS box becomes an exact ID search: IDS=42 sets
                // custID to 42 and clears IDS, so the map gets ID=42. IDS=3,7 contains a comma and
                // is passed on unchanged under IDS. A single IDS value also overrides any separate
                // ID parameter.
                if (isNotBlank(IDS) && !IDS.contains(",")) {
                    custID = IDS;
                    IDS = "";
                }
                String custName = "";
                if (isNotNullString(this.getParamString(request, "CustName"))) {
                    custName = getSanitizedParam(request, "CustName");
                }
                String custCoyName = "";
                if (isNotNullString(this.getParamString(request, "CompanyName"))) {
                    custCoyName = getSanitizedParam(request, "CompanyName");
                }
                String custAddress = "";
                if (isNotNullString(this.getParamString(request, "Address"))) {
                    custAddress = getSanitizedParam(request, "Address");
                }
                String stateRegion = "";
                if (isNotNullString(this.getParamString(request, "State_Region"))) {
                    stateRegion = getSanitizedParam(request, "State_Region");
                }
                String custCountry = "";
                if (isNotNullString(this.getParamString(request, "Country"))) {
                    custCountry = getSanitizedParam(request, "Country");
                }
                String custEmail = "";
                if (isNotNullString(this.getParamString(request, "Email"))) {
                    custEmail = getSanitizedParam(request, "Email");
                }
                String custWebsite = "";
                if (isNotNullString(this.getParamString(request, "Website"))) {
                    custWebsite = getSanitizedParam(request, "Website");
                }
                String mobileNumber = "";
                if (isNotNullString(this.getParamString(request, "MobileNumber"))) {
                    mobileNumber = getSanitizedParam(request, "MobileNumber");
                }
                String uIdToUse = "";
                // Users without access ID 80 get their own user ID under UserID in the search map;
                // users with that access get no UserID key.
                if (!userContext.hasAccessId(80)) {
                    uIdToUse = userContext.getUserId() + "";
                }
                Map<String, String> searchMap = new HashMap<>();
                // Status is fixed at 1 for every search, and no request parameter changes it.
                searchMap.put("Status", "1");
                // Only non-blank filters become map keys, so customersQuery sees just the criteria
                // that were filled in.
                if (isNotBlank(custID)) {
                    searchMap.put("ID", custID);
                }
                if (isNotBlank(IDS)) {
                    searchMap.put("IDS", IDS);
                }
                if (isNotBlank(custName)) {
                    searchMap.put("CustName", custName);
                }

                if (isNotBlank(custCoyName)) {
                    searchMap.put("CompanyName", custCoyName);
                }
                if (isNotBlank(custAddress)) {
                    searchMap.put("Address", custAddress);
                }
                if (isNotBlank(stateRegion)) {
                    searchMap.put("State_Region", stateRegion);
                }
                if (isNotBlank(custCountry)) {
                    searchMap.put("Country", custCountry);
                }
                if (isNotBlank(custEmail)) {
                    searchMap.put("Email", custEmail);
                }
                if (isNotBlank(custWebsite)) {
                    searchMap.put("Website", custWebsite);
                }
                if (isNotBlank(mobileNumber)) {
                    searchMap.put("MobileNumber", mobileNumber);
                }
                if (isNotBlank(locationId)) {
                    searchMap.put("LocationID", locationId);
                }
                if (isNotBlank(uIdToUse)) {
                    searchMap.put("UserID", uIdToUse);
                }
                int crTo = 1;
                int crRate = 0;
                String[] crSplit;
                // PointToDiscountRate is read as two integers joined by '=', points first and rate
                // second; for example, 100=5 gives crTo 100 and crRate 5. While the point system
                // is on, the setting must contain '=', because index 1 is read unconditionally.
                // With the system off, crTo 1 and crRate 0 stay unused.
                if (userContext.getSettingInt("PointAccuSystem") == 1) {
                    crSplit = userContext.getSettingText("PointToDiscountRate").split("=");
                    crTo = this.parseIntSafe(crSplit[0]);
                    crRate = this.parseIntSafe(crSplit[1]);
                }

                QueryParts qp = createPageInfo(request, userContext);
                // With the point system on, a computed PointValue column is prepended: under
                // 100=5, a PointBal of 250 yields (250/100)*5 = 12.5. The row code reads
                // PointValue only under the same setting, so it never asks for the column when it
                // is absent.
                strSql = "SELECT " + (userContext.getSettingInt("PointAccuSystem") == 1 ? "(`PointBal`/" + crTo + ")*" + crRate + " as `PointValue`," : "") + SqlQueries.customersQuery(searchMap);
                // The custom-field filter text must be appended before the ordering and limit text
                // added next.
                strSql += buildCustomFieldFilters(4, null, request, buffer, userContext, db);

                strSql += " order by `ID` desc";
                strSql += " " + qp.limitClause;

                // The inner query picks the page by newest ID first (order by ID desc plus the
                // page limit), and the outer select re-sorts only that page by name. With a 20-row
                // page, the response holds the 20 highest matching IDs, shown alphabetically.
                sortedQuery = " select * from (" + strSql + ") as `sub` order by `CustName` asc ";
                QueryResult rs = db.executeQuery(sortedQuery);
                // sn counts rows as they are written and becomes the TotalCustomers figure in XML
                // mode.
                int sn = 0;
                //hide and display  of action and add/edit buttons
                boolean canFinInfo = userContext.hasAccessId(5);
                // Access ID 5 controls the balance, last-transaction and credit-limit output, and
                // ID 49 the edit column. Both are read once here and reused for every row.
                boolean canEdit = userContext.hasAccessId(49);

                // Totals are computed from the same paged, sorted query the rows come from.
                computeTotals(userContext, db, qp, sortedQuery);
                String[] customHeaders = null;
                String[] customFieldType = null;
                boolean customFieldsExist = false;
                // The custom-field check runs before the format branches, but the header and type
                // arrays are filled only in modes 1 and 2. In mode 3 they stay null, and the row
                // loop appends nothing in that mode.
                customFieldsExist = this.hasCustomFields(33, null, request, buffer, userContext, db);

                if (rpMode == 1) {
                    // Header cells follow the order of the row cells built in the loop: ID,
                    // contact name, company, mobile, last transaction date, current balance,
                    // credit limit, address, discount, point value, amount discount and price
                    // discount. A header added here needs a matching cell in the row. The edit
                    // header is appended after getCustomFieldColumns runs.
                    this.appendString(buffer, new StringBuilder().append("<div  class=\"scrolldiv table-responsive\">").append("<table class=\"customerpoptable advtablesorter table table-condensed table-striped table-hover\" >").append("<thead>").append("<tr>").append("<th st=\"1\">ID</th>").append("<th st=\"0\">").append(this.translateLabel(userContext, userContext.getContactNameLabel())).append("</th>").append("<th st=\"0\" class='").append(userContext.getSettingInt("CustomerCoyNameUse") == 1 ? "" : "hide").append("'>").append(this.translateLabel(userContext, userContext.getCompanyNameLabel())).append("</th>").append("<th st=\"0\">").append(this.translateLabel(userContext, "Mobile")).append("</th>").append("<th st=\"3\" class='hide'>").append(this.translateLabel(userContext, "Last TransDate")).append("</th>").append("<th st=\"2\" class='").append(canFinInfo ? "" : "hide").append("'>").append(this.translateLabel(userContext, "Current Balance")).append("</th>").append("<th st=\"2\" class='hide'>").append(this.translateLabel(userContext, "Credit Limit")).append("</th>").append("<th st=\"0\" class='hide'>").append(this.translateLabel(userContext, "Address")).append("</th>").append("<th st=\"0\" class='hide'>").append(this.translateLabel(userContext, "P/SDiscount Rates")).append("</th>").append("<th st=\"0\" class='hide'>").append(this.translateLabel(userContext, "Point Value")).append("</th>").append("<th st=\"0\" class='hide'>").append(this.translateLabel(userContext, "Amount Discount Rates")).append("</th>").append("<th st=\"0\" class='hide'>").append(this.translateLabel(userContext, "Price Discount Rate")).append("</th>").toString());

                    if (customFieldsExist) {
                        // cusRetVal[0] holds column names and cusRetVal[1] their types. The row
                        // loop indexes both with the same j, so the type array needs an entry for
                        // every name.
                        String[][] cusRetVal = getCustomFieldColumns(32, null, request, buffer, userContext, db);
                        customHeaders = cusRetVal[0];
                        customFieldType = cusRetVal[1];
                    }
                    this.appendString(buffer, new StringBuilder().append("<th st=\"0\" class='").append(canEdit ? "" : "hide").append("'></th>").append("</tr>").append("</thead>").append("<tbody>").toString());
                }
                if (rpMode == 2) {
                    // The XML response opens with pagination data and the two permission flags,
                    // each given as an empty string or hide, as in the HTML class attributes.
                    this.appendString(buffer, new StringBuilder().append("<data>").append(buildPaginationXml(userContext, db, qp, sortedQuery)).append("<CanFinInfo>").append(canFinInfo ? "" : "hide").append("</CanFinInfo>").append("<CanEdit>").append(canEdit ? "" : "hide").append("</CanEdit>").toString());

                    if (customFieldsExist) {
                        String[][] cusRetVal = getCustomFieldColumns(31, null, request, buffer, userContext, db);
                        customHeaders = cusRetVal[0];
                        customFieldType = cusRetVal[1];
                    }

                }

                int balFlag = 0;
                // Rows arrive in name order from the outer select.
                while (rs.next()) {
                    sn = sn + 1;

                    // balFlag is reset for every row: 1 for a negative current balance, otherwise
                    // 0. HTML turns it into the red or green class, and XML sends it as Indept.
                    balFlag = 0;

                    if (rs.getDouble("CurrentBal") < 0) {
                        balFlag = 1;
                    }

                    if (rpMode == 1) {

                        // Clicking a row hands it to the customer picker, and the R_<ID> class
                        // identifies the row by customer ID. Text columns go through escapeMarkup
                        // and money columns through formatDoubleWithPrefix with the currency
                        // entity. The point cell shows the raw double, or the literal 0 when the
                        // point system is off.
                        this.appendString(buffer, new StringBuilder().append("<tr onclick=\"pU.customerpicker.setSelectedValue_Hide(this)\" class=\"link R_").append(escapeMarkup(rs.getString("ID"))).append("\">").append("<td>").append(escapeMarkup(rs.getString("ID"))).append("</td>").append("<td>").append(escapeMarkup(rs.getString("CustName"))).append("</td>").append("<td class='").append(userContext.getSettingInt("CustomerCoyNameUse") == 1 ? "" : "hide").append("'>").append(escapeMarkup(rs.getString("CompanyName"))).append("</td>").append("<td>").append(escapeMarkup(rs.getString("MobileNumber"))).append("</td>").append("<td style='display:none' class='").append(canFinInfo ? "" : "hide").append("'>").append(escapeMarkup(rs.getString("LastTransDate"))).append("</td>").append("<td class='").append(balFlag == 1 ? "red" : "green").append(" ").append(canFinInfo ? "" : "hide").append("'>").append(this.formatDoubleWithPrefix(rs.getDouble("CurrentBal"), userContext.getCurrencyHtmlEntity())).append("</td>").append("<td style='display:none' class='").append(canFinInfo ? "" : "hide").append("'>").append(this.formatDoubleWithPrefix(rs.getDouble("CreditLimit"), userContext.getCurrencyHtmlEntity())).append("</td>").append("<td style='display:none'>").append(escapeMarkup(rs.getString("Address"))).append(" ").append(escapeMarkup(rs.getString("State_Region"))).append(" ").append(escapeMarkup(rs.getString("Country"))).append("</td>").append("<td class='hide'>").append(escapeMarkup(rs.getString("SDiscount"))).append("</td>").append("<td class='hide'>").append(userContext.getSettingInt("PointAccuSystem") == 1 ? (Object) rs.getDouble("PointValue") : "0").append("</td>").append("<td class='hide'>").append(escapeMarkup(rs.getString("IADiscount"))).append("</td>").append("<td class='hide'>").append(escapeMarkup(rs.getString("PriceDiscountPercent"))).append("</td>").toString());

                        if (customFieldsExist) {
                            int customHeaderslen = lengthOf(customHeaders);
                            for (int j = 0; j < customHeaderslen; j++) {
                                String tmpField = "";
                                String tmpField1 = "";
                                // DATETIME values (type matched ignoring case) are shifted by the
                                // user's time-zone offset and formatted; values of other types are
                                // taken raw.
                                if (equalsIgnoreCaseNullable(customFieldType[j], "DATETIME")) {
                                    tmpField = this.formatTimeAmPmDateValue(userContext.timeZoneOffset, rs.getString(customHeaders[j]));
                                } else {
                                    tmpField = rs.getString(customHeaders[j]);
                                }
                                tmpField1 = escapeMarkup(tmpField);
                                // BOOL (matched exactly) replaces the escaped text with an icon:
                                // the value 1 gives a check mark, and anything else, null
                                // included, gives a cross.
                                if (customFieldType[j].equals("BOOL")) {
                                    if ("1".equals(tmpField)) {
                                        tmpField1 = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                    } else {
                                        tmpField1 = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";
                                    }
                                }
                                // Each custom cell carries its column name and type as attributes.
                                this.appendString(buffer, "<td header=\"" + customHeaders[j] + "\" type=\"" + customFieldType[j] + "\" >" + tmpField1 + "</td>");
                            }
                        }
                        // The last cell links to this customer's edit page, with the ID in both
                        // the title and the query string. Its class hides it without access ID 49,
                        // matching the header.
                        this.appendString(buffer, new StringBuilder().append("<td class='").append(canEdit ? "" : "hide").append("'>").append("<a title='").append(this.translateLabel(userContext, "Edit")).append(" ").append(this.translateLabel(userContext, userContext.getCustomerLabel())).append(" ID: ").append(escapeMarkup(rs.getString("ID"))).append("'  href='Cust_Edit.jsp?_durl=1&ID=").append(escapeMarkup(rs.getString("ID"))).append("'><i class=\"taskicon fa fa-pencil\"/></a></td>").append("</tr>").toString());

                    }

                    if (rpMode == 2) {
                        // Each row becomes one Result element, and the four financial attributes
                        // appear only with access ID 5. PointValue comes from the query column
                        // when the point system is on; otherwise it is written as 0.
                        this.appendString(buffer, new StringBuilder().append("<Result SN=\"").append(sn).append("\" ").append("Indept=\"").append(balFlag).append("\" ").append("\t\t\t\t\tID=\"").append(escapeMarkup(rs.getString("ID"))).append("\" ").append("\t\t\t\t\tCustName=\"").append(escapeMarkup(rs.getString("CustName"))).append("\" ").append("\t\t\t\t\tCompanyName=\"").append(escapeMarkup(rs.getString("CompanyName"))).append("\" ").append("\t\t\t\t\tMobileNumber=\"").append(escapeMarkup(rs.getString("MobileNumber"))).append("\" ").append(canFinInfo ? new StringBuilder().append("\t\t\t\t\tLastTransDate=\"").append(escapeMarkup(rs.getString("LastTransDate"))).append("\" ").append("\t\t\t\t\tCurrency=\" ").append(userContext.getCurrencyHtmlEntity()).append("\" ").append("\t\t\t\t\tCurrentBal=\"").append(formatNumber(rs.getDouble("CurrentBal"), 2)).append("\" ").append("\t\t\t\t\tCreditLimit=\"").append(formatDouble(rs.getDouble("CreditLimit"))).append("\" ").toString() : "").append("\t\t\t\t\tAddress=\"").append(escapeMarkup(rs.getString("Address"))).append("\" ").append("\t\t\t\t\tState_Region=\"").append(escapeMarkup(rs.getString("State_Region"))).append("\" ").append("\t\t\t\t\tCountry=\"").append(escapeMarkup(rs.getString("Country"))).append("\" ").append("\t\t\t\t\tSDiscount=\"").append(escapeMarkup(rs.getString("SDiscount"))).append("\" ").append("\t\t\t\t\tIADiscount=\"").append(escapeMarkup(rs.getString("IADiscount"))).append("\" ").append("\t\t\t\t\tPriceDiscountPercent=\"").append(escapeMarkup(rs.getString("PriceDiscountPercent"))).append("\" ").append(userContext.getSettingInt("PointAccuSystem") == 1 ? "PointValue=\"" + rs.getDouble("PointValue") + "\" " : "PointValue=\"0\"\n").append(">").toString());

                        if (customFieldsExist) {

                            int customHeaderslen = lengthOf(customHeaders);
                            for (int j = 0; j < customHeaderslen; j++) {
                                String tmpField = "";
                                if (equalsIgnoreCaseNullable(customFieldType[j], "DATETIME")) {
                                    tmpField = this.formatTimeAmPmDateValue(userContext.timeZoneOffset, rs.getString(customHeaders[j]));
                                } else {
                                    tmpField = rs.getString(customHeaders[j]);
                                }
                                // In XML, custom values become escaped AFD children of the Result.
                                // BOOL gets no icon here, so 1 or 0 is sent as text.
                                this.appendString(buffer, "<AFD header=\"" + customHeaders[j] + "\" type=\"" + customFieldType[j] + "\">" + escapeMarkup(tmpField) + "</AFD>");
                            }
                        }
                        // Closes the Result element opened above, after its AFD children.
                        this.appendString(buffer, "</Result>\t");//close result tag 
                    }
                }

                if (rpMode == 1) {
                    this.appendString(buffer, "</tbody></table></div>");
                    // Pagination navigation follows the closed table and is built from the same
                    // query.
                    this.appendString(buffer, this.buildPaginationNav(userContext, db, qp, sortedQuery));
                }
                if (rpMode == 2) {
                    // TotalCustomers counts the rows in this response, not all matches, because sn
                    // counts rows of the limited page.
                    this.appendString(buffer, new StringBuilder().append("<Totals TotalCustomers=\"").append(this.formatDouble(sn)).append("\"/>").append("</data>").toString());//output totals closing data
                }
                // The result set is closed only after the loop and the closing markup are written.
                rs.close();

                break;
            // Modes 4 and 5 add nothing, so renderResponse receives an empty buffer.
            case 4:
            case 5:
                break;

            default:
                // Only users with access ID 3 get the quick registration form and its script.
                // Everyone else gets just the search box and the fields after it.
                if (userContext.hasAccessId(3)) {
                    // customercreateresetHandler reads the reply status from the response target
                    // and takes customerid on status 1, falling back to transactionid. Given an
                    // ID, it builds a one-row table and inserts it into the popup contents. It
                    // then clicks the row so the picker selects the new customer, resets and hides
                    // the form, and hides the search form. When working partly offline, it also
                    // stores the record in the client customers store. The row's twelve cells
                    // match the twelve table headers, without an edit column.
                    this.appendString(buffer,
                            "<script> function showcustregpop()\n{ $('#custregpop').show().next().hide();}\nfunction hidecustregpop()\n{ $('#custregpop').hide().next().show();}\nfunction customercreateresetHandler()\n{"
                            + "var target=$('#" + scriptName + "responsetarget');\n"
                            + "var reply=target.find('reply');\n"
                            + "var status=reply.attr('status')*1;\n"
                            + "var nid='';\n"
                            + "if(status===1)  nid=target.find(\"customerid\").attr(\"val\");\n"
                            + "if(nid==undefined) nid=target.find(\"transactionid\").attr(\"val\");\n"
                            + "if(nid && nid!=''){"
                            + (userContext.isPartlyWorkOffline() ? "var value={i:nid,n:$$$('custpop_title')+' '+$$$('custpop_cname'),c:$$$('custpop_coyname'),m:$$$('custpop_mobile'),a:$$$('custpop_address'),sd:'',ia:'',pp:''};pU.db.customers.put(value);" : "")
                            + "target.empty();"
                            + "var tresponse='"
                            + "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"customerpoptable advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + this.translateLabel(userContext, userContext.getContactNameLabel()) + "</th>"
                            + "<th st=\"0\" class=\"" + (userContext.getSettingInt("CustomerCoyNameUse") == 1 ? "" : "hide") + "\">" + this.translateLabel(userContext, userContext.getCompanyNameLabel()) + "</th>"
                            + "<th st=\"0\">" + this.translateLabel(userContext, "Mobile") + "</th>"
                            + "<th st=\"3\" class=\"hide\">" + this.translateLabel(userContext, "Last TransDate") + "</th>"
                            + "<th st=\"2\" class=\"hide\">" + this.translateLabel(userContext, "Current Balance") + "</th>"
                            + "<th st=\"2\" class=\"hide\">" + this.translateLabel(userContext, "Credit Limit") + "</th>"
                            + "<th st=\"0\" class=\"hide\">" + this.translateLabel(userContext, "Address") + "</th>"
                            + "<th st=\"0\" class=\"hide\">" + this.translateLabel(userContext, "P/SDiscount Rates") + "</th>"
                            + "<th st=\"0\" class=\"hide\">" + this.translateLabel(userContext, "Point Value") + "</th>"
                            + "<th st=\"0\" class=\"hide\">" + this.translateLabel(userContext, "Amount Discount Rates") + "</th>"
                            + "<th st=\"0\" class=\"hide\">" + this.translateLabel(userContext, "Price Discount Rate") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                            + "<tr onclick=\"pU.customerpicker.setSelectedValue_Hide(this)\" class=\"link R_'+nid+'\">"
                            + "<td>'+nid+'</td>"
                            + "<td>'+$$$('custpop_title')+' '+$$$('custpop_cname')+'</td>"
                            + "<td class=\"" + (userContext.getSettingInt("CustomerCoyNameUse") == 1 ? "" : "hide") + "\">'+$$$('custpop_coyname')+'</td>"
                            + "<td>'+$$$('custpop_mobile')+'</td>"
                            + "<td class=\"hide\"></td>"
                            + "<td class=\"hide\"></td>"
                            + "<td style=\"display:none\" class=\"hide\"></td>"
                            + "<td style=\"display:none\">'+$$$('custpop_address')+'</td>"
                            + "<td class=\"hide\"></td>"
                            + "<td class=\"hide\"></td>"
                            + "<td class=\"hide\"></td>"
                            + "<td class=\"hide\"></td>"
                            + "</tr>"
                            + "</tbody>"
                            + "</table>"
                            + "</div>';\n"
                            + "$('#customerpopcontents').html(tresponse);\n"
                            + "$('#customerpopcontents table tbody tr').eq(0).click();"
                            + "$$('" + scriptName + "regeditform').reset();\n"
                            + "hidecustregpop();\n"
                            + "$('#custpopsearchform').parent().hide();"
                            + "}\n"
                            + "}\n"
                            + "\t</script>           "
                            + "<div id=\"custregpop\"  style='display:none; padding:10px; '>"
                            + "<h4 class=\"underline\">" + this.translateLabel(userContext, "Quick") + " " + this.translateLabel(userContext, userContext.getCustomerLabel()) + " " + this.translateLabel(userContext, "registration form") + "</h4>");

                    // The form posts to Cust_Create.jsp with rpMode 4 and names
                    // customercreateresetHandler and hidecustregpop as its handlers, which
                    // connects the script above to this form.
                    this.writeDataEntryForm(buffer, userContext, scriptName, "rpMode", "4", "resetHandler", "customercreateresetHandler", "action", "Cust_Create.jsp", "onpostformreset", "hidecustregpop");
                    // Wraps the form inputs in a scrolling div that is closed after the Gender
                    // field.
                    this.appendString(buffer, "<div class=\"fixedscrolldiv\">");

                    // frompopJS=1 is sent with every create request from this popup.
                    this.renderHiddenField(buffer, userContext, "frompopJS", "1");
                    
                    if (userContext.getSettingInt("CR_Allowed") == 1) {
                        this.renderTextInput(buffer, userContext, "ReferredBy", "", this.translateLabel(userContext, "Referred By ( ID or MobileNumber )"));
                    }
                    if (userContext.getSettingInt("AllowDiscountPriceLevels") == 1) {
                        this.writeFormGroupStart(buffer, userContext, this.translateLabel(userContext, "Price Discount Level"));
                        // Picking a level copies that option's pcent attribute into the hidden
                        // PriceDiscountPercent field. None carries pcent 0, matching the hidden
                        // field's initial value of 0.
                        this.appendString(buffer, new StringBuilder().append("    <select class=\"form-control\" name=\"PriceDiscountLevel\" onchange=\"$('#").append(scriptName).append("PriceDiscountPercent').val(this.options[this.selectedIndex].attributes['pcent'].value)\">").append("<option value=\"0\" pcent=\"0\">").append(this.translateLabel(userContext, "None")).append("</option>").toString());
                        String pdQuery = "select * from `customer_dlevel`";
                        // Every row of customer_dlevel becomes one option, with its ID, name and
                        // percent escaped.
                        QueryResult pdRs = db.executeQuery(pdQuery);
                        while (pdRs.next()) {
                            this.appendString(buffer, "<option pcent=\"" + escapeMarkup(pdRs.getString("PercentDiscount")) + "\" value=\"" + escapeMarkup(pdRs.getString("ID")) + "\" >" + escapeMarkup(pdRs.getString("Name")) + "</option>");
                        }
                        this.appendString(buffer, "    </select> \t");
                        this.writeFormGroupEnd(buffer, userContext);
                        this.renderHiddenField(buffer, userContext, "PriceDiscountPercent", "0", "id", scriptName + "PriceDiscountPercent");
                    }

                    this.renderTextInput(buffer, userContext, "Title", "", this.translateLabel(userContext, "Title"), "custpop_title");
                    // The ids custpop_title, custpop_cname, custpop_coyname, custpop_mobile and
                    // custpop_address given to these inputs are the ones the reset handler script
                    // reads to build the new row.
                    this.renderRequiredTextInput(buffer, userContext, "CustName", "", this.translateLabel(userContext, userContext.getContactNameLabel()), "custpop_cname");

                    if (userContext.getSettingInt("CustomerCoyNameUse") == 1) {
                        if (userContext.getSettingInt("CustomerCoyNameCompulsory") == 1) {
                            this.renderRequiredTextInput(buffer, userContext, "CompanyName", "", this.translateLabel(userContext, userContext.getCompanyNameLabel()), "custpop_coyname", 150);
                        } else {
                            this.renderTextInput(buffer, userContext, "CompanyName", "", this.translateLabel(userContext, userContext.getCompanyNameLabel()), "custpop_coyname", 150);
                        }

                    } else {
                        // Without company names, an empty hidden input still carries the
                        // custpop_coyname id, so the script finds it and the row's company cell
                        // stays empty.
                        this.appendString(buffer, "<input type='hidden' value='' id='custpop_coyname' />");
                    }

                    // Mobile number and email are required only when their compulsory settings
                    // equal 1.
                    this.renderMobileInput(buffer, userContext, "MobileNumber", "", this.translateLabel(userContext, "Mobile Number"), "custpop_mobile", userContext.getSettingInt("CustomerMobileNumberCompulsory") == 1);
                    //Email 
                    this.renderEmailInput(buffer, userContext, "Email", "", this.translateLabel(userContext, "Email"), "custpop_email", userContext.getSettingInt("CustomerEmailCompulsory") == 1);

                    this.renderTextInput(buffer, userContext, "Address", "", this.translateLabel(userContext, "Address"), "custpop_address", 250);

                    this.appendCustomFields(11, null, request, buffer, userContext, db);

                    // The final false argument passed for the birth date field differs from the
                    // true/false setting passed for the mobile and email fields above.
                    this.renderDayMonthYearSelect(buffer, userContext, "DateOfBirth", "", this.translateLabel(userContext, "Day/Month of Birth"), false);
                    this.writeFormGroupField(buffer, userContext, this.translateLabel(userContext, "Gender"),
                            new StringBuilder().append("    <select name=\"Sex\" class=\"form-control\"><option value=\"\">")
                                    .append(this.translateLabel(userContext, "Select")).append("</option>")
                                    .append("<option value=\"M\">").append(this.translateLabel(userContext, "Male")).append("</option>")
                                    .append("<option value=\"F\">").append(this.translateLabel(userContext, "Female")).append("</option>")
                                    .append("    </select>").append(" \t").toString());

                    this.appendString(buffer, "</div>");
                    this.writeDefaultFormControls(buffer, userContext, scriptName, this.translateLabel(userContext, "Cancel/Reset"), this.translateLabel(userContext, "Submit"));
                    // Closes the custregpop div, which was opened at the end of the script string.
                    this.appendString(buffer, "</div>");
                }
                
                // The search box posts back to this servlet. With access ID 3, it also carries the
                // link that opens the registration form through showcustregpop.
                this.writePopupSearchBox(buffer, userContext, "customerpicker", "customerpop", "Cust_PopJS.jsp",
                        userContext.hasAccessId(3) ? "<a onclick=\"showcustregpop()\"><i class=\"fa fa-user-plus\"></i> " + this.translateLabel(userContext, "add new") + " " + this.translateLabel(userContext, userContext.getCustomerLabel()) + "</a>" : "", "id", "custpopsearchform", "noautopopsubmit", "1");



                // customFieldsExist is reused here, with a different argument, only to decide
                // whether the search fields get the two-column layout.
                customFieldsExist = this.hasCustomFields(22, null, request, buffer, userContext, db);
                if (customFieldsExist) {
                    this.appendString(buffer, "<div class=\"col-xs-12 fixedscrolldiv\"><div class='addfieldsearchdivs col-sm-6'>");
                }

                if (userContext.getSettingInt("CustomerAttachedToLocation") == 1) {
                    this.renderLocationSelect(buffer, userContext);
                }

                // This box feeds the IDS parameter read above: one ID searches exactly, and a
                // comma list searches several.
                this.renderTextInput(buffer, userContext, "IDS", "", this.translateLabel(userContext, userContext.getCustomerLabel()) + "-ID(s)", "CustomerPopID");

                // Search field names match the parameters read in the search path. ID,
                // State_Region, Country and Website are accepted there but have no field here.
                this.renderTextInput(buffer, userContext, "CustName", this.translateLabel(userContext, userContext.getContactNameLabel()));

                if (userContext.getSettingInt("CustomerCoyNameUse") == 1) {
                    this.renderTextInput(buffer, userContext, "CompanyName", this.translateLabel(userContext, userContext.getCompanyNameLabel()));
                }

                this.renderTextInput(buffer, userContext, "Address", this.translateLabel(userContext, "Address"));

                this.renderTextInput(buffer, userContext, "Email", this.translateLabel(userContext, "Email"));
                this.renderTextInput(buffer, userContext, "MobileNumber", this.translateLabel(userContext, "Mobile Number"));

                if (customFieldsExist) {
                    this.appendString(buffer, "</div><div class='addfieldsearchdivs col-sm-6' >");
                    // Custom search fields fill the second column, and the last appendString
                    // closes both layout divs.
                    this.appendCustomFields(2, null, request, buffer, userContext, db);
                    this.appendString(buffer, "</div></div>");
                }

                this.writeFetchDataFooter(buffer, userContext);
                
              

                break;

        } //break from switch

        // Every mode, including 4, 5 and 3 with no rows, goes through the same render call with
        // whatever was appended to buffer.
        this.renderResponse(request, response, db, userContext, this.translateLabel(userContext, ""), buffer, rpMode, 1);

    }

    // Escapes the five markup-significant characters in a single pass, so existing entities are
    // escaped again: A&B<c> becomes A&amp;B&lt;c&gt;, and &lt; becomes &amp;lt;.
    private static String escapeMarkup(String value) {
        // A null value comes back as null, which StringBuilder.append writes as the text null.
        if (value == null) {
            return null;
        }
        // The builder's initial capacity is the input length; appended entities grow it as needed.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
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


}
