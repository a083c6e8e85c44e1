/*
 * Edits a customer's main record. Without a save mode, it loads the customer and renders a
 * four-tab multipart form. In modes 4 and 5, it reads the posted fields, validates them against
 * per-site settings, and writes them to customers, and to customers_cust for custom fields. Both
 * paths run inside processRequest, which does page setup and the access check for module "49"
 * first and renderResponse last. Users without access id 244 are limited to customers whose UserID
 * is their own: the load query adds that condition, and the save checks ownership with a separate
 * query before updating.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Edits the main account data for a given Customer from a web request.
 */
@WebServlet(
        name = "Cust_Edit",
        urlPatterns = {"/Cust_Edit", "/Cust_Edit.jsp"}
)
@MultipartConfig(
        fileSizeThreshold = 1024 * 1024 * 2,    // 2 MB 
        maxFileSize = 1024 * 1024 * 10,         // 10 MB 
        maxRequestSize = 1024 * 1024 * 50       // 50 MB 
)
public class CustomerEditServlet extends BankedCashServlet {

    public CustomerEditServlet() {
    }

    @Override
    public void processRequest(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        QueryResult customer;
        int rpMode;
        int customerTypeId;
        String ID, Title, FirstName, mobileNumber, email;
        String address, stateRegion, companyNamex, customSql;
        // These defaults are replaced in the save branch before use; locationId keeps "1" unless
        // the CustomerAttachedToLocation setting is on.
        String userId, sql, Referred_By = null, locationId = "1", canReceiveEmail = "0", canReceiveSMS = "0";
        String phoneNumber, dateOfBirth;
        String sex, country;
        // Discount level 0 and percent "0" are what get saved when discount price levels are
        // disabled.
        int priceDiscountLevel = 0;
        String priceDiscountPercent = "0";
        StringBuilder xOut = new StringBuilder();
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "49", true);
        String localFile = getScriptName(request);
        rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 1 to 3 append nothing, so only the shared page frame is rendered.
            case 1:
            case 2:
            case 3:
                break;
            default:
                // Only the form branch reads ID as text; the save branch takes the key from
                // getAbsIntValue and reuses the ID variable for the uploaded photo reference.
                ID = getSanitizedParam(request, "ID");
                Map<String, String> conditions = new HashMap<>();
                conditions.put("ID", ID);
                // Users without access id 244 get an extra UserID condition, so the lookup only
                // matches customers registered to them.
                if (!userContext.hasAccessId(244)) {
                    conditions.put("UserID", userContext.getUserId() + "");
                }
                customer = db.query("SELECT " + SqlQueries.customersQuery(conditions));
                // next() is not checked, so the column reads below require that the lookup matched
                // a row.
                customer.next();
                // The multipart enctype is needed for the Photo upload on the fourth tab and
                // matches the servlet's MultipartConfig.
                writeDataEntryForm(xOut, userContext, localFile, new String[]{"rpMode", "5", "enctype", "multipart/form-data"});
                // Tab links and panes share ids prefixed with localFile, so each link's href must
                // match the id of a pane written further down.
                String tabControl = "<div id=\"" + localFile + "tabul\" class=\"nav-tabs-custom\">";
                tabControl += "<ul  class=\"nav nav-tabs\">";
                tabControl += "<li class=\"active\"><a href=\"#" + localFile + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + translateLabel(userContext, "Main Details") + "</span></a></li> ";
                tabControl += "<li><a href=\"#" + localFile + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + translateLabel(userContext, "Other Details") + "</span></a></li>";
                tabControl += "<li><a href=\"#" + localFile + "tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + translateLabel(userContext, "Additional Info") + "</span></a></li> ";
                tabControl += "<li><a href=\"#" + localFile + "tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + translateLabel(userContext, "Photo/Picture") + "</span></a></li> ";
                tabControl += "</ul> ";
               
                tabControl += "<div class=\"tab-content\">";
              
                tabControl += "";
                appendString(xOut, tabControl);

                appendString(xOut, "     <div id=\"" + localFile + "tab1\" class=\"tab-pane active\">");
                renderReadonlyInput(xOut, userContext, "ID", customer.getString("ID"), translateLabel(userContext, userContext.getCustomerLabel()) + "-ID", localFile + "_ID");
                // The checkbox is checked when the stored Status is 1; the save branch stores "0"
                // when the Status parameter is absent.
                renderCheckboxWithScript(xOut, userContext, "Status", "1", "0", customer.getInt("Status") == 1,
                        translateLabel(userContext, "Status(enable/disable)"), null, new String[]{});
                // The referrer picker appears only when CR_Allowed is 1, the same setting that
                // makes the save branch read ReferredBy; a stored ReferredBy of 0 or less prefills
                // an empty value.
                if (userContext.getSettingInt("CR_Allowed") == 1) {
                                             appendCustomerPicker(xOut,userContext, db, localFile, true, false, null, customer.getInt("ReferredBy")>0?customer.getString("ReferredBy"):"", "ReferredBy", translateLabel(userContext, "Referred By") );

               }
                if (userContext.getSettingInt("AllowDiscountPriceLevels") == 1) {
                    writeFormGroupStart(xOut, userContext, translateLabel(userContext, "Price Reduction Level"));
                    // Each option carries its discount percent in a pcent attribute, and onchange
                    // copies the chosen option's pcent into the hidden PriceDiscountPercent field,
                    // so the saved percent follows the selected level; "None" has value 0 and
                    // pcent 0.
                    appendString(xOut, "    <select class=\"form-control\" name=\"PriceDiscountLevel\" onchange=\"$('#" + localFile + "PriceDiscountPercent').val(this.options[this.selectedIndex].attributes['pcent'].value)\">"
                            + "<option value=\"0\" pcent=\"0\">" + translateLabel(userContext, "None") + "</option>");
                    // Each customer_dlevel row becomes one option, and the row whose ID equals the
                    // customer's PriceDiscountLevel is marked selected.
                    QueryResult qc = db.query("select * from `customer_dlevel`");
                    while (qc.next()) {
                        appendString(xOut, "<option pcent=\"" + qc.getString("PercentDiscount") + "\" value=\"" + qc.getString("ID") + "\" " + (customer.getInt("PriceDiscountLevel") == qc.getInt("ID") ? "selected" : "") + ">" + qc.getString("Name") + "</option>");
                    }
                    appendString(xOut, "    </select> \t");
                    writeFormGroupEnd(xOut, userContext);
                    // The hidden field's id must equal the selector used in the onchange script
                    // above, or selecting a level will not update the percent.
                    renderHiddenField(xOut, userContext, "PriceDiscountPercent",
                            customer.getString("PriceDiscountPercent"), new String[]{"id", localFile + "PriceDiscountPercent"});
                }
                // The location select is shown under the same setting that makes the save branch
                // read LocationID.
                if (userContext.getSettingInt("CustomerAttachedToLocation") == 1) {
                    renderLocationSelect(xOut,userContext, customer.getString("LocationID"), null, "");
                }
                 
                renderTextInput(xOut, userContext, "Title", customer.getString("Title"), translateLabel(userContext,  "Title")); 
                renderRequiredTextInput(xOut, userContext, "FirstName", customer.getString("FirstName"), translateLabel(userContext,  "FirstName"), localFile + "First Name");
                renderTextInput(xOut, userContext, "MiddleName", customer.getString("MiddleName"), translateLabel(userContext,   "Middle Name"));
              renderTextInput(xOut, userContext, "LastName", customer.getString("LastName"), translateLabel(userContext, "Last Name"));

                // CompanyName is shown only when CustomerCoyNameUse is 1 and is required when
                // CustomerCoyNameCompulsory is also 1; the save branch checks the compulsory
                // setting on its own.
                if (userContext.getSettingInt("CustomerCoyNameUse") == 1) {
                    if (userContext.getSettingInt("CustomerCoyNameCompulsory") == 1) {
                        renderRequiredTextInput(xOut, userContext, "CompanyName", customer.getString("CompanyName"), translateLabel(userContext, userContext.getCompanyNameLabel()), localFile + "CompanyName", 150); 
                    } else {
                        renderTextInput(xOut, userContext, "CompanyName", customer.getString("CompanyName"), translateLabel(userContext, userContext.getCompanyNameLabel()), localFile + "CompanyName", 150); 
                    } 
                }
                 
                // Matching is case-insensitive, so a stored "m" still selects Male; a blank stored
                // value selects the Select option.
                writeFormGroupField(xOut, userContext, translateLabel(userContext, "Gender"), "    <select name=\"Sex\" class=\"form-control\"><option value=\"\" " + (isBlank(customer.getString("Sex")) ? " selected" : "") + ">" + translateLabel(userContext, "Select") + "</option>"
                        + "<option value=\"M\"" + (equalsIgnoreCaseNullable(customer.getString("Sex"), "M") ? " selected" : "") + " >" + translateLabel(userContext, "Male") + "</option>"
                        + "<option value=\"F\"" + (equalsIgnoreCaseNullable(customer.getString("Sex"), "F") ? " selected" : "") + " >" + translateLabel(userContext, "Female") + "</option>"
                        + "    </select>" + " \t");

                // A blank date of birth is passed to the date dropdown as "-1" instead of an empty
                // value.
                String TD = customer.getString("DateOfBirth");
                if (isBlank(TD)) {
                    TD = "-1";
                }
                renderDateDropdown(xOut, userContext, "DateOfBirth", TD, "", translateLabel(userContext, "Date of Birth")); 
                renderTextInput(xOut, userContext, "Address", customer.getString("Address"), translateLabel(userContext, "Address"), 250); 
                renderTextInput(xOut, userContext, "State_Region", customer.getString("State_Region"), translateLabel(userContext, "State/Region")); 
                renderCountrySelect(xOut, userContext, customer.getString("Country"));
                // The required flags for mobile and email use the same settings the save branch
                // validates against.
                renderMobileInput(xOut, userContext, "MobileNumber", customer.getString("MobileNumber"), translateLabel(userContext, "Mobile Number"), userContext.getSettingInt("CustomerMobileNumberCompulsory") == 1); 
                renderEmailInput(xOut, userContext, "Email", customer.getString("Email"), translateLabel(userContext, "Email"), userContext.getSettingInt("CustomerEmailCompulsory") == 1); 
                renderPopupPicker(xOut, userContext, "userpicker", "UserID", customer.getString("UserID"), translateLabel(userContext, "Registerd By"), new String[]{});
                
                appendString(xOut, "</div>"
                		+ "<div id=\"" + localFile + "tab2\" class=\"tab-pane\">");
                renderTextInput(xOut, userContext, "PhoneNumber", customer.getString("PhoneNumber"), translateLabel(userContext, "Phone Number"));
                renderCheckboxWithScript(xOut, userContext, "CanReceiveEmail", "1", "0", customer.getInt("CanReceiveEmail") == 1, translateLabel(userContext, "Can Receive Email"), null, new String[]{});
                renderCheckboxWithScript(xOut, userContext, "CanReceiveSMS", "1", "0", customer.getInt("CanReceiveSMS") == 1, translateLabel(userContext, "Can Receive SMS"), null, new String[]{});
                renderTextInput(xOut, userContext, "Website", customer.getString("Website"), translateLabel(userContext, userContext.getWebsiteLabel())); 
                appendString(xOut, "     </div>"
                		+ "<div id=\"" + localFile + "tab3\" class=\"tab-pane\"> ");
                // Custom fields are rendered here in mode 0 from the loaded customer row, while
                // the save branch builds their SET fragment through buildCustomFieldFilters in
                // mode -2.
                appendCustomFields(0, customer, request, xOut, userContext, db);
                appendString(xOut, "</div>"
                		+ "<div id=\"" + localFile + "tab4\" class=\"tab-pane\"> ");
                // A stored Photo is shown through getClientRes; without one, the preview path is
                // built from Sex, so Sex "F" gives res/img/F.gif.
                renderImageUpload(xOut, userContext, "Photo", isNotBlank(customer.getString("Photo")) ? "getClientRes?ID=" + customer.getString("Photo") : "res/img/" + customer.getString("Sex") + ".gif", translateLabel(userContext, "Passport Photo") + " (.jpg, .gif, .png)", null, new String[]{}); 
                // Closes the fourth pane, the tab-content container and the outer tab wrapper
                // opened above.
                appendString(xOut, "</div></div></div>"); // end of tabs
                writeDefaultFormControls(xOut, userContext, localFile);
                customer.close();
                break;                
            case 4:
            case 5:
                try {
                    // The resubmission check runs before any parameter is read or anything is
                    // written.
                    checkResubmission(request, db, userContext);
                    // This integer is the customer key used in every WHERE clause below; a value
                    // of 0 is rejected by the first validation.
                    customerTypeId = getAbsIntValue(request, "ID");
                    Title = getHtmlEscapedParam(request, "Title");
                    FirstName = getHtmlEscapedParam(request, "FirstName");
                    String MiddleName = getHtmlEscapedParam(request, "MiddleName");
                    String LastName = getHtmlEscapedParam(request, "LastName");
                    companyNamex = getHtmlEscapedParam(request, "CompanyName");
                    // CompanyName is not posted when the field is hidden, so null becomes an empty
                    // string before the checks and the update use it.
                    if (companyNamex == null) {
                        companyNamex = "";
                    }
                    address = getHtmlEscapedParam(request, "Address");
                    stateRegion = getHtmlEscapedParam(request, "State_Region");
                    country = getHtmlEscapedParam(request, "Country");
                    phoneNumber = getHtmlEscapedParam(request, "PhoneNumber");
                    mobileNumber = getHtmlEscapedParam(request, "MobileNumber");
                    email = getHtmlEscapedParam(request, "Email");
                    String website = getHtmlEscapedParam(request, "Website");
                    userId = getHtmlEscapedParam(request, "UserID");
                    dateOfBirth = getHtmlEscapedParam(request, "DateOfBirth");
                    // A posted date is quoted for SQL and a blank one becomes the bare NULL
                    // literal: "1990-05-01" becomes '1990-05-01', and an empty value clears the
                    // column.
                    if (isNotBlank(dateOfBirth)) {
                        dateOfBirth = "'" + dateOfBirth + "'";
                    } else {
                        dateOfBirth = "NULL";
                    }
                    sex = getHtmlEscapedParam(request, "Sex");
                    // A blank gender is saved as "M".
                    if (isBlank(sex)) {
                        sex = "M";
                    }
                    // uploadPhoto's result goes into ID; when it is blank, no Photo clause is
                    // added to the update, so the stored photo is kept.
                    ID = uploadPhoto(request, userContext, false);
                    String Status = "0";
                    // An absent Status parameter saves as 0, and otherwise the parameter is parsed
                    // as an integer; the two checkbox flags below follow the same rule.
                    if (isNotNullString(getParamText(request, "Status"))) {
                        Status = getIntParam(request, "Status") + "";
                    }
                    canReceiveEmail = "0";
                    if (isNotNullString(getParamText(request, "CanReceiveEmail"))) {
                        canReceiveEmail = getIntParam(request, "CanReceiveEmail") + "";
                    }
                    canReceiveSMS = "0";
                    if (isNotNullString(getParamText(request, "CanReceiveSMS"))) {
                        canReceiveSMS = getIntParam(request, "CanReceiveSMS") + "";
                    }
                    // When customers are attached to locations, a blank LocationID falls back to
                    // the user's own location.
                    if (userContext.getSettingInt("CustomerAttachedToLocation") == 1) {
                        locationId = getHtmlEscapedParam(request, "LocationID");
                        if (isBlank(locationId)) {
                            locationId = userContext.getLocationId() + "";
                        }
                    } else {
                        locationId = "1";
                    }
                    if (userContext.getSettingInt("AllowDiscountPriceLevels") == 1) {
                        priceDiscountLevel = getAbsIntValue(request, "PriceDiscountLevel");
                        priceDiscountPercent = getHtmlEscapedParam(request, "PriceDiscountPercent");
                    } else {
                        priceDiscountLevel = 0;
                        priceDiscountPercent = "0";
                    }
                  
                    // Referred_By stays null when referrals are off, and the update sets
                    // ReferredBy only when it is not blank, so the stored referrer is kept.
                    if (userContext.getSettingInt("CR_Allowed") == 1) {
                        Referred_By = getHtmlEscapedParam(request, "ReferredBy");
                    } else {
                        Referred_By = null;
                    }
                    // Each validation throws a plain Exception, which the generic catch turns into
                    // the error message shown on the page.
                    if (customerTypeId == 0) {
                        throw new Exception(userContext.getCustomerLabel() + " reference number was not provided");
                    }
                    
                    if (isBlank(FirstName)) {
                        throw new Exception(userContext.getContactNameLabel() + " not provided");
                    }
                    
                    if (userContext.getSettingInt("CustomerCoyNameCompulsory") == 1 && isBlank(companyNamex)) {
                        throw new Exception(userContext.getCompanyNameLabel()+" not provided"); 
                    }
                    if (userContext.getSettingInt("CustomerMobileNumberCompulsory") == 1 && isBlank(mobileNumber)) {
                        throw new Exception("Mobile Number not provided");
                    }
                    // This length check runs only when a mobile number is compulsory: a
                    // 10-character number is rejected and an 11-character one passes.
                    if (userContext.getSettingInt("CustomerMobileNumberCompulsory") == 1) {
                        if (mobileNumber.length() < 11) {
                            throw new Exception("Mobile Number not correctly provided");
                        }
                    }
                    if (userContext.getSettingInt("CustomerEmailCompulsory") == 1 && isBlank(email)) {
                        throw new Exception("Email address not provided");
                    }
                    // A Title equal to the text "null", in any case, is saved as an empty string.
                    if ((Title == null) || (Title.equalsIgnoreCase("null"))) {
                        Title = "";
                    }

                    
                    if (FirstName == null) {
                        FirstName = "";
                    }
                    if (MiddleName == null) {
                        MiddleName = "";
                    }
                    if (LastName == null) {
                        LastName = "";
                    }
                    
                    // Each uniqueness query excludes this customer's own ID, so saving unchanged
                    // values does not conflict with the record itself; the first other matching ID
                    // is reported.
                    if (userContext.getSettingInt("UniqueMobileNumbers") == 1 && isNotBlank(mobileNumber)) {
                        QueryResult rx = db.query("select `ID` from `customers` where  `ID`!=" + customerTypeId + " and `MobileNumber`='" + mobileNumber + "' limit 1");
                        if (rx.next()) {
                            throw new Exception("A record already exist with the given mobile-number Record-ID:" + rx.getString("ID"));
                        }
                    }
                    if (userContext.getSettingInt("UniqueCustomerEmails") == 1 && isNotBlank(email)) {
                        QueryResult rx = db.query("select `ID` from `customers` where  `ID`!=" + customerTypeId + " and `Email`='" + email + "' limit 1");
                        if (rx.next()) {
                            throw new Exception("A record already exist with the given Email Record-ID:" + rx.getString("ID"));
                        }
                    }
                    if (userContext.getSettingInt("UniqueCustomerCoyName") == 1 && isNotBlank(companyNamex)) {
                        QueryResult rx = db.query("select `ID` from `customers` where  `ID`!=" + customerTypeId + " and `CompanyName`='" + companyNamex + "' limit 1");
                        if (rx.next()) {
                            throw new Exception("A record already exist with the given "+userContext.getCompanyNameLabel()+" Record-ID:" + rx.getString("ID"));
                        }
                    }

                    // For users without access id 244, the customer must exist with their UserID,
                    // or an exception stops the save before any update runs.
                    if (!userContext.hasAccessId(244)) {
                        Map<String, String> owner = new HashMap<>();
                        owner.put("ID", customerTypeId + "");
                        owner.put("UserID", userContext.getUserId() + "");
                        QueryResult own = db.query("SELECT " + SqlQueries.customersQuery(owner));
                        boolean found = own.next();
                        own.close();
                        if (!found) {
                            throw new Exception(userContext.getCustomerLabel() + " not found");
                        }
                    }

                    // Every listed column is overwritten from the request. DateOfBirth comes last
                    // without a trailing comma, so the optional Photo clause below starts with
                    // one.
                    sql = "update `customers`  set `Title`='" + Title + "',"
                            + "`FirstName`='" + FirstName + "',"
                            + "`MiddleName`='" + MiddleName + "',"
                            + "`LastName`='" + LastName + "',"
                            + "`Sex`='" + sex + "', "
                            + "`Address`='" + address + "', "
                            + "`State_Region`= '" + stateRegion + "',"
                            + "`Country`= '" + country + "',"
                            + "`CompanyName`= '" + companyNamex + "', "
                            + "`PhoneNumber`='" + phoneNumber + "', "
                            + "`MobileNumber`='" + mobileNumber + "', "
                            + "`Email`='" + email + "',"
                            + "`Website`= '" + website + "',"
                            + "`Status`=" + Status + ", "
                            + "`PriceDiscountLevel`=" + priceDiscountLevel + ","
                            + "`PriceDiscountPercent`='" + priceDiscountPercent + "',"
                            + "`CanReceiveEmail`=" + canReceiveEmail + ", "
                            + "`CanReceiveSMS`=" + canReceiveSMS + ", "
                            + "`UserID`='" + userId + "',"
                            + "`LocationID`= '" + locationId + "',"
                            + (isNotBlank(Referred_By) ? "`ReferredBy`='" + Referred_By + "'," : "")
                            + "`DateOfBirth`=" + dateOfBirth + "";
                   
                    if (isNotBlank(ID)) {
                        sql += " ,`Photo`='" + ID + "' ";
                    }
                    // The WHERE clause uses the integer key from getAbsIntValue, not the photo
                    // value now held in ID.
                    sql += " where \t`ID`=" + customerTypeId;
                    db.executeUpdate(sql);

                   
                    
                    String sql1 = "update `customers_cust`  set ";
                    // buildCustomFieldFilters returns the SET fragment for customers_cust, whose
                    // rows are keyed by __ID; the update runs only when that fragment is not
                    // empty.
                    String appendCustomFields = buildCustomFieldFilters(-2, null, request, xOut, userContext, db);
                    sql1 +=appendCustomFields;
                    customSql = sql1 + " where `__ID`=" + customerTypeId;
                    if (!appendCustomFields.equalsIgnoreCase("")) {
                        db.executeUpdate(customSql);
                    }
                    // Logging runs only after both updates completed without throwing.
                    logSubmission(request, db, userContext);
                    logActivity(request, userContext, db,translate2(userContext, "Updated") + " "+ translate2(userContext, userContext.getCustomerLabel()) + " " + translate2(userContext, "with") + " ID:" + customerTypeId );
                    // The success notice includes links that open invoice and quotation writing
                    // for this customer's ID.
                    userContext.setNotice("" + userContext.getCustomerLabel() + " account with ID: " + customerTypeId + "  Saved"
                            + "<br/><a href='Sales_InvoiceWrite.jsp?CustomerID=" + customerTypeId + "' title='Write " + userContext.getInvoiceLabel() + " for " + userContext.getCustomerLabel() + ": " + customerTypeId + "'>Write " + userContext.getInvoiceLabel() + " for this " + userContext.getCustomerLabel() + "</a>"
                            + "<br/><a href='Sales_PInvoiceWrite.jsp?CustomerID=" + customerTypeId + "' title='Write " + userContext.getQuotationLabel() + " for " + userContext.getCustomerLabel() + ": " + customerTypeId + "'>Write " + userContext.getQuotationLabel() + " for this " + userContext.getCustomerLabel() + "</a>"
                    );
                    // Temporary files are deleted only on the success path, since any exception
                    // skips this line.
                    deleteTempFiles(userContext);
                } catch (SQLException e) {
                    // SQL failures are logged with the last query text; other exceptions become
                    // the user-visible error.
                    logSqlError(db.getLastQuery(), e, userContext, getServletName());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                }
                // appendReply renders the notice or error set above into xOut.
                appendReply(xOut, userContext, null);
                break;
        }
        // This call runs for every rpMode and wraps whatever was appended to xOut.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Edit") + " "+userContext.getCustomerLabel(), xOut, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_Edit";
    }
}
