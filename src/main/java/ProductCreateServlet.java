/*
 * Shows a product registration form and saves it back as a product with its linked rows.
 * processRequest first renders the page and checks module access, then branches on rpMode, and
 * every branch writes into one StringBuilder bud that goes to renderResponse at the end. Mode 4 or
 * 5 is the save path. It reads the form fields and applies defaults that depend on settings. It
 * builds and runs the product INSERT, then uses the new key to add a custom-field row and, if
 * asked, empty stock rows per warehouse. Failures are recorded on the user context and still
 * produce a reply, so no exception leaves the save branch.
 */
import java.sql.SQLException;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The form is posted as multipart/form-data for the thumbnail upload. Uploads above 2 MB are
 * buffered to disk, one file may be at most 10 MB, and the whole request at most 50 MB.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50)
// 50MB
@WebServlet(name = "Prod_Create", urlPatterns = {"/Prod_Create", "/Prod_Create.jsp"})
public class ProductCreateServlet extends ProductPickers {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {

        renderPage(request, response, user, db);

        // Module code "94" is checked before any branch runs, so the form and the save path share
        // the same access gate.
        hasModuleAccess(request, user, db, "94", true);

        String scriptname = this.getScriptName(request);
        StringBuilder bud = new StringBuilder();

        // Modes 1 to 3 emit nothing. Modes 4 and 5 save. Any other value renders the form, whose
        // hidden rpMode field posts back 4.
        int rpMode = this.getIntParam(request, "rpMode");

        switch (rpMode) {

            case 1:
            case 2:
            case 3:

                break;
            case 4:
            case 5: {
                {
                    // rData holds the reply fragment carrying the new ID. On failure it stays
                    // empty, and appendReply below still sends a reply.
                    StringBuilder rData = new StringBuilder();

                    try {
                        // Any exception from these two checks skips every insert below and lands
                        // in the catch blocks, so a rejected submission writes no rows.
                        this.checkResubmission(request, db, user);
                        this.enforceEntryLimit(db, user, "`products`", user.getProductLabel());

                        // A non-blank frompopJS marks a submit from a popup. That later drops the
                        // details link and the picker refresh from the notice.
                        boolean fromfapopup = isNotBlank(this.getHtmlEscapedParam(request, "frompopJS"));

                        String Name = this.getHtmlEscapedParam(request, "Name");
                        String Description = this.getHtmlEscapedParam(request, "Description");
                        String Measure = this.getHtmlEscapedParam(request, "Measure");
                        String ReOderLevel = this.getHtmlEscapedParam(request, "ReOderLevel");
                        double Price = this.getAbsDoubleValue(request, "Price");
                        double CPrice = this.getAbsDoubleValue(request, "CPrice");
                        int PMarkup = this.getAbsIntValue(request, "PMarkup");
                        // Only letters and digits are kept, then the result is uppercased. For
                        // example "ab-12 x" becomes "AB12X". The null guard keeps toUpperCase from
                        // being called on a null result.
                        String Barcode = keepAlphanumeric(this.getHtmlEscapedParam(request, "Barcode"));
                        if (Barcode != null) {
                            Barcode = Barcode.toUpperCase();
                        }
                        String BarcodeVaried = this.getHtmlEscapedParam(request, "BarcodeVaried");
                        // The unit of measure is stored uppercased, so "pcs" is saved as "PCS".
                        String Measuree = Measure.toUpperCase();

                        // LocationID falls back to "0" for single-location users or when no
                        // location resolves. The stock step below treats "0" as every enabled
                        // warehouse.
                        String LocationID = "";
                        if (user.isMultiOfficeLocation()) {
                            LocationID = this.buildLocationFilter(request, user, db, "-1");
                        }
                        if (isBlank(LocationID)) {
                            LocationID = "0";
                        }

                        // Taxable is 1 unless the parameter is present, in which case its absolute
                        // integer value is used as text, e.g. "0".
                        String Taxable = "1";
                        if (isNotNullString(getParamText(request, "Taxable"))) {
                            Taxable = "" + this.getAbsIntValue(request, "Taxable");
                        }

                        // NXgetNFree is read only when the BuyNXqtyGetNFree setting is 1. The form
                        // fills it as "buy:free", e.g. "10:1".
                        String NXgetNFree = "";
                        if (user.getSettingInt("BuyNXqtyGetNFree") == 1) {
                            NXgetNFree = this.getHtmlEscapedParam(request, "NXgetNFree");
                        }

                        // Class and category default to "1" with no thumbnail. When
                        // UseProductsAttributes is 1 they come from the form, and the image is
                        // uploaded before the insert so its returned name can go into the row.
                        String ClassID = "1";
                        String CategoryID = "1";
                        String ThumbImage = "";

                        if (user.getSettingInt("UseProductsAttributes") == 1) {
                            ClassID = "" + this.getAbsIntValue(request, "ClassID");
                            CategoryID = "" + this.getAbsIntValue(request, "CategoryID");
                            ThumbImage = this.uploadProductImage(request, user, "ThumbImage", false);
                        }

                        // The thrown message reaches the user through the generic catch. No row
                        // has been written at this point.
                        if (isBlank(Name) ||
                                isBlankObject(Price) ||
                                isBlankObject(CPrice) ) {
                            throw new Exception("Either " + user.getProductLabel() + "'s Name, OR Price  not provided");
                        }

                        // ID is NULL so MySQL assigns the auto-increment key, and Status is fixed
                        // at 1. NXgetNFree is written as SQL NULL unless the setting is on and a
                        // value was sent.
                        String sqlset =
                                "INSERT INTO `products` set  `ID`=NULL,`Status`=1 "
                                        + ",`Taxable`=" + Taxable + " "
                                        + ",`Name`='" + Name + "'  "
                                        + ",`Description`='" + Description + "'  "
                                        + ",`Measure`='" + Measuree + "'  "
                                        + ",`Price`='" + Price + "' "
                                        + ",`CPrice`='" + CPrice + "' "
                                        + ",`PMarkup`='" + PMarkup + "' "
                                        + ",`ReOderLevel`='" + ReOderLevel + "' "
                                        + ",`Barcode`='" + Barcode + "'"
                                        + ",`BarcodeVaried`='" + BarcodeVaried + "'"
                                        + ",`LocationID`='" + LocationID + "'"
                                        + (user.getSettingInt("BuyNXqtyGetNFree") == 1 && !NXgetNFree.isEmpty() ? ",`NXgetNFree`= '" + NXgetNFree + "' " : ",`NXgetNFree`= NULL ");

                        // ClassID and CategoryID are appended unquoted because they were built
                        // from integers.
                        sqlset += ",`ClassID`=" + ClassID + ",`CategoryID`=" + CategoryID + "";

                        // ThumbImage is set only when the upload returned a name. Otherwise the
                        // column is left out of the INSERT.
                        if (isNotBlank(ThumbImage)) {
                            sqlset += ",`ThumbImage`='" + ThumbImage + "'";
                        }

                        db.execute(sqlset);

                        // The key must be read right after the product insert and before any other
                        // insert, or NewRec_ID would not point at the new product.
                        int NewRec_ID = db.getLastInsertId();

                        // A products_cust row keyed by __ID equal to the product ID is always
                        // created, so the custom-field UPDATE below has a row to change.
                        String custInsertSql =
                                "INSERT INTO `products_cust` (`__ID`) values (" + NewRec_ID + " )";
                        db.execute(custInsertSql);

                        String custUpdateSql = "update `products_cust`  set ";

                        // The returned text is appended straight after "set", so it must be a
                        // column assignment list. An empty result would leave the statement
                        // incomplete.
                        String miscaddfields
                                = this.buildCustomFieldFilters("products", -2, null, request, bud, user, db);
                        custUpdateSql += miscaddfields;
                        custUpdateSql += " where `__ID`=" + NewRec_ID;

                        // only update when there are custom field values to set
                        if (isNotBlank(miscaddfields)) {
                            db.execute(custUpdateSql);
                        }

                        // Stock rows go to every enabled warehouse. When a specific location was
                        // chosen, only that location's warehouses get one.
                        if (getAbsIntValue(request, "CreateStockRecord") == 1) {

                            String sqlWID = "select `ID` from `warehouses` where `Enabled`=1";
                            if (!LocationID.equals("0")) {
                                sqlWID += " and `LocationID`=" + LocationID;
                            }

                            QueryResult q = db.executeQuery(sqlWID);
                            // Each stock row starts at zero units, with currency "0", rate 1, no
                            // last stock date and supplier 1. Prices and reorder level are copied
                            // from the product, e.g. CPrice 12.5 gives UnitCostPrice 12.5.
                            String UnitsInStock = "0";
                            String UnitCostPrice = ("" + CPrice);
                            String SellingPrice = ("" + Price);
                            String Currency = "0";
                            String ToGCRate = "1";

                            while (q.next()) {
                                {
                                    String stockInsertSql =
                                            "INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `ReOderLevel`, `SupplierID` ) VALUES ( NULL , '" + NewRec_ID + "', '" + q.getString("ID") + "', "
                                                    + UnitsInStock + ", " + UnitCostPrice + ", " + SellingPrice + ", '" + Currency + "', " + ToGCRate + ", NULL, "
                                                    + "NULL, "
                                                    + "'" + ReOderLevel + "', "
                                                    + "'1'"
                                                    + " )";
                                    db.execute(stockInsertSql);
                                }
                            }
                            // The warehouse result is closed only after every stock row has been
                            // inserted.
                            q.close();

                        }

                        // Logging, the notice and temp-file cleanup run only after all inserts
                        // succeed, because any exception jumps past them.
                        this.logSubmission(request, db, user);
                        this.logActivity(request, user, db, translate2(user, "Registered") + " " + translate2(user, user.getProductLabel()) + " " + translate2(user, "with") + " ID:" + NewRec_ID);

                        // A popup submit gets just the "registered" text. Otherwise a link to the
                        // details page is added, plus a script that refreshes the product picker.
                        user.setNotice("" + user.getProductLabel() + " " + translateLabel(user, "with") + " ID: " + NewRec_ID + "  " + translateLabel(user, "registered") + (fromfapopup ? "" : "<br/><a  href='Prod_ViewDetails.jsp?_durl=1&ID=" + NewRec_ID + "' >" + translateLabel(user, "View") + " " + user.getProductLabel() + " " + translateLabel(user, "Details") + "</a><script> pU.refreshPop('productpicker');</script>"));

                        this.deleteTempFiles(user);

                        // The ProductID element lets the caller read the new key from the reply.
                        rData.append("<ProductID val=\"" + NewRec_ID + "\" />");
                    } catch (SQLException ex) {
                        // SQL failures are logged with the database's last error. Any other
                        // exception's message becomes the user's error instead.
                        this.logSqlError(db.getLastError(), ex, user, this.getServletName());
                    } catch (Exception ex2) {
                        user.setError(ex2.getMessage());
                    }
                    this.appendReply(bud, user, rData.toString());
                }
                break;
            }

            default: {

                // The import link is shown only to the user whose ID is 1.
                this.appendString(bud,
                        " \n" + (user.getUserId() == 1 ? "<p class=\"left\"><a    href=\"Prod_Create_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>" + translateLabel(user, "Import Data ") + "</a></p> " : ""));

                // The hidden rpMode 4 routes the submit to the save branch. The multipart enctype
                // is needed for the thumbnail upload.
                this.writeDataEntryForm(bud, user, scriptname, new String[]{"rpMode", "4", "enctype", "multipart/form-data"});

                // On blur the name is URL-encoded and sent to checkentitynameexists.jsp. The
                // answer loads into the paragraph whose ID is scriptname plus "namecheck".
                this.renderLabeledInput(bud, user, true,
                        translateLabel(user, "Name"), 150,
                        new String[]{"name", "Name",
                            "value", "",
                            "onblur", "$('#" + scriptname + "namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load('checkentitynameexists.jsp?e=1&n='+encodeURI(this.value))"});
                this.appendString(bud, "<p id='" + scriptname + "namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><p>");

                this.renderTextInput(bud, user, "Measure", "", translateLabel(user, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)", 5);

                // Leaving cost price recalculates the selling price from the markup. Leaving
                // selling price, defined below, recalculates the markup instead.
                this.writeDatalistFormGroup(bud, user, "CPrice", "0", user.getCurrencyHtmlEntity(), translateLabel(user, "Default Cost Price"), false, scriptname, new String[]{"id", scriptname + "DCP", "onblur", scriptname + "onupdateCP_SP()"});

                this.renderLabeledInput(bud, user, false,
                        translateLabel(user, "Percent Markup"),
                        new String[]{"type", "number",
                            "name", "PMarkup",
                            "value", "0", "id", "" + scriptname + "DPM",
                            "pattern", "[0-9]+", "min", "0", "step", "1",
                            "onchange", "" + scriptname + "onupdateCP_SP()"});

                this.writeDatalistFormGroup(bud, user, "Price", "0", user.getCurrencyHtmlEntity(), translateLabel(user, "Default Selling Price"), false, scriptname, new String[]{"id", scriptname + "DSP", "onblur", scriptname + "onupdateSP_PM()"});

        this.renderIntegerInput(bud, user, "ReOderLevel", "0", translateLabel(user, "Default Reorder Level"), true);

                if (user.getSettingInt("TaxEnabled") == 1) {
                    this.renderCheckboxWithScript(bud, user, "Taxable", "1", "0", true, translateLabel(user, "Taxable"), null, new String[]{});
                }
                this.renderTextArea(bud, user, "Description", "", translateLabel(user, "Description"), null, false, new String[]{"rows", "3"});

                this.writeFormGroupField(bud, user, translateLabel(user, "Barcode"), (
                                "<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" id=\""
                                        + scriptname + "BarcodeEntry\" />"
                                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scriptname + "BarcodeEntry')\"/>"
                                        + "<script> $('#" + scriptname + "BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>"
                                        + "</div>"
                        ));

                this.renderTextArea(bud, user, "BarcodeVaried", "", translateLabel(user, "Barcode Variations(seperated by comma"), null, false, new String[]{"rows", "3"});

                // When BuyNXqtyGetNFree is 0 the block is only hidden with a CSS class, so its
                // field is still posted. The save path ignores it unless the setting is 1.
                this.appendString(bud, "<div class=\"" + (user.getSettingInt("BuyNXqtyGetNFree") == 0 ? "hide" : "") + "\">");

                this.writeFormGroupField(bud, user, translateLabel(user, "Free quantity on purchase"),
                        "<div class=\"form-group\">"
                                +
                                "<input id=\"" + scriptname + "NXgetNFree\" name=\"NXgetNFree\" type=\"hidden\" value=\"\"/>" +
                                ""
                                + user.getCustomerLabel() + "'s " + translateLabel(user, "buy") + ":"
                                + "<input id=\"" + scriptname + "NXgetNFree0\" class='form-control2 prevententerkey'  type=\"text\" size=\"5\"  value=\"\" onchange=\"$$('" + scriptname + "NXgetNFree').value=$$$('" + scriptname + "NXgetNFree0')+':'+$$$('" + scriptname + "NXgetNFree1')\"/>" + " " +
                                translateLabel(user, "and gets")
                                + "<input id=\"" + scriptname + "NXgetNFree1\"  class='form-control2 prevententerkey' type=\"text\" size=\"5\"  value=\"\" onchange=\"$$('" + scriptname + "NXgetNFree').value=$$$('" + scriptname + "NXgetNFree0')+':'+$$$('" + scriptname + "NXgetNFree1')\" /> "
                                + translateLabel(user, "FREE") + ""
                                + "</div>");

                this.appendString(bud, "</div>");

                // The attribute pickers are rendered only when UseProductsAttributes is 1, which
                // matches the save path reading ClassID, CategoryID and ThumbImage only then.
                this.appendString(bud, "<div id=\"" + scriptname + "productproperties\" style='" + (user.getSettingInt("UseProductsAttributes") == 1 ? "" : "display:none") + "'>");

                if (user.getSettingInt("UseProductsAttributes") == 1) {
                    {
                        this.renderEmptyCategoryPicker(bud, user, db, scriptname);
                        this.renderEmptyClassPicker(bud, user, db, scriptname);
                        this.renderImageUpload(bud, user, "ThumbImage", null, "Thumbnail Image (.jpg, .gif, .png)", null, new String[]{});
                    }

                }
                this.appendString(bud, "</div>");

                {
                    // onupdateCP_SP sets price to cost plus cost times markup over 100, so cost 80
                    // with markup 25 gives 100.00. onupdateSP_PM sets markup to (price minus cost)
                    // over cost times 100, so price 100 with cost 80 gives 25.00. Both do nothing
                    // while markup is 0.
                    String JS_Script =
                            "<script type=\"text/javascript\"> function " + scriptname + "onupdateCP_SP()\n"
                                    + " {\n"
                                    + "    var DPM=$$$('" + scriptname + "DPM')*1;\n"
                                    + "    if(DPM>0)\n"
                                    + "    {\n"
                                    + "var newval=1*$$$('" + scriptname + "DCP') +((DPM/100)*$$$('" + scriptname + "DCP'));\n"
                                    + "$$('" + scriptname + "DSP').value=todecimal(newval,2);\n"
                                    + "    }\n"
                                    + " }\n"
                                    + " function " + scriptname + "onupdateSP_PM()\n"
                                    + " {\n"
                                    + "    var DPM=$$$('" + scriptname + "DPM')*1;\n"
                                    + "    if(DPM>0)\n"
                                    + "    {\n"
                                    + "var newval=(($$$('" + scriptname + "DSP')-$$$('" + scriptname + "DCP'))/$$$('" + scriptname + "DCP'))*100;\n"
                                    + "$$('" + scriptname + "DPM').value=todecimal(newval,2);\n"
                                    + "    }\n"
                                    + " }\n"
                                    + "</script>";
                    this.appendString(bud,
                            JS_Script);
                }

                this.appendCustomFields("products", 1, null, request, bud, user, db);

                // The location select uses "-1" as its default, the same value the save path
                // passes to buildLocationFilter.
                if (user.isMultiOfficeLocation()) {
                    this.appendString(bud, "<div class=\"callout callout-info\"><p>" + translateLabel(user, "If the") + " " + user.getProductLabel() + " " + translateLabel(user, "is for a particular") + " " + user.getOfficeLocationLabel() + " " + translateLabel(user, "then specify the") + " " + user.getOfficeLocationLabel() + "</p></div>");
                    this.renderLocationSelect(bud, user, "", "-1");
                }

                this.renderCheckboxWithScript(bud, user, "CreateStockRecord", "1", "0", false, translateLabel(user, "Create empty stock records"), null, new String[]{});

                this.writeDefaultFormControls(bud, user, scriptname);
            }//default
        }//switch

        // Every branch ends here, including modes 1 to 3 with an empty bud.
        this.renderResponse(request, response, db, user, translateLabel(user, "Register") + " " + user.getProductLabel(), bud, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Prod_Create";
    }
}
