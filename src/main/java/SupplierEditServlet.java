/*
 * Edits a supplier's main fields and its custom fields; access needs module 107. rpMode 4 or 5
 * reads the posted fields and validates them, then updates suppliers and, when any custom values
 * are built, suppliers_cust for that ID. Any mode outside 1 to 5 renders a two-tab form prefilled
 * from the shared supplier query, which posts back with rpMode 5. The form's input names match the
 * parameter names the save path reads, and requireInteger normalises the numeric ones.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_Edit", urlPatterns = {"/Supp_Edit", "/Supp_Edit.jsp"})
public class SupplierEditServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "107", true);
        String scriptName = getScriptName(request);

        String html = "";
        StringBuilder sb = new StringBuilder();

        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;

            // save the submitted form
            case 4:
            case 5: {
                try {
                    checkResubmission(request, db, userContext);
                    // requireInteger stops the save with "ID is not a valid number" when ID is
                    // missing or not a whole number.
                    String ID = requireInteger(getHtmlEscapedParam(request, "ID"), "ID");
                    String ContactName = getHtmlEscapedParam(request, "ContactName");
                    String CompanyName = getHtmlEscapedParam(request, "CompanyName");
                    String Address = getHtmlEscapedParam(request, "Address");
                    String State_Region = getHtmlEscapedParam(request, "State_Region");
                    String Country = getHtmlEscapedParam(request, "Country");
                    String PhoneNumber = getHtmlEscapedParam(request, "PhoneNumber");
                    String MobileNumber = getHtmlEscapedParam(request, "MobileNumber");
                    String Email = getHtmlEscapedParam(request, "Email");
                    String Website = getHtmlEscapedParam(request, "Website");
                    // Status stays 0 when no Status text is posted. When Status is present it must
                    // parse as an integer: "1" stays 1, while "on" fails with "Status is not a
                    // valid number".
                    String Status = "0";
                    if (isNotNullString(getParamText(request, "Status"))) {
                        Status = requireInteger(getHtmlEscapedParam(request, "Status"), "Status");
                    }

                    // A save needs at least one of Contact Name or Company Name, plus both
                    // State_Region and Address. For example, a company name with a blank contact
                    // and a filled address and region passes, but a blank Address fails with the
                    // combined message.
                    if ((isBlank(ContactName) && isBlank(CompanyName)) || (isBlank(State_Region)) || (isBlank(Address))) {
                        throw new Exception("Either Contact Name or Company Name, or State_Region or Address not provided");
                    }

                    // LocationID is 1 unless the location setting equals 1. In that case it comes
                    // from buildLocationFilter, falling back to the user's own location id when
                    // that returns blank.
                    String smID = "1";//setting primary branch as default
                    if (userContext.getSettingInt("SupplierAttachedToLocation") == 1) {
                        smID = buildLocationFilter(request, userContext, db);
                        if (isBlank(smID)) {
                            smID = userContext.getLocationId() + "";
                        }

                    }
                    // The SET clause is built apart from the WHERE clause, which is appended
                    // below. Status goes in unquoted, and every other value goes inside single
                    // quotes.
                    html = "update `suppliers` "
                            + " set `ContactName`='" + ContactName + "', "
                            + "`Address`='" + Address + "', "
                            + "`State_Region`= '" + State_Region + "',"
                            + "`Country`= '" + Country + "',"
                            + "`CompanyName`= '" + CompanyName + "', "
                            + "`PhoneNumber`='" + PhoneNumber + "', "
                            + "`MobileNumber`='" + MobileNumber + "', "
                            + "`Email`='" + Email + "',"
                            + "`Website`= '" + Website + "',"
                            + "`LocationID`= '" + smID + "',"
                            + "`Status`=" + Status + " " + "";

                    String updateStmt = html + " where "
                            + "\t`ID`=" + ID + "";


                    db.executeUpdate(updateStmt);


                    //******************CUSTOM FIELDS************************
                    //we might be having additional information
                    String begin = "update `suppliers_cust`  set ";
                    // buildCustomFieldFilters with -2 returns the SET assignments for the posted
                    // custom fields. The custom table is keyed by __ID, which holds the same
                    // supplier ID.
                    String cFilter = buildCustomFieldFilters("suppliers", -2, null, request, sb, userContext, db);
                    String Stmt = begin + cFilter;
                    String whereClause = Stmt + " where `__ID`=" + ID + "";
                    // An empty filter means there are no custom assignments. The update is skipped
                    // because "set" followed directly by "where" would not be valid SQL.
                    if (!(cFilter.equalsIgnoreCase(""))) {
                        //we execute the update of the custom fields information

                        db.executeUpdate(whereClause);
                    }

                    //log data
                    logSubmission(request, db, userContext);
                    logActivity(request, userContext, db, translate2(userContext, "Edited") + " " + translate2(userContext, userContext.getSupplierLabel())
                            + " " + translate2(userContext, "with") + " ID:" + ID);
                    // The notice is set only after both updates and the logging calls have
                    // returned.
                    userContext.setNotice(userContext.getSupplierLabel() + " account with ID: " + ID + "  saved");
                } catch (SQLException sqlEx) {
                    // SQL failures are logged with the database's last query text, so an error in
                    // the custom-field update reports that statement rather than the main one.
                    logSqlError(db.getLastQuery(), sqlEx, userContext, getServletName());
                } catch (Exception e) {
                    // Validation failures and non-numeric ID or Status land here, and the
                    // exception message becomes the user error.
                    userContext.setError(e.getMessage());

                }
                // appendReply writes whichever notice or error was set, on both outcomes.
                appendReply(sb, userContext, null);
                break;
            }

            // show the supplier edit form
            default: {

                // The display path reads ID through getSanitizedParam and runs the same query
                // builder as the details page.
                String ID = getSanitizedParam(request, "ID");

                Map<String, String> params = new HashMap<>();
                params.put("ID", ID);
                html = "SELECT " + SqlQueries.suppliersQuery(params);
                QueryResult queryResults = db.executeQuery(html);
                queryResults.next();

                // The form posts back with rpMode 5 so that submitting it reaches the save branch.
                writeDataEntryForm(sb, userContext, scriptName, new String[]{"rpMode", "5"});
                //adding the tabbed pane
                appendString(sb, "<div id=\"" + scriptName + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul class=\"nav nav-tabs\" >"
                        + "<li class=\"active\"><a href=\"#" + scriptName + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + translateLabel(userContext, "Main Info") + "</span></a></li>"
                        + "<li><a href=\"#" + scriptName + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + translateLabel(userContext, "Additional Info") + "</span></a></li> "
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + "");
                // Pane ids are prefixed with scriptName and must match the href anchors in the tab
                // list above.
                appendString(sb, "     <div id=\"" + scriptName + "tab1\" class=\"tab-pane active\">");


                // The location select appears under the same setting that makes the save path read
                // a location.
                if (userContext.getSettingInt("SupplierAttachedToLocation") == 1) {
                    renderLocationSelect(sb, userContext, queryResults.getString("LocationID"), null, "");
                }
                // The read-only input is named ID, so its value is posted back and checked by
                // requireInteger.
                renderReadonlyInput(sb, userContext, "ID", queryResults.getString("ID"), "ID", scriptName + "_ID");

                // The checkbox is given values 1 and 0 and starts checked when the stored Status
                // integer equals 1.
                renderCheckboxWithScript(sb, userContext, "Status", "1", "0", queryResults.getInt("Status") == 1, translateLabel(userContext, "Status(enable/disable)"), null, new String[]{});

                renderRequiredTextInput(sb, userContext, "ContactName", queryResults.getString("ContactName"), translateLabel(userContext, "Contact Name"));

                renderRequiredTextInput(sb, userContext, "CompanyName", queryResults.getString("CompanyName"), translateLabel(userContext, "Company Name"));

                renderTextArea(sb, userContext, "Address", queryResults.getString("Address"), translateLabel(userContext, "Address"), null, true, new String[]{"rows", "3", "maxlength", "150"});

                renderRequiredTextInput(sb, userContext, "State_Region", queryResults.getString("State_Region"), translateLabel(userContext, "State/Region"));

                renderCountrySelect(sb, userContext, queryResults.getString("Country"));

                renderMobileInput(sb, userContext, "MobileNumber", queryResults.getString("MobileNumber"), translateLabel(userContext, "Mobile Number"));

                renderTextInput(sb, userContext, "PhoneNumber", queryResults.getString("PhoneNumber"), translateLabel(userContext, "Phone Number"));

                renderEmailInput(sb, userContext, "Email", queryResults.getString("Email"), translateLabel(userContext, "Email"));

                renderTextInput(sb, userContext, "Website", queryResults.getString("Website"), translateLabel(userContext, "Website"));

                // Closes the main-info pane and opens the Additional Info pane.
                appendString(sb, "       </div>"
                        + "<div id=\"" + scriptName + "tab2\" class=\"tab-pane\"> ");
                // Custom fields are rendered here with mode 0, and the save path collects them
                // with buildCustomFieldFilters.
                appendCustomFields("suppliers", 0, queryResults, request, sb, userContext, db);
                // These three closing tags end, in order, the second pane, the tab-content block
                // and the outer tab wrapper.
                appendString(sb, "</div></div></div>");

                writeDefaultFormControls(sb, userContext, scriptName);
                queryResults.close();
                break;
            }
        }


        renderResponse(request, response, db, userContext, translateLabel(userContext, "Edit " + userContext.getSupplierLabel()), sb, rpMode);

    }

    // Trims the value and parses it as a long, returning its plain decimal text, so " 007 "
    // becomes "7". A null value, non-numeric text or a number outside the long range all reach the
    // same throw, with the message "<name> is not a valid number".
    private static String requireInteger(String value, String name) throws Exception {
        if (value != null) {
            try {
                return String.valueOf(Long.parseLong(value.trim()));
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new Exception(name + " is not a valid number");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_Edit";
    }
}
