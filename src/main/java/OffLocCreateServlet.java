/*
 * Registers a new office location. With no recognised mode it renders an entry form that posts
 * back with rpMode 4. Modes 4 and 5 check for resubmission and an entry limit, validate the posted
 * fields, insert one row into off_locations, reload the user's location list and log the action.
 * Validation failures become the user's error message instead of escaping, and the reply is
 * appended whether the insert happened or not. Modes 1 to 3 append nothing before renderResponse.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_OffLocCreate", urlPatterns = {"/Admin_OffLocCreate", "/Admin_OffLocCreate.jsp"})
public class OffLocCreateServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "25", true);
        String scriptName = getScriptName(request);
        StringBuilder buffer = new StringBuilder();
        String sql;
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // Runs before any write, so if it throws, control goes to the catch blocks and
                    // nothing is inserted.
                    checkResubmission(request, db, user);
                    // Called with 1, the off_locations table and the location label.
                    enforceEntryLimit(db, user, 1, "`off_locations`", user.getOfficeLocationLabel());
                    String locationName = getHtmlEscapedParam(request, "Name");
                    // Address is read with a different helper from the other fields, matching the
                    // htmleditable text area used for it in the form.
                    String address = getSafeHtmlParam(request, "Address");
                    String phone = getHtmlEscapedParam(request, "PhoneNumber");
                    String email = getHtmlEscapedParam(request, "OfficeEmail");
                    String website = getHtmlEscapedParam(request, "OfficeWebsite");
                    // Without multi-currency the column still gets the value "0".
                    String lCurrency = "0";
                    if (user.isMultiCurrency()) {
                        lCurrency = getHtmlEscapedParam(request, "LCurrency");
                    }
                    // Only Name and Address are required, and phone, email and website may be
                    // blank. The thrown message becomes the user error in the catch below.
                    if (isBlank(locationName)) throw new Exception(translateLabel(user, "Name") + " " + translateLabel(user, "not provided"));
                    if (isBlank(address)) throw new Exception(translateLabel(user, "Address") + " " + translateLabel(user, "not provided"));
                    sql = "INSERT INTO `off_locations` (`ID` ,`Name` ,`Address` ,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite`,`LCurrency` ) " +
                                    "VALUES ( NULL , '" + locationName + "', '" + address + "', '" + phone + "', '" + email + "', '" + website + "', '" + lCurrency + "')";
                    db.executeUpdate(sql);
                    // The new ID is read straight after the insert and used in both the activity
                    // log and the notice.
                    int newLocationId = db.getLastInsertId();
                    sql = "SELECT `ID`, `Name`,`Status` FROM `off_locations` where `ID`>0";
                    // Reloads every location with ID above 0 into the user context so the new
                    // entry is available in this session.
                    user.loadLocations(db.executeQuery(sql));
                    // Recorded only after the insert and reload succeed, since any earlier
                    // exception skips it.
                    logSubmission(request, db, user);
                    String message = translate2(user, "Registered") + " " + translate2(user, user.getOfficeLocationLabel()) + " " + translate2(user, "with") + " ID:" + newLocationId;
                    logActivity(request, user, db, message);
                    user.setNotice(translateLabel(user, user.getOfficeLocationLabel()) + " " + translateLabel(user, "with") + " ID: " + newLocationId + "  " + translateLabel(user, "registered"));
                } catch (SQLException ex) {
                    // An SQL failure is logged with the last executed query, and this branch sets
                    // no notice or error.
                    logSqlError(db.getLastQuery(), ex, user, getServletName());

                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }
                // Runs after either outcome, carrying whatever notice or error was set.
                appendReply(buffer, user, null);
                break;
            default:
                // The form posts back with rpMode 4, which leads into the insert branch.
                writeDataEntryForm(buffer, user, scriptName, "rpMode", "4");
                renderRequiredTextInput(buffer, user, "Name", "", translateLabel(user, "Name"));
                renderTextArea(buffer, user, "Address", "", translateLabel(user, "Address"), "htmleditable", true, new String[]{"maxlength", "500", "rows", "2"});
                renderTextInput(buffer, user, "PhoneNumber", "", translateLabel(user, "Phone Numbers"));
                renderEmailInput(buffer, user, "OfficeEmail", "", translateLabel(user, "Contact Email"));
                renderTextInput(buffer, user, "OfficeWebsite", "", translateLabel(user, "Website"));
                if (user.isMultiCurrency()) {
                    // The currency select is shown only for multi-currency users, matching the
                    // read of LCurrency above.
                    renderCurrencySelect(buffer, user, "LCurrency", "", false, "Default currency for transactions", null, "");
                }
                writeDefaultFormControls(buffer, user, scriptName);
                break;
        }
        renderResponse(request, response, db, user, translateLabel(user, "Register") + " " + translateLabel(user, user.getOfficeLocationLabel()), buffer, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_OffLocCreate";
    }
}
