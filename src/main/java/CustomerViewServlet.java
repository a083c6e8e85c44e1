/*
 * Serves a customer listing that either shows a search form or runs a filtered, paged customer
 * query, chosen by the rpMode request parameter. Modes 1, 2 and 3 share one query path and render
 * its rows as an HTML table, an XML document or a JSON object. processRequest reads the filter
 * parameters and turns the non-blank ones into a restriction map. It builds the SQL through
 * inherited BankedCashServlet helpers, walks the result once, and appends each row plus running
 * debit and credit totals to one StringBuilder. Access ids and the user context's initialized flag
 * decide which links, finance columns and capability flags appear. The buffer always goes to
 * renderResponse with rpMode at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp-suffixed path reach this servlet, so links elsewhere may use
 * either form.
 */
@WebServlet(name = "Cust_View", urlPatterns = {"/Cust_View", "/Cust_View.jsp"})
public class CustomerViewServlet extends BankedCashServlet {

    // Handles every mode in one pass over a single shared buffer, so output order equals append
    // order. The opening markup or document start is written first, then one fragment per row,
    // then totals and closing tags. Everything is written before renderResponse is called.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        // Runs before any parameter is read or query is made. It receives the same request,
        // response, user context and database that the rest of the method uses.
        renderPage(request, response, userContext, database);
        // The access check runs once per request, before the mode switch, so it covers the search
        // form and all three data modes alike.
        hasAnyModuleAccess(request, userContext, database, "4,80", true);
        // The script name is used only by the search form, where it prefixes the id of the
        // date-parameter div so the radio buttons' show and hide calls target this page's own div.
        var scriptName = getScriptName(request);
        // Every mode writes into this single buffer, which is passed by reference to the helper
        // methods and finally to renderResponse.
        StringBuilder buffer = new StringBuilder();

        // Selects the output. 1 is an HTML table, 2 is XML wrapped in a data element, and 3 is a
        // JSON object. 4 and 5 produce nothing. 0 and any other value give the search form.
        int rpMode = getIntParam(request, "rpMode");
        // Modes 1 to 3 fall through to one block, so filtering, querying and totalling are
        // identical, and only the per-mode branches inside the row loop differ.
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String myLocationId = "";

                // The location filter is only built when customers are attached to locations;
                // otherwise myLocationId stays empty and no LocationID restriction is added.
                if (userContext.getSettingInt("CustomerAttachedToLocation") == 1) {
                    // When the setting is 1, the location filter comes from buildLocationFilter
                    // and is added to the restriction map further down under LocationID, but only
                    // if non-blank.
                    myLocationId = buildLocationFilter(request, userContext, database);
                }

                // Each filter starts as an empty string, and an empty value means no restriction
                // is added for that column. The _session1 names are only local variables here.
                String ID_session1 = "";
                String CustName_session1 = "";
                String CompanyName_session1 = "";
                String Address_session1 = "";
                String State_Region_session1 = "";
                String Country_session1 = "";
                String Sex_session1 = "";
                String Email_session1 = "";
                String Website_session1 = "";
                // CurrentBal is read as an int only to learn its sign. The search form offers 0
                // for any, -1 for debtors and 1 for creditors.
                int CurrentBal_session1 = 0;
                String MobileNumber_session1 = "";
                String Status_session1 = "";
                String UserID_session1 = "";
                String PriceDiscountLevel_session1 = "";
                String DateObject_session = "";
                String startDate1 = "";
                String stopDate1 = "";

                // i toggles on every row and rowNo counts the rows actually fetched. rowNo becomes
                // the SN value, the JSON separator test and the record total.
                int i = 0, rowNo = 0;
                String tempCol = "";
                // Each text filter is read the same way. If the raw parameter is present, the
                // sanitized form is taken, and otherwise the empty string is kept.
                if (isNotNullString(getParamString(request, "DateObject"))) {
                    DateObject_session = getSanitizedParam(request, "DateObject");
                } else {
                    DateObject_session = "";
                }

                // The date range is always computed first, then discarded below when no date
                // column was chosen.
                startDate1 = getStartDateFilter(request, userContext);
                stopDate1 = getStopDateFilter(request, userContext);
                // Without a DateObject there is no column to compare dates against, so both bounds
                // are cleared. The map then gets neither startDate nor stopDate.
                if (DateObject_session.isEmpty()) {
                    startDate1 = "";
                    stopDate1 = "";
                }
                
                // A missing CurrentBal parameter yields 0, which adds no balance restriction.
                if (isNotNullString(getParamString(request, "CurrentBal"))) {
                    CurrentBal_session1 = getIntParam(request, "CurrentBal");
                } else {
                    CurrentBal_session1 = 0;
                }
                if (isNotNullString(getParamString(request, "ID"))) {
                    ID_session1 = getSanitizedParam(request, "ID");
                } else {
                    ID_session1 = "";
                }

                if (isNotNullString(getParamString(request, "CustName"))) {
                    CustName_session1 = getSanitizedParam(request, "CustName");
                } else {
                    CustName_session1 = "";
                }

                if (isNotNullString(getParamString(request, "CompanyName"))) {
                    CompanyName_session1 = getSanitizedParam(request, "CompanyName");
                } else {
                    CompanyName_session1 = "";
                }
                if (isNotNullString(getParamString(request, "Address"))) {
                    Address_session1 = getSanitizedParam(request, "Address");
                } else {
                    Address_session1 = "";
                }
                if (isNotNullString(getParamString(request, "State_Region"))) {
                    State_Region_session1 = getSanitizedParam(request, "State_Region");
                } else {
                    State_Region_session1 = "";
                }
                if (isNotNullString(getParamString(request, "Country"))) {
                    Country_session1 = getSanitizedParam(request, "Country");
                } else {
                    Country_session1 = "";
                }
                if (isNotNullString(getParamString(request, "Sex"))) {
                    Sex_session1 = getSanitizedParam(request, "Sex");
                } else {
                    Sex_session1 = "";
                }
                if (isNotNullString(getParamString(request, "Email"))) {
                    Email_session1 = getSanitizedParam(request, "Email");
                } else {
                    Email_session1 = "";
                }
                if (isNotNullString(getParamString(request, "Website"))) {
                    Website_session1 = getSanitizedParam(request, "Website");
                } else {
                    Website_session1 = "";
                }
                if (isNotNullString(getParamString(request, "Status"))) {
                    Status_session1 = getSanitizedParam(request, "Status");
                } else {
                    Status_session1 = "";
                }
                if (isNotNullString(getParamString(request, "MobileNumber"))) {
                    MobileNumber_session1 = getSanitizedParam(request, "MobileNumber");
                } else {
                    MobileNumber_session1 = "";
                }
                
                if (isNotNullString(getParamString(request, "PriceDiscountLevel"))) {
                    PriceDiscountLevel_session1 = getSanitizedParam(request, "PriceDiscountLevel");
                } else {
                    PriceDiscountLevel_session1 = "";
                }
                if (isNotNullString(getParamString(request, "UserID"))) {
                    UserID_session1 = getSanitizedParam(request, "UserID");
                } else {
                    UserID_session1 = "";
                }
                // Users without access id 80 are limited to their own records. Any UserID they
                // submitted is overwritten with their own user id, so the UserID restriction below
                // is always present for them.
                if (!userContext.hasAccessId(80)) {
                    UserID_session1 = userContext.getUserId() + "";
                }

                // Holds only the non-blank filters, keyed by column name.
                // SqlQueries.customersQuery turns this map into the FROM and WHERE part of the
                // statement.
                Map restrict = new HashMap<String, String>();       
                if (isNotBlank(ID_session1)) {
                    restrict.put("ID", ID_session1);
                }
                // The balance filter becomes a comparison string rather than a value. For example,
                // a parameter of -1 stores "<0" to list debtors, 5 stores ">0", and 0 stores
                // nothing. The two tests are mutually exclusive.
                if (CurrentBal_session1 > 0) {
                    restrict.put("CurrentBal", ">0");
                }
                if (CurrentBal_session1 < 0) {
                    restrict.put("CurrentBal", "<0");
                }
                if (isNotBlank(CustName_session1)) {
                    restrict.put("CustName", CustName_session1);
                }
                if (isNotBlank(CompanyName_session1)) {
                    restrict.put("CompanyName", CompanyName_session1);
                }
                if (isNotBlank(Address_session1)) {
                    restrict.put("Address", Address_session1);
                }
                if (isNotBlank(State_Region_session1)) {
                    restrict.put("State_Region", State_Region_session1);
                }
                if (isNotBlank(Country_session1)) {
                    restrict.put("Country", Country_session1);
                }
                if (isNotBlank(Sex_session1)) {
                    restrict.put("Sex", Sex_session1);
                }
                if (isNotBlank(Email_session1)) {
                    restrict.put("Email", Email_session1);
                }
                if (isNotBlank(Website_session1)) {
                    restrict.put("Website", Website_session1);
                }
                if (isNotBlank(MobileNumber_session1)) {
                    restrict.put("MobileNumber", MobileNumber_session1);
                }
                // The date bounds are only non-blank when DateObject was set, because they were
                // cleared above otherwise. All three date keys therefore appear together or not at
                // all.
                if (isNotBlank(startDate1)) {
                    restrict.put("startDate", startDate1);
                }
                if (isNotBlank(stopDate1)) {
                    restrict.put("stopDate", stopDate1);
                }
                if (isNotBlank(DateObject_session)) {
                    restrict.put("DateObject", DateObject_session);
                }
                if (isNotBlank(Status_session1)) {
                    restrict.put("Status", Status_session1);
                }
                // For users lacking access id 80, this entry is always added, because UserID was
                // forced to their own id above.
                if (isNotBlank(UserID_session1)) {
                    restrict.put("UserID", UserID_session1);
                }
                if (isNotBlank(PriceDiscountLevel_session1)) {
                    restrict.put("PriceDiscountLevel", PriceDiscountLevel_session1);
                }
                // myLocationId is non-blank only when customers are attached to locations and
                // buildLocationFilter returned something.
                if (isNotBlank(myLocationId)) {
                    restrict.put("LocationID", myLocationId);
                }

                // The page info supplies the select prefix placed right after SELECT and the limit
                // clause appended last.
                QueryParts qp = createPageInfo(request, userContext);
                // The statement is assembled in a fixed order: the select prefix, then the
                // customers query built from the map, then custom-field conditions, then ordering,
                // then the limit. The limit must stay last for the SQL to remain valid.
                String sqls = "SELECT " + qp.getSelectPrefix() + SqlQueries.customersQuery(restrict);
                // The custom-field filters are appended after the base query, so they must extend
                // its WHERE part and cannot start a new clause.
                sqls += buildCustomFieldFilters(4, null, request, buffer, userContext, database);
                // Ordering by ID ascending keeps paging stable between pages and makes row numbers
                // follow ID order.
                sqls += " order by `ID` asc ";
                sqls = sqls + " " + qp.limitClause;

                // One query serves all three modes, and the result is closed after the totals are
                // written.
                QueryResult result = database.runQuery(sqls);

                // Each capability depends on a separate access id. Price editing also requires the
                // CustomersCanProdSpecDiscRate setting to equal 1.
                boolean mayEdit = userContext.hasAccessId(49);
                boolean maySetRating = userContext.hasAccessId(67);
                boolean maySetLimit = userContext.hasAccessId(205);
                boolean maySetPrices = userContext.hasAccessId(209) && userContext.getCustomersCanProdSpecDiscRate()==1;
                boolean mayInvoice = userContext.hasAccessId(12);
                // When the user context is initialized, every editing and invoicing capability is
                // switched off regardless of access ids. Viewing finances is decided after this
                // block and is unaffected.
                if (userContext.initialized) {
                    mayEdit = false;
                    maySetRating = false;
                    maySetLimit = false;
                    maySetPrices=false;
                    mayInvoice = false;
                }
                // This flag gates the finance columns in all three modes and the debit and credit
                // totals in modes 1 and 2.
                boolean mayViewFinances = userContext.hasAccessId(5);

                // Collects the listed IDs for the bulk SMS and mail forms. It starts as "-1" so
                // later IDs can always be prefixed with a comma, and a length of 2 or less means
                // no row was added.
                var selectedRecordIDs = new StringBuilder("-1");
                //calculate total records
                computeTotals(userContext, database, qp, sqls);
                // These stay null unless custom fields exist. When set, dcolns holds column names
                // and ColType holds type codes at matching indexes, and both are read per row.
                String[] dcolns = null;
                String[] ColType = null;
                // This is decided once before rendering. The same flag guards both the column
                // metadata lookup and every per-row custom-field loop, so the arrays are non-null
                // whenever the loops run.
                boolean hasCF = hasCustomFields(55, null, request, buffer, userContext, database);
                // Writes the opening part of the output for the chosen mode before any row is
                // read.
                switch (rpMode) {
                    case 1:
                        // Header cells use the same conditions, in the same order, as the row
                        // cells written in the loop: referrals, finances, points and location. Any
                        // column added here needs a matching cell there. The company column is
                        // always present and only hidden by a class, so the cell count stays
                        // fixed.
                        appendString(buffer, new StringBuilder().append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>" + "<tr>"
                                + "<th st=\"1\" >ID</th>"
                                + "<th st=\"0\" title=\"" + translateLabel(userContext, "Status") + "\">Sts</th>"
                                + "<th st=\"0\">" + translateLabel(userContext, userContext.getContactNameLabel()) + "</th>"
                                + "<th st=\"0\" class='" + (userContext.getSettingInt("CustomerCoyNameUse") == 1 ? "" : "hide") + "'>" + translateLabel(userContext, userContext.getCompanyNameLabel()) + "</th>"
                                + "<th st=\"0\">" + translateLabel(userContext, "Mobile Number") + "</th>"
                                + "<th st=\"0\">" + translateLabel(userContext, "Email") + "</th>"
                                + (userContext.getSettingInt("CR_Allowed") == 1 ? ("<th st=\"2\" title='" + translateLabel(userContext, "Refferred By") + "'>RID</th>"/*SHOWN IF CUSTOMER REFERRALS ARE ENABLED*/) : "")
                                + (mayViewFinances ? ("<th st=\"3\" title='" + translateLabel(userContext, "Last Transaction Date") + "'>" + translateLabel(userContext, "LT Date") + "</th>"
                                + "<th st=\"2\">" + translateLabel(userContext, "Current Balance") + "</th>"
                                + "<th st=\"2\">" + translateLabel(userContext, "Credit Limit") + "</th>"
                                + (userContext.getSettingInt("PointAccuSystem") == 1 ? ("<th st=\"2\">" + translateLabel(userContext, "Points Balance") + "</th>"/*SHOWN IF POINTS ACCUMULATION IS ENABLED*/
                                + "<th st=\"2\">" + translateLabel(userContext, "Points Value") + "</th>"/*SHOWN IF POINTS ACCUMULATION IS ENABLED*/) : "")
                                ) : "")
                                + "<th st=\"0\">" + translateLabel(userContext, "Address") + "</th>"
                                + "<th st=\"3\">" + translateLabel(userContext, "Date Reg.") + "</th>"
                                + "<th st=\"1\" title=\"" + translateLabel(userContext, "Registered By") + "\">" + translateLabel(userContext, "Reg. By") + "</th>"
                                + (userContext.getSettingInt("CustomerAttachedToLocation") == 1 ? ("<th st=\"0\" title=\"" + translateLabel(userContext, userContext.getOfficeLocationLabel()) + "\">" + translateLabel(userContext, "Loc") + "</th>") : "")
                                + "").toString());
                        // For the HTML table, custom-field column names and types come from this
                        // call, before the header row is closed.
                        if (hasCF) {
                            String[][] customFieldMeta = getCustomFieldColumns(52, null, request, buffer, userContext, database);
                            dcolns = customFieldMeta[0];
                            ColType = customFieldMeta[1];
                        }
                        // The header row is closed here, and rows follow inside tbody, which is
                        // closed after the loop.
                        appendString(buffer, "</tr></thead>" + "<tbody>");
                        break;
                    case 2:
                        // The XML starts with pagination data and one flag element per capability,
                        // each written as 1 or 0. PoinAccu and CAL carry the raw setting integers.
                        appendString(buffer, new StringBuilder().append("<data>"
                                + buildPaginationXml(userContext, database, qp, sqls) + "<CanEdit>").append(mayEdit ? "1" : "0").append("</CanEdit>").append("<CanRate>").append("" + (maySetRating ? "1" : "0") + "").append("</CanRate>").append("<CanSetLimit>").append("" + (maySetLimit ? "1" : "0") + "").append("</CanSetLimit>")
                                .append("<CanSetProdDisc>").append("" + (maySetPrices ? "1" : "0") + "").append("</CanSetProdDisc>")
                                .append("<CanInvoice>").append("" + (mayInvoice ? "1" : "0") + "").append("</CanInvoice>").append("<CanViewFinInfo>").append("" + (mayViewFinances ? "1" : "0") + "").append("</CanViewFinInfo>")
                                .append("<PoinAccu>").append(userContext.getSettingInt("PointAccuSystem") + "").append("</PoinAccu>").append("<CAL>").append(userContext.getSettingInt("CustomerAttachedToLocation") + "").append("</CAL>").toString());
                        // The XML mode fetches its custom-field metadata with its own id. The
                        // arrays are used the same way as in the table mode.
                        if (hasCF) {
                            String[][] customFieldMeta = getCustomFieldColumns(51, null, request, buffer, userContext, database);
                            dcolns = customFieldMeta[0];
                            ColType = customFieldMeta[1];
                        }
                        break;
                    case 3:
                        // The JSON object is opened with status, pagination, currency id and
                        // symbol, and the records array is left open. Each row appends an object,
                        // and the closing bracket and recordcount are added after the loop.
                        appendString(buffer, "{\"status\":\"1\","
                                + buildPaginationJson(userContext, database, qp, sqls) + ",\"Currency\":\"" + userContext.getCurrencyId() + "\" "
                                + ",\"CurrencySymbol\":\"" + userContext.getCurrencyHtmlEntity() + "\" "
                                + ",\"records\":[");
                        if (hasCF) {
                            String[][] customFieldMeta = getCustomFieldColumns(50, null, request, buffer, userContext, database);
                            dcolns = customFieldMeta[0];
                            ColType = customFieldMeta[1];
                        }
                }
                // The defaults of 1 and 0 make the computed point value 0 when point accumulation
                // is off. For example, a PointBal of 250 gives 250 / 1 * 0 = 0.
                int ps_ = 1, pd_ = 0;
                if (userContext.getSettingInt("PointAccuSystem") == 1) {
                    // PointToDiscountRate holds two numbers separated by "=". The left one is
                    // points and the right one is currency. For example, "100=5" gives ps_ 100 and
                    // pd_ 5, so 250 points are worth 250 / 100 * 5 = 12.5.
                    String[] BPD = userContext.getSettingText("PointToDiscountRate").split("=");
                    ps_ = parseIntSafe(BPD[0]);
                    pd_ = parseIntSafe(BPD[1]);
                }

                // The totals cover only the rows fetched for this page. A zero balance is added to
                // the credit total.
                double tDebt = 0, tCredit = 0;
                // Each row is read once. Its balance feeds the totals and its colour class, and
                // then only the branch matching rpMode writes output.
                while (result.next()) {
                    if (i == 1) {
                        i = 0;
                    } else {
                        i = 1;
                    }

                    // rowNo is 1 on the first row. The JSON branch uses that to skip the leading
                    // comma, and it is also the SN value in XML and JSON.
                    rowNo++;
                    // A negative balance is marked red and any other balance green. The same class
                    // is used on the HTML balance cell and the XML class attribute.
                    String balanceClass = result.getDouble("CurrentBal") < 0 ? "red" : "green";
                    if (result.getDouble("CurrentBal") < 0) {
                        tDebt += result.getDouble("CurrentBal");
                    } else {
                        tCredit += result.getDouble("CurrentBal");
                    }
                    // The ID is recorded here for the bulk SMS and mail forms, even though the
                    // link set depends on the capabilities. For example, IDs 7 and 9 give
                    // "-1,7,9".
                    if (rpMode == 1) {
                        tempCol = "";
                        selectedRecordIDs.append("," + result.getString("ID"));
                        // The first cell holds the ID and its action links. Details and ledger
                        // links are hidden when the context is initialized, and the ledger link
                        // also needs finance access. The other links follow the capability flags
                        // that were already cleared for initialized contexts.
                        appendString(buffer, new StringBuilder().append("<tr>"
                                + "<td>" + result.getString("ID")
                                + (userContext.initialized ? "" : "<a href=\"Cust_Details.jsp?_durl=1&ID=" + result.getString("ID") + "\" title=\"" + translateLabel(userContext, "Details of") + " " + translateLabel(userContext, userContext.getCustomerLabel()) + " with ID:" + result.getString("ID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a>")
                                + ((!userContext.initialized) && (mayViewFinances) ? ("<a href=\"Cust_Ledger.jsp?_durl=1&ID=" + result.getString("ID") + "\" title=\"" + translateLabel(userContext, "View Ledger for") + " " + translateLabel(userContext, userContext.getCustomerLabel()) + " with ID:" + result.getString("ID") + "\"><i class=\"taskicon fa fa-book\"/></a>") : "")
                                + (maySetRating ? ("<a href=\"Cust_Rate.jsp?_durl=1&ID=" + result.getString("ID") + "\" title=\"" + translateLabel(userContext, "Patronage Analysis for") + " " + translateLabel(userContext, userContext.getCustomerLabel()) + " with ID:" + result.getString("ID") + "\"><i class=\"taskicon fa fa-line-chart\"/></a>") : "")
                                + (mayEdit ? ("<a href=\"Cust_Edit.jsp?_durl=1&ID=" + result.getString("ID") + "\" title=\"" + translateLabel(userContext, "Edit") + " " + translateLabel(userContext, userContext.getCustomerLabel()) + " with ID:" + result.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>") : "")
                                + (maySetPrices ? ("<a href=\"Cust_CustomPriceRate.jsp?_durl=1&ID=" + result.getString("ID") + "\" title=\"" + translateLabel(userContext, "View/Edit Specific Rates for ") + " " + translateLabel(userContext, userContext.getCustomerLabel()) + " with ID:" + result.getString("ID") + "\"><img class=\"taskicon\" src=\"res/img/discount2_.png\" alt=\"\" /></a>") : "")
                                + (mayInvoice ? ("<a href=\"Sales_InvoiceWrite.jsp?CustomerID=" + result.getString("ID") + "\" title=\"" + translateLabel(userContext, "Write") + " " + translateLabel(userContext, userContext.getInvoiceLabel()) + " for " + translateLabel(userContext, userContext.getCustomerLabel()) + " with ID:" + result.getString("ID") + "\"><i class=\"taskicon glyphicon glyphicon-tag\"/></a>") : "") + "</td>"
                                + "<td>" + (result.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                + "<td>" + htmlText(result.getString("CustName")) + "</td>"
                                + "<td class='" + (userContext.getSettingInt("CustomerCoyNameUse") == 1 ? "" : "hide") + "'>" + htmlText(result.getString("CompanyName")) + "</td>"
                                + "<td>" + (isNotBlank(result.getString("MobileNumber")) ? ("<a href='User_SMS.jsp?To=" + htmlText(result.getString("MobileNumber")) + "' title=\"" + translateLabel(userContext, "Send SMS to") + " " + translateLabel(userContext, userContext.getCustomerLabel()) + " ID=" + result.getString("ID") + "\">" + htmlText(result.getString("MobileNumber")) + "</a>") : "") + "</td>"
                                + "<td>" + (isNotBlank(result.getString("Email")) ? ("<a href='User_Mail.jsp?To=" + htmlText(result.getString("Email")) + "' title=\"" + translateLabel(userContext, "Send Mail to") + " " + translateLabel(userContext, userContext.getCustomerLabel()) + " ID=" + result.getString("ID") + "\">" + htmlText(result.getString("Email")) + "</a>") : "") + "</td>" + (userContext.getSettingInt("CR_Allowed") == 1 ? ("<td>" + (result.getInt("ReferredBy") > 0 ? result.getInt("ReferredBy") : "") + "</td>"/*SHOWN IF CUSTOMER REFERRALS ARE ENABLED*/) : "")
                                + (mayViewFinances ? ("<td>" + htmlText(result.getString("LastTransDate")) + "</td>"
                                + "<td class='" + balanceClass + "'>" + formatDoubleWithPrefix(result.getDouble("CurrentBal"), userContext.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + (maySetLimit ? "<a href='Cust_EditCreditLimit.jsp?_durl=1&ID=" + result.getString("ID") + "' title=\"" + translateLabel(userContext, "Edit Credit Limit for ") + " " + translateLabel(userContext, userContext.getCustomerLabel()) + " ID=" + result.getString("ID") + "\">" + ((result.getDouble("CreditLimit") != 0) ? formatDoubleWithPrefix(result.getDouble("CreditLimit"), userContext.getCurrencyHtmlEntity()) : "set limit") + "</a>" : ((result.getDouble("CreditLimit") != 0) ? formatDoubleWithPrefix(result.getDouble("CreditLimit"), userContext.getCurrencyHtmlEntity()) : "")) + "</td>"
                                + (userContext.getSettingInt("PointAccuSystem") == 1 ? ("<td>" + formatNumber(result.getDouble("PointBal"), 2) + "</td>"/*SHOWN IF POINTS ACCUMULATION IS ENABLED*/
                                + "<td>" + formatDoubleWithPrefix((result.getDouble("PointBal") / ps_) * pd_, userContext.getCurrencyHtmlEntity()) + "</td>"/*SHOWN IF POINTS ACCUMULATION IS ENABLED*/) : "")) : "")
                                + "<td>" + htmlText(result.getString("Address")) + "</td>"
                                + "<td>" + formatDateWithFallback(userContext.timeZoneOffset, result.getString("DateReg"), "") + "</td>"
                                + "<td>" + htmlText(result.getString("UserID")) + "</td>"
                                + (userContext.getSettingInt("CustomerAttachedToLocation") == 1 ? ("<td>" + userContext.getLocationName(result.getInt("LocationID")) + "</td>") : "")
                                + "").toString());
                        // Custom-field cells follow the fixed cells in dcolns order, matching the
                        // custom columns obtained for the header.
                        if (hasCF) {
                            int dcolns_arr_length = lengthOf(dcolns);
                            for (int x = 0; x < dcolns_arr_length; x++) {
                                tempCol = "";
                                // Type codes choose the formatting. 1 is a number with two
                                // decimals, 2 is a yes/no icon, 3 is a date, 4 is a time, and 5 is
                                // a three-state icon. Any other code gives escaped text.
                                switch (ColType[x]) {
                                    case "1":
                                        tempCol = formatNumber(result.getDouble(dcolns[x]), 2);
                                        break;
                                    // Only the exact string "1" shows the check icon, and every
                                    // other value shows the cross.
                                    case "2":
                                        tempCol = result.getString(dcolns[x]);
                                        if ("1".equals(tempCol)) {
                                            tempCol = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                        } else {
                                            tempCol = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                                        }
                                        break;
                                    case "3":
                                        tempCol = formatDateWithFallback(userContext.timeZoneOffset, result.getString(dcolns[x]), "");
                                        break;
                                    case "4":
                                        tempCol = formatTimeAmPmDateValue(userContext.timeZoneOffset, result.getString(dcolns[x]));
                                        break;
                                    // Here "1" shows the completed icon and "0" the in-progress
                                    // icon. Any other value shows the not-yet icon.
                                    case "5":
                                        tempCol = result.getString(dcolns[x]);
                                        if (tempCol.equals("1")) {
                                            tempCol = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                        } else if (tempCol.equals("0")) {
                                            tempCol = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                                        } else {
                                            tempCol = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                        }
                                        break;
                                    default:
                                        tempCol = htmlText(result.getString(dcolns[x]));
                                        break;
                                }
                                // The header and type attributes carry the column name and type
                                // code on each cell.
                                appendString(buffer, "<td header=\"" + dcolns[x] + "\" type=\"" + ColType[x] + "\" >" + tempCol + "</td>");
                            }
                        }
                        appendString(buffer, "</tr>");
                    }
                    // The XML row is a single Result element whose attributes hold the fields.
                    // Address, state and country are joined with spaces into one Address
                    // attribute.
                    if (rpMode == 2) {
                        // Finance attributes appear only with finance access. SDiscount is 0 only
                        // when both SDiscount and IADiscount are blank, and 1 otherwise.
                        appendString(buffer, new StringBuilder().append("<Result SN=\"").append(rowNo).append("\" ").append("ID=\"").append(result.getString("ID")).append("\" ").append("LocationID=\"").append(result.getString("LocationID")).append("\" ").append("Status=\"").append(result.getString("Status")).append("\" ").append("CustName=\"").append(htmlText(result.getString("CustName"))).append("\" ").append("CompanyName=\"").append(htmlText(result.getString("CompanyName"))).append("\" ").append("MobileNumber=\"").append(htmlText(result.getString("MobileNumber"))).append("\" ").append("Email=\"").append(htmlText(result.getString("Email"))).append("\" ").append("Address=\"").append(htmlText(result.getString("Address")))
                                .append(" ").append(htmlText(result.getString("State_Region")))
                                .append(" ").append(htmlText(result.getString("Country"))).append("\" ")
                                .append(mayViewFinances ? new StringBuilder().append("LastTransDate=\"").append(formatDateWithFallback(userContext.timeZoneOffset, result.getString("LastTransDate"), "")).append("\" ").append("CurrentBal=\"").append(formatNumber(result.getDouble("CurrentBal"), 2)).append("\" ").append("CreditLimit=\"").append(formatDouble(result.getDouble("CreditLimit"))).append("\" ").toString() : "")
                                .append("DateReg=\"").append(formatDateAmPm(userContext.timeZoneOffset, result.getString("DateReg"))).append("\" ").append("UserID=\"").append(htmlText(result.getString("UserID"))).append("\" ")
                                .append("PointBal=\"").append(formatNumber(result.getDouble("PointBal"), 2)).append("\" ")
                                .append("SDiscount=\"").append(isBlank(result.getString("SDiscount")) && isBlank(result.getString("IADiscount")) ? "0" : "1").append("\" ")
                                .append("\t\t\t\t\tCurrency=\" ").append(userContext.getCurrencyHtmlEntity()).append("\" ")
                                .append("class=\"").append(balanceClass).append("\" ")
                                .append("\t\t\t\t").append(">\t").toString());
                        if (hasCF) {
                            int dcolns_length = lengthOf(dcolns);
                            for (int x = 0; x < dcolns_length; x++) {
                                tempCol = "";
                                // The XML mode formats only numbers, dates and times. Type codes
                                // 2, 5 and unknown codes pass the raw value through htmlText, so
                                // no icons are produced here.
                                switch (ColType[x]) {
                                    case "1":
                                        tempCol = formatNumber(result.getDouble(dcolns[x]), 2);
                                        break;
                                    case "3":
                                        tempCol = formatDateWithFallback(userContext.timeZoneOffset, result.getString(dcolns[x]), "");
                                        break;
                                    case "4":
                                        tempCol = formatTimeAmPmDateValue(userContext.timeZoneOffset, result.getString(dcolns[x]));
                                        break;
                                    case "2":
                                    case "5":
                                    default:
                                        tempCol = htmlText(result.getString(dcolns[x]));
                                        break;
                                }
                                // Each custom value becomes a child element carrying its type
                                // code. The element order follows dcolns, since no column name is
                                // written.
                                appendString(buffer, "<AFD dt=\"" + ColType[x] + "\">" + tempCol + "</AFD>");
                            }
                        }
                        appendString(buffer, "</Result>\t");
                    }
                    // Each JSON record is one object. Fields written through escapeJsString are
                    // escaped, and the others are inserted as read.
                    if (rpMode == 3) {
                        // The comma before every record except the first keeps the array valid.
                        // For example, three rows give {..},{..},{..}. Finance fields appear only
                        // with finance access.
                        appendString(buffer, new StringBuilder().append((rowNo == 1 ? "" : ",")).append("{").append("\"SN\":\"").append(rowNo).append("\" ").append(",\"ID\":\"").append(result.getString("ID")).append("\" ").append(",\"LocationID\":\"").append(result.getString("LocationID")).append("\" ").append(",\"Status\":\"").append(result.getString("Status")).append("\" ").append(",\"Sex\":\"").append(result.getString("Sex")).append("\" ").append(",\"Title\":\"").append(escapeJsString(result.getString("Title"))).append("\" ").append(",\"FirstName\":\"").append(escapeJsString(result.getString("FirstName"))).append("\" ").append(",\"MiddleName\":\"").append(escapeJsString(result.getString("MiddleName"))).append("\" ").append(",\"LastName\":\"").append(escapeJsString(result.getString("LastName"))).append("\" ").append(",\"CompanyName\":\"").append(escapeJsString(result.getString("CompanyName"))).append("\" ").append(",\"MobileNumber\":\"").append(result.getString("MobileNumber")).append("\" ").append(",\"PhoneNumber\":\"").append(result.getString("PhoneNumber")).append("\" ").append(",\"Email\":\"").append(result.getString("Email")).append("\" ").append(",\"Website\":\"").append(result.getString("Website")).append("\" ").append(",\"Address\":\"").append(escapeJsString(result.getString("Address"))).append("\" ").append(",\"State_Region\":\"").append(escapeJsString(result.getString("State_Region"))).append("\" ").append(",\"Country\":\"").append(result.getString("Country")).append("\" ").append(mayViewFinances ? new StringBuilder().append(",\"LastTransDate\":\"").append(formatDateWithFallback(userContext.timeZoneOffset, result.getString("LastTransDate"), "")).append("\" ").append(",\"CurrentBal\":\"").append(formatNumber(result.getDouble("CurrentBal"), 2)).append("\" ").append(",\"CreditLimit\":\"").append(formatDouble(result.getDouble("CreditLimit"))).append("\" ").toString() : "")
                                .append(",\"DateOfBirth\":\"").append(result.getString("DateOfBirth")).append("\" ").append(",\"DateReg\":\"").append(formatDateAmPm(userContext.timeZoneOffset, result.getString("DateReg"))).append("\" ").append(",\"UserID\":\"").append(result.getString("UserID")).append("\" ").append(",\"PointBal\":\"").append(formatNumber(result.getDouble("PointBal"), 2)).append("\" ").append(",\"Photo\":\"").append(result.getString("Photo")).append("\" ").toString());
                        // In JSON, custom fields become extra members keyed by column name. Names
                        // and values both pass through escapeJsString.
                        if (hasCF) {
                            int dcolns_length = lengthOf(dcolns);
                            for (int x = 0; x < dcolns_length; x++) {
                                tempCol = "";
                                switch (ColType[x]) {
                                    case "1":
                                        tempCol = formatNumber(result.getDouble(dcolns[x]), 2);
                                        break;
                                    case "3":
                                        tempCol = formatDateWithFallback(userContext.timeZoneOffset, result.getString(dcolns[x]), "");
                                        break;
                                    case "4":
                                        tempCol = formatTimeAmPmDateValue(userContext.timeZoneOffset, result.getString(dcolns[x]));
                                        break;
                                    // Types 2 and 5 and unknown codes pass the raw value, which is
                                    // escaped when it is appended.
                                    case "2":
                                    case "5":
                                    default:
                                        tempCol = result.getString(dcolns[x]);
                                        break;
                                }
                                appendString(buffer, ",\"" + escapeJsString(dcolns[x]) + "\" :\"" + escapeJsString(tempCol) + "\" ");
                            }
                        }
                        // This closes the record object. The array itself stays open until after
                        // the loop.
                        appendString(buffer, "}");
                    }
                }
                // After the loop, the HTML mode closes the table, then adds page navigation and a
                // record count built from rowNo.
                if (rpMode == 1) {
                    appendString(buffer, "</tbody>" + "</table></div>");
                    appendString(buffer, buildPaginationNav(userContext, database, qp, sqls));
                    appendString(buffer, buildTotalsHtml(userContext, qp, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble(rowNo)));
                    // Debit and credit totals appear only with finance access, and each only when
                    // non-zero. A page of all zero balances shows neither.
                    if (mayViewFinances) {
                        if (tDebt != 0) {
                            appendString(buffer, buildTotalsHtml(userContext, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Debit"), formatDoubleWithPrefix(tDebt, userContext.getCurrencyHtmlEntity())));
                        }
                        if (tCredit != 0) {
                            appendString(buffer, buildTotalsHtml(userContext, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Credit"), formatDoubleWithPrefix(tCredit, userContext.getCurrencyHtmlEntity())));
                        }
                    }
                    // The bulk forms are skipped for initialized contexts. They are also skipped
                    // when no ID was added, because "-1" alone has length 2.
                    if (userContext.initialized || (selectedRecordIDs.length() <= 2)) {
                        //proceed
                    } else {
                        // Two hidden-field forms post the same ID list, one to the SMS page and
                        // one to the mail page. The leading -1 is included in the list.
                        appendString(buffer, new StringBuilder().append("<form targetcontainer=\"1\" method=\"post\" action=\"User_SMS.jsp\" dataType=\"html\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\"><input type=\"hidden\" name=\"To\" value=\"SELECTEDCUSTOMERS\" /><textarea  name=\"IDS\" style=\"display:none\" >").append(selectedRecordIDs).append("</textarea>").append("<input type=\"submit\" value=\"SEND SMS TO THESE RECORDS \" class=\"btn btn-primary\" />").append("             </form>").append("             <form targetcontainer=\"1\" method=\"post\" dataType=\"html\" action=\"User_Mail.jsp\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">").append("<input type=\"hidden\" name=\"To\" value=\"SELECTEDCUSTOMERS\" />").append("<textarea  name=\"IDS\" style=\"display:none\" >").append(selectedRecordIDs).append("</textarea>").append("<input type=\"submit\" value=\"SEND EMAIL TO THESE RECORDS\" class=\"btn btn-primary\" />").append("             </form>").toString());
                    }
                }
                // The XML totals give the record count, plus debit and credit when finances are
                // visible. The data element opened before the loop is then closed.
                if (rpMode == 2) {
                    appendString(buffer, "<Totals Name=\"Total " + userContext.getCustomerLabel() + "s\" Value=\"" + formatDouble(rowNo) + "\"/>"
                            + (mayViewFinances ? (new StringBuilder().append("<Totals Name=\"Total Debit\" Value=\"").append(userContext.getCurrencyHtmlEntity()).append(" ").append(formatNumber(tDebt, 2)).append("\"/>").append("<Totals Name=\"Total Credit\" Value=\"").append(userContext.getCurrencyHtmlEntity()).append(" ").append(formatNumber(tCredit, 2)).append("\"/>").toString()) : "") + "</data>");
                }
                // This closes the records array and the JSON object. recordcount equals the number
                // of rows written.
                if (rpMode == 3) {
                    appendString(buffer, new StringBuilder().append("],\"recordcount\":\"").append(rowNo).append("\" ").append("}").toString());
                }
                // The result is closed only after all output for the query modes has been built.
                result.close();
                break;
            }
            // Modes 4 and 5 write nothing, so renderResponse gets an empty buffer.
            case 4:
            case 5:
                break;
            // The search form's field names match the parameters read in the query branch, so a
            // submitted form feeds those filters directly.
            case 0:// means show search form
            default: {
                writeSearchBox(buffer, userContext, scriptName);
                // When custom fields exist, the standard fields go in a left column and the custom
                // search fields in a right column. The wrapper is closed after the date section.
                boolean hasCF = hasCustomFields(22, null, request, buffer, userContext, database);
                if (hasCF) {
                    appendString(buffer, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }
                // The location picker appears only when customers are attached to locations, and
                // it starts at the user's own location id.
                if (userContext.getSettingInt("CustomerAttachedToLocation") == 1) {
                    renderLocationSelect(buffer, userContext, userContext.getLocationId() + "", null, "");
                }
                renderTextInput(buffer, userContext, "ID", translateLabel(userContext, userContext.getCustomerLabel()) + "-ID");
                // Status offers Any, Enabled (1) and Disabled (0). Enabled is preselected when
                // HideDisabledRecordsinViews is 1, so disabled customers are left out by default.
                writeFormGroupField(buffer, userContext, translateLabel(userContext, "Status"), new StringBuilder().append("<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">").append(translateLabel(userContext, "Any")).append("</option>"
                        + "<option value=\"1\" ").append((userContext.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "")).append(" >").append(translateLabel(userContext, "Enabled")).append("</option>"
                        + "<option value=\"0\" >").append(translateLabel(userContext, "Disabled")).append("</option>"
                        + "</select>").append("").toString());
                // These values map to the sign test in the query branch: 0 adds no filter, -1 adds
                // "<0" and 1 adds ">0".
                writeFormGroupField(buffer, userContext, translateLabel(userContext, "Current Balance"), "<select class=\"form-control\"  name=\"CurrentBal\"  ><option value='0'>" + translateLabel(userContext, "Any") + "</option><option value='-1' >" + translateLabel(userContext, "Debtors") + "</option><option value='1' >" + translateLabel(userContext, "Creditors") + "</option></select> ");
                // When discount price levels are allowed, each row of customer_dlevel becomes an
                // option whose value is the level ID, with its percentage in a pcent attribute.
                if (userContext.getSettingInt("AllowDiscountPriceLevels") == 1) {
                    writeFormGroupStart(buffer, userContext, translateLabel(userContext, "Price Discount Level"));
                    appendString(buffer, "    <select class=\"form-control\" name=\"PriceDiscountLevel\" ><option value=\"\">" + translateLabel(userContext, "Any") + "</option>");
                    QueryResult result = database.runQuery("select * from `customer_dlevel`");
                    while (result.next()) {
                        appendString(buffer, "<option pcent=\"" + htmlText(result.getString("PercentDiscount")) + "\" value=\"" + htmlText(result.getString("ID")) + "\">" + htmlText(result.getString("Name")) + "</option>");
                    }
                    appendString(buffer, "    </select> \t");
                    writeFormGroupEnd(buffer, userContext);
                }
                renderTextInput(buffer, userContext, "CustName", translateLabel(userContext, userContext.getContactNameLabel()));
                if (userContext.getSettingInt("CustomerCoyNameUse") == 1) {
                    renderTextInput(buffer, userContext, "CompanyName", translateLabel(userContext, userContext.getCompanyNameLabel()));
                }
                renderTextInput(buffer, userContext, "MobileNumber", translateLabel(userContext, "Mobile Number"));
                renderTextInput(buffer, userContext, "Email", translateLabel(userContext, "Email"));
                renderTextInput(buffer, userContext, "Address", translateLabel(userContext, "Address"));
                renderTextInput(buffer, userContext, "State_Region", translateLabel(userContext, "State/Region"));
                renderTextInput(buffer, userContext, "Website", translateLabel(userContext, userContext.getWebsiteLabel()));
                writeFormGroupField(buffer, userContext, translateLabel(userContext, "Gender"), "    <select name=\"Sex\" class=\"form-control\"><option value=\"\">" + translateLabel(userContext, "Any") + "</option>" + "<option value=\"M\">" + translateLabel(userContext, "Male") + "</option>" + "<option value=\"F\">" + translateLabel(userContext, "Female") + "</option>" + "    </select> \t");
                // The picker fills the UserID parameter. For users without access id 80 that value
                // is replaced by their own id anyway.
                renderPopupPickerWithoutValue(buffer, userContext, "userpicker", "UserID", translateLabel(userContext, "Registered By") + "(" + translateLabel(userContext, userContext.getUserLabel()) + "-ID)");
                // The current DateObject only decides whether the date-range div starts visible.
                // None of the radio buttons is marked checked.
                String tempCol1 = null;
                if (isNotNullString(getParamString(request, "DateObject"))) {
                    tempCol1 = getSanitizedParam(request, "DateObject");
                } else {
                    tempCol1 = "";
                }
                // Choosing None hides the date-range div, and choosing either date column shows
                // it. The value sent becomes DateObject in the query branch.
                writeFormGroupField(buffer, userContext, translateLabel(userContext, "Date") + " " + translateLabel(userContext, "parameter") + " " + translateLabel(userContext, "to") + " " + translateLabel(userContext, "use"), new StringBuilder().append("<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"\" onclick=\"$('#").append(scriptName).append("dateparameter').hide('slow')\"/>").append("None &nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateReg\" onclick=\"$('#").append(scriptName).append("dateparameter').show('slow')\"   />").append("Date Registered &nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"LastTransDate\" onclick=\"$('#").append(scriptName).append("dateparameter').show('slow')\"  />").append("Last Transaction Date \n").toString());
                // The div id is built from the script name plus "dateparameter", the same id the
                // radio buttons' onclick handlers target.
                appendString(buffer, "    <div id=\"" + scriptName + "dateparameter\" style=\"" + (isBlank(tempCol1) ? "display:none" : "") + "\">   \n");
                renderBlankDateRange(buffer, userContext);
                appendString(buffer, "</div>");
                // The left column is closed, then a right column is opened for the custom search
                // fields, and then both wrappers are closed.
                if (hasCF) {
                    appendString(buffer, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    appendCustomFields(2, null, request, buffer, userContext, database);
                    appendString(buffer, "</div></div>");
                }
                writeFetchDataForm(buffer, userContext, scriptName);
                break;
            }
        }
        // Every mode ends here, including 4 and 5. rpMode is passed along with the buffer, and the
        // title is built from the customer label plus "s".
        renderResponse(request, response, database, userContext, translateLabel(userContext, "View") + " " + userContext.getCustomerLabel() + "s", buffer, rpMode);
    }

    // Escapes the five characters with special meaning in HTML and XML attributes. For example,
    // Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. A null input returns null.
    private static String htmlText(String value) {
        if (value == null) {
            return null;
        }
        // The builder starts at the input length, which fits exactly when nothing needs escaping.
        StringBuilder out = new StringBuilder(value.length());
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            // Each character is examined once, and only the five listed are replaced, so all other
            // text, including non-ASCII, is kept as it is.
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                // Single quotes are escaped too, so values also fit inside single-quoted
                // attributes such as the SMS and mail link hrefs.
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    // Returns a fixed description naming this page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_View";
    }
}
