/*
 * Lists payment vouchers in a format chosen by the integer request parameter rpMode. Modes 1 to 3
 * read the filter parameters into a map, pass it with the ExpenseEditLimit setting to
 * SqlQueries.pVoucherQuery, run one paged query and walk its rows once. Mode 1 writes an HTML
 * table and mode 2 writes XML Result elements; both keep running amount totals per currency and
 * then write record and amount totals. Modes 4 and 5 write nothing, and any other value writes the
 * search form whose fields feed the same parameters. Every path fills the shared Output buffer,
 * which renderResponse sends once at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this servlet, so links written as PVoucher_View.jsp
 * still reach it.
 */
@WebServlet(
        name = "PVoucher_View",
        urlPatterns = {"/PVoucher_View", "/PVoucher_View.jsp"}
)
public class PVoucherViewServlet extends BaseServlet {
    // Builds the whole response in Output and renders it once at the end, and the branch taken
    // depends only on rpMode.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase DB, UserContext user) {
        renderPage(request, response, user, DB);
        hasModuleAccess(request, user, DB, "158", true);

        // The script name is reused as the target of the search form, currency select, fund
        // picker, fetch-data form and the hidden tokens of the batch form.
        String page_uRL = getScriptName(request);
        StringBuilder Output = new StringBuilder();
        // Value 1 gives an HTML table and 2 gives XML. Value 3 runs the query but writes only the
        // closing data tag. Values 4 and 5 write nothing, and any other value, including an absent
        // one, shows the search form.
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // Date and location filters come from base-class helpers and are only added to the
                // filter map further down if they are non-blank.
                String startdate = getStartDateFilter(request, user);
                String stopdate = getStopDateFilter(request, user);
                String location = buildLocationFilter(request, user, DB);
                int MultiCurrency = getCurrencyOption(request);

                String amountcolumn1 = getCurrencyColumnSql(MultiCurrency);

                String SubCategory = null;
                String VendorID = null;
                String CustomerID = null;
                String Purpose = null;
                String UserID = null;
                String Mode = null;

                String PMode = null;

                String Category = null;
                String Receiver = null;
                String Status = null;
                // Defaults to filtering on the value date unless the form sends DateRegistered or
                // -1.
                String DateObject = "Date";

                if (isNotBlank(getParamString(request, "DateObject"))) {
                    DateObject = getSanitizedParam(request, "DateObject");
                }

                // "-1" is the form's None/Ignore Date choice. Blanking both dates keeps startDate
                // and stopDate out of the filter map, while DateObject itself still goes in as
                // "-1".
                if (DateObject.equalsIgnoreCase("-1")) {
                    startdate = "";
                    stopdate = "";
                }

                // Each filter is tested raw with isNotNullString but stored through
                // getSanitizedParam. An absent filter becomes "", so the isNotBlank checks below
                // leave it out of the map.
                if (isNotNullString(getParamString(request, "SupplierID"))) {
                    VendorID = getSanitizedParam(request, "SupplierID");
                } else {
                    VendorID = "";
                }
                if (isNotNullString(getParamString(request, "CustomerID"))) {
                    CustomerID = getSanitizedParam(request, "CustomerID");
                } else {
                    CustomerID = "";
                }

                if (isNotNullString(getParamString(request, "Purpose"))) {
                    Purpose = getSanitizedParam(request, "Purpose");
                } else {
                    Purpose = "";
                }
                if (isNotNullString(getParamString(request, "UserID"))) {
                    UserID = getSanitizedParam(request, "UserID");
                } else {
                    UserID = "";
                }
                if (isNotNullString(getParamString(request, "Mode"))) {
                    Mode = getSanitizedParam(request, "Mode");
                } else {
                    Mode = "";
                }
                // Unlike the other filters, PMode stays null when the parameter is absent. When
                // present it becomes "=0" if getAbsIntParam returns 0 and "=!0" otherwise, so
                // PMode=0 gives "=0" and PMode=3 gives "=!0".
                if (isNotNullString(getParamString(request, "PMode"))) {
                    if (getAbsIntParam(request, "PMode") == 0) {
                        PMode = "=0";
                    } else {
                        PMode = "=!0";
                    }
                }
                if (isNotNullString(getParamString(request, "CategoryID"))) {
                    Category = getSanitizedParam(request, "CategoryID");
                } else {
                    Category = "";
                }
                if (isNotNullString(getParamString(request, "SubCategoryID"))) {
                    SubCategory = getSanitizedParam(request, "SubCategoryID");
                } else {
                    SubCategory = "";
                }

                if (isNotNullString(getParamString(request, "Receiver"))) {
                    Receiver = getSanitizedParam(request, "Receiver");
                } else {
                    Receiver = "";
                }
                // Status is stored in the map under the key Approved. The search form sends 1 for
                // approved, 0 for pending and -1 for canceled.
                if (isNotNullString(getParamString(request, "Status"))) {
                    Status = getSanitizedParam(request, "Status");
                } else {
                    Status = "";
                }

                // Holds only the non-blank filters, keyed by the names pVoucherQuery receives,
                // while orderby is always set to "1".
                Map<String, String> P = new HashMap<>();

                if (isNotBlank(location)) P.put("LocationID", location);
                if (isNotBlank(Category)) P.put("CategoryID", Category);
                if (isNotBlank(SubCategory)) P.put("SubCategoryID", SubCategory);
                if (isNotBlank(UserID)) P.put("UserID", UserID);
                if (isNotBlank(VendorID)) P.put("SupplierID", VendorID);
                if (isNotBlank(CustomerID)) P.put("CustomerID", CustomerID);
                if (isNotBlank(Mode)) P.put("Mode", Mode);
                if (isNotBlank(PMode)) P.put("PMode", PMode);
                if (isNotBlank(Receiver)) P.put("Receiver", Receiver);
                if (isNotBlank(Status)) P.put("Approved", Status);
                if (isNotBlank(Purpose)) P.put("Purpose", Purpose);
                if (isNotBlank(startdate)) P.put("startDate", startdate);
                if (isNotBlank(stopdate)) P.put("stopDate", stopdate);
                if (isNotBlank(DateObject)) P.put("DateObject", DateObject);
                P.put("orderby", "1");

                // The final SQL is "SELECT " + the page select prefix + the voucher query body + "
                // " + the limit clause. The same pageQ and query string are later given to the
                // pagination builders.
                QueryParts pageQ = createPageInfo(request, user);
                String query = pageQ.getSelectPrefix() + SqlQueries.pVoucherQuery(user.getSettingTextOrZero("ExpenseEditLimit"), P);
                query = "SELECT " + query + " " + pageQ.limitClause;
                QueryResult result = DB.runQuery(query);

                // Counts the rows written, and this count is reported as the total-records figure
                // after the loop.
                int SN = 0;
                int oddRow = 0;

                // Header columns follow the order the row cells are written in. The location
                // column appears only when multi-office is 1, and the four approval columns only
                // when PVoucherAutoApproved is 0. The row code tests the same two conditions, so
                // header and cells stay aligned.
                if (rpMode == 1) {
                    appendString(Output,
                            "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    + "<thead>"
                                    + "<tr><th class=\"notaggregateable\" st=\"1\">ID</th>"
                                    + "<th st=\"3\">" + translateLabel(user, "Date") + "</th>"
                                    + "<th st=\"4\">" + translateLabel(user, "Date Written") + "</th>"
                                    + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Amount") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(user, "Mode") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(user, "Category") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(user, "Payment Made By") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(user, "Receiver") + "</th>"
                                    + "<th st=\"0\">" + translateLabel(user, "Purpose") + "</th>"
                                    + "<th st=\"5\">" + translateLabel(user, "Reg. By") + "</th>"
                                    + "" + (user.getMultiOfficeLocation() == 1 ? "<th title='" + translateLabel(user, user.getOfficeLocationLabel()) + "' st=\"1\">" + translateLabel(user, "Loc") + "</th>" : "") + ""
                                    + "" + (user.getSettingInt("PVoucherAutoApproved") == 0 ? "<th st=\"0\">" + translateLabel(user, "Status") + "</th><th st=\"1\">" + translateLabel(user, "App. By") + "</th><th st=\"3\">" + translateLabel(user, "Date Approved") + "</th><th st=\"0\">" + translateLabel(user, "Comment") + "</th>" : "") + ""
                                    + "</tr>"
                                    + "</thead>"
                                    + "<tbody>");
                }
                // XML mode opens the data element with pagination XML and an MO element holding
                // the multi-office flag, and the matching close tag is appended after the totals.
                if (rpMode == 2) {
                    appendString(Output, "<data>" + buildPaginationXml(user, DB, pageQ, query) + "<MO>" + user.getMultiOfficeLocation() + "</MO>");
                }
                // Access right 159 is one of the conditions for showing the cancel link on a row.
                int PVoucherEditable = 0;
                if (user.hasAccessId(159)) {
                    PVoucherEditable = 1;

                }
                int autoapproved = 0;
                autoapproved = (user.getSettingInt("PVoucherAutoApproved") == 1) ? 1 : 0;
                int batchApproval = 0;

                // Batch approval needs access right 226 and approval not automatic. It turns on
                // both the per-row checkbox and the batch form written after the table.
                if (user.hasAccessId(226) && autoapproved == 0) {
                    batchApproval = 1;

                }
                Map<Integer, CurrencyTotals> currency_amount = new HashMap<>();

                // Each row is written in three pieces: the leading cells or attributes, then the
                // amount from the currency switch, then the remaining cells. The amount is also
                // added to its currency total on the way.
                while (result.next()) {
                    if (oddRow == 1) {
                        oddRow = 0;
                    } else {
                        oddRow = 1;
                    }
                    SN++;

                    int deletable = 0;

                    // A row is cancelable only if the user has right 159, the row's Editable is 1,
                    // and the row's LocationID equals the user's location or the user ID is 1. For
                    // example, a user with right 159 at location 3 gets no cancel link on an
                    // editable row at location 5 unless their ID is 1.
                    if (PVoucherEditable == 1 && result.getInt("Editable") == 1 && (result.getInt("LocationID") == user.getLocationId() || user.getUserId() == 1)) {
                        deletable = 1;
                    }
                    // Writes the ID cell with a print link, plus a cancel link when deletable, and
                    // then the value-date and date-written cells. The Amount cell follows from the
                    // currency switch, matching the header order.
                    if (rpMode == 1) {
                        appendString(Output, "<tr>"
                                + "<td>" + result.getString("ID")
                                + "<a  onclick=\"loadPrintPop('PVoucher_Printer.jsp?_durl=1&ID=" + result.getString("ID") + "','Print Payment Voucher:" + result.getString("ID") + "')\" title=\"" + translateLabel(user, "Print Payment Voucher") + " with ID:" + result.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-print\"  />"
                                + "                         </a>"
                                + (deletable == 1 ? ""
                                + "                   <a href=\"PVoucher_Del.jsp?t=1&ID=" + result.getString("ID") + "\" title=\"" + translateLabel(user, "Cancel this Payment Voucher") + "\">"
                                + "                   <i class=\"taskicon red fa fa-times \"  />"
                                + "                   </a>" : "") + ""
                                + "</td>"
                                + "\t\t<td>" + formatDateWithFallback(user.timeZoneOffset, result.getString("Date"), result.getString("DateRegistered_")) + "</td>\t\n"
                                + "<td>" + formatDateAmPm(user.timeZoneOffset, result.getString("DateRegistered") + " " + result.getString("DateRegistered_")) + "</td>\t\t\t\n"
                                + "" + "");
                    }
                    // Builds one self-closing Result element in parts, with the Currency and
                    // Amount attributes added in the switch and " />" at the end of the row. Text
                    // fields pass through escapeMarkup, while ID, LocationID, Mode and Approved
                    // are written as the result returns them.
                    if (rpMode == 2) {
                        appendString(Output, "<Result SN=\"" + SN + "\" "
                                + "ID=\"" + result.getString("ID") + "\" "
                                + "Date=\"" + formatDateWithFallback(user.timeZoneOffset, result.getString("Date"), result.getString("DateRegistered_")) + "\" "
                                + "DateRegistered=\"" + formatDateAmPm(user.timeZoneOffset, result.getString("DateRegistered") + " " + result.getString("DateRegistered_")) + "\" "
                                + "OfficeLocation=\"" + escapeMarkup(result.getString("OfficeLocation")) + "\" "
                                + "LocationID=\"" + result.getString("LocationID") + "\" "
                                + "PaymentMadeBy=\"" + escapeMarkup(result.getString("PaymentMadeBy")) + "\" "
                                + "UserID=\"" + result.getString("UserID") + ": " + escapeMarkup(user.getStaffNameByIndex(result.getInt("UserID"))) + "\" "
                                + "Mode=\"" + result.getString("Mode") + "\" "
                                + "SubCategory=\"" + escapeMarkup(result.getString("SubCategory")) + "\" "
                                + "Receiver=\"" + escapeMarkup(result.getString("Receiver")) + "\" "
                                + "Purpose=\"" + escapeMarkup(result.getString("Purpose")) + "\" "
                                + "Deletable=\"" + deletable + "\" "
                                + "Approved=\"" + result.getString("Approved") + "\" "
                                + "ApprovedBy=\"" + escapeMarkup(result.getString("ApprovedBy")) + "\" "
                                + "DateApproved=\"" + formatDateAmPm(user.timeZoneOffset, result.getString("DateApproved")) + "\" "
                                + "Comment=\"" + escapeMarkup(result.getString("Comment")) + "\" "
                        );
                    }
                    // These two values decide how the row is totalled: the map key comes from
                    // aggcurrency and the multiplier from gcrate. By default a row is keyed by
                    // nothing and multiplied by 1.
                    int aggcurrency = 0;
                    float gcrate = 1;

                    // MultiCurrency 1 converts every amount by ToGCRate into the user's currency
                    // and totals all rows under key 0, so Amount 100 at rate 0.5 is shown and
                    // added as 50. Any other value shows the amount in the row's own currency and
                    // totals it under that currency ID.
                    switch (MultiCurrency) {
                        case 1: {
                            if (rpMode == 1) {
                                appendString(Output, "<td>" + formatDoubleWithPrefix(result.getDouble("Amount") * result.getFloat("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>" + "");
                            }
                            if (rpMode == 2) {
                                appendString(Output, "Currency=\"" + user.getCurrencyHtmlEntity() + "\" "
                                        + "Amount=\"" + formatNumber(result.getDouble("Amount") * result.getFloat("ToGCRate"), 2) + "\" ");
                            }
                            gcrate = result.getFloat("ToGCRate");
                            break;
                        }
                        default: {
                            if (rpMode == 1) {
                                appendString(Output, "<td>" + formatDoubleWithPrefix(result.getDouble("Amount"), user.getCurrencyEntityById(result.getInt("Currency"))) + "</td>" + "");
                            }
                            if (rpMode == 2) {
                                appendString(Output, "Currency=\"" + user.getCurrencyEntityById(result.getInt("Currency")) + "\" "
                                        + "Amount=\"" + formatNumber(result.getDouble("Amount"), 2) + "\" ");
                            }
                            aggcurrency = result.getInt("Currency");
                            break;
                        }
                    }
                    // Creates one CurrencyTotals per key the first time the key appears. Values
                    // are added to slot 2, and the same slot is read back by getTotal(2) when the
                    // totals are written.
                    CurrencyTotals amount;
                    amount = currency_amount.get(aggcurrency);
                    if (amount == null) {
                        amount = new CurrencyTotals(aggcurrency);
                        currency_amount.put(aggcurrency, amount);
                    }
                    amount.add(2, result.getDouble("Amount") * gcrate);
                    if (rpMode == 1) {
                        // Mode 0 shows CASH, 1 shows BANK TRANSFER, and any other value shows
                        // CHEQUE untranslated. Category is shown alone when it equals SubCategory
                        // ignoring case, otherwise as "Category - SubCategory". In the approval
                        // cell, 1 shows a check icon, 0 a pending icon plus a selection checkbox
                        // when batch approval is on, and -1 a cancel icon.
                        appendString(Output, "\t\t<td>" + (result.getInt("Mode") == 0 ? translateLabel(user, "CASH") : (result.getInt("Mode") == 1 ? translateLabel(user, "BANK TRANSFER") : "CHEQUE")) + "</td>"
                                + "<td>" + (result.getString("Category").equalsIgnoreCase(result.getString("SubCategory")) ? escapeMarkup(result.getString("Category")) : escapeMarkup(result.getString("Category")) + " - " + escapeMarkup(result.getString("SubCategory"))) + "</td>"
                                + "<td>" + escapeMarkup(result.getString("PaymentMadeBy")) + "</td>"
                                + "<td>" + escapeMarkup(result.getString("Receiver")) + "</td>"
                                + "<td>" + escapeMarkup(result.getString("Purpose")) + "</td>"
                                + "<td>" + result.getString("UserID") + ": " + escapeMarkup(user.getStaffNameByIndex(result.getInt("UserID"))) + "</td>"
                                + (user.getMultiOfficeLocation() == 1 ? "<td>" + result.getString("LocationID") + " : " + escapeMarkup(result.getString("OfficeLocation")) + "</td>" : "")
                                + "" + (user.getSettingInt("PVoucherAutoApproved") == 0 ? "<td>"
                                + (result.getInt("Approved") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"Approved\"/>" : "")
                                + (result.getInt("Approved") == 0 ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" />" + (batchApproval == 1 ? "<input class=\"acc\" value=\"" + result.getString("ID") + "\"  cbig=\"1\" type=\"checkbox\" onchange=\"PVoucherIDS_update(this.checked,this.value)\"  />" : "") + "                          </a>             " : "")

                                + (result.getInt("Approved") == -1 ? "<i class=\"taskicon red fa fa-times-circle \"  />" : "") + "</td>"
                                + "                   <td>" + escapeMarkup(result.getString("ApprovedBy")) + "</td>"
                                + "<td>" + formatDateAmPm(user.timeZoneOffset, result.getString("DateApproved")) + "</td>"
                                + "<td>" + escapeMarkup(result.getString("Comment")) + "</td>"
                                + "" : "")
                                + "</tr>");
                    }
                    // Closes the Result element begun at the top of this row.
                    if (rpMode == 2) {
                        appendString(Output, " />\t");
                    }
                }
                // The result is closed once every row has been read, before any totals are
                // written.
                result.close();
                // HTML mode closes the table, then adds pagination links built from the same pageQ
                // and query, then the record count.
                if (rpMode == 1) {
                    appendString(Output, "</tbody></table></div>");
                    appendString(Output, buildPaginationNav(user, DB, pageQ, query));
                    appendString(Output, buildTotalsHtml(user, pageQ, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble((double) (SN))));
                }
                // The record count is written with an empty Currency attribute because it is not
                // an amount.
                if (rpMode == 2) {
                    appendString(Output, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble((double) (SN)) + "\"/>");
                }
                // Writes one total per currency key. The keys come from a HashMap, so the order of
                // these totals is not fixed. Each accumulator is reset after it is written, and
                // the map is cleared afterwards.
                currency_amount.forEach((code, amount) -> {
                    if (rpMode == 1) {
                        appendString(Output, buildTotalsHtml(user, translateLabel(user, "Total"), formatDoubleWithPrefix(amount.getTotal(2), user.getCurrencyEntityById(amount.getCurrencyId()))));
                    }
                    if (rpMode == 2) {
                        appendString(Output, "<Totals    Name=\"Total\"  Currency=\"" + user.getCurrencyEntityById(amount.getCurrencyId()) + "\" "
                                + " Value=\"" + formatNumber(amount.getTotal(2), 2) + "\"/> \n"
                        );
                    }
                    amount.reset();
                    amount = null;
                });
                currency_amount.clear();
                // Closes the data element opened in XML mode, and is appended for all of modes 1
                // to 3.
                appendString(Output, "</data>");
                // The script keeps a comma-wrapped list of checked IDs in the hidden PVoucherIDS
                // field. Ticking 7 appends ",7," and unticking removes ",7,". The batch form,
                // hidden at first, is shown only while that list is non-empty.
                if (rpMode == 1 && batchApproval == 1) {
                    appendString(Output, "<script>"
                            + "                     function PVoucherIDS_update(isticked,val)\n"
                            + "                    {\n"
                            + "                     if(isticked) $$('PVoucherIDS').value+=\",\"+val+\",\";\n"
                            + "                     else $$('PVoucherIDS').value=$$('PVoucherIDS').value.replace(\",\"+val+\",\",\"\");\n"
                            + "                     if($$$('PVoucherIDS')==\"\") $(\"#PVoucherIDS_form\").hide();\n"
                            + "                     else $(\"#PVoucherIDS_form\").show();\n"
                            + "                    }\n"
                            + "</script>"
                            + "<form method=\"post\" \n"
                            + "   id=\"PVoucherIDS_form\"    action=\"PVoucher_BatchUpdate.jsp\"    rpMode=\"5\"   class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">");
                    // Adds the page's hidden tokens inside the batch form, so they are posted
                    // together with the selected IDs to PVoucher_BatchUpdate.jsp.
                    writeHiddenTokens(Output, page_uRL, user);
                    appendString(Output, "<hr/><input type=\"hidden\" id=\"PVoucherIDS\" name=\"PVoucherIDS\" style=\"display:none\" /><h3 class=\"view_totals\">" + translateLabel(user, "With Selected/Checked") + "</h3>");
                    // Type 1 approves the selected vouchers and -1 cancels them, and the comment
                    // that goes with them is limited to 150 characters.
                    writeFormGroupField(Output, user, "Approve/Cancel", "<select name=\"Type\" class=\"form-control\"><option value=\"1\">" + translateLabel(user, "Approve") + "</option>"
                            + "<option value=\"-1\">" + translateLabel(user, "Cancel") + "</option>"
                            + "</select>");
                    renderTextArea(Output, user, "Comment", "", translateLabel(user, "Write your Comment"), null, true, "rows", "3", "maxlength", "150");
                    appendString(Output, "<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Batch Update\" /></label>  \n"
                            + "<hr/></form>");
                }
                break;
            // These modes add nothing, so renderResponse receives an empty Output.
            case 5:
            case 4:
                break;
            default:
                // autosubmit is passed on as "1" only when the request already carries a non-blank
                // autosubmit value.
                writeSearchBox(Output, user, page_uRL, "autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : "");
                renderBlankDateRange(Output, user);

                // The three radio values, Date (checked by default), DateRegistered and -1, are
                // the DateObject values the listing branch reads.
                writeFormGroupField(Output, user, translateLabel(user, "Date") + " " + translateLabel(user, "parameter") + " " + translateLabel(user, "to") + " " + translateLabel(user, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"Date\"  checked    />" + translateLabel(user, "Value") + " " + translateLabel(user, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  />" + translateLabel(user, "Date") + " " + translateLabel(user, "Written") + " \n"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + translateLabel(user, "None") + "/" + translateLabel(user, "Ignore") + " " + translateLabel(user, "Date") + " \n"
                        + "\t\t\n");
                appendCurrencySelect(Output, user, page_uRL);

                renderLocationSelect(Output, user);
                // The status select appears only when approval is manual. Each option is
                // preselected when the current Status parameter matches its value.
                if (user.getSettingInt("PVoucherAutoApproved") == 0) {
                    writeFormGroupField(Output, user, translateLabel(user, "Approval Status"), "<select class=\"form-control\" name=\"Status\"> \t        "
                            + "<option value=\"\">" + translateLabel(user, "Any") + "</option>"
                            + "<option value=\"1\" " + ((isNotNullString(getParamString(request, "Status")) && getAbsIntParam(request, "Status") == 1) ? " selected" : "") + " >" + translateLabel(user, "Approved") + "</option>"
                            + "<option value=\"0\" " + ((isNotNullString(getParamString(request, "Status")) && getAbsIntParam(request, "Status") == 0) ? " selected" : "") + " >" + translateLabel(user, "Pending") + "</option>"
                            + "<option value=\"-1\"   " + ((isNotNullString(getParamString(request, "Status")) && getAbsIntParam(request, "Status") == -1) ? " selected" : "") + "  >" + translateLabel(user, "Canceled") + "</option>"
                            + "     </select>");
                }
                // Options 0, 1 and 2 use the same CASH, BANK TRANSFER and CHEQUE meanings as the
                // Mode column in the table.
                writeFormGroupField(Output, user, translateLabel(user, "Payment Mode"), "<select class=\"form-control\" name=\"Mode\">"
                        + "<option value=\"\">" + translateLabel(user, "Any") + "</option>"
                        + "<option value=\"0\" " + ((isNotNullString(getParamString(request, "Mode")) && getAbsIntParam(request, "Mode") == 0) ? "selected" : "") + ">" + translateLabel(user, "CASH") + "</option>"
                        + "<option value=\"1\" " + ((isNotNullString(getParamString(request, "Mode")) && getAbsIntParam(request, "Mode") == 1) ? "selected" : "") + ">" + translateLabel(user, "BANK TRANSFER") + "</option>"
                        + "<option value=\"2\" " + ((isNotNullString(getParamString(request, "Mode")) && getAbsIntParam(request, "Mode") == 2) ? "selected" : "") + ">" + translateLabel(user, "CHEQUE") + "</option>"
                        + "     </select>");
                // Pickers and text inputs are prefilled from the current parameters, so filters
                // survive a resubmission.
                renderPopupPicker(Output, user, "supplierpicker", "SupplierID", (isNotNullString(getParamString(request, "SupplierID"))) ? getSanitizedParam(request, "SupplierID") : "", translateLabel(user, user.getSupplierLabel()));
                renderPopupPicker(Output, user, "customerpicker", "CustomerID", (isNotNullString(getParamString(request, "CustomerID"))) ? getSanitizedParam(request, "CustomerID") : "", translateLabel(user, user.getCustomerLabel()));
                renderTextInput(Output, user, "Receiver", (isNotNullString(getParamString(request, "Receiver"))) ? getSanitizedParam(request, "Receiver") : "", translateLabel(user, "Receiver"));
                renderTextInput(Output, user, "Purpose", (isNotNullString(getParamString(request, "Purpose"))) ? getSanitizedParam(request, "Purpose") : "", translateLabel(user, "Purpose"));

                renderPopupPicker(Output, user, "userpicker", "UserID", (isNotNullString(getParamString(request, "UserID"))) ? getSanitizedParam(request, "UserID") : "", translateLabel(user, "Prepared By") + "(" + translateLabel(user, user.getUserLabel()) + "-ID)");

                writeFundPicker(Output, user, DB, page_uRL);
                writeFetchDataForm(Output, user, page_uRL);
                break;
        }
        // The translated title, Output and rpMode are all handed to renderResponse, which sends
        // the page for every branch.
        renderResponse(request, response, DB, user, translateLabel(user, "View Payment Vouchers"), Output, rpMode);
    }

    // Replaces the five characters & < > " ' with entities, so values can sit in element text and
    // in double-quoted attributes. For example, a<"b' becomes a&lt;&quot;b&#39;. Null is returned
    // as null, so string concatenation prints it as "null".
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        // Sized to the input length, and the builder grows as entities lengthen the text.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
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

    // Returns a fixed description string.
    @Override
    public String getServletInfo() {
        return "Servlet/Page PVoucher_View";
    }
}
