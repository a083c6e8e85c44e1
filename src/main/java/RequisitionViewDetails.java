/*
 * Serves a page that shows one requisition record and lets users holding certain access codes
 * decide a pending requisition or add further comments to it. Each request first runs at most the
 * actions selected by the save2 (approve or cancel) and save3 (add comment) parameters. Each
 * action rereads the record under a location filter, writes through parameterized statements,
 * queues a notification for the record's writer and logs the activity. The record is then read
 * again under access-based filters and rendered as an HTML table whose forms post back here with
 * save2 or save3 set, so the page shows the change just written.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
  name = "Fin_RequisitionViewDetails",
  urlPatterns = {"/Fin_RequisitionViewDetails", "/Fin_RequisitionViewDetails.jsp"})
public class RequisitionViewDetails extends BaseServlet {

  @Override
  public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {

    renderPage(request, response, user, db);
    hasAnyModuleAccess(request, user, db, "64,56,57,58", true);

    QueryResult rsFC;

    String PageURL = getScriptName(request);
    StringBuilder page = new StringBuilder();
    // Read once here and passed through unchanged to renderResponse at the end.
    int rpMode = getIntParam(request, "rpMode");
    if (isNotNullString(getParamString(request, "save2"))) {
      try {
        setupRequestDefaults(request, db, user);
        String ID = this.getHtmlEscapedParam(request, "ID");
        String comment = this.getHtmlEscapedParam(request, "Comment");
        String type = this.getHtmlEscapedParam(request, "Type");

        // The action lookup filters by ID, and users lacking both 57 and 64 are also limited to
        // their own location, so they cannot act on another location's record.
        Map<String, String> where = new HashMap<>();
        where.put("ID", ID);
        if (!user.hasAnyAccess("57,64")) {
          where.put("LocationID", user.getLocationId() + "");
        }
        rsFC = db.executeQuery("SELECT " + SqlQueries.buildRequisitionSelect(where));
        // Only the first row is used, since the ID filter is meant to match one record.
        rsFC.next();
        if (user.hasAnyAccess("57,58")) {
          // Only status 0 counts as pending, so a form resubmitted after the record was approved
          // (1) or cancelled (-1) changes nothing. The update sets Status to the raw Type string,
          // stamps the approval time in UTC and records the acting user.
          if (rsFC.getInt("Status") == 0) {
            // was pending
            executeUpdateWithParams(db, "UPDATE `requisition` SET `Status` = ? ,"
                    + "`DateApproved` = UTC_TIMESTAMP() ,"
                    + "`ApprovedBy` = ?,"
                    + "`Comment` = ? "
                    + " where `requisition`.`ID` = ?  ",
                    type, user.getUserId() + "", comment, rsFC.getString("ID"));
            // Any Type other than "1", including the form's "-1", is worded as cancelled in the
            // notification, the activity log and the notice.
            String p;
            if (equalsIgnoreCaseNullable(type, "1")) {
              p = "Approved";
            } else {
              p = "Cancled";
            }

            // The message goes to the record's writer (its UserID column) and carries the
            // HTML-escaped comment.
            executeUpdateWithParams(db, "insert into `notificationqueue`(`UserID`,`Message`)  VALUES (?,?)",
                    rsFC.getString("UserID"),
                    "Requisition with ID:"
                    + ID + " has been "
                    + p + ". Comment: " + comment);

            logSubmission(request, db, user);
            // Each word goes through translate2 separately, so the log line reads, for example,
            // "Approved Requisition with ID:12" in the user's language.
            logActivity(request, user, db, "" + translate2(user, p) + ""
                    + " " + translate2(user, "Requisition") + ""
                    + " " + translate2(user, "with") + " ID:" + ID);
            user.setNotice("Requisition with id:" + ID + " " + p);
          }// not yet approve
        }

        rsFC.close();
      } catch (SQLException e) {
        // SQL failures are logged with the last executed query. Any other exception only sets the
        // user's error message, so the page is still rendered below.
        this.logSqlError(db.getLastQuery(), e, user, getServletName());
      } catch (Exception e) {
        user.setError(e.getMessage());
      }

    }// saved2 Process

    /// RecCommentAdd
    if (isNotNullString(getParamString(request, "save3"))) {
      // Unlike the save2 branch, this one has no status check, so further comments can be added to
      // approved or cancelled requisitions too.
      try {
        setupRequestDefaults(request, db, user);
        String ID = this.getHtmlEscapedParam(request, "ID");
        String comment = this.getHtmlEscapedParam(request, "Comment");

        Map<String, String> where = new HashMap<>();
        where.put("ID", ID);
        if (!user.hasAnyAccess("57,64")) {
          where.put("LocationID", user.getLocationId() + "");
        }
        rsFC = db.executeQuery("SELECT " + SqlQueries.buildRequisitionSelect(where));
        rsFC.next();
        if (user.hasAnyAccess("57,58")) {

          // The update's IF turns a NULL CommentFurther into an empty string before appending,
          // because MySQL's CONCAT with NULL yields NULL and would discard the new entry. Each
          // entry starts with "<br/> On <time> <label>ID: <id> Added:", so entries stack as
          // separate lines.
          executeUpdateWithParams(db, "UPDATE `requisition` SET "
                  + " `CommentFurther` "
                  + "=concat(if(`CommentFurther` is Null ,'',`CommentFurther`),?)"
                  + " where `requisition`.`ID` = ?  ",
                  "<br/> On "
                  + formatDateTimeWithZone(user.timeZoneOffset)
                  + " " + user.getUserLabel() + "ID: "
                  + user.getUserId() + " Added: " + comment,
                  rsFC.getString("ID"));
          // The writer is notified of the added comment the same way approvals are.
          executeUpdateWithParams(db, "insert into `notificationqueue`(`UserID`,`Message`)  VALUES (?,?)",
                  rsFC.getString("UserID"),
                  "Further comments added to requisition with ID"
                  + ID + ". Comment:" + comment);

          logSubmission(request, db, user);
          logActivity(request, user, db, "" + translate2(user, "Added") + ""
                  + " " + translate2(user, "further") + ""
                  + " " + translate2(user, "coments")
                  + " " + translate2(user, "to")
                  + " " + translate2(user, "requisition")
                  + " " + translate2(user, "with")
                  + " ID:" + ID);
          user.setNotice("Further comments added to requisition with id:" + ID);

        }

        rsFC.close();
      } catch (SQLException e) {
        this.logSqlError(db.getLastQuery(), e, user, getServletName());
      } catch (Exception e) {
        user.setError(e.getMessage());
      }

    }// saved3 Process

    /// endRecCommentAdd
    String ID = getHtmlEscapedParam(request, "ID");

    // The display lookup narrows by access. Users without 64, 57 or 58 see only records they
    // wrote, and users without 64 or 57 see only their location. For example, a user holding only
    // 58 sees any writer's record, but only within their own location.
    Map<String, String> where = new HashMap<>();
    where.put("ID", ID);
    if (!user.hasAnyAccess("64,57,58")) {
      where.put("UserID", user.getUserId() + "");
    }
    if (!user.hasAnyAccess("64,57")) {
      where.put("LocationID", user.getLocationId() + "");
    }
    QueryResult rsC = db.executeQuery("SELECT " + SqlQueries.buildRequisitionSelect(where));

    rsC.next();
    // The table is built only when the row carries a non-empty ID. Otherwise the page body stays
    // empty.
    if (isNotNullString(rsC.getString("ID"))) {
      appendString(page, "<table class=\"table table-condensed table-striped\">     <tr><td>" + translateLabel(user, "Requisition ID") + ": </td>"
              + "<td>" + rsC.getString("ID") + "</td>"
              + "     </tr>"
              + "<tr>"
              + "<td>" + translateLabel(user, "Status") + "</td>"
              + "<td>\n");

      // Status 1 shows as approved and -1 as cancelled. Every other value, including 0, shows as
      // pending.
      if (rsC.getInt("Status") == 1) {
        appendString(page, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
      } else if (rsC.getInt("Status") == -1) {
        appendString(page, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
      } else {
        appendString(page, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
      }
      appendString(page, "\t </td>     </tr><tr><td>" + translateLabel(user, "Priority") + "</td>"
              + "<td>");
      // Priority 1 maps to Low and 2 to Medium. Any other value, such as 0 or 3, prints High.
      if (rsC.getInt("Priority") == 1) {
        appendString(page, "Low");
      } else if (rsC.getInt("Priority") == 2) {
        appendString(page, "Medium");
      } else {
        appendString(page, "High");
      }

      appendString(page, "</td>     </tr>     <tr><td>" + translateLabel(user, "Requester") + ": </td>"
              + "<td>" + rsC.getString("Requester") + "</td>"
              + "     </tr>"
              + "     <tr>"
              + "<td>" + user.getDepartmentLabel() + ":</td>"
              + "<td>" + rsC.getString("Depts") + "</td>"
              + "     </tr>"
              + "<tr><td>" + translateLabel(user, "Written By") + "</td><td>");

      // The writer is printed as "id::title", with the title looked up by the numeric UserID.
      appendString(page, rsC.getString("UserID") + "::" + user.getStaffTitleByIndex(rsC.getInt("UserID")));
      // Amount is computed here rather than read: UnitPrice times Qty, formatted to two decimals,
      // so 12.5 × 3 gives 37.50. Both price cells are prefixed by the record's currency entity.
      appendString(page, "</td>     </tr>     \n" + "<tr><td>" + translateLabel(user, "DateTime Registered") + "</td>"
              + "<td>" + rsC.getString("DateTime") + " " + rsC.getString("DateTime_") + "</td>"
              + "     </tr>"
              + "<tr><td>" + translateLabel(user, "DeadLine") + "</td>"
              + "<td>" + rsC.getString("DeadLine") + "</td>"
              + "     </tr>"
              + "<tr>"
              + "<td>" + translateLabel(user, "Description") + "</td>"
              + "<td>" + rsC.getString("Description") + "</td>"
              + "     </tr>"
              + "<tr>"
              + "<td>" + translateLabel(user, "Qty") + "</td>"
              + "<td>" + rsC.getString("Qty") + "</td>"
              + "     </tr>"
              + "<tr>"
              + "<td>" + translateLabel(user, "UnitPrice") + "</td>"
              + "<td>" + user.getCurrencyEntityById(rsC.getInt("Currency")) + rsC.getString("UnitPrice") + "</td>"
              + "     </tr>"
              + "<tr>"
              + "<td>" + translateLabel(user, "Amount") + "</td>"
              + "<td>" + user.getCurrencyEntityById(rsC.getInt("Currency"))
              + formatNumber((rsC.getDouble("UnitPrice") * rsC.getInt("Qty")), 2) + " \t\t\t\t </td>"
              + "     </tr>"
              + "<tr>"
              + "<td>");

      // A pending row gets no label, but the DateApproved cell below is still printed.
      if (rsC.getInt("Status") == -1) { // Canceled
        appendString(page, "Date Canceled:");
      } else if (rsC.getInt("Status") == 1) { // Approved
        appendString(page, "Date Approved:");
      }
      appendString(page, "       </td><td>"
              + rsC.getString("DateApproved") + ""
              + "</td>"
              + "     </tr>"
              + "<tr>"
              + "<td>");

      if (rsC.getInt("Status") == -1) { // Canceled
        appendString(page, "Canceled By:");
      } else if (rsC.getInt("Status") == 1) { // Approved
        appendString(page, "Approved By:");
      }

      appendString(page, "</td><td>");
      // The approver cell is filled only when ApprovedBy is non-blank, which is not the case for
      // undecided rows.
      if (isNotBlank(rsC.getString("ApprovedBy"))) {
        appendString(page, rsC.getString("ApprovedBy") + "::" + user.getStaffTitleByIndex(rsC.getInt("ApprovedBy")));
      }
      appendString(page, "</td>     </tr><tr><td>" + translateLabel(user, "Comment") + "</td>"
              + "<td>\n");

      // These are the same access codes and pending check the save2 branch uses, so the decision
      // form appears only when submitting it would take effect. Otherwise the stored Comment is
      // shown.
      if (user.hasAnyAccess("57,58")
              && rsC.getInt("Status") == 0) {
        appendString(page, "\t<form    method=\"post\" targetcontainer=\"1\" >   "
                + "\t<input name=\"ID\" type=\"hidden\" value=\"" + rsC.getString("ID") + "\" />"
                + "       <input name=\"save2\" type=\"hidden\" value=\"1\" />");
        writeHiddenTokens(page, PageURL, user);

        // The option values 1 and -1 become the Status column values that the display at 153
        // reads.
        writeFormGroupField(page, user, "Approve/Cancel",
                "<select name=\"Type\" class=\"form-control\">"
                + "<option value=\"1\">" + translateLabel(user, "Approve") + "</option>"
                + "<option value=\"-1\">" + translateLabel(user, "Cancel") + "</option>"
                + "</select>");
        
        // maxlength limits the comment to 150 characters in the browser only. The server-side
        // branches do not check its length.
        renderTextArea(page, user, "Comment", "", translateLabel(user, "Write your Comment"), null,true, "rows", "3", "maxlength", "150");
        
        appendString(page, "<p class='pull-right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Submit\" /></p>"
                + "</form>\t\t   \n");
      } else {
        appendString(page, rsC.getString("Comment"));
      }
      appendString(page, "</td>"
              + "     </tr>"
              + "<tr><td>" + translateLabel(user, "Further Comments") + "</td>"
              + "<td>\n");
      appendString(page, rsC.getString("CommentFurther"));
      // The further-comment form is offered in every status, matching the save3 branch, which does
      // not check status either.
      if (user.hasAnyAccess("57,58")) {
        appendString(page, "\t<hr/><form    method=\"post\" targetcontainer=\"1\" >   "
                + "\t<input name=\"ID\" type=\"hidden\" value=\"" + rsC.getString("ID") + "\" />"
                + "       <input name=\"save3\" type=\"hidden\" value=\"1\" />");
        writeHiddenTokens(page, PageURL, user);

        renderTextArea(page, user, "Comment", "", translateLabel(user, "Write your Comment"), null,true, "rows", "3", "maxlength", "150");
        
        appendString(page, "<p class='pull-right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Submit\" /></p>"
                + "   \n</form>   \n\t\t   \n");
      }

      appendString(page, "</td>     </tr></table>");
    }
    rsC.close();
    // The title, the built body and rpMode are handed to the shared renderer, which writes the
    // response.
    renderResponse(request, response, db, user,
            translateLabel(user, "View Requisitions Details"),
            page, rpMode);

  }

  // Binds each argument as a string at positions 1, 2 and so on, in the order the placeholders
  // appear in sql. Numeric columns such as Status and ID receive string values and rely on the
  // database to convert them. try-with-resources closes the statement even when executeUpdate
  // throws, and the SQLException then reaches the caller's catch, which logs it.
  private void executeUpdateWithParams(MySqlDatabase db, String sql, String... params) throws SQLException {
    try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        ps.setString(i + 1, params[i]);
      }
      ps.executeUpdate();
    }
  }

  @Override
  public String getServletInfo() {
    return "Servlet/Page Fin_RequisitionViewDetails";
  }
}
