/*
 * Handles the requisition entry page. By default it builds a form for deadline, priority,
 * description, currency, quantity, unit price, requester and department. When submitted in mode 4
 * or 5 it inserts one requisition row, notifies users and logs the action. Page setup and the
 * module check run first. Every branch writes into one results buffer, which is rendered at the
 * end together with the mode. Modes 1 to 3 add nothing to the buffer.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_RequisitionWrite", urlPatterns = {
		"/Fin_RequisitionWrite",
		"/Fin_RequisitionWrite.jsp"
})
public class FinRequisitionWriteServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mdb, UserContext user) {
        
        renderPage(request, response, user, mdb);

        hasModuleAccess(request, user, mdb, "56", true);

        String pagename = getScriptName(request);
        StringBuilder results = new StringBuilder();

        // The form built in the default branch carries rpMode=4, so submitting it lands in the
        // insert branch. Values 1 to 3 add no content, and any other value shows the blank form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // Both checks run before the INSERT. If either throws, control jumps to a
                    // catch block and no row is written.
                    checkResubmission(request, mdb, user);
                    enforceEntryLimit(mdb, user, "`requisition`", translateLabel(user, "Requisition"));

                    String sql = "";

                    String DeadLine = "";
                    String Priority = "";
                    String Description = "";

                    // A blank Requester falls back to the user's full titled name, with single
                    // quotes escaped because the value is placed inside a quoted SQL literal.
                    String Requester = getHtmlEscapedParam(request, "Requester");
                    if (isBlank(Requester)) {
                        Requester = escapeSingleQuotes(user.getFullTitledName());
                    }

                    // A blank DeptID falls back to the user's own department ID, turned into a
                    // string.
                    String DeptID = getHtmlEscapedParam(request, "DeptID");
                    if (isBlank(DeptID)) {
                        DeptID = user.getDeptId() + "";
                    }

                    int Currency = 0;
                    float ToGCRate = 1;
                    String Qty = "";
                    String UnitPrice = "";

                    //insert
                    DeadLine = getZonedDateParam(request, user, "DeadLine");

                    Priority = getHtmlEscapedParam(request, "Priority");

                    // The rate is looked up from the user's currency table by this ID and stored
                    // with the row. It replaces the initial value of 1.
                    Currency = getAbsIntValue(request, "Currency");
                    ToGCRate = user.getCurrencyRateById(Currency);
                    Qty = getHtmlEscapedParam(request, "Qty");
                    Description = getHtmlEscapedParam(request, "Description");

                    UnitPrice = getHtmlEscapedParam(request, "UnitPrice");

                    //`requisition`  `ID` ,`UserID`  ,`DateTime`  ,`DateTime_`  ,`DeadLine`  ,`Priority`  ,`Description`  ,`Currency` ,`Qty`  ,`UnitPrice`
                    sql = "INSERT INTO `requisition` (`ID` ,`UserID` ,`DateTime` ,`DateTime_` ,`DeadLine` ,`Priority` ,`Description` ,`Currency` ,`Qty` ,`UnitPrice` ,`LocationID`,`ToGCRate`,`Requester`,`DeptID`) "
                            + "VALUES (NULL , '" + user.getUserId() + "', UTC_TIMESTAMP() ,UTC_TIMESTAMP() , '" + DeadLine + "', '" + Priority + "', '" + Description + "', '" + Currency + "', '" + Qty + "', '" + UnitPrice + "', '" + user.getLocationId() + "'," + ToGCRate + ",'" + Requester + "','" + DeptID + "')";

                    // The INSERT passes NULL for ID so the database assigns it. Both DateTime
                    // columns take UTC_TIMESTAMP(), and ToGCRate is the only value written without
                    // quotes.
                    mdb.executeUpdate(sql);
                    // This must follow executeUpdate so it returns the new row's ID. That ID feeds
                    // the link, the notification, the activity log and the notice.
                    int sid = mdb.getLastInsertId();
                    // For example, ID 42 gives Fin_RequisitionViewDetails.jsp?_durl=1&ID=42 as the
                    // notification's link.
                    String ref = "Fin_RequisitionViewDetails.jsp?_durl=1&ID=" + sid + "";
                    notifyUsers(user, mdb, 21, "Registered Requisition with ID:" + sid + " Description:" + Description, ref, "");
                    // This is recorded only after the insert has succeeded, so a failed attempt is
                    // never logged as a submission.
                    logSubmission(request, mdb, user);

                    logActivity(request, user, mdb, translate2(user, "Registered") + " " + translate2(user, "Requisition") + " " + translate2(user, "with") + " ID:" + sid + "");
                    user.setNotice("A Requisition with ID:" + sid + " Registered");

                } catch (SQLException ex) {
                    // SQL failures are logged with the database's last error and the servlet name.
                    // Any other exception becomes the user's error message instead.
                    logSqlError(mdb.getLastError(), ex, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }

                // This runs whether the insert succeeded or failed, after the notice or error has
                // been set on the user.
                appendReply(results, user, null);
                break;
            default:
                writeDataEntryForm(results, user, pagename, new String[]{"rpMode", "4"});
                //render
                renderDateDropdown(results, user, "DeadLine", "-1", "", translateLabel(user, "Request DeadLine"), true);

                // Medium (value 2) is preselected, Low is 1 and High is 3. The chosen number is
                // stored unchanged in the Priority column.
                writeFormGroupField(results, user, "Priority", "<select name=\"Priority\">"
                        + "    <option value=\"2\" selected=\" selected\">" + translateLabel(user, "Medium") + "</option>"
                        + "    <option value=\"1\" >" + translateLabel(user, "Low") + "</option>"
                        + "    <option value=\"3\" >" + translateLabel(user, "High") + "</option>"
                        + "    \n"
                        + "</select>");

                // The description is limited to 200 characters only in the browser, through
                // maxlength.
                renderTextArea(results, user, "Description"
                        , "", translateLabel(user, "Description")
                        , null, true, new String[]{"rows", "3", "maxlength", "200"});

                appendCurrencyPicker(results, user, pagename);
                appendToGcRate(results, user, pagename);

                // The quantity defaults to 1, with a minimum of 1 and whole steps. On change, the
                // browser sets Amount to UnitPrice times Qty; for example, Qty 3 with UnitPrice
                // 2.5 gives 7.5.
                renderLabeledInput(results, user, true, translateLabel(user, "Qty"), new String[]{"type", "number", "name", "Qty", "value", "1", "id", pagename + "Qty", "pattern", "[0-9]+", "min", "1", "step", "1"
                            , "onchange", "$$('" + pagename + "Amount').value=$$$('" + pagename + "UnitPrice')*this.value"
                        });

                // Leaving the unit price field repeats the same calculation from the other side,
                // so Amount stays current whichever field is edited last.
                writeDatalistFormGroup(results, user, "UnitPrice"
                        , "", user.getCurrencyHtmlEntity(), translateLabel(user, "Unit Price(Unit Cost)"), true, pagename, new String[]{"id", pagename + "UnitPrice", "onblur", "$$('" + pagename + "Amount').value=$$$('" + pagename + "Qty')*this.value"
                        });

                // Amount is read-only and computed only in the browser. The insert never reads it
                // and stores Qty and UnitPrice instead.
                writeDatalistFormGroup(results, user, "Amount"
                        , "", user.getCurrencyHtmlEntity(), translateLabel(user, "Amount"), true, pagename, new String[]{"id", pagename + "Amount", "readonly", "readonly"
                        });

                // The field is prefilled with the user's designation. The server-side fallback for
                // a blank value uses the full titled name instead.
                renderTextInput(results, user, "Requester", user.getDesignation(), translateLabel(user, "Requester/Beneficiary"));
                renderDeptSelect(results, user, user.getDeptId() + "", null);

                writeDefaultFormControls(results, user, pagename);
                break;
        }

        // Every branch ends here, passing the translated title, the results buffer and the mode.
        renderResponse(request, response, mdb, user, translateLabel(user, "Make A Requisition"), results, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_RequisitionWrite";
    }
}
