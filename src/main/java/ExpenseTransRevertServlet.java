/*
 * Shows one expense record and lets the user revert it, which deletes the record and reverses its
 * journal. The ID parameter is required; with no ID the checked exception leaves processRequest
 * through @SneakyThrows, because it is thrown before any try block. Every mode uses the shared
 * expenses query, filtered by the ID and the Editable flag. Modes 1 to 3 render nothing extra.
 * Modes 4 and 5 perform the revert only when the revertjournal field is present. Any other mode
 * builds a details table and a Cancel form that posts back to this page with revertjournal set.
 * Logging and notification happen after the commit, and every path that does not throw ends with
 * renderResponse.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Fin_ExpenseTransRevert", urlPatterns = {"/Fin_ExpenseTransRevert", "/Fin_ExpenseTransRevert.jsp"})
public class ExpenseTransRevertServlet extends BaseServlet {
    public ExpenseTransRevertServlet() {
    }

    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request
            , HttpServletResponse response, MySqlDatabase database, UserContext userContext)
    {
        this.renderPage(request, response,userContext,database);
        
        this.hasModuleAccess(request,userContext,database,"203",true);
        
        String scriptName;
        scriptName = this.getScriptName(request);
        
        StringBuilder htmlBody = new StringBuilder();
        int page_mode = getIntParam(request,"rpMode");
        int record_id = getAbsIntParam(request,"ID");
        
        // Zero stands for a missing or unparsable ID; this throw is outside the try below, so it
        // is not turned into a user error message.
        if (record_id==0)
        {
            throw new Exception("No reference number provided");
        }
        // The same filter map serves both the revert lookup and the details view, so both see the
        // same row; Editable 1 is passed for both.
        Map<String,String> params = new HashMap();
        params.put("ID",record_id+"");
        params.put("Editable", "1");

        switch (page_mode)
        {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try
                {
                    QueryResult rs=database.executeQuery("SELECT " + SqlQueries.expensesQuery(userContext.getSettingTextOrZero("ExpenseEditLimit"), params));
                    // An empty result covers both an unknown ID and a record the query no longer
                    // returns under these filters.
                    if (database.rowCount(rs) <= 0)
                    {
                        this.throwException("Transaction Record not found or no longer reverseable");
                    }
                    rs.next();
                    // Only the user with ID 1 may revert a record from another location; everyone
                    // else must match the record's LocationID.
                    if (rs.getInt("LocationID") != userContext.getLocationId() && userContext.getUserId() != 1)
                    {
                        throw new Exception("The transaction did not occur in your "+userContext.getOfficeLocationLabel()+" and you dont have the global privilege to Revert/Cancle It");
                    }
                    // Without revertjournal, modes 4 and 5 only run the lookup and the location
                    // check, then fall through to render.
                    if (this.isNotBlank(this.getParamString(request,"revertjournal")))
                    {
                        // The resubmission check runs before the transaction starts, so a rejected
                        // submission changes nothing.
                        this.checkResubmission(request,database,userContext);
                        database.begin();
                        // The description is built from the row before the delete, so the log
                        // entry and notification below can still name the record's date, location,
                        // amount, user and notes.
                        String transName = this.translate2(userContext, "Expense") + " ID: " + record_id + " " + this.translate2(userContext, "Date") + ": " + rs.getString("DateTime") + " " + this.translate2(userContext, userContext.getOfficeLocationLabel()) + ": " + rs.getInt("LocationID") + " " + this.translate2(userContext, "Amount") + ": " + userContext.getCurrencyEntityById(rs.getInt("Currency")) + " " + rs.getDouble("Amount") + " " + this.translate2(userContext, userContext.getUserLabel()) + ": " + rs.getString("UserID") + " " + this.translate2(userContext, "Notes") + ": " + rs.getString("Comment");
                        database.executeUpdate("delete from `expensies` where `ID`=" + record_id);
                        // Uses the same FundFrom mapping as when the journal was created (0 gives
                        // 1, else 2), so that this record's journal kind is the one reversed.
                        AccountBasePage.reverseJournal(database, userContext, 0, record_id,  rs.getInt("FundFrom") == 0?1:2);                

                        this.logSubmission(request,database,userContext);
                        // Delete, journal reversal and submission log commit together; a failed
                        // commit raises the database's last error.
                        if (!database.commit())
                        {
                            this.throwError(database.getLastError());
                        }
                        // The activity log and the notification to group 20 run only after a
                        // successful commit, outside the transaction.
                        this.logActivity(request,userContext,database, this.translate2(userContext, "Reverted") + " " + this.translate2(userContext, "Transaction") + ": " + transName);
                        this.notifyUsers(userContext, database, 20, this.translate2(userContext, "Reverted") + " " + this.translate2(userContext, "Transaction") + ": " + transName);
                        userContext.setNotice("Reverted Transaction successfully");
                    }

                }
                catch (SQLException ex)
                {
                    // SQL failures are logged with the last query run; other exceptions, such as
                    // the not-found and location checks, become the user's error message.
                    this.logSqlError(database.getLastQuery(),ex, userContext,this.getServletName());
                }
                catch (Exception e)
                {
                    userContext.setError(e.getMessage());
                }

                break;
            default:
                            
                    // The details view reads only the first row returned for this ID.
                    QueryResult rs=database.executeQuery("SELECT " + SqlQueries.expensesQuery(userContext.getSettingTextOrZero("ExpenseEditLimit"), params));

                    rs.next();

                    
                    this.appendAlert(htmlBody,"<h3 class=\"underline\">"+this.translateLabel(userContext,"Expense Transaction Details")+"</h3>"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "       \t\n"
                        + "<tr>"
                        + "<td>"+this.translateLabel(userContext,"Expense ID")+": </td>"

                        + "<td><span >   " + rs.getString("ID") + "</span></td>"
                        + "</tr>    \n"
                        + "    \n"
                        + "<tr>"
                        + "<td>"+this.translateLabel(userContext,"Amount:  ")+"</td>"
                        + "<td><span >   " + userContext.getCurrencyEntityById(rs.getInt("Currency"))
                        + formatDouble(rs.getDouble("Amount"))+"</span></td>"
                        + "</tr>"
                        + "     \n"
                        + "    \n"
                        + "<tr>"
                        + "<td>"+this.translateLabel(userContext,"Date of Expense")+": </td>"
                        + "<td><span >   " + rs.getString("DateTime") + "</span></td>"
                        + "    </tr>    \n"
                        + "<tr>"
                        + "<td>"+this.translateLabel(userContext,"Date/Time Registered")+": </td>"
                        + "<td><span >   " + rs.getString("DateTimeRegistered")
                        + " " + rs.getString("DateTimeRegistered_") + "</span>"
                        + "</td>"
                        + "    </tr>     \n"
                        + "   \n"
                        + "     <tr>"
                        + "       <td>Location ID:\n"
                        + "       </td>"
                        + "       <td>"
                        + "<span >  " + rs.getString("OfficeLocation") + "</span>   \n"
                        + "       </td>"
                        + "     </tr>"
                        + "    <tr>"
                        + "<td>Category:\n"
                        + "</td><td><span >   " + rs.getString("Category") + "</span>"
                        + "<td>"
                        + "</td>"
                        + "</tr>     \n"
                        + "<tr>"
                        + "<td>SubCategory:\n"
                        + "</td>"
                        + "<td><span >   " + rs.getString("SubCategory") + "</span>"
                        + "</td>"
                        + "    </tr>"
                        + "    \t      \n"
                        + "<tr>"
                        + "<td>Registered By:\n"
                        + "</td>"
                        + "<td><span > \n" + userContext.getStaffTitleByIndex(rs.getInt("UserID")) + "</span> \n"
                        + "</td>"
                        + "    </tr>"
                        + "    \n"
                        + "<tr>"
                        + "<td>Purpose:\n"
                        + "</td>"
                        + "<td><span>   " + rs.getString("Purpose") + "</span>"
                        + "</td>"
                        + "    </tr>");

                    // The approval rows appear only when the ExpenseAutoApproved setting is 0.
                    if (userContext.getExpenseAutoApproved() == 0)
                    {
                        this.appendAlert(htmlBody,"<tr><td>" + this.translateLabel(userContext, "Approval Status") + ": </td> <td>");
                        // Approved is read as 1 for approved, -1 for canceled and any other value
                        // for pending.
                        if (rs.getInt("Approved") == 1)
                        {
                            this.appendAlert(htmlBody,"<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
                        }
                        else if (rs.getInt("Approved") == -1)
                        {
                            this.appendAlert(htmlBody,"<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
                        }
                        else
                        {
                            this.appendAlert(htmlBody,"<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
                        }
                        this.appendAlert(htmlBody,"\t\t</td> </tr>"
                            + "<tr><td>" + this.translateLabel(userContext, "ApprovedBy") + ": </td> <td>" + userContext.getStaffTitleByIndex(rs.getInt("ApprovedBy")) + "</td> </tr>"
                            + "<tr><td>");
                        // A pending record gets no date label, so that cell is left empty.
                        if (rs.getInt("Approved") == -1)
                        {
                            this.appendAlert(htmlBody,"Date Canceled:");
                        }
                        else if (rs.getInt("Approved") == 1)
                        {
                            this.appendAlert(htmlBody,"Date Approved:");
                        }
                        // DateApproved is passed through nullToEmpty, so a record never approved
                        // shows a blank cell rather than the word null.
                        this.appendAlert(htmlBody,"            </td> <td>" + this.nullToEmpty(rs.getString("DateApproved")) + "</td> </tr>"
                            + "<tr><td>" + this.translateLabel(userContext, "Comment") + ": </td><td>\n");
                        this.appendAlert(htmlBody,rs.getString("Comment"));
                        this.appendAlert(htmlBody,"\t</td> </tr>");
                    }
                     
                    this.appendAlert(htmlBody,"</table> \n");
                    rs.close();
                    
                    // The form is tagged with rpMode 4 and carries revertjournal and the ID, which
                    // the mode 4 branch above needs before it will revert.
                    this.appendAlert(htmlBody,"<form rpMode=\"4\" method=\"post\"  action=\"Fin_ExpenseTransRevert.jsp\" targetcontainer=\"1\" >");
                        this.writeHiddenTokens(htmlBody,scriptName,userContext);
                            this.appendAlert(htmlBody,"<input  type=\"hidden\" name=\"revertjournal\" value=\"1\"/>"
                        +"<input  type=\"hidden\" name=\"ID\" value=\""+record_id+"\"/>"
                            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel\"/>"
                            + "</form>");
                        
                    break;
            
        }

        this.renderResponse(request,response,database,userContext,this.translateLabel(userContext,"ModuleTitle"),htmlBody,page_mode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_ExpenseTransRevert";
    }
}
