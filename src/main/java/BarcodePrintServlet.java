/*
 * Renders a page for printing product barcode and price-tag labels, driven by the integer request
 * parameter rpMode. With no recognised mode, the default branch writes a product search form, a
 * label-settings form, an inline script and an iframe. Modes 1 to 3 run a paged product query
 * built from the same filters, and only mode 1 turns the rows into an HTML table with a
 * label-quantity input on each row. In the browser, the script reads that table's visible rows and
 * their quantities, builds a settings object from the form, and passes it to generateLabels inside
 * the iframe. Every branch writes into one StringBuilder, and renderResponse sends it along with
 * the mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map to this servlet, so a request to the .jsp path is handled here too.
 */
@WebServlet(name = "Prod_BarcodePrint", urlPatterns = {"/Prod_BarcodePrint", "/Prod_BarcodePrint.jsp"})
public class BarcodePrintServlet extends ProductPickers {

    // Each branch only appends to outdata. The single renderResponse call at the end sends
    // whatever was built, including an empty buffer for modes 2 to 5.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {

        // renderPage runs before the module-access check, and both receive the same request and
        // user context. The boolean returned by hasAnyModuleAccess is not read here.
        renderPage(request, response, userContext, db);
        hasAnyModuleAccess(request, userContext, db, "94,95", true);

        // The script name prefixes every element id and the client function namespace
        // pU.ps.<name>. The inline script depends on this, because it looks up controls by those
        // exact prefixed ids.
        String myScriptName = getScriptName(request);

        StringBuilder outdata = new StringBuilder();
        // Values 1 to 5 pick a case below, and any other value falls to the default branch, which
        // builds the form page.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 4 and 5 append nothing, so renderResponse receives an empty buffer for them.
            case 4: {
                break;
            }

            case 5: {
                break;
            }
            // Modes 1, 2 and 3 all run the query and the totals calculation, but only mode 1
            // writes table HTML.
            case 1:
            case 2:
            case 3: {

                //build filter
                String locationFilter = "";
                // A location filter is built only for multi-office users, with "-1" passed as the
                // extra argument. Otherwise it stays empty and no LocationID key is added to the
                // map.
                if (userContext.isMultiOfficeLocation()) {
                    locationFilter = buildLocationFilter(request, userContext, db, "-1");

                }

                // Each filter follows the same pattern: the raw parameter is checked for presence,
                // then the sanitized value is stored. An absent parameter leaves the empty string,
                // and the isNotBlank checks below then skip it.
                String productIDS = "";
                if (isNotNullString(getParamString(request, "ID"))) {
                    productIDS = getSanitizedParam(request, "ID");
                }
                String ProductNames = "";
                if (isNotNullString(getParamString(request, "Name"))) {
                    ProductNames = getSanitizedParam(request, "Name");
                }
                String ProductDescriptions = "";
                if (isNotNullString(getParamString(request, "Description"))) {
                    ProductDescriptions = getSanitizedParam(request, "Description");
                }
                String Barcodes = "";
                if (isNotNullString(getParamString(request, "Barcode"))) {
                    Barcodes = getSanitizedParam(request, "Barcode");
                }
                String ProductPrices = "";
                if (isNotNullString(getParamString(request, "Price"))) {
                    ProductPrices = getSanitizedParam(request, "Price");
                }

                String ProductStatus = "";
                if (isNotNullString(getParamString(request, "Status"))) {
                    ProductStatus = getSanitizedParam(request, "Status");
                }

                String ProductCategoryIDs = "";
                if (isNotNullString(getParamString(request, "CategoryID"))) {
                    ProductCategoryIDs = getSanitizedParam(request, "CategoryID");
                }

                String classids = "";
                if (isNotNullString(getParamString(request, "ClassID"))) {
                    classids = getSanitizedParam(request, "ClassID");
                }

                // The map carries a key only for a filter that has a value. For example, ID=5 and
                // Status=1 give {ID=5, Status=1, orderby=1}, so buildProductQuery never sees an
                // empty filter.
                Map<String, String> sqlpropmap = new HashMap<>();

                if (isNotBlank(productIDS)) {
                    sqlpropmap.put("ID", productIDS);
                }

                if (isNotBlank(ProductStatus)) {
                    sqlpropmap.put("Status", ProductStatus);
                }

                if (isNotBlank(ProductPrices)) {
                    sqlpropmap.put("Price", ProductPrices);
                }

                if (isNotBlank(ProductNames)) {
                    sqlpropmap.put("Name", ProductNames);
                }

                if (isNotBlank(Barcodes)) {
                    sqlpropmap.put("Barcode", Barcodes);
                }

                if (isNotBlank(ProductDescriptions)) {
                    sqlpropmap.put("Description", ProductDescriptions);
                }

                if (isNotBlank(ProductCategoryIDs)) {
                    sqlpropmap.put("CategoryID", ProductCategoryIDs);
                }

                if (isNotBlank(classids)) {
                    sqlpropmap.put("ClassID", classids);
                }

                if (isNotBlank(locationFilter)) {
                    sqlpropmap.put("LocationID", locationFilter);
                }

                // Ordering is always requested as "1", whatever filters are present.
                sqlpropmap.put("orderby", "1");

                // The page size is 200 rows. The returned parts supply both the select prefix and
                // the limit clause used just below.
                QueryParts parts = createPageInfo(request, userContext, 200);

                // The prefix goes straight after SELECT, and the limit clause is appended after
                // the whole product query. Paging therefore applies to the fully filtered and
                // ordered result.
                String sqlquery = "SELECT " + parts.getSelectPrefix() + SqlQueries.buildProductQuery(sqlpropmap);
                sqlquery += " " + parts.limitClause;

                QueryResult dbres = db.runQuery(sqlquery);

                // count only counts the rows on the current page, at most 200. It is not the total
                // matching rows.
                int count = 0;
                // The totals calculation gets the same query string as the page, limit clause
                // included, along with the shared parts.
                computeTotals(userContext, db, parts, sqlquery);

                if (rpMode == 1) {
                    // The category column gets class "hide" when UseProductsAttributes is 0. Each
                    // row's first cell uses the same test, so header and body columns stay
                    // aligned.
                    appendString(outdata, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" id=\"table_barcode_SalesItems\" ><thead><tr><th st=\"0\" class=\"" + (userContext.getSettingInt("UseProductsAttributes") == 0 ? "hide" : "") + "\">"
                            + translateLabel(userContext, userContext.getCategoryLabel()) + "</th><th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Name") + "</th>"
                            + "<th title=\"" + translateLabel(userContext, "Unit of measure") + "\">" + translateLabel(userContext, "UOM") + "</th>"
                            + "<th title=\"" + translateLabel(userContext, "Default Selling Price") + "\"  st=\"2\" >" + translateLabel(userContext, "Selling Price") + "</th>"
                            + "<th  st=\"0\"  >" + translateLabel(userContext, "Barcode") + "</th>"
                            + "<th  st=\"0\"  >" + translateLabel(userContext, "Qty of labels") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                while (dbres.next()) {
                    count++;

                    if (rpMode == 1) {

                        // Column order is a contract with the inline script, which reads cell
                        // index 2 for name, 4 for price, 5 for barcode and 6 for the quantity
                        // input. Reordering or inserting a column changes what ends up on the
                        // labels. Price is formatted with the currency entity prefix, and the
                        // displayed barcode comes from the BarcodeG column.
                        appendString(outdata, "<tr><td class=\"" + (userContext.getSettingInt("UseProductsAttributes") == 0 ? "hide" : "") + "\">" + escapeHtmlEntities(dbres.getString("Category")) + "</td>"
                                + "<td>" + dbres.getString("ID") + "</td>"
                                + "<td>" + escapeHtmlEntities(dbres.getString("Name")) + "</td>"
                                + "<td>" + escapeHtmlEntities(dbres.getString("Measure")) + "</td>"
                                + "<td>" + formatDoubleWithPrefix(dbres.getDouble("Price"), userContext.getCurrencyHtmlEntity()) + "</td><td>" + escapeHtmlEntities(dbres.getString("BarcodeG")) + "</td><td><input type=\"number\" min=\"0\" step=\"1\" /></td></tr>");
                    }
                }

                // The result set is closed once all rows have been read and before the pagination
                // and totals markup is built.
                dbres.close();

                if (rpMode == 1) {

                    appendString(outdata, "</tbody></table></div>");

                    // Pagination reuses the same parts and query string, so the navigation matches
                    // the page just rendered.
                    appendString(outdata, buildPaginationNav(userContext, db, parts, sqlquery));

                    // The totals line shows "Total Records" with the page row count. For example,
                    // a full page shows 200 even when more rows match.
                    appendString(outdata, buildTotalsHtml(userContext, parts, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble(count)));

                }
                break;

            }
            default: {

                // The default branch builds the search form. Each input is pre-filled from the
                // current request so a search keeps its values.
                writeSearchBox(outdata, userContext, myScriptName);

                // The ID field's label joins the translated product label with "-ID".
                String productID = "";
                if (isNotNullString(getParamString(request, "ID"))) {
                    productID = getSanitizedParam(request, "ID");
                }
                renderTextInput(outdata, userContext, "ID", productID, (translateLabel(userContext, userContext.getProductLabel()) + "-ID"));

                String ProductName = "";
                if (isNotNullString(getParamString(request, "Name"))) {
                    ProductName = getSanitizedParam(request, "Name");
                }
                renderTextInput(outdata, userContext, "Name", ProductName, translateLabel(userContext, "Name"));

                String ProductBarcode = "";
                if (isNotNullString(getParamString(request, "Barcode"))) {
                    ProductBarcode = getSanitizedParam(request, "Barcode");
                }
                renderTextInput(outdata, userContext, "Barcode", ProductBarcode, translateLabel(userContext, "Barcode"));

                // "Enabled" is preselected when HideDisabledRecordsinViews is 1. Otherwise the
                // first option, "Any" with an empty value, is the default.
                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Status"),
                        "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + translateLabel(userContext, "Any") + "</option>"
                        + "     <option value=\"1\" " + (userContext.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + translateLabel(userContext, "Enabled") + "</option>"
                        + "     <option value=\"0\"  >" + translateLabel(userContext, "Disabled") + "</option>"
                        + "</select>");

                // Category and class pickers appear only when product attributes are enabled. The
                // same setting controls whether the category column is hidden in the results
                // table.
                if (userContext.getSettingInt("UseProductsAttributes") == 1) {

                    writeProductCategoryPicker(outdata, myScriptName, userContext);
                    writeProductClassPicker(outdata, myScriptName, userContext);
                }

                // The location select is offered only to multi-office users, matching the
                // condition that builds the location filter in modes 1 to 3.
                if (userContext.isMultiOfficeLocation()) {
                    renderLocationSelect(outdata, userContext, "", "-1");
                }
                writeFetchDataForm(outdata, userContext, myScriptName);

                // This second form is never submitted. Its controls are read by id in
                // preparegenlabels, which is why every id carries the script-name prefix.
                appendString(outdata, "<hr class='clear'/>"
                        + "<div class=\"clear mt10 right\" >"
                        + "<form class=\"datasearchform form-horizontal\" >"
                        + "<div class=\"col-sm-6 \" >");

                // The values 1 and 2 reach the script as the number pc.ctype through the *1
                // conversion.
                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Code Type"),
                        " <select class=\"form-control\" id=\"" + myScriptName + "CType\">\n"
                        + " <option value=\"1\" selected >1D Barcode</option>\n"
                        + " <option value=\"2\">QRCode</option>\n"
                        + "        </select>");

                // An empty font size adds no style. Otherwise the value becomes both font-size and
                // line-height in px, for example 10 gives "font-size: 10px;line-height: 10px;".
                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Text Font Size"),
                        "<input type=\"number\" min=\"6\" step=\"1\" value=\"\" class=\"form-control\" id=\"" + myScriptName + "fontsize\" >\n");

                // Only value 50 shows the continuous-feed panel, and the other values are labels
                // per sheet. The "Please Select" option has an empty value, which becomes 0 after
                // *1 in the script.
                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Paper Format/Layout"),
                        " <select class=\"form-control\" id=\"" + myScriptName + "Layout\" onchange=\"if(this.value==50)$('#" + myScriptName + "ContinuousFeed').show();else $('#" + myScriptName + "ContinuousFeed').hide();\">\n"
                        + "<option value=\"\" selected >Please Select</option>\n"
                        + "<option value=\"50\">Continuous feed</option>\n"
                        + "<option value=\"56\">56 per sheet (a4) (1.98\" x 0.72\")</option>\n"
                        + "<option value=\"40\">40 per sheet (a4) (1.799\" x 1.003\")</option>\n"
                        + "<option value=\"30\">30 per sheet (2.756\" x 1.181\")</option>\n"
                        + "<option value=\"24\">24 per sheet (a4) (2.48\" x 1.334\")</option>\n"
                        + "<option value=\"20\">20 per sheet (4\" x 1\")</option>\n"
                        + "<option value=\"18\">18 per sheet (a4) (2.5\" x 1.835\")</option>\n"
                        + "<option value=\"14\">14 per sheet (4\" x 1.33\")</option>\n"
                        + "<option value=\"12\">12 per sheet (a4) (2.5\" x 2.834\")</option>\n"
                        + "<option value=\"10\">10 per sheet (4\" x 2\")</option>\n"
                        + "</select>");
                
                   appendString(outdata, "</div>"
                        + "<div class=\"col-sm-6 right\" >");

                // Each checkbox has the checked value "1" and the unchecked value "0". Only
                // ShowCode starts checked.
                renderCheckboxWithScript(outdata, userContext, "ShowCoyName", "1", "0", false,
                        "Show " + userContext.getCompanyLabel() + " Name", null, new String[]{"id", myScriptName + "ShowCoyName"});

                renderCheckboxWithScript(outdata, userContext, "ShowName", "1", "0", false,
                        "Show " + userContext.getProductLabel() + " Name", null, new String[]{"id", myScriptName + "ShowName"});

                renderCheckboxWithScript(outdata, userContext, "ShowPrice", "1", "0", false,
                        "Show " + userContext.getProductLabel() + " Price", null, new String[]{"id", myScriptName + "ShowPrice"});

                // The script reads ShowCode as a true/false value, while the other three
                // checkboxes are turned into 1 or 0.
                renderCheckboxWithScript(outdata, userContext, "ShowCode", "1", "0", true,
                        "Show Barcode Text", null, new String[]{"id", myScriptName + "ShowCode"});

                appendString(outdata, "</div>");

                // The continuous-feed settings start hidden. The Layout onchange handler shows
                // them only when the layout value is 50.
                appendString(outdata, "<div id=\"" + myScriptName + "ContinuousFeed\" style=\"display:none\">");

                appendString(outdata, "<div class=\"col-sm-6 \" >");

                // Changing the unit rewrites the text of every .bc_uom span in the field labels.
                // The option value is also appended as the CSS unit in the script, for example
                // width 2 with "mm" gives "width: 2mm;".
                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Unit of Measurement"),
                        "<select  class=\"form-control\" id=\"" + myScriptName + "bc_unitm\" onchange=\"$('.bc_uom').text(this.options[this.selectedIndex].text)\">\n"
                        + "<option value=\"mm\">Millimeters</option>\n"
                        + "<option value=\"cm\">Centimeters</option>\n"
                        + "<option value=\"in\" selected>Inches</option>\n"
                        + "<option value=\"pt\">Points</option>\n"
                        + "</select>\n");

                // The paper width and height feed pc.extra_paper_style, and only fields that have
                // a value add a rule.
                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Paper Width (<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + myScriptName + "bc_width\" >\n");

                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Paper Height (<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + myScriptName + "bc_height\" >\n");

                // The display-area width and height feed pc.extra_da_style. If both are empty, the
                // script copies the paper style into it.
                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Display Area Width (<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + myScriptName + "pa_width\" >\n");

                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Display Area Height (<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + myScriptName + "pa_height\" >\n");

                appendString(outdata, "</div>");

                appendString(outdata, "<div class=\"col-sm-6 \" >");

                // Orientation 1 adds a transform: rotate(-90deg) rule to the display-area style.
                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Orientation"),
                        "<select  class=\"form-control\" id=\"" + myScriptName + "bc_orientation\" >\n"
                        + "<option value=\"0\">Portrait</option>\n"
                        + "<option value=\"1\">Landscape</option>\n"
                        + "</select>\n");

                // The four margins become one CSS margin in top, right, bottom, left order,
                // whatever order the fields appear in on the page.
                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Margin Left(<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + myScriptName + "dam_left\" >\n");

                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Margin Right(<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + myScriptName + "dam_right\" >\n");

                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Margin Top(<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + myScriptName + "dam_top\" >\n");

                writeFormGroupField(outdata, userContext, translateLabel(userContext, "Margin Bottom(<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + myScriptName + "dam_bottom\" >\n");

                appendString(outdata, "</div>");

                appendString(outdata, "</div>");

                // The Print button looks up the frame by its name attribute, which ends in two
                // underscores. The iframe's id ends in only one.
                appendString(outdata, "<div class='clear'/>"
                        + "<input type=\"button\" onclick=\"pU.ps." + myScriptName + ".preparegenlabels();return false;\"  class=\"btn btn-primary\" value=\"Generate Labels\" /> "
                        + " <input type=\"button\" onclick=\"window.frames['" + myScriptName + "__barcodeframe'].printFrame();return false;\"  class=\"btn btn-primary\" value=\"Print\" />"
                        + "</div>"
                        + "</form>");

                // The printed rows themselves carry no class, so only rows with class trshown are
                // collected. Layout styles are built only for continuous feed (50). Each empty
                // margin becomes "0 ", so top 0.1 in with the rest empty gives "margin: 0.1in 0 0
                // 0 ;", while all four empty give "margin: auto auto". An empty or zero quantity
                // (''*1 is 0) skips the row, and kept rows are numbered 1, 2, 3 in sn. Name, price
                // and code are taken as innerHTML, so escaped entities pass through as markup. If
                // no row has a quantity, the script shows an alert and generateLabels is not
                // called.
                appendString(outdata, "<script>"
                        + "pU.ps." + myScriptName + ".preparegenlabels=function()\n"
                        + "{\n"
                        + "var pc={};\n"
                        + "pc.showcoyname=$$('" + myScriptName + "ShowCoyName').checked?1:0;\n"
                        + "pc.showname=$$('" + myScriptName + "ShowName').checked?1:0;\n"
                        + "pc.showprice=$$('" + myScriptName + "ShowPrice').checked?1:0;\n"
                        + "pc.showcode=$$('" + myScriptName + "ShowCode').checked;\n"
                        + "pc.layout=$$$('" + myScriptName + "Layout')*1;\n"
                        + "pc.ctype=$$$('" + myScriptName + "CType')*1;\n"
                        + " pc.extra_paper_style='';"
                        + " pc.extra_da_style='';"
                        + " if(pc.layout==50) {"
                        + "var uom=$$$('" + myScriptName + "bc_unitm');"
                        + " if($$$('" + myScriptName + "bc_width')!='') pc.extra_paper_style+=' width: '+$$$('" + myScriptName + "bc_width')+uom+'; ';"
                        + " if($$$('" + myScriptName + "bc_height')!='') pc.extra_paper_style+=' height: '+$$$('" + myScriptName + "bc_height')+uom+'; ';"
                        + " if($$$('" + myScriptName + "pa_width')!='') pc.extra_da_style+=' width: '+$$$('" + myScriptName + "pa_width')+uom+'; ';"
                        + " if($$$('" + myScriptName + "pa_height')!='') pc.extra_da_style+=' height: '+$$$('" + myScriptName + "pa_height')+uom+'; ';"
                        + "if(pc.extra_da_style=='') pc.extra_da_style=pc.extra_paper_style;"
                        + "var dam='';"
                        + " if($$$('" + myScriptName + "dam_top')=='') dam+='0 '; else dam+=$$$('" + myScriptName + "dam_top')+uom+' ';"
                        + " if($$$('" + myScriptName + "dam_right')=='')dam+='0 '; else  dam+=$$$('" + myScriptName + "dam_right')+uom+' ';"
                        + " if($$$('" + myScriptName + "dam_bottom')=='')dam+='0 '; else  dam+=$$$('" + myScriptName + "dam_bottom')+uom+' ';"
                        + " if($$$('" + myScriptName + "dam_left')=='')dam+='0 '; else  dam+=$$$('" + myScriptName + "dam_left')+uom+' ';"
                        + " if(dam=='' || dam=='0 0 0 0 ') pc.extra_da_style+=' margin: auto auto;';"
                        + " else "
                        + "pc.extra_da_style+=' margin: '+dam+'; ';"
                        + "pc.extra_da_style+=' overflow: hidden;';"
                        + " if($$$('" + myScriptName + "bc_orientation')==1) pc.extra_da_style+=' transform: rotate(-90deg); ';"
                        + " }"
                        + "pc.extra_fontsize='';"
                        + " if($$$('" + myScriptName + "fontsize')!='') pc.extra_fontsize+=' font-size: '+$$$('" + myScriptName + "fontsize')+'px;line-height: '+$$$('" + myScriptName + "fontsize')+'px; ';"
                        + "pc.items=[];"
                        + "\tvar items=  $(\"#table_barcode_SalesItems tbody\").find(\"tr.trshown\")\n"
                        + "\tvar len=items.length;\n"
                        + "\tvar i=0;\n"
                        + "\tvar sn=0;\n"
                        + "\tfor(i=0;i<len;i++)\n"
                        + "\t{\n"
                        + "\t\tvar sitem=items.eq(i).children();\n"
                        + " var qty=sitem.eq(6).children().eq(0).val()*1;"
                        + "               if(qty==0) continue;\n"
                        + " sn++;"
                        + "              var itemsdata={"
                        + "'sn':sn"
                        + ",'name':sitem[2].innerHTML"
                        + ",'price':sitem[4].innerHTML"
                        + ",'code':sitem[5].innerHTML"
                        + ",'qty':qty"
                        + "};\n"
                        + "pc.items.push(itemsdata);"
                        + "\t}\n"
                        + "if(sn==0){alert('Enter qty of labels for the displayed " + userContext.getProductLabel() + "(s)');return;}"
                        + "window.frames['" + myScriptName + "__barcodeframe'].generateLabels(pc);"
                        + "};\n"
                        + "</script>");
                // The iframe loads Prod_BarcodeFrame.jsp. The script and the Print button reach
                // its generateLabels and printFrame functions through window.frames using this
                // name.
                appendString(outdata, "<hr class='clear'/>"
                        + "       <div class=\"myIframe\"  >"
                        + "<iframe printable=\"1\" id=\"" + myScriptName + "_barcodeframe\" name=\"" + myScriptName + "__barcodeframe\"  src=\"Prod_BarcodeFrame.jsp\" ></iframe>"
                        + "</div>");

                break;
            }
        }

        // The title joins the translated "Print " with the product label. rpMode is passed along
        // with the buffer built by whichever branch ran.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Print ") + userContext.getProductLabel() + " Barcode/Price-tags", outdata, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Prod_BarcodePrint";
    }
}
