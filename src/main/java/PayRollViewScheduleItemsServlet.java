/*
 * Serves the payroll scheduled-items page: either a search form, or the results of a filtered,
 * paged query over scheduled items as an HTML table or XML. The rpMode request value picks the
 * path. 1 gives HTML, 2 gives XML, 3 runs the query but writes no rows or totals, 4 and 5 write
 * nothing, and any other value shows the form. Every path collects its markup in one
 * StringBuilder, which renderResponse receives together with rpMode. Per-row edit and cancel links
 * depend on access id 504 and on the item still being pending.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PayRollViewScheduleItems", urlPatterns = {"/Fin_PayRollViewScheduleItems", "/Fin_PayRollViewScheduleItems.jsp"})
public class PayRollViewScheduleItemsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "506", true);
        String scriptName = getScriptName(request);
        StringBuilder out = new StringBuilder();
        // Any rpMode outside 1–5, 0 included, falls into the default branch and renders the search
        // form.
        int rpMode = getIntParam(request, "rpMode");
        // The default label sits between the other cases, but Java matches cases by value, not by
        // position, so cases 1, 2 and 3 are still reached.
        switch (rpMode) {
            case 4: {
                break;
            }
            case 5: {
                break;
            }
            default: {
                writeSearchBox(out, userContext, scriptName, new String[0]);
                renderLocationSelect(out, userContext);
                renderBlankDateRange(out, userContext);
                // The DateObject radio chooses which stored date the date range filters on:
                // "DateTime" (checked by default) or "Date". The chosen value reaches the query
                // builder unchanged through the DateObject key.
                writeFormGroupField(out, userContext,(translateLabel(userContext,"Date")+" "+translateLabel(userContext,"parameter")+" "+translateLabel(userContext,"to")+" "+translateLabel(userContext,"use")),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked  />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"Date\"   />" + translateLabel(userContext, "Value") + " " + translateLabel(userContext, "Date") + " \n");
                writeFormGroupStart(out, userContext, translateLabel(userContext, "PayRoll Item"));
                appendString(out, "<select class=\"form-control\" name=\"ItemID\" ><option Mode=\"1\" value=\"\">" + translateLabel(userContext, "Select") + "</option>");
                // Lists every payroll item. Items with Mode 1 are labelled percent-based and any
                // other Mode is labelled a direct amount.
                QueryResult crs = db.executeQuery("SELECT * FROM `payrollitems` ");
                while (crs.next()) {
                    appendString(out, "<option value=\"" + escapeMarkup(crs.getString("ID")) + "\">" + escapeMarkup(crs.getString("Name")) + " : " + (crs.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount") + "</option>");
                }
                // The item cursor is closed before the form goes on, so it is not left open while
                // the remaining fields are built.
                crs.close();
                appendString(out, "    </select>");
                writeFormGroupEnd(out, userContext);
                // An empty value means any status. "1" and "0" are the same codes each row is
                // later tested against: 1 is shown as processed, and 0 is what allows editing.
                writeFormGroupField(out, userContext,translateLabel(userContext,"Status"),"<select class=\"form-control\" name=\"Status\"><option value=\"\">"+translateLabel(userContext,"Any")+"</option>" +
                                "<option value=\"1\" >"+translateLabel(userContext,"Processed")+"</option>" +
                                "<option value=\"0\" >"+translateLabel(userContext,"Pending")+"</option></select>");
                // Pre-fills the remark and the two pickers with the sanitized request values, so a
                // form shown again keeps what was entered; a missing parameter gives an empty
                // field.
                renderTextInput(out, userContext, "Remark", isNotNullString(getParamString(request, "Remark")) ? getSanitizedParam(request, "Remark") : "", translateLabel(userContext, "Remark"));
                renderPopupPicker(out, userContext, "staffpicker", "StaffID", isNotNullString(getParamString(request, "StaffID")) ? getSanitizedParam(request, "StaffID") : "", translateLabel(userContext, userContext.getStaffLabel()) + "-ID", new String[0]);
                renderPopupPicker(out, userContext, "userpicker", "UserID", isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "", translateLabel(userContext, "Registered By") + "(" + translateLabel(userContext, userContext.getUserLabel()) + "-ID)", new String[0]);
                writeFetchDataForm(out, userContext, scriptName);
                break;
            }
            case 1:
            case 2:
            case 3: {
                String startDateTime = getStartDateFilter(request, userContext);
                String stopDateTime = getStopDateFilter(request, userContext);
                String locationID = buildLocationFilter(request, userContext, db);
                String DateObject = null;
                // Falls back to "DateTime" when no DateObject is sent, matching the radio button
                // that is checked by default.
                DateObject= isNotNullString(getParamString(request, "DateObject")) ? getSanitizedParam(request, "DateObject") : "DateTime";

                String UserID = null;
                String StaffID = null;
                String ItemID = null;
                String Remark = null;
                String Status = null;
                // Each filter defaults to an empty string, so the isNotBlank checks below leave it
                // out of the query rather than filtering on an empty value.
                Remark= isNotNullString(getParamString(request, "Remark")) ? getSanitizedParam(request, "Remark") : "";
                UserID=isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "";
                StaffID=isNotNullString(getParamString(request, "StaffID")) ? getSanitizedParam(request, "StaffID") : "";
                ItemID=isNotNullString(getParamString(request, "ItemID")) ? getSanitizedParam(request, "ItemID") : "";
                Status=isNotNullString(getParamString(request, "Status")) ? getSanitizedParam(request, "Status") : "";
                
                // The map holds only the filters that were given. Its keys are the names
                // buildPayrollScheduledItemQuery looks up, and orderby is always set to "1".
                Map<String, String> parameters = new HashMap<>();
                if (isNotBlank(locationID)) parameters.put("LocationID", locationID);
                if (isNotBlank(Status)) parameters.put("Status", Status);
                if (isNotBlank(UserID)) parameters.put("UserID", UserID);
                if (isNotBlank(StaffID)) parameters.put("StaffID", StaffID);
                if (isNotBlank(ItemID)) parameters.put("ItemID", ItemID);
                if (isNotBlank(Remark)) parameters.put("Remark", Remark);
                if (isNotBlank(startDateTime)) parameters.put("startDate", startDateTime);
                if (isNotBlank(stopDateTime)) parameters.put("stopDate", stopDateTime);
                if (isNotBlank(DateObject)) parameters.put("DateObject", DateObject);
                parameters.put("orderby", "1");
                
                QueryParts pageInfo = this.createPageInfo(request, userContext);
                String sqlBody = SqlQueries.buildPayrollScheduledItemQuery(parameters);
                // The paging prefix comes right after SELECT, then the builder's body, then the
                // limit clause, giving "SELECT " + prefix + body + " " + limit. This same sql
                // string is handed to both pagination helpers.
                String sql = "SELECT "+pageInfo.getSelectPrefix()+sqlBody+ " "+ pageInfo.limitClause;
                QueryResult rs = db.executeQuery(sql);
                int rowcount = 0;
                int i = 0;
                if (rpMode == 1) {
                    // The header has 14 columns in the same order as the 14 cells each row writes.
                    // The aggregateable class marks only Qty, Amount and Total.
                    appendString(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">" + translateLabel(userContext, "Date") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + translateLabel(userContext, "Value Date") + "</th>"
                            + "<th title=\""+translateLabel(userContext,"Status")+"\" st=\"0\">Sts</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, userContext.getStaffLabel()) + "</th> "
                            + "<th st=\"0\">" + translateLabel(userContext, "Item Name") + "</th>  \n"
                            + "<th  title=\""+translateLabel(userContext,"Percentage Used")+"\"  st=\"1\">%</th>  \n"
                            + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(userContext, "Qty") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(userContext, "Amount") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(userContext, "Total") + "</th>"
                            + "<th  st=\"1\">" + translateLabel(userContext, "Reg. By") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Remark") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "PFA") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "PSA") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                } else if (rpMode == 2) {
                    appendString(out, "<data>"+buildPaginationXml(userContext, db, pageInfo, sql));
                }
                // Edit access is looked up once for the whole listing, then combined with each
                // row's status.
                boolean has_edit_access=false;
                if(userContext.hasAccessId(504)){
                    has_edit_access=true;
                }
                // GrossPay adds Qty × Amount over the rows returned, which is only the current
                // page because of the limit clause. For example, rows with Qty 2 at 150.00 and Qty
                // 1 at 50.00 give 350.00.
                double GrossPay=0;
                while (rs.next()) {
                    if (i == 1) {
                        i = 0;
                    } else {
                        i = 1;
                    }
                    rowcount++;
                    GrossPay=GrossPay+(rs.getInt("Qty")*rs.getDouble("Amount"));
                    // only pending items can be edited or cancelled
                    boolean edit_access = has_edit_access && rs.getInt("Status")==0;
                    if (rpMode == 1) {//HTML
                    // The ID cell holds the edit and cancel links only when edit_access is true.
                    // "Date Written" joins the DateTime and DateTime_ columns before time-zone
                    // conversion, and the value-date cell also receives DateTime_. Any Status
                    // other than 1 is shown with the pending icon.
                    appendString(out, "<tr><td>                    " + rs.getString("ID")
                            + (edit_access ? ("<a href=\"Fin_PayRollEditScheduleItem.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"Edit  PayRoll Shedule Item: ID=" + rs.getString("ID") + "" + "\">" 
                            + "<i class=\"taskicon fa fa-pencil\"/>" + "</a>"
                            + "<a href=\"Fin_PayRollDelScheduleItem.jsp?t=1&ID=" + rs.getString("ID") + "\" title=\"" + translateLabel(userContext, "Cancel this record") + "\">" 
                            + "<i class=\"taskicon red fa fa-times \"  />" + "</a>") : "")+"</td>"
                            + "<td>" + convertDateTimeZone(userContext.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>\t\t\n"
                            + "<td>" + formatDateWithFallback(userContext.timeZoneOffset, rs.getString("Date"), rs.getString("DateTime_")) + "</td>\t\t\n"
                            + "<td>" + (rs.getInt("Status")==1?"<i class=\"taskicon fa fa-check \" alt=\"Proccessed\"/>":"<i class=\"taskicon fa fa-times-circle \" alt=\"Pending\" />")+ "</td>"
                            + "<td>" + escapeMarkup(rs.getString("StaffID")) + " : " + escapeMarkup(rs.getString("FullName")) + "</td>"
                            + "<td>" + escapeMarkup(rs.getString("Name")) + "</td>"
                            + "<td>" + formatDouble(rs.getDouble("Percent")) + "</td>"
                            + "<td>" + rs.getInt("Qty") + "</td>"
                            + "<td>" + formatDoubleWithPrefix(rs.getDouble("Amount"), userContext.getCurrencyHtmlEntity()) + "</td>"
                            + "<td>" + formatDoubleWithPrefix(rs.getInt("Qty")*rs.getDouble("Amount"), userContext.getCurrencyHtmlEntity()) + "</td>"
                            + "<td>" + escapeMarkup(rs.getString("UserID")) + "</td>"
                            + "<td>" + escapeMarkup(rs.getString("Remark")) + "</td>"
                            + "<td>" + escapeMarkup(rs.getString("PFA")) + "</td>"
                            + "<td>" + escapeMarkup(rs.getString("PSA")) + "</td>"
                            + "</tr>");
                    }// end if HTML
                    else if (rpMode == 2) {//XML    
                    // Writes one self-closing Result element per row. SN is the running row count
                    // starting at 1. Amount and Total carry the currency entity plus two decimals;
                    // for example, Qty 3 at 12.5 gives Total "<entity> 37.50". Editable and
                    // CanRevert both mirror edit_access.
                    appendString(out, "<Result SN=\"" + rowcount + "\" " + "ID=\"" + rs.getString("ID") + "\" "+ "DateTime=\"" + convertDateTimeZone(userContext.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "+ "Date=\"" + formatDateWithFallback(userContext.timeZoneOffset, rs.getString("Date"), rs.getString("DateTime_")) + "\" "+ "Status=\"" + rs.getInt("Status") + "\" "+ "Qty=\"" + rs.getInt("Qty") + "\" "+ "Amount=\"" + userContext.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("Amount"), 2) + "\" "+ "Total=\"" + userContext.getCurrencyHtmlEntity() + " " + formatNumber(rs.getInt("Qty")*rs.getDouble("Amount"), 2) + "\" "+ "ItemID=\"" + escapeMarkup(rs.getString("ItemID")) + "\" "+ "Name=\"" + escapeMarkup(rs.getString("Name")) + "\" "+ "Percent=\"" + formatNumber(rs.getDouble("Percent"),2) + "\" "+ "StaffID=\"" + escapeMarkup(rs.getString("StaffID")) + "\" "+ "FullName=\"" + escapeMarkup(rs.getString("FullName")) + "\" "+ "UserID=\"" + escapeMarkup(rs.getString("UserID")) + "\" "+ "Remark=\"" + escapeMarkup(rs.getString("Remark")) + "\" "+ "PFA=\"" + escapeMarkup(rs.getString("PFA")) + "\" "+ "PSA=\"" + escapeMarkup(rs.getString("PSA")) + "\" "+ "Editable=\"" + (edit_access?1:0) + "\" "+ "CanRevert=\"" + (edit_access?1:0) + "\" "+ "/>\t");
                    }//end if XML

                }

                // Closed after the loop. Mode 3 also walks and closes the cursor, but none of the
                // output branches writes anything for it.
                rs.close();

                if (rpMode == 1) {//HTML
                    appendString(out, "</tbody></table></div>");
                    // The navigation is built from the same sql and pageInfo as the query, so it
                    // describes the page just shown.
                    appendString(out, buildPaginationNav(userContext, db, pageInfo, sql));
                    // The record count is the number of rows on this page, not the full match
                    // count.
                    appendString(out, buildTotalsHtml(userContext, pageInfo, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble(rowcount)));
                    appendString(out, buildTotalsHtml(userContext, translateLabel(userContext, "Total Amount"), formatDoubleWithPrefix(GrossPay, userContext.getCurrencyHtmlEntity())));
                } else if (rpMode == 2) {//XML
                    // The record-count total is given an empty Currency attribute, because it is a
                    // count and not an amount.
                    appendString(out, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble(rowcount) + "\"/>");
                    appendString(out, "<Totals Currency=\"" + userContext.getCurrencyHtmlEntity() + "\" Name=\"Total Amount\" Value=\"" + formatNumber(GrossPay, 2) + "\"/>");
                    appendString(out, "</data>");
                }//end if XML

                break;
            }
        }//END SWITCH

        // Called on every path, including modes 3, 4 and 5, which leave out empty or holding only
        // part of the output.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "View Payroll Scheduled Items"), out, rpMode);
    }

    // Replaces the five characters &, <, >, " and ' with entities so that database text cannot
    // break the HTML or XML around it. For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. A
    // null input returns null, which string concatenation then prints as "null".
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_PayRollViewScheduleItems";
    }
}
