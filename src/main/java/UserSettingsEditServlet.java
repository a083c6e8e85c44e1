/*
 * Shows and saves the signed-in user's personal settings. Any request outside modes 1 to 5 reads
 * the user's `users_cust` row and renders a tabbed form that posts back with rpMode 5. Modes 4 and
 * 5 turn the posted fields into one UPDATE of that row. They then rebuild the user's rows in three
 * notifiable-event tables, reload the row into the UserContext and save the session. Each branch
 * writes into one StringBuilder, which renderResponse receives at the end; sqlText escapes each
 * value placed inside a quoted SQL literal.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map here, so links that point at User_Settings_Edit.jsp reach this servlet
 * rather than a JSP page.
 */
@WebServlet(name = "User_Settings_Edit", urlPatterns = {"/User_Settings_Edit", "/User_Settings_Edit.jsp"})
public class UserSettingsEditServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        // Never changes in this method; it is only passed on to renderResponse.
        boolean isMain = false;
        // Called before rpMode is read, so it runs for every mode, including the save modes.
        renderPage(request, response, user, db);

        // Used as a prefix on element ids and tab anchors in the form, such as scriptName +
        // "tab1", so they stay distinct on the page.
        String scriptName = getScriptName(request);
        // Output buffer for the whole request. The save branch adds a reply and the default branch
        // adds the form markup, and renderResponse takes whatever is in it after the switch.
        StringBuilder displaylist = new StringBuilder();
        // Values 1 to 5 select the cases below. Any other value, whatever getIntParam yields,
        // falls to the default branch, which renders the edit form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 1 to 3 have an empty body, so only renderPage and renderResponse run for them.
            case 1:
            case 2:
            case 3:
                {

                }
                break;
            // The save path. The form written by the default branch posts rpMode 5, and 4 takes
            // the same path.
            case 4:
            case 5:
                {
                    // Any exception from the parameter reads, the SQL or the reload ends the save
                    // at that point. Statements already executed stay executed, and the catch
                    // blocks record the problem on the user.
                    try {
                        // Called before any parameter is read or any row changed. An exception
                        // from it goes to the generic catch, so no UPDATE runs.
                        checkResubmission(request, db, user);

                        // These values are read as posted and are always written below, each
                        // passed through sqlText.
                        String warehouseID1 = getParam(request, "WareHouseID");
                        String UserPrintLayout1 = getParam(request, "UserPrintLayout");
                        String UserPrintLayout21 = getParam(request, "UserPrintLayout2");
                        String UserPrintLayout31 = getParam(request, "UserPrintLayout3");
                        String UserPrintLayout41 = getParam(request, "UserPrintLayout4");
                        String UserPrintLayout51 = getParam(request, "UserPrintLayout5");
                        String AutoPrintAfterTransactions1 = getParam(request, "AutoPrintAfterTransactions");
                        String UITheme = getParam(request, "UITheme");
                        String AutoLoad = getParam(request, "AutoLoad");
                        // Starts from the user's current currency choice. Only multi-currency
                        // users can post a different one, which matches the form, where the
                        // currency select appears only for them.
                        String PCurrency = user.currencyChoice + "";
                        if (user.isMultiCurrency()) {
                            PCurrency = getParam(request, "PCurrency");
                        }
                        // Each checkbox group defaults to the SQL literal '', which clears the
                        // column when no box is ticked. A ticked set is joined, HTML-escaped and
                        // SQL-escaped, then wrapped in quotes; for example DashBoardGadgets[] =
                        // {"3","7"} becomes '3,7'. Because the quotes are already included, the
                        // SET fragment below adds none.
                        String DashBoardGadgetsStr = "''";
                        if (isNotNull(getParamValues(request, "DashBoardGadgets[]"))) {
                            DashBoardGadgetsStr = "'" + sqlText(htmlEscape(join(",", getParamValues(request, "DashBoardGadgets[]")))) + "'";
                        }
                        String DailyReportItemsStr = "''";
                        if (isNotNull(getParamValues(request, "DailyReportItems[]"))) {
                            DailyReportItemsStr = "'" + sqlText(htmlEscape(join(",", getParamValues(request, "DailyReportItems[]")))) + "'";
                        }

                        // Stays "0" unless at least one NotificationItems[] value was posted.
                        // Ticking only SMS or e-mail boxes for events leaves it at "0".
                        String NotificationAllowed = "0";
                        // Always written below, even when the tone select is not posted.
                        String NotificationTone = getParam(request, "NotificationTone");
                        String NotificationItemsStr = "''";
                        if (isNotNull(getParamValues(request, "NotificationItems[]"))) {
                            NotificationItemsStr = "'" + sqlText(htmlEscape(join(",", getParamValues(request, "NotificationItems[]")))) + "'";
                            NotificationAllowed = "1";
                        }
                        String NotificationSMSsStr = "''";
                        if (isNotNull(getParamValues(request, "NotificationSMSs[]"))) {
                            NotificationSMSsStr = "'" + sqlText(htmlEscape(join(",", getParamValues(request, "NotificationSMSs[]")))) + "'";
                        }
                        String NotificationEMAILsStr = "''";
                        if (isNotNull(getParamValues(request, "NotificationEMAILs[]"))) {
                            NotificationEMAILsStr = "'" + sqlText(htmlEscape(join(",", getParamValues(request, "NotificationEMAILs[]")))) + "'";
                        }
                        String MaxLoadRecords = getParam(request, "MaxLoadRecords");
                        String UMailUserName = getParam(request, "UMailUserName");
                        String UMailPassword = getParam(request, "UMailPassword");
                        String ShowSignature = getParam(request, "ShowSignature");
                        String Signature = getParam(request, "Signature");
                        // Only users with access id 524 may change this flag. For everyone else it
                        // is forced to "0" whatever was posted, matching the form, which renders
                        // the checkbox only for that access id.
                        String PartlyWorkOffline = "0";
                        if (user.hasAccessId(524)) {
                            PartlyWorkOffline = getParam(request, "PartlyWorkOffline");
                        }
                        // Same gate with access id 523. Without that access the flag is written as
                        // "0".
                        String LocationRoamingAllowed = "0";
                        if (user.hasAccessId(523)) {
                            LocationRoamingAllowed = getParam(request, "LocationRoamingAllowed");
                        }

                        // Fixed head of the UPDATE. queryString12 collects " `Column`= value,"
                        // fragments, each ending in a comma that is trimmed after the last one.
                        String queryString = "update `users_cust`  set";
                        String queryString12 = "";
                        // The columns from here to Signature are set only when their value is
                        // non-blank. An empty submitted value keeps the stored one. For example,
                        // the password box is always rendered empty, so leaving it untouched keeps
                        // the saved mail password.
                        if (isNotBlank(UITheme)) {
                            queryString12 += " `UITheme`= '" + sqlText(UITheme) + "',";
                        }
                        if (isNotBlank(PCurrency)) {
                            queryString12 += " `PCurrency`= '" + sqlText(PCurrency) + "',";
                        }
                        if (isNotBlank(UMailUserName)) {
                            queryString12 += " `UMailUserName`= '" + sqlText(UMailUserName) + "',";
                        }
                        if (isNotBlank(UMailPassword)) {
                            queryString12 += " `UMailPassword`= '" + sqlText(UMailPassword) + "',";
                        }
                        if (isNotBlank(ShowSignature)) {
                            queryString12 += " `ShowSignature`= '" + sqlText(ShowSignature) + "',";
                        }
                        if (isNotBlank(Signature)) {
                            queryString12 += " `Signature`= '" + sqlText(Signature) + "',";
                        }
                        // From here on, every column is written on every save, whether or not the
                        // field was posted.
                        queryString12 += " `AutoLoad`= '" + sqlText(AutoLoad) + "',";
                        // Inserted without extra quotes because DashBoardGadgetsStr already
                        // carries its own, either '' or a quoted escaped list.
                        queryString12 += " `DashBoardGadgets`= " + DashBoardGadgetsStr + ",";
                        queryString12 += " `DailyReportItems`= " + DailyReportItemsStr + ",";
                        queryString12 += " `NotificationItems`= " + NotificationItemsStr + ",";
                        // Only ever "0" or "1" from the code above, so it is placed in quotes
                        // without sqlText.
                        queryString12 += " `NotificationAllowed`= '" + NotificationAllowed + "',";
                        queryString12 += " `NotificationSMSs`= " + NotificationSMSsStr + ",";
                        queryString12 += " `NotificationEMAILs`= " + NotificationEMAILsStr + ",";
                        queryString12 += " `NotificationTone`= '" + sqlText(NotificationTone) + "',";
                        queryString12 += " `WareHouseID`= '" + sqlText(warehouseID1) + "',";
                        queryString12 += " `UserPrintLayout`= '" + sqlText(UserPrintLayout1) + "',";
                        queryString12 += " `UserPrintLayout2`= '" + sqlText(UserPrintLayout21) + "',";
                        queryString12 += " `UserPrintLayout3`= '" + sqlText(UserPrintLayout31) + "',";
                        queryString12 += " `UserPrintLayout4`= '" + sqlText(UserPrintLayout41) + "',";
                        queryString12 += " `UserPrintLayout5`= '" + sqlText(UserPrintLayout51) + "',";
                        queryString12 += " `AutoPrintAfterTransactions`= '" + sqlText(AutoPrintAfterTransactions1) + "',";
                        queryString12 += " `PartlyWorkOffline`= '" + sqlText(PartlyWorkOffline) + "',";
                        queryString12 += " `LocationRoamingAllowed`= '" + sqlText(LocationRoamingAllowed) + "',";

                        // Because several columns above are appended unconditionally,
                        // queryString12 is never blank here. Both checks therefore pass, and the
                        // trailing comma is always removed before execution.
                        if (isNotBlank(queryString12)) {
                            queryString12 = removeTrailingChar(queryString12, ',');
                        }
                        if (isNotBlank(queryString12)) {
                            // Restricted to the signed-in user's own row by its ID.
                            db.executeUpdate(queryString + queryString12 + "  where `ID`='" + user.getUserId() + "'");
                        }

                        // Subscriptions are replaced rather than merged: all of this user's rows
                        // are deleted, then one row is inserted per ticked event. Unticking
                        // everything leaves no rows, because the insert is skipped for a null or
                        // empty array.
                        String queryString2 = "delete from `notifiableevents_subscription` where `UserID`=" + user.getUserId();
                        db.executeUpdate(queryString2);
                        // Reads the raw posted values again, not the escaped string used for
                        // users_cust, because each value must parse as a number below.
                        String[] NotificationItems1 = getParamValues(request, "NotificationItems[]");
                        if (NotificationItems1 != null && NotificationItems1.length > 0) {
                            String queryString21 = "insert into `notifiableevents_subscription`(`UserID`,`EventID`) VALUES ";
                            for (String item1 : NotificationItems1) {

                                // Each value goes through Long.parseLong, so only integer text
                                // reaches the SQL. Non-numeric input throws NumberFormatException,
                                // which the generic catch turns into a user error after the delete
                                // above has already run. For user 12 with {"4","9"}, the statement
                                // becomes VALUES (12,4),(12,9).
                                queryString21 += "(" + user.getUserId() + "," + Long.parseLong(item1) + "),";
                            }

                            // The single multi-row INSERT needs its final comma stripped before it
                            // is sent.
                            db.executeUpdate(removeTrailingChar(queryString21, ','));
                        }

                        // The same delete-then-insert replacement, for the per-event SMS choices.
                        queryString2 = "delete from `notifiableevents_sms` where `UserID`=" + user.getUserId();
                        db.executeUpdate(queryString2);
                        String[] NotificationSMSs1 = getParamValues(request, "NotificationSMSs[]");
                        if (NotificationSMSs1 != null && NotificationSMSs1.length > 0) {
                            String queryString21 = "insert into `notifiableevents_sms`(`UserID`,`EventID`) VALUES ";
                            for (String item1 : NotificationSMSs1) {

                                queryString21 += "(" + user.getUserId() + "," + Long.parseLong(item1) + "),";
                            }

                            db.executeUpdate(removeTrailingChar(queryString21, ','));
                        }

                        // The same delete-then-insert replacement, for the per-event e-mail
                        // choices.
                        queryString2 = "delete from `notifiableevents_email` where `UserID`=" + user.getUserId();
                        db.executeUpdate(queryString2);
                        String[] NotificationEMAILs1 = getParamValues(request, "NotificationEMAILs[]");
                        if (NotificationEMAILs1 != null && NotificationEMAILs1.length > 0) {
                            String queryString21 = "insert into `notifiableevents_email`(`UserID`,`EventID`) VALUES ";
                            for (String item1 : NotificationEMAILs1) {

                                queryString21 += "(" + user.getUserId() + "," + Long.parseLong(item1) + "),";
                            }

                            db.executeUpdate(removeTrailingChar(queryString21, ','));
                        }
                        // Re-reads the whole saved row rather than reusing the posted values. The
                        // UserContext then also holds columns this form left unchanged, such as
                        // the mail password when none was typed.
                        QueryResult RsMyTableEdit = db.executeQuery("SELECT * FROM `users_cust` where `ID`='" + user.getUserId() + "'");
                        // Moves to the single row for this ID before loadUserSettings reads from
                        // it.
                        RsMyTableEdit.first();
                        user.loadUserSettings(RsMyTableEdit);
                        // Saves the refreshed UserContext only after the reload. The notice is set
                        // last, so it is reached only when every statement above succeeded.
                        saveGlobalSession(user, db);
                        user.setNotice("User Settings Saved  ");
                    } catch (SQLException e) {
                        logSqlError(db.getLastQuery(), e, user, getServletName());
                    } catch (Exception e) {
                        // Any other failure, such as a non-numeric event id, is shown to the user
                        // as an error message.
                        user.setError(e.getMessage());
                    }
                    // Reached after success and after either catch, so the reply is always
                    // appended for modes 4 and 5.
                    appendReply(displaylist, user, null);
                }
                break;
            default:
                {
                    // Loads the user's settings row, which prefills every control below. next()
                    // must run before any getInt or getString call on it.
                    QueryResult RsMyTableEdit = db.executeQuery("SELECT * FROM `users_cust`   where `ID`='" + user.getUserId() + "' limit 1");
                    RsMyTableEdit.next();
                    // Writes the form opening with a hidden rpMode of 5, so submitting the form
                    // takes the save branch above.
                    writeDataEntryForm(displaylist, user, scriptName, "rpMode", "5");
                    // Tab strip for the five panes tab1, tab2, tab4, tab5 and tab6. The
                    // daily-report tab gets the class "hide" when isWeb is true, but its pane is
                    // still written, so its checkboxes still post.
                    appendString(displaylist, "<div id=\"" + scriptName + "tabul\"  class=\"nav-tabs-custom customspanlabels\"><ul class=\"nav nav-tabs\" ><li class=\"active\"><a href=\"#" + scriptName + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + translateLabel(user, "General") + "</span></a></li> <li><a href=\"#" + scriptName + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + translateLabel(user, "AutoLoaded Modules") + "</span></a></li><li><a href=\"#" + scriptName + "tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + translateLabel(user, "DashBoard Gadgets") + "</span></a></li><li class='" + (isWeb ? "hide" : "") + "'><a href=\"#" + scriptName + "tab5\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + translateLabel(user, "Daily report(email) Gadgets") + "</span></a></li><li><a href=\"#" + scriptName + "tab6\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + translateLabel(user, "Notifications") + "</span></a></li></ul> <div class=\"tab-content\">");
                    appendString(displaylist, "     <div id=\"" + scriptName + "tab1\" class=\"tab-pane active\">");
                    // Password and two-factor changes are handled on separate pages. This form has
                    // no fields for them.
                    appendString(displaylist, "<p><br/> <a href='User_Cpass.jsp' >Change My Password</a><br/> <a href='User_2faConfig.jsp'>Change Second Factor Authentication</a>"
                    + "<p>");
                    // Each checkbox posts "1" or "0" and is rendered only under the same access id
                    // the save branch checks, 523 here and 524 below.
                    if (user.hasAccessId(523)) {
                        renderCheckboxWithScript(displaylist, user, "LocationRoamingAllowed", "1", "0", RsMyTableEdit.getInt("LocationRoamingAllowed") == 1, "Allow roaming/switching between " + user.getOfficeLocationLabel(), null, new String[0]);
                    }
                    if (user.hasAccessId(524)) {
                        renderCheckboxWithScript(displaylist, user, "PartlyWorkOffline", "1", "0", RsMyTableEdit.getInt("PartlyWorkOffline") == 1, "Partly work offline with no/poor network connection and sync later<br/> <a href='https://docs.example/help/article/193-WORKING-OFFLINE-AND-SYNCHRONIZING-LATER-WHEN-NETWORK-IS-AVAILABLE' target='_blank'>Learn about Partly Working Offline</a>", null, new String[0]);
                    }
                    if (user.isMultiCurrency()) {
                        // The currency select is preselected from user.currencyChoice, not from
                        // the row loaded above.
                        renderCurrencySelect(displaylist, user, "PCurrency", user.currencyChoice + "", false, "Default currency for transactions", null, "");
                    }
                    // The warehouse select appears only for users who buy/sell or produce products
                    // and who hold access ids 12 and 53. Its first option, value 0, stands for any
                    // warehouse.
                    if ((user.getBuySellProducts() == 1 || user.getProduceProducts() == 1) && user.hasAccessId(12) && user.hasAccessId(53)) {
                        writeFormGroupStart(displaylist, user, "Preferred Default " + user.getWareHouseLabel() + " For Writting " + user.getInvoiceLabel());
                        appendString(displaylist, "<select class=\"form-control\" name=\"WareHouseID\" ><option value='0'>" + translateLabel(user, "Any") + "</option>");
                        // Lists enabled warehouses in the user's location. With
                        // UsersAttachedToWareHouse set to 1, it also keeps warehouses whose
                        // UserIDS is NULL or whose list contains this user. Both sides are wrapped
                        // in commas: for user 12, ",3,12,40," matches '%,12,%', while user 1 does
                        // not match that list.
                        String warehouseSql = "SELECT * FROM `warehouses` where `Enabled`=1 and  `LocationID`='" + user.getLocationId() + "' ";
                        if (user.getSettingInt("UsersAttachedToWareHouse") == 1) {
                            warehouseSql += " and ( `warehouses`.`UserIDS` IS NULL  OR concat(',',`warehouses`.`UserIDS`,',') like '%," + user.getUserId() + ",%' )";

                        }
                        QueryResult warehouses = db.executeQuery(warehouseSql);
                        while (warehouses.next()) {
                            String selectedAttr = "";
                            // The preselected option comes from the WareHouseID setting on the
                            // UserContext, not from the row loaded at the start of this branch.
                            if (user.getSettingInt("WareHouseID") == warehouses.getInt("ID")) {
                                selectedAttr = "selected";
                            }
                            appendString(displaylist, "<option value='" + warehouses.getString("ID") + "' " + selectedAttr + ">" + warehouses.getString("Name") + "</option>");
                        }
                        // Closed as soon as the options are written, before the rest of the form
                        // is built.
                        warehouses.close();
                        appendString(displaylist, "</select>");
                        writeFormGroupEnd(displaylist, user);
                    }
                    // The five print-layout selects share the values -1 (default), 0 (office
                    // printer), 1 (POS printer) and 2 (custom template). Each is preselected from
                    // its own UserPrintLayout column. The field names do not follow the label
                    // order: 3 is quotations, 2 receipts, 4 fund notes and 5 payment vouchers.
                    writeFormGroupField(displaylist, user, translateLabel(user, "Preferred") + " " + user.getInvoiceLabel() + " " + translateLabel(user, "Print-out Type"), "<select class=\"form-control\" name=\"UserPrintLayout\" ><option value=\"-1\" " + (RsMyTableEdit.getInt("UserPrintLayout") == -1 ? ("selected") : "") + " >" + translateLabel(user, "Default") + "</option>" + "<option value=\"0\" " + (RsMyTableEdit.getInt("UserPrintLayout") == 0 ? (" selected") : "") + " >Common Office Printer (A4 , Legal etc)</option>" + "<option value=\"1\" " + (RsMyTableEdit.getInt("UserPrintLayout") == 1 ? ("selected") : "") + " >" + translateLabel(user, "POS Printer") + "</option>" + "<option value=\"2\" " + (RsMyTableEdit.getInt("UserPrintLayout") == 2 ? (" selected") : "") + " >" + translateLabel(user, "Custom Print Template") + "</option>" + "</select>");
                    writeFormGroupField(displaylist, user, translateLabel(user, "Preferred") + " " + user.getQuotationLabel() + " " + translateLabel(user, "Print-out Type"), "<select class=\"form-control\" name=\"UserPrintLayout3\" ><option value=\"-1\" " + (RsMyTableEdit.getInt("UserPrintLayout3") == -1 ? ("selected") : "") + " >" + translateLabel(user, "Default") + "</option>" + "<option value=\"0\" " + (RsMyTableEdit.getInt("UserPrintLayout3") == 0 ? (" selected") : "") + " >Common Office Printer (A4 , Legal etc)</option>" + "<option value=\"1\" " + (RsMyTableEdit.getInt("UserPrintLayout3") == 1 ? ("selected") : "") + " >" + translateLabel(user, "POS Printer") + "</option>" + "<option value=\"2\" " + (RsMyTableEdit.getInt("UserPrintLayout3") == 2 ? (" selected") : "") + " >" + translateLabel(user, "Custom Print Template") + "</option>" + "</select>");
                    writeFormGroupField(displaylist, user, translateLabel(user, "Preferred") + " " + translateLabel(user, "Receipts") + " " + translateLabel(user, "Print-out Type"), "<select class=\"form-control\" name=\"UserPrintLayout2\" ><option value=\"-1\" " + (RsMyTableEdit.getInt("UserPrintLayout2") == -1 ? (" selected") : "") + " >" + translateLabel(user, "Default") + "</option>" + "<option value=\"0\" " + (RsMyTableEdit.getInt("UserPrintLayout2") == 0 ? (" selected") : "") + " >Common Office Printer (A4 , Legal etc)</option>" + "<option value=\"1\" " + (RsMyTableEdit.getInt("UserPrintLayout2") == 1 ? (" selected") : "") + " >" + translateLabel(user, "POS Printer") + "</option>" + "<option value=\"2\" " + (RsMyTableEdit.getInt("UserPrintLayout2") == 2 ? (" selected") : "") + " >" + translateLabel(user, "Custom Print Template") + "</option>" + "</select>");
                    writeFormGroupField(displaylist, user, translateLabel(user, "Preferred") + " " + "Fund " + user.getFundNoteLabel() + "s " + translateLabel(user, "Print-out Type"), "<select class=\"form-control\" name=\"UserPrintLayout4\" ><option value=\"-1\" " + (RsMyTableEdit.getInt("UserPrintLayout4") == -1 ? (" selected") : "") + " >" + translateLabel(user, "Default") + "</option>" + "<option value=\"0\" " + (RsMyTableEdit.getInt("UserPrintLayout4") == 0 ? (" selected") : "") + " >Common Office Printer (A4 , Legal etc)</option>" + "<option value=\"1\" " + (RsMyTableEdit.getInt("UserPrintLayout4") == 1 ? (" selected") : "") + " >" + translateLabel(user, "POS Printer") + "</option>" + "<option value=\"2\" " + (RsMyTableEdit.getInt("UserPrintLayout4") == 2 ? (" selected") : "") + " >" + translateLabel(user, "Custom Print Template") + "</option>" + "</select>");
                    writeFormGroupField(displaylist, user, translateLabel(user, "Preferred") + " " + "Payment-Voucher " + translateLabel(user, "Print-out Type"), "<select class=\"form-control\" name=\"UserPrintLayout5\" ><option value=\"-1\" " + (RsMyTableEdit.getInt("UserPrintLayout5") == -1 ? (" selected") : "") + " >" + translateLabel(user, "Default") + "</option>" + "<option value=\"0\" " + (RsMyTableEdit.getInt("UserPrintLayout5") == 0 ? (" selected") : "") + " >Common Office Printer (A4 , Legal etc)</option>" + "<option value=\"1\" " + (RsMyTableEdit.getInt("UserPrintLayout5") == 1 ? (" selected") : "") + " >" + translateLabel(user, "POS Printer") + "</option>" + "<option value=\"2\" " + (RsMyTableEdit.getInt("UserPrintLayout5") == 2 ? (" selected") : "") + " >" + translateLabel(user, "Custom Print Template") + "</option>" + "</select>");
                    // Posts "1" when ticked and "0" otherwise; the save branch writes this value
                    // unconditionally.
                    renderCheckboxWithScript(displaylist, user, "AutoPrintAfterTransactions", "1", "0", RsMyTableEdit.getInt("AutoPrintAfterTransactions") == 1, "Send for print immediately after transactions", null, new String[0]);
                    String theme = RsMyTableEdit.getString("UITheme");
                    // Each option value is a CSS skin class. The onchange handler removes the
                    // body's current skin- class and adds the chosen one, so the theme previews
                    // before saving.
                    writeFormGroupField(displaylist, user, translateLabel(user, "Color-Theme"), "<select class=\"form-control\" name=\"UITheme\" onchange=\"$('body').removeClassPrefix('skin-').addClass(this.value)\" ><option value=\"skin-blue\" " + (theme.equals("skin-blue") ? (" selected") : "") + " >" + translateLabel(user, "Blue") + "</option>" + "<option value=\"skin-blue-light\" " + (theme.equals("skin-blue-light") ? (" selected") : "") + " >" + translateLabel(user, "Blue Light") + "</option>" + "<option value=\"skin-black\" " + (theme.equals("skin-black") ? (" selected") : "") + " >" + translateLabel(user, "Black") + "</option>" + "<option value=\"skin-black-light\" " + (theme.equals("skin-black-light") ? (" selected") : "") + " >" + translateLabel(user, "Black Light") + "</option>" + "<option value=\"skin-green\" " + (theme.equals("skin-green") ? (" selected") : "") + " >" + translateLabel(user, "Green") + "</option>" + "<option value=\"skin-green-light\" " + (theme.equals("skin-green-light") ? (" selected") : "") + " >" + translateLabel(user, "Green Light") + "</option>" + "<option value=\"skin-red\" " + (theme.equals("skin-red") ? (" selected") : "") + " >" + translateLabel(user, "Red") + "</option>" + "<option value=\"skin-red-light\" " + (theme.equals("skin-red-light") ? (" selected") : "") + " >" + translateLabel(user, "Red Light") + "</option>" + "<option value=\"skin-yellow\" " + (theme.equals("skin-yellow") ? (" selected") : "") + " >" + translateLabel(user, "Yellow") + "</option>" + "<option value=\"skin-yellow-light\" " + (theme.equals("skin-yellow-light") ? (" selected") : "") + " >" + translateLabel(user, "Yellow Light") + "</option>" + "<option value=\"skin-purple\" " + (theme.equals("skin-purple") ? (" selected") : "") + " >" + translateLabel(user, "Purple") + "</option>" + "<option value=\"skin-purple-light\" " + (theme.equals("skin-purple-light") ? (" selected") : "") + " >" + translateLabel(user, "Purple Light") + "</option>" + "<option value=\"skin-pink\" " + (theme.equals("skin-pink") ? (" selected") : "") + " >" + translateLabel(user, "Pink") + "</option>" + "<option value=\"skin-pink-light\" " + (theme.equals("skin-pink-light") ? (" selected") : "") + " >" + translateLabel(user, "Pink Light") + "</option>" + "</select>");

                    // The whole mail block is hidden with display:none unless
                    // MailByUsersAcctEnabled is nonzero. Its controls are still in the form, so
                    // they still post.
                    int mailUser = user.getSettingInt("MailByUsersAcctEnabled");
                    int mailProvider = user.getSettingInt("MailProvider");
                    String mailHost = user.getSettingTextOrZero("MailHost");
                    appendString(displaylist, "<div  style=\"" + (mailUser == 0 ? ("display:none") : "") + "\"> ");
                    // The provider select is disabled and has no name, so browsers never submit
                    // it; the provider cannot be changed here.
                    writeFormGroupField(displaylist, user, translateLabel(user, "Mail Service Provider"), "     <select  readonly disabled > <option value=\"0\" " + (mailProvider == 0 ? (" selected") : "") + " >" + translateLabel(user, "Others") + "</option> " + (isWeb ? "     <option value=\"5\" " + (mailProvider == 5 ? (" selected") : "") + " >" + translateLabel(user, "ERPREV Mail Service ") + "</option> " : "") + "    </select> ");
                    appendString(displaylist, "<div id=\"" + scriptName + "othermailproviders\" style=\"");
                    // The host section is hidden for any provider above 0. The read-only host
                    // field is shown only for the "Others" provider, value 0.
                    if (mailProvider > 0) {
                        appendString(displaylist, "display:none");
                    }
                    appendString(displaylist, "\"> ");
                    renderReadonlyInput(displaylist, user, "MailHost", mailHost, "Mail Host", scriptName + "_MailHost");
                    appendString(displaylist, "     </div> \n" + "<div class='right notice'>" + translateLabel(user, "Note: the email address to be provided here should be from the Provider/Host already specified above") + "</div>");
                    renderTextInput(displaylist, user, "UMailUserName", RsMyTableEdit.getString("UMailUserName"), translateLabel(user, "Your E-Mail Address"));
                    // Always rendered empty so the stored password never appears in the page. A
                    // blank submission is skipped by the save branch.
                    renderTextInput(displaylist, user, "UMailPassword", "", translateLabel(user, "Your E-Mail Password"));
                    appendString(displaylist, "</div> \n");

                    appendString(displaylist, "</div>       <div id=\"" + scriptName + "tab2\" class=\"tab-pane\">\t");
                    appendString(displaylist, "<div class=\"center callout callout-info \">" + translateLabel(user, "Only pick a maximum of 4 modules to load") + "</div>");
                    // The hidden AutoLoad field starts from the user's current AutoLoad value.
                    // Whatever it holds when posted is written to the AutoLoad column on every
                    // save.
                    appendString(displaylist, "<div class=\"scrolldiv2\" id=\"" + scriptName + "garntedpri\">" + "<input name=\"AutoLoad\" id=\"" + scriptName + "Access\" type=\"hidden\" value=\"" + user.getAutoLoad() + "\" />");
                    AutoloadPanelWriter.writeAutoloadPanel(displaylist, user, scriptName, db);
                    appendString(displaylist, "</div>       </div>       <div id=\"" + scriptName + "tab4\" class=\"tab-pane\">\t");
                    // module access list with ':' separators turned into a comma separated list
                    String accessList = ":";
                    accessList = replaceIn(accessList, ",", user.getAccess());
                    // Gadgets come from the dashboards table in the user's admin database. A
                    // gadget is offered only when its MID list shares at least one entry with the
                    // user's access list.
                    String qur = "SELECT * FROM `" + user.adminDbName + "`.`dashboards`   order by `ID` ASC  ";
                    StringBuilder dashboards = new StringBuilder();
                    QueryResult rse = db.executeQuery(qur);
                    while (rse.next()) {
                        if (anyInCommaList(rse.getString("MID"), accessList)) {
                            // Ticked when the gadget's ID appears in the stored DashBoardGadgets
                            // list. Backslashes are stripped from the title before display.
                            renderCheckboxWithLabel(displaylist, user, "DashBoardGadgets[]", rse.getString("ID"), isInCommaList(RsMyTableEdit.getString("DashBoardGadgets"), rse.getString("ID")), replaceIn("\\", "", rse.getString("Title")), null, new String[0]);
                        }
                    }
                    appendObject(displaylist, dashboards);
                    rse.close();
                    // Daily-report gadgets use the same MID filter. Their checkbox states come
                    // from the DailyReportItems column.
                    appendString(displaylist, "</div>       <div id=\"" + scriptName + "tab5\" class=\"tab-pane\">\t");
                    String accessList2 = ":";
                    accessList2 = replaceIn(accessList2, ",", user.getAccess());
                    qur = "SELECT * FROM `" + user.adminDbName + "`.`dailyreport_gadg`   order by `ID` ASC  ";
                    rse = db.executeQuery(qur);
                    StringBuilder dailyReport = new StringBuilder();
                    while (rse.next()) {
                        if (anyInCommaList(rse.getString("MID"), accessList2)) {
                            String itemChecked = "";
                            if (isInCommaList(RsMyTableEdit.getString("DailyReportItems"), rse.getString("ID"))) {
                                itemChecked = "checked=\"checked\"";
                            }
                            // The regex replaces each backslash-quote pair with a bare quote, so
                            // "Today\'s sales" is shown as "Today's sales".
                            renderCheckboxWithLabel(displaylist, user, "DailyReportItems[]", rse.getString("ID"), isInCommaList(RsMyTableEdit.getString("DailyReportItems"), rse.getString("ID")), rse.getString("Title").replaceAll("\\\\'", "'"), null, new String[0]);
                        }
                    }
                    appendObject(displaylist, dailyReport);
                    rse.close();
                    appendString(displaylist, "</div>       <div id=\"" + scriptName + "tab6\" class=\"tab-pane\">\t");
                    // Opens the notifications pane, which holds the tone select and a table with
                    // one row per event.
                    appendString(displaylist, "<div class=\"center callout callout-info \">" + translateLabel(user, "Note that if notifications are allowed, your session may not time out until you click on SIGN-OUT by your self") + "</div>");
                    int seltone = RsMyTableEdit.getInt("NotificationTone");
                    // Offers tones 0 to 8. onchange plays the selected tone immediately, and the
                    // value posted is the tone number.
                    appendString(displaylist, "<p class=\"left\">Notification Tone:     <select  name=\"NotificationTone\" onchange=\"pU.playtone(this.value)\"> <option value=\"0\" " + (seltone == 0 ? ("selected") : "") + " >" + translateLabel(user, "Tone 0") + "</option> " + "<option value=\"1\" " + (seltone == 1 ? ("selected") : "") + " >" + translateLabel(user, "Tone 1") + "</option> " + "       <option value=\"2\" " + (seltone == 2 ? ("selected") : "") + " >" + translateLabel(user, "Tone 2") + "</option> " + "       <option value=\"3\" " + (seltone == 3 ? ("selected") : "") + " >" + translateLabel(user, "Tone 3") + "</option> " + "       <option value=\"4\" " + (seltone == 4 ? ("selected") : "") + " >" + translateLabel(user, "Tone 4 ") + "</option> " + "<option value=\"5\" " + (seltone == 5 ? ("selected") : "") + " >" + translateLabel(user, "Tone 5") + "</option> " + "<option value=\"6\" " + (seltone == 6 ? ("selected") : "") + " >" + translateLabel(user, "Tone 6") + "</option> " + "<option value=\"7\" " + (seltone == 7 ? ("selected") : "") + " >" + translateLabel(user, "Tone 7") + "</option> " + "<option value=\"8\" " + (seltone == 8 ? ("selected") : "") + " >" + translateLabel(user, "Tone 8") + "</option> " + "    </select> " + "    </p> ");
                    appendString(displaylist, "<table class=\"table table-condensed table-striped\"><tr><th>" + translateLabel(user, "Event") + "</th><th>" + translateLabel(user, "Notify") + "</th><th>" + translateLabel(user, "As SMS") + "</th><th>" + translateLabel(user, "As EMail") + "</th>");
                    accessList2 = ":";
                    accessList2 = replaceIn(accessList2, ",", user.getAccess());
                    // Events are grouped by Group, then ID. Their three checkbox columns feed the
                    // NotificationItems[], NotificationSMSs[] and NotificationEMAILs[] arrays read
                    // by the save branch.
                    qur = "SELECT * FROM `" + user.adminDbName + "`.`notifiableevents`   order by `Group` asc, `ID` ASC  ";
                    rse = db.executeQuery(qur);
                    StringBuilder notif = new StringBuilder();
                    while (rse.next()) {
                        // Each checked state comes from the comma lists stored in users_cust, not
                        // from the notifiable-events subscription tables that the save branch
                        // rebuilds.
                        if (anyInCommaList(rse.getString("MID"), accessList2)) {
                            String itemChecked = "";
                            if (isInCommaList(RsMyTableEdit.getString("NotificationItems"), rse.getString("ID"))) {
                                itemChecked = "checked=\"checked\"";
                            }
                            String smsChecked = "";
                            if (isInCommaList(RsMyTableEdit.getString("NotificationSMSs"), rse.getString("ID"))) {
                                smsChecked = "checked=\"checked\"";
                            }
                            String emailChecked = "";
                            if (isInCommaList(RsMyTableEdit.getString("NotificationEMAILs"), rse.getString("ID"))) {
                                emailChecked = "checked=\"checked\"";
                            }

                            // Every checkbox value is the event's integer ID taken through getInt,
                            // so a normal submission parses with Long.parseLong on save. Rows are
                            // collected in notif and appended after the loop.
                            appendString(notif, "<tr><td>" + rse.getString("Event").replaceAll("\\\\'", "'") + "</td>"
                                    + "<td><input name=\"NotificationItems[]\" cbig=\"1\" type=\"checkbox\"  value=\"" + rse.getInt("ID") + "\" " + itemChecked + "/></td>"
                                    + "<td><input name=\"NotificationSMSs[]\" cbig=\"1\" type=\"checkbox\"  value=\"" + rse.getInt("ID") + "\" " + smsChecked + "/></td>"
                                    + "<td><input name=\"NotificationEMAILs[]\" cbig=\"1\" type=\"checkbox\"  value=\"" + rse.getInt("ID") + "\" " + emailChecked + "/></td>"
                                    + "</tr>");
                        }
                    }
                    appendObject(displaylist, notif);
                    rse.close();
                    appendString(displaylist, "</table>");

                    // Closes the panes, tab content and tab container. The script then applies
                    // span_userpref_apply to the container carrying the customspanlabels class.
                    appendString(displaylist, "</div></div></div><script type=\"text/javascript\">span_userpref_apply($('div.customspanlabels'));</script>");
                    writeDefaultFormControls(displaylist, user, scriptName);
                    // The settings row stays open through all the form building above, because
                    // every pane reads from it.
                    RsMyTableEdit.close();

                }
                break;

        }

       // Receives whichever branch's output is in displaylist, together with the page title,
       // rpMode and isMain.
       renderResponse(request, response, db, user, translateLabel(user, "Edit Personal Settings"), displaylist, rpMode, isMain);
    }

    // Makes a value fit inside a single-quoted SQL literal by doubling each backslash and each
    // single quote. For example, O'Brien\ becomes O''Brien\\. String.valueOf turns a null argument
    // into the text null.
    private static String sqlText(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page User_Settings_Edit";
    }
}
