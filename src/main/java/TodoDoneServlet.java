import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_TodoDone", urlPatterns = {"/User_TodoDone", "/User_TodoDone.jsp",})
public class TodoDoneServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse resp, MySqlDatabase db,  UserContext uc) throws ServletException, IOException, SQLException {
        renderPage(request, resp, uc, db);

        String _pn = getScriptName(request),
                regid = "";

        StringBuilder resps = new StringBuilder();


        // Values 1 to 3 do nothing; any value other than 1 to 5 falls to the default branch.
        int rpMode = getIntParam(request, "rpMode");
        QueryResult rset = null;

        switch (rpMode) {
            case 1:
            case 2:
            case 3:

                break;
            case 4:
            case 5:
                try {


                    {
                        // Runs before the item is read; logSubmission runs only after the update,
                        // so the two calls bracket the write.
                        checkResubmission(request, db, uc);
                        String regNo = getSanitizedParam(request, "ID");
                        // Confirms at submit time that the item still belongs to this user and is
                        // still open, because the UPDATE below filters on ID alone.
                        QueryResult entryRset = db.executeQuery("SELECT * FROM `todo` where `ID`='" + regNo + "' and `UserID`='" + uc.getUserId() + "' and `DateDone` is null limit 1");

                        // The return value of next() is not checked; the ID read on the following
                        // line decides whether the item is treated as found.
                        entryRset.next();
                        if (isNullObject(entryRset.getString("ID"))) {
                            // skip the update for a missing or already finished item
                            throw new Exception("Item Not Found or Has been marked as Done");
                        }
                        // "Date" and "Comment" are the inputs from the form the default branch
                        // renders; the time is read in the user's zone and the comment is
                        // HTML-escaped before it is stored.
                        String doneDate = getZonedDateTimeParam(request, uc, "Date");
                        String comment = getHtmlEscapedParam(request, "Comment");
                        db.executeUpdate("UPDATE `todo` SET `DateDone` = TimeStamp('" + doneDate + "'),"
                                + "`Comment` = '" + comment + "' "
                                + "WHERE `ID` ='" + regNo + "'  ;");
                        // Reached only if the update did not throw.
                        logSubmission(request, db, uc);

                        // Both the item's original start and the new done time are formatted with
                        // the same user time-zone offset.
                        uc.setNotice("A TODO for: " + formatDateAmPm(uc.timeZoneOffset, entryRset.getString("Date")) + "  Marked Done at :" + formatDateAmPm(uc.timeZoneOffset, doneDate));
                    }

                } catch (SQLException se) {
                    // SQL failures are logged together with the last query. Other exceptions, such
                    // as the not-found case above, become the user's error message.
                    logSqlError(db.getLastQuery(), se, uc, getServletName());

                } catch (Exception e) {
                    uc.setError(e.getMessage());
                }
                // Runs after the try in every case, so the notice or the error set above is what
                // gets shown.
                appendReply(resps, uc, null);
                break;
            default:
                // This is the cancel path; the list page's cancel link sends both ID and can=true.
                if (isNotNullString(getParamString(request, "ID")) && isNotNullString(getParamString(request, "can"))) {
                    String regNo = getSanitizedParam(request, "ID");

                    // The delete uses the same owner and open-item conditions as the lookups, so
                    // it removes at most one open item belonging to this user.
                    rset = db.executeQuery("delete FROM `todo` where `ID`='" + regNo + "' and `UserID`='" + uc.getUserId() + "' and `DateDone` is null limit 1");

                    uc.setNotice("The Specified TODO Has been canceled");
                    rset.close();
                    // After a cancel the user is sent to the list page, with the notice set above.
                    forwardPage(request, resp, "/User_TodoView.jsp");
                    finishResponse(resp, resps);

                }

                if (isNotNullString(getParamString(request, "ID"))) {
                    String regNo = getSanitizedParam(request, "ID");
                    rset = db.executeQuery("SELECT * FROM `todo` where `ID`='" + regNo + "' and `UserID`='" + uc.getUserId() + "' and `DateDone` is null limit 1");
                    rset.next();
                    // A missing, finished or foreign item sends the user to User_TodoViewDone.jsp
                    // with an error instead of showing the form.
                    if (isNullObject(rset.getString("ID"))) {
                        uc.setError("Item Not Found or Has been marked as Done");
                        rset.close();
                        forwardPage(request, resp, "/User_TodoViewDone.jsp");
                        finishResponse(resp, resps);
                    }
                }

                {
                    // Hidden rpMode 5 routes the submitted form into the update branch above.
                    writeDataEntryForm(resps, uc, _pn, new String[]{"rpMode", "5"});
                    appendString(resps, "<table class=\"table table-condensed table-striped\"><tbody>"
                            + "<tr><td>" + translateLabel(uc, "Start Date/Time") + "</td><td>" + formatDateAmPm(uc.timeZoneOffset, rset.getString("Date")) + "</td></tr>"
                            + "<tr><td>" + translateLabel(uc, "End Date/Time") + "</td><td>" + formatDateAmPm(uc.timeZoneOffset, rset.getString("EndDate")) + "</td></tr>"
                            + "<tr><td>" + translateLabel(uc, "Task") + "</td><td>" + rset.getString("Todo") + "</td></tr>"
                            + "</tbody>"
                            + "</table>");
                    appendString(resps, "<hr class=\"clear\" width=\"100%\" />");
                    // Read-only, so submitting returns the same ID that the update branch reads.
                    renderReadonlyInput(resps, uc, "ID", rset.getString("ID"), "ID");
                    appendDateTimeField(resps, uc, "Date/Time Done");
                    // Extra attributes are given as name/value pairs: maxlength 200 and 3 rows.
                    renderTextArea(resps, uc, "Comment", "", translateLabel(uc, "Comment"), null, true, new String[]{"maxlength", "200", "rows", "3"});
                    writeDefaultFormControls(resps, uc, _pn);


                    rset.close();

                }
        }

        // Every branch ends here, with its own rpMode passed on.
        renderResponse(request, resp, db, uc, translateLabel(uc, "Mark A TODO as Done/Comment"), resps, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page User_TodoDone";
    }
}
