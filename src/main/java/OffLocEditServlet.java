/*
 * Edits an existing office location chosen by the ID request parameter. With no recognised mode it
 * loads that row and renders a pre-filled form that posts back with rpMode 5. Modes 4 and 5 check
 * for resubmission, validate the posted fields, update the row, reload the user's location list
 * and log the change. Validation failures become the user's error message, and a reply is appended
 * in either outcome. Modes 1 to 3 append nothing before renderResponse.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_OffLocEdit", urlPatterns = {"/Admin_OffLocEdit", "/Admin_OffLocEdit.jsp"})
public class OffLocEditServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "25", true);
        // ID passes through getIntParam, so id is always the decimal text of an int and is placed
        // unquoted into the SQL below.
        String id = String.valueOf(getIntParam(request, "ID"));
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
                    checkResubmission(request, db, user);
                    String locationName = getHtmlEscapedParam(request, "Name");
                    String address = getSafeHtmlParam(request, "Address");
                    String phone = getHtmlEscapedParam(request, "PhoneNumber");
                    String email = getHtmlEscapedParam(request, "OfficeEmail");
                    String website = getHtmlEscapedParam(request, "OfficeWebsite");
                    String status;
                    // An absent Status becomes "0", so the location is disabled. When present, its
                    // integer value is used, so a checked box sending 1 gives Status=1.
                    if (isNotNullString(getParamText(request, "Status"))) {
                        status = String.valueOf(getIntParam(request, "Status"));
                    } else {
                        status = "0";
                    }
                    // Unlike the create page, the default here is empty, and an empty value omits
                    // the LCurrency assignment so the stored currency is left as it was.
                    String lCurrency = "";
                    if (user.isMultiCurrency()) {
                        lCurrency = getHtmlEscapedParam(request, "LCurrency");
                    }
                    // Name and Address are required, and the thrown message becomes the user error
                    // in the catch below.
                    if (isBlank(locationName))
                        throw new Exception(translateLabel(user, "Name") + " " + translateLabel(user, "not provided"));
                    if (isBlank(address))
                        throw new Exception(translateLabel(user, "Address") + " " + translateLabel(user, "not provided"));
                    // Status is numeric text and goes in unquoted. The optional currency clause
                    // ends in its own comma, so the Address assignment after it keeps the list
                    // well formed either way.
                    sql = "update  `off_locations` set  `Name`='" + locationName + "' ," +
                            "`Status`=" + status + "," +
                            (isNotBlank(lCurrency) ? " `LCurrency`= '" + lCurrency + "'," : "") +
                            "`Address`='" + address + "', " +
                            "`PhoneNumber`='" + phone + "'," +
                            "`OfficeEmail`='" + email + "'," +
                            "`OfficeWebsite`='" + website + "'" +
                            " where `ID`=" + id;
                    db.executeUpdate(sql);
                    sql = "SELECT `ID`, `Name`,`Status` FROM `off_locations` where `ID`>0";
                    // Reloads every location with ID above 0 so the user context reflects the new
                    // name and status.
                    user.loadLocations(db.executeQuery(sql));
                    // Reached only when the update and reload did not throw.
                    logSubmission(request, db, user);
                    String message = translate2(user, "Updated") + " " + translate2(user, user.getOfficeLocationLabel()) + " " + translate2(user, "with") + " ID:" + id;
                    logActivity(request, user, db, message);
                    user.setNotice(translateLabel(user, user.getOfficeLocationLabel()) + " " + translateLabel(user, "with") + " ID: " + id + " " + translateLabel(user, "updated"));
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
                // The form fields below are all read from this single row for id.
                sql = "SELECT * FROM `off_locations` where `ID`=" + id;
                QueryResult rst = db.executeQuery(sql);
                rst.next();
                // The form posts back with rpMode 5 and includes the ID field, so the update
                // branch reads the same ID.
                writeDataEntryForm(buffer, user, scriptName, "rpMode", "5");
                // ID is shown read-only, with scriptName plus "_ID" as the extra argument.
                renderReadonlyInput(buffer, user, "ID", rst.getString("ID"), "ID", scriptName + "_ID");
                // The box starts checked only when the stored Status is 1, and it is given the
                // values "1" and "0".
                renderCheckboxWithScript(buffer, user, "Status", "1", "0", rst.getInt("Status") == 1, translateLabel(user, "Status") + "(" + translateLabel(user, "enable") + "/" + translateLabel(user, "disable") + ")", null, new String[]{});
                renderRequiredTextInput(buffer, user, "Name", rst.getString("Name"), translateLabel(user, "Name"));
                renderTextArea(buffer, user, "Address", rst.getString("Address"), translateLabel(user, "Address"), "htmleditable", true, new String[]{"maxlength", "500", "rows", "2"});
                renderTextInput(buffer, user, "PhoneNumber", rst.getString("PhoneNumber"), translateLabel(user, "Phone Numbers"));
                renderEmailInput(buffer, user, "OfficeEmail", rst.getString("OfficeEmail"), translateLabel(user, "Contact Email"));
                renderTextInput(buffer, user, "OfficeWebsite", rst.getString("OfficeWebsite"), translateLabel(user, "Website"));
                if (user.isMultiCurrency()) {
                    // Pre-selects the stored LCurrency, and is shown only for multi-currency
                    // users, as in the update branch.
                    renderCurrencySelect(buffer, user, "LCurrency", rst.getString("LCurrency"), false, "Default currency for transactions", null, "");
                }
                writeDefaultFormControls(buffer, user, scriptName);
                // The result is closed after every field has been read from it.
                rst.close();
                break;
        }
        renderResponse(request, response, db, user, translateLabel(user, "Edit") + " " + translateLabel(user, user.getOfficeLocationLabel()), buffer, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_OffLocEdit";
    }
}
