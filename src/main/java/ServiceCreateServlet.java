/*
 * Serves the page that registers a new service record. With an rpMode other than 1 to 5 it builds
 * the entry form into a StringBuilder. A submission with rpMode 4 or 5 inserts the record into
 * `services`, then uses the generated ID to add a matching `services_cust` row, which it updates
 * only when custom field values are present. Failures are turned into a UserContext error or a
 * logged SQL error rather than thrown. Every branch ends in renderResponse with the collected
 * markup and the mode.
 */
import java.sql.SQLException;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Multipart handling is needed because the form posts as multipart/form-data and may carry a
 * thumbnail file. Parts over 2 MB are buffered to disk, one file may be at most 10 MB and a whole
 * request at most 50 MB.
 */
@MultipartConfig(
        fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50 // 50MB
)
@WebServlet(name = "Admin_ServCreate", urlPatterns = {"/Admin_ServCreate", "/Admin_ServCreate.jsp"})
public class ServiceCreateServlet extends ProductPickers {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uc) {
        renderPage(request, response, uc, db);
        hasModuleAccess(request, uc, db, "1", true);
        String scriptName = this.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // rpMode picks the branch: 4 or 5 save a submission, 1 to 3 add nothing to the body, and
        // any other value shows the entry form.
        int rpMode = this.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
                try {
                    // If either of these calls throws, control jumps to the catch blocks before
                    // any field is read, so nothing is inserted.
                    this.setupRequestDefaults(request, db, uc);
                    this.enforceEntryLimit(db, uc, "`services`", uc.getServiceLabel());
                    String name = this.getHtmlEscapedParam(request, "Name");
                    String description = this.getHtmlEscapedParam(request, "Description");
                    double price = this.getAbsDoubleValue(request, "Price");
                    // LocationID defaults to "0" and only multi-office accounts read a picked
                    // location. The "-1" passed here matches the default of the location select
                    // rendered in the form. A blank result falls back to "0", so a single-office
                    // account stores '0'.
                    String locationID = "0";
                    if (uc.isMultiOfficeLocation()) {
                        locationID = this.buildLocationFilter(request, uc, db, "-1");
                    }
                    if (this.isBlank(locationID)) {
                        locationID = "0";
                    }
                    //0/1
                    int mrp = 1;
                    // Taxable stays 1 unless tax is enabled and a Taxable value was posted, in
                    // which case its absolute integer value is used. For example, with TaxEnabled
                    // off every new service is stored as taxable 1.
                    if (uc.getSettingInt("TaxEnabled") == 1) {
                        if (this.isNotNullString(this.getParamText(request, "Taxable"))) {
                            mrp = this.getAbsIntValue(request, "Taxable");
                        }
                    }
                    String categoryID = "1";
                    String thumbUrl = "";
                    // Category "1" and no thumbnail are the defaults. The upload and CategoryID
                    // are read only when product attributes are enabled, because only then does
                    // the form render those inputs.
                    if (uc.getSettingInt("UseProductsAttributes") == 1) {
                        thumbUrl = this.uploadProductImage(request, uc, "ThumbImage", false);
                        categoryID = String.valueOf(this.getAbsIntValue(request, "CategoryID"));
                    }
                    // The name check comes after the image upload, so a request without a name
                    // still reaches uploadProductImage first. The thrown message becomes the page
                    // error through the generic catch.
                    if (this.isBlank(name)) {
                        throw new Exception(this.translateLabel(uc, uc.getServiceLabel()) + " " + this.translateLabel(uc, "name not provided"));
                    }
                    // This uses MySQL's INSERT ... SET form. `ID`=NULL leaves the key to
                    // auto-increment, and every new service starts with `Status`=1.
                    String sql1 = "INSERT INTO `services` set `ID`=NULL "
                            + ",`Name`= '" + name + "'"
                            + ",`Description`='" + description + "' "
                            + ",`Price`= '" + price + "'"
                            + ",`Status`=1"
                            + ",`Taxable`= " + mrp + ""
                            + ",`LocationID`='" + locationID + "'";
                    sql1 += ",`CategoryID`=" + categoryID + "";
                    // ThumbImage is set only when the upload produced a non-blank path, so
                    // otherwise the column keeps its table default.
                    if (this.isNotBlank(thumbUrl)) {
                        sql1 += ",`ThumbImage`='" + thumbUrl + "'";
                    }
                    // getLastInsertId must run right after this insert so that qid is the ID of
                    // the new service. It then keys the `services_cust` row that belongs to it.
                    db.execute(sql1);
                    //get the new service Id                          
                    int qid = db.getLastInsertId();
                    //create the custom fields row
                    db.execute("INSERT INTO `services_cust` (`__ID`) values (" + qid + " )");
                    //process optional fields
                    String sql2 = "update `services_cust`  set ";
                    // The returned fragment is placed straight after "set ", so it must be an
                    // assignment list. When it is blank the update is skipped and the custom row
                    // holds only `__ID`.
                    String customFields = this.buildCustomFieldFilters("services", -2, null, request, sb, uc, db);
                    sql2 += customFields;
                    sql2 += " where `__ID`=" + qid;
                    if (this.isNotBlank(customFields)) {
                        db.execute(sql2);
                    }
                    //process custom fields
                    this.logSubmission(request, db, uc);
                    this.logActivity(request, uc, db, translate2(uc, "Registered") + " " + translate2(uc, uc.getServiceLabel()) + " " + translate2(uc, "with") + " ID:" + qid);
                    // The notice carries a script that refreshes the 'servicepicker' popup, so
                    // pickers already open show the new service.
                    uc.setNotice(this.translateLabel(uc, uc.getServiceLabel()) + " " +this.translateLabel(uc, "with") + " ID: " + qid + " " +this.translateLabel(uc, "registered") + "<script> pU.refreshPop('servicepicker');</script>");
                    this.deleteTempFiles(uc);
                } catch (SQLException e) {
                    // SQL failures are logged together with the last query text. Any other
                    // exception only sets the user-facing error.
                    logSqlError(db.getLastQuery(), e, uc, this.getServletName());
                } catch (Exception e) {
                    uc.setError(e.getMessage());
                }
                // appendReply runs after both success and failure, so the notice or error set
                // above reaches the response.
                appendReply(sb, uc, null);
                break;
            case 3:
            case 2:
            case 1:
                break;
            default:
                // Only the user with ID 1 is offered the link to the import page
                // (Admin_ServCreate_Import.jsp).
                this.appendString(sb, ""
                        //if user id = 1 give option to import data
                        + "       \n"
                        + ((uc.getUserId() == 1)
                                ? "<p class=\"left\">  <a    href=\"Admin_ServCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/> " + this.translateLabel(uc, "Import Data") + "</a></p>"
                                : ""));
                // The form posts back with rpMode 4 and multipart encoding, which routes the
                // submission to the save branch and allows the thumbnail upload.
                this.writeSearchBox(sb, uc, scriptName, new String[]{"rpMode", "4", "enctype", "multipart/form-data"});
                // On blur, the Name field shows a spinner in the namecheck paragraph and then
                // loads checkentitynameexists.jsp into it, passing e=2 and the URI-encoded name.
                this.renderLabeledInput(sb, uc, true, this.translateLabel(uc, "Name"), 150, new String[]{"name", "Name", "value", "", "onblur", "$('#" + scriptName + "namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load('checkentitynameexists.jsp?e=2&n='+encodeURI(this.value))"});
                appendString(sb, "<p id='" + scriptName + "namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><p>");
                //description
                this.renderTextArea(sb, uc, "Description", "", this.translateLabel(uc, "Description"), null, false, new String[]{"rows", "3"});
                this.writeDatalistFormGroup(sb, uc, "Price", "0", uc.getCurrencyHtmlEntity(), this.translateLabel(uc, "Price"), true, scriptName, new String[]{});
                if (uc.getSettingInt("TaxEnabled") == 1) {
                    this.renderCheckboxWithScript(sb, uc, "Taxable", "1", "0", true, this.translateLabel(uc, "Taxable"), null, new String[]{});
                }
                //category                
                if (uc.getSettingInt("UseProductsAttributes") == 1) {
                    this.renderEmptyCategoryPicker(sb, uc, db, scriptName);
                    //thumb image
                    this.renderImageUpload(sb, uc, "ThumbImage", null, this.translateLabel(uc, "Thumbnail Image") + " (.jpg, .gif, .png)", null);
                }
                //render optional fields                
                this.appendCustomFields("services", 1, null, request, sb, uc, db);
                //show location picker here
                if (uc.isMultiOfficeLocation()) {
                    this.appendString(sb, "<div class=\"callout callout-info\"><p>" + this.translateLabel(uc, "If the " + uc.getServiceLabel() + " is for a particular " + uc.getOfficeLocationLabel() + " then specify the " + uc.getOfficeLocationLabel() + "") + "</p>"
                            + "</div>");
                    this.renderLocationSelect(sb, uc, "", "-1");
                }
                this.writeDefaultFormControls(sb, uc, scriptName);
        }
        //write out the remaining parts of the page
        renderResponse(request, response, db, uc,
                this.translateLabel(uc, "Register") + " " + this.translateLabel(uc, uc.getServiceLabel()), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_ServCreate";
    }
}
