/*
 * Shows a journal entry and lets the user cancel it, with the revertjournal parameter choosing
 * between the two steps. Without that parameter, it loads the `account_journal` row by ID, renders
 * its details and its debit and credit lines joined with `accounts`, then renders a form. The form
 * posts Reason, revertjournal=1 and the same ID back to this page. With the parameter, it runs
 * reverseJournalById and logSubmission inside a transaction started with db.begin, commits, then
 * logs the activity with the reason. Failures in either step are reported through userContext.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_Journal_Del", urlPatterns = {"/Account_Journal_Del", "/Account_Journal_Del.jsp"})
public class AccountJournalDeleteServlet extends AccountBasePage {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasAnyModuleAccess(request, userContext, db, "516", true);
        String scriptName = getScriptName(request);       
        String module = "";        
        StringBuilder reply = new StringBuilder();

        try {

            // One ID drives both branches: the form writes it back as a hidden field, so the
            // reversal acts on the entry that was displayed.
            int ID = getAbsIntParam(request, "ID");

            if (isNotBlank(getParamString(request, "revertjournal"))) {
                checkResubmission(request, db, userContext);
                // The transaction is opened before the reversal and the submission log, so both
                // are committed together at the commit call below.
                db.begin();

                String reason = getSanitizedParam(request, "Reason");

                // A false result from the reversal becomes an exception, so commit, the activity
                // log and the notice are not reached.
                if (!reverseJournalById(db, userContext, ID)) {
                    throw new Exception("Journal entry could not be reverted");
                }

                logSubmission(request, db, userContext);

                // When commit reports failure, throwError is called with the database's last
                // error. The activity log and the notice come only after this check.
                if (!db.commit()) {
                    throwError(db.getLastError());
                }
                logActivity(request, userContext, db, translate2(userContext, "Reverted/Canceled")
                        + " " + translate2(userContext, "Journal Entry ") + "with ID: " + ID + " " + reason);
                userContext.setNotice("Journal Entry Canceled/Reverted");

            } else {
                QueryResult rsJournal = db.executeQuery("select * from `account_journal` where `ID`=" + ID);                
                // When no row matches the ID, the user sees this message instead of the details.
                if (rsJournal.getRowCount() <= 0) {
                    throwException("Transaction Record not found or no longer reverseable");
                }
                rsJournal.next();
                appendString(reply, "<h3 class=\"underline\">" + translateLabel(userContext, "Transaction Details") + "</h3>"
                        + "<table class=\"table table-condensed table-striped\">"
                        + "     <tbody>"
                        + "<tr><td>" + translateLabel(userContext, "Transaction Date") + ": </td>"
                        + "<td>" + formatDateWithDefault(userContext.timeZoneOffset, rsJournal.getString("ValueDAte")) + "</td></tr>"
                        + "<tr><td>" + translateLabel(userContext, "Date/Time of entry") + ": </td>"
                        + "<td>" + formatDateAmPm(userContext.timeZoneOffset, rsJournal.getString("DateTimeEntry")) + "</td></tr>"
                        + "<tr><td>" + translateLabel(userContext, "Description") + ": </td>"
                        + "<td>" + rsJournal.getString("Description") + "</td></tr>"                            
                        + "</tbody>"
                        + "</table>"
                        + "<table class=\"table table-condensed table-striped\">"
                        + "<thead>"
                        + "<tr>"
                        + "<th st=\"0\">" + translateLabel(userContext, "Account") + "</th>"
                        + "<th st=\"2\">" + translateLabel(userContext, "Debit") + "</th>"
                        + "<th st=\"2\">" + translateLabel(userContext, "Credit") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "       <tbody>");

                // The inner join leaves out any entry whose AccountID has no matching `accounts`
                // row. Sorting by CType ascending lists all debits before the credits.
                QueryResult rsEntries = db.executeQuery("select `account_entries`.* ,`accounts`.`Code` ,`accounts`.`Name`  ,`accounts`.`AccountType`  "
                        + "FROM `account_entries`,`accounts` WHERE `account_entries`.`JournalID`=" + ID + " and `account_entries`.`AccountID`=`accounts`.`ID`"
                        + " order by `CType` asc");
                // CType: 0 = debit, 1 = credit
                while (rsEntries.next()) {
                    // Debit rows get the in40 class and all other rows get in60. The amount goes
                    // in the Debit column when CType is 0 and in the Credit column when it is 1,
                    // so any other CType leaves both cells empty.
                    appendString(reply, "<tr><td class='" + (rsEntries.getInt("CType") == 0 ? "in40" : "in60") + "'>" + rsEntries.getString("Code") + " - " + rsEntries.getString("Name") + "</td>"
                            + "<td>" + ((rsEntries.getInt("CType") == 0) ? formatDoubleWithPrefix(rsEntries.getDouble("Amount"), userContext.getCurrencyHtmlEntity()) : "") + "</td>"
                            + "<td>" + ((rsEntries.getInt("CType") == 1) ? formatDoubleWithPrefix(rsEntries.getDouble("Amount"), userContext.getCurrencyHtmlEntity()) : "") + "</td>"
                            + "</tr>");
                }
                rsEntries.close();
                appendString(reply, "</tbody></table>"
                        + "<form  method=\"post\"  action=\"Account_Journal_Del.jsp\" targetcontainer=\"1\" >");
                // Hidden tokens are written into a form that posts back to this page, where the
                // reversal branch begins with checkResubmission.
                writeHiddenTokens(reply, scriptName, userContext);
                // If the request already carried a Reason, its sanitized value refills the
                // textarea. The hidden revertjournal=1 sends the submission into the reversal
                // branch.
                appendString(reply, "<p>" + translateLabel(userContext, "Reason/Purpose for canceling") + ": "
                        + "<textarea    name=\"Reason\" required  rows=\"3\" cols=\"20\" >" + (isNotBlank(getParamString(request, "Reason")) ? getSanitizedParam(request, "Reason") : "") + "</textarea></p>"
                        + "<input  type=\"hidden\" name=\"revertjournal\" value=\"1\"/>"
                        + "<input  type=\"hidden\" name=\"ID\" value=\"" + ID + "\"/>"
                        + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel\"/>"
                        + "</form>");

            }
        } catch (SQLException ex) {
            // SQL failures from either branch go to logSqlError together with the last query text.
            logSqlError(db.getLastQuery(), ex, userContext, this.getServletName());

        } catch (Exception ex) {
            userContext.setError(ex.getMessage());            
        }
        // rpMode is fixed at 0 for both branches.
        renderResponse(request, response, db, userContext, translateLabel(userContext, module), reply, 0);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Account_Journal_Del";
    }

}
