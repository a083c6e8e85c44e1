/*
 * Builds a receipts-by-location report in two stages: a filter form when rpMode is not 1 to 5, and
 * for rpMode 1 to 3 a table with one amount column per office location plus a total column. The
 * receipts query, ordered by the chosen date column, is walked once, with rows grouped by
 * consecutive equal date values. Each group ends in a subtotal row built from per-location
 * accumulators, which are then reset, while a second set is never reset and feeds the footer's
 * grand totals. The locations result is rewound with beforeFirst and reused for every header, cell
 * and total loop, so the column order stays the same throughout.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_ReceiptViewLocations", urlPatterns = {"/Sales_ReceiptViewLocations", "/Sales_ReceiptViewLocations.jsp"})
public class ReceiptViewLocationsServlet extends BankedCashServlet {

    //<singlerecord>

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase agent, UserContext user) {

        renderPage(request, response, user, agent);

        hasModuleAccess(request, user, agent, "17", true);
        String sid = getScriptName(request);

        StringBuilder strBuilder = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {

                String startDate = getStartDateFilter(request, user);
                String stopDate = getStopDateFilter(request, user);
                String locationid = buildLocationFilter(request, user, agent);
                // DateObject is narrowed to DateTime or DateTimeWritten because it is spliced into
                // the order by clause and read back from each row as a column name.
                String dateObject = "DateTime";
                if (isNotBlank(getParamString(request, "DateObject"))) {
                    String requestedDateObject = getSanitizedParam(request, "DateObject");
                    if ("DateTime".equals(requestedDateObject) || "DateTimeWritten".equals(requestedDateObject)) {
                        dateObject = requestedDateObject;
                    }
                }

                int showeachtransaction;
                // Any showeachtransaction value other than 1 counts as 0, the summary mode that
                // writes only subtotal rows.
                if (getIntParam(request, "showeachtransaction") == 1) {
                    showeachtransaction = 1;
                } else {
                    showeachtransaction = 0;
                }

                // No UserID filter is taken from the request here; the only UserID entry is the
                // one added below for users without access id 244, limiting them to their own
                // receipts.
                Map<String, String> clauseMap = new HashMap<>();

                if (isNotBlank(locationid)) {
                    clauseMap.put("LocationID", locationid);
                }
                if (isNotBlank(startDate)) {
                    clauseMap.put("startDate", startDate);
                }
                if (isNotBlank(stopDate)) {
                    clauseMap.put("stopDate", stopDate);
                }
                if (isNotBlank(dateObject)) {
                    clauseMap.put("DateObject", dateObject);
                }
                if (!user.hasAccessId(244)) {
                    clauseMap.put("UserID", user.getUserId() + "");
                }

                //distribution by LocationID
                QueryResult locations = agent.query(" select `ID`, `Name`  from `off_locations` where `ID`>0 ");
                // receiptsFilteredQuery supplies everything after SELECT; the ascending order on
                // the date column is what lets the loop below find a group boundary by comparing
                // each row with the previous one.
                QueryResult rows = agent.query("SELECT " + SqlQueries.receiptsFilteredQuery(user.getSettingTextOrZero("ReceiptRevertionLimit"), false, false, clauseMap) + "order by `" + dateObject + "` asc");
                // In detail mode four extra headers (Purpose, Payment Mode, customer, office
                // location) sit between Day and the location columns, and body and subtotal rows
                // pad the same four positions so the columns line up.
                appendString(strBuilder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" ><thead>"
                        + "<tr><th class=\"aggdate\" st=\"4\">" + translateLabel(user, "Date") + "</th>"
                        + "<th st=\"0\">Day</th>"
                        + ((showeachtransaction == 0) ? ""
                        : "<th st=\"0\">" + translateLabel(user, "Purpose") + "</th>  "
                        + "<th st=\"0\">" + translateLabel(user, "Payment Mode") + "</th>"
                        + "<th st=\"0\">" + translateLabel(user, user.getCustomerLabel()) + "</th>" + "<th st=\"0\" >" + translateLabel(user, user.getOfficeLocationLabel()) + "</th>"
                        ) + "");
                // One header per location, in the order the locations query returns them; every
                // later loop over locations relies on the same order.
                while (locations.next()) {
                    appendString(strBuilder, "<th st=\"0\" >" + locations.getString("Name") + "</th>");
                }

                appendString(strBuilder, "<th st=\"0\">" + translateLabel(user, "Total") + "</th>  "
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
                String curMonth = "";
                double monthTotal = 0;

                // per-location totals, indexed by location ID - 1, padded up to the highest ID
                ArrayList<Accumulator> gTotals = new ArrayList<>();
                // totals holds the current group's sums and gTotals the whole report's sums, both
                // indexed by location ID minus one.
                ArrayList<Accumulator> totals = new ArrayList<>();
                locations.beforeFirst();
                while (locations.next()) {
                    // Location IDs need not be contiguous: with IDs 1, 3 and 7 both lists reach
                    // size 7 and ID 3 uses index 2, while the slots for absent IDs are never read.
                    while (gTotals.size() < locations.getInt("ID")) {
                        gTotals.add(new Accumulator());
                        totals.add(new Accumulator());
                    }
                }
                String ptype;
                while (rows.next()) {
                    // A subtotal is written when the date value changes, but not on the first row
                    // while curMonth is still empty; values are compared as strings, so each
                    // distinct date value forms its own group. In summary mode this row carries
                    // the date and day name, and in detail mode it is a bold italic Total row
                    // instead.
                    if (!curMonth.isEmpty() && !(curMonth.equals(rows.getString(dateObject)))) {
                        appendString(strBuilder, "<tr class=\"" + ((showeachtransaction == 0) ? "" : "bold1 ital") + "\">"
                                + "<td>" + ((showeachtransaction == 0) ? toDisplayDate(curMonth) : "") + "</td>" + "<td>" + ((showeachtransaction == 0) ? DateRangeBuilder.dayNameOf(curMonth, agent) : "") + "</td>"
                                + ((showeachtransaction != 0) ? ("<td>Total</td><td></td><td></td><td></td>") : "")
                        );

                        locations.beforeFirst();
                        while (locations.next()) {
                            appendString(strBuilder, "<td>" + formatDoubleWithPrefix(totals.get(locations.getInt("ID") - 1).getValue(), user.getCurrencyHtmlEntity()) + "</td>");
                        }
                        appendString(strBuilder, "<td>" + formatDoubleWithPrefix(monthTotal, user.getCurrencyHtmlEntity()) + "</td>"
                                + "</tr>");
                        if (showeachtransaction != 0) {
                            // In detail mode a spacer row follows each subtotal: six blank cells
                            // for the fixed columns, one per location and one for the total.
                            appendString(strBuilder, "<tr><td> </td><td> </td><td> </td><td> </td><td> </td><td> </td>");
                            locations.beforeFirst();
                            while (locations.next()) {
                                appendString(strBuilder, "<td></td>");
                            }
                            appendString(strBuilder, "<td></td></tr>");
                        }
                        // Group sums are reset only after they are written; gTotals keeps
                        // accumulating across groups.
                        monthTotal = 0;
                        locations.beforeFirst();
                        while (locations.next()) {
                            totals.get(locations.getInt("ID") - 1).setValue(0);
                        }
                    }

                    // curMonth now holds this row's date value, used for its own cells and for the
                    // next boundary check.
                    curMonth = rows.getString(dateObject);
                    ptype = "";
                    // BankPType 1 to 4 adds a suffix to BANK, e.g. 2 shows BANK-Transfer, and any
                    // other value shows plain BANK; CASH is shown whenever PaymentMode is not 1,
                    // whatever BankPType holds.
                    switch (rows.getInt("BankPType")) {
                        case 1: {
                            ptype = "-POS";
                            break;
                        }
                        case 2: {
                            ptype = "-Transfer";
                            break;
                        }
                        case 3: {
                            ptype = "-Deposit";
                            break;
                        }
                        case 4: {
                            ptype = "-Cheque";
                            break;
                        }

                    }
                    if (showeachtransaction != 0) {
                        appendString(strBuilder
                                , "<tr>"
                                + "<td>" + formatDateWithFallback(user.timeZoneOffset, curMonth, rows.getString("DateTime_")) + "</td>"
                                + "<td>" + DateRangeBuilder.dayNameOf(curMonth, agent) + "</td>"
                                + "<td>" + sanitizeSimpleHtml(rows.getString("Purpose")) + "</td>"
                                + "<td>" + (rows.getInt("PaymentMode") == 1 ? "BANK" + ptype : "CASH") + "</td>"
                                + "<td>" + rows.getString("CustomerID") + " : " + rows.getString("CustomerNameMerged") + "</td>"
                                + "<td>" + rows.getString("LocationID") + " : " + rows.getString("OfficeLocation") + "</td>"
                        );
                    }

                    // The amount, Amount times ToGCRate, is shown and summed only under the
                    // location whose ID equals the row's LocationID; a row whose location is not
                    // listed still adds to monthTotal but to no column.
                    locations.beforeFirst();
                    while (locations.next()) {
                        if (showeachtransaction != 0) {
                            appendString(strBuilder, "<td>" + (locations.getInt("ID") == rows.getInt("LocationID") ? formatDoubleWithPrefix(rows.getDouble("Amount") * rows.getDouble("ToGCRate"), user.getCurrencyHtmlEntity()) : "") + "</td>");

                        }
                        if (locations.getInt("ID") == rows.getInt("LocationID")) {
                            totals.get(locations.getInt("ID") - 1).add(rows.getDouble("Amount") * rows.getDouble("ToGCRate"));
                            gTotals.get(locations.getInt("ID") - 1).add(rows.getDouble("Amount") * rows.getDouble("ToGCRate"));
                        }
                    }
                    if (showeachtransaction != 0) {
                        // The per-transaction Total cell stays blank; sums appear only on subtotal
                        // and footer rows.
                        appendString(strBuilder, "<td></td></tr>");
                    }

                    monthTotal += rows.getDouble("Amount") * rows.getDouble("ToGCRate");
                }
                // The last group is closed after the loop; with no rows this still writes one row,
                // with curMonth empty and zero sums.
                appendString(strBuilder, "<tr class=\"" + ((showeachtransaction == 0) ? "" : "bold1 ital") + "\">"
                        + "<td>" + ((showeachtransaction == 0) ? toDisplayDate(curMonth) : "") + "</td>" + "<td>" + ((showeachtransaction == 0) ? DateRangeBuilder.dayNameOf(curMonth, agent) : "") + "</td>"
                        + ((showeachtransaction != 0) ? ("<td>Total</td><td></td><td></td><td></td>") : "")
                );

                locations.beforeFirst();
                while (locations.next()) {
                    appendString(strBuilder, "<td>" + formatDoubleWithPrefix(totals.get(locations.getInt("ID") - 1).getValue(), user.getCurrencyHtmlEntity()) + "</td>");
                }
                appendString(strBuilder, "<td>" + formatDoubleWithPrefix(monthTotal, user.getCurrencyHtmlEntity()) + "</td>"
                        + "</tr>");

                rows.close();
                appendString(strBuilder, ""
                        + "</tbody><tfoot>"
                        + "<tr class=\"total\">"
                        + "<td>TOTALS</td>"
                        + "<td></td>"
                        + ((showeachtransaction == 0) ? "" : "<td></td><td></td><td></td><td></td>")
                );

                // monthTotal is reused for the grand total, summed from gTotals, so it counts only
                // rows matched to a listed location and can be less than the sum of the subtotal
                // Total cells.
                locations.beforeFirst();
                monthTotal = 0;
                while (locations.next()) {
                    appendString(strBuilder, "<td>" + formatDoubleWithPrefix(gTotals.get(locations.getInt("ID") - 1).getValue(), user.getCurrencyHtmlEntity()) + "</td>");
                    monthTotal += gTotals.get(locations.getInt("ID") - 1).getValue();
                }
                appendString(strBuilder, "<td>" + formatDoubleWithPrefix(monthTotal, user.getCurrencyHtmlEntity()) + "</td>"
                        + "</tr>"
                        + "</tfoot>"
                        + "</table>"
                        + "</div>");
                // locations stays open until here because every loop above rewinds and rereads it.
                locations.close();
                break;
            }

            // rpMode 4 and 5 write nothing into strBuilder.
            case 4:
            case 5: {

                break;
            }

            //data selector
            default: {

                // An empty jsAdd gives the search box no callback; this page defines no chart
                // script.
                String[] jsAdd = new String[]{};

                writeSearchBox(strBuilder, user, sid, jsAdd);
                renderBlankDateRange(strBuilder, user);
                renderLocationSelect(strBuilder, user);

                String dateApplicabilityOptions = "";
                dateApplicabilityOptions += "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + translateLabel(user, "Value") + " " + translateLabel(user, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + translateLabel(user, "Date") + " " + translateLabel(user, "Written") + " \n";

                writeFormGroupField(strBuilder, user, (translateLabel(user, "Date") + " " + translateLabel(user, "parameter") + " " + translateLabel(user, "to") + " " + translateLabel(user, "use")), dateApplicabilityOptions);

                // This checkbox supplies the showeachtransaction parameter, which switches the
                // result table to detail mode when it equals 1.
                renderCheckboxWithScript(strBuilder, user, "showeachtransaction", "1", "0", false, "Show transaction entries", null);

                writeChartDataTargets(strBuilder, user, sid);

            }

        }

        // The title uses the user's office location label, matching the location column headers.
        renderResponse(request, response, agent, user, (translateLabel(user, "View") + " " + translateLabel(user, "Receipts") + " By " + user.getOfficeLocationLabel()), strBuilder, rpMode);
    }

//</singlerecord>
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_ReceiptViewLocations";

    }
}
