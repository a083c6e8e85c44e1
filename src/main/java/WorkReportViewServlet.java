/*
 * Lists daily work report records for a date range in one of two tables: doctors covered or PX/PMV
 * covered. Depending on rpMode, it either builds a filter form or runs a paged query joined with
 * staff names. The query results are written as an HTML table for mode 1 or as an XML data list
 * for mode 2. The query text, the pagination info from createPageInfo and the row count are shared
 * by the header, the rows and the footer. All output collects in one buffer that renderResponse
 * sends after the switch.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map to this one servlet.
 */
@WebServlet(
        name = "WorkReportView",
        urlPatterns = {"/WorkReportView", "/WorkReportView.jsp"}
)
public class WorkReportViewServlet extends BaseServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext userContext) {

        renderPage(request, response, userContext, db);
        // Module codes 900 and 901 gate the page; 900 is tested again to allow viewing another
        // staff member's records.
        hasAnyModuleAccess(request, userContext, db, "900,901", true);

        final String formId = getScriptName(request);

        final StringBuilder buffer = new StringBuilder();

        // rpMode 1 renders an HTML table, 2 an XML data list, 4 and 5 do nothing, any other value renders the search form
        final int rpMode = getIntParam(request, "rpMode");

        // Modes 1, 2 and 3 share the query path. Mode 3 runs the query and counts rows but appends
        // nothing, because only modes 1 and 2 write output.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // The date range filter is applied to the DateDone column of whichever table is
                // chosen.
                String dateField = "DateDone";

                final String dateFStart = getStartDateFilter(request, userContext);

                final String dateFStop = getStopDateFilter(request, userContext);
                QueryResult qr = null;
                // The filter defaults to the logged-in user's own staff ID, so users without
                // access 900 see only their own records.
                String MyID = userContext.getStaffId() + "";//In case there is none, assume data specific to your staff whose logged in
                int myCount = 0;
                int myFlip = 0;//Track he alternate shading
                String reportId = "";
                // An ID parameter narrows the result to one report; when the parameter is blank,
                // no ID condition is added.
                if (isNotBlank(getParam(request, "ID"))) {
                    reportId = getCleanParam(request, "ID");
                }

                if (userContext.hasAccessId(900)) {
                    if (isNotBlank(getParam(request, "StaffID"))) {
                        MyID = getCleanParam(request, "StaffID");
                    }
                }

                // Only viewType 1 selects the doctors table; 0 from the form select, a missing
                // parameter, or any other value falls through to the PX/PMV table.
                final int viewType = getIntParam(request, "ViewType");
                // The pagination parts wrap the query: the select prefix goes right after SELECT
                // and the limit clause at the end, and both branches use them the same way.
                final QueryParts qp = createPageInfo(request, userContext);
                String SqlRange;

                //Now Build the SQL for querying the database
                if (viewType == 1) {
                    // The staff join supplies a display name built from title, first, middle and
                    // last name, plus the staff member's location ID for the optional location
                    // column.
                    SqlRange = "SELECT " + qp.getSelectPrefix() + " `c_doctors_covered`.*"
                            + " ,concat(`staff`.`Title`,' ',`staff`.`FirstName`,' ',`staff`.`MiddleName`,' ',`staff`.`LastName`) as `StaffName`"
                            + " ,`staff`.`LocationID` "
                            + " FROM `c_doctors_covered`,`staff` "
                            + " WHERE "
                            + "`c_doctors_covered`.`StaffID`=`staff`.`ID`"
                            + ((isNotBlank(reportId)) ? " and `c_doctors_covered`.`ID`='" + reportId + "'" : "")
                            + ((isNotBlank(MyID)) ? " and `c_doctors_covered`.`StaffID`='" + MyID + "'" : "")
                            + " and `c_doctors_covered`.`" + dateField + "` BETWEEN '" + dateFStart + "' AND '" + dateFStop + "'";
                    SqlRange += " " + qp.limitClause;
                } else {
                    SqlRange = "SELECT " + qp.getSelectPrefix() + " `c_pxpmv_covered`.*"
                            + " ,concat(`staff`.`Title`,' ',`staff`.`FirstName`,' ',`staff`.`MiddleName`,' ',`staff`.`LastName`) as `StaffName`"
                            + " ,`staff`.`LocationID` "
                            + " FROM `c_pxpmv_covered`,`staff` "
                            + " WHERE "
                            + "`c_pxpmv_covered`.`StaffID`=`staff`.`ID`"
                            + ((isNotBlank(reportId)) ? " and `c_pxpmv_covered`.`ID`='" + reportId + "'" : "")
                            + ((isNotBlank(MyID)) ? " and `c_pxpmv_covered`.`StaffID`='" + MyID + "'" : "")
                            + " and `c_pxpmv_covered`.`" + dateField + "` BETWEEN '" + dateFStart + "' AND '" + dateFStop + "'";
                    SqlRange += " " + qp.limitClause;
                }

                // The same SqlRange string is later passed to the pagination builders, so they
                // work from the query that produced the rows.
                qr = db.executeQuery(SqlRange);
                // HTML table header
                if (rpMode == 1) {
                    // The header columns must line up with the row cells below: ID, date, five
                    // type-specific columns, staff, and a location column only when multi-office
                    // location is 1.
                    appendString(
                            buffer,
                            "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"3\" >" + translateLabel(userContext, "Date") + "</th>  "
                            + ((viewType == 1)
                                    ? ("<th st=\"0\">" + translateLabel(userContext, "Name of HCP")
                                    + "</th>    \n<th st=\"0\">" + translateLabel(userContext, "Specialty") + "</th>    \n<th st=\"0\">"
                                    + translateLabel(userContext, "Class") + "</th>    \n<th st=\"0\">" + translateLabel(userContext, "SR") + "</th>    \n<th st=\"0\">"
                                    + translateLabel(userContext, "Products") + "</th>    \n")
                                    : ("<th st=\"0\">" + translateLabel(userContext, "Name of PX/PMV") + "</th>    \n<th st=\"2\">"
                                    + translateLabel(userContext, "Sales(N)") + "</th>    \n<th st=\"0\">"
                                    + translateLabel(userContext, "Inv No") + "</th>    \n<th st=\"2\">"
                                    + translateLabel(userContext, "Recovery(N)") + "</th>    \n<th st=\"0\">"
                                    + translateLabel(userContext, "Retrieved No") + "</th>    \n"))
                            + "<th st=\"5\">" + translateLabel(userContext, userContext.getStaffLabel()) + "</th>"
                            + ((userContext.getMultiOfficeLocation() == 1)
                                    ? ("<th title='" + translateLabel(userContext, userContext.getOfficeLocationLabel()) + "' st=\"1\">"
                                    + translateLabel(userContext, "Loc") + "</th>")
                                    : "") + ""
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );
                }

                // XML data output
                if (rpMode == 2) {
                    // The XML list opens with pagination data, then one Result element per row,
                    // and is closed after the loop.
                    appendString(buffer, "<data>" + buildPaginationXml(userContext, db, qp, SqlRange));
                }

                // myCount grows by one per row, so the XML SN values run 1, 2, 3 and the final
                // count feeds the totals line.
                while (qr.next()) {
                    if (myFlip == 1) {
                        myFlip = 0;
                    } else {
                        myFlip = 1;
                    }
                    myCount++;
                    // HTML rows format date and amounts for display, and the location cell uses
                    // the same multi-office test as the header, which keeps the column counts
                    // equal.
                    if (rpMode == 1) {
                        appendString(
                                buffer,
                                "<tr>"
                                + "<td>" + qr.getString("ID") + "</td>"
                                + "<td>" + formatDateWithDefault(userContext.timeZoneOffset, qr.getString("DateDone")) + "</td>\t\n"
                                + ((viewType == 1)
                                        ? ("<td>" + qr.getString("Name_HCP") + "</td>"
                                        + "<td>" + qr.getString("Specialty") + "</td>\t\n"
                                        + "<td>" + qr.getString("Class") + "</td>\t\n"
                                        + "<td>" + qr.getString("SR") + "</td>\t\n"
                                        + "<td>" + qr.getString("Products") + "</td>\t\n")
                                        : ("<td>" + qr.getString("Name_PXPMV") + "</td>"
                                        + "<td>" + formatAmount(qr.getString("Sales_N")) + "</td>\t\n"
                                        + "<td>" + qr.getString("Inv_No") + "</td>\t\n"
                                        + "<td>" + formatAmount(qr.getString("Recovery_N")) + "</td>\t\n"
                                        + "<td>" + qr.getString("Retrieved_No") + "</td>\t\n"))
                                + "<td>" + qr.getString("StaffID") + " : " + qr.getString("StaffName") + "</td>"
                                + ((userContext.getMultiOfficeLocation() == 1)
                                        ? ("<td>" + qr.getString("LocationID") + " : "
                                        + userContext.getLocationName(qr.getInt("LocationID")) + "</td>") : "") + ""
                                + "</tr>"
                        );
                    }
                    if (rpMode == 2) {
                        // XML attributes carry the raw Sales_N and Recovery_N strings, while the
                        // HTML table passes them through formatAmount; DateDone is formatted in
                        // both.
                        appendString(
                                buffer,
                                "<Result SN=\"" + myCount + "\" "
                                + "ID=\"" + qr.getString("ID") + "\" "
                                + "StaffID=\"" + qr.getString("StaffID") + " : " + qr.getString("StaffName") + "\" "
                                + "DateDone=\"" + formatDateWithDefault(userContext.timeZoneOffset, qr.getString("DateDone")) + "\" "
                                + ((viewType == 1) ? ("Name_HCP=\""
                                + qr.getString("Name_HCP") + "\" "
                                + "Specialty=\""
                                + qr.getString("Specialty") + "\" "
                                + "Class=\""
                                + qr.getString("Class") + "\" "
                                + "SR=\""
                                + qr.getString("SR") + "\" "
                                + "Products=\""
                                + qr.getString("Products") + "\" ")
                                        : ("Name_PXPMV=\"" + qr.getString("Name_PXPMV") + "\" "
                                        + "Sales_N=\"" + qr.getString("Sales_N") + "\" "
                                        + "Inv_No=\"" + qr.getString("Inv_No") + "\" "
                                        + "Recovery_N=\"" + qr.getString("Recovery_N") + "\" "
                                        + "Retrieved_No=\"" + qr.getString("Retrieved_No") + "\" ")) + " />\t"
                        );
                    }
                }
                // The result is closed after the loop in every query mode, including mode 3.
                qr.close();

                // For HTML, the table is closed first, then the page navigation and the record
                // total are appended, so for example five rows give a total built from
                // formatDouble(5).
                if (rpMode == 1) {
                    appendString(buffer, "</tbody></table></div>");
                    appendString(buffer, buildPaginationNav(userContext, db, qp, SqlRange));
                    appendString(
                            buffer,
                            buildTotalsHtml(userContext, qp, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble(myCount)));
                }
                // The closing tag matches the data element opened before the loop.
                if (rpMode == 2) {
                    appendString(buffer, "</data>");
                }

                break;
            case 4:
            // Modes 4 and 5 leave the buffer empty.
            case 5:
                break;

            // The search form posts the date range, the optional ID, the staff picker for access
            // 900 and ViewType, which are the parameters read in the query branch.
            default: // will return HTML form
                writeSearchBox(
                        buffer,
                        userContext,
                        formId);

                renderBlankDateRange(buffer, userContext);

                // The ID box is refilled from the request, so a repeated search keeps the last ID
                // filter.
                renderTextInput(
                        buffer,
                        userContext,
                        "ID",
                        (isNotBlank(getParam(request, "ID"))) ? getCleanParam(request, "ID") : "",
                        translateLabel(userContext, "ID"));

                if (userContext.hasAccessId(900)) {
                    renderPopupPickerWithoutValue(
                            buffer,
                            userContext,
                            "staffpicker",
                            "StaffID",
                            translateLabel(userContext, userContext.getStaffLabel()));
                }
                // The first option has value 1 (doctors), so it is selected by default; the other
                // option, value 0, selects the PX/PMV table.
                writeFormGroupField(buffer, userContext, translateLabel(userContext, "View TYpe"), "<select class=\"form-control\" name=\"ViewType\"><option value=\"1\"  >" + translateLabel(userContext, "Doctors Covered") + "</option>" + "<option value=\"0\"   >" + translateLabel(userContext, "Px/PMV Covered") + "</option></select>");
                writeFetchDataForm(buffer, userContext, formId);
                break;
        }

        // renderResponse receives the mode with the buffer, so it can treat the table, XML and
        // form outputs differently.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "View Daily Work Report"), buffer, rpMode);
    }

    @Override
    public java.lang.String getServletInfo() {
        return "Servlet/Page WorkReportView";
    }
}
