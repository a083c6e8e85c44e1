/*
 * Serves the raw-material list view. With an rpMode outside 1 to 5 it writes a search form. With 1
 * to 3 it joins rawmaterials to rawmaterials_cust, adds filters for ID, Name, Price, Status,
 * office location and custom fields, runs one page, and writes rows as an HTML table (1) or as XML
 * (2). Both output modes add custom-field columns whose names and type codes come from
 * getCustomFieldColumns, and both show price only to users holding access id 243. The builder is
 * then passed to renderResponse under the title View RawMaterials.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_View", urlPatterns = {"/RawM_View", "/RawM_View.jsp"})
public class RawMaterialViewServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dB, UserContext userContext) {

        renderPage(request, response, userContext, dB);

        // The access check for module ids 120 and 121 runs before any query or form output is
        // built.
        hasAnyModuleAccess(request, userContext, dB, "120,121", true);

        // Kept for the search form builders in the default branch, which receive this script name.
        String pageScript = getScriptName(request);//Current Page info

        String sqlWhere = "";
        StringBuilder responseOutput = new StringBuilder();
        QueryResult rs = null;
        String id = "";
        String name = "";
        String price = "";
        String status = "";
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
         case 1:
         case 2:
         case 3:
        {

            // Without multiple office locations the location filter stays empty and no location
            // condition is added. Otherwise buildLocationFilter supplies it, with -1 as its last
            // argument.
            String locationId = sqlWhere;
            if (userContext.isMultiOfficeLocation()) {
                locationId = buildLocationFilter(request, userContext, dB, "-1");
            }

            /**
             * SEARCH PARAMETERS
             */
            if (isNotNullString(getParamString(request, "ID"))) {
                id = getSanitizedParam(request, "ID");
            } else {
                id = sqlWhere;
            }
            if (isNotNullString(getParamString(request, "Name"))) {
                name = getSanitizedParam(request, "Name");
            } else {
                name = sqlWhere;
            }
            if (isNotNullString(getParamString(request, "Price"))) {
                price = getSanitizedParam(request, "Price");
            } else {
                price = sqlWhere;
            }
            if (isNotNullString(getParamString(request, "Status"))) {
                status = getSanitizedParam(request, "Status");
            } else {
                status = sqlWhere;
            }
            String fullQuery = ""; //For Totals
            String sqlQuery = "";
            int recordCount = 0;
            // Get Page Info
            QueryParts qp = createPageInfo(request, userContext);
            // The WHERE join keeps only raw materials that have a rawmaterials_cust row whose __ID
            // matches. Every filter below is appended with and onto this condition.
            sqlQuery = "SELECT " + qp.getSelectPrefix() + "*, `rawmaterials_cust`.* FROM `rawmaterials`,`rawmaterials_cust` where  `rawmaterials`.`ID` = `rawmaterials_cust`.`__ID`";
            if (isNotBlank(id)) {
                // ID and Status are exact matches. Name and Price use LIKE with wildcards on both
                // sides, so a Price of 12 also matches 120 or 5.12.
                sqlQuery = sqlQuery + " and   `ID` = '" + id + "' ";
            }
            if (isNotBlank(name)) {
                sqlQuery = sqlQuery + " and   `Name` LIKE '%" + name + "%' ";
            }
            if (isNotBlank(price)) {
                sqlQuery = sqlQuery + " and   `Price` LIKE '%" + price + "%' ";
            }
            if (isNotBlank(status)) {
                sqlQuery = sqlQuery + " and   `Status` = '" + status + "' ";
            }

            if (isNotBlank(locationId)) {
                // Rows with LocationID 0 pass any location filter. For example, locationId 3 keeps
                // rows at location 3 and rows at 0.
                sqlQuery = sqlQuery + " and (`rawmaterials`.`LocationID`='" + locationId + "' OR `rawmaterials`.`LocationID`=0 )";
            }
            //SUPPORT EXTEND FIELDS SEARCH 
            sqlQuery += buildCustomFieldFilters("rawmaterials", 4, null, request, responseOutput, userContext, dB);

            //GET THE FINAL QUERY
            fullQuery = sqlQuery + " " + qp.limitClause;
            rs =  dB.executeQuery(fullQuery);
            

            // computeTotals receives the same limited query text that produced rs.
            computeTotals(userContext, dB, qp, fullQuery);

            //EXTEND FIELDS EXPORT INIT

            String[] extFields = null;
            String[] extFieldTypes = null;
            // hasExtFields decides whether the column arrays get loaded below. extFields and
            // extFieldTypes stay null otherwise, and each later use of them is guarded by this
            // flag.
            boolean hasExtFields = hasCustomFields("rawmaterials", 55, null, request, responseOutput, userContext, dB);

            int canViewPrice = 0;
            // Access id 243 turns on the price column in the HTML header and rows and the Price
            // attribute in XML. XML output also carries the flag itself in CanPrice.
            if (userContext.hasAccessId(243)) {
                canViewPrice = 1;
            }

            if (rpMode == 1) {
                // Header cells are written in the same order and under the same conditions
                // (canViewPrice, multi-office) as the row cells in the loop. Changing one side
                // without the other shifts every column after it.
                appendString(responseOutput, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead><tr><th st=\"1\">ID</th><th st=\"0\">" + translateLabel(userContext, "Status") + "</th>"
                        + "<th st=\"0\">" + translateLabel(userContext, "Name") + "</th>"
                        + "<th title=\"" + translateLabel(userContext, "Unit of measure")
                        + "\" st=\"0\" >" + translateLabel(userContext, "Unit") + "</th>"
                        + ((canViewPrice == 1) ? "<th st=\"2\">" + translateLabel(userContext, "Common Price") + "</th>" : "")
                        + "<th st=\"1\">" + translateLabel(userContext, "ReOrder Level") + "</th>"
                        + (userContext.isMultiOfficeLocation() ? "<th  title=\"" + translateLabel(userContext, userContext.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + translateLabel(userContext, "LID") + "</th>" : "")
                        + "");

                if (hasExtFields) {
                    String[][] extData;
                    // Returns two parallel arrays, column names at index 0 and their type codes at
                    // index 1. The HTML branch passes 52 here and the XML branch passes 51.
                    extData = getCustomFieldColumns("rawmaterials", 52, null, request, responseOutput, userContext, dB);//Load columns
                    extFields = extData[0];
                    extFieldTypes = extData[1];
                }

                appendString(responseOutput, "</tr></thead><tbody>");
            }

            //Resonse for XML data

            if (rpMode == 2) {
                // The XML document opens with pagination data and the CanPrice flag before any
                // Result element.
                appendString(responseOutput, "<data>" + buildPaginationXml(userContext, dB, qp, fullQuery) + "<CanPrice>" + canViewPrice + "</CanPrice>");
                //GET MODULE EXTEND FIELDS  LABELS
                if (hasExtFields) {
                    String[][] extData;
                    extData = getCustomFieldColumns("rawmaterials", 51, null, request, responseOutput, userContext, dB);//Load columns
                    extFields = extData[0];
                    extFieldTypes = extData[1];
                }

            }

            while (rs.next()) {
                recordCount++;
                if (rpMode == 1) {

                    // The first cell shows the ID followed by an edit link to RawM_Edit.jsp for
                    // that ID. A Status of 1 shows a green check, and any other value shows a red
                    // cross.
                    appendString(responseOutput, "<tr><td>" + rs.getString("ID") + "<a href=\"RawM_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + translateLabel(userContext, "Edit") + " " + translateLabel(userContext, userContext.getMaterialLabel()) + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                            + "\t\t<td>" + ((rs.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />") + "</td>" + "<td>" + rs.getString("Name") + "</td>" + "<td>" + rs.getString("Measure") + "</td>"
                            + ((canViewPrice == 1) ? "<td>" + formatDoubleWithPrefix(rs.getDouble("Price"), userContext.getCurrencyHtmlEntity()) + "</td>" : "")
                            + "<td>" + rs.getString("ReOderLevel") + "</td>"
                            + (userContext.isMultiOfficeLocation() ? "<td>" + ((rs.getInt("LocationID") != 0) ? userContext.getLocationName(rs.getInt("LocationID")) : "") + "</td>" : "")
                            + "");

                    //GET & APPEND MODULE EXTEND FIELDS VALUES
                    if (hasExtFields) {
                        // Writes one cell per custom field in extFields order, matching the header
                        // cells loaded before the loop.
                        int fieldCount = lengthOf(extFields);
                        for (int x = 0; x < fieldCount; x++) {
                            String rawValue = "";
                            String dataValue = "";

                            // Type code 1 gives a number with two decimals. Code 3 gives a date,
                            // with the time part of the row's DateTime column passed as fallback.
                            // Code 4 gives a time value, and code 2 a check for 1 and a cross
                            // otherwise. Code 5 gives three icons for 1, 0 and anything else, and
                            // other codes give the raw value.
                            switch (extFieldTypes[x]) {
                             case "1":
                            {
                                dataValue = formatNumber(rs.getDouble(extFields[x]), 2);
                                break;
                            }
                             case "3":
                            {
                                dataValue = formatDateWithFallback(userContext.timeZoneOffset, rs.getString(extFields[x]), getTimePart(rs.getString("DateTime")));
                                break;
                            }
                             case "4":
                            {
                                dataValue = formatTimeAmPmDateValue(userContext.timeZoneOffset, rs.getString(extFields[x]));
                                break;
                            }
                             case "2":
                            {
                                rawValue = rs.getString(extFields[x]);
                                if ("1".equals(rawValue)) {
                                    dataValue = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                    break;
                                } else {
                                    dataValue = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                                    break;
                                }
                            }
                             case "5":
                            {
                                rawValue = rs.getString(extFields[x]);
                                if ("1".equals(rawValue)) {
                                    dataValue = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                    break;
                                } else if ("0".equals(rawValue)) {
                                    dataValue = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                                    break;
                                } else {
                                    dataValue = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                    break;
                                }
                            }
                             default:
                            {
                                dataValue = rs.getString(extFields[x]);
                                break;
                            }
                            }
                            // The header and type attributes record the column name and type code
                            // on each cell.
                            appendString(responseOutput, "<td header=\"" + extFields[x] + "\" type=\"" + extFieldTypes[x] + "\" >" + dataValue + "</td>");
                        }
                    }

                    appendString(responseOutput, "</tr>");
                }
                //==XML DATA PREPARATION (VERY SIMPLE FORMAT)
                if (rpMode == 2) {

                    // Result is opened rather than self-closed, so the AFD custom-field elements
                    // nest inside it until the closing tag after the loop. The Currency attribute
                    // wraps the entity in spaces.
                    appendString(responseOutput, "<Result SN=\"" + recordCount + "\" "
                            + "ID=\"" + rs.getString("ID") + "\" "
                            + "Status=\"" + rs.getString("Status") + "\" "
                            + "Name=\"" + rs.getString("Name") + "\" "
                            + "Measure=\"" + rs.getString("Measure") + "\" "
                            + "Currency=\" " + userContext.getCurrencyHtmlEntity() + "  " + "\" \n" + ((canViewPrice == 1) ? "\t\tPrice=\"" + formatDouble(rs.getDouble("Price")) + "\" " : "")
                            + "ReOderLevel=\"" + rs.getString("ReOderLevel") + "\" "
                            + "" + ">\t"
                            + "");

                    //GET & APPEND MODULE EXTEND FIELDS VALUES
                    if (hasExtFields) {
                        int fieldCount = lengthOf(extFields);
                        for (int x = 0; x < fieldCount; x++) {
                            String rawValue = "";
                            String dataValue = "";
                            // XML applies the same number, date and time formatting as the HTML
                            // branch. Types 2 and 5 send the raw stored value instead of icons.
                            switch (extFieldTypes[x]) {
                             case "1":
                            {
                                dataValue = formatNumber(rs.getDouble(extFields[x]), 2);
                                break;
                            }
                             case "3":
                            {
                                dataValue = formatDateWithFallback(userContext.timeZoneOffset, rs.getString(extFields[x]), getTimePart(rs.getString("DateTime")));
                                break;
                            }
                             case "4":
                            {
                                dataValue = formatTimeAmPmDateValue(userContext.timeZoneOffset, rs.getString(extFields[x]));
                                break;
                            }
                             case "2":
                            case "5":
                            default:
                            {
                                dataValue = rs.getString(extFields[x]);
                                break;
                            }
                            }
                            // AFD carries only the value and its type code in dt. The field name
                            // is not written, so each AFD's position follows extFields order.
                            appendString(responseOutput, "<AFD dt=\"" + extFieldTypes[x] + "\">" + dataValue + "</AFD>");
                        }
                    }

                    appendString(responseOutput, "</Result>\t");

                }

            } //End of While

            if (rpMode == 1) {

                appendString(responseOutput, "</tbody></table></div>");
                // recordCount counts only the rows read in the loop, so the total reflects the
                // rows on this page.
                appendString(responseOutput, buildPaginationNav(userContext, dB, qp, fullQuery));
                //DISPLAY TOTATLS
                appendString(responseOutput, buildTotalsHtml(userContext, qp, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble((double) recordCount)));
            }
            if (rpMode == 2) {
                // The XML total carries the same page row count and then closes the data element.
                appendString(responseOutput, "<Totals TotalRawMaterials=\"" + formatDouble((double) recordCount) + "\"/>"
                        + "</data>");
            }
            // With rpMode 3 the query and custom-field setup still run, but the loop writes
            // nothing before the result is closed.
            rs.close();

            break; //End of Alternate Case 1
        }
         // rpMode 4 and 5 leave the builder empty, so renderResponse receives no body content.
         case 4:
         case 5:
        {
            break;//End of Alternate Case 2
        } 
         default:
        {
            /**
             * SEARCH FORM
             */
            writeSearchBox(responseOutput, userContext, pageScript);
            // When custom fields exist, the form is split into two columns. The fixed fields go on
            // the left and the inputs from appendCustomFields go on the right.
            boolean hasExtFields = hasCustomFields("rawmaterials", 22, null, request, responseOutput, userContext, dB);

            if (hasExtFields) {
                appendString(responseOutput, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
            }
            // Inputs are prefilled with the sanitized values from the current request, so a
            // repeated search keeps its terms.
            renderTextInput(responseOutput, userContext, "ID", (isNotNullString(getParamString(request, "ID"))) ? getSanitizedParam(request, "ID") : "", "ID");
            renderTextInput(responseOutput, userContext, "Name", (isNotNullString(getParamString(request, "Name"))) ? getSanitizedParam(request, "Name") : "", translateLabel(userContext, "Name"));
            renderTextInput(responseOutput, userContext, "Price", (isNotNullString(getParamString(request, "Price"))) ? getSanitizedParam(request, "Price") : "", translateLabel(userContext, "Price"));
            // The empty Any option adds no Status filter. Enabled is preselected when the
            // HideDisabledRecordsinViews setting is 1.
            writeFormGroupField(responseOutput, userContext, translateLabel(userContext, "Status"),
                    "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + translateLabel(userContext, "Any") + "</option>" + "     <option value=\"1\" "
                    + ((userContext.getSettingInt("HideDisabledRecordsinViews") == 1) ? "selected" : "") + " >" + translateLabel(userContext, "Enabled") + "</option>"
                    + "     <option value=\"0\"  >" + translateLabel(userContext, "Disabled") + "</option>" + "</select>");

            if (userContext.isMultiOfficeLocation()) {
                // The location select appears only with multiple office locations, matching the
                // buildLocationFilter branch above.
                renderLocationSelect(responseOutput, userContext, "", "-1");
            }
            if (hasExtFields) {
                appendString(responseOutput, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                appendCustomFields("rawmaterials", 2, null, request, responseOutput, userContext, dB);
                appendString(responseOutput, "</div></div>");
            }
            writeFetchDataForm(responseOutput, userContext, pageScript);
            break; //End of Default Case
        }
        }//End of Switch
        // Return Output Response
        renderResponse(request, response, dB, userContext, translateLabel(userContext, "View RawMaterials"), responseOutput, rpMode);

    }//The End of processRequest

    // Returns the fixed page name used as this servlet's description.
    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_View";
    }
}
