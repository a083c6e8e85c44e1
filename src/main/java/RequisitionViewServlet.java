/*
 * Serves the requisition listing page. With no recognised report mode it writes a search form.
 * With modes 1 to 3 it turns the request's filters into a map, builds and runs a paged select, and
 * writes each row as an HTML table row (mode 1) or an XML Result element (mode 2). Access codes on
 * the user context narrow what can be seen: users without certain codes are pinned to their own
 * user ID or location, and only holders of 57 or 58 get approval checkboxes and a batch form.
 * Per-currency amount totals are kept in a map during the row loop and written after it, and all
 * output goes into one StringBuilder passed to renderResponse at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped both to the bare path and to the .jsp path, so links and form actions written with either
 * name reach this servlet.
 */
@WebServlet(name = "Fin_RequisitionView", urlPatterns = {"/Fin_RequisitionView", "/Fin_RequisitionView.jsp"})
public class RequisitionViewServlet extends BaseServlet {

    // Runs in a fixed order: page setup, the module access check, then one branch chosen by rpMode
    // that fills sbf. The final renderResponse call always runs, even for modes 4 and 5, which add
    // nothing.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                                  MySqlDatabase db, UserContext user) {

        renderPage(request, response, user, db);
        // Checks the user against the module codes 56, 57, 58 and 64 before any output is built;
        // the trailing true is passed through to the base class unchanged.
        this.hasAnyModuleAccess(request, user, db, "56,57,58,64", true);

        // initializing some values
        final String scriptName = this.getScriptName(request);
        StringBuilder sbf = new StringBuilder();
        // Selects what the request produces: 1 gives an HTML table, 2 gives XML, 3 runs the query,
        // 4 and 5 produce no body, and any other value, such as a request without rpMode, falls to
        // the search form.
        int rpMode = this.getIntParam(request, "rpMode");

        // Running mode switching
        switch (rpMode) {
            case 1:
            case 2:
            case 3:

                // Both date bounds come from the base class and are added to the filter map only
                // when non-blank, so an open range leaves the date unfiltered.
                String startDate = this.getStartDateFilter(request, user);
                String stopDate = this.getStopDateFilter(request, user);

                int currencyOption = this.getCurrencyOption(request);
                this.getCurrencyColumnSql(currencyOption);

                // initialize parameter placeholders
                String dateObject = null, ID = null, UserID = null, Status = null, Priority = null, DeptID = null;
                String Requester = null, Description = null, LocationID = null;

                // parameter validations
                if (isNotNullString(this.getParamString(request, "DateObject"))) {
                    // Each filter takes the sanitized request value only when the raw parameter is
                    // present and non-empty; otherwise it falls back to an empty string, which the
                    // map-building step below treats as no filter.
                    dateObject = this.getSanitizedParam(request, "DateObject");
                } else {
                    // DateObject chooses which date column the range applies to. Without it the
                    // range filters on DateTime (registration); the search form can also send
                    // DeadLine.
                    dateObject = "DateTime";
                }
                if (isNotNullString(this.getParamString(request, "ID"))) {
                    ID = this.getSanitizedParam(request, "ID");
                } else {
                    ID = "";
                }
                if (isNotNullString(this.getParamString(request, "UserID"))) {
                    UserID = this.getSanitizedParam(request, "UserID");
                } else {
                    UserID = "";
                }
                if (isNotNullString(this.getParamString(request, "Status"))) {
                    Status = this.getSanitizedParam(request, "Status");
                } else {
                    Status = "";
                }
                if (isNotNullString(this.getParamString(request, "Priority"))) {
                    Priority = this.getSanitizedParam(request, "Priority");
                } else {
                    Priority = "";
                }
                if (isNotNullString(this.getParamString(request, "DeptID"))) {
                    DeptID = this.getSanitizedParam(request, "DeptID");
                } else {
                    DeptID = "";
                }
                if (isNotNullString(this.getParamString(request, "Requester"))) {
                    Requester = this.getSanitizedParam(request, "Requester");
                } else {
                    Requester = "";
                }
                if (isNotNullString(this.getParamString(request, "Description"))) {
                    Description = this.getSanitizedParam(request, "Description");
                } else {
                    Description = "";
                }

                // The location filter is built first from the request and codes 64 and 57, and may
                // be replaced just below.
                LocationID = buildLocationFilter(request, user, db, "64,57");

                // This runs after the request's UserID was read, so it overrides it. A user
                // without 64, 57 or 58 always sees only requisitions they registered, whatever
                // UserID was sent.
                if (!user.hasAnyAccess("64,57,58")) {
                    UserID = user.getUserId() + "";

                }
                // In the same way, a user without 64 or 57 is locked to their own location,
                // replacing any location filter built above.
                if (!user.hasAnyAccess("64,57")) {
                    LocationID = user.getLocationId() + "";
                }

                // Assign parameters back to a map object
                Map<String, String> requisitionParams = new HashMap<String, String>();
                // Only non-blank values become map entries, so buildRequisitionSelect sees absent
                // keys rather than empty strings. For example, a request with only Status=0 from a
                // restricted user yields Status, UserID, LocationID, DateObject and orderby, plus
                // any date bounds.
                if (isNotBlank(ID)) {
                    requisitionParams.put("ID", ID);
                }
                if (isNotBlank(DeptID)) {
                    requisitionParams.put("DeptID", DeptID);
                }
                if (isNotBlank(Requester)) {
                    requisitionParams.put("Requester", Requester);
                }
                if (isNotBlank(Description)) {
                    requisitionParams.put("Description", Description);
                }
                if (isNotBlank(Status)) {
                    requisitionParams.put("Status", Status);
                }
                if (isNotBlank(Priority)) {
                    requisitionParams.put("Priority", Priority);
                }
                if (isNotBlank(LocationID)) {
                    requisitionParams.put("LocationID", LocationID);
                }
                if (isNotBlank(UserID)) {
                    requisitionParams.put("UserID", UserID);
                }
                if (isNotBlank(startDate)) {
                    requisitionParams.put("startDate", startDate);
                }
                if (isNotBlank(stopDate)) {
                    requisitionParams.put("stopDate", stopDate);
                }
                if (isNotBlank(dateObject)) {
                    requisitionParams.put("DateObject", dateObject);
                }

                // Order By
                requisitionParams.put("orderby", "1");

                // end parameter setup
                QueryParts queryParts = this.createPageInfo(request, user);

                // The select text is the paging prefix from createPageInfo followed by the
                // filtered requisition query. The same dynamicQuery string is passed to the
                // pagination builders later, so they work from the exact query that produced the
                // rows.
                String queryFields = queryParts.getSelectPrefix() + SqlQueries.buildRequisitionSelect(requisitionParams);

                String dynamicQuery = "SELECT " + queryFields + " " + queryParts.limitClause;

                QueryResult rs = db.executeQuery(dynamicQuery);

                // sn counts rows from 1 and feeds both the XML SN attribute and the total-records
                // line. canLoge is the user-level approval right that each row combines with its
                // own status.
                int sn = 0, canLoge = 0;

                if (user.hasAnyAccess("57,58")) {
                    canLoge = 1;
                }

                // Data Table Headers
                if (rpMode == 1) {
                    // The header order must match the cell order written across the row loop: ID,
                    // Status, Priority, optional Loc, Date/Time, DeadLine, Qty, Unit Price,
                    // Amount, department, Requester, Description, user. The Loc column exists only
                    // when getMultiOfficeLocation() is 1, and the row loop applies the same test.
                    appendString(sbf, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"0\">" + translateLabel(user, "Status") + "</th>"
                            + "<th st=\"0\">" + translateLabel(user, "Priority") + "</th>"
                            + " " + (user.getMultiOfficeLocation() == 1 ? "<th title='" + translateLabel(user, user.getOfficeLocationLabel()) + "' st=\"1\">" + translateLabel(user, "Loc") + "</th>" + "" : "") + ""
                            + "<th class=\"aggdate\" st=\"4\" >" + translateLabel(user, "Date/Time") + "</th>  "
                            + "<th st=\"3\">" + translateLabel(user, "DeadLine") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Qty") + "</th>"
                            + "<th st=\"2\">" + translateLabel(user, "Unit Price") + "</th> \n"
                            + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Amount") + "</th>"
                            + "<th st=\"0\">" + translateLabel(user, user.getDepartmentLabel()) + "</th>    \n"
                            + "<th st=\"0\">" + translateLabel(user, "Requester") + "</th>    \n"
                            + "<th st=\"0\">" + translateLabel(user, "Description") + "</th>    \n"
                            + "<th st=\"5\">" + translateLabel(user, user.getUserLabel()) + "-ID</th>"
                            + "                "
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");

                }
                if (rpMode == 2) {
                    // Opens the XML root with pagination data, the multi-office flag and the
                    // user-level approval flag. The matching </data> is appended only after all
                    // rows and totals.
                    appendString(sbf, "<data>" + buildPaginationXml(user, db, queryParts, dynamicQuery)
                            + "<MO>" + user.getMultiOfficeLocation() + "</MO>"
                            + "<CanAprove>" + canLoge + "</CanAprove>"
                    );
                }

                // Keyed by currency ID. With the group-currency option every row is added under
                // key 0; otherwise each row goes under its own Currency value.
                Map<Integer, CurrencyTotals> totalsMap = new HashMap<>();

                int row_num = 0;
                while (rs.next()) {
                    if (row_num == 1) {
                        row_num = 0;
                    } else {
                        row_num = 1;
                    }

                    sn++;

                    //set if the loged in user can aprove or edit the requisition
                    int can_aprove = 0, can_edit = 0;
                    // A row can be approved only when the user holds 57 or 58 and the row is
                    // pending (Status 0). Approved (1) and canceled (-1) rows never get a
                    // checkbox.
                    if (canLoge == 1 && rs.getInt("Status") == 0) {
                        can_aprove = 1;
                    }
                    // Editing is offered only to the user who registered the row, and again only
                    // while it is pending.
                    if (rs.getInt("UserID") == user.getUserId() && rs.getInt("Status") == 0) {
                        can_edit = 1;
                    }

                    if (rpMode == 1) {
                        // Writes the first seven cells. The row is left open because the price
                        // cells depend on the currency switch below and the remaining cells follow
                        // it.
                        appendString(sbf, "<tr>"
                                + "<td>" + rs.getString("ID")
                                + "<a href=\"Fin_RequisitionViewDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                + " title=\"Details of  Requisition with ID:" + rs.getString("ID") + "\" "
                                + "            ><i class=\"taskicon fa fa-info-circle\"/></a>" + (can_edit == 1 ? "<a href=\"Fin_RequisitionEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                + " title=\"Edit Requisition with ID:" + rs.getString("ID") + "\" "
                                + "            ><i class=\"taskicon fa fa-pencil\"/></a>" : "") + "</td>"
                                + "\t\t<td>" + (rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>" : "")
                                + (rs.getInt("Status") == 0 ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>"
                                        + (can_aprove == 1 ? "<input class=\"acc\" value=\"" + rs.getString("ID") + "\"  cbig=\"1\" type=\"checkbox\" onchange=\"RequisitionIDS_update(this.checked,this.value)\"  />" : "") : "")
                                + (rs.getInt("Status") == -1 ? "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />" : "") + ""
                                + "</td>\t\n"
                                + "\t\t<td>" + (rs.getInt("Priority") == 1 ? translateLabel(user, "Low") : (rs.getInt("Priority") == 2 ? (translateLabel(user, "Medium")) : (translateLabel(user, "High")))) + "</td>"
                                + (user.getMultiOfficeLocation() == 1 ? "<td>" + rs.getString("LocationID") + " : " + rs.getString("OfficeLocation") + "</td>" + "" : "")
                                + "                   <td>" + formatDateAmPm(user.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>\t\n"
                                + "<td>" + formatDateWithFallback(user.timeZoneOffset, rs.getString("DeadLine"), rs.getString("DateTime_")) + "</td>"
                                + "<td>" + rs.getString("Qty") + "</td>\t\n"
                                + "" + "");
                    }
                    if (rpMode == 2) {
                        // Opens a Result element and leaves it unterminated, so the currency
                        // attributes from the switch below can be added before " />" closes it.
                        // Requester and Description pass through escapeMarkup because they sit
                        // inside double-quoted attributes.
                        appendString(sbf, "<Result SN=\"" + sn + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Status=\"" + rs.getString("Status") + "\" "
                                + "Priority=\"" + rs.getString("Priority") + "\" "
                                + "UserID=\"" + rs.getString("UserID") + " : " + user.getStaffNameByIndex(rs.getInt("UserID")) + "\" "
                                + "DateTime=\"" + formatDateAmPm(user.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "DeadLine=\"" + formatDateWithFallback(user.timeZoneOffset, rs.getString("DeadLine"), rs.getString("DateTime_")) + "\" "
                                + "Description=\"" + escapeMarkup(rs.getString("Description")) + "\" "
                                + "Qty=\"" + rs.getString("Qty") + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + " : " + rs.getString("OfficeLocation") + "\" "
                                + "Requester=\"" + escapeMarkup(rs.getString("Requester")) + "\" "
                                + "Depts=\"" + rs.getString("Depts") + "\" "
                                + "CanAprove=\"" + can_aprove + "\" "+ "CanEdit=\"" + can_edit + "\" "  + "");
                    }

                    // Defaults used unless the switch changes them: key 0 and rate 1.0. Only
                    // option 1 changes the rate, and only the default branch changes the key.
                    int currencyId = 0;
                    float toGCRate = 1.0f;

                    // Option 1 converts amounts to the group currency by multiplying by the row's
                    // ToGCRate. Any other option shows the row's own currency. For example,
                    // UnitPrice 12.5, Qty 4 and ToGCRate 2.0 give an amount of 100 under option 1
                    // and 50 otherwise.
                    switch (currencyOption) {
                        case 1:

                            if (rpMode == 1) {
                                appendString(sbf, "<td>" + formatDoubleWithPrefix(rs.getDouble("UnitPrice") * rs.getFloat("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>"
                                        + "<td>" + formatDoubleWithPrefix(rs.getDouble("UnitPrice") * rs.getInt("Qty") * rs.getFloat("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>"
                                        + "" + "");
                            }
                            if (rpMode == 2) {
                                appendString(sbf, "Currency=\"" + user.getCurrencyHtmlEntity() + "\" "
                                        + "UnitPrice=\"" + formatNumber(rs.getDouble("UnitPrice") * rs.getFloat("ToGCRate"), 2) + "\" "
                                        + "Amount=\"" + formatDouble(rs.getDouble("UnitPrice") * rs.getInt("Qty") * rs.getFloat("ToGCRate")) + "\" ");
                            }

                            // Keeping the rate here makes the total added below use the same
                            // converted amount that was just shown, while currencyId stays 0, so
                            // all converted rows sum together.
                            toGCRate = rs.getFloat("ToGCRate");

                            break;
                        default:
                            if (rpMode == 1) {
                                appendString(sbf, "<td>" + formatDoubleWithPrefix(rs.getDouble("UnitPrice"), user.getCurrencyHtmlEntity()) + "</td>"
                                        + "<td>" + formatDoubleWithPrefix(rs.getDouble("UnitPrice") * rs.getInt("Qty"), user.getCurrencyHtmlEntity()) + "</td>"
                                        + "" + "");
                            }
                            if (rpMode == 2) {
                                appendString(sbf, "Currency=\"" + user.getCurrencyEntityById(rs.getInt("Currency")) + "\" "
                                        + "UnitPrice=\"" + formatNumber(rs.getDouble("UnitPrice"), 2) + "\" "
                                        + "Amount=\"" + formatNumber(rs.getDouble("UnitPrice") * rs.getInt("Qty"), 2) + "\" ");
                            }

                            // Unconverted rows are grouped by their own currency, so totals for
                            // different currencies are never added together.
                            currencyId = rs.getInt("Currency");

                            break;
                    }

                    // Creates the totals bucket the first time a currency ID appears. Slot 2 of
                    // CurrencyTotals is the one both written here and read when the totals are
                    // printed.
                    CurrencyTotals currencyTotal = totalsMap.get(currencyId);
                    if (currencyTotal == null) {
                        currencyTotal = new CurrencyTotals(currencyId);
                        totalsMap.put(currencyId, currencyTotal);
                    }
                    // Accumulates UnitPrice × Qty × rate. In the example above that adds 100 to
                    // key 0 under option 1, or 50 to the row's currency key otherwise.
                    currencyTotal.add(2, rs.getDouble("UnitPrice") * rs.getInt("Qty") * toGCRate);
                    if (rpMode == 1) {
                        // Finishes the HTML row with the remaining cells after the two price
                        // cells, then closes it.
                        appendString(sbf, "<td>" + rs.getString("Depts") + "</td>\t\n"
                                + "<td>" + escapeMarkup(rs.getString("Requester")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("Description")) + "</td>"
                                + "<td>" + rs.getString("UserID") + " : " + user.getStaffNameByIndex(rs.getInt("UserID")) + "</td>"
                                + "               "
                                + "</tr>"
                                + "");
                    }
                    if (rpMode == 2) {
                        // Closes the Result element opened before the currency switch.
                        appendString(sbf, " />\t");
                    }
                }
                // The result set is read once, row by row, and released here after the loop.
                rs.close();

                if (rpMode == 1) {
                    appendString(sbf, "</tbody></table></div>");
                    appendString(sbf, this.buildPaginationNav(user, db, queryParts, dynamicQuery));
                    // In HTML mode the table is closed before the pagination links and the record
                    // count are appended beneath it.
                    appendString(sbf, this.buildTotalsHtml(user, queryParts, (translateLabel(user, "Total") + " " + translateLabel(user, "Records")), formatDouble(sn)));
                }
                if (rpMode == 2) {
                    appendString(sbf, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble(sn) + "\"/>");
                }

                // Display totals for each currency type in the totalsMap
                totalsMap.forEach((currency, total) -> {
                    if (rpMode == 1) {
                        appendString(sbf, this.buildTotalsHtml(user, (translateLabel(user, "Total")), formatDoubleWithPrefix(total.getTotal(2), user.getCurrencyEntityById(total.getCurrencyId()))));
                    }
                    if (rpMode == 2) {
                        appendString(sbf, "<Totals    Name=\"Total\"  Currency=\"" + user.getCurrencyEntityById(total.getCurrencyId()) + " \"" + " Value=\"" + formatNumber(total.getTotal(2), 2) + "\"/> \n");
                    }

                    // Each bucket is reset after it is printed, and the map is then cleared.
                    total.reset();
                });
                totalsMap.clear();
                totalsMap = null;
                if (rpMode == 2) {
                    appendString(sbf, "</data>");

                }
                // The batch form is written only for the HTML table and only for users with
                // approval rights. It starts hidden and is shown by the script once at least one
                // checkbox is ticked.
                if (rpMode == 1 && canLoge == 1) {
                    // The script keeps the ticked IDs in the hidden RequisitionIDS field, each
                    // wrapped in commas. For example, ticking 7 then 9 gives ",7,,9,", and
                    // unticking 7 removes ",7," to leave ",9,". The form is hidden again when the
                    // field becomes empty.
                    appendString(sbf, "<script> "
                            + "                    function RequisitionIDS_update(isticked,val)\n"
                            + "                    {\n"
                            + "                     if(isticked) $$('RequisitionIDS').value+=\",\"+val+\",\";\n"
                            + "                     else $$('RequisitionIDS').value=$$('RequisitionIDS').value.replace(\",\"+val+\",\",\"\");\n"
                            + "                     if($$$('RequisitionIDS')==\"\") $(\"#RequisitionIDS_form\").hide();\n"
                            + "                     else $(\"#RequisitionIDS_form\").show();\n"
                            + "                    }\n"
                            + "</script>"
                            + "<form method=\"post\" \n"
                            + "   id=\"RequisitionIDS_form\"    action=\"Fin_RequisitionBatchUpdate.jsp\""
                            + "    rpMode=\"5\"   class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">");
                            // Writes the form's hidden token fields between the opening form tag
                            // and the rest of its body.
                            this.writeHiddenTokens(sbf, scriptName, user);
                            appendString(sbf, "<hr/>"
                            + "<input type=\"hidden\" id=\"RequisitionIDS\" name=\"RequisitionIDS\" style=\"display:none\" /><h3 class=\"view_totals\">" + translateLabel(user, "With Selected/Checked") + "</h3>");
                // The Type select posts 0 to ignore, 1 to approve or -1 to cancel. These match the
                // status values shown in the table.
                this.writeFormGroupField(sbf, user, "Approve/Cancel", ("<select name=\"Type\" class=\"form-control\"><option value=\"0\">" + translateLabel(user, "Ignore") + "</option>"
                        + "<option value=\"1\">" + translateLabel(user, "Approve") + "</option><option value=\"-1\">" + translateLabel(user, "Cancel") + "</option></select>"));
                // The optional comment sent with the batch update is limited to 150 characters in
                // the browser.
                this.renderTextArea(sbf, user, "Comment", "", translateLabel(user, "Your Comment"), null, true, "rows", "3", "maxlength", "150");
                appendString(sbf, "<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" "
                        + "type=\"submit\" value=\"Batch Update\" /></label>  \n"
                        + "<hr/></form>");
               
            }
            break;
            case 4:
            case 5:
                break;
            default:
                // Search form for requisitions

                this.writeSearchBox(sbf, user, scriptName);

                // The two radio buttons set DateObject to DateTime (checked by default) or
                // DeadLine, which the listing branch uses to pick the date column for the range.
                this.writeFormGroupField(sbf, user, translateLabel(user, "Date") + " "
                        + translateLabel(user, "parameter") + " " + translateLabel(user, "to") + " " + translateLabel(user, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\" onclick=\"$('#" + scriptName + "dateparameter').show('slow')\" checked    />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DeadLine\" onclick=\"$('#" + scriptName + "dateparameter').show('slow')\"   />DeadLine \n"
                        + "\t\t\n");
                appendString(sbf, "<div id=\"" + scriptName + "dateparameter\" >   \n");
                this.renderBlankDateRange(sbf, user);
                appendString(sbf, "</div>");

                this.appendCurrencyFields(sbf, user, scriptName);
                // Uses the same access codes, 64 and 57, that the listing branch uses when
                // building its location filter.
                this.renderLocationSelect(sbf, user, "64,57");
                this.renderTextInput(sbf, user, "ID",
                        isNotNullString(this.getParamString(request, "ID")) ? this.getSanitizedParam(request, "ID") : "", translateLabel(user, "ID"));
                // Status options use the same values the table maps to icons: 1 Approved, 0
                // Pending, -1 Canceled. The empty Any option leaves Status unfiltered.
                this.writeFormGroupField(sbf, user, translateLabel(user, "Status"), ("<select class=\"form-control\" name=\"Status\"><option value=\"\">" + translateLabel(user, "Any") + "</option>"
                        + "<option value=\"1\"  >" + translateLabel(user, "Approved") + "</option>"
                        + "<option value=\"0\"   >" + translateLabel(user, "Pending") + "</option><option value=\"-1\"   >" + translateLabel(user, "Canceled") + "</option>"
                        + "</select>"));
                this.writeFormGroupField(sbf, user, translateLabel(user, "Priority"), ("<select class=\"form-control\" name=\"Priority\"><option value=\"\">" + translateLabel(user, "Any") + "</option>"
                        + "<option value=\"1\" >" + translateLabel(user, "Low") + "</option>"
                        + "<option value=\"2\"   >" + translateLabel(user, "Medium") + "</option>"
                        + "<option value=\"3\"   >" + translateLabel(user, "High") + "</option>"
                        + "</select>"));
                this.renderDeptSelect(sbf, user);
                this.renderTextInput(sbf, user, "Requester", translateLabel(user, "Requester"));
                this.renderTextInput(sbf, user, "Description", translateLabel(user, "Description"));
                // Pre-fills the picker with a UserID from the current request, if one was sent.
                this.renderPopupPicker(sbf, user, "userpicker", "UserID",
                        isNotNullString(this.getParamString(request, "UserID")) ? this.getSanitizedParam(request, "UserID") : "",
                        translateLabel(user, "Registered By"));

                this.writeFetchDataForm(sbf, user, scriptName);
                break;
        }

        // Sends whatever sbf holds, which is empty for modes 4 and 5, together with the translated
        // page title and the mode.
        this.renderResponse(request, response, db, user, translateLabel(user, "View Requisitions"), sbf, rpMode);

    }

    // Escapes the five markup-significant characters so text can sit in element content or in
    // single- or double-quoted attributes. For example, A&B "x" becomes A&amp;B &quot;x&quot;. A
    // null input returns null, which string concatenation then writes as the text null.
    private static String escapeMarkup(String text) {
        if (text == null) {
            return null;
        }
        // The builder starts at the input length, which is enough when nothing needs escaping;
        // each escaped character makes the output longer.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description string for the servlet container.
        return "Servlet/Page Fin_RequisitionView";
    }
}
