/*
 * Serves the customer registration page. Any rpMode other than 1 to 5 renders a tabbed entry form
 * that posts back as multipart with rpMode 4. Modes 4 and 5 validate the posted fields and apply
 * the uniqueness rules switched on in settings. They then insert a customers row and its
 * customers_cust row, apply custom fields, queue welcome SMS and mail, and log the registration. A
 * failure in create mode becomes an error or notice in the user context rather than propagating.
 * Every mode ends in renderResponse with the HTML gathered in optionsHTML, and storedText undoes
 * the escaping on parameters before they are bound into SQL.
 */
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The limits are 10 MiB per uploaded file, 2 MiB held in memory before spilling to disk, and 50
 * MiB per whole request.
 */
@MultipartConfig(maxFileSize = 10485760L, fileSizeThreshold = 2097152, maxRequestSize = 52428800L)
@WebServlet(name = "Cust_Create", urlPatterns = { "/Cust_Create", "/Cust_Create.jsp" })
public class CustomerCreateServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "3", true);

        String scriptName = getScriptName(request);

        StringBuilder optionsHTML = new StringBuilder();


        QueryResult rs;

        //get the user paging mode
        int rpMode = getIntParam(request, "rpMode");

        // Modes 1 to 3 add nothing and go straight to renderResponse. Mode 5 has no body of its
        // own and falls through into the create block of mode 4.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 5:

            case 4: { //create mode
                StringBuilder body = new StringBuilder();


                // Stays 0 unless the insert succeeds, after which it holds the new row's ID for
                // the dependent rows, the log entry and the reply.
                int customer_id = 0;

                try {
                    //confirm possible resubmission
                    checkResubmission(request, db, userContext);
                    // Both checks run before any read of form data or write, so a throw from
                    // either leaves the database untouched and is reported through the catch
                    // below.
                    enforceEntryLimit(db, userContext, "`customers`", userContext.getCustomerLabel());

                    // Any non-blank frompopJS marks a popup submission. It adds the ID-or-mobile
                    // referral lookup, turns duplicate hits into notices instead of errors, and
                    // suppresses the invoice links in the notice.
                    boolean isPop = isNotBlank(getHtmlEscapedParam(request, "frompopJS"));
                    String OF_ID = getHtmlEscapedParam(request, "offlineid");
                    String Title = getHtmlEscapedParam(request, "Title");
                    String CustName = getHtmlEscapedParam(request, "CustName");
                    String CompanyName = getHtmlEscapedParam(request, "CompanyName");

                    // An absent company name is made empty so the blank checks and the template
                    // replace calls further down receive a string.
                    if (CompanyName == null) {
                        CompanyName = "";
                    }
                    String Address = getHtmlEscapedParam(request, "Address");
                    String StateRegion = getHtmlEscapedParam(request, "State_Region");
                    String Country = getHtmlEscapedParam(request, "Country");
                    String PhoneNumber = getHtmlEscapedParam(request, "PhoneNumber");
                    String MobileNumber = getHtmlEscapedParam(request, "MobileNumber");
                    String Email = getHtmlEscapedParam(request, "Email");
                    String Website = getHtmlEscapedParam(request, "Website");
                    String creditLimit = "0.00";

                    String DateOfBirth = getHtmlEscapedParam(request, "DateOfBirth");
                    String dbDateOfBirth;

                    // A blank date of birth is bound as SQL NULL rather than as an empty string.
                    if (isNotBlank(DateOfBirth)) {
                        dbDateOfBirth = DateOfBirth;
                    } else {
                        dbDateOfBirth = null;
                    }

                    String Sex = getHtmlEscapedParam(request, "Sex");
                    // When no gender is chosen, including the form's empty "Select" option, the
                    // record is stored as M.
                    if (isBlank(Sex)) {
                        Sex = "M";
                    }

                    String Photo = uploadPhoto(request, userContext, false);

                    String dbNotesContent;
                    // Notes are read without HTML escaping because they are rich text. They are
                    // sanitized and SQL-escaped, then storedText strips those backslashes again,
                    // so the bound value is the sanitized HTML itself.
                    String Notes = getParamText(request, "body");
                    if (isNotBlank(Notes)) {
                        dbNotesContent = storedText(escapeSql(sanitizeRichHtml(Notes)));
                    } else {
                        dbNotesContent = null;
                    }

                    // These defaults are stored unless discount price levels are enabled, in which
                    // case both values come from the form's level select and its hidden percent
                    // field.
                    int PriceDiscountLevel = 0;
                    String PriceDiscountPercent = "0";

                    if (userContext.getSettingInt("AllowDiscountPriceLevels") == 1) {
                        PriceDiscountLevel = getAbsIntValue(request, "PriceDiscountLevel");
                        PriceDiscountPercent = getHtmlEscapedParam(request, "PriceDiscountPercent");
                    }

                    //Allow for Referenced by
                    String ReferredBy = "0";
                    if (userContext.getSettingInt("CR_Allowed") == 1) {
                        ReferredBy = getHtmlEscapedParam(request, "ReferredBy");

                        if (isNotBlank(ReferredBy)) {
                            //see if referred by is an OF_ID in which case we find the ID and replace it
                            if (ReferredBy.length() > 3 && (ReferredBy.substring(0, 2).equals("OF"))) {
                                rs = db.query("select `ID` from `customers` where `OF_ID`=?", storedText(ReferredBy));
                                if (rs.getRowCount() != 1) {
                                    throw new Exception(translateLabel(userContext, "Could not find") + " " + translateLabel(userContext, userContext.getCustomerLabel()) + " " + translateLabel(userContext, " with specified offline") + " ID:" + ReferredBy);
                                } else {
                                    //else we have a match
                                    rs.next();
                                    ReferredBy = rs.getString("ID");
                                }
                                rs.close();
                            }

                            // For popup submissions the value, possibly already resolved above,
                            // must match a customer's ID or mobile number, and it is replaced by
                            // that customer's ID. For example, a posted phone number becomes the
                            // ID of the customer holding it.
                            if (isPop) {
                                //allow also for MobileNumber
                                rs = db.query("select `ID` from `customers` where (`ID`=? OR `MobileNumber`=?) limit 1", storedText(ReferredBy), storedText(ReferredBy));
                                if (rs.getRowCount() != 1) {
                                    throw new Exception(translateLabel(userContext, "Could not find") + " " + translateLabel(userContext, userContext.getCustomerLabel()) + " " + translateLabel(userContext, " with specified") + " ID or MobileNumber: " + ReferredBy);
                                } else {
                                    rs.next();
                                    ReferredBy = rs.getString("ID");
                                }
                                rs.close();
                            }
                        }
                    } //end if CR_Allowed

                    if (isBlank(creditLimit)) {
                        creditLimit = "0";
                    }

                    //check compulsory fields
                    if (isBlank(CustName)) {
                        throw new Exception(userContext.getContactNameLabel() + " not provided");
                    }

                    if (userContext.getSettingInt("CustomerCoyNameCompulsory") == 1) {
                        if (isBlank(CompanyName)) {
                            throw new Exception(userContext.getCompanyNameLabel() + " not provided");
                        }
                    }
                    if (userContext.getSettingInt("CustomerMobileNumberCompulsory") == 1) {
                        if (isBlank(MobileNumber)) {
                            throw new Exception("Mobile Number not provided");
                        }

                        // When mobile numbers are compulsory, anything shorter than 11 characters
                        // is rejected; for example a 10-digit local number fails.
                        if (MobileNumber.length() < 11) {
                            throw new Exception("Mobile Number not correctly provided");
                        }
                    }
                    if (userContext.getSettingInt("CustomerEmailCompulsory") == 1) {
                        if (isBlank(Email)) {
                            throw new Exception("Email address not provided");
                        }
                    }

                    String FirstName = "";
                    String MiddleName = "";
                    String LastName = "";
                    if (isNotBlank(CustName)) {
                        // The name is split on spaces. One word gives only a first name, and two
                        // words give first and last. Three words, as in "Ada Mary Lee", give
                        // first, middle and last. With four or more words, only the first is kept.
                        String[] oArr = splitOnPattern(" ", CustName);
                        FirstName = oArr[0];

                        if (oArr.length == 3) {
                            MiddleName = oArr[1];
                        }
                        if (oArr.length == 3) {
                            LastName = oArr[2];
                        } else if (oArr.length == 2) {
                            LastName = oArr[1];
                        }
                    }//end if not null

                    // A title sent as the literal text "null", in any letter case, is treated as
                    // empty.
                    if (Title == null || Title.equalsIgnoreCase("null")) {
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

                    // Each of the three uniqueness rules works the same way, and a hit blocks the
                    // insert. If the existing row has no offline ID and one was posted, that ID is
                    // attached to the existing row. The existing row's ID is then put into the
                    // reply body before throwing, so the caller still learns which record it
                    // matches. Popup submissions throw ValidationException, which is shown as a
                    // notice, and others throw a plain Exception, which is shown as an error.
                    if (userContext.getSettingInt("UniqueMobileNumbers") == 1) {
                        if (isNotBlank(MobileNumber)) {
                            rs = db.query("select `ID`,`OF_ID` from `customers` where  `MobileNumber`=? limit 1", storedText(MobileNumber));
                            if (rs.next()) {

                                if (isBlank(rs.getString("OF_ID")) && isNotBlank(OF_ID)) {
                                    db.update("update `customers` set `OF_ID`=? where `ID`=" + rs.getString("ID") + "", storedText(OF_ID));
                                }

                                if (userContext.initialized) {
                                    appendTransactionId(body, userContext, rs.getInt("ID"));
                                } else {
                                    body.append("<CustomerID val=\"" + rs.getString("ID") + "\" />");
                                }

                                if (isPop) {
                                    throw new ValidationException("A record already exist with the given mobile-number Record-ID:" + rs.getString("ID"));
                                } else {
                                    throw new Exception("A record already exist with the given mobilenumber Record-ID:" + rs.getString("ID"));
                                }
                            }
                        }
                    }

                    // Same pattern as the mobile-number rule, keyed on the email address.
                    if (userContext.getSettingInt("UniqueCustomerEmails") == 1) {
                        if (isNotBlank(Email)) {
                            rs = db.query("select `ID`,`OF_ID` from `customers` where  `Email`=? limit 1", storedText(Email));
                            if (rs.next()) {

                                if (isBlank(rs.getString("OF_ID")) && isNotBlank(OF_ID)) {
                                    db.update("update `customers` set `OF_ID`=? where `ID`=" + rs.getString("ID") + "", storedText(OF_ID));
                                }

                                if (userContext.initialized) {
                                    appendTransactionId(body, userContext, rs.getInt("ID"));
                                } else {
                                    body.append("<CustomerID val=\"" + rs.getString("ID") + "\" />");
                                }

                                if (isPop) {
                                    throw new ValidationException("A record already exist with the given email Record-ID:" + rs.getString("ID"));
                                } else {
                                    throw new Exception("A record already exist with the given email Record-ID:" + rs.getString("ID"));
                                }
                            }
                        }
                    }

                    // Same pattern again, keyed on the company name, with the configured company
                    // label in the message.
                    if (userContext.getSettingInt("UniqueCustomerCoyName") == 1) {
                        if (isNotBlank(CompanyName)) {
                            rs = db.query("select `ID`,`OF_ID` from `customers` where   `CompanyName`=? limit 1", storedText(CompanyName));
                            if (rs.next()) {

                                if (isBlank(rs.getString("OF_ID")) && isNotBlank(OF_ID)) {
                                    db.update("update `customers` set `OF_ID`=? where `ID`=" + rs.getString("ID") + "", storedText(OF_ID));
                                }

                                if (userContext.initialized) {
                                    appendTransactionId(body, userContext, rs.getInt("ID"));
                                } else {
                                    body.append("<CustomerID val=\"" + rs.getString("ID") + "\" />");
                                }

                                if (isPop) {
                                    throw new ValidationException("A record already exist with the given " + userContext.getCompanyNameLabel() + " Record-ID:" + rs.getString("ID"));
                                } else {
                                    throw new Exception("A record already exist with the given " + userContext.getCompanyNameLabel() + " Record-ID:" + rs.getString("ID"));
                                }
                            }
                        }
                    }

                    StringBuilder qry = new StringBuilder();

                    // The bound values that follow must stay in the same order as these
                    // placeholders, so a new column needs its value inserted at the matching
                    // position. A blank offline ID is bound as SQL NULL, Status is fixed at 1, and
                    // the registration date is the database's UTC date.
                    qry.append("INSERT INTO `customers`  set `ID`=null,`OF_ID`=?,`Title`=?,`FirstName`=?,`MiddleName`=?,`LastName`=?,`Sex`=?, `Address`=?, `State_Region`=?,`Country`= ?,`CompanyName`=?, `PhoneNumber`=?, `MobileNumber`=?, `Email`=?,`Website`=?,`Status`=1 , `Photo`=?, `DateReg`=UTC_DATE(),`CreditLimit`=?,`Notes`=?,`PriceDiscountLevel`=?,`PriceDiscountPercent`=?,`UserID`=?,`LocationID`=?,`ReferredBy`=?,`DateOfBirth`=?");

                    //here we make the database additions
                    db.update(qry.toString(), isNotBlank(OF_ID) ? storedText(OF_ID) : null, storedText(Title), storedText(FirstName), storedText(MiddleName), storedText(LastName), storedText(Sex),
                            storedText(Address), storedText(StateRegion), storedText(Country), storedText(CompanyName), storedText(PhoneNumber), storedText(MobileNumber), storedText(Email), storedText(Website),
                            Photo, creditLimit, dbNotesContent, PriceDiscountLevel, storedText(PriceDiscountPercent), userContext.getUserId(), userContext.getLocationId(), storedText(ReferredBy), dbDateOfBirth);

                    //id of the new customer
                    customer_id = db.getLastInsertId();

                    // A companion row keyed by the new customer ID is always created, so the
                    // custom-field update below has a row to modify even when no custom values are
                    // posted.
                    db.execute("INSERT INTO `customers_cust` (`__ID`) values (" + customer_id + " )");

                    //Process additional custom fields
                    String updQ = "update `customers_cust`  set ";
                    // The fragment holds the SET assignments for posted custom fields. When it is
                    // blank, no update statement is run at all, avoiding a bare "set " statement.
                    String updQ_fragment = buildCustomFieldFilters(-2, null, request, optionsHTML, userContext, db);

                    updQ += updQ_fragment;
                    if (isNotBlank(updQ_fragment)) {
                        updQ += " where `__ID`=" + customer_id;
                        db.execute(updQ);
                    }

                    // The title and name are joined with a space and trimmed; for example an empty
                    // title with "Ada Lee" gives "Ada Lee" rather than " Ada Lee".
                    String _CustomerName = trimString(Title + " " + CustName);
                    String msgContent;

                    // A welcome SMS is queued only when the setting is on, SMS is enabled for the
                    // account and the mobile number passes the phone check. The [..] placeholders
                    // in the template are substituted first.
                    if (userContext.getSettingInt("SendWelcomeSMSCustomer") == 1 && userContext.getSmsEnabled() == 1 && isPhoneNumber(MobileNumber)) {
                        msgContent = userContext.getSettingText("SMSCustomerWelcome");

                        msgContent = msgContent.replace("[Title]", Title);
                        msgContent = msgContent.replace("[FirstName]", FirstName);
                        msgContent = msgContent.replace("[MiddleName]", MiddleName);
                        msgContent = msgContent.replace("[LastName]", LastName);
                        msgContent = msgContent.replace("[FullName]", _CustomerName);
                        msgContent = msgContent.replace("[CompanyName]", CompanyName);
                        msgContent = msgContent.replace("[Email]", Email);
                        msgContent = msgContent.replace("[MobileNumber]", MobileNumber);

                        // send the message in 1 minute,
                        queueSmsDelayed(userContext, MobileNumber, msgContent, 60);
                    }

                    // The same placeholders are filled in both the mail body and its subject. The
                    // HTML body sent is the substituted template text itself.
                    if (userContext.getSettingInt("SendWelcomeMailCustomer") == 1 && userContext.getMailEnabled() == 1 && isNotBlank(Email) && MailSender.isValidAddress(Email)) {

                        String plainMsg = userContext.getSettingText("MailCustomerWelcome");
                        String subject = userContext.getSettingText("MailCustomerWelcomeSubject");
                        String msgHTML;

                        msgContent = plainMsg;
                        msgContent = msgContent.replace("[Title]", Title);
                        msgContent = msgContent.replace("[FirstName]", FirstName);
                        msgContent = msgContent.replace("[MiddleName]", MiddleName);
                        msgContent = msgContent.replace("[LastName]", LastName);
                        msgContent = msgContent.replace("[FullName]", _CustomerName);
                        msgContent = msgContent.replace("[CompanyName]", CompanyName);
                        msgContent = msgContent.replace("[Email]", Email);
                        msgContent = msgContent.replace("[MobileNumber]", MobileNumber);
                        msgHTML = msgContent;

                        subject = subject.replace("[Title]", Title);
                        subject = subject.replace("[FirstName]", FirstName);
                        subject = subject.replace("[MiddleName]", MiddleName);
                        subject = subject.replace("[LastName]", LastName);
                        subject = subject.replace("[FullName]", _CustomerName);
                        subject = subject.replace("[CompanyName]", CompanyName);
                        subject = subject.replace("[Email]", Email);
                        subject = subject.replace("[MobileNumber]", MobileNumber);

                        //send the message in 1 minute.
                        queueMailTask(userContext, Email, subject, msgHTML, 60);
                    }

                    // This is reached only after the insert and the message queuing succeed; any
                    // earlier throw skips this logging.
                    logSubmission(request, db, userContext);

                    //some messages
                    logActivity(request, userContext, db, translate2(userContext, "Registered") + " " + translate2(userContext, userContext.getCustomerLabel()) + " " + translate2(userContext, "with") + " ID:" + customer_id);
                    // The links to write an invoice or quotation for the new customer are added
                    // only outside popup and initialized sessions. The accompanying script
                    // refreshes the customer picker.
                    userContext.setNotice("" + userContext.getCustomerLabel() + " account with ID: " + customer_id + " registered"
                            + ((!userContext.initialized && !isPop) ?

                                    ("<br/><a  href='Sales_InvoiceWrite.jsp?CustomerID=" + customer_id + "' title='Write " + userContext.getInvoiceLabel() + " for " + userContext.getCustomerLabel() + ": " + customer_id + "'>Write " + userContext.getInvoiceLabel() + " for this " + userContext.getCustomerLabel() + "</a>"
                                            + "<br/><a  href='Sales_PInvoiceWrite.jsp?CustomerID=" + customer_id + "' title='Write " + userContext.getQuotationLabel() + " for " + userContext.getCustomerLabel() + ": " + customer_id + "'>Write " + userContext.getQuotationLabel() + " for this " + userContext.getCustomerLabel() + "</a>" + "<script> pU.refreshPop('customerpicker');</script>")
                                    : ""));
                    deleteTempFiles(userContext);

                    // The reply carries the new ID, as a transaction ID for initialized sessions
                    // or as a CustomerID element otherwise, mirroring the duplicate branches
                    // above.
                    if (userContext.initialized) {
                        appendTransactionId(body, userContext, customer_id);
                    } else {
                        body.append("<CustomerID val=\"" + customer_id + "\" />");
                    }
                } catch (ValidationException ve) {
                    userContext.setNotice(ve.getMessage());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                }
                appendReply(optionsHTML, userContext, body.toString());
            }
            break;
            default:
            {
                // The data-import link is shown only to the user whose ID is 1.
                appendString(optionsHTML, "" + (userContext.getUserId() == 1 ? "<p class=\"left\">  <a    href=\"Cust_Create_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>" + translateLabel(userContext, "Import Data") + "</a>        </p> " : ""));
                //data entry form
                writeDataEntryForm(optionsHTML, userContext, scriptName, new String[] { "rpMode", "4", "enctype", "multipart/form-data" });
                // Opens the tab bar with Main Details and Additional Info. A third, special-notes
                // tab appears only for users with access ID 190, and its pane is added below.
                appendString(optionsHTML, new StringBuilder().append("<div id=\"").append(scriptName).append("tabul\" class=\"nav-tabs-custom\">").append("<ul  class=\"nav nav-tabs\">").append("<li  class=\"active\"><a href=\"#").append(scriptName).append("tab1\" data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>").append(translateLabel(userContext, "Main Details")).append("</span></a></li> ").append("<li ><a href=\"#").append(scriptName).append("tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(translateLabel(userContext, "Additional Info")).append("</span></a></li> ").append(userContext.hasAccessId(190) ? "<li ><a href=\"#" + scriptName + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + userContext.getSettingText("SpecialNotesLabel") + "</span></a></li>" : "").append("</ul> ").append("<div class=\"tab-content\">").append("").toString());
                appendString(optionsHTML, "     <div id=\"" + scriptName + "tab1\" class=\"tab-pane active\">");

                if (userContext.getSettingInt("CR_Allowed") == 1) {
                    // The picker posts the ReferredBy value that the create branch resolves when
                    // referrals are enabled.
                    renderPopupPickerWithoutValue(optionsHTML, userContext, "customerpicker", "ReferredBy", translateLabel(userContext, "Referred By"), new String[] {});
                }

                if (userContext.getSettingInt("AllowDiscountPriceLevels") == 1) {
                    writeFormGroupStart(optionsHTML, userContext, translateLabel(userContext, "Price Reduction Level"));
                    // Choosing a level copies that option's pcent attribute into the hidden
                    // PriceDiscountPercent field. That is how the percentage reaches the server
                    // alongside the level ID, and "None" sends level 0 at 0 percent.
                    appendString(optionsHTML, new StringBuilder().append("    <select class=\"form-control\" name=\"PriceDiscountLevel\" onchange=\"$('#").append(scriptName).append("PriceDiscountPercent').val(this.options[this.selectedIndex].attributes['pcent'].value)\">").append("<option value=\"0\" pcent=\"0\">").append(translateLabel(userContext, "None")).append("</option>").toString());

                    //read the price discount levels,
                    //price discount levels
                    rs = db.query("select * from `customer_dlevel`");
                    while (rs.next()) {
                        appendString(optionsHTML, "<option pcent=\"" + rs.getString("PercentDiscount") + "\" value=\"" + rs.getString("ID") + "\">" + rs.getString("Name") + "</option>");
                    }
                    appendString(optionsHTML, "    </select> \t");

                    writeFormGroupEnd(optionsHTML, userContext);

                    // This hidden field carries the id targeted by the select's onchange script,
                    // and it starts at 0 to match the "None" option.
                    renderHiddenField(optionsHTML, userContext, "PriceDiscountPercent", "0", new String[] { "id", (scriptName + "PriceDiscountPercent") });
                }

                renderTextInput(optionsHTML, userContext, "Title", "", translateLabel(userContext, "Title"));
                renderRequiredTextInput(optionsHTML, userContext, "CustName", "", translateLabel(userContext, userContext.getContactNameLabel()), scriptName + "CustName");

                // The company field appears only when its use is enabled, and it is marked
                // required when the compulsory setting is on.
                if (userContext.getSettingInt("CustomerCoyNameUse") == 1) {
                    if (userContext.getSettingInt("CustomerCoyNameCompulsory") == 1) {
                        renderRequiredTextInput(optionsHTML, userContext, "CompanyName", "", translateLabel(userContext, userContext.getCompanyNameLabel()), scriptName + "CompanyName", 150);
                    } else {
                        renderTextInput(optionsHTML, userContext, "CompanyName", "", translateLabel(userContext, userContext.getCompanyNameLabel()), scriptName + "CompanyName", 150);
                    }
                }

                // The empty "Select" choice posts a blank value, which the create branch turns
                // into M.
                writeFormGroupField(optionsHTML, userContext, translateLabel(userContext, "Gender"), new StringBuilder().append("    <select name=\"Sex\" class=\"form-control\" id=\"").append(scriptName).append("Sex\" >").append("<option value=\"\">").append(translateLabel(userContext, "Select")).append("</option>").append("<option value=\"M\">").append(translateLabel(userContext, "Male")).append("</option>").append("<option value=\"F\">").append(translateLabel(userContext, "Female")).append("</option>").append("    </select>").append(" \t").toString());
                renderDayMonthYearSelect(optionsHTML, userContext, "DateOfBirth", "", translateLabel(userContext, "Day/Month of Birth"), false, new String[] {});
                renderTextInput(optionsHTML, userContext, "Address", "", translateLabel(userContext, "Address"), 250);
                renderTextInput(optionsHTML, userContext, "State_Region", "", translateLabel(userContext, "State/Region"));
                renderCountrySelect(optionsHTML, userContext);
                // The required flags on the mobile and email inputs mirror the compulsory settings
                // that the create branch enforces on submit.
                renderMobileInput(optionsHTML, userContext, "MobileNumber", "", translateLabel(userContext, "Mobile Number"), (userContext.getSettingInt("CustomerMobileNumberCompulsory") == 1));
                renderTextInput(optionsHTML, userContext, "PhoneNumber", "", translateLabel(userContext, "Phone Number"));
                renderEmailInput(optionsHTML, userContext, "Email", "", translateLabel(userContext, "Email"), (userContext.getSettingInt("CustomerEmailCompulsory") == 1));
                renderTextInput(optionsHTML, userContext, "Website", "", translateLabel(userContext, userContext.getWebsiteLabel()));
                renderImageUpload(optionsHTML, userContext, "Photo", null, translateLabel(userContext, "Passport Photo") +" (.jpg, .gif, .png)", null, new String[] {});

                // Closes the main tab. For users with access ID 190 it adds the notes pane, whose
                // hidden textarea named body supplies the Notes text. It then opens the Additional
                // Info pane.
                appendString(optionsHTML, "</div>" + (userContext.hasAccessId(190) ? new StringBuilder().append("<div id=\"").append(scriptName).append("tab2\" class=\"tab-pane\">").append("    <textarea id=\"").append(scriptName).append("body\" class=\"htmleditable\" name=\"body\"  style=\"display:none\"></textarea>").append("   " + "\n").append("     </div>").toString() : "") + "<div id=\"" + scriptName + "tab3\" class=\"tab-pane\"> ");
                appendCustomFields(1, null, request, optionsHTML, userContext, db);
                appendString(optionsHTML, "</div></div></div>");

                writeDefaultFormControls(optionsHTML, userContext, scriptName);
            } //end default
        } //end switch
        // Runs for every mode, including after a failed create, and sends whatever optionsHTML
        // gathered under the "Register" page title.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Register") + " " + userContext.getCustomerLabel(), optionsHTML, rpMode);
    }

    // The value as its quoted SQL text stored it: the backslashes that htmlEscape and escapeSql put before quotes and
    // backslashes taken off, an absent value as the text null.
    private String storedText(String value) {
        return unescapeSingleQuotes(String.valueOf(value));
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_Create";
    }
}
