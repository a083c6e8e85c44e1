/*
 * Registers a supplier. The default mode renders a two-tab form: main details, with a location
 * select when suppliers are tied to locations, and additional custom fields. Only user ID 1 also
 * sees an import link. Modes 4 and 5 check the submission, insert the supplier row, then insert a
 * companion `suppliers_cust` row keyed by the new ID. Custom field values are then written into
 * that row when any were sent, and the action is logged. Modes 1 to 3 do nothing. Every mode ends
 * in renderResponse.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_Create", urlPatterns = {"/Supp_Create", "/Supp_Create.jsp"})
public class SupplierCreateServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userZ) {
        renderPage(request, response, userZ, database);
        hasModuleAccess(request, userZ, database, "107", true);
        String thisScript = getScriptName(request);


        StringBuilder sb = new StringBuilder();

        // The form rendered below submits rpMode 4, which leads to the save branch.
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:

                break;
            case 4:
            case 5:
                try {
                    // Both checks run before any parameter is read. An exception from them, or
                    // from any later step, skips the rest of the try block and is handled by one
                    // of the catch clauses.
                    checkResubmission(request, database, userZ);
                    enforceEntryLimit(database, userZ, "`suppliers`", userZ.getSupplierLabel());

                    // Every text field is taken HTML-escaped before it is placed in the insert.
                    String ContactName = getHtmlEscapedParam(request, "ContactName");
                    String CompanyName = getHtmlEscapedParam(request, "CompanyName");

                    String Address = getHtmlEscapedParam(request, "Address");
                    String State_Region = getHtmlEscapedParam(request, "State_Region");
                    String Country = getHtmlEscapedParam(request, "Country");

                    String PhoneNumber = getHtmlEscapedParam(request, "PhoneNumber");
                    String MobileNumber = getHtmlEscapedParam(request, "MobileNumber");
                    String Email = getHtmlEscapedParam(request, "Email");
                    String Website = getHtmlEscapedParam(request, "Website");

                    // At least one of contact or company name is required, plus both State_Region
                    // and Address. Company only with region and address passes, but both names
                    // blank fails. The thrown message becomes the user's error through the generic
                    // catch.
                    if ((isBlank(ContactName) && isBlank(CompanyName)) || isBlank(State_Region) || isBlank(Address)) {
                        throw new Exception("Either Contact Name or Company Name, or State_Region"
                                + " or Address not provided");
                    }

                    // LocationID defaults to "1". When SupplierAttachedToLocation is 1, it comes
                    // from the request's location filter instead, falling back to the user's own
                    // location when that filter is blank.
                    String LocationID = "1";
                    if (userZ.getSettingInt("SupplierAttachedToLocation") == 1) {
                        LocationID = buildLocationFilter(request, userZ, database);
                        if (isBlank(LocationID)) {
                            LocationID = userZ.getLocationId() + "";
                        }
                    }

                    // ID is passed as NULL so the table assigns it. DateReg takes the server time,
                    // and Status is set to 1.
                    database.executeUpdate("INSERT INTO `suppliers` ("
                            + "`ID` ,"
                            + "`ContactName` ,"
                            + "`Address` ,"
                            + "`State_Region` ,"
                            + "`Country` ,"
                            + "`CompanyName` ,"
                            + "`PhoneNumber` ,"
                            + "`MobileNumber` ,"
                            + "`Email` ,"
                            + "`Website` ,"
                            + "`DateReg` ,"
                            + "`Status` ,"
                            + "`LocationID`)"
                            + "\t VALUES ("
                            + "NULL ,'"
                            + ContactName + "','" + Address + "', '" + State_Region + "', "
                            + "'" + Country + "', '" + CompanyName + "', '" + PhoneNumber + "', '" + MobileNumber + "', "
                            + "'" + Email + "', '" + Website + "', CURRENT_TIMESTAMP ,  1 ,'" + LocationID + "' )");
                    // This must directly follow the supplier insert, so that the ID read here is
                    // the new supplier's ID used for the companion row.
                    int suppid = database.getLastInsertId();

                    // The companion row is created even when no custom values were sent, so each
                    // supplier saved here has a matching `suppliers_cust` row.
                    database.executeUpdate("INSERT INTO `suppliers_cust` (`__ID`) values (" + suppid + " )");

                    String valS = "update `suppliers_cust`  set ";
                    String valS2 = buildCustomFieldFilters("suppliers", -2, null, request, sb, userZ, database);
                    String valS3 = valS + valS2;
                    valS3 += " where `__ID`=" + suppid;

                    // The update runs only when the custom-field builder returned text. Otherwise
                    // the statement would end in "set  where" with nothing to set.
                    if (isNotBlank(valS2)) {
                        database.executeUpdate(valS3);
                    }

                    // Logging and the success notice are reached only when every insert and the
                    // update succeeded. The notice also carries a script that refreshes the
                    // supplier picker.
                    logSubmission(request, database, userZ);
                    logActivity(request, userZ, database, translate2(userZ, "Registered")
                            + " " + translate2(userZ, userZ.getSupplierLabel()) + " "
                            + translate2(userZ, "with") + " ID:" + suppid);
                    userZ.setNotice(userZ.getSupplierLabel() + " account with ID: " + suppid + "  registered"
                            + "<script> pU.refreshPop('supplierpicker');</script>"
                    );
                } catch (SQLException e) {
                    // SQL failures are logged together with the last query run. Any other
                    // exception's message is shown to the user as an error.
                    logSqlError(database.getLastQuery(), e, userZ, getServletName());
                } catch (Exception e) {
                    userZ.setError(e.getMessage());
                }

                // Runs after either outcome, so the reply carries the notice or the error that was
                // set.
                appendReply(sb, userZ, null);
                break;
            default:

                // The import link is shown only to the user whose ID is 1. Everyone else gets an
                // empty string.
                appendString(sb, "" + (userZ.getUserId() == 1 ? "<p class=\"left\">"
                        + "  <a "
                        + "   href=\"Supp_Create_Import.jsp\" >"
                        + "<i class=\"taskicon fa fa-upload\"/>"
                        + "       Import Data "
                        + "</a>"
                        + "        </p> " : "")
                );

                writeDataEntryForm(sb, userZ, thisScript, new String[]{"rpMode", "4"});

                // The tab links point to "#<script>tab1" and "#<script>tab2". These must match the
                // pane ids written below, or the tabs will not switch.
                String thisScriptID = "#" + thisScript + "tab";
                appendString(sb, "<div id=\"" + thisScript + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul  class=\"nav nav-tabs\">"
                        + "<li class=\"active\"><a href=\"" + thisScriptID + "1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + translateLabel(userZ, "Main Info") + "</span></a></li>"
                        + "<li><a href=\"" + thisScriptID + "2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + translateLabel(userZ, "Additional Info") + "</span></a></li> "
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + "");

                appendString(sb, "     <div id=\"" + thisScript + "tab1\" class=\"tab-pane active\">");
                // The location select appears under the same setting that decides whether the save
                // branch reads a location.
                if (userZ.getSettingInt("SupplierAttachedToLocation") == 1) {
                    renderLocationSelect(sb, userZ);
                }

                renderRequiredTextInput(sb, userZ, "ContactName", "", translateLabel(userZ, "Contact Name"));

                renderRequiredTextInput(sb, userZ, "CompanyName", "", translateLabel(userZ, "Company Name"));

                renderTextArea(sb, userZ, "Address", "",
                        translateLabel(userZ, "Address"), null, true, new String[]{"rows", "3", "maxlength", "150"});

                renderRequiredTextInput(sb, userZ, "State_Region", "", translateLabel(userZ, "State/Region"));

                renderCountrySelect(sb, userZ);

                renderMobileInput(sb, userZ, "MobileNumber", "", translateLabel(userZ, "Mobile Number"));

                renderTextInput(sb, userZ, "PhoneNumber", "", translateLabel(userZ, "Phone Number"));

                renderEmailInput(sb, userZ, "Email", "", translateLabel(userZ, "Email"));

                renderTextInput(sb, userZ, "Website", "", translateLabel(userZ, "Website"));
                appendString(sb, "       </div>"
                        + ""
                        + "<div id=\"" + thisScript + "tab2\" class=\"tab-pane\"> ");
                // The second tab holds the supplier custom fields, whose values the save branch
                // gathers into the `suppliers_cust` update.
                appendCustomFields("suppliers", 1, null, request, sb, userZ, database);
                // Closes the second pane, the tab content and the tab wrapper opened above.
                appendString(sb, "</div>"
                        + ""
                        + "</div>"
                        + "</div>"
                );

                writeDefaultFormControls(sb, userZ, thisScript);
        }

        // The page title joins the translated "Register" with the configured supplier label.
        renderResponse(request, response, database, userZ, translateLabel(userZ, "Register " + userZ.getSupplierLabel()), sb, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_Create";
    }

}
