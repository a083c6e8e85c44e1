/*
 * Shows one expense record as an HTML table and, for users with approval rights, handles an
 * approve or cancel form that posts back to the same page. processRequest renders the page frame
 * and checks module access first. If save2 was posted, it reloads the expense, records the
 * approval status, writes a journal entry and commits these as one transaction. It then queries
 * the record again so the view reflects any change just made, builds the table in a StringBuilder,
 * and hands it to renderResponse. escapeSql prepares the posted Type and Comment text for the
 * hand-built UPDATE.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp form map to this servlet.
 */
@WebServlet(name = "Fin_ExpenseViewDetails", urlPatterns = {"/Fin_ExpenseViewDetails", "/Fin_ExpenseViewDetails.jsp"})

/**
 * Shows the details of the expense given by the ID parameter and lets
 * approvers approve or cancel it.
 *
 */
public class ExpenseViewDetailsServlet extends BaseServlet {

    // The post handling and the view share one request: the update branch runs only when save2 is
    // non-empty, and the view is rendered afterwards in every case from a fresh query.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uc) {

        renderPage(request, response, uc, db);
        hasModuleAccess(request, uc, db, "11", true);
        String puRoute = getScriptName(request);
        StringBuilder sb = new StringBuilder();

        // The rpMode value is not used while building the table; it is passed unchanged to
        // renderResponse at the end.
        int action = getIntParam(request, "rpMode");
        if (isNotNullString(getParamString(request, "save2"))) {
            try {
                if (false) {
                    throw new SQLException();
                }
                // load config
                loadConfiguration(request, db, uc);

                String ID = getHtmlEscapedParam(request, "ID");

                String Comment = getHtmlEscapedParam(request, "Comment");

                String Type = getHtmlEscapedParam(request, "Type");

                // The filter map always holds the ID. A user without access right 244 also gets
                // their own user ID added, and one without right 35 gets their location ID;
                // SqlQueries.expensesQuery receives these keys.
                Map idata = new HashMap();
                idata.put("ID", ID);

                if (!uc.hasAccessId(244)) {
                    idata.put("UserID", uc.getUserId() + "");
                }
                if (!uc.hasAccessId(35)) {
                    idata.put("LocationID", "" + uc.getLocationId());
                }

                // build queries parameters ends
                String sql = "SELECT " + SqlQueries.expensesQuery(uc.getSettingTextOrZero("ExpenseEditLimit"), idata);
                QueryResult rs = db.query(sql);
                rs.next();

                // Only holders of access right 200 act, and only while Approved is 0 (pending), so
                // posting the form again for an already approved or canceled expense changes
                // nothing.
                if (uc.hasAccessId(200) && rs.getInt("Approved") == 0) {

                    // The UPDATE, the journal entry and the submission log are all issued after
                    // begin and are committed together below.
                    db.begin();
                    // Type becomes the new Approved value, and the form offers 1 for approve and
                    // -1 for cancel. The WHERE clause takes the ID from the fetched row, not from
                    // the request.
                    sql = "UPDATE `expensies` SET `Approved` = '" + escapeSql(Type) + "' ,"
                            + "`DateApproved` = UTC_TIMESTAMP() ,"
                            + "`ApprovedBy` = '" + uc.getUserId() + "',"
                            + "`Comment` = '" + escapeSql(Comment) + "' "
                            + " where `expensies`.`ID` ='" + rs.getString("ID") + "'  ";
                    // In the journal call that follows, a FundFrom of 0 maps to 1 and any other
                    // value maps to 2. The amount is converted with ToGCRate, so an Amount of 50
                    // at rate 1.2 posts 60.
                    db.execute(sql);
                    // create journal entry

                    AccountBasePage.createJournal(db, uc, rs.getInt("ID"), rs.getInt("FundFrom") == 0 ? 1 : 2,
                            rs.getDouble("Amount") * rs.getDouble("ToGCRate"), rs.getString("DateTime"),
                            translate2(uc, "Expense") + " " + translate2(uc, "with") + " ID:" + ID);

                    logSubmission(request, db, uc);
                    // When commit returns false, the database's last error goes to throwError. The
                    // activity log and the notice come only after this check.
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }
                    logActivity(request, uc, db,
                            translate2(uc, "Approved") + " " + translate2(uc, "Expense") + " " + translate2(uc, "with") + " ID:" + ID);
                    String msg = "";
                    // A Type of "1" produces the approved wording; any other value, including -1,
                    // produces the cancel wording.
                    msg = (equalsIgnoreCaseNullable(Type, "1") ? "Approved" : "Cancled");
                    uc.setNotice("Expense with id:" + ID + " " + msg);
                }
                rs.close();
            } catch (SQLException se) {
                // SQL failures are logged with the last query, and other exceptions become the
                // user's error message. In either case the method goes on to render the view.
                logSqlError(db.getLastQuery(), se, uc, getServletName());
            } catch (Exception e) {
                uc.setError(e.getMessage());
            }

        }

        // For the view, the ID is read as a sanitized parameter, and the filter is rebuilt with
        // the same access rules as the update branch.
        String ID = getSanitizedParam(request, "ID");

        Map idata = new HashMap();
        idata.put("ID", ID);
        if (!uc.hasAccessId(244)) {
            idata.put("UserID", uc.getUserId() + "");
        }
        if (!uc.hasAccessId(35)) {
            idata.put("LocationID", "" + uc.getLocationId());
        }
        String sql = "SELECT " + SqlQueries.expensesQuery(uc.getSettingTextOrZero("ExpenseEditLimit"), idata);
        QueryResult rs = db.query(sql);
        rs.next();

        // A setting of 1 hides both the edit link and the approval section. The approval section
        // needs a value of exactly 0, so any other value also hides it.
        boolean noApproval = (uc.getExpenseAutoApproved() == 1);
        appendString(sb,
                "<table class=\"table table-condensed table-striped\" >       \t\n"
                + "<tr><td>" + translateLabel(uc, "Expense ID") + ": </td>"
                + "<td><span >   " + rs.getString("ID") + "</span>"
        );

        // The edit link appears only when the row is flagged Editable, the viewer registered the
        // expense, approval is not automatic, and the expense is still pending.
        if (rs.getInt("Editable") == 1
                && rs.getInt("UserID") == uc.getUserId() && !noApproval && rs.getInt("Approved") == 0) {
            appendString(sb, "<a href=\"Fin_ExpensesEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\">    Edit Expense data</a>");
        }
        // Amount is shown with its currency and two decimals. FundFrom 0 shows CASH and any other
        // value shows BANK. The expense date falls back to the registered time through
        // formatDateWithFallback.
        appendString(sb,
                "</td></tr>    \n"
                + "    \n"
                + "<tr><td>" + translateLabel(uc, "Amount:  ") + "</td>"
                + "<td><span >   " + uc.getCurrencyEntityById(rs.getInt("Currency")) + " " + formatNumber(rs.getDouble("Amount"), 2) + "</span></td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + translateLabel(uc, "Source of fund") + ": </td>"
                + "<td><span >" + (rs.getInt("FundFrom") == 0 ? "CASH" : "BANK") + "</span></td>"
                + "    </tr>    \n"
                + "    \n"
                + "<tr>"
                + "<td>" + translateLabel(uc, "Date of Expense") + ": </td>"
                + "<td><span >   " + formatDateWithFallback(uc.timeZoneOffset, rs.getString("DateTime"), rs.getString("DateTimeRegistered_")) + "</span></td>"
                + "    </tr>    \n"
                + "<tr>"
                + "<td>" + translateLabel(uc, "Date/Time Registered") + ": </td>"
                + "<td><span >   " + formatDateAmPm(uc.timeZoneOffset, rs.getString("DateTimeRegistered") + " " + rs.getString("DateTimeRegistered_")) + "</span>"
                + "</td>"
                + "    </tr>     \n"
                + "   \n"
                + "     <tr>"
                + "       <td>" + "Location ID" + ":\n"
                + "       </td>"
                + "       <td>"
                + "<span >  " + (rs.getString("OfficeLocation")) + "</span>   \n"
                + "       </td>"
                + "     </tr>"
                + "    <tr>"
                + "<td>" + "Category" + ":\n"
                + "</td>"
                + "<td><span >   " + (rs.getString("Category")) + "</span>"
                + "</td>"
                + "</tr>     \n"
                + "<tr>"
                + "<td>" + "SubCategory" + ":\n"
                + "</td>"
                + "<td><span >   " + (rs.getString("SubCategory")) + "</span>"
                + "</td>"
                + "    </tr>"
                + "    \t      \n"
                + "<tr>"
                + "<td>" + "Registered By" + ":\n"
                + "</td>"
                + "<td><span > \n"
        );

        // The registering user is shown as the numeric ID, two colons, then the staff title looked
        // up by that ID.
        appendString(sb, (rs.getString("UserID") + "::" + uc.getStaffTitleByIndex(rs.getInt("UserID"))));

        appendString(sb,
                "</span> \n</td>    </tr>"
                + "<tr>"
                + "<td>" + "Beneficiary" + ":\n"
                + "</td>"
                + "<td><span>   "
                + (rs.getString("Beneficiary"))
                + "</span>"
                + "</td>"
                + "    </tr>"
                + "<tr>" + "<td>" + "Purpose" + ":\n"
                + "</td>"
                + "<td><span>   "
                + (rs.getString("Purpose")) + "</span>"
                + "</td>"
                + "    </tr>"
        );

        // Approved 1 shows the green check, -1 the red cancel icon, and any other value the
        // pending icon.
        if (uc.getExpenseAutoApproved() == 0) {
            appendString(sb, "<tr><td>" + translateLabel(uc, "Approval Status") + ": </td> <td>");

            if (rs.getInt("Approved") == 1) {
                appendString(sb, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
            } else if (rs.getInt("Approved") == -1) {
                appendString(sb, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
            } else {
                appendString(sb, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
            }

            appendString(sb, "\t\t</td> </tr><tr><td>" + translateLabel(uc, "ApprovedBy") + ": </td> <td>");
            // The approver is shown only when ApprovedBy is positive, so a pending expense leaves
            // this cell empty.
            if (rs.getInt("ApprovedBy") > 0) {
                appendString(sb, rs.getString("ApprovedBy") + "::" + uc.getStaffTitleByIndex(rs.getInt("ApprovedBy")));
            }

            // The date label stays blank while the expense is pending, and a null DateApproved
            // prints as an empty string.
            appendString(sb, "</td> </tr><tr><td>");
            if (rs.getInt("Approved") == -1) {
                appendString(sb, "Date Canceled:");
            } else if (rs.getInt("Approved") == 1) {
                appendString(sb, "Date Approved:");
            }
            appendString(sb, "            </td> <td>" + nullToEmpty(rs.getString("DateApproved")) + "</td> </tr>"
                    + "<tr><td>" + translateLabel(uc, "Comment") + ": </td><td>\n");
            // The form is offered under the same condition the post branch checks. Its hidden
            // save2 field set to 1 routes the submission into that branch.
            if (uc.hasAccessId(200) && rs.getInt("Approved") == 0) {
                appendString(sb, "\t<form    method=\"post\" targetcontainer=\"1\" >");
                writeHiddenTokens(sb, puRoute, uc);

                appendString(sb,
                        "  \t<input name=\"ID\" type=\"hidden\" value=\"" + rs.getString("ID") + "\" />"
                        + "<input name=\"save2\" type=\"hidden\" value=\"1\" />    \n"
                        + "<label>Approve/Cancel\n"
                        + "<select name=\"Type\" class=\"form-control\">"
                        + "<option value=\"1\">" + translateLabel(uc, "Approve") + "</option>"
                        + "<option value=\"-1\">" + translateLabel(uc, "Cancel") + "</option>"
                        + "</select></label>");

                // The approver comment is a three-row text area capped at 150 characters.
                renderTextArea(sb, uc, "Comment", "", translateLabel(uc, "Write your Comment"),
                        null, true,
                        new String[]{"rows", "3", "maxlength", "150"});

                appendString(sb, "<p> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Submit\" /></p></form>\t\t   \n");
            } else {
                // Without approval rights, or once the expense is decided, the stored comment is
                // printed instead of the form.
                appendString(sb, (rs.getString("Comment")));
            }
            appendString(sb, "\t</td> </tr>");
        } // approval

        appendString(sb, "</table> \n");
        rs.close();
        renderResponse(request, response, db, uc,
                translateLabel(uc, "View Selected Expense Details"), sb, action);
    }

    // escapes a value for use inside a single-quoted SQL literal
    protected String escapeSql(String value) {
        // A null value is returned as null. Backslashes are doubled before quotes are escaped, so
        // the backslash added in front of a quote is not doubled again. For example, it's becomes
        // it\'s and C:\x becomes C:\\x.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String getServletInfo() {
        // The returned text matches the servlet name given in the annotation.
        return "Servlet/Page " + "Fin_ExpenseViewDetails";
    }
}
