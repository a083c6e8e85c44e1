/*
 * Edits the Name and Status of one row in the class table. The default mode loads the row by
 * ClassID and renders a form that posts back with rpMode 5. Modes 4 and 5 check that Name is
 * present, normalise the id and status to integers, and run a single UPDATE without a transaction.
 * Errors are reported through the user object and shown by appendReply.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Prod_ClaEdit", urlPatterns = {
    "/Prod_ClaEdit",
    "/Prod_ClaEdit.jsp"
})
public class ProdClassEditServlet extends BaseServlet {

    @Override

    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);

        hasModuleAccess(request, user, db, "207", true);

        String currentPage_ = getScriptName(request);
        StringBuilder responseText = new StringBuilder();
        int sec = getIntParam(request, "rpMode");
        // Modes 1, 2 and 3 produce no content from this servlet.
        switch (sec) {
            case 1:
            case 2: {

            }
            break;
            case 3: {

            }
            break;
            /*
        User wants to Save Entries
             */
            case 5:
            case 4: {
                try {
                    checkResubmission(request, db, user);
                    String lClassIDNumber = getHtmlEscapedParam(request, "LClassID");

                    String lNameText = getHtmlEscapedParam(request, "Name");
                    // A missing Status parameter is saved as 0; otherwise the posted value is used
                    // and later forced to an integer.
                    String lStatusCode = isNotNullString(getParamText(request, "Status")) ? getHtmlEscapedParam(request, "Status") : "0";
                    if (isBlank(lNameText)) {
                        throw new Exception("Name  not provided");
                    }
                    // Both values are concatenated unquoted into the UPDATE. Non-numeric text
                    // makes parseLong throw, so the error is shown to the user and the update is
                    // skipped.
                    lClassIDNumber = integerText(lClassIDNumber);
                    lStatusCode = integerText(lStatusCode);
                    db.executeUpdate(("update  `class` set "
                            + " `Name`='" + lNameText + "' "
                            + ",`Status`=" + lStatusCode + "" + " where `ClassID`=" + lClassIDNumber + ""));
                    logSubmission(request, db, user);

                    logActivity(request, user, db, translate2(user, "Updated") + " " + translate2(user, user.getClassLabel()) + " " + translate2(user, "with") + " ID:" + lClassIDNumber);
                    user.setNotice((user.getClassLabel() + "with ID: '" + lClassIDNumber + "'" + "  Updated"));
                } catch (SQLException ex) {
                    logSqlError(db.getLastError(), ex, user, getServletName());
                } catch (Exception e) {
                    user.setError(e.getMessage());
                }
                appendReply(responseText, user, null);

            }
            break;

            /*
        User wants the Edit Screen
             */
            default: {

                // The id is parsed before the query, so a non-numeric ClassID throws here and
                // never reaches the SELECT.
                String lClassIDNumber = integerText(getSanitizedParam(request, "ClassID"));

                QueryResult clientSet = db.executeQuery("SELECT * FROM `class` where `ClassID`=" + (lClassIDNumber));
                clientSet.next();
                writeDataEntryForm(responseText, user, currentPage_, new String[]{"rpMode", "5"});
                // The read-only field is named LClassID, which is the name the save branch reads,
                // while this branch loads the row by ClassID.
                renderReadonlyInput(responseText, user, "LClassID", clientSet.getString("ClassID"), "ID", (currentPage_ + "LClassID"));
                // The checkbox is ticked only when the stored Status is exactly 1.
                renderCheckboxWithScript(responseText, user, "Status", "1", "0", (clientSet.getInt("Status") == 1), translateLabel(user, "Status") + "(" + translateLabel(user, "enable") + "/" + translateLabel(user, "disable") + ")", null, new String[]{});
                renderRequiredTextInput(responseText, user, "Name", clientSet.getString("Name"), translateLabel(user, "Name"));
                writeDefaultFormControls(responseText, user, currentPage_);
                clientSet.close();
            }
            break;

        }

        renderResponse(request, response, db, user, (translateLabel(user, "Edit Item " + user.getClassLabel())), responseText, sec);
    }

    // Same normalisation as in the expense editor: " 12 " becomes "12".
    private static String integerText(String value) {
        return String.valueOf(Long.parseLong(value.trim()));
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Prod_ClaEdit";
    }

}
