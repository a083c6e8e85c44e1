import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_TodoPPone", urlPatterns = {"/User_TodoPPone", "/User_TodoPPone.jsp"})
public class TodoEditServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse resp, MySqlDatabase db,  UserContext uc) throws ServletException, IOException, SQLException {
        renderPage(request, resp, uc, db);
        hasModuleAccess(request, uc, db, "48", true);
        String _pn = getScriptName(request),
                regid = "";


        StringBuilder resps = new StringBuilder();

        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:

                break;
            case 4:
            case 5:

                try {
                    {
                        checkResubmission(request, db, uc);
                        String regNo = getSanitizedParam(request, "ID");
                        // The UPDATE below keys only on ID, so this select is what limits edits to
                        // the user's own open items.
                        QueryResult entryRset = db.executeQuery("SELECT * FROM `todo` where `ID`='" + regNo + "' and `UserID`='" + uc.getUserId() + "' and `DateDone` is null limit 1");

                        entryRset.next();
                        if (isNullObject(entryRset.getString("ID"))) {
                            // Closed before throwing; the message then becomes the user's error in
                            // the catch below.
                            entryRset.close();
                            throwException("Item Not Found or Has been marked as Done");
                        }




                        String todoD = getZonedDateTimeParam(request, uc, "startDate");
                        String toEndDate = getZonedDateTimeParam(request, uc, "stopDate");
                        String task = getHtmlEscapedParam(request, "Todo");

                        // DateDone and Comment are left unchanged, so the item stays open.
                        db.executeUpdate("UPDATE `todo` SET  "
                                + "`Date` = '" + todoD + "',"
                                + " `EndDate` = '" + toEndDate + "' ,"
                                + " `Todo`='" + task + "'"
                                + " WHERE `ID` ='" + regNo + "'  ;");
                        logSubmission(request, db, uc);

                        // The notice shows the new start time, not the old one.
                        uc.setNotice("Specified TODO for: " + formatDateAmPm(uc.timeZoneOffset, todoD) + "  Saved ");
                    }

                } catch (SQLException se) {
                    // SQL errors are logged with the last query; any other exception becomes the
                    // user's error, and the reply below is appended either way.
                    logSqlError(db.getLastQuery(), se, uc, getServletName());
                } catch (Exception e) {
                    uc.setError(e.getMessage());
                }
                appendReply(resps, uc, null);
                break;
            default:
                QueryResult rset = null;



                // The item is loaded only when an ID is supplied; a missing, finished or foreign
                // item sends the user to User_TodoViewDone.jsp with an error.
                if (isNotNullString(getParamString(request, "ID"))) {
                    String regNo = getSanitizedParam(request, "ID");
                    rset = db.executeQuery("SELECT * FROM `todo` where `ID`='" + regNo + "' and `UserID`='" + uc.getUserId() + "' and `DateDone` is null limit 1");
                    rset.next();
                    if (isNullObject(rset.getString("ID"))) {
                        uc.setError("Item Not Found or Has been marked as Done");
                        rset.close();
                        forwardPage(request, resp, "/User_TodoViewDone.jsp");
                        finishResponse(resp, resps);
                    }
                }

                {
                    // Hidden rpMode 5 routes the submission into the update branch.
                    writeDataEntryForm(resps, uc, _pn, new String[]{"rpMode", "5"});
                    renderReadonlyInput(resps, uc, "ID", rset.getString("ID"), "ID");
                    appendDateRangeFields(resps, uc, formatDateTimeSeconds(uc.timeZoneOffset, rset.getString("Date")), formatDateTimeSeconds(uc.timeZoneOffset, rset.getString("EndDate")));
                    // Prefilled with the current task text, with the same 200-character limit used
                    // when the task is created.
                    renderTextArea(resps, uc, "Todo", rset.getString("Todo"), translateLabel(uc, "Task"), null, true, new String[]{"maxlength", "200", "rows", "3"});
                    writeDefaultFormControls(resps, uc, _pn);


                    rset.close();

                }
        }



        renderResponse(request, resp, db, uc, translateLabel(uc, "Edit Specified TODO"), resps, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page User_TodoPPone";
    }

}
