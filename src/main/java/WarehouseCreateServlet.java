/*
 * Serves the page that registers a new warehouse. When rpMode is not 1 to 5, it builds an entry
 * form whose hidden rpMode is 4. On rpMode 4 or 5 it validates the posted location and name,
 * inserts one row into `warehouses`, then logs the result and reports the new ID. All page content
 * collects in one StringBuilder, and renderResponse always sends it at the end. Failures do not
 * propagate: they become the context's error message.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Whou_Create", urlPatterns = {"/Whou_Create", "/Whou_Create.jsp"})
public class WarehouseCreateServlet extends BaseServlet {

    /**
     * Processes requests for warehouse creation.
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
        // The module check with "98,99" runs before the form is built or an insert is made.
        hasAnyModuleAccess(request, ctx, db, "98,99", true);

        String scriptName = getScriptName(request);
        StringBuilder output = new StringBuilder();

        // Any value other than 1 to 5 reaches the default form branch. Values 1 to 3 add nothing
        // to the output.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            default:
                // The hidden rpMode of 4 sends the submitted form back into the insert branch of
                // this same method.
                writeDataEntryForm(output, ctx, scriptName, new String[]{"rpMode", "4"});
                renderLocationSelect(output, ctx, "", "98");
                renderRequiredTextInput(output, ctx, "Name", "", translateLabel(ctx, "Name"));
                // This is the same setting check that guards reading UserIDS on submit, so the
                // picker is only rendered when its value will be used.
                if (ctx.getSettingInt("UsersAttachedToWareHouse") == 1) {
                    renderMultiSelectPicker(output, ctx, "userpicker", "UserIDS", "", translateLabel(ctx, "Assigned") + " " + translateLabel(ctx, ctx.getUserLabel()) + "(s)", false, new String[]{});
                }
                writeDefaultFormControls(output, ctx, scriptName);
                break;
            case 1:
            case 2:
            case 3:
                break;
            case 5:
            case 4:
                try {
                    // The resubmission check and the entry limit both run before any input is
                    // read. Any exception they throw skips the insert and ends up in the catch
                    // blocks.
                    checkResubmission(request, db, ctx);
                    enforceEntryLimit(db, ctx, 2, "`warehouses`", ctx.getWareHouseLabel());
                    int lastInsertId = 0;
                    // Users with access ID 98 choose the location on the form. Everyone else is
                    // tied to their context location, so a context location of 7 becomes the
                    // string "7".
                    String locationId = ((ctx.hasAccessId(98)) ? getHtmlEscapedParam(request, "LocationID") : ctx.getLocationId() + "");

                    if (isBlank(locationId)) {
                        throw new Exception(ctx.getOfficeLocationLabel() + " not specified");
                    }

                    String name = getHtmlEscapedParam(request, "Name");
                    if (isBlank(name)) {
                        throw new Exception("Name not provided");
                    }

                    // Optional user assignment
                    String userIds = "";
                    if (ctx.getSettingInt("UsersAttachedToWareHouse") == 1) {
                        userIds = getHtmlEscapedParam(request, "UserIDS");
                    }

                    // Insert warehouse
                    String queryToExecute = " INSERT INTO `warehouses` set "
                            + "`ID`=NULL"
                            + ",`Name` ='" + name + "'"
                            + ",`LocationID`= '" + locationId + "' "
                            + ((ctx.getSettingInt("UsersAttachedToWareHouse") == 1 && !userIds.isEmpty()) ? (",`UserIDS`= '" + userIds + "' ") : (",`UserIDS`= NULL "));
                    db.execute(queryToExecute);
                    // The ID is read right after the insert, so it belongs to this row. It feeds
                    // both the activity log and the notice.
                    lastInsertId = db.getLastInsertId();
                    logSubmission(request, db, ctx);
                    logActivity(request, ctx, db, translate2(ctx,"Registered") + " " + translate2(ctx,ctx.getWareHouseLabel()) + " " + translate2(ctx,"with") + " ID:" + lastInsertId);
                    // The notice carries a script that refreshes the warehouse picker, so a newly
                    // registered warehouse shows up there.
                    ctx.setNotice(" " + ctx.getWareHouseLabel() + " with ID: " + lastInsertId + "  registered" + "<script> pU.refreshPop('warehousepicker');</script>");
                } catch (SQLException ex) {
                    // SQL failures are logged along with the last query. Validation failures, such
                    // as a blank name, only set the error text.
                    logSqlError(db.getLastQuery(), ex, ctx, getServletName());
                } catch (Exception e) {
                    ctx.setError(e.getMessage());
                }
                // appendReply runs after both success and failure, so the notice or error set
                // above is always written out.
                appendReply(output, ctx, null);
                break;
        }

        renderResponse(request, response, db, ctx, translateLabel(ctx, "Register " + ctx.getWareHouseLabel()), output, rpMode);
    }

    /**
     * @return a short description of this servlet.
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Whou_Create";
    }

}// End servlet
