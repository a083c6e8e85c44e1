import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_TodoNew", urlPatterns = {"/User_TodoNew", "/User_TodoNew.jsp",})
public class TodoNewServlet extends BaseServlet {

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


                        // Runs before any parameter is read or anything is inserted, so a failure
                        // it raises skips the insert and ends up as the user's error.
                        enforceEntryLimit2(db, uc, "`todo`", translateLabel(uc, "TODO"));
                        // Both times are read in the user's zone; the task is HTML-escaped before
                        // it is stored.
                        String todoD = getZonedDateTimeParam(request, uc, "startDate");
                        String toEndDate = getZonedDateTimeParam(request, uc, "stopDate");
                        String task = getHtmlEscapedParam(request, "Todo");
                        // ID, DateDone and Comment are given as NULL; a null DateDone is what the
                        // list, edit and done pages treat as an open item.
                        db.executeUpdate("INSERT INTO `todo` ("
                                + "`ID`,"
                                + "`UserID` ,"
                                + "`Date`,"
                                + "`EndDate` ,"
                                + "`Todo` ,"
                                + "`DateDone` ,"
                                + "`Comment`"
                                + ")"
                                + "VALUES (NULL,'" + uc.getUserId() + "', '" + todoD + "', '" + toEndDate + "', '" + task + "', NULL , NULL)");
                        // Reached only after the insert succeeds.
                        logSubmission(request, db, uc);
                        uc.setNotice("A TODO for: " + formatDateAmPm(uc.timeZoneOffset, todoD) + "  Registered");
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
                // Hidden rpMode 4 routes the submission into the insert branch.
                writeDataEntryForm(resps, uc, _pn, new String[]{"rpMode", "4"});
                // Called without initial values, unlike the edit page.
                appendDateRangeFields(resps, uc);
                renderTextArea(resps, uc, "Todo", "", translateLabel(uc, "Task"), null, true, new String[]{"maxlength", "200", "rows", "3"});
                writeDefaultFormControls(resps, uc, _pn);
                break;
        }



        renderResponse(request, resp, db, uc, translateLabel(uc, "Register TODO"), resps, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page User_TodoNew";
    }

}
