/*
 * Serves the page that edits one warehouse. Without a recognized rpMode, it loads the row by ID
 * and shows a form prefilled with its values, and that form posts back with rpMode 5. On rpMode 4
 * or 5 it builds and runs an UPDATE from the posted fields. Both the load and the update add a
 * location condition for users without access ID 98, so these users only reach warehouses at their
 * own context location. Errors end up in the context rather than as thrown exceptions.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Whou_Edit", urlPatterns = {"/Whou_Edit", "/Whou_Edit.jsp"})
public class WarehouseEditServlet extends BaseServlet {

    /**
     * Processes requests for warehouse editing.
     *
     * @param request  HTTP servlet request
     * @param response HTTP servlet response
     * @param db       database connection
     * @param ctx      user context
     */
    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response,
            MySqlDatabase db,
            UserContext ctx) {
        renderPage(request, response, ctx, db);
        hasAnyModuleAccess(request, ctx, db, "98,99", true);

        String scriptName = getScriptName(request);
        StringBuilder output = new StringBuilder();

        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            default: {
                // The row is chosen by the ID parameter, as sent by the view page's edit link. A
                // blank ID falls back to SUID.
                String suid = getSanitizedParam(request, "ID");

                if (isBlank(suid)) {
                    suid = getHtmlEscapedParam(request, "SUID");
                }
                String query = "";
                // Users without access ID 98 get an extra location condition, so a warehouse at
                // another location returns no row.
                if (ctx.hasAccessId(98)) {
                    query = "SELECT * FROM `warehouses` where `ID`='" + suid + "'";
                } else {
                    query = "SELECT * FROM `warehouses` where `ID`='" + suid + "' and `LocationID`=" + ctx.getLocationId();
                }

                QueryResult rs = db.executeQuery(query);
                // The result of next() is not used. A missing row is detected by the blank ID
                // check that follows.
                rs.next();

                // Handle case warehouse not found/accessible
                if (isBlank(rs.getString("ID"))) {
                    ctx.setError("" + ctx.getWareHouseLabel() + " not found, or you cannot edit this " + ctx.getWareHouseLabel() + "");
                    appendMessages(output, ctx);
                    rs.close();
                    finishResponse(response, output);
                }

                // rpMode 5 is handled together with 4 by the update branch.
                writeDataEntryForm(output, ctx, scriptName, new String[]{"rpMode", "5"});
                renderReadonlyInput(output, ctx, "SUID", rs.getString("ID"), "ID");
                // The checkbox posts "1" when checked and is prechecked when the stored Enabled
                // value is 1.
                renderCheckboxWithScript(output, ctx, "Enabled", "1", "0", rs.getInt("Enabled") == 1, translateLabel(ctx, "Status(enable/disable)"), null, new String[]{});
                renderRequiredTextInput(output, ctx, "Name", rs.getString("Name"), translateLabel(ctx, "Name"));
                renderLocationSelect(output, ctx, rs.getString("LocationID"), "98");
                if (ctx.getSettingInt("UsersAttachedToWareHouse") == 1) {
                    renderMultiSelectPicker(output, ctx, "userpicker", "UserIDS", rs.getString("UserIDS"), translateLabel(ctx, "Assigned") + " " + translateLabel(ctx, ctx.getUserLabel()) + "(s)", false, new String[]{});
                }
                writeDefaultFormControls(output, ctx, scriptName);
                rs.close();
                break;
            }
            case 1:
            case 2:
            case 3:
                break;
            case 5:
            case 4:
                try {
                    checkResubmission(request, db, ctx);
                    String suid = getHtmlEscapedParam(request, "SUID");
                    String name = getHtmlEscapedParam(request, "Name");
                    // For users without access ID 98, locationId stays null, so the LocationID
                    // column is left out of the update and keeps its value.
                    String locationId = null;
                    // The default is "0" because an unchecked checkbox sends no parameter. In that
                    // case the warehouse is saved as disabled.
                    String enabled = "0";

                    if (ctx.hasAccessId(98)) {
                        locationId = getHtmlEscapedParam(request, "LocationID");
                    }
                    if (isNotNullString(getParamText(request, "Enabled"))) {
                        enabled = getHtmlEscapedParam(request, "Enabled");
                    }

                    String userIds = "";
                    if (ctx.getSettingInt("UsersAttachedToWareHouse") == 1) {
                        userIds = getHtmlEscapedParam(request, "UserIDS");
                    }

                    // Name is validated only after every parameter has been read. A blank name
                    // throws before any query is built.
                    if (isBlank(name)) {
                        throw new Exception("Name not provided");
                    }

                    // Build update query
                    String queryToExecute = "update `warehouses`  set"
                            + " `Name`='" + name + "'";

                    queryToExecute += " ,`Enabled`='" + enabled + "'";

                    if (isNotBlank(locationId)) {
                        queryToExecute+=",`LocationID`= '" + locationId + "' ";
                    }

                    // This follows the same rule as registration: UserIDS is set only when the
                    // setting is 1 and a value was sent, and is NULL otherwise.
                    queryToExecute += ((ctx.getSettingInt("UsersAttachedToWareHouse") == 1 && !userIds.isEmpty()) ? (",`UserIDS`= '" + userIds + "' ") : (",`UserIDS`= NULL "));
                    // Long.parseLong throws NumberFormatException on a blank or non-numeric SUID.
                    // The general catch turns that into the error message.
                    queryToExecute+=" where `ID`=" + Long.parseLong(suid);

                    // For users without access ID 98, the update only matches a row whose
                    // LocationID equals the context location.
                    if (!ctx.hasAccessId(98)) {
                        queryToExecute += " and  `LocationID`='" + ctx.getLocationId() + "'";
                    }

                    db.execute(queryToExecute);
                    logSubmission(request, db, ctx);
                    logActivity(request, ctx, db, translate2(ctx,"Updated") + " " + translate2(ctx,ctx.getWareHouseLabel()) + " " + translate2(ctx,"with") + " ID:" + suid);
                    ctx.setNotice(" " + ctx.getWareHouseLabel() + " with ID: " + suid + "  Updated ");
                } catch (SQLException ex) {
                    logSqlError(db.getLastQuery(), ex, ctx, getServletName());
                } catch (Exception e) {
                    ctx.setError(e.getMessage());
                }
                // Whatever the outcome, the reply shows the notice or the error set in the try
                // block.
                appendReply(output, ctx, null);
                break;
        }

        // The page title is the translated "Edit" followed by the context's warehouse label.
        renderResponse(request, response, db, ctx, translateLabel(ctx, "Edit " + ctx.getWareHouseLabel()), output, rpMode);
    }

    /**
     * @return a short description of this servlet.
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Whou_Edit";
    }

}// END SERVLET
