/*
 * Approves or cancels a batch of expense records in one submission. For modes 4 and 5 it reads a
 * comma-separated ID list, a comment and a Type value, and selects the matching expenses through
 * the shared expenses query, narrowed by the user's access rights. Inside one transaction it
 * updates each still-pending row, creates a journal entry for it and logs the activity. The
 * submission record and the commit follow the loop. SQL failures are logged with the last query,
 * and any other exception becomes the user's error message; every mode ends by rendering the
 * response.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpenseBatchUpdate", urlPatterns = {"/Fin_ExpenseBatchUpdate", "/Fin_ExpenseBatchUpdate.jsp"})
public class ExpenseBatchUpdateServlet extends BaseServlet {
    public ExpenseBatchUpdateServlet() {
    }

    @Override
    public void processRequest(HttpServletRequest request
            , HttpServletResponse response, MySqlDatabase database, UserContext userContext)
    {
        this.renderPage(request, response,userContext,database);
        
        this.hasModuleAccess(request,userContext,database,"200",true);
        
        String scriptName;
        StringBuilder htmlBody = new StringBuilder();
        scriptName = this.getScriptName(request);
        // Only modes 4 and 5 change data; every other value falls through to the plain render at
        // the end.
        int page_mode = getIntParam(request,"rpMode");

        switch (page_mode)
        {
            case 4:
            case 5:
                try
                {
                    this.checkResubmission(request,database,userContext);
                    // Doubled commas are collapsed and edge commas trimmed, so an input like
                    // ",5,,7," becomes "5,7" before it is handed to the query as the ID filter.
                    String IDs = trimChar(this.getHtmlEscapedParam(request,"ExpenditureIDS").replace(",,", ","), ',');
                    if (this.isBlank(IDs))
                    {
                        // Thrown inside the try, so it is caught below and shown to the user as an
                        // error rather than escaping the request.
                        throw new Exception("No Expense record was specified");
                    }
                    String comment = this.getHtmlEscapedParam(request,"Comment");
                    String type2Val = this.getHtmlEscapedParam(request,"Type");
                    String confirmationString = "";
                    // Only a Type of exactly "1" (case ignored) picks the "Approved" label; any
                    // other value, including empty, picks the other label, while the raw Type
                    // value itself is what gets written to the Approved column.
                    if (this.equalsIgnoreCaseNullable(type2Val, "1"))
                    {
                        confirmationString = "Approved";
                    }
                    else
                    {
                        confirmationString = "Cancled";
                    }
                    // These entries are the filters passed to the shared expenses query.
                    Map<String,String> params = new HashMap();
                    params.put("IDs", IDs);
                    // A user without access 244 is limited to their own expenses, and one without
                    // access 35 to their own location, so IDs outside that scope are not returned
                    // and are left untouched.
                    if(!userContext.hasAccessId(244))
                        params.put("UserID",userContext.getUserId()+"");
                    if (!userContext.hasAccessId(35))
                    {
                        params.put("LocationID", userContext.getLocationId() + "");
                    }
                    // The ExpenseEditLimit setting is passed to the query alongside the filters.
                    QueryResult rs=database.executeQuery("SELECT " + SqlQueries.expensesQuery(userContext.getSettingTextOrZero("ExpenseEditLimit"), params));

                    // The transaction starts after the select, so every update, journal and the
                    // submission log below are committed or lost together.
                    database.begin();
                    while (rs.next())
                    {
                        // Rows whose Approved value is not 0 are skipped, so IDs that were already
                        // approved or cancelled stay as they are.
                        if (rs.getInt("Approved") == 0)
                        {
                            database.executeUpdate("UPDATE `expensies` SET `Approved` = '" + escapeSqlLiteral(type2Val) + "' ,"
                                + "`DateApproved` = UTC_TIMESTAMP() ,"
                                + "`ApprovedBy` = '" + userContext.getUserId() + "',"
                                + "`Comment` = '" + escapeSqlLiteral(comment) + "' "
                                + " where `expensies`.`ID` ='" + rs.getString("ID") + "'  ");
                           // FundFrom 0 selects journal kind 1 and any other value kind 2; the
                           // amount is converted by ToGCRate, e.g. 50 at a rate of 2 is posted as
                           // 100.
                           AccountBasePage.createJournal(database, userContext, rs.getInt("ID"), rs.getInt("FundFrom") == 0?1:2
                                    , rs.getDouble("Amount") * rs.getDouble("ToGCRate"), rs.getString("DateTime"), this.translate2(userContext, "Expense") + " " + this.translate2(userContext, "with") + " ID:" + rs.getString("ID"));
                            this.logActivity(request,userContext,database, this.translate2(userContext, "Approved") + " " + this.translate2(userContext, "Expense") + " " + this.translate2(userContext, "with") + " ID:" + rs.getString("ID"));
                        }

                    }
                    rs.close();
                    this.logSubmission(request,database,userContext);
                    
                    // A failed commit raises the database's last error, which the catch blocks
                    // below report.
                    if (!database.commit())
                    {
                        this.throwError(database.getLastError());
                    }
                    userContext.setNotice(this.translateLabel(userContext, "Specified") + " " + this.translateLabel(userContext, "Expense") + " " + this.translateLabel(userContext, "updated") + " " + this.translateLabel(userContext, "to") + ": " + this.translateLabel(userContext, confirmationString));

                }
                catch (SQLException ex)
                {
                    // SQL failures are logged together with the last query run, for this servlet's
                    // name.
                    this.logSqlError(database.getLastQuery(),ex, userContext,this.getServletName());
                }
                catch (Exception e)
                {
                    userContext.setError(e.getMessage());
                }

                break;
            default:

                break;
        }

        this.renderResponse(request,response,database,userContext,this.translateLabel(userContext,""),htmlBody,page_mode);
    }

    // Doubles backslashes and single quotes so the value can sit inside a quoted literal, e.g.
    // O'Ki\ becomes O''Ki\\; a null value comes back as null.
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_ExpenseBatchUpdate";
    }
}
