/*
 * Searches the off_locations table. The default branch renders a search form for ID, Status, Name,
 * Address and PhoneNumber, closed by writeFetchDataForm. Modes 1 to 3 read those same parameter
 * names and build a filtered, newest-first, paged query. Mode 1 returns an HTML table with
 * pagination and a row count, and mode 2 returns an XML data document with pagination and totals.
 * Mode 3 runs the query but appends nothing, and modes 4 and 5 do nothing.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Office Locations View Controller
 * Displays a paginated, orderable list of all system office locations,
 * providing navigation to the detailed edit view for each record.
 */
@WebServlet(
    name = "Admin_OffLocView",
    urlPatterns = {"/Admin_OffLocView", "/Admin_OffLocView.jsp"}
)
public class OffLocViewServlet extends BaseServlet {

        @Override
        public void processRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, MySqlDatabase maindb, UserContext userContext) {
            renderPage(httpRequest, httpResponse, userContext, maindb);
            
            //check if allowed to use module
            hasModuleAccess(httpRequest, userContext, maindb, "26", true);
            QueryResult rs;
            String sql;
            String scriptName = getScriptName(httpRequest);
            
            QueryParts queryParts;
            int counter = 0;
            StringBuilder sb = new StringBuilder();
            int rpMode = getIntParam(httpRequest, "rpMode");
            
            switch (rpMode) {
                case 4: { break; }
                case 5: { break;  }
                case 1:
                case 2:
                case 3:
                                        { 
                        String ID = "";
                        // Each filter is read only when the raw parameter is non-null. Otherwise
                        // it stays "" and its clause is skipped below.
                        if (isNotNullString(this.getParamString(httpRequest, "ID"))) {
                            ID = getSanitizedParam(httpRequest, "ID");
                        }
                        String Name = "";
                        if (isNotNullString(this.getParamString(httpRequest, "Name"))) {
                            Name = getSanitizedParam(httpRequest, "Name");
                        }
                        String Address = "";
                        if (isNotNullString(this.getParamString(httpRequest, "Address"))) {
                            Address = getSanitizedParam(httpRequest, "Address");
                        }
                        String PhoneNumber = "";
                        if (isNotNullString(this.getParamString(httpRequest, "PhoneNumber"))) {
                            PhoneNumber = getSanitizedParam(httpRequest, "PhoneNumber");
                        }
                        String Status = "";
                        if (isNotNullString(this.getParamString(httpRequest, "Status"))) {
                            Status = getSanitizedParam(httpRequest, "Status");
                        }
                        // createPageInfo supplies the prefix placed right after SELECT and the
                        // limit clause appended at the end. The same QueryParts and finished sql
                        // are later handed to the pagination builders.
                        queryParts = this.createPageInfo(httpRequest, userContext);
                        // `ID`>0 is the base condition, so each optional filter can simply append
                        // " and ...". Rows with ID 0 or below are never listed.
                        sql = "SELECT " + queryParts.getSelectPrefix() + "* FROM `off_locations` where `ID`>0";
                        // ID and Status must match exactly, while Name, Address and PhoneNumber
                        // match anywhere in the column. For example, Name "ain" becomes `Name`
                        // LIKE '%ain%' and finds "Main Office".
                        if (isNotBlank(ID)) { sql += " and   `ID` = '" + ID + "' "; }
                        if (isNotBlank(Status)) { sql += " and   `Status` = '" + Status + "' "; }
                        if (isNotBlank(Name)) { sql += " and   `Name` LIKE '%" + Name + "%' "; }
                        if (isNotBlank(Address)) { sql += " and   `Address` LIKE '%" + Address + "%' "; }
                        if (isNotBlank(PhoneNumber)) { sql += " and   `PhoneNumber` LIKE '%" + PhoneNumber + "%' "; }
                        sql += " order by `ID` DESC";
                        // The limit clause must follow ORDER BY in MySQL, so each page is a slice
                        // of the newest-first ordering.
                        sql += " " + queryParts.limitClause;
                        rs = maindb.runQuery(sql);
                        // These header columns must line up with the row cells below, including
                        // the Default Currency column that both add only when isMultiCurrency() is
                        // true.
                        if (rpMode == 1) {
                            this.appendString(sb, "<div  class=\"scrolldiv table-responsive\">"
                                    + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    + "<thead><tr><th st=\"1\">ID</th><th st=\"0\">" + translateLabel(userContext, "Status") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(userContext, "Name") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(userContext, "Address") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(userContext, "Phone Numbers") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(userContext, "Email") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(userContext, "Website") + "</th>"
                                    + (userContext.isMultiCurrency() ? ("<th st=\"0\">" + translateLabel(userContext, "Default Currency") + "</th>") : "")
                                    + "</tr>"
                                    + "</thead>"
                                    + "<tbody>");
                        }
                        if (rpMode == 2) {
                            // Opens the data root and adds pagination info built from the query
                            // and its page parts. The root is closed after the loop together with
                            // Totals.
                            this.appendString(sb, "<data>" + buildPaginationXml(userContext, maindb, queryParts, sql));
                        }
                        while ((rs.next())) {
                            ++counter;
                            if (rpMode == 1) {
                                // Status 1 shows a green check and any other value a red cross,
                                // with alt set to 1 or 0 to match.
                                this.appendString(sb, "<tr><td>" + rs.getString("ID") + "<a href=\"Admin_OffLocEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + translateLabel(userContext, "Edit") + " " + translateLabel(userContext, userContext.getOfficeLocationLabel()) + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                                        + "<td>" + ((rs.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                        + "<td>" + rs.getString("Name") + "</td>"
                                        + "<td>" + rs.getString("Address") + "</td>"
                                        + "<td>" + rs.getString("PhoneNumber") + "</td>"
                                        + "<td>" + rs.getString("OfficeEmail") + "</td>"
                                        + "<td>" + rs.getString("OfficeWebsite") + "</td>"
                                        + (userContext.isMultiCurrency() ? ("<td>" + userContext.getCurrencyNameById(rs.getInt("LCurrency")) + "</td>") : "")
                                        + "</tr>");
                            }
                            if (rpMode == 2) {
                                // SN is the running counter, so entries are numbered from 1 within
                                // the returned rows. The XML carries no Status or currency, and
                                // only Address passes through escapeHtmlNumeric.
                                this.appendString(sb, "<Result SN=\"" + counter + "\" "
                                        + "\t\tID=\"" + rs.getString("ID") + "\"\n "
                                        + "\t\tName=\"" + rs.getString("Name") + "\" \n "
                                        + "\t\tAddress=\"" + escapeHtmlNumeric(rs.getString("Address")) + "\" \n "
                                        + "\t\tPhoneNumber=\"" + rs.getString("PhoneNumber") + "\" \n "
                                        + "\t\tOfficeEmail=\"" + rs.getString("OfficeEmail") + "\" \n "
                                        + "\t\tOfficeWebsite=\"" + rs.getString("OfficeWebsite") + "\" \n "
                                        + "\t/>\t");
                            }
                        }
                        if (rpMode == 1) {
                            this.appendString(sb, "</tbody></table></div>");
                            this.appendString(sb, this.buildPaginationNav(userContext, maindb, queryParts, sql));
                            // counter counts only the rows the limited query returned, not every
                            // match across all pages.
                            this.appendString(sb, this.buildTotalsHtml(userContext, queryParts, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble((double) (counter))));
                        }
                        if (rpMode == 2) {
                            // Writes the same count as the HTML totals, then closes the data root
                            // opened before the loop.
                            this.appendString(sb, "<Totals TotalLocations=\"" + formatDouble((double) (counter)) + "\"/>"
                                    + "</data>");
                        }
                        // Runs for modes 1 to 3 alike, after all output is appended.
                        rs.close();
                        break; 
                        }
            
            default:{
                    // Show search parameter values section
                    writeSearchBox(sb, userContext, scriptName);
                    // Add ID field for search
                    String idSearchValue = "";
                    // The search inputs are pre-filled from the current request, so reopening the
                    // page with these parameters shows the earlier values.
                    if (isNotNullString(this.getParamString(httpRequest, "ID"))) {
                        idSearchValue = this.getSanitizedParam(httpRequest, "ID");
                    }
                    this.renderTextInput(sb, userContext, "ID", idSearchValue, 
                            translateLabel(userContext, userContext.getOfficeLocationLabel()) + "-ID");
                    StringBuilder statusInput = new StringBuilder();
                    statusInput.append("<select class=\"form-control\" name=\"Status\">");
                    // The "Any" option posts an empty Status, which the query branch treats as no
                    // status filter.
                    statusInput.append("<option value=\"\">").append(translateLabel(userContext, "Any")).append("</option>");
                    // When the setting HideDisabledRecordsinViews is 1, Enabled starts selected,
                    // so an unchanged search lists only rows with Status 1.
                    statusInput.append("     <option value=\"1\" ").append((userContext.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "")).append(" >").append(translateLabel(userContext, "Enabled")).append("</option>");
                    statusInput.append("     <option value=\"0\"  >").append(translateLabel(userContext, "Disabled")).append("</option>");
                    statusInput.append("</select>");
                    this.writeFormGroupField(sb, userContext, translateLabel(userContext, "Status"), statusInput.toString());
                    // Add Name field for search
                    String saSearchValue = "";
                    if (isNotNullString(this.getParamString(httpRequest, "Name"))) {
                        saSearchValue = this.getSanitizedParam(httpRequest, "Name");
                    }
                    this.renderTextInput(sb, userContext, "Name", saSearchValue, 
                            translateLabel(userContext, "Name"));
                    // Add Address field for search
                    String adnSearchValue = "";
                    if (isNotNullString(this.getParamString(httpRequest, "Address"))) {
                        adnSearchValue = this.getSanitizedParam(httpRequest, "Address");
                    }
                    this.renderTextInput(sb, userContext, "Address", adnSearchValue, 
                            translateLabel(userContext, "Address"));
                    // Add Phone numbers field for search
                    String phoneSearchValue = "";
                    if (isNotNullString(this.getParamString(httpRequest, "PhoneNumber"))) {
                        phoneSearchValue = this.getSanitizedParam(httpRequest, "PhoneNumber");
                    }
                    this.renderTextInput(sb, userContext, "PhoneNumber", phoneSearchValue, 
                            translateLabel(userContext, "Phone Numbers"));
                    // Close search box and add fetch button with script
                    this.writeFetchDataForm(sb, userContext, scriptName);
                    break;
                }
            }
            
            // Render the final response
            this.renderResponse(httpRequest, httpResponse, maindb, userContext, 
                    translateLabel(userContext, "View") + " " + translateLabel(userContext, userContext.getOfficeLocationLabel()), 
                    sb, rpMode);
        }
            
        @Override
        public String getServletInfo() {
            return "Servlet/Page Admin_OffLocView";
        }
}
