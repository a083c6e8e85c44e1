/*
 * Serves a popup for picking a service, with the output chosen by the `rpMode` request parameter.
 * Any mode outside 1 to 5 renders a search form with ID, Price, Name and Description inputs, plus
 * location and custom-field inputs when those apply. Modes 1 to 3 read those same inputs back as
 * filters, query active services page by page, and write the rows as an HTML table (mode 1) or XML
 * (mode 2). Mode 3 runs the query and counts rows but appends no markup, and modes 4 and 5 append
 * nothing. Every branch writes into one StringBuilder, which `renderResponse` receives at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_ServPopJS", urlPatterns = {"/Admin_ServPopJS", "/Admin_ServPopJS.jsp"})
public class ServicePickerServlet extends BankedCashServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase dbA, final UserContext userContext) {
        // `renderPage` runs for every mode, before `rpMode` is read.
        renderPage( request, response, userContext, dbA);

        final String scriptName = getScriptName(request);
        final StringBuilder output = new StringBuilder();
        int maxRow = 0;
        // Values 1, 2 and 3 run the query, and 4 and 5 do nothing. Any other value, including
        // whatever `getIntParam` returns when the parameter is absent, falls to the search form.
        final int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                //The locaton filter             
                String locationIDOpt = "";
                // Only multi-office contexts get a location filter, built with "-1" as its last
                // argument. Otherwise `locationIDOpt` stays "" and is left out of the filter map.
                if (userContext.isMultiOfficeLocation()) {
                    locationIDOpt = buildLocationFilter(request, userContext, dbA, "-1");
                }

                //Extract Filter prameters            
                String ID = "";
                // Each filter is checked as a raw parameter first, and only then read through
                // `getSanitizedParam`. An absent parameter leaves the variable as "", so it is
                // skipped when the map is built.
                if (isNotNullString(getParamString(request, "ID"))) {
                    ID = getSanitizedParam(request, "ID");
                }
                String Price = "";
                if (isNotNullString(getParamString(request, "Price"))) {
                    Price = getSanitizedParam(request, "Price");
                }
                String Name = "";
                if (isNotNullString(getParamString(request, "Name"))) {
                    Name = getSanitizedParam(request, "Name");
                }
                String Description = "";
                if (isNotNullString(getParamString(request, "Description"))) {
                    Description = getSanitizedParam(request, "Description");
                }

                //build query      
                final Map paramColl = new HashMap();
                paramColl.put("Status", "1");
                if (isNotBlank(ID)) {
                    paramColl.put("ID", ID);
                }
                if (isNotBlank(Price)) {
                    paramColl.put("Price", Price);
                }
                if (isNotBlank(Name)) {
                    paramColl.put("Name", Name);
                }
                if (isNotBlank(Description)) {
                    paramColl.put("Description", Description);
                }
                if (isNotBlank(locationIDOpt)) {
                    paramColl.put("LocationIDOpt", locationIDOpt);
                }

                final QueryParts pageInfo = createPageInfo(request, userContext);
                // The statement is built as SELECT, then the page prefix, then the service query
                // from the map, then the custom-field filter SQL, and last the limit clause. The
                // limit must stay at the end, so any further SQL has to be appended before it.
                String dataQueryA = "SELECT " + pageInfo.getSelectPrefix() + SqlQueries.buildServiceQuery(paramColl);
                dataQueryA += buildCustomFieldFilters("services", 4, null, request, output, userContext, dbA);
                dataQueryA += " " + pageInfo.limitClause;
                QueryResult rs = dbA.runQuery(dataQueryA);
                maxRow = 0;
                // `computeTotals` receives the full statement, limit clause included.
                computeTotals(userContext, dbA, pageInfo, dataQueryA);

                String[] fieldName = null;
                String[] fieldType = null;

                // This flag (code 55) decides whether custom columns appear in either output.
                // `fieldName` and `fieldType` stay null unless mode 1 (code 52) or mode 2 (code
                // 51) fetches them, and the row loops read them only while the flag is true.
                final boolean customFieldsAvail = hasCustomFields("services", 55, null, request, output, userContext, dbA);
                if (rpMode == 1) {
                    // The header order is ID, Name, Price, then the custom columns, then the
                    // location column. Each row below must emit its cells in the same order.
                    appendString(output, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped "
                            + "table-hover servicepoptable\" >"
                            + "<thead>"
                            + "<tr><th st=\"1\">ID</th><th st=\"0\">" + translateLabel(userContext, "Name") + "</th>" + "<th st=\"2\">" + translateLabel(userContext, "Price") + "</th>");

                    if (customFieldsAvail) {
                        //Do Custom Fields
                        final String CustomFieldData[][] = getCustomFieldColumns("services", 52, null, request, output, userContext, dbA);
                        fieldName = CustomFieldData[0];
                        fieldType = CustomFieldData[1];
                    } //End Custom Fields

                    appendString(output, ""
                            + (userContext.isMultiOfficeLocation() ? "<th  title=\""
                                    + translateLabel(userContext, userContext.getOfficeLocationLabel())
                                    + " -ID\" st=\"0\">" + translateLabel(userContext, "LID") + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );
                }
                if (rpMode == 2) {
                    // `<data>` opens with the pagination XML before any `<Result>` element. It is
                    // closed by the `<Totals>` element after the loop.
                    appendString(output, "<data>" + buildPaginationXml(userContext, dbA, pageInfo, dataQueryA));

                    if (customFieldsAvail) {
                        //Do Custom Fields
                        final String CustomFieldData[][] = getCustomFieldColumns("services", 51, null, request, output, userContext, dbA);
                        fieldName = CustomFieldData[0];
                        fieldType = CustomFieldData[1];
                    } //End Custom Fields

                }

                // `maxRow` counts only the rows on this page of the result, and that count is what
                // both totals footers print.
                for (; rs.next(); maxRow++) {
                    if (rpMode == 1) {
                        // The row class `R_<ID>` and the onclick handler identify the row for the
                        // picker script. Name is escaped here, while ID is inserted as read.
                        appendString(output, "<tr onclick=\"pU.servicepicker.setSelectedValue_Hide(this)\" class=\"link R_" + rs.getString("ID") + "\">"
                                + "        \t\t <td>" + rs.getString("ID") + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("Name")) + "</td>"
                                + "<td>" + formatDoubleWithPrefix(rs.getDouble("Price"),userContext.getCurrencyHtmlEntity())+ "</td>"
                        );

                        if (customFieldsAvail) {
                            int clength = lengthOf(fieldName);
                            for (int i = 0; i < clength; i++) {
                                String pValue = "";
                                // DATETIME is matched ignoring case and tolerating null, but BOOL
                                // is matched exactly with `equals`.
                                if (equalsIgnoreCaseNullable(fieldType[i], "DATETIME")) {
                                    pValue = formatDateAmPm(userContext.timeZoneOffset, rs.getString(fieldName[i]));
                                } else {
                                    pValue = rs.getString(fieldName[i]);
                                }

                                if (fieldType[i].equals("BOOL")) {
                                    // A BOOL value of "1" becomes a check icon, and any other
                                    // value becomes a times-circle icon.
                                    if (pValue.equals("1")) {
                                        pValue = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                    } else {
                                        pValue = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";
                                    }
                                }

                                appendString(output, "<td header=\"" + fieldName[i] + "\" type=\"" + fieldType[i] + "\" >" + pValue + "</td>");
                            }
                        }

                        appendString(output, ""
                                + (userContext.isMultiOfficeLocation()
                                        ? "<td>" + (rs.getInt("LocationID") != 0 ? rs.getString("LocationID") : "") + "</td>"
                                        : "")
                                + "</tr>"
                        );
                    }
                    if (rpMode == 2) {
                        // SN is 1-based: the first row has `maxRow` 0 and is written as SN="1".
                        appendString(output, "<Result SN=\"" + (maxRow + 1) + "\" "
                                + "Scriptname=\"" + scriptName + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Currency=\" " + userContext.getCurrencyHtmlEntity() + "  \" \n"
                                + "Price=\"" + rs.getString("Price") + "\" "
                                + "Name=\"" + escapeMarkup(rs.getString("Name")) + "\" "
                                + "Description=\"" + escapeMarkup(rs.getString("Description")) + "\" "
                                + ">");

                        //Do Custom Fields
                        if (customFieldsAvail) {
                            int clength = lengthOf(fieldName);
                            for (int i = 0; i < clength; i++) {
                                String pValue = "";
                                if (equalsIgnoreCaseNullable(fieldType[i], "DATETIME")) {
                                    pValue = formatDateAmPm(userContext.timeZoneOffset, rs.getString(fieldName[i]));
                                } else {
                                    pValue = rs.getString(fieldName[i]);
                                }
                                // In XML, custom values go into `<AFD>` elements, and BOOL values
                                // are passed through without the icon conversion.
                                appendString(output, "<AFD header=\"" + fieldName[i] + "\" type=\"" + fieldType[i] + "\">" + pValue + "</AFD>");
                            }
                        }
                        //end custom fields
                        appendString(output, "</Result>\t");
                    }
                }

                if (rpMode == 1) {
                    appendString(output, "</tbody></table></div>");
                    appendString(output, buildPaginationNav(userContext, dbA, pageInfo, dataQueryA));
                    // The footer labels `maxRow` with the translated words "Total Records". It
                    // follows the pagination navigation built from the same statement.
                    appendString(output, buildTotalsHtml(userContext, pageInfo, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble((double) maxRow)));
                }
                if (rpMode == 2) {
                    // `TotalServices` repeats the page row count, and this element closes
                    // `<data>`.
                    appendString(output, "<Totals TotalServices=\" " + formatDouble((double) maxRow) + "\"/>"
                            + "</data>");
                }
                // The result is closed only after modes 1 to 3 have all read through it.
                rs.close();
                break;
            case 4:
            case 5:
                break;
            default:

                // The form is tied to the servicepicker script and posts to Admin_ServPopJS.jsp.
                writePopupSearchBox(output, userContext, "servicepicker",
                        "servicepop", "Admin_ServPopJS.jsp", null);
                //See If we have Custom Fields to add to the screen
                boolean appendCfS = hasCustomFields("services", 22, null, request, output, userContext, dbA);

                //Customfields visible here?
                if (appendCfS) {
                    appendString(output, "<div class=\"col-xs-12 fixedscrolldiv\">"
                            + "<div class='addfieldsearchdivs col-sm-6'>");
                }
                // These input names match the parameters that modes 1 to 3 read as filters.
                // Renaming one would silently drop that filter.
                renderTextInput(output,userContext, "ID",
                        translateLabel(userContext, userContext.getServiceLabel()) + "-ID");
                renderTextInput(output,userContext, "Price",
                        translateLabel(userContext, "Price"));
                renderTextInput(output,userContext, "Name",
                        translateLabel(userContext, "Name"));
                renderTextInput(output,userContext, "Description",
                        translateLabel(userContext, "Description"));

                if (userContext.isMultiOfficeLocation()) {
                    renderLocationSelect(output, userContext);
                }

                //Customfields visible here?
                if (appendCfS) {
                    appendString(output, "</div><div class='addfieldsearchdivs col-sm-6' >");
                    // The custom-field search inputs go in the second column.
                    appendCustomFields("services", 2,
                            null, request, output, userContext, dbA);
                    appendString(output, "</div></div>");
                }
                writeFetchDataFooter(output, userContext);
                break;
        }

        // The page title is the translation of an empty string, and 1 is passed as the final
        // argument.
        renderResponse(request, response, dbA, userContext,
                translateLabel(userContext, ""), output, rpMode, 1);
    }

    // A null value is returned as null. Otherwise the five markup characters are replaced with
    // entities, so "A&B <x>" becomes "A&amp;B &lt;x&gt;".
    private static String escapeMarkup(final String value) {
        if (value == null) {
            return value;
        }
        // The buffer starts at the input length and grows when entities lengthen the text.
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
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
        return "Servlet/Page Cust_Pop";
    }
}
