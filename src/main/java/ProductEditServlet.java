/*
 * Serves a product edit page in two steps. A request whose rpMode is not 1 to 5 loads one products
 * row by ID and renders an editable form. A request with rpMode 4 or 5 reads the submitted fields,
 * checks them and writes them back to products and products_cust. The rendered form posts rpMode 5
 * with multipart encoding, so the two branches make a round trip. Both branches write HTML into
 * one StringBuilder that renderResponse sends, and both read the same BuyNXqtyGetNFree and
 * UseProductsAttributes settings, so the fields shown match the columns updated.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sizes are in bytes: uploads over 2,097,152 bytes (2 MB) are buffered to disk, one file may be at
 * most 10 MB and the whole request at most 50 MB.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, maxFileSize = 1024 * 1024 * 10, maxRequestSize = 1024 * 1024 * 50)
@WebServlet(name = "Prod_Edit", urlPatterns = {"/Prod_Edit", "/Prod_Edit.jsp"})
public class ProductEditServlet extends ProductPickers {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, MySqlDatabase mysql, final UserContext userContext) {
        // The page is rendered and module access is checked before any parameter is read, so both
        // branches below run after these calls.
        renderPage(request, response, userContext, mysql);
        hasModuleAccess(request, userContext, mysql, "94", true);
        // Get the tab name
        String tab = getScriptName(request);

        StringBuilder sb = new StringBuilder();
        // rpMode picks the branch: 1 to 3 add nothing to the reply, 4 and 5 save, and any other
        // value (including a missing one, if getIntParam yields something outside 1 to 5) shows
        // the edit form.
        final int COUNTER = getIntParam(request, "rpMode");

        switch (COUNTER) {
            case 1:
            case 2:
            case 3:
                break;

            case 4:
            case 5:
                String fetchid = "";
                try {

                    // The resubmission check runs before any field is read or written, and
                    // logSubmission is called only after both updates succeed.
                    checkResubmission(request, mysql, userContext);
                    // The ID goes straight into the WHERE clauses of both updates, so it must pass
                    // requireInteger; a non-numeric ID throws "Invalid ID" and nothing is written.
                    fetchid = requireInteger(getHtmlEscapedParam(request, "ID"), "ID");
                    String fetchname = getHtmlEscapedParam(request, "Name");
                    String fetchdetails = getHtmlEscapedParam(request, "Description");
                    String fetchmeasure = getHtmlEscapedParam(request, "Measure");
                    String fetchordlev = getHtmlEscapedParam(request, "ReOderLevel");
                    double fetchprice = getAbsDoubleValue(request, "Price");
                    double fetchcprice = getAbsDoubleValue(request, "CPrice");
                    int fetchmarkup = getAbsIntValue(request, "PMarkup");
                    // The barcode is upper-cased only when it is not null, so a null result from
                    // keepAlphanumeric is concatenated into the SQL as it stands.
                    String fetchbarcode = keepAlphanumeric(getHtmlEscapedParam(request, "Barcode"));
                    if (fetchbarcode != null) {
                        fetchbarcode = fetchbarcode.toUpperCase();

                    }
                    String fetchbarcodeVaried = getHtmlEscapedParam(request, "BarcodeVaried");

                    //measure converted to uppercase
                    fetchmeasure = fetchmeasure.toUpperCase();
                    String fetchou = "";
                    // The location comes from the request only in multi-location setups;
                    // otherwise, or when the filter is blank, LocationID is stored as 0.
                    if (userContext.isMultiOfficeLocation()) {
                        fetchou = buildLocationFilter(request, userContext, mysql, "-1");
                    }
                    if (isBlank(fetchou)) {
                        fetchou = "0";
                    }
                    // A request with no Status text stores 0. A request with no Taxable text
                    // stores 1, which happens when TaxEnabled is off, because the form then has no
                    // Taxable checkbox.
                    String fetchstatus = "0";
                    if (isNotNullString(getParamText(request, "Status"))) {
                        fetchstatus = requireInteger(getHtmlEscapedParam(request, "Status"), "Status");
                    }
                    String fetchTaxable = "1";
                    if (isNotNullString(getParamText(request, "Taxable"))) {
                        fetchTaxable = requireInteger(getHtmlEscapedParam(request, "Taxable"), "Taxable");
                    }

                    String fetchNXgetNFree = "";

                    // The free-quantity value must look like "buy:free" with both sides present
                    // and neither side exactly 0. The checks are independent, so any one can clear
                    // it. Traces: "3:1" is kept; "0:2" and "3:0" are cleared; ":", "3:" and ":1"
                    // are cleared; "31" is cleared because it has no colon.
                    if (userContext.getSettingInt("BuyNXqtyGetNFree") == 1) {
                        fetchNXgetNFree = getHtmlEscapedParam(request, "NXgetNFree");
                        if (fetchNXgetNFree.equals(":")) {
                            fetchNXgetNFree = "";
                        }
                        if (fetchNXgetNFree.startsWith("0:")) {
                            fetchNXgetNFree = "";
                        }
                        if (fetchNXgetNFree.endsWith(":0")) {
                            fetchNXgetNFree = "";
                        }
                        if (fetchNXgetNFree.endsWith(":")) {
                            fetchNXgetNFree = "";
                        }
                        if (fetchNXgetNFree.startsWith(":")) {
                            fetchNXgetNFree = "";
                        }
                        if (!fetchNXgetNFree.contains(":")) {
                            fetchNXgetNFree = "";
                        }
                    }
                    String ClassID="1";
                    String CategoryID="1";
                    String ThumbImage = "";
                    // With product attributes off, ClassID and CategoryID keep "1" and no image is
                    // uploaded. Neither value is used then, because the matching columns are only
                    // appended to the update when this setting is on.
                    if(userContext.getSettingInt("UseProductsAttributes")==1){
                      ClassID = requireInteger(getHtmlEscapedParam(request, "ClassID"), "ClassID");
                      CategoryID = requireInteger(getHtmlEscapedParam(request, "CategoryID"), "CategoryID");
                     
                      ThumbImage = uploadProductImage(request, userContext, "ThumbImage", false);
                    }
                    
                    // Do the update    
                    if (isBlank(fetchname) || isBlankObject(fetchprice)) {
                        throw new Exception("Either Products Name, OR Price   not provided");
                    }

                    // The update always sets NXgetNFree. It gets the validated value only when the
                    // setting is on and the value survived the checks; otherwise the column is set
                    // to NULL, including when the setting is off.
                    String sqlTemp = "update  `products` set "
                             + " `Status`=" + fetchstatus + " "
                             + ",`Taxable`=" + fetchTaxable + " "
                             + ",`Name`='" + fetchname + "' "
                             + ",`Description`='" + fetchdetails + "' "
                             + ",`Measure`='" + fetchmeasure + "'  "
                             + ",`Price`='" + fetchprice + "' "
                             + ",`CPrice`='" + fetchcprice + "' "
                             + ",`PMarkup`='" + fetchmarkup + "' "
                             + ",`ReOderLevel`='" + fetchordlev + "' "
                             + ",`Barcode`='" + fetchbarcode + "'"
                             + ",`BarcodeVaried`='" + fetchbarcodeVaried + "'"
                             + ",`LocationID`='" + fetchou + "'"
                             + (userContext.getSettingInt("BuyNXqtyGetNFree") == 1 && !fetchNXgetNFree.isEmpty() ? ",`NXgetNFree`= '" + fetchNXgetNFree + "' " : ",`NXgetNFree`= NULL ");
                    
                       // ThumbImage is added only when a new file was uploaded, so saving without
                       // choosing a file keeps the stored image.
                       if(userContext.getSettingInt("UseProductsAttributes")==1){
                         sqlTemp+=",`ClassID`="+ClassID+",`CategoryID`="+CategoryID+"";
                         if(isNotBlank(ThumbImage))
                         sqlTemp+=",`ThumbImage`='"+ThumbImage+"'";
                       }
                    sqlTemp += " where `ID`=" + fetchid;
                    mysql.executeUpdate(sqlTemp);

                    String q = "update `products_cust`  set ";
                    // buildCustomFieldFilters returns the SET fragment for the custom columns.
                    // When it is empty, products_cust is not touched, since "update ... set
                    // where" would not be valid SQL.
                    String qcus = buildCustomFieldFilters("products", -2, null, request, sb, userContext, mysql);
                    String asql = q + qcus;
                    asql += " where `__ID`=" + fetchid;
                    if (!qcus.equalsIgnoreCase("")) {
                        mysql.executeUpdate(asql);
                    }
                    logSubmission(request, mysql, userContext);
                    logActivity(request, userContext, mysql, translate2(userContext, "Updated") + " " + translate2(userContext, userContext.getProductLabel()) + " " + translate2(userContext, "with") + " ID:" + fetchid);
                    userContext.setNotice(translateLabel(userContext, "Edited") + " " + userContext.getProductLabel() + " " + translateLabel(userContext, "with") + " ID: " + fetchid
                             + "  " + translateLabel(userContext, "Saved") + "<br/><a  href='Prod_ViewDetails.jsp?_durl=1&ID=" + fetchid + "' >" + translateLabel(userContext, "View") + " " + userContext.getProductLabel() + " " + translateLabel(userContext, "Details") + "</a>");
                    // Temp files are removed only on success; after an exception this line is
                    // skipped.
                    deleteTempFiles(userContext);
                } catch (SQLException err) {
                    logSqlError(mysql.getLastError(), err, userContext, this.getServletName());
                } catch (Exception err) {
                    userContext.setError(err.getMessage());
                }
                appendReply(sb, userContext, null);
                break;

            default:
                // The product row is fetched by building a query from a one-entry map, and only
                // the first row is read. The form uses rpMode 5 and multipart encoding so that the
                // thumbnail upload and the save branch above receive its fields.
                String POPid = getSanitizedParam(request, "ID");
                Map previousIDsParams = new HashMap();
                previousIDsParams.put("ID", POPid);

                String sql = "SELECT " + SqlQueries.buildProductQuery(previousIDsParams);
                QueryResult c = mysql.executeQuery(sql);
                c.next();
                writeDataEntryForm(sb, userContext, tab, new String[]{"rpMode", "5", "enctype", "multipart/form-data"});
                renderReadonlyInput(sb, userContext, "ID", c.getString("ID"), "ID", tab + "_ID");
                renderCheckboxWithScript(sb, userContext, "Status", "1", "0", c.getInt("Status") == 1, translateLabel(userContext, "Status") + "(" + translateLabel(userContext, "enable") + "/" + translateLabel(userContext, "disable") + ")", null, new String[0]);
                renderRequiredTextInput(sb, userContext, "Name", c.getString("Name"), translateLabel(userContext, "Name"), 150);
                renderTextInput(sb, userContext, "Measure", c.getString("Measure"), translateLabel(userContext, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)", 5);
                // The cost, markup and price inputs get tab-prefixed ids (DCP, DPM, DSP) that the
                // script added below uses to keep price and markup in step.
                writeDatalistFormGroup(sb, userContext, "CPrice", c.getString("CPrice"), userContext.getCurrencyHtmlEntity(), translateLabel(userContext, "Default Cost Price"), false, tab, new String[]{"id", tab + "DCP", "onblur", tab + "onupdateCP_SP()"});
                renderLabeledInput(sb, userContext, false, translateLabel(userContext, "Percent Markup"), new String[]{"type", "number", "name", "PMarkup", "value", c.getInt("PMarkup") + "", "id", tab + "DPM", "pattern", "[0-9]+", "min", "0", "step", "1", "onchange", tab + "onupdateCP_SP()"});
                writeDatalistFormGroup(sb, userContext, "Price", c.getString("Price"), userContext.getCurrencyHtmlEntity(), translateLabel(userContext, "Default Selling Price"), false, tab, new String[]{"id", tab + "DSP", "onblur", tab + "onupdateSP_PM()"});
                renderIntegerInput(sb, userContext, "ReOderLevel", c.getString("ReOderLevel"), translateLabel(userContext, "Default Reorder Level"), true);

                if (userContext.getSettingInt("TaxEnabled") == 1) {
                    renderCheckboxWithScript(sb, userContext, "Taxable", "1", "0", c.getInt("Taxable") == 1, translateLabel(userContext, "Taxable"), null, new String[0]);

                }
                renderTextArea(sb, userContext, "Description", c.getString("Description"), translateLabel(userContext, "Description"), null, false, new String[]{"rows", "3"});
                writeFormGroupField(sb, userContext, translateLabel(userContext, "Barcode"), "<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" value=\"" + escapeSingleQuotes(c.getString("Barcode")) + "\" id=\"" + tab + "BarcodeEntry\" />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + tab + "BarcodeEntry')\"/>"
                        + "<script> $('#" + tab + "BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>"
                        + "</div>");
                renderTextArea(sb, userContext, "BarcodeVaried", c.getString("BarcodeVaried"), translateLabel(userContext, "Barcode Variations(seperated by comma"), null, false, new String[]{"rows", "3"});
                String fetchNXgetNFree = c.getString("NXgetNFree");
                String buyFree = "";
                String freeData = "";

                // This applies the same checks as the save branch to the stored value, so an
                // invalid or NULL column shows two empty boxes. Trace: "3:1" becomes buyFree "3"
                // and freeData "1".
                if (fetchNXgetNFree == null || fetchNXgetNFree.equals(":")) {
                    fetchNXgetNFree = null;
                } else if (fetchNXgetNFree.startsWith("0:")) {
                    fetchNXgetNFree = null;
                } else if (fetchNXgetNFree.endsWith(":0")) {
                    fetchNXgetNFree = null;
                } else if (fetchNXgetNFree.endsWith(":")) {
                    fetchNXgetNFree = null;
                } else if (fetchNXgetNFree.startsWith(":")) {
                    fetchNXgetNFree = null;
                } else if (!fetchNXgetNFree.contains(":")) {
                    fetchNXgetNFree = null;
                }

                if (!(fetchNXgetNFree == null || fetchNXgetNFree.isEmpty())) {
                    buyFree = fetchNXgetNFree.split(":")[0];
                    freeData = fetchNXgetNFree.split(":")[1];
                }

                // The free-quantity block is always rendered but gets the hide class when the
                // setting is 0. The hidden NXgetNFree input starts with the raw stored value, and
                // each visible box rewrites it as "buy:free" when changed.
                appendString(sb, "<div class=\"" + (userContext.getSettingInt("BuyNXqtyGetNFree") == 0 ? "hide" : "") + "\">");
                writeFormGroupField(sb, userContext, "Free quantity on purchase",
                        "<div class=\"form-group\"><input id=\"" + tab + "NXgetNFree\" name=\"NXgetNFree\" type=\"hidden\" value=\"" + c.getString("NXgetNFree") + "\"/>"
                        + ""
                        + userContext.getUserId() + "'s buy:" + "<input id=\"" + tab + "NXgetNFree0\" class='form-control2 prevententerkey'  type=\"text\" size=\"5\"  value=\"" + buyFree + "\" onchange=\"$$('" + tab + "NXgetNFree').value=$$$('" + tab + "NXgetNFree0')+':'+$$$('" + tab + "NXgetNFree1')\"/>"
                        + " and gets"
                        + "<input id=\"" + tab + "NXgetNFree1\"  class='form-control2 prevententerkey' type=\"text\" size=\"5\"  value=\"" + freeData + "\" onchange=\"$$('" + tab + "NXgetNFree').value=$$$('" + tab + "NXgetNFree0')+':'+$$$('" + tab + "NXgetNFree1')\" /> FREE</div>"
                );
                appendString(sb, "</div>");

                // The properties container stays in the page with display:none when attributes are
                // off, but its pickers and image upload are rendered only when the setting is on.
                appendString(sb, "<div id=\"" + tab + "productproperties\" style='"+(userContext.getSettingInt("UseProductsAttributes")==1 ? ""  : "display:none")+"'>");
                if(userContext.getSettingInt("UseProductsAttributes")==1){               
                renderCategoryPicker(sb, userContext, mysql, tab, c.getString("CategoryID"));
                renderClassPicker(sb, userContext, mysql, tab, c.getString("ClassID"));               
                // A stored thumbnail is shown from under res/img/items/; a blank one passes null.
                renderImageUpload(sb, userContext, "ThumbImage", isNotBlank(c.getString("ThumbImage"))?"res/img/items/" + c.getString("ThumbImage") :null, "Thumbnail Image (.jpg, .gif, .png)",null, new String[] {});
                }
                appendString(sb, "</div>");
                // The first function recomputes selling price from cost and markup: cost 80 with
                // markup 25 gives 80 + 0.25 × 80 = 100.00. The second recomputes markup from the
                // two prices: price 100 with cost 80 gives (100 − 80) / 80 × 100 = 25.00. Both do
                // nothing while the current markup is 0 or less.
                appendString(sb, "<script type=\"text/javascript\"> function " + tab + "onupdateCP_SP()\n"
                        + " {\n"
                        + "    var DPM=$$$('" + tab + "DPM')*1;\n"
                        + "    if(DPM>0)\n"
                        + "    {\n"
                        + "var newval=1*$$$('" + tab + "DCP')+((DPM/100)*$$$('" + tab + "DCP'));\n"
                        + "$$('" + tab + "DSP').value=todecimal(newval,2);\n"
                        + "    }\n"
                        + " }\n"
                        + " function " + tab + "onupdateSP_PM()\n"
                        + " {\n"
                        + "    var DPM=$$$('" + tab + "DPM')*1;\n"
                        + "    if(DPM>0)\n"
                        + "    {\n"
                        + "var newval=(($$$('" + tab + "DSP')-$$$('" + tab + "DCP'))/$$$('" + tab + "DCP'))*100;\n"
                        + "$$('" + tab + "DPM').value=todecimal(newval,2);\n"
                        + "    }\n"
                        + " }\n"
                        + "</script>");
                appendCustomFields("products", 0, c, request, sb, userContext, mysql);
                if (userContext.isMultiOfficeLocation()) {
                    appendString(sb, "<div class=\"callout callout-info\"><p>" + translateLabel(userContext, "If the") + " " + userContext.getProductLabel() + " " + translateLabel(userContext, "is for a particular") + " " + userContext.getOfficeLocationLabel() + " " + translateLabel(userContext, "then specify the") + " " + userContext.getOfficeLocationLabel() + "</p>"
                            + "</div>");

                    // The location select gets the stored LocationID with "-1", the same value the
                    // save branch passes to buildLocationFilter.
                    renderLocationSelect(sb, userContext, c.getString("LocationID"), "-1");
                }
                writeDefaultFormControls(sb, userContext, tab);
                // The result set is closed only after every field has been read from it, including
                // by appendCustomFields.
                c.close();
                break;
        }
        // The reply is sent for every rpMode with the same title, and COUNTER is passed so the
        // renderer knows which branch produced the content.
        renderResponse(request, response, mysql, userContext, translateLabel(userContext, "Edit") + " " + userContext.getProductLabel(), sb, COUNTER);
    }

    // A value passes when, after trimming, it is an optional minus followed by digits, and the
    // trimmed text is returned. " 42 " gives "42", "-7" passes, and "4a", "" or null throw
    // "Invalid " plus the field name.
    private static String requireInteger(String value, String name) throws Exception {
        if (value == null || !value.trim().matches("-?\\d+")) {
            throw new Exception("Invalid " + name);
        }
        return value.trim();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Prod_Edit";
    }
}
