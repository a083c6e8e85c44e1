/*
 * Serves the raw-material picker popup, with the integer rpMode request parameter choosing the
 * output. The default branch builds the search box and, for permitted users, a quick registration
 * form. Modes 1 and 2 run a filtered, paged query over rawmaterials joined to rawmaterials_cust
 * and stream the rows as an HTML table (1) or as XML (2). Mode 3 runs the same query but appends
 * no rows, and modes 4 and 5 append nothing. Every branch writes into one shared StringBuilder,
 * which is rendered once after the switch.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both paths map here; the search box built in the default branch points at "RawM_PopJS.jsp", so
 * its requests return to this servlet.
 */
@WebServlet(
        name = "RawM_PopJS",
        urlPatterns = {"/RawM_PopJS", "/RawM_PopJS.jsp"}
)
public class RawMaterialPopJsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext u) {

        renderPage(request, response, u, db);
        String scriptName = this.getScriptName(request);
        // Any value other than 1 to 5 falls through to the default branch, which builds the search
        // and registration UI instead of querying.
        int rpMode = this.getIntParam(request, "rpMode");
        String sql = "";
        // All branches and the helper calls given htmlsb append into this one buffer; nothing is
        // sent until renderResponse after the switch.
        StringBuilder htmlsb =new StringBuilder();
        String locationSql = "";
        String id = "";
        String price = "";
        String name = "";
        String trNo = "";

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                locationSql = "";
                // A location clause is built only for multi-office users; the "-1" argument is
                // passed to buildLocationFilter as is.
                if(u.isMultiOfficeLocation()) {
                    locationSql = buildLocationFilter(request, u, db, "-1");
                }

                id = "";
                // Each filter is read only when its parameter is non-blank, so a blank value
                // leaves "" and adds no clause. ID, Price and Name are the same field names that
                // the default branch renders as search inputs.
                if(this.isNotBlank(this.getParamString(request, "ID"))) {
                    id = this.getSanitizedParam(request, "ID");
                }

                price = "";
                if(this.isNotBlank(this.getParamString(request, "Price"))) {
                    price = this.getSanitizedParam(request, "Price");
                }

                name = "";
                if(this.isNotBlank(this.getParamString(request, "Name"))) {
                    name = this.getSanitizedParam(request, "Name");
                }

                trNo = "";
                // BarcodeMID is tested with isNotNullString rather than isNotBlank, but the clause
                // further down still needs a non-blank value before it narrows the query.
                if(this.isNotNullString(this.getParamString(request, "BarcodeMID"))) {
                    trNo = this.getSanitizedParam(request, "BarcodeMID");
                }
                
                // queryParts supplies both the select prefix and the limit clause, so it must
                // exist before the SQL string is started.
                QueryParts queryParts=createPageInfo(request,u);

                // The base query joins each material to its custom-field row through `__ID` and
                // keeps only rows with `Status`=1.
                sql = "SELECT " +  queryParts.getSelectPrefix() +  "*, `rawmaterials_cust`.* FROM `rawmaterials`,`rawmaterials_cust` where   `rawmaterials`.`ID` = `rawmaterials_cust`.`__ID` and `Status`=1 ";
                if(this.isNotBlank(id)) {
                    // ID is matched exactly, while Price and Name below use substring LIKE; for
                    // example Name "bolt" matches "Hex bolt M8".
                    sql = sql + " and   `ID` = \'" + id + "\' ";
                }

                if(this.isNotBlank(price)) {
                    sql = sql + " and   `Price` LIKE \'%" + price + "%\' ";
                }

                if(this.isNotBlank(name)) {
                    sql = sql + " and   `Name` LIKE \'%" + name + "%\' ";
                }

                if(this.isNotBlank(trNo)) {
                    // BarcodeMID also constrains `ID` by equality, so if ID and BarcodeMID differ,
                    // no row can match.
                    sql = sql + " and `ID`=\'" + trNo + "\' ";
                }
                if(this.isNotBlank(locationSql)) {
                    // Rows with LocationID 0 are kept alongside the chosen location, so items with
                    // no location appear under every location filter.
                    sql+=" and (`rawmaterials`.`LocationID`=\'" + locationSql + "\' OR `rawmaterials`.`LocationID`=0 )";
                }
                
                // Custom-field conditions are appended after the fixed filters and before ORDER BY
                // and the limit, because SQL needs all WHERE conditions ahead of those clauses.
                String fetchSQl=this.buildCustomFieldFilters("rawmaterials", 4, (QueryResult)null, request, htmlsb, u, db);
                sql = sql + fetchSQl;
                sql = sql + " order by `Name` asc ";
                
                sql = sql + " "+ queryParts.limitClause ;

                QueryResult rs = db.executeQuery(sql);
                int rcount = 0;
                // computeTotals and the later pagination helpers all receive this same sql string,
                // limit clause included.
                computeTotals(u,db,queryParts,sql);
             
                // These arrays are filled only when cF is true and rpMode is 1 or 2. The row loops
                // read them only under cF, so in mode 3 they stay null and are never read.
                String customCSV[]=null;
                String ctyp[]=null;
                
                boolean cF=this.hasCustomFields("rawmaterials", 55, (QueryResult)null, request, htmlsb, u, db);

                if(rpMode == 1) {
                    // The header order (ID, Name, hidden Selling Price, Price, Unit, then custom
                    // columns, then LID) must match the cell order written for each row below. It
                    // must also match the row the registration script builds.
                    this.appendString(htmlsb, "<div  class=\"scrolldiv table-responsive\">" + "<table class=\"advtablesorter table table-condensed table-striped table-hover rawmpoptable\" >" + "<thead>" + "<tr>" + "<th st=\"1\">ID</th>" + "<th st=\"0\">" + this.translateLabel(u, "Name") + "</th>" + "<th st=\"2\" class=\"hide\">" + this.translateLabel(u, "Selling Price") + "</th>"  + "<th st=\"2\">" + this.translateLabel(u, "Price") + "</th>"  + "<th st=\"0\">" + this.translateLabel(u, "Unit") + "</th>");
                    if(cF){                                                                               
                        String[][] customColumns=this.getCustomFieldColumns("rawmaterials", 52, (QueryResult)null, request, htmlsb, u, db);
                        customCSV=customColumns[0];
                        ctyp=customColumns[1];
                    }
                    // The LID header is added only for multi-office users, matching the optional
                    // location cell at the end of each row.
                    this.appendString(htmlsb, "" + (u.isMultiOfficeLocation() ? "<th  title=\"" + this.translateLabel(u, u.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + this.translateLabel(u, "LID") + "</th>" : "") + "</tr>" + "</thead>" + "<tbody>");
                }

                if(rpMode == 2) {
                    // Opens the XML root, which the Totals element closes after the loop;
                    // pagination data and the material label come before the Result elements.
                    this.appendString(htmlsb, "<data>" + buildPaginationXml(u, db, queryParts, sql) + "<RawMaterialLabel>" + u.getMaterialLabel() + "</RawMaterialLabel>");
                    if(cF){
                        String[][] customColumns=this.getCustomFieldColumns("rawmaterials", 51, (QueryResult)null, request, htmlsb, u, db);
                        customCSV=customColumns[0];
                        ctyp=customColumns[1];
                    }
                }
                // rcount counts only the rows of this page, since the query carries the limit
                // clause; that count is what both totals outputs report.
                while(rs.next()) {
                    ++rcount;
                    if(rpMode == 1) {
                        // Clicking a row hands it to the picker. The barcode, mid and class all
                        // carry "R_" plus the ID, so ID 42 gives R_42. Price is written twice,
                        // once into the hidden column.
                        this.appendString(htmlsb, "<tr onclick=\"pU.rawmaterialpicker.setSelectedValue_Hide(this)\" barcode=\"R_" + rs.getString("ID") + "\" " + " mid=\"R_" + rs.getString("ID") + "\" " + " class=\"link R_" + rs.getString("ID") + "\" " + ">" +"        \t\t "+ "<td>" + rs.getString("ID") + "</td>" + "<td>" + escapeHtmlEntities(rs.getString("Name")) + "</td>" + "<td class=\"hide\">" + this.formatDoubleWithPrefix(rs.getDouble("Price"), u.getCurrencyHtmlEntity()) + "</td>" + "<td>" + this.formatDoubleWithPrefix(rs.getDouble("Price"), u.getCurrencyHtmlEntity()) + "</td>" + "<td>" + escapeHtmlEntities(rs.getString("Measure")) + "</td>"  );

                        if(cF) {
                            int customColumnCount = lengthOf(customCSV);
                            for(int i = 0; i < customColumnCount; ++i) {
                                String f = "";
                                // DATETIME values are shifted by the user's time zone offset
                                // before display; every other type is written as returned.
                                if(equalsIgnoreCaseNullable(ctyp[i], "DATETIME")) {
                                    f = formatDateAmPm(u.timeZoneOffset, rs.getString(customCSV[i]));
                                }else{
                                        f = rs.getString(customCSV[i]);
                                }
                                    // BOOL columns become icons: "1" shows a check, and any other
                                    // value shows a cross.
                                    if(ctyp[i].equals("BOOL")){
                                        if(f.equals("1")){
                                            f="<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                        }else{
                                            f="<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";
                                        }
                                    }
                                // Each custom cell carries its column name and type as attributes
                                // next to the value.
                                this.appendString(htmlsb, "<td header=\"" +customCSV[i] + "\" type=\"" + ctyp[i] + "\" >" + f + "</td>");
                            }
                        }

                        // A LocationID of 0 is shown as an empty cell rather than "0".
                        this.appendString(htmlsb, (u.isMultiOfficeLocation() ? "<td>" + (rs.getInt("LocationID") != 0 ? rs.getString("LocationID") : "") + "</td>" : "") + "</tr>");
                    }
                    if(rpMode == 2) {
                        // SN is the 1-based running count, so the third row gets SN="3". Name and
                        // Measure are entity-escaped, while ID and Price are written as returned.
                        this.appendString(htmlsb, new StringBuilder().append("<Result SN=\"").append(rcount).append("\" ").append("Scriptname=\"").append(scriptName).append("\" ").append("ID=\"").append(rs.getString("ID")).append("\" ").append("Currency=\" ").append(u.getCurrencyHtmlEntity()).append("  \" \n").append("                                      Price=\"").append(rs.getString("Price")).append("\" ").append("Name=\"").append(escapeHtmlEntities(rs.getString("Name"))).append("\" ").append("Measure=\"").append(escapeHtmlEntities(rs.getString("Measure"))).append("\" ").append(">").toString());
                        if(cF) {
                            int customColumnCount = lengthOf(customCSV);
                            for(int i = 0; i < customColumnCount; ++i) {
                                String f = "";
                                if(equalsIgnoreCaseNullable(ctyp[i], "DATETIME")) {
                                    f = formatDateAmPm(u.timeZoneOffset, rs.getString(customCSV[i]));
                                }else{
                                        f = rs.getString(customCSV[i]);
                                }
                                // One AFD element per custom column is nested inside the Result,
                                // using the same DATETIME handling as mode 1 but without the BOOL
                                // icons.
                                this.appendString(htmlsb, "<AFD header=\"" +customCSV[i] + "\" type=\"" + ctyp[i] + "\">" + f + "</AFD>");
                            }
                        }
                        this.appendString(htmlsb, "</Result>\t");
                    }
                }

                // The result set is closed before the footer is built; the pagination helpers get
                // the SQL string, not this result set.
                rs.close();
                if(rpMode == 1) {
                    this.appendString(htmlsb, "</tbody></table></div>");
                    this.appendString(htmlsb, buildPaginationNav(u, db, queryParts, sql));
                    // The Total Records figure is rcount, so it is the row count of the current
                    // page.
                    this.appendString(htmlsb, buildTotalsHtml(u,queryParts, this.translateLabel(u, "Total") + " " + this.translateLabel(u, "Records"), this.formatDouble((double)rcount)));

                }

                if(rpMode == 2) {
                    this.appendString(htmlsb, new StringBuilder().append("<Totals TotalRawMaterials=\" ").append(this.formatDouble((double)rcount)).append("\"/>").append("</data>").toString());
                }
                break;
            // Modes 4 and 5 append nothing here; the quick registration form below posts rpMode 4,
            // but to RawM_Create.jsp.
            case 4:
            case 5:
                break;
            default:
                // The quick registration form and its "Add new" link in the search box are both
                // shown only when the user has access id 120.
                if(u.hasAccessId(120)) {
                    // After a create reply, the handler takes the new ID from rawmaterialid when
                    // status is 1, or else from transactionid. It then builds a row shaped like
                    // the mode 1 rows, including the hidden cell and the optional location cell,
                    // prepends it, and clicks it so it is selected. Finally it resets the form and
                    // hides the panel.
                    this.appendString(htmlsb, "<script> " + 
                            "function showrawmaterialregpop()\n" + 
                            "{ $('#rawmaterialregpop').show().next().hide();}\n" + 
                            "function hiderawmaterialregpop()\n" +
                            "{ $('#rawmaterialregpop').hide().next().show();}\n" +
                            "function rawmaterialcreateresetHandler()\n"+
                            "{var target=$('#" + scriptName + "responsetarget');\n" + 
                            "var reply=target.find('reply');\n" +
                            "var status=reply.attr('status')*1;\n"+
                            "var nid='';\n"+
                            "if(status===1)  nid=target.find(\"rawmaterialid\").attr(\"val\");\n"+
                            "if(nid==undefined) nid=target.find(\"transactionid\").attr(\"val\");\n"+
                            "if(nid && nid!=''){"+
                            "var tresponse='"+
                            "<tr onclick=\"pU.rawmaterialpicker.setSelectedValue_Hide(this)\""+
                            " barcode=\"R_'+nid+'\" "+
                            " mid=\"R_'+nid+'\" "+
                            " class=\"link R_'+nid+' trshown \" >"+
                            "<td>'+nid+'</td>"+
                            "<td>'+$$$('rawmaterialpop_name')+'</td>"+
                            "<td class=\"hide\"></td>"+
                            "<td>'+$$$('"+scriptName+"DCP')+'</td>"+
                            "<td>'+$$$('rawmaterialpop_measure')+'</td>"+
                            "" + (u.isMultiOfficeLocation() ? "<td></td>" : "") +
                            "</tr>"+
                            "';\n"+
                            "$('#rawmaterialpopcontents table tbody').prepend(tresponse);\n"+
                            "$('#rawmaterialpopcontents table tbody tr').eq(0).click();"+
                            "$$('" +  scriptName + "regeditform').reset();\n"+
                            "hiderawmaterialregpop();\n"+
                            "$('#rawmaterialpopsearchform').parent().hide();"+
                            "}\n" + 
                            "}\n" +
                            "\t</script>           " +
                            "<div id=\"" +"rawmaterialregpop"
                            + "\"  style='display:none; padding:10px; '>" +
                            "<h4 class=\"underline\">" + translateLabel(u, "Quick") + " " + translateLabel(u,u.getMaterialLabel()) + " " + translateLabel(u, "registration form")  + "</h4>");
                    // The resetHandler and onpostformreset values name the script functions
                    // defined above, so renaming either side breaks the form's post-submit
                    // behaviour.
                    this.writeDataEntryForm(htmlsb, u, scriptName, "rpMode", "4", "resetHandler", "rawmaterialcreateresetHandler", "action", "RawM_Create.jsp","onpostformreset","hiderawmaterialregpop","noofflinesubmition","1");

                    this.appendString(htmlsb, "<div class=\"fixedscrolldiv\">");
                    renderHiddenField(htmlsb, u, "frompopJS", "1");
                    // The id rawmaterialpop_name is read by the script above to fill the Name
                    // cell. On blur, the name-check result is loaded into the paragraph below; e=3
                    // is passed as is.
                    this.renderLabeledInput(htmlsb, u, true, this.translateLabel(u, "Name"), 150, "name", "Name", "value", "", "id", "rawmaterialpop_name","onblur","$(\'#" + scriptName + "namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load('checkentitynameexists.jsp?e=3&n='+encodeURI(this.value))");
                    this.appendString(htmlsb, "<p id='" + scriptName
                                            + "namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 25px;'><p>");
                    // The id rawmaterialpop_measure is the one the script reads for the Unit cell
                    // of the prepended row.
                    this.renderTextInput(htmlsb, u, "Measure", "", this.translateLabel(u, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)", "rawmaterialpop_measure", 5);
                    // The id made from scriptName plus "DCP" is the one the script reads for the
                    // Price cell of the prepended row.
                    writeDatalistFormGroup(htmlsb,u, "Price", "0", u.getCurrencyHtmlEntity(), this.translateLabel(u, "Default Cost Price"), false, scriptName,"id",scriptName+"DCP");
                    this.renderIntegerInput(htmlsb, u, "ReOderLevel", "0", this.translateLabel(u, "Default Reorder Level"), true);

                    this.appendCustomFields("rawmaterials", 1, (QueryResult)null, request, htmlsb, u, db);
                    this.appendString(htmlsb, "</div>");
                    writeDefaultFormControls(htmlsb, u, scriptName, this.translateLabel(u, "Cancel/Reset"), this.translateLabel(u, "Submit"));
                    this.appendString(htmlsb, "</div>");
                }
                writePopupSearchBox(htmlsb, u, "rawmaterialpicker","rawmaterialpop", "RawM_PopJS.jsp", u.hasAccessId(120)?"<a onclick=\"showrawmaterialregpop()\"><i class=\"fa fa-user-plus\"></i> "  + this.translateLabel(u, "Add new")+" "+translateLabel(u,u.getMaterialLabel())+"</a>":"","id", "rawmaterialpopsearchform");
                
                // When custom fields exist, the search inputs are split into two columns, with the
                // custom-field inputs in the second.
                boolean hasFields=this.hasCustomFields("rawmaterials", 22, (QueryResult)null, request, htmlsb, u, db);
                if(hasFields){
                    this.appendString(htmlsb, "<div class=\"col-xs-12 fixedscrolldiv\"><div class='addfieldsearchdivs col-sm-6'>");
                }
                // These input names match the parameters that modes 1 to 3 read when building the
                // WHERE clause.
                renderTextInput(htmlsb,u,"ID",this.translateLabel(u, u.getMaterialLabel()) + "-ID");
                renderTextInput(htmlsb,u,"Price",this.translateLabel(u, "Price"));
                renderTextInput(htmlsb,u,"Name",this.translateLabel(u, "Name"));
                if(u.isMultiOfficeLocation()) {
                renderLocationSelect(htmlsb,u);
                }
               
                if(hasFields){
                    this.appendString(htmlsb, "</div><div class='addfieldsearchdivs col-sm-6' >");
                    this.appendCustomFields("rawmaterials", 2, (QueryResult)null, request, htmlsb, u, db);
                    this.appendString(htmlsb, "</div></div>");
                }
                
               
                writeFetchDataFooter(htmlsb,u);
                break;
        }

        // Every branch reaches this single call, passing the accumulated buffer and rpMode, so
        // even the empty output of modes 4 and 5 goes through it.
        this.renderResponse(request, response, db, u, this.translateLabel(u, ""), htmlsb, rpMode, 1);

    }

}
