/*
 * Serves the supplier picker popup, choosing its output by the integer request parameter rpMode.
 * Modes 1 to 3 read the search fields into a filter map, run the supplier query with custom-field
 * filters and a page limit, and then write either an HTML table (mode 1) or an XML-style document
 * (mode 2). Mode 3 runs the same query and totals but adds no markup for the rows. Modes 4 and 5
 * add nothing, and any other value writes the search form that fetches the results. Every branch
 * ends in the same renderResponse call with whatever the builder holds.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map here, so the form written in the default branch can
 * post to Supp_PopJS.jsp and reach this same servlet.
 */
@WebServlet(name = "Supp_PopJS", urlPatterns = {"/Supp_PopJS", "/Supp_PopJS.jsp"})
public class SupplierPopupServlet extends BaseServlet {

    @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_Pop";
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uctx) {
        // renderPage runs before any mode is chosen, so it happens even for the modes that write
        // nothing.
        renderPage(request, response, uctx, db);

        String sn = getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            {
                String ID = "";
                String IDS = "";
                String ContactName = "";
                String CompanyName = "";
                String Address = "";
                String State_Region = "";
                String Country = "";
                String Email = "";
                String Website = "";
                String MobileNumber = "";
                String singleno = "";

                // The location filter is built only when this setting is exactly 1. Otherwise
                // singleno stays empty and no LocationID key is ever put into the filter map.
                if (uctx.getSettingInt("SupplierAttachedToLocation") == 1) {
                    singleno = buildLocationFilter(request, uctx, db);
                }

                // Each field follows the same pattern: the raw value is tested first, and only a
                // non-null value is read again through getSanitizedParam. A missing parameter
                // therefore becomes an empty string, never null.
                if (!isNotNullString((getParamString(request, "ID")))) {
                    ID = "";
                } else {
                    ID = getSanitizedParam(request, "ID");
                }
                if (!isNotNullString((getParamString(request, "IDS")))) {
                    IDS = "";
                } else {
                    IDS = getSanitizedParam(request, "IDS");
                }
                // An IDS value with no comma counts as a single ID and replaces any ID parameter.
                // For example, IDS="17" gives ID="17" and IDS="", while IDS="17,18" stays in IDS.
                if (isNotBlank(IDS) && !IDS.contains(",")) {
                    ID = IDS;
                    IDS = "";
                }
                if (!isNotNullString((getParamString(request, "ContactName")))) {
                    ContactName = "";
                } else {
                    ContactName = getSanitizedParam(request, "ContactName");
                }
                if (!isNotNullString((getParamString(request, "CompanyName")))) {
                    CompanyName = "";
                } else {
                    CompanyName = getSanitizedParam(request, "CompanyName");
                }
                if (!isNotNullString((getParamString(request, "Address")))) {
                    Address = "";
                } else {
                    Address = getSanitizedParam(request, "Address");
                }
                if (!isNotNullString((getParamString(request, "State_Region")))) {
                    State_Region = "";
                } else {
                    State_Region = getSanitizedParam(request, "State_Region");
                }
                if (!isNotNullString((getParamString(request, "Country")))) {
                    Country = "";
                } else {
                    Country = getSanitizedParam(request, "Country");
                }
                if (!isNotNullString((getParamString(request, "Email")))) {
                    Email = "";
                } else {
                    Email = getSanitizedParam(request, "Email");
                }
                if (!isNotNullString((getParamString(request, "Website")))) {
                    Website = "";
                } else {
                    Website = getSanitizedParam(request, "Website");
                }
                if (!isNotNullString((getParamString(request, "MobileNumber")))) {
                    MobileNumber = "";
                } else {
                    MobileNumber = getSanitizedParam(request, "MobileNumber");
                }

                // Status "1" is always sent. Every other key is added only when its value is not
                // blank, so an empty search field adds no condition for that column.
                Map fsearch = new HashMap();

                fsearch.put("Status", "1");

                if (isNotBlank(ID)) {
                    fsearch.put("ID", ID);
                }
                if (isNotBlank(IDS)) {
                    fsearch.put("IDS", IDS);
                }
                if (isNotBlank(ContactName)) {
                    fsearch.put("ContactName", ContactName);
                }
                if (isNotBlank(CompanyName)) {
                    fsearch.put("CompanyName", CompanyName);
                }
                if (isNotBlank(Address)) {
                    fsearch.put("Address", Address);
                }
                if (isNotBlank(State_Region)) {
                    fsearch.put("State_Region", State_Region);
                }
                if (isNotBlank(Country)) {
                    fsearch.put("Country", Country);
                }
                if (isNotBlank(Email)) {
                    fsearch.put("Email", Email);
                }
                if (isNotBlank(Website)) {
                    fsearch.put("Website", Website);
                }
                if (isNotBlank(MobileNumber)) {
                    fsearch.put("MobileNumber", MobileNumber);
                }
                if (uctx.getSettingInt("SupplierAttachedToLocation") == 1) {
                    if (isNotBlank(singleno)) {
                        fsearch.put("LocationID", singleno);
                    }
                }

                // The limit clause from createPageInfo must be appended last, after the
                // custom-field filters, so that it ends the statement.
                QueryParts qp = createPageInfo(request, uctx);

                String sqly = "SELECT " + SqlQueries.suppliersQuery(fsearch);
                sqly += buildCustomFieldFilters("suppliers", 4, null, request, sb, uctx, db);
                sqly = sqly + " " + qp.limitClause;

                QueryResult rs = db.executeQuery(sqly);
                int i = 0;
                // These access ids only decide whether columns are shown. Without 246, mode 1
                // still writes the balance cells but gives them the hide class, while mode 2
                // leaves the financial attributes out entirely.
                boolean CanFinInfo = uctx.hasAccessId(246);
                boolean CanEdit = uctx.hasAccessId(107);
                String[] cfName = null, cfType = null;
                boolean useCustomFields = hasCustomFields("suppliers", 55, null, request, sb, uctx, db);

                // computeTotals receives the finished statement, limit clause included, before the
                // rows are read.
                computeTotals(uctx, db, qp, sqly);

                if (rpMode == 1) {
                    // The Last TransDate and Credit Limit headers carry "hide" whatever the
                    // access, and their cells below use display:none. So only Current Balance can
                    // appear, and only when CanFinInfo is true.
                    appendString(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"supplierpoptable advtablesorter table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr>" + "<th st=\"1\">ID</th>" + "<th st=\"0\">" + translateLabel(uctx, "Contact Name") + "</th>" + "<th st=\"0\">" + translateLabel(uctx, "Company Name") + "</th>" + "<th st=\"0\">" + translateLabel(uctx, "Mobile Number") + "</th>" + "<th st=\"3\" class=\"hide " + (CanFinInfo ? "" : "hide") + "\">" + translateLabel(uctx, "Last TransDate") + "</th>" + "<th st=\"2\" class=\"" + (CanFinInfo ? "" : "hide") + "\">" + translateLabel(uctx, "Current Balance") + "</th>" + "<th st=\"2\" class=\"hide " + (CanFinInfo ? "" : "hide") + "\">" + translateLabel(uctx, "Credit Limit") + "</th>" + "<th st=\"0\">" + translateLabel(uctx, "Address") + "</th>");
                    if (useCustomFields) {
                        // cfName and cfType must be filled before the row loop, which indexes both
                        // by column. When useCustomFields is false they stay null and the
                        // custom-column loops are skipped.
                        String[][] cinfo = getCustomFieldColumns("suppliers", 52, null, request, sb, uctx, db);
                        cfName = cinfo[0]; cfType = cinfo[1];
                    }
                    appendString(sb, "<th st=\"0\" class='" + (CanEdit ? "" : "hide") + "'></th>" + "</tr>" + "</thead>" + "<tbody>");
                }

                if (rpMode == 2) {
                    // Mode 2 opens the data root element with translated labels. CanFinInfo is
                    // sent as an empty string or "hide", matching the class values used in mode 1.
                    appendString(sb, "<data><ContactNameLabel>" + translateLabel(uctx, "Contact Name") + "</ContactNameLabel>" + "<CompanyNameLabel>" + translateLabel(uctx, "Company Name") + "</CompanyNameLabel>" + "<CanFinInfo>" + (CanFinInfo ? "" : "hide") + "</CanFinInfo>");
                    if (useCustomFields) {
                        String[][] cinfo = getCustomFieldColumns("suppliers", 51, null, request, sb, uctx, db);
                        cfName = cinfo[0]; cfType = cinfo[1];
                    }
                }

                // i counts only the rows this page's limited query returns. It becomes the SN
                // attribute in mode 2 and the record total in both modes.
                while (rs.next()) {
                    i += 1;
                    double CurrentBal = 0;
                    int InDebt = 0;
                    // A negative balance sets InDebt. For example, -25.50 gives the red class in
                    // mode 1 and Indept="1" in mode 2, while 0 or any positive balance gives green
                    // and 0.
                    CurrentBal = rs.getDouble("SCurrentBal");
                    if (CurrentBal < 0) {
                        InDebt = 1;
                    }
                    if (rpMode == 1) {
                        // Clicking a row hands the row element to setSelectedValue_Hide. The
                        // supplier ID appears both as the first cell and in the R_ class.
                        appendString(sb, 
                            "<tr onclick=\"pU.supplierpicker.setSelectedValue_Hide(this)\" class=\"link R_" + rs.getString("ID") + "\">" + 
                            "        \t\t <td>" + rs.getString("ID") + "</td>" + 
                            "\t\t<td>" + rs.getString("ContactName") + "</td>" + 
                            "<td>" + rs.getString("CompanyName") + "</td>" + 
                            "<td>" + rs.getString("MobileNumber") + "</td>" + 
                            "<td style='display:none' class='" + (CanFinInfo ? "" : "hide") + "'>" + 
                            rs.getString("LastTransDate") + 
                            "</td>" + "<td class='" + (InDebt == 1 ? "red" : "green") + " " + (CanFinInfo ? "" : "hide") + "'>" + 
                            formatDoubleWithPrefix(rs.getDouble("SCurrentBal"), uctx.getCurrencyHtmlEntity()) + 
                            "</td>" + "<td style='display:none' class='" + (CanFinInfo ? "" : "hide") + "'>" + 
                            formatDoubleWithPrefix(rs.getDouble("CreditLimit"), uctx.getCurrencyHtmlEntity()) + 
                            "</td>" + "<td>" + 
                            rs.getString("Address") + " " + rs.getString("State_Region") + " " + rs.getString("Country") + "</td>");

                        // DATETIME values are converted with the user's time-zone offset. For BOOL
                        // columns, "1" shows a check icon and any other value shows a cross. The
                        // BOOL test is case-sensitive, while the DATETIME test ignores case.
                        if (useCustomFields) {
                            int nl = lengthOf(cfName);
                            for (int r = 0; r < nl; r++) {
                                String ov = "";
                                if (equalsIgnoreCaseNullable(cfType[r], "DATETIME")) {
                                    ov = formatDateAmPm(uctx.timeZoneOffset, rs.getString(cfName[r]));
                                } else {
                                    ov = rs.getString(cfName[r]);
                                }
                                if (cfType[r].equals("BOOL")) {
                                    if (ov.equals("1")) {
                                        ov = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                    } else {
                                        ov = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";
                                    }
                                }
                                appendString(sb, "<td header=\"" + cfName[r] + "\" type=\"" + cfType[r] + "\" >" + ov + "</td>");
                            }
                        }

                        // The edit cell is always written but hidden without access 107. Its link
                        // opens Supp_Edit.jsp with _durl=1 and the row's ID.
                        appendString(sb, 
                                "<td class='" + (CanEdit ? "" : "hide") + "'><a title='" + translateLabel(uctx, "Edit") + " " + translateLabel(uctx, uctx.getSupplierLabel()) + " ID: " + rs.getString("ID") + "'  href='Supp_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "'><i class=\"taskicon fa fa-pencil\"/></a></td>" + 
                                "</tr>");
                    }

                    if (rpMode == 2) {
                        // The financial attributes are written only with CanFinInfo. CurrentBal is
                        // fixed to two decimals by formatNumber, while CreditLimit goes through
                        // formatDouble.
                        appendString(sb, 
                            "<Result SN=\"" + i + "\" Indept=\"" + InDebt + "\" " + 
                            "ID=\"" + rs.getString("ID") + "\" " + 
                            "ContactName=\"" + rs.getString("ContactName") + "\" " + 
                            "CompanyName=\"" + rs.getString("CompanyName") + "\" " + 
                            "MobileNumber=\"" + rs.getString("MobileNumber") + "\" " + 
                            (CanFinInfo ? "LastTransDate=\"" + rs.getString("LastTransDate") + "\" " + "Currency=\" " + uctx.getCurrencyHtmlEntity() + "  \" \n" + "CurrentBal=\"" + formatNumber(rs.getDouble("SCurrentBal"), 2) + "\" " + "CreditLimit=\"" + formatDouble(rs.getDouble("CreditLimit")) + "\" " : "") + 
                            "Address=\"" + rs.getString("Address") + "\" " + 
                            "State_Region=\"" + rs.getString("State_Region") + "\" " + 
                            "Country=\"" + rs.getString("Country") + "\" " + ">");

                        if (useCustomFields) {
                            int nl = lengthOf(cfName);
                            for (int r = 0; r < nl; r++) {
                                String ov = "";
                                if (equalsIgnoreCaseNullable(cfType[r], "DATETIME")) {
                                    ov = formatDateAmPm(uctx.timeZoneOffset, rs.getString(cfName[r]));
                                } else {
                                    ov = rs.getString(cfName[r]);
                                }
                                // Unlike mode 1, custom values here keep their raw text, including
                                // BOOL columns, and only DATETIME values are reformatted.
                                appendString(sb, "<AFD header=\"" + cfName[r] + "\" type=\"" + cfType[r] + "\">" + ov + "</AFD>");
                            }
                        }

                        appendString(sb, "</Result>\t");
                    }
                }

                // The result set is closed once all rows are read. The pagination and totals below
                // work from qp and sqly, not from rs.
                rs.close();

                if (rpMode == 1) {
                    appendString(sb, "</tbody></table></div>");
                    appendString(sb, buildPaginationNav(uctx, db, qp, sqly));
                    // The total shown is i, the number of rows written on this page. It is not a
                    // count taken across all pages.
                    appendString(sb, buildTotalsHtml(uctx, qp, translateLabel(uctx, "Total") + " " + translateLabel(uctx, "Records"), formatDouble(i)));
                }

                if (rpMode == 2) {
                    // The totals element closes the data root, so mode 2 output is only complete
                    // after this append.
                    appendString(sb, "<Totals TotalSuppliers=\"" + formatDouble(i) + "\"/>" + "</data>");
                }

                break;
            }
            // Modes 4 and 5 leave the builder empty, so renderResponse receives no body content
            // for them.
            case 4:
            case 5:
                break;
            default:
                // The default branch writes the search form, with input names that match the
                // parameters read in modes 1 to 3. Country and MobileNumber are read there but
                // have no inputs here.
                writePopupSearchBox(sb, uctx, "supplierpicker", "supplierpop", "Supp_PopJS.jsp", null);
                // When custom fields exist, the form is split into two columns. The divs opened
                // here are closed by the "</div></div>" after appendCustomFields.
                boolean fc = hasCustomFields("suppliers", 22, null, request, sb, uctx, db);
                if (fc) {
                    appendString(sb, "<div class=\"col-xs-12 fixedscrolldiv\"><div class='addfieldsearchdivs col-sm-6'>");
                }
                if (uctx.getSettingInt("SupplierAttachedToLocation") == 1) {
                    renderLocationSelect(sb, uctx);
                }

                renderTextInput(sb, uctx, "ID", translateLabel(uctx, uctx.getSupplierLabel()) + "-ID");
                renderTextInput(sb, uctx, "ContactName", translateLabel(uctx, "Contact Name"));
                renderTextInput(sb, uctx, "CompanyName", translateLabel(uctx, "Company Name"));
                renderTextInput(sb, uctx, "Address", translateLabel(uctx, "Address"));
                renderTextInput(sb, uctx, "State_Region", translateLabel(uctx, "State/Region"));
                renderTextInput(sb, uctx, "Email", translateLabel(uctx, "Email"));
                renderTextInput(sb, uctx, "Website", translateLabel(uctx, "Website"));
                if (fc) {
                    appendString(sb, "</div><div class='addfieldsearchdivs col-sm-6' >");
                    appendCustomFields("suppliers", 2, null, request, sb, uctx, db);
                    appendString(sb, "</div></div>");

                }
                writeFetchDataFooter(sb, uctx);
                break;
        }

        // The title passed is the translation of an empty label, and the trailing 1 is an extra
        // argument that the rate servlet's call does not pass.
        renderResponse(request, response, db, uctx, translateLabel(uctx, ""), sb, rpMode, 1);
    }
}
