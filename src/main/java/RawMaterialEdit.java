/*
 * Serves an edit page for one raw material record and branches on the integer rpMode request
 * parameter. Modes 4 and 5 read a submitted form, validate it, update the rawmaterials row and,
 * when custom fields yield anything, its rawmaterials_cust row. They then log the change and leave
 * a notice or error on the user context. Modes 1 to 3 add nothing to the body. Any other mode
 * loads the record joined with its custom row and writes a form that posts back with rpMode 5.
 * Every branch ends in renderResponse with whatever HTML was built.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_Edit", urlPatterns = {"/RawM_Edit", "/RawM_Edit.jsp"})
public class RawMaterialEdit extends BaseServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext user) {
        renderPage(request, response, user, db);

        hasModuleAccess(request, user, db, "120", true);
        final String pRef = getScriptName(request);
        String query = "";

        final StringBuilder html = new StringBuilder();
        QueryResult result = null;

        final int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1, 2, 3: {
                break;
            }
            case 4, 5: {
                try {
                    // Called before any write; its partner logSubmission is reached only when both
                    // updates finish without throwing.
                    checkResubmission(request, db, user);

                    final String RawMaterialID = getHtmlEscapedParam(request, "ID");
                    final String RawMaterialName = getHtmlEscapedParam(request, "Name");
                    final String RawMaterialUOM = getHtmlEscapedParam(request, "Measure");
                    final String RawMaterialReOrderLevel = getHtmlEscapedParam(request, "ReOderLevel");
                    final double RawMaterialPrice = getAbsDoubleValue(request, "Price");
                    // Status falls back to "0" when the parameter is absent or empty, which is
                    // what an unchecked checkbox sends; the edit form's checkbox submits 1 or 0.
                    String RawMaterialStatus = "0";
                    String RawMaterialLocation = "";
                    if (isNotNullString(getParamText(request, "Status"))) {
                        RawMaterialStatus = getHtmlEscapedParam(request, "Status");
                    }
                    // Only multi-office users get a location from buildLocationFilter;
                    // single-office users, and a blank result, both store LocationID "0".
                    if (user.isMultiOfficeLocation()) {
                        RawMaterialLocation = buildLocationFilter(request, user, db, "-1");
                    }
                    if (isBlank(RawMaterialLocation)) {
                        RawMaterialLocation = "0";
                    }

                    // Price is a primitive double, so this check sees its boxed value; the message
                    // uses the user's configured material label.
                    if (isBlank(RawMaterialName)
                            || isBlankObject(RawMaterialPrice)) {
                        throw new Exception("Either " + user.getMaterialLabel() + "'s Name, OR Price   not provided");
                    }

                    // ID and Status go into the statement unquoted, so only whole numbers are accepted
                    if (!RawMaterialID.matches("-?\\d+") || !RawMaterialStatus.matches("-?\\d+")) {
                        throw new Exception("Invalid ID or Status");
                    }

                    // Price is inlined through Java's double-to-string conversion, so an input of
                    // 3 is written as '3.0' and 12.5 as '12.5'; the text fields go in already
                    // HTML-escaped.
                    query = "update  `rawmaterials` set "
                            + " `Status`=" + RawMaterialStatus + " ,"
                            + "`Name`='" + RawMaterialName + "',"
                            + "`Measure`='" + RawMaterialUOM + "',"
                            + "`Price`='" + RawMaterialPrice + "', "
                            + "`LocationID`='" + RawMaterialLocation + "',"
                            + "`ReOderLevel`='" + RawMaterialReOrderLevel + "' "
                            + " where `ID`=" + RawMaterialID;
                    db.execute(query);

                    String sql3Q = "update `rawmaterials_cust`  set ";
                    // Yields the SET list for the custom columns, or an empty string when there is
                    // nothing to set.
                    final String sql3Q2Q = buildCustomFieldFilters("rawmaterials", -2, null, request, html, user, db);
                    sql3Q += sql3Q2Q;
                    sql3Q += " where `__ID`=" + RawMaterialID;
                    // Skipping the empty case avoids running "update ... set where", which the
                    // database would reject.
                    if (!sql3Q2Q.equalsIgnoreCase("")) {
                        db.execute(sql3Q);
                    }

                    logSubmission(request, db, user);

                    logActivity(request, user, db, translate2(user, "updated") + " " + translate2(user, user.getMaterialLabel()) + " "
                            + translate2(user, "with") + " ID:" + RawMaterialID);
                    user.setNotice("Edited  " + user.getMaterialLabel() + " with ID: " + RawMaterialID + "  Saved");

                } catch (SQLException ex) {
                    // Database failures are routed with the last executed query to logSqlError;
                    // this branch sets no user error itself.
                    logSqlError(db.getLastQuery(), ex, user, getServletName());
                } catch (Exception ex) {
                    // Validation failures above land here, so their messages become the user's
                    // error.
                    user.setError(ex.getMessage());
                }
                // Runs after success or failure, so the notice or error set above is written into
                // the reply.
                appendReply(html, user, null);

                break;
            }
            default: {

                // An invalid ID stops the branch early with an error reply and no query.
                final String ID = getSanitizedParam(request, "ID");
                // ID goes into the statement unquoted, so only whole numbers are accepted
                if (ID == null || !ID.matches("-?\\d+")) {
                    user.setError("Invalid ID");
                    appendReply(html, user, null);
                    break;
                }

                // The comma join returns a row only when a rawmaterials_cust row with a matching
                // __ID exists.
                query = "SELECT `rawmaterials`.*,`rawmaterials_cust`.* FROM `rawmaterials`,`rawmaterials_cust` where `rawmaterials`.`ID` = `rawmaterials_cust`.`__ID` and  `ID`=" + ID;
                result = db.executeQuery(query);
                result.next();

                // The hidden rpMode of 5 sends the submitted form into the update branch.
                writeDataEntryForm(html, user, pRef, new String[]{"rpMode",
                    "5"});

                renderReadonlyInput(html, user, "ID", result.getString("ID"), "ID", pRef + "_ID");
                // The box is checked only when the stored Status equals 1.
                renderCheckboxWithScript(html, user, "Status", "1", "0", result.getInt("Status") == 1, (translateLabel(user, "Status") + "(" + translateLabel(user, "enable")
                        + "/" + translateLabel(user, "disable") + ")"), null);
                renderRequiredTextInput(html, user, "Name", result.getString("Name"),
                        translateLabel(user, "Name"), 150);
                renderRequiredTextInput(html, user, "Measure", result.getString("Measure"),
                        (translateLabel(user, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)"));
                writeDatalistFormGroup(html, user, "Price", result.getString("Price"),
                        user.getCurrencyHtmlEntity(), translateLabel(user, "Cost Price"), true, pRef);
                renderIntegerInput(html, user, "ReOderLevel", result.getString("ReOderLevel"),
                        translateLabel(user, "ReOrder Level"), true);
                appendCustomFields("rawmaterials", 0, result, request, html, user, db);
                if (user.isMultiOfficeLocation()) {
                    appendString(html, "<div class=\"callout callout-info\"><p>" + translateLabel(user, "If the")
                            + " " + user.getMaterialLabel() + " "
                            + translateLabel(user, "is for a particular") + " " + user.getOfficeLocationLabel() + " "
                            + translateLabel(user, "then specify the") + " "
                            + user.getOfficeLocationLabel() + "</p></div>");
                    // Preselects the stored LocationID; "-1" matches the value passed to
                    // buildLocationFilter on update.
                    renderLocationSelect(html, user, result.getString("LocationID"), "-1");
                }
                writeDefaultFormControls(html, user, pRef);
                // Closed only after every field, including the custom ones, has been read from the
                // row.
                result.close();

                break;
            }
        }
        // The title string "Edit " plus the label is translated as one piece.
        renderResponse(request, response, db, user, translateLabel(user, "Edit " + user.getMaterialLabel()), html, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_Edit";
    }

}
