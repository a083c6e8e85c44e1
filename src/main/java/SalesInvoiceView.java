/*
 * Builds a paged list of sales invoices and returns it as an HTML table, an XML document or a JSON
 * object, or otherwise shows the search form that requests those lists. The request parameters
 * become a map of search filters, which a shared SQL builder turns into a SELECT with page limits.
 * Each result row is then written in the chosen format, and its money columns are added into
 * running totals held in one bucket per currency. Permission checks decide, row by row, which
 * action links or flags appear. Setting del switches the page to deleted invoices and turns off
 * every action on them.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers both the plain path and the .jsp path, so links that name the .jsp page
 * reach this class too.
 */
@WebServlet(name = "Sales_InvoiceView", urlPatterns = {"/Sales_InvoiceView", "/Sales_InvoiceView.jsp"})
public class SalesInvoiceView extends BankedCashServlet {

    // Handles every request to this page. It renders the page shell, checks module access, builds
    // the output in a local StringBuilder that the helpers fill in order, and hands that buffer to
    // renderResponse at the end. The value of rpMode decides both what goes into the buffer and
    // what renderResponse is told about the format.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user)
            throws Exception {
        renderPage(request, response, user, db);
        // Module 13 is checked for every request, and the check for deleted mode below is extra. A
        // request with del must pass both 13 and 220.
        hasModuleAccess(request, user, db, "13", true);
        boolean isDeleted = false;
        // Any non-blank del value turns on deleted mode. Deleted mode is passed to the SQL
        // builder, clears every edit, revert and supply permission, and is carried into print
        // links and the XML del flag.
        if (isNotBlank(getParam(request, "del"))) {
            hasModuleAccess(request, user, db, "220", true);
            isDeleted = true;
        }
        String pageFileName = getScriptName(request);
        StringBuilder Out = new StringBuilder();
        // rpMode 1 writes an HTML table, 2 writes XML, 3 writes JSON, 4 and 5 write nothing, and
        // any other value shows the search form.
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String LocationID;
                int Currency;
                String PageSQL;
                String ID = "", CustomerID = "", total = "", Notes = "";
                String CurrencyID = "", Paid = "", Vat = "", vatRegistered = "";
                String OF_ID = "";
                String DateObject = "DateTime";
                boolean AnonymousChecked = false;
                String AnonymousNameSearch = "";
                String UserID = "", Supplied = "";

                //User Input Parameters
                String StartDate = getStartDateFilter(request, user);
                String StopDate = getStopDateFilter(request, user);

                // The location filter and the currency option are read before the other filters.
                // currencyOption later picks how money columns are shown and how totals are
                // grouped.
                LocationID = buildLocationFilter(request, user, db);
                int currencyOption = getCurrencyOption(request);
                getCurrencyColumnSql(currencyOption);
                // DateObject names which date column the date range applies to. It starts as
                // DateTime and takes the request value only when that value is non-blank, which
                // matches the radio values the search form offers.
                if (isNotBlank(getParamString(request, "DateObject"))) {
                    DateObject = getSanitizedParam(request, "DateObject");
                }
                // The value -1 is the form's "ignore date" choice. It empties both dates, so the
                // startDate and stopDate filters below are left out while DateObject itself still
                // goes into the map as -1.
                if (DateObject.equalsIgnoreCase("-1")) {
                    StartDate = "";
                    StopDate = "";
                }

                // Each optional filter is copied only when its raw parameter is a non-null string,
                // and its sanitized value is used. A parameter that is absent leaves the field as
                // an empty string, which the blank checks below then skip.
                if (isNotNullString(getParamString(request, "ID"))) {
                    ID = getSanitizedParam(request, "ID");
                }
                if (isNotNullString(getParamString(request, "CustomerID"))) {
                    CustomerID = getSanitizedParam(request, "CustomerID");
                }
                if (isNotNullString(getParamString(request, "Currency"))) {
                    CurrencyID = getSanitizedParam(request, "Currency");
                }
                if (isNotNullString(getParamString(request, "Total"))) {
                    total = getSanitizedParam(request, "Total");
                }
                if (isNotNullString(getParamString(request, "Vat"))) {
                    Vat = getSanitizedParam(request, "Vat");
                }
                if (isNotNullString(getParamString(request, "UserID"))) {
                    UserID = getSanitizedParam(request, "UserID");
                }
                if (isNotNullString(getParamString(request, "Supplied"))) {
                    Supplied = getSanitizedParam(request, "Supplied");
                }
                if (isNotNullString(getParamString(request, "Notes"))) {
                    Notes = getSanitizedParam(request, "Notes");
                }
                if (isNotNullString(getParamString(request, "Paid"))) {
                    Paid = getSanitizedParam(request, "Paid");
                }
                if (isNotNullString(getParamString(request, "PRegistered"))) {
                    vatRegistered = getSanitizedParam(request, "PRegistered");
                }
                if (isNotNullString(getParamString(request, "OF_ID"))) {
                    OF_ID = getSanitizedParam(request, "OF_ID");
                }
                // A walk-in name search sets CustomerID to 0 whatever customer was passed, so the
                // search covers only anonymous invoices of that name. It also sets
                // AnonymousChecked, which goes to the SQL builder.
                if (isNotBlank(getParamString(request, "AnonymousName"))) {
                    AnonymousNameSearch = getSanitizedParam(request, "AnonymousName");
                    CustomerID = "0";
                    AnonymousChecked = true;
                }

                // Only non-blank filters go into the map, so an empty key is never sent to the SQL
                // builder. The keys must match the names that SqlQueries.buildInvoiceListSelect
                // reads, and startDate and stopDate are lower-case here, unlike the request
                // parameters.
                Map<String, String> PageSearch = new HashMap<>();
                if (isNotBlank(ID)) {
                    PageSearch.put("ID", ID);
                }
                if (isNotBlank(CustomerID)) {
                    PageSearch.put("CustomerID", CustomerID);
                }
                if (isNotBlank(AnonymousNameSearch)) {
                    PageSearch.put("AnonymousName", AnonymousNameSearch);
                }
                if (isNotBlank(Supplied)) {
                    PageSearch.put("Supplied", Supplied);
                }
                if (isNotBlank(LocationID)) {
                    PageSearch.put("LocationID", LocationID);
                }
                if (isNotBlank(total)) {
                    PageSearch.put("Total", total);
                }
                if (isNotBlank(Vat)) {
                    PageSearch.put("Vat", Vat);
                }
                if (isNotBlank(UserID)) {
                    PageSearch.put("UserID", UserID);
                }
                if (isNotBlank(Notes)) {
                    PageSearch.put("Notes", Notes);
                }
                if (isNotBlank(Paid)) {
                    PageSearch.put("Paid", Paid);
                }
                if (isNotBlank(OF_ID)) {
                    PageSearch.put("OF_ID", OF_ID);
                }
                if (isNotBlank(vatRegistered)) {
                    PageSearch.put("PRegistered", vatRegistered + "");
                }
                if (isNotBlank(CurrencyID)) {
                    PageSearch.put("Currency", CurrencyID + "");
                }
                if (isNotBlank(StartDate)) {
                    PageSearch.put("startDate", StartDate);
                }
                if (isNotBlank(StopDate)) {
                    PageSearch.put("stopDate", StopDate);
                }
                // DateObject starts as DateTime and can only be replaced by a non-blank value, so
                // this entry is present on every request.
                if (isNotBlank(DateObject)) {
                    PageSearch.put("DateObject", DateObject);
                }
                // A user without access 244 has the UserID filter replaced by their own id,
                // whatever UserID was typed. Such a user therefore lists only the invoices they
                // wrote.
                if (!user.hasAccessId(244)) {
                    PageSearch.put("UserID", user.getUserId() + "");
                }

                // pageInfo gives the text placed right after SELECT and the LIMIT clause for the
                // current page. Both come from request values, so paging must be worked out before
                // the SQL is joined together.
                QueryParts pageInfo = createPageInfo(request, user);
                // The revert-limit setting, the anonymous flag, the deleted flag and the filter
                // map all shape the column list and WHERE clause that the builder returns.
                String fieldsSQL = "SELECT " + pageInfo.getSelectPrefix() + SqlQueries.buildInvoiceListSelect(user.getSettingTextOrZero("InvoiceRevertionLimit"), AnonymousChecked, isDeleted, PageSearch);
                // Custom-field filters are appended to the built text before ORDER BY, because a
                // condition placed after ORDER BY or LIMIT would make the SQL invalid. The helper
                // also gets Out, so it can write into the page buffer.
                fieldsSQL += buildCustomFieldFilters("invoice", 4, null, request, Out, user, db);
                // Rows are sorted by ascending invoice ID before the page limit is applied. With a
                // limit clause for page 2, for example, the ID order decides which invoices land
                // on that page.
                PageSQL = fieldsSQL + " order by `ID` asc";
                PageSQL += " " + pageInfo.limitClause;
                QueryResult rs2 = db.executeQuery(PageSQL);
                int count = 0;

                // Access 149 allows the Cancel (revert) link and access 150 allows the Edit link.
                // The int copies of these flags feed the XML header, and the booleans are used for
                // the per-row checks.
                boolean revertPermitted = user.hasAccessId(149);
                boolean editable = user.hasAccessId(150);
                int editpermission = 0;
                int revertpermission = 0;

                if (editable) {
                    editpermission = 1;
                }
                if (revertPermitted) {
                    revertpermission = 1;
                }
                boolean canWriteReceipt = user.hasAccessId(16);
                boolean canMarkSupplied = user.hasAccessId(192);
                boolean canMarkSuppliedOwnLocation = user.hasAnyAccess("192,193");
                boolean canViewDetailedHistory = user.hasAccessId(220);
                // A user whose initialized flag is set gets every action flag turned off here. The
                // same flag also hides the print link and the customer link in the HTML rows.
                if (user.initialized) {
                    editable = false;
                    revertPermitted = false;
                    editpermission = 0;
                    revertpermission = 0;
                    canWriteReceipt = false;
                    canMarkSupplied = false;
                    canMarkSuppliedOwnLocation = false;
                    canViewDetailedHistory = false;
                }

                // The supplied column is shown by default. The mark-supplied permission is granted
                // when either the any-location right (192) or the own-location right (192 or 193)
                // is held.
                int canmarksuppliedpermission = 0;
                int canviewsuppliedcolumn = 1;

                if (canMarkSupplied || canMarkSuppliedOwnLocation) {
                    canmarksuppliedpermission = 1;
                }
                // When invoiced items are supplied automatically, the Supplied column is hidden
                // from both the HTML header and rows, and the XML header reports 0.
                if (user.getInvoicedItemsAutoSupplied() == 1) {
                    canviewsuppliedcolumn = 0;
                }

                // Deleted mode clears the page-level permissions sent in the XML header. The
                // per-row flags are cleared again inside the loop, because those are worked out
                // separately.
                if (isDeleted) {
                    editpermission = 0;
                    revertpermission = 0;
                    canmarksuppliedpermission = 0;
                }
                QueryResult rs3;
                // computeTotals receives the same paged SQL that the rows come from, so its
                // figures rest on the same filters.
                computeTotals(user, db, pageInfo, PageSQL);

                String[] Types = null;
                String[] Fields = null;
                // The numeric code passed to each custom-field helper differs by call site (55
                // here, 52, 51 and 50 below). Each call keeps its own code.
                boolean hasCustomFields = hasCustomFields("invoice", 55, null, request, Out, user, db);
                // The HTML header must list the same columns, in the same order and under the same
                // setting checks, as the row cells written in the loop: ID, date, optional
                // Supplied, customer, one or three amount columns, Paid, optional Discount and %,
                // optional location, user, due date, written date, notes, optional participants,
                // then custom fields.
                if (rpMode == 1) {
                    appendString(Out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\" >ID</th><th class=\"aggdate\" st=\"4\">" + translateLabel(user, "Date/Time") + "</th>"
                            + (canviewsuppliedcolumn == 1 ? "<th title=\"" + translateLabel(user, "Supplied") + "\" st=\"0\">" + translateLabel(user, "Sup") + "</th>" : "")
                            + "<th st=\"0\" >" + translateLabel(user, user.getCustomerLabel()) + "</th>"
                            + (user.getSettingInt("TaxEnabled") == 1 ? "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Total") + "</th>" + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "VAT") + "</th>" + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Total & VAT") + "</th>" : "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Total") + "</th>") + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Paid") + "</th>"
                            + (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Discount") + "</th>" + "<th st=\"1\">%</th>" : "")
                            + (user.getMultiOfficeLocation() == 1 ? "<th title='" + translateLabel(user, user.getOfficeLocationLabel()) + "' st=\"1\">" + translateLabel(user, "Loc") + "</th>" : "")
                            + "<th st=\"5\" >" + translateLabel(user, user.getUserLabel()) + "-ID</th>"
                            + "<th class=\"aggdate\" st=\"4\" >" + translateLabel(user, "Due Date") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\" >" + translateLabel(user, "DateTime Written") + "</th>"
                            + "<th st=\"0\" >" + translateLabel(user, "Notes") + "</th>"
                            + (user.getSettingInt("TrackServiceParticipants") == 1 ? "<th  st=\"0\" title='" + translateLabel(user, "Participants Registered") + "'>" + translateLabel(user, "PR") + "</th>" : "") + "");
                    // getCustomFieldColumns returns two parallel arrays: row 0 holds the column
                    // names and row 1 holds their type codes. Fields and Types stay null when
                    // there are no custom fields, and the loop below reads them only when
                    // hasCustomFields is true.
                    if (hasCustomFields) {
                        String[][] tmparray = getCustomFieldColumns("invoice", 52, null, request, Out, user, db);
                        Fields = tmparray[0];
                        Types = tmparray[1];
                    }
                    appendString(Out, "</tr></thead><tbody>");
                }
                // The XML header sends the caller the page flags (supply rights, supplied column,
                // tax, multi-office, discount, participants and del), so a client can lay out
                // columns the same way the HTML header does.
                if (rpMode == 2) {
                    appendString(Out, "<data>" + buildPaginationXml(user, db, pageInfo, PageSQL) + "<CanMarkSupplied>" + canmarksuppliedpermission + "</CanMarkSupplied>"
                            + "<CanViewSupplied>" + canviewsuppliedcolumn + "</CanViewSupplied>"
                            + "<Tax>" + user.getSettingInt("TaxEnabled") + "</Tax>"
                            + "<MO>" + user.getMultiOfficeLocation() + "</MO>"
                            + "<SD>" + user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") + "</SD>"
                            + "<SP>" + user.getSettingInt("TrackServiceParticipants") + "</SP>"
                            + "<del>" + (isDeleted ? "1" : "") + "</del>");
                    if (hasCustomFields) {
                        String[][] tmparray = getCustomFieldColumns("invoice", 51, null, request, Out, user, db);
                        Fields = tmparray[0];
                        Types = tmparray[1];
                    }
                }
                // The JSON opening leaves the records array open. Each row adds one object, and
                // the closing bracket is written after the loop.
                if (rpMode == 3) {
                    appendString(Out, "{\"status\":\"1\"," + buildPaginationJson(user, db, pageInfo, PageSQL) + ",\"records\":[");
                    if (hasCustomFields) {
                        String[][] tmparray = getCustomFieldColumns("invoice", 50, null, request, Out, user, db);
                        Fields = tmparray[0];
                        Types = tmparray[1];
                    }
                }

                // Holds one totals bucket per currency key. Under currencyOption 1 every row goes
                // to key 0 in converted money; otherwise each row goes to its own currency id.
                Map<Integer, CurrencyTotals> currencyTotalsMap = new HashMap<>();
                double totalinvoices = 0;
                float ToGCRate;
                int dt = 0;
                // Each pass writes one invoice in the chosen format and adds its amounts to the
                // matching currency bucket. count numbers the rows, so a record's SN is its
                // 1-based place on this page.
                while (rs2.next()) {
                    if (dt == 1) {
                        dt = 0;
                    } else {
                        dt = 1;
                    }
                    count += 1;

                    // A row can be marked supplied only while its Supplied value is 0. The
                    // any-location right is enough on its own, while the own-location right also
                    // needs the invoice's LocationID to equal the user's location.
                    int canMarkSuppliedLine = 0;
                    if (canMarkSupplied && rs2.getInt("Supplied") == 0) {
                        canMarkSuppliedLine = 1;
                    } else if (canMarkSuppliedOwnLocation && (rs2.getInt("LocationID") == user.getLocationId()) && (rs2.getInt("Supplied") == 0)) {
                        canMarkSuppliedLine = 1;
                    }
                    int canrevert = 0;
                    // Revert needs the page right, an Editable value of 1, and either the same
                    // location or user id 1. For example, user 1 at location 2 may revert an
                    // editable invoice from location 5, but any other user at location 2 may not.
                    if (revertPermitted && (rs2.getInt("Editable") == 1) && ((rs2.getInt("LocationID") == user.getLocationId()) || (user.getUserId() == 1))) {
                        canrevert = 1;
                    }
                    int canEdit = 0;
                    // Edit has no user-id exception: it needs the right, Editable = 1 and a
                    // matching location.
                    if (editable && (rs2.getInt("Editable") == 1) && (rs2.getInt("LocationID") == user.getLocationId())) {
                        canEdit = 1;
                    }
                    // Deleted invoices get no row actions, even when the user holds every right.
                    if (isDeleted) {
                        canEdit = 0;
                        canrevert = 0;
                        canMarkSuppliedLine = 0;
                    }
                    // Writes the opening cells of an HTML row up to the customer cell. The amount
                    // cells come from the currency switch, and the remaining cells are written
                    // after it. The history link appears only with access 220 and when the notes
                    // contain "Edited". Walk-in rows (CustomerID 0) and initialized users get
                    // plain customer text instead of a link.
                    if (rpMode == 1) {
                        appendString(Out, "<tr><td>" + (rs2.getString("ID"))
                                + (user.initialized ? "" : "<a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rs2.getString("ID") + "&rto=1&del=" + (isDeleted ? "1" : "") + "','Print " + translateLabel(user, user.getInvoiceLabel()) + " :" + (rs2.getString("ID")) + "') \" title=\"" + translateLabel(user, "View Details/Print") + " " + translateLabel(user, user.getInvoiceLabel()) + " ID:" + (rs2.getString("ID")) + "\"><i class=\"taskicon fa fa-print\"/></a>")
                                + (canEdit == 1 ? ("<a href=\"Sales_InvoiceEdit.jsp?t=1&ID=" + (rs2.getString("ID")) + "\" title=\"" + translateLabel(user, "Edit ") + " " + translateLabel(user, user.getInvoiceLabel()) + " ID:" + (rs2.getString("ID")) + "\"><i class=\"taskicon fa fa-pencil\"/></a>") : "")
                                + (canrevert == 1 ? ("<a href=\"Cust_TransRevert3.jsp?t=1&ID=" + (rs2.getString("ID")) + "\" title=\"" + translateLabel(user, "Cancel") + " " + translateLabel(user, user.getInvoiceLabel()) + " ID:" + (rs2.getString("ID")) + "\"><i class=\"taskicon red fa fa-times\"/></a>") : "")
                                + (canViewDetailedHistory && (rs2.getString("Notes")).contains("Edited") ? ("<a href=\"Sales_InvoiceViewHistory.jsp?t=1&ID=" + (rs2.getString("ID")) + "\" title=\"" + translateLabel(user, "History of Edits on") + " " + translateLabel(user, user.getInvoiceLabel()) + " ID:" + (rs2.getString("ID")) + "\"><i class=\"taskicon fa fa-history\"/></a>") : "") + "</td>" + "<td>" + formatDateAmPm(user.timeZoneOffset, rs2.getString("DateTime") + " " + rs2.getString("DateTime_")) + "</td>"
                                + (canviewsuppliedcolumn == 1 ? "<td>" + (((rs2.getInt("Supplied")) == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : ("<i class=\"taskicon  pending fa fa-exclamation-triangle \" alt=\"0\"/>" + (canMarkSuppliedLine == 1 ? ("<a href=\"Sales_InvoiceWritesupp.jsp?t=1&ID=" + (rs2.getString("ID")) + "\" onclick=\"return confirm('Are you sure you want to mark it as supplied?')\" title=\"" + translateLabel(user, "Mark as Supplied") + " " + translateLabel(user, user.getInvoiceLabel()) + " ID:" + (rs2.getString("ID")) + "\"><i class=\"taskicon green fa fa-check-square-o\"/></a>") : ""))) + "</td>" : "")
                                + "<td>" + (user.initialized || rs2.getInt("CustomerID") == 0 ? (rs2.getString("CustomerID") + " : " + escapeMarkup(rs2.getString("CustomerNameMerged"))) : ("<a href=\"Cust_Details.jsp?_durl=1&ID=" + (rs2.getString("CustomerID")) + "\" title=\"" + translateLabel(user, "Details of") + " " + translateLabel(user, user.getCustomerLabel()) + " with ID:" + (rs2.getString("CustomerID")) + "\">" + (escapeMarkup(rs2.getString("CustomerNameMerged")) + "")) + "</a>") + "</td>" + "");
                    }
                    // The Result start tag is left open so the currency switch can add its money
                    // attributes to the same element. The closing ">" is added after the switch.
                    if (rpMode == 2) {
                        appendString(Out, "<Result SN=\"" + count + "\" "
                                + "ID=\"" + (rs2.getString("ID")) + "\" "
                                + "Supplied=\"" + rs2.getInt("Supplied") + "\" "
                                + "DateTime=\"" + formatDateAmPm(user.timeZoneOffset, rs2.getString("DateTime") + " " + rs2.getString("DateTime_")) + "\" "
                                + "DateTimeWritten=\"" + formatDateAmPm(user.timeZoneOffset, rs2.getString("DateTimeWritten") + " " + rs2.getString("DateTimeWritten_")) + "\" "
                                + "DPaymentDue=\"" + formatDateWithFallback(user.timeZoneOffset, rs2.getString("DPaymentDue"), rs2.getString("DateTimeWritten_")) + "\" "
                                + "CustomerID=\"" + rs2.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + escapeMarkup(rs2.getString("CustomerNameMerged")) + "\" "
                                + "CanEdit=\"" + canEdit + "\" "
                                + "CanRevert=\"" + canrevert + "\" "
                                + "CanSupply=\"" + canMarkSuppliedLine + "\" "
                                + "PR=\"" + rs2.getString("SRPartReg") + "\" "
                                + "LocationID=\"" + rs2.getString("LocationID") + " : " + rs2.getString("OfficeLocation") + "\" "
                                + "UserID=\"" + rs2.getString("UserID") + " : " + user.getStaffNameByIndex(rs2.getInt("UserID")) + "\" "
                                + "Notes=\"" + escapeMarkup(asNonNull(rs2.getString("Notes"))) + "\" ");
                    }
                    // The first object gets no leading comma and every later one does, so the
                    // array stays valid JSON. For example, with 3 rows the output is
                    // {..},{..},{..}.
                    if (rpMode == 3) {
                        appendString(Out, (count == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + count + "\" "
                                + ",\"ID\":\"" + (rs2.getString("ID")) + "\" "
                                + ",\"Supplied\":\"" + rs2.getInt("Supplied") + "\" "
                                + ",\"DateTime\":\"" + formatDateAmPm(user.timeZoneOffset, rs2.getString("DateTime") + " " + rs2.getString("DateTime_")) + "\" "
                                + ",\"DateTimeWritten\":\"" + formatDateAmPm(user.timeZoneOffset, rs2.getString("DateTimeWritten") + " " + rs2.getString("DateTimeWritten_")) + "\" "
                                + ",\"DPaymentDue\":\"" + formatDateWithFallback(user.timeZoneOffset, rs2.getString("DPaymentDue"), rs2.getString("DateTimeWritten_")) + "\" "
                                + ",\"CustomerID\":\"" + rs2.getString("CustomerID") + "\" "
                                + ",\"CustomerName\":\"" + escapeJsString((rs2.getString("CustomerNameMerged"))) + "\" "
                                + ",\"LocationID\":\"" + rs2.getString("LocationID") + " : " + rs2.getString("OfficeLocation") + "\" "
                                + ",\"UserID\":\"" + rs2.getString("UserID") + " : " + user.getStaffNameByIndex(rs2.getInt("UserID")) + "\" "
                                + ",\"Notes\":\"" + escapeJsString((rs2.getString("Notes"))) + "\" ");
                    }
                    // Currency and ToGCRate are reset for every row, so a value from the previous
                    // row never reaches this row's totals.
                    Currency = 0;
                    ToGCRate = 1;
                    // Option 1 shows amounts in the user's currency by multiplying by the row's
                    // ToGCRate. Every other option shows the row's own amounts with the symbol of
                    // its own currency. For example, Total 100 with ToGCRate 1.5 shows 150 under
                    // option 1 and 100 otherwise.
                    switch (currencyOption) {
                        case 1:
                            if (rpMode == 1) {
                                // With VatInclusive = 1 the Total cell shows Total_Vat as stored,
                                // without the rate. The VAT, Total & VAT, Paid and Discount cells
                                // are all multiplied by ToGCRate. An unpaid row whose user may
                                // write receipts shows receipt and mark-paid links in place of the
                                // Paid amount.
                                appendString(Out, (user.getSettingInt("TaxEnabled") == 1 ? "<td>" + formatDoubleWithPrefix((rs2.getInt("VatInclusive") == 1 ? rs2.getDoubleCached("Total_Vat") : (rs2.getDoubleCached("Total") * rs2.getFloatCached("ToGCRate"))), user.getCurrencyHtmlEntity()) + "</td>" + "<td>" + formatDoubleWithPrefix(rs2.getDoubleCached("Vat") * rs2.getFloatCached("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>" + "<td>" + formatDoubleWithPrefix(rs2.getDoubleCached("Total_Vat") * rs2.getFloatCached("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>" : "<td>" + formatDoubleWithPrefix(rs2.getDoubleCached("Total_Vat") * rs2.getFloatCached("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>") + "<td>" + ((rs2.getInt("Paid") == 0) && canWriteReceipt ? ("<a href=\"Sales_ReceiptWriteInvoice.jsp?_durl=1&ID=" + (rs2.getString("ID")) + "\" title=\"" + translateLabel(user, "Write Receipt for ") + " " + translateLabel(user, user.getInvoiceLabel()) + " ID:" + (rs2.getString("ID")) + "\">" + translateLabel(user, "Write-Receipt") + "</a>" + " <a href=\"Sales_ReceiptMarkInvoiceAsPaid.jsp?_durl=1&ID=" + (rs2.getString("ID")) + "\" title=\"" + translateLabel(user, "Mark Paid ") + " " + translateLabel(user, user.getInvoiceLabel()) + " ID:" + (rs2.getString("ID")) + "\">" + translateLabel(user, "Mark-Paid") + "</a>") : formatDoubleWithPrefix(rs2.getDoubleCached("Paid") * rs2.getFloatCached("ToGCRate"), user.getCurrencyHtmlEntity())) + "</td>"
                                        + (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>" + formatDoubleWithPrefix(rs2.getDoubleCached("Discount") * rs2.getFloatCached("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>"
                                                + "<td>" + formatDouble(rs2.getDouble("DPercent")) + "</td>" : "") + "");
                            }
                            if (rpMode == 2) {
                                        appendString(Out, "Currency=\"" + user.getCurrencyHtmlEntity() + "\" "
                                                + "Paid=\"" + formatNumber(rs2.getDoubleCached("Paid") * rs2.getFloatCached("ToGCRate"), 2) + "\" "
                                                + "Total=\"" + formatNumber(rs2.getInt("VatInclusive") == 1 ? rs2.getDoubleCached("Total_Vat") : (rs2.getDoubleCached("Total") * rs2.getFloatCached("ToGCRate")), 2) + "\" "
                                                + "Vat=\"" + formatNumber(rs2.getDoubleCached("Vat") * rs2.getFloatCached("ToGCRate"), 2) + "\" "
                                                + "Discount=\"" + formatNumber(rs2.getDoubleCached("Discount") * rs2.getFloatCached("ToGCRate"), 2) + "\" "
                                                + "Total_Vat=\"" + formatNumber(rs2.getDoubleCached("Total_Vat") * rs2.getFloatCached("ToGCRate"), 2) + "\" ");
                            }
                            if (rpMode == 3) {
                                        appendString(Out, ",\"Currency\":\"" + user.getCurrencyHtmlEntity() + "\" "
                                                + ",\"Paid\":\"" + formatNumber(rs2.getDoubleCached("Paid") * rs2.getFloatCached("ToGCRate"), 2) + "\" "
                                                + ",\"Total\":\"" + formatNumber(rs2.getInt("VatInclusive") == 1 ? rs2.getDoubleCached("Total_Vat") : (rs2.getDoubleCached("Total") * rs2.getFloatCached("ToGCRate")), 2) + "\" "
                                                + ",\"Vat\":\"" + formatNumber(rs2.getDoubleCached("Vat") * rs2.getFloatCached("ToGCRate"), 2) + "\" "
                                                + ",\"Discount\":\"" + formatNumber(rs2.getDoubleCached("Discount") * rs2.getFloatCached("ToGCRate"), 2) + "\" "
                                                + ",\"Total_Vat\":\"" + formatNumber(rs2.getDoubleCached("Total_Vat") * rs2.getFloatCached("ToGCRate"), 2) + "\" ");
                            }
                            // Keeping the row's rate lets the totals below convert in the same
                            // way, while Currency stays 0. As a result, every converted row goes
                            // into one bucket.
                            ToGCRate = rs2.getFloatCached("ToGCRate");
                            break;
                        // Without conversion, amounts are grouped by the row's currency id and
                        // ToGCRate stays 1, so the totals below add up the raw amounts.
                        default:
                            if (rpMode == 1) {
                                appendString(Out, (user.getSettingInt("TaxEnabled") == 1 ? "<td>" + formatDoubleWithPrefix((rs2.getInt("VatInclusive") == 1 ? rs2.getDoubleCached("Total_Vat") : rs2.getDoubleCached("Total")), user.getCurrencyEntityById(rs2.getInt("Currency"))) + "</td>" + "<td>" + formatDoubleWithPrefix(rs2.getDoubleCached("Vat"), user.getCurrencyEntityById(rs2.getInt("Currency"))) + "</td>" + "<td>" + formatDoubleWithPrefix(rs2.getDoubleCached("Total_Vat"), user.getCurrencyEntityById(rs2.getInt("Currency"))) + "</td>" : "<td>" + formatDoubleWithPrefix(rs2.getDoubleCached("Total_Vat"), user.getCurrencyEntityById(rs2.getInt("Currency"))) + "</td>") + "<td>" + ((rs2.getInt("Paid") == 0) && canWriteReceipt ? ("<a href=\"Sales_ReceiptWriteInvoice.jsp?_durl=1&ID=" + (rs2.getString("ID")) + "\" title=\"" + translateLabel(user, "Write Receipt for ") + " " + translateLabel(user, user.getInvoiceLabel()) + " ID:" + (rs2.getString("ID")) + "\">" + translateLabel(user, "Write-Receipt") + "</a>" + " <a href=\"Sales_ReceiptMarkInvoiceAsPaid.jsp?_durl=1&ID=" + (rs2.getString("ID")) + "\" title=\"" + translateLabel(user, "Mark Paid ") + " " + translateLabel(user, user.getInvoiceLabel()) + " ID:" + (rs2.getString("ID")) + "\">" + translateLabel(user, "Mark-Paid") + "</a>") : formatDoubleWithPrefix(rs2.getDoubleCached("Paid"), user.getCurrencyEntityById(rs2.getInt("Currency")))) + "</td>"
                                        + (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>" + formatDoubleWithPrefix(rs2.getDoubleCached("Discount"), user.getCurrencyEntityById(rs2.getInt("Currency"))) + "</td>"
                                                + "<td>" + formatDouble(rs2.getDouble("DPercent")) + "</td>" : "") + "");
                            }
                            if (rpMode == 2) {
                                appendString(Out, "Currency=\"" + user.getCurrencyEntityById(rs2.getInt("Currency")) + "\" "
                                        + "Paid=\"" + formatNumber(rs2.getDoubleCached("Paid"), 2) + "\" "
                                        + "Total=\"" + formatNumber(rs2.getInt("VatInclusive") == 1 ? rs2.getDoubleCached("Total_Vat") : rs2.getDoubleCached("Total"), 2) + "\" "
                                        + "Vat=\"" + formatNumber(rs2.getDoubleCached("Vat"), 2) + "\" "
                                        + "Discount=\"" + formatNumber(rs2.getDoubleCached("Discount"), 2) + "\" "
                                        + "Total_Vat=\"" + formatNumber(rs2.getDoubleCached("Total_Vat"), 2) + "\" ");
                            }
                            if (rpMode == 3) {
                                appendString(Out, ",\"Currency\":\"" + user.getCurrencyEntityById(rs2.getInt("Currency")) + "\" "
                                        + ",\"Paid\":\"" + formatNumber(rs2.getDoubleCached("Paid"), 2) + "\" "
                                        + ",\"Total\":\"" + formatNumber(rs2.getInt("VatInclusive") == 1 ? rs2.getDoubleCached("Total_Vat") : rs2.getDoubleCached("Total"), 2) + "\" "
                                        + ",\"Vat\":\"" + formatNumber(rs2.getDoubleCached("Vat"), 2) + "\" "
                                        + ",\"Discount\":\"" + formatNumber(rs2.getDoubleCached("Discount"), 2) + "\" "
                                        + ",\"Total_Vat\":\"" + formatNumber(rs2.getDoubleCached("Total_Vat"), 2) + "\" ");
                            }
                            // Storing the row's currency sends its amounts to that currency's own
                            // bucket, so sums in different currencies are never mixed.
                            Currency = rs2.getInt("Currency");
                            break;
                    } // switch
                    // Writes the HTML cells that follow the amounts. This order must match the
                    // header: location, user, due date, written date, notes, then participants.
                    // For SRPartReg, 1 shows a check, -1 leaves the cell empty, and any other
                    // value shows a register link.
                    if (rpMode == 1) {
                        appendString(Out, (user.getMultiOfficeLocation() == 1 ? "<td>" + (rs2.getString("LocationID")) + " : " + (rs2.getString("OfficeLocation")) + "</td>" : "") + "<td>" + (rs2.getString("UserID")) + " : " + user.getStaffNameByIndex(rs2.getInt("UserID")) + "</td>" + "<td>" + formatDateWithFallback(user.timeZoneOffset, rs2.getString("DPaymentDue"), rs2.getString("DateTimeWritten_")) + "</td>" + "<td>" + formatDateAmPm(user.timeZoneOffset, rs2.getString("DateTimeWritten") + " " + rs2.getString("DateTimeWritten_")) + "</td>" + "<td>" + escapeMarkup(asNonNull(rs2.getString("Notes"))) + "</td>" + (user.getSettingInt("TrackServiceParticipants") == 1 ? "<td>" + (((rs2.getInt("SRPartReg")) == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : (rs2.getInt("SRPartReg")) == -1 ? "" : ("<a href=\"Sales_ServiceParticipantsRegister.jsp?_durl=1&ID=" + (rs2.getString("ID")) + "\"  title=\"" + translateLabel(user, "Register Service Participants for") + " " + translateLabel(user, user.getInvoiceLabel()) + " ID:" + (rs2.getString("ID")) + "\"><i class=\"taskicon pending fa fa-exclamation-triangle\" alt=\"Pending\"/> Reg</a>")) + "</td>" : "") + "");
                    }
                    // Closes the Result start tag opened above. The custom-field AFD elements then
                    // go inside Result as child elements.
                    if (rpMode == 2) {
                        appendString(Out, ">");
                    }

                    // A currency's bucket is created the first time a row of that currency
                    // appears. Slot 1 of that bucket holds Total, 2 Paid, 3 Discount, 4 VAT and 5
                    // Total & VAT.
                    CurrencyTotals catTot = currencyTotalsMap.get(Currency);
                    if (catTot == null) {
                        catTot = new CurrencyTotals(Currency);
                        currencyTotalsMap.put(Currency, catTot);
                    }
                    // Slot 1 uses Total_Vat as stored for VAT-inclusive rows and Total × rate
                    // otherwise. For example, a Total of 80 at rate 1.5 adds 120. The other slots
                    // are always multiplied by the rate, which is 1 unless option 1 is on.
                    totalinvoices = rs2.getInt("VatInclusive") == 1 ? rs2.getDoubleCached("Total_Vat") : (rs2.getDoubleCached("Total") * ToGCRate);
                    catTot.add(1, totalinvoices);
                    // paid
                    totalinvoices = rs2.getDoubleCached("Paid") * ToGCRate;
                    catTot.add(2, totalinvoices);
                    // Discount
                    totalinvoices = rs2.getDoubleCached("Discount") * ToGCRate;
                    catTot.add(3, totalinvoices);
                    //vat
                    totalinvoices = rs2.getDoubleCached("Vat") * ToGCRate;
                    catTot.add(4, totalinvoices);
                    //total + vat
                    totalinvoices = rs2.getDoubleCached("Total_Vat") * ToGCRate;
                    catTot.add(5, totalinvoices);
                    // Each custom column is formatted by its type code. Codes 2 and 5 become icons
                    // only in HTML, while XML and JSON get the raw value.
                    if (hasCustomFields) {
                        int fieldCount = lengthOf(Fields);
                        for (int f = 0; f < fieldCount; f++) {
                            String FieldValue = "";
                            // Code 1 is a number with 2 decimals, and 3 is a date formatted with
                            // the written time as the second argument. Code 4 is a time. For code
                            // 5, "1" shows Completed, "0" shows In Progress, and any other value
                            // shows Not Yet. Unknown codes pass the raw value through.
                            switch (Types[f]) {
                                case "1":
                                    FieldValue = formatNumber(rs2.getDoubleCached(Fields[f]), 2);
                                    break;
                                case "2":
                                    FieldValue = rs2.getString(Fields[f]);
                                    if (rpMode == 1) {
                                        FieldValue = (FieldValue.equals("1") ? "<i class=\"taskicon fa fa-check \" alt=\"1\" />" : "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />");
                                    }
                                    break;
                                case "3":
                                    FieldValue = formatDateWithFallback(user.timeZoneOffset, rs2.getString(Fields[f]), rs2.getString("DateTimeWritten_"));
                                    break;
                                case "4":
                                    FieldValue = formatTimeAmPmDateValue(user.timeZoneOffset, rs2.getString(Fields[f]));
                                    break;
                                case "5":
                                    FieldValue = rs2.getString(Fields[f]);
                                    if (rpMode == 1) {
                                        FieldValue = (FieldValue.equals("1") ? "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />" : FieldValue.equals("0") ? "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />" : "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />");
                                    }
                                    break;
                                default:
                                    FieldValue = rs2.getString(Fields[f]);
                                    break;
                            } // switch

                            // HTML cells carry the column name and type as attributes. XML uses
                            // positional AFD elements tagged only with the type. JSON uses the
                            // column name as the key and escapes the value for a JS string.
                            if (rpMode == 1) {
                                appendString(Out, "<td header=\"" + Fields[f] + "\" type=\"" + Types[f] + "\" >" + FieldValue + "</td>");
                            }
                            if (rpMode == 2) {
                                appendString(Out, "<AFD dt=\"" + Types[f] + "\">" + FieldValue + "</AFD>");
                            }
                            if (rpMode == 3) {
                                appendString(Out, ",\"" + Fields[f] + "\":\"" + escapeJsString(FieldValue) + "\" ");
                            }
                        }
                    }
                    // Each format closes its record here, after all the custom fields, so those
                    // fields stay inside that record.
                    if (rpMode == 1) {
                        appendString(Out, "</tr>");
                    }
                    if (rpMode == 2) {
                        appendString(Out, "</Result>\t");
                    }
                    if (rpMode == 3) {
                        appendString(Out, "}");
                    }
                } // rs2
                // The result set is closed once the loop ends, before any totals are written.
                rs2.close();

                // The HTML footer holds pagination links and the record count, followed by the
                // per-currency sums from the loop below.
                if (rpMode == 1) {
                    appendString(Out, "</tbody></table></div>");
                    appendString(Out, buildPaginationNav(user, db, pageInfo, PageSQL));
                    appendString(Out, buildTotalsHtml(user, pageInfo, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble(count)));
                }
                // In XML the record count is a Totals element whose Currency attribute is empty,
                // which tells it apart from the per-currency sums.
                if (rpMode == 2) {
                    appendString(Out, "<Totals Currency=\"" + "" + "\" Name=\"Total Records\" Value=\"" + formatDouble(count) + "\"/>");
                }
                // recordcount closes the records array. The per-currency keys that follow are
                // added to the same top-level object.
                if (rpMode == 3) {
                    appendString(Out, "],\"recordcount\":\"" + count + "\" ");
                }

                // The lambda reads rpMode, Out and user, so none of them may be reassigned in this
                // method or the code will not compile. HashMap gives no set order, so currency
                // sections can appear in any order.
                currencyTotalsMap.forEach((key, value) -> {
                    if (rpMode == 1) {
                        // With tax on, HTML lists slots 1, 4 and 5. With tax off, a single Sum
                        // (Total) line is taken from slot 5, which matches the one amount column
                        // the rows show.
                        if (user.getSettingInt("TaxEnabled") == 1) {
                            appendString(Out, buildTotalsHtml(user, translateLabel(user, "Sum (Total)"), formatDoubleWithPrefix(value.getTotal(1), user.getCurrencyEntityById(value.getCurrencyId()))));
                            appendString(Out, buildTotalsHtml(user, translateLabel(user, "Sum (VAT)"), formatDoubleWithPrefix(value.getTotal(4), user.getCurrencyEntityById(value.getCurrencyId()))));
                            appendString(Out, buildTotalsHtml(user, translateLabel(user, "Sum (Total & VAT)"), formatDoubleWithPrefix(value.getTotal(5), user.getCurrencyEntityById(value.getCurrencyId()))));
                        } else {
                            appendString(Out, buildTotalsHtml(user, translateLabel(user, "Sum (Total)"), formatDoubleWithPrefix(value.getTotal(5), user.getCurrencyEntityById(value.getCurrencyId()))));
                        }
                        appendString(Out, buildTotalsHtml(user, translateLabel(user, "Sum (Paid)"), formatDoubleWithPrefix(value.getTotal(2), user.getCurrencyEntityById(value.getCurrencyId()))));
                        // In HTML the discount sum is shown only when it is non-zero, whereas XML
                        // and JSON send it whenever discounts are enabled.
                        if ((user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) && (value.getTotal(3) != 0)) {
                            appendString(Out, buildTotalsHtml(user, translateLabel(user, "Sum (Discount)"), formatDoubleWithPrefix(value.getTotal(3), user.getCurrencyEntityById(value.getCurrencyId()))));
                        }
                    }
                    // XML sends slots 1, 4, 5 and 2 whatever the tax setting. The Currency
                    // attribute value ends with a space.
                    if (rpMode == 2) {
                        appendString(Out, "<Totals    Name=\"Sum (Total)\"  Currency=\"" + user.getCurrencyEntityById(value.getCurrencyId()) + " \"" + " Value=\"" + formatNumber(value.getTotal(1), 2) + "\"/> \n"
                                + "<Totals    Name=\"Sum (Vat)\" " + " Currency=\"" + user.getCurrencyEntityById(value.getCurrencyId()) + " \"" + " Value=\"" + formatNumber(value.getTotal(4), 2) + "\"/> \n"
                                + "<Totals    Name=\"Sum (Total & Vat)\" " + " Currency=\"" + user.getCurrencyEntityById(value.getCurrencyId()) + " \"" + " Value=\"" + formatNumber(value.getTotal(5), 2) + "\"/> \n"
                                + "<Totals    Name=\"Sum (Paid)\" " + " Currency=\"" + user.getCurrencyEntityById(value.getCurrencyId()) + " \"" + " Value=\"" + formatNumber(value.getTotal(2), 2) + "\"/> \n");
                        if (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            appendString(Out, "<Totals    Name=\"Sum (Discount)\"  Currency=\"" + user.getCurrencyEntityById(value.getCurrencyId()) + " \"" + " Value=\"" + formatNumber(value.getTotal(3), 2) + "\"/> \n");
                        }

                    }
                    // JSON keys end with the currency id, so several currencies can sit together
                    // in one object. For example, currency 3 gives Sum_Total_3 and Sum_Paid_3, and
                    // under option 1 everything appears under the suffix _0.
                    if (rpMode == 3) {
                        appendString(Out, ",\"Sum_Total_" + value.getCurrencyId() + "\":\"" + formatDoubleWithPrefix(value.getTotal(1), user.getCurrencyEntityById(value.getCurrencyId())) + "\" "
                                + ",\"Sum_Vat_" + value.getCurrencyId() + "\":\"" + formatDoubleWithPrefix(value.getTotal(4), user.getCurrencyEntityById(value.getCurrencyId())) + "\" "
                                + ",\"Sum_Total_Vat_" + value.getCurrencyId() + "\":\"" + formatDoubleWithPrefix(value.getTotal(5), user.getCurrencyEntityById(value.getCurrencyId())) + "\" "
                                + ",\"Sum_Paid_" + value.getCurrencyId() + "\":\"" + formatDoubleWithPrefix(value.getTotal(2), user.getCurrencyEntityById(value.getCurrencyId())) + "\" ");
                        if (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            appendString(Out, ",\"Sum_Discount_" + value.getCurrencyId() + "\":\"" + formatDoubleWithPrefix(value.getTotal(3), user.getCurrencyEntityById(value.getCurrencyId())) + "\" ");
                        }
                    }
                    // Each bucket is reset after it is written, and the map is cleared below, so
                    // no totals stay behind once the request is finished.
                    value.reset();
                    value = null;
                });
                currencyTotalsMap.clear();
                rs3 = null;

                // Closes the data root opened in the XML header.
                if (rpMode == 2) {
                    appendString(Out, "</data>");
                }
                // Closes the top-level JSON object, which now holds the records, the recordcount
                // and any per-currency sums.
                if (rpMode == 3) {
                    appendString(Out, "}");
                }

                break;
            // rpMode 4 and 5 add nothing to the buffer. renderResponse is still called with the
            // empty buffer and the mode.
            case 5:
            case 4:
                break;
            // The search form collects the filters that the list modes read. Its field names must
            // match the parameters read above.
            default:
                // When an autosubmit parameter is present, the search box gets an autosubmit flag
                // of 1.
                writeSearchBox(Out, user, pageFileName, new String[]{"autosubmit", (isNotBlank(getParamString(request, "autosubmit")) ? "1" : "")});
                boolean hasFields = hasCustomFields("invoice", 22, null, request, Out, user, db);
                if (hasFields) {
                    appendString(Out, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }
                // The hidden del field carries deleted mode into the list request, so the fetched
                // list also reads deleted invoices and passes the 220 check again.
                appendString(Out, (isDeleted ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : ""));
                renderBlankDateRange(Out, user);
                // The radio values DateTime, DateTimeWritten, DPaymentDue and -1 are the values
                // that DateObject accepts above, and -1 clears the date range.
                writeFormGroupField(Out, user, translateLabel(user, "Date")+" "+translateLabel(user, "parameter")+" "+translateLabel(user, "to")+" "+translateLabel(user, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + translateLabel(user, "Value") + " " + translateLabel(user, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;" +
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + translateLabel(user, "Date") + " " + translateLabel(user, "Written") + " \n" +
                        " &nbsp;&nbsp;&nbsp;&nbsp;" +
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DPaymentDue\"  />" + translateLabel(user, "Due-Date") + " \n" +
                        " &nbsp;&nbsp;&nbsp;&nbsp;" +
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + translateLabel(user, "None") + "/" + translateLabel(user, "Ignore") + " " + translateLabel(user, "Date") + " \n");
                // The currency, ID and other text fields are filled back from the request, so a
                // repeated search keeps the values the user typed.
                appendHiddenCurrency(Out, user, (isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : ""));
                renderLocationSelect(Out, user);
                renderTextInput(Out, user, "ID", (isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : ""), translateLabel(user, user.getInvoiceLabel()) + "-ID");
                renderPopupPicker(Out, user, "customerpicker", "CustomerID", (isNotNullString(getParamString(request, "CustomerID")) ? getSanitizedParam(request, "CustomerID") : ""), translateLabel(user, user.getCustomerLabel()) + "-ID", new String[0]);
                renderTextInput(Out, user, "AnonymousName", (isNotNullString(getParamString(request, "AnonymousName")) ? getSanitizedParam(request, "AnonymousName") : ""), translateLabel(user, "Walk-In") + " " + translateLabel(user, user.getContactNameLabel()));
                renderTextInput(Out, user, "Total", (isNotNullString(getParamString(request, "Total")) ? getSanitizedParam(request, "Total") : ""), translateLabel(user, "Total"));

                // Paid offers the values '' (any), 1, 0 and -1, and the chosen value goes into the
                // map without change.
                writeFormGroupField(Out, user, translateLabel(user, "Paid"), "<select class=\"form-control\"  name=\"Paid\"  ><option value=''>" + translateLabel(user, "Any") + "</option><option value='1' >" + translateLabel(user, "Fully") + "</option><option value='0' >" + translateLabel(user, "Partly") + "</option><option value='-1' >" + translateLabel(user, "Pending") + "</option></select> ");
                // The participants filter stays in the form but is hidden when participant
                // tracking is off, just as the PR column is left out of the list.
                appendString(Out, "<div style=\"" + (user.getSettingInt("TrackServiceParticipants") == 0 ? "display:none;" : "") + "\">");
                writeFormGroupField(Out, user, translateLabel(user, "Participants Registered"), "<select class=\"form-control\"  name=\"PRegistered\"  ><option value=''>" + translateLabel(user, "Any") + "</option><option value='1' >" + translateLabel(user, "Yes") + "</option><option value='0' >" + translateLabel(user, "Pending") + "</option></select> ");
                appendString(Out, "</div>");
                // The Supplied filter is hidden when items are supplied automatically, in line
                // with the hidden Supplied column.
                appendString(Out, "<div style=\"" + (user.getInvoicedItemsAutoSupplied() == 1 ? "display:none;" : "") + "\">");
                writeFormGroupField(Out, user, translateLabel(user, "Supplied"), "<select class=\"form-control\"  name=\"Supplied\"  ><option value=''>" + translateLabel(user, "Any") + "</option><option value='1' >" + translateLabel(user, "Yes") + "</option><option value='0' >" + translateLabel(user, "No") + "</option></select> ");
                appendString(Out, "</div>");
                renderPopupPicker(Out, user, "userpicker", "UserID", (isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : ""), translateLabel(user, user.getUserLabel()) + "-ID", new String[0]);
                renderTextInput(Out, user, "Notes", (isNotNullString(getParamString(request, "Notes")) ? getSanitizedParam(request, "Notes") : ""), translateLabel(user, "Notes"));
                // The offline-ID field always starts empty and is not filled back from the
                // request.
                renderTextInput(Out, user, "OF_ID", "", translateLabel(user, "Offline ID"));

                // With custom fields, the form splits into two columns, and the custom-field
                // inputs go in the second one.
                if (hasFields) {
                    appendString(Out, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    appendCustomFields("invoice", 2, null, request, Out, user, db);
                    appendString(Out, "</div></div>");
                }


                // The fetch-data form goes last, after every filter field has been written into
                // the buffer.
                writeFetchDataForm(Out, user, pageFileName);
                break;
            }
        // The page title reads "View  DELETED  Invoices" (or "View   Invoices") with the invoice
        // label put in. The title passes through translateLabel as one whole string.
        renderResponse(request, response, db, user, translateLabel(user, "View " + " " + (isDeleted ? " DELETED " : "") + " " + user.getInvoiceLabel() + "s"), Out, rpMode);
    }

    // Replaces the five HTML-special characters with entities so database text can go into element
    // bodies and quoted attributes. For example, Tom's <b> becomes Tom&#39;s &lt;b&gt;. A null
    // input returns null.
    private static String escapeMarkup(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    // Returns a fixed description naming this page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceView";
    }

}
