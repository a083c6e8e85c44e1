/*
 * Shows and saves the company-wide preferences kept in the `companypref` table. processRequest
 * branches on the rpMode request parameter. The default branch reads one `companypref` row and
 * builds a three-tab form covering general settings, scheduled SMS/mail texts and allowed module
 * groups; the form posts rpMode 5. Modes 4 and 5 read those fields back, fill blank ones with
 * defaults and write them in one UPDATE, then flag sessions for re-login and reload the settings
 * into the UserContext. Text values reach the SQL through sqlStringLiteral, and both branches
 * build into one StringBuilder that renderResponse sends at the end.
 */
import java.sql.SQLException;
import java.util.Arrays;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map to this servlet, so the bare path and the .jsp path reach the same
 * processRequest.
 */
@WebServlet(name = "Admin_Sett_Pref", urlPatterns = { "/Admin_Sett_Pref", "/Admin_Sett_Pref.jsp" })
public class AdminSettingsPreferencesServlet extends BaseServlet {

    // Everything written for the page goes into s, and s is handed to renderResponse once after
    // the switch, whichever mode ran.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase database,
            UserContext userCtx) {

        // renderPage and hasModuleAccess run before rpMode is read, so they run for every mode,
        // saves included.
        renderPage(request, response, userCtx, database);

        hasModuleAccess(request, userCtx, database, "179", true);

        // rpPrefix is prepended to the ids built here (tabul, tab1 to tab3, initialjournaldiv) and
        // names the pU.ps.<prefix> script object that holds the confirm function.
        String rpPrefix = getScriptName(request);
        StringBuilder s = new StringBuilder();

        // rpMode 4 or 5 saves, 1 to 3 add nothing, and any other value renders the form.
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {

            case 4:
            case 5:
                try {

                    // checkResubmission comes before any field is read, and logSubmission only
                    // after the update and the settings reload, so the pair brackets the write.
                    checkResubmission(request, database, userCtx);

                    // lang is the one column skipped when its value is blank (see the isNotBlank
                    // check below). Its select is rendered only in dev mode.
                    String language = (getHtmlEscapedParam(request, "lang"));
                    
                    String multiOfficeLocation = (getHtmlEscapedParam(request, "MultiOfficeLocation"));
                    
                    // Each flag-style field falls back to "0" when blank, so its column receives
                    // '0' rather than an empty string.
                    if (isBlank(multiOfficeLocation)) {
                        multiOfficeLocation = "0";
                        
                    }

                    String multiCurrency = (getHtmlEscapedParam(request, "MultiCurrency"));

                    if (isBlank(multiCurrency)) {
                        multiCurrency = "0";

                    }

                    String accrualAccounting = (getHtmlEscapedParam(request, "AccrualAccounting"));

                    if (isBlank(accrualAccounting)) {
                        accrualAccounting = "0";

                    }

                    // The three form parts are joined with dashes into one value: year code 2004,
                    // month 12 and day 31 give "2004-12-31". The form splits this value back on
                    // "-" when it renders.
                    String accountingPeriodEnds = ((getHtmlEscapedParam(request, "AccountingPeriodEnds1")) + "-" +
                            (getHtmlEscapedParam(request, "AccountingPeriodEnds2")) + "-" +
                            (getHtmlEscapedParam(request, "AccountingPeriodEnds3")));

                    String trackGeoLocation = (getHtmlEscapedParam(request, "TrackGeoLocation"));
                    if (isBlank(trackGeoLocation)) {
                        trackGeoLocation = "0";
                    }

                    String allowAccessApi = (getHtmlEscapedParam(request, "AllowAccessAPI")) ;

                    if (isBlank(allowAccessApi)) {
                        allowAccessApi = "0";
                    }

                    String payrollMode = (getHtmlEscapedParam(request, "PayrollMode")) ;
                    if (isBlank(payrollMode)) {
                        payrollMode = "0";

                    }

                    String forceSsl = ((getHtmlEscapedParam(request, "forcessl"))) ;

                    if (isBlank(forceSsl)) {
                        forceSsl = "0";

                    }

                    // Blank BackupFrequency becomes 120 and blank SessionTimeOut becomes 30. Both
                    // defaults lie inside the ranges the form inputs offer: 30 to 720 in steps of
                    // 30, and 5 to 45 in steps of 5.
                    String backupFrequency = (getHtmlEscapedParam(request, "BackupFrequency")) ;
                    if (isBlank(backupFrequency)) {
                        backupFrequency = "120";
                    }

                    String sessionTimeOut = getHtmlEscapedParam(request, "SessionTimeOut") ;
                    if (isBlank(sessionTimeOut)) {
                        sessionTimeOut = "30";

                    }

                    String timeRestrictedAccess = (getHtmlEscapedParam(request, "TimeRestrictedAccess")) ;

                    if (isBlank(timeRestrictedAccess)) {
                        timeRestrictedAccess = "0";
                    }

                    String usersAttachedToWarehouse = (getHtmlEscapedParam(request, "UsersAttachedToWareHouse")) ;

                    if (isBlank(usersAttachedToWarehouse)) {
                        usersAttachedToWarehouse = "0";

                    }

                    String stockCostValuationMethod = (getHtmlEscapedParam(request, "StockCostValuationMethod")) ;
                    if (isBlank(stockCostValuationMethod)) {
                        stockCostValuationMethod = "0";
                    }

                    String supplierAttachedToLocation = ((getHtmlEscapedParam(request, "SupplierAttachedToLocation"))) ;
                    if (isBlank(supplierAttachedToLocation)) {
                        supplierAttachedToLocation = "0";
                    }

                    String customerAttachedToLocation = (getHtmlEscapedParam(request, "CustomerAttachedToLocation")) ;
                    if (isBlank(customerAttachedToLocation)) {
                        customerAttachedToLocation = "0";

                    }

                    String useProductsAttributes = (getHtmlEscapedParam(request, "UseProductsAttributes")) ;
                    if (isBlank(useProductsAttributes)) {
                        useProductsAttributes = "0";
                    }

                    String smsScheduleEnabled = (getHtmlEscapedParam(request, "SMSScheduleEnabled")) ;
                    if (isBlank(smsScheduleEnabled)) {
                        smsScheduleEnabled = "0";

                    }

                    // The four send flags are ints and are spliced into the SQL without
                    // sqlStringLiteral. Java formats an int as digits with at most a leading minus
                    // sign, so no quote can appear in them.
                    int sendSmsBirthday = getAbsIntValue(request, "SendSMSCustomerBirthday");
                    String smsCustomerBirthday = (getHtmlEscapedParam(request, "SMSCustomerBirthday"));

                    int sendMailBirthday = getAbsIntValue(request, "SendMailCustomerBirthday");
                    String mailCustomerBirthdaySubject = (getHtmlEscapedParam(request, "MailCustomerBirthdaySubject"));
                    // The two mail bodies come from htmleditable text areas, so they go through
                    // sanitizeRichHtml on the raw text instead of getHtmlEscapedParam. They still
                    // pass through sqlStringLiteral when stored.
                    String mailCustomerBirthday = sanitizeRichHtml(getParamText(request, "MailCustomerBirthday"));

                    int sendWelcomeSmsCustomer = getAbsIntValue(request, "SendWelcomeSMSCustomer");
                    String smsCustomerWelcome = (getHtmlEscapedParam(request, "SMSCustomerWelcome"));

                    int sendWelcomeMailCustomer = getAbsIntValue(request, "SendWelcomeMailCustomer");
                    String mailCustomerWelcomeSubject = (getHtmlEscapedParam(request, "MailCustomerWelcomeSubject"));
                    String mailCustomerWelcome = sanitizeRichHtml(getParamText(request, "MailCustomerWelcome"));

                    // The hidden field is rendered with a comma on each side (",4,7,"), and
                    // trimChar with ',' is applied before storing. The form later splits the
                    // stored value on commas and parses each piece with Integer.parseInt, so each
                    // piece has to be a plain integer.
                    String unwantedModuleGrps = trimChar((getHtmlEscapedParam(request, "UnwantedModuleGrps")), ',');

                    if (!isWeb) {
                    }

                    // The SET list is assembled in Str, with each assignment ending in a comma.
                    // Apart from lang, every column is written on each save, including those whose
                    // fields the form shows only when isWeb holds or only when it does not.
                    String update = ("update `companypref`  set");

                    String Str = "";

                    if (isNotBlank(language)) {
                        Str += (" `lang`= '" + sqlStringLiteral(language) + "',");
                        
                    }

                    Str += (" `MultiOfficeLocation`= '" + sqlStringLiteral(multiOfficeLocation) + "',");

                    Str += (" `MultiCurrency`= '" + sqlStringLiteral(multiCurrency) + "',");

                    Str += (" `TrackGeoLocation`= '" + sqlStringLiteral(trackGeoLocation) + "',");

                    Str += (" `AllowAccessAPI`= '" + sqlStringLiteral(allowAccessApi)+ "',");

                    Str += (" `AccrualAccounting`= '" + sqlStringLiteral(accrualAccounting) + "',");

                    Str += (" `AccountingPeriodEnds`= '" + sqlStringLiteral(accountingPeriodEnds) + "',");

                    Str += (" `PayrollMode`= '" + sqlStringLiteral(payrollMode)+ "',");

                    Str += (" `forcessl`= '" + sqlStringLiteral(forceSsl) + "',");

                    Str += (" `BackupFrequency`= '" + sqlStringLiteral(backupFrequency) + "',");

                    Str += (" `SessionTimeOut`= '" + sqlStringLiteral(sessionTimeOut)+ "',");

                    Str += (" `TimeRestrictedAccess`= '" + sqlStringLiteral(timeRestrictedAccess)+ "',");

                    Str += (" `SMSScheduleEnabled`= '" + sqlStringLiteral(smsScheduleEnabled)+ "',");

                    Str += (" `SendSMSCustomerBirthday`= '" + sendSmsBirthday+ "',");
                    Str += (" `SMSCustomerBirthday`= '" + sqlStringLiteral(smsCustomerBirthday)+ "',");

                    Str += (" `SendMailCustomerBirthday`= '" + sendMailBirthday+ "',");
                    Str += (" `MailCustomerBirthdaySubject`= '" + sqlStringLiteral(mailCustomerBirthdaySubject)+ "',");
                    Str += (" `MailCustomerBirthday`= '" + sqlStringLiteral(mailCustomerBirthday)+ "',");

                    Str += (" `SendWelcomeSMSCustomer`= '" + sendWelcomeSmsCustomer + "',");
                    Str += (" `SMSCustomerWelcome`= '" + sqlStringLiteral(smsCustomerWelcome)+ "',");

                    Str += (" `SendWelcomeMailCustomer`= '" + sendWelcomeMailCustomer+ "',");
                    Str += (" `MailCustomerWelcomeSubject`= '" + sqlStringLiteral(mailCustomerWelcomeSubject)+ "',");
                    Str += (" `MailCustomerWelcome`= '" + sqlStringLiteral(mailCustomerWelcome)+ "',");

                    Str += (" `StockCostValuationMethod`= '" + sqlStringLiteral(stockCostValuationMethod) + "',");
                    Str += (" `UsersAttachedToWareHouse`= '" + sqlStringLiteral(usersAttachedToWarehouse) + "',");
                    Str += (" `SupplierAttachedToLocation`= '" + sqlStringLiteral(supplierAttachedToLocation) + "',");
                    Str += (" `CustomerAttachedToLocation`= '" + sqlStringLiteral(customerAttachedToLocation) + "',");

                    Str += (" `UseProductsAttributes`= '" + sqlStringLiteral(useProductsAttributes) + "',");
                    Str += (" `UnwantedModuleGrps`= '" + sqlStringLiteral(unwantedModuleGrps) + "',");

                    if (isNotBlank(Str)) {
                        // Cuts the comma left by the last assignment, so "...
                        // `UnwantedModuleGrps`= '4,7'," ends as "... '4,7'" and the statement
                        // parses.
                        Str = removeTrailingChar(Str, ',');

                    }
                    if (isNotBlank(Str)) {
                        update = update + " " + Str + "";
                        database.executeUpdate(update);
                        // every open session has to log in again to pick up the new preferences
                        database.executeUpdate("update `session` set `Widerelogin`=1 ");
                    }

                    // Reloads the settings right after the write. Ordering by ConfigID descending
                    // with limit 1 picks the current location's row when its id is greater than 1
                    // and that row exists; otherwise it picks row 1.
                    QueryResult rs_3 = database.executeQuery(" select * from  `companypref` where `ConfigID`=" + userCtx.getLocationId() + " OR `ConfigID`=1 order by `ConfigID` desc limit 1");
                    rs_3.next();
                    userCtx.loadSettings(rs_3);
                    rs_3.close();

                    logSubmission(request, database, userCtx);

                    logActivity(request, userCtx, database,
                            translate2(userCtx, "Edited") + " " + translate2(userCtx, "General") + " " + translate2(userCtx,
                            userCtx.getCompanyLabel()) + " " + translate2(userCtx, "preferences"));

                    // The notice is set only when every step above succeeded. An exception skips
                    // it, and the catch blocks below log it or record its message instead.
                    userCtx.setNotice("General " + userCtx.getCompanyLabel() + " preferences Saved ");

                } // try end
                catch (SQLException ex) {
                    // SQL failures are logged with the text from database.getLastQuery(). Any
                    // other exception only surfaces its message through userCtx.setError.
                    logSqlError(database.getLastQuery(), ex, userCtx, getServletName());
                }
                catch (Exception ex) {
                    userCtx.setError(ex.getMessage());
                }
                // Runs after success and after failure, so the reply always reaches s before
                // renderResponse.
                appendReply(s, userCtx, null);

                break;

            case 1:
            case 2:
            case 3:
                // Modes 1 to 3 add nothing to s, but renderResponse still runs for them after the
                // switch.
                break;

            default: {

                // The form takes the first row returned, with no filter or ordering, whereas the
                // save branch reloads by ConfigID. This row's columns drive every checked,
                // selected and value attribute below, so it stays open until the end of the
                // branch.
                QueryResult rs_2 = database.executeQuery("SELECT * FROM `companypref`  limit 1");
                rs_2.next();

                // Defines the confirm function before the form that names it as its validator. Its
                // message warns that saving logs out every user, which matches the session update
                // in the save branch.
                appendString(s, "<script>   pU.ps." + rpPrefix + ".config_edit_confirm=function(){return confirm('Should changes be saved? This will logout all logged-in " + userCtx.getUserLabel() + " including you');}</script>");

                // The array sets rpMode to 5, so the submitted form lands in the save branch, and
                // names the confirm function above as the validator.
                writeDataEntryForm(s, userCtx, rpPrefix, new String[] { "rpMode", "5", "validator","pU.ps." + rpPrefix + ".config_edit_confirm"});
                
                // Opens the tab container with three tab links pointing at rpPrefix+tab1 to tab3.
                // The matching panes open below. The three closing divs at the end close tab3,
                // then tab-content, then this container.
                appendString(s, new StringBuilder().append("<div id=\"").append(rpPrefix).append("tabul\" class=\"nav-tabs-custom\">")
                        .append("<ul  class=\"nav nav-tabs\">").append("<li class=\"active\"><a href=\"#").append(rpPrefix)
                        .append("tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>").append(translateLabel(userCtx, "General"))
                        .append("</span></a></li> ").append("<li><a href=\"#").append(rpPrefix).append("tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(translateLabel(userCtx, "Scheduled SMS/Mail")).append("</span></a></li>").append("<li><a href=\"#").append(rpPrefix).append("tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(translateLabel(userCtx, "Allowed Modules")).append("</span></a></li>").append("</ul> ").append("<div class=\"tab-content\">").append("").toString());

                appendString(s, "<div id=\"" + rpPrefix + "tab1\" class=\"tab-pane active\">");

                // The language select is shown only in dev mode. The option that equals the stored
                // lang, ignoring case, is marked selected.
                if (isDevMode) {
                    writeFormGroupStart(s, userCtx, translateLabel(userCtx, "Language for Logs"));

                    
                    appendString(s, "<select name=\"lang\" class=\"form-control\" required > ");

                    for (int i = 0; i < languageCodes.length; i++) {
                        appendString(s, "<option value=\"" + languageCodes[i] + "\" " + (rs_2.getString("lang").equalsIgnoreCase(languageCodes[i]) ? "selected" : "") + ">" + languageNames[i] + "</option>");
                    }

                    appendString(s, "</select>"); writeFormGroupEnd(s, userCtx);


                }
                
                renderCheckboxWithScript(s, userCtx, "MultiOfficeLocation", "1", "0",
                        rs_2.getInt("MultiOfficeLocation") == 1,"Allow Multi-" + userCtx.getOfficeLocationLabel() + " System",null);


                renderCheckboxWithScript(s, userCtx, "MultiCurrency", "1", "0",
                        rs_2.getInt("MultiCurrency") == 1,"Allow Multi-Currency System",null);

                // Toggling this box shows or hides the initialjournaldiv callout, which is
                // rendered only for user id 1. For other users the jQuery selector matches
                // nothing, so the toggle has no visible effect.
                renderCheckboxWithScript(s, userCtx, "AccrualAccounting", "1", "0",rs_2.getInt("AccrualAccounting") == 1,
                        "Use Accrual Accounting System","if(this.checked) $('#" + rpPrefix + "initialjournaldiv').show(); else $('#" + rpPrefix + "initialjournaldiv').hide(); ");

                // The stored value has three dash-separated parts; a part saved blank ("2004-12-")
                // stays an empty one, so split[1] and split[2] are there.
                String[] split = rs_2.getString("AccountingPeriodEnds").split("-", -1);

                // The first select's values 2000 to 2004 are the year codes stored as the first
                // part. Code 2000 (Ignore Account Periods) hides the month select and the day
                // input, both at render time through the style attribute and later through
                // ACPChange when the select changes.
                writeFormGroupField(s, userCtx, translateLabel(userCtx,"Accounting Period Ends"),

                        "<select name=\"AccountingPeriodEnds1\" onchange=\"ACPChange(this.value)\">" +
                        "<option value=\"2004\" " + (split[0].equals("2004") ? "selected" : "") + ">" + translateLabel(userCtx, "Yearly") + "</option>" +
                        "<option value=\"2003\" " + (split[0].equals("2003") ? "selected" : "") + ">" + translateLabel(userCtx, "Bi-Annually") + "</option>" +
                        "<option value=\"2002\" " + (split[0].equals("2002") ? "selected" : "") + ">" + translateLabel(userCtx, "Quarterly") + "</option>" +
                        "<option value=\"2001\" " + (split[0].equals("2001") ? "selected" : "") + ">" + translateLabel(userCtx, "Monthly") + "</option>" +
                        "<option value=\"2000\" " + (split[0].equals("2000") ? "selected" : "") + ">" + translateLabel(userCtx, "Ignore Account Periods") + "</option>" +
                        "</select>" +

                        "<select name=\"AccountingPeriodEnds2\" id=\"AccountingPeriodEnds2\" style=\"" + (split[0].equals("2000") ? "display:none" : "") + "\">" +
                        "<option value=\"12\" " + (split[1].equals("12") ? "selected" : "") + " >" + translateLabel(userCtx, "Dec") + "</option>" +
                        "<option value=\"11\" " + (split[1].equals("11") ? "selected" : "") + " >" + translateLabel(userCtx, "Nov") + "</option>" +
                        "<option value=\"10\" " + (split[1].equals("10") ? "selected" : "") + " >" + translateLabel(userCtx, "Oct") + "</option>" +
                        "<option value=\"09\" " + (split[1].equals("09") ? "selected" : "") + ">" + translateLabel(userCtx, "Sep") + "</option>" +
                        "<option value=\"08\" " + (split[1].equals("08") ? "selected" : "") + ">" + translateLabel(userCtx, "Aug") + "</option>" +
                        "<option value=\"07\" " + (split[1].equals("07") ? "selected" : "") + ">" + translateLabel(userCtx, "Jul") + "</option>" +
                        "<option value=\"06\" " + (split[1].equals("06") ? "selected" : "") + ">" + translateLabel(userCtx, "Jun") + "</option>" +
                        "<option value=\"05\" " + (split[1].equals("05") ? "selected" : "") + ">" + translateLabel(userCtx, "May") + "</option>" +
                        "<option value=\"04\" " + (split[1].equals("04") ? "selected" : "") + ">" + translateLabel(userCtx, "Apr") + "</option>" +
                        "<option value=\"03\" " + (split[1].equals("03") ? "selected" : "") + ">" + translateLabel(userCtx, "Mar") + "</option>" +
                        "<option value=\"02\" " + (split[1].equals("02") ? "selected" : "") + ">" + translateLabel(userCtx, "Feb") + "</option>" +
                        "<option value=\"01\" " + (split[1].equals("01") ? "selected" : "") + ">" + translateLabel(userCtx, "Jan") + "</option>" +
                        "</select>" +
                        "<input  name=\"AccountingPeriodEnds3\" id=\"AccountingPeriodEnds3\" type=\"number\"    value=\"" + split[2] + "\" max=\"31\" min=\"1\" step=\"1\"  style=\"" + (split[0].equals("2000") ? "display:none" : "") + "\" /> \n"

                        + "<script>  function ACPChange(val){if(val=='2000'){$('#AccountingPeriodEnds2').hide();$('#AccountingPeriodEnds3').hide();}else{$('#AccountingPeriodEnds2').show();$('#AccountingPeriodEnds3').show();}}</script>");

                // Shown only when the user's id is 1, and it starts hidden. The AccrualAccounting
                // checkbox reveals it.
                if (userCtx.getUserId()==1)
                    appendString(s, "<div class=\"callout callout-info\" id=\"" + rpPrefix + "initialjournaldiv\" style=\"display:none;\">" +
                            "<p>" + translateLabel(userCtx, "If you have enabled Accrual-Accounting System for the first time, you may want to ") +
                            "<br/><a class='noaclickevent' target='_blank' onclick=\"return confirm('Are you sure you want reset all existing General-Ledger Accounts?')\" href=\"Account_Journal_Initial.jsp\">" + translateLabel(userCtx, "Reset all General-Ledger Accounts and post your current payables, receivables, stock balances, Fund at Bank, Cash at Hand etc") + "</a> <br/> to reflect in your General-Ledger accounts.</p>" +
                            "</div>");

                // API access and geo-location tracking are offered only when isWeb holds. forcessl
                // and BackupFrequency, further down, are offered only when it does not.
                if (isWeb) {
            renderCheckboxWithScript(s, userCtx, "AllowAccessAPI", "1", "0",
                    rs_2.getInt("AllowAccessAPI") == 1,"Allow use/access via API",null);
            renderCheckboxWithScript(s, userCtx, "TrackGeoLocation", "1", "0",
                    rs_2.getInt("TrackGeoLocation") == 1,"Track "+ userCtx.getUserLabel() + "'s geo-location using GPS or IP-Address",null);
            
                }
               renderCheckboxWithScript(s, userCtx, "PayrollMode", "1", "0",
                        rs_2.getInt("PayrollMode") == 1, "Payroll Items are attached to " + userCtx.getStaffLabel() + " directly",null);

                renderCheckboxWithScript(s, userCtx, "SupplierAttachedToLocation", "1", "0",
                        rs_2.getInt("SupplierAttachedToLocation") == 1,""+ userCtx.getSupplierLabel() + "(s) are  attached to specific " + userCtx.getOfficeLocationLabel() + "",null);

                renderCheckboxWithScript(s, userCtx, "CustomerAttachedToLocation", "1", "0",
                        rs_2.getInt("CustomerAttachedToLocation") == 1,""+ userCtx.getCustomerLabel() + "(s) are  attached to specific " + userCtx.getOfficeLocationLabel() + "",null);

                renderCheckboxWithScript(s, userCtx, "UsersAttachedToWareHouse", "1", "0",
                        rs_2.getInt("UsersAttachedToWareHouse") == 1,""+ userCtx.getUserLabel() + "(s) can be attached to specific " + userCtx.getWareHouseLabel() + "(s)",null);

                // The option whose value equals the stored int (0, 1 or 2) is marked selected. For
                // any other stored value, no option is marked and the browser shows the first one.
                writeFormGroupField(s, userCtx, translateLabel(userCtx,"Inventory Stock Valuation method"),
                        "<select name=\"StockCostValuationMethod\" ><option value=\"0\" " + (rs_2.getInt("StockCostValuationMethod") == 0 ? "selected" : "") + ">" + translateLabel(userCtx, "Use cost price of Last(newest) Stock taken - LIFO") + "</option>" +
                        "<option value=\"1\" " + (rs_2.getInt("StockCostValuationMethod") == 1 ? "selected" : "") + ">" + translateLabel(userCtx, "Use average cost of existing and new stock taken - WAC") + "</option>" +
                        "<option value=\"2\" " + (rs_2.getInt("StockCostValuationMethod") == 2 ? "selected" : "") + ">" + translateLabel(userCtx, "Use cost price of First(existing) Stock taken - FIFO") + "</option>" +
                        "</select>");

            renderCheckboxWithScript(s, userCtx, "UseProductsAttributes", "1", "0",
                    rs_2.getInt("UseProductsAttributes") == 1,"Use the additional products/" + userCtx.getProductLabel() + " attributes",null);
                // The input limits the browser to 5 to 45 in steps of 5. The save branch itself
                // only replaces a blank value with 30.
                writeFormGroupField(s, userCtx, translateLabel(userCtx,"Logged-in " + userCtx.getUserLabel() + "'s session timeout in minutes(max 45)"),
                        "<input class=\"form-control\" type=\"number\" value=\"" + rs_2.getString("SessionTimeOut") + "\"  name=\"SessionTimeOut\"  max=\"45\" min=\"5\" step=\"5\"/>");

                renderCheckboxWithScript(s, userCtx, "TimeRestrictedAccess", "1", "0",
                        rs_2.getInt("TimeRestrictedAccess") == 1,"System-Users Time/IP/Device Restricted Access",null);

                if (!isWeb) {                    
                    appendString(s, "<hr class=\"clear\" width=\"100%\"/>");

                    renderCheckboxWithScript(s, userCtx, "forcessl", "1", "0",
                            rs_2.getInt("forcessl") == 1,"Access over network should be via secured connection",null);

                    // BackupFrequency is rendered through getInt, while SessionTimeOut above uses
                    // getString.
                    writeFormGroupField(s, userCtx, translateLabel(userCtx,"Offline Backup Frequency(in Minutes)"),
                            "<input class=\"form-control\" name=\"BackupFrequency\" type=\"number\"    value=\"" + rs_2.getInt("BackupFrequency") + "\" max=\"720\" min=\"30\" step=\"30\"  /> \n");



                }

                appendString(s, "\n</div>");

                appendString(s, "       <div id=\"" + rpPrefix + "tab2\" class=\"tab-pane\">");

                renderCheckboxWithScript(s, userCtx, "SMSScheduleEnabled", "1", "0",
                        rs_2.getInt("SMSScheduleEnabled") == 1,"Allow Scheduling of SMS/Email",null);
                // Lists the placeholders that the message texts and subjects may contain. This
                // page only stores the texts and does not expand the placeholders.
                appendString(s, "\n<div class='callout callout-info'>" + translateLabel(userCtx,"You can use the following insert-parameters to construct the message/subject") + ": <br/>"
                        + "[Title], [FirstName], [MiddleName], [LastName], [FullName], [CompanyName], [Email], [MobileNumber]"
                        + "</div>");
                renderCheckboxWithScript(s, userCtx, "SendSMSCustomerBirthday", "1", "0",
                        rs_2.getInt("SendSMSCustomerBirthday") == 1,"Send Birthday Message to " + userCtx.getCustomerLabel() + " via SMS",null);
                renderTextArea(s, userCtx, "SMSCustomerBirthday",
                        rs_2.getString("SMSCustomerBirthday"), userCtx.getCustomerLabel() + " Birthday SMS Message",null,false,new String[]{"rows","3"});
                appendString(s, "<hr/>");

                renderCheckboxWithScript(s, userCtx, "SendMailCustomerBirthday", "1", "0",
                        (rs_2.getInt("SendMailCustomerBirthday") == 1),"Send Birthday Message to " + userCtx.getCustomerLabel() + " via E-Mail",null);
                renderTextInput(s, userCtx, "MailCustomerBirthdaySubject",
                        rs_2.getString("MailCustomerBirthdaySubject"), userCtx.getCustomerLabel() + " Birthday E-Mail Subject/Title", 250);
                // Both mail bodies use the htmleditable class, which matches the sanitizeRichHtml
                // handling of MailCustomerBirthday and MailCustomerWelcome in the save branch. The
                // SMS texts are plain three-row text areas.
                renderTextArea(s, userCtx, "MailCustomerBirthday",
                        rs_2.getString("MailCustomerBirthday"), userCtx.getCustomerLabel() + " Birthday E-Mail Message","htmleditable",false,new String[0]);
                appendString(s, "<hr/>");

                renderCheckboxWithScript(s, userCtx, "SendWelcomeSMSCustomer", "1", "0",
                        (rs_2.getInt("SendWelcomeSMSCustomer") == 1),"Send Welcome SMS Message to newly registered " + userCtx.getCustomerLabel() + "",null);
                renderTextArea(s, userCtx, "SMSCustomerWelcome",
                        rs_2.getString("SMSCustomerWelcome"), userCtx.getCustomerLabel() + " Welcome SMS Message",null,false,new String[]{"rows","3"});
                appendString(s, "<hr/>");

                renderCheckboxWithScript(s, userCtx, "SendWelcomeMailCustomer", "1", "0",
                        (rs_2.getInt("SendWelcomeMailCustomer") == 1),"Send Welcome E-Mail Message to newly registered " + userCtx.getCustomerLabel() + "",null);
                renderTextInput(s, userCtx, "MailCustomerWelcomeSubject",
                        rs_2.getString("MailCustomerWelcomeSubject"), "Welcome E-Mail Subject/Title", 250);
                renderTextArea(s, userCtx, "MailCustomerWelcome",
                        rs_2.getString("MailCustomerWelcome"), userCtx.getCustomerLabel() + " Welcome E-Mail Message","htmleditable",false,new String[0]);

                appendString(s, "</div>");
                appendString(s, "       <div id=\"" + rpPrefix + "tab3\" class=\"tab-pane\">");

                appendString(s, "<table  class=\"table table-condensed table-striped \" >");
                // unwantedGroups stays null when the stored list is blank. Otherwise "4,7" becomes
                // {4, 7}. String.split drops trailing empty pieces but keeps leading or inner
                // ones, and parseInt needs each kept piece to be an integer.
                int[] unwantedGroups = null;
                if (isNotBlank(rs_2.getString("UnwantedModuleGrps"))) {
                    unwantedGroups = Arrays.stream(rs_2.getString("UnwantedModuleGrps").split(",")).mapToInt(Integer::parseInt).toArray();
                }

                // The schema name comes from userCtx.adminDbName, so the groups come from that
                // schema rather than the connection's default one.
                QueryResult rs_3 = database.executeQuery("SELECT `modulegroup`.`ID`,`modulegroup`.`Description` from `" + userCtx.adminDbName + "`.`modulegroup` ");

                // Each checkbox's value is its ID followed by a comma, e.g. "4,". Unchecking
                // appends that value to the hidden field, so ",7," becomes ",7,4,". Checking
                // replaces ",4," with a single comma, which removes the entry. A box starts
                // checked unless containsInt finds its ID in unwantedGroups.
                while (rs_3.next()) {
                    // The group with ID 3 is never listed, so this page cannot add it to the
                    // unwanted list or remove it from there.
                    if (rs_3.getInt("ID") == 3) {
                        continue;
                    }
                    // a checked box means the group is allowed; unchecked groups are collected in the hidden field
                    appendString(s, "<tr ><td><input  onchange=\"if(this.checked) $$('UnwantedModuleGrps').value=$$$('UnwantedModuleGrps').replace(','+this.value,','); else $$('UnwantedModuleGrps').value+=this.value; \" cbig=\"1\" type=\"checkbox\"  " + (containsInt(rs_3.getInt("ID"), unwantedGroups) ? "" : "checked") + " value=\"" + rs_3.getString("ID") + ",\" /></td> <td>" + userCtx.translate(rs_3.getString("Description")) + "</td> </tr>");

                }

                // Closes the module-group result while rs_2 stays open for the hidden field below.
                rs_3.close();

                // The hidden field puts a comma on each side of the stored list, so "4,7" is
                // written as ",4,7,". This way every entry, first and last too, sits between
                // commas for the replace in the checkbox script. A blank list gives ",,".
                appendString(s, "</table><input type=\"hidden\" value=\"," + rs_2.getString("UnwantedModuleGrps") + ",\" name=\"UnwantedModuleGrps\" id=\"UnwantedModuleGrps\" />");

                appendString(s, "\n</div></div></div>");

                // writeDefaultFormControls is added after the tab container is closed. rs_2 is
                // closed only after that, once the last tab has read it.
                writeDefaultFormControls(s, userCtx, rpPrefix);

                rs_2.close();

            }

            break;

        }  // sw end

         // Runs after every branch and passes rpMode along. The title is built from translated
         // words around the company label.
         renderResponse(request, response, database, userCtx,
                 translateLabel(userCtx, "Edit General") + " " + userCtx.getCompanyLabel() + " " + translateLabel(userCtx, "Preferences"),
                 s, rpMode, false);
            

    }// void proc end

    // Escapes a value for use between single quotes in a MySQL statement. Backslash, both quote
    // marks, NUL, newline, carriage return and Ctrl-Z each become a backslash escape, so it's
    // becomes it\'s and a\b becomes a\\b. The callers add the surrounding quotes themselves.
    private static String sqlStringLiteral(String value) {
        // String.valueOf turns a null argument into the four-character text "null" instead of
        // throwing.
        String text = String.valueOf(value);
        // The 16 extra chars leave room for a few escapes before the builder has to grow.
        StringBuilder b = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\'': b.append("\\'"); break;
                case '"': b.append("\\\""); break;
                case '\0': b.append("\\0"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\u001a': b.append("\\Z"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description that names the page.
        return "Servlet/Page Admin_Sett_Pref";
    }
}
