/*
 * Serves a form for editing one row of the bankacc table and applies the submitted changes. When
 * rpMode is not 1, 2, 4 or 5, the row is loaded by ID and rendered in a form that carries rpMode
 * 5. Posting that form lands in the update branch. That branch validates the fields, writes them
 * with one UPDATE statement, logs the change and sets a notice or error on the shared UserContext.
 * Every branch appends to one StringBuilder, which renderResponse sends once after the switch.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankAccEdit", urlPatterns = {"/Fin_BankAccEdit", "/Fin_BankAccEdit.jsp"})
public class BankAccountEditServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        // Runs before the mode switch, so the form path and the update path both go through this
        // call with module code "6".
        hasModuleAccess(request, userContext, db, "6", true);
        String currentUrl = (getScriptName(request));
        StringBuilder sb = new StringBuilder();

        // Modes 1 and 2 append nothing, so they produce an empty body. Modes 4 and 5 run the
        // update, and any other value shows the prefilled edit form.
        int reqAction = getIntParam(request, "rpMode");
        switch (reqAction) {
            case 1:

                break;
            case 2:

                break;
            case 4:
            case 5:

                try {

                    // This check comes before any field is read, so a rejected resubmission throws
                    // into the catch blocks below and no UPDATE runs.
                    checkResubmission(request, db, userContext);

                    //Get the editable fields
                    String rcdID = getHtmlEscapedParam(request, "ID");
                    int bankAccCurrency = getIntParam(request, "Currency");
                    String bankName = getHtmlEscapedParam(request, "BankName");
                    String bankAccName = getHtmlEscapedParam(request, "AccName");
                    String bankAccNumber = getHtmlEscapedParam(request, "AccNumber");
                    String bankAccType = getHtmlEscapedParam(request, "AccType");
                    // A missing Status parameter stores status 0. Only a present one is read,
                    // through getAbsIntParam.
                    int postStatus = 0;
                    if (isNotNullString(getParamText(request, "Status"))) {
                        postStatus = getAbsIntParam(request, "Status");
                    }
                    // LocationID is "0" unless multi-office mode yields a non-blank filter. So
                    // accounts with no chosen location store 0, which the view and picker queries
                    // match next to any selected location.
                    String location = "";
                    if (userContext.isMultiOfficeLocation()) {
                        location = buildLocationFilter(request, userContext, db, "-1");
                    }
                    if (isBlank(location)) {
                        location = "0";
                    }

                    //Validate the fields values.
                    if (isBlank(rcdID)) throw new Exception(translateLabel(userContext, "Record") + "-ID " + translateLabel(userContext, "not provided"));
                    if (isBlank(bankName)) throw new Exception(translateLabel(userContext, "Bank Name") + " " + translateLabel(userContext, "not provided"));
                    if (isBlank(bankAccNumber)) throw new Exception(translateLabel(userContext, "Account Number") + " " + translateLabel(userContext, "not provided"));
                    if (isBlank(bankAccName)) throw new Exception(translateLabel(userContext, "Account Name") + " " + translateLabel(userContext, "not provided"));
                    if (isBlankObject(Integer.valueOf(bankAccCurrency))) throw new Exception(translateLabel(userContext, "Currency") + " " + translateLabel(userContext, "not provided"));
                    // A non-numeric ID such as "12a" makes parseLong throw NumberFormatException.
                    // That is also caught below, so the UPDATE never runs with a bad key.
                    long recordId = Long.parseLong(rcdID.trim());

                    // All editable columns are overwritten in one statement, only on the row whose
                    // ID equals recordId. Status is written unquoted as a number.
                    String qstring = "update  `bankacc` set  `Status`=" + postStatus + ""
                            + ",`BankName`='" + bankName + "'"
                            + ", `AccName`='" + bankAccName + "'"
                            + ", `AccNumber`='" + bankAccNumber + "'"
                            + ", `AccType`='" + bankAccType + "' "
                            + ",`LocationID`='" + location + "'"
                            + ", `Currency`='" + bankAccCurrency + "'"
                            + "  where `ID`=" + recordId;

                    db.execute(qstring);

                    // The submission log, activity log and notice come after execute, so they only
                    // happen when the UPDATE did not throw.
                    logSubmission(request, db, userContext);
                    logActivity(request, userContext, db, translate2(userContext, "Updated") + " " + translate2(userContext, "Bank Account") + " " + translate2(userContext, "with") + " ID:" + rcdID);
                    userContext.setNotice(translateLabel(userContext, "Bank account") + " " + translateLabel(userContext, "with") + " ID: " + rcdID + " " + translateLabel(userContext, "updated"));

                } catch (SQLException ex) {
                    // SQL failures are logged with the last query text instead of being shown to
                    // the user. Any other exception's message becomes the error set on
                    // userContext.
                    logSqlError(db.getLastQuery(), ex, userContext, getServletName());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                }

                // Runs whether the update succeeded or failed, appending whichever notice or error
                // was set above.
                appendReply(sb, userContext, null);
                break;

            default:

                // In the form branch, the sanitized ID is matched as a quoted string, and the
                // first row's columns prefill every input.
                String vID = getSanitizedParam(request, "ID");

                QueryResult result = db.query("SELECT * FROM `bankacc` where `ID`='" + vID + "'");
                result.next();

                // The form carries rpMode 5, so submitting it returns to this servlet's update
                // branch.
                writeDataEntryForm(sb, userContext, currentUrl, new String[]{"rpMode", "5"});
                renderReadonlyInput(sb, userContext, "ID", result.getString("ID"), "ID");

                renderCheckboxWithScript(sb, userContext, "Status", "1", "0",
                        (result.getInt("Status") == 1),
                        translateLabel(userContext, "Status") + "(" + translateLabel(userContext, "enable") + "/" + translateLabel(userContext, "disable") + ")",
                        null, new String[0]);

                renderOptionalCurrencySelect(sb, userContext, result.getString("Currency"));
                renderTextInput(sb, userContext, "BankName", result.getString("BankName"),
                        translateLabel(userContext, "Bank Name"));
                renderTextInput(sb, userContext, "AccName", result.getString("AccName"),
                        translateLabel(userContext, "Account Name"));
                renderTextInput(sb, userContext, "AccNumber", result.getString("AccNumber"),
                        translateLabel(userContext, "Account Number"));
                renderTextInput(sb, userContext, "AccType", result.getString("AccType"),
                        translateLabel(userContext, "Account Type"));

                // The location hint and selector only appear in multi-office mode. This matches
                // the update branch, which only reads a location filter in that mode.
                if (userContext.isMultiOfficeLocation()) {
                    appendString(sb, "<div class=\"callout callout-info\"><p>" + translateLabel(userContext, "If the Bank-Account is for a particular " + userContext.getOfficeLocationLabel() + " then specify the " + userContext.getOfficeLocationLabel() + "") + "</p>" + "</div>");
                    renderLocationSelect(sb, userContext, result.getString("LocationID"), "-1");
                }
                writeDefaultFormControls(sb, userContext, currentUrl);
                // Closed only after the last getString call, because every input above reads from
                // the open result.
                result.close();
        }

        renderResponse(request, response, db, userContext, translateLabel(userContext, "Edit") + " " + translateLabel(userContext, "Bank Account"), sb, reqAction);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankAccEdit";
    }
}
