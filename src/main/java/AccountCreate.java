/*
 * Registers a new general account. The default mode writes a form that posts rpMode 4, with an
 * account type select filled from accounttypes and required Code and Name inputs. rpMode 4 or 5
 * checks resubmission, validates the input, inserts the row into accounts, then logs the
 * submission and activity and sets a notice carrying the new ID. rpMode 1 and 2 add nothing, and
 * every path ends in renderResponse.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_Create", urlPatterns = {"/Account_Create", "/Account_Create.jsp"})
public class AccountCreate extends AccountBasePage {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
        renderPage(request, response, ctx, db);
        hasModuleAccess(request, ctx, db, "509", true);
        String scriptName = getScriptName(request);
        StringBuilder builder = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
                break;
            case 4:
            case 5://complete create
                try {
                    // Runs before validation and the insert, so an exception from it goes to the
                    // catches below and no row is stored.
                    checkResubmission(request, db, ctx);
                    String code = getHtmlEscapedParam(request, "Code");
                    String name = getHtmlEscapedParam(request, "Name");
                    String accountType = getHtmlEscapedParam(request, "AccountType");
                    // Code and Name must be non-blank, while AccountType is bound as received. A
                    // failure throws a plain Exception, whose message the generic catch stores as
                    // ctx's error.
                    if (isBlank(code)) {
                        throw new Exception(translateLabel(ctx, "Code") + " " + translateLabel(ctx, "not provided"));
                    }
                    if (isBlank(name)) {
                        throw new Exception(translateLabel(ctx, "Name") + " " + translateLabel(ctx, "not provided"));
                    }

                    int newId;
                    // ID is set to NULL so the database assigns it, and RETURN_GENERATED_KEYS asks
                    // the driver to return that value.
                    try (PreparedStatement ps = db.getConnection().prepareStatement(new StringBuilder()
                            .append("INSERT INTO `accounts` set `ID` = NULL")
                            .append(",`Code` =?")
                            .append(",`Name` =?")
                            .append(",`AccountType` =?")
                            .toString(), Statement.RETURN_GENERATED_KEYS)) {
                        ps.setString(1, code);
                        ps.setString(2, name);
                        ps.setString(3, accountType);
                        ps.executeUpdate();
                        try (ResultSet keys = ps.getGeneratedKeys()) {
                            // Falls back to db.getLastInsertId() when the driver returns no
                            // generated key.
                            newId = keys.next() ? keys.getInt(1) : db.getLastInsertId();
                        }
                    }
                    // Reached only when the insert did not throw, so the submission and activity
                    // entries are written only for stored accounts.
                    logSubmission(request, db, ctx);
                    logActivity(request, ctx, db, translate2(ctx, "Registered") + " " + translate2(ctx, "General Account")
                            + " " + translate2(ctx, "with") + " ID:" + newId);
                    ctx.setNotice(translateLabel(ctx, "General account") + " " + translateLabel(ctx, "with") + " ID: "
                            + newId + " " + translateLabel(ctx, "registered"));

                } catch (SQLException e) {
                    // SQL errors go to logSqlError with db.getLastQuery(). This catch has to stay
                    // before the Exception catch, because Java rejects a subclass catch placed
                    // after its superclass.
                    logSqlError(db.getLastQuery(), e, ctx, getServletName());
                } catch (Exception e) {
                    ctx.setError(e.getMessage());
                }
                // Runs after success and failure alike, so the reply reflects whichever notice or
                // error ctx now holds.
                appendReply(builder, ctx, null);
                break;
            default:

                writeDataEntryForm(builder, ctx, scriptName, "rpMode", "4");
                writeFormGroupStart(builder, ctx, translateLabel(ctx, "Account Type"));
                appendString(builder, "<select class=\"form-control\" required name=\"AccountType\" >");
                // Option values are TypeID and labels are TypeName, so the posted AccountType is a
                // TypeID. Rows come ordered by BaseType.
                QueryResult accountTypes = db.executeQuery("SELECT * FROM `accounttypes` order by `BaseType` asc");
                while (accountTypes.next()) {
                    appendString(builder, "<option value=\"" + accountTypes.getString("TypeID") + "\">"
                            + accountTypes.getString("TypeName") + "</option>");
                }
                accountTypes.close();
                appendString(builder, "</select>");
                writeFormGroupEnd(builder, ctx);

                renderRequiredTextInput(builder, ctx, "Code", "", translateLabel(ctx, "Code"));
                renderRequiredTextInput(builder, ctx, "Name", "", translateLabel(ctx, "Name"));
                writeDefaultFormControls(builder, ctx, scriptName);
        }
        renderResponse(request, response, db, ctx, translateLabel(ctx, "Create") + " " + translateLabel(ctx, "General Account"), builder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Account_Create";
    }
}
