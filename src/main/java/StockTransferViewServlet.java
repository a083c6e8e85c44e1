/*
 * Lists product stock transfers. For rpMode 1, 2 or 3 it reads the filter parameters into a map
 * for SqlQueries.buildStockTransferQuery, always adding "orderby", and runs the paged query. Mode
 * 1 writes an HTML table and mode 2 writes XML. Both carry a running transfer count and a running
 * quantity total, plus a per-row deletable flag worked out from access 104, the row's Editable
 * column and its source location. Modes 4 and 5 do nothing, and any other value renders the search
 * form. Output collects in html_, which renderResponse sends last.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockTransferView", urlPatterns = {
    "/StockTransferView",
    "/StockTransferView.jsp"
})
public class StockTransferViewServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response,
            MySqlDatabase db,
            UserContext user) {
        // renderPage runs before the module "106" access check. Both run before any parameter is
        // read.
        renderPage(request, response, user, db);
        hasAnyModuleAccess(request, user, db, "106", true);
        String scriptName = getScriptName(request);
        StringBuilder html_ = new StringBuilder();
        // pageInfo is set only in the query branch. count and total build up across the rows of
        // that branch and feed the totals.
        QueryParts pageInfo = null;
        QueryResult rs;
        int count = 0;
        double total = 0;

        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String startDateFilter = getStartDateFilter(request, user);
                String stopDateFilter = getStopDateFilter(request, user);
                // The date column to filter on defaults to "DateTime". The form's radio buttons
                // send either it or "DateTransfered".
                String DateObject = "DateTime";
                if (isNotBlank(getParamString(request, "DateObject"))) {
                    DateObject = getSanitizedParam(request, "DateObject");
                }
                // Each filter becomes "" when its parameter is absent. The isNotBlank checks below
                // then leave that key out of the map.
                String TransferID = (isNotNullString(getParamString(request, "ID"))) ? getSanitizedParam(request, "ID") : "";
                String SSID = (isNotNullString(getParamString(request, "SSID"))) ? getSanitizedParam(request, "SSID") : "";
                String DSID = (isNotNullString(getParamString(request, "DSID"))) ? getSanitizedParam(request, "DSID") : "";
                String Product = (isNotNullString(getParamString(request, "Product"))) ? getSanitizedParam(request, "Product") : "";
                // The ProductID parameter is stored under the key "PID". The separate "Product"
                // parameter goes under "Product", so both can reach the builder at once.
                String PID = (isNotNullString(getParamString(request, "ProductID"))) ? getSanitizedParam(request, "ProductID") : "";
                String SourceWareHouseID = (isNotNullString(getParamString(request, "SourceWareHouseID"))) ? getSanitizedParam(request, "SourceWareHouseID") : "";
                String DestWareHouseID = (isNotNullString(getParamString(request, "DestWareHouseID"))) ? getSanitizedParam(request, "DestWareHouseID") : "";                    
                String UserID = (isNotNullString(getParamString(request, "UserID"))) ? getSanitizedParam(request, "UserID") : "";

                // Example: ID=7, UserID=3 and no dates give {TransferID=7, UserID=3,
                // DateObject=DateTime, orderby=1}.
                Map<String, String> filters = new HashMap<>();
                if (isNotBlank(TransferID)) {
                    filters.put("TransferID", TransferID);
                }
                if (isNotBlank(SSID)) {
                    filters.put("SSID", SSID);
                }
                if (isNotBlank(DSID)) {
                    filters.put("DSID", DSID);
                }                    
                if (isNotBlank(SourceWareHouseID)) {
                    filters.put("SourceWareHouseID", SourceWareHouseID);
                }
                if (isNotBlank(DestWareHouseID)) {
                    filters.put("DestWareHouseID", DestWareHouseID);
                }
                if (isNotBlank(PID)) {
                    filters.put("PID", PID);
                }                    
                if (isNotBlank(Product)) {
                    filters.put("Product", Product);
                }
                if (isNotBlank(UserID)) {
                    filters.put("UserID", UserID);
                }
                if (isNotBlank(startDateFilter)) {
                    filters.put("startDate", startDateFilter);
                }
                if (isNotBlank(stopDateFilter)) {
                    filters.put("stopDate", stopDateFilter);
                }
                if (isNotBlank(DateObject)) {
                    filters.put("DateObject", DateObject);
                }
                
                // "orderby" is set on every query request, unlike the raw-material view, which
                // never sets it.
                filters.put("orderby", "1");

                pageInfo = createPageInfo(request, user);                   
                
                
                // The StockIntakeEditLimit setting goes to the builder along with the filters, as
                // in StockTransferViewQueryServlet.
                String lastSql1 = "SELECT " + pageInfo.getSelectPrefix() + SqlQueries.buildStockTransferQuery(user.getSettingTextOrZero("StockIntakeEditLimit"), filters);
                // The limited SQL is what runs. It also goes to the pagination builders, so the
                // page links match this query.
                String pagingSql = lastSql1 + " " + pageInfo.limitClause;                  
                rs = db.executeQuery(pagingSql);                    
                
                if (rpMode == 1) {
                    // The office-location header cells depend on getMultiOfficeLocation() being 1,
                    // and the row cells use the same test. Remarks sits between the destination
                    // columns and the user column in both the header and the rows.
                    appendString(html_,
                            new StringBuilder().
                            append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >").
                            append("<thead>").
                            append("<tr>").
                            append("<th class=\"notaggregateable\" st=\"1\">").
                            append("ID").
                            append("</th>").
                            append("<th class=\"aggdate\" st=\"4\" title=\"Date Transferred\">").
                            append(translateLabel(user, "Date Trans.")).
                            append("</th>").
                            append("<th st=\"0\" >").
                            append(user.getProductLabel()).
                            append("</th>").
                            append("<th  class=\"aggregateable\" st=\"2\">").
                            append(translateLabel(user, "Qty")).append("").
                            append("</th>").
                            append("             <th  title=\"Source Stock ID\" st=\"1\">").
                            append("SSID").
                            append("</th>").
                            append("<th st=\"0\" title=\"Source ").append(user.getWareHouseLabel()).append("\">").
                            append("S. ").append(user.getWareHouseLabel()).
                            append("</th>").
                            append(user.getMultiOfficeLocation() == 1 ? "<th st=\"0\" title=\"Source " + user.getOfficeLocationLabel() + "\">S. " + user.getOfficeLocationLabel() + "</th>" : "").
                            append("<th  title=\"Destination Stock ID\" st=\"1\">").
                            append("DSID").
                            append("</th>").
                            append("<th st=\"0\" title=\"Destination ").append(user.getWareHouseLabel()).append("\">").
                            append("D. ").append(user.getWareHouseLabel()).
                            append("</th>").
                            append(user.getMultiOfficeLocation() == 1 ? "<th st=\"0\" title=\"Destination " + user.getOfficeLocationLabel() + "\">D. " + user.getOfficeLocationLabel() + "</th>" : "").
                            append("<th class=\"notaggregateable\" st=\"0\">").
                            append(translateLabel(user, "Remarks")).
                            append("</th>").
                            append("<th title=\"Transfered By\" st=\"5\">").
                            append(translateLabel(user, "UserID")).
                            append("</th>").
                            append("<th class=\"aggdate\" st=\"4\">").
                            append(translateLabel(user, "Date Registered")).
                            append("</th>").
                            append("</tr>").
                            append("</thead>").
                            append("<tbody>").
                            toString()
                    );
                }
                if (rpMode == 2) {
                    // The XML block opens with the pagination data and an MO element carrying the
                    // multi-office flag.
                    appendString(html_, "<data>" + buildPaginationXml(user, db, pageInfo, pagingSql) + "<MO>" + user.getMultiOfficeLocation() + "</MO>");
                }

                // edit is worked out once from access id 104. Editable is reset to 0 for every
                // row, so one row's delete link never carries over to the next.
                int Editable = 0;
                int edit = 0;
                if (user.hasAccessId(104)) {
                    edit = 1;
                }
                
                while (rs.next()) {
                    count++;
                    Editable = 0;
                    // deletable only with access, while still editable, and from the source location (or by user 1)
                    if (edit == 1 && rs.getInt("Editable") == 1) {
                        // Example: a user with access 104, id 7 and location 5 viewing an editable
                        // row whose SourceLocationID is 3 gets no delete link. User id 1 gets one
                        // for that same row.
                        if (rs.getInt("SourceLocationID") == user.getLocationId()
                                || user.getUserId() == 1) {
                            Editable = 1;
                        }
                    }  
                    
                    // total adds the raw Qty of each row on this page whatever its Measure. For
                    // example, 2.5 and 4 give 6.50 once formatted.
                    total += rs.getDouble("Qty");
                    
                    if (rpMode == 1) {
                        // The ID cell holds the ID, a print link and, only when Editable is 1, a
                        // delete link to StockTransferDel.jsp for the same ID.
                        appendString(html_,
                                new StringBuilder().
                                append("<tr>").
                                append("<td>").
                                append(rs.getString("ID")).append("").
                                append("<a href=\"StockTransferPrint.jsp?_durl=1&ID=").append(rs.getString("ID")).append("\"").
                                append(" title=\"View Details/Print with ID:").append(rs.getString("ID")).append("\"").
                                append(" ><i class=\"taskicon fa fa-print\"  /></a>").
                                append(Editable == 1
                                        ? "<a href=\"StockTransferDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\"" + " title=\"Delete  Stock-Transfer with ID:" + rs.getString("ID") + "\"" + "><i class=\"taskicon red fa fa-times \"  /></a>"
                                        : "").
                                append("</td>").
                                append("<td>").
                                append(formatDateWithFallback(user.timeZoneOffset, rs.getString("DateTransfered"), rs.getString("DateTime_"))).
                                append("</td>").
                                append("<td>").
                                append(rs.getString("Product")).
                                append("</td>").
                                append("<td>").
                                append(formatAmountUnitStr(rs.getDouble("Qty"), 2, rs.getString("Measure"))).
                                append("</td>").
                                append("<td>").
                                append(rs.getString("SSID")).
                                append("</td>").
                                append("<td>").
                                append(rs.getString("SourceWareHouse")).
                                append("</td>").
                                append(user.getMultiOfficeLocation() == 1 ? "<td>" + rs.getString("SourceOfficeLocation") + "</td>" : "").
                                append("<td>").
                                append(rs.getString("DSID")).
                                append("</td>").
                                append("<td>").
                                append(rs.getString("DestWareHouse")).
                                append("</td>").
                                append(user.getMultiOfficeLocation() == 1 ? "<td>" + rs.getString("DestOfficeLocation") + "</td>" : "").
                                append("<td>").
                                append(rs.getString("Remarks")).
                                append("</td>").
                                append("<td>").
                                append(rs.getString("UserID")).append(" : ").
                                append(user.getStaffNameByIndex(rs.getInt("UserID"))).
                                append("</td>").                                    
                                append("<td>").
                                append(formatDateAmPm(user.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_"))).
                                append("</td>").
                                append("</tr>").
                                toString()
                        );
                    }
                    if (rpMode == 2) {  
                        // XML rows include office-location attributes whatever the multi-office
                        // flag is. The UserID attribute carries "id : staff name", and CanEdit
                        // carries the per-row Editable flag.
                        appendString(html_,
                                new StringBuilder().
                                append("<Result ").append("SN=\"").append(count).append("\" ").                                   
                                append("ID=\"").append(rs.getString("ID")).append("\" ").
                                append("DateTransfered=\"").append(formatDateWithFallback(user.timeZoneOffset, rs.getString("DateTransfered"), rs.getString("DateTime_"))).append("\" ").
                                append("DateTime=\"").append(formatDateAmPm(user.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_"))).append("\" ").
                                append("Product=\"").append(rs.getString("Product")).append("\" ").
                                append("Qty=\"").append(formatNumber(rs.getDouble("Qty"), 2)).append("\" ").
                                append("SSID=\"").append(rs.getString("SSID")).append("\" ").
                                append("SourceWareHouse=\"").append(rs.getString("SourceWareHouse")).append("\" ").
                                append("SourceOfficeLocation=\"").append(rs.getString("SourceOfficeLocation")).append("\" ").
                                append("DSID=\"").append(rs.getString("DSID")).append("\" ").
                                append("DestWareHouse=\"").append(rs.getString("DestWareHouse")).append("\" ").
                                append("DestOfficeLocation=\"").append(rs.getString("DestOfficeLocation")).append("\" ").
                                append("Remarks=\"").append(rs.getString("Remarks")).append("\" ").
                                append("UserID=\"").append(rs.getString("UserID")).append(" : ").append(user.getStaffNameByIndex(rs.getInt("UserID"))).append("\" ").
                                append("CanEdit=\"").append(Editable).append("\" ").
                                append("/>\t").
                                toString());
                    }                    

                }

                if (rpMode == 1) {
                    appendString(html_, "</tbody></table></div>");
                    appendString(html_, buildPaginationNav(user, db, pageInfo, pagingSql));                      
                    // Two totals are written: the number of rows on this page and their summed Qty
                    // to two decimals. The second buildTotalsHtml call takes no pageInfo argument.
                    appendString(html_, buildTotalsHtml(user, pageInfo, translateLabel(user, "Total") + " " + translateLabel(user, "Transfers"),
                            formatDouble(count * 1d)));
                    appendString(html_, buildTotalsHtml(user, translateLabel(user, "Total" ) + " " + translateLabel(user, "Qty"),
                            formatNumber(total, 2)));                      
                }
                
                if (rpMode == 2) {
                    // The XML totals mirror the HTML ones, each with an empty Currency, before the
                    // data element closes.
                    appendString(html_, "<Totals Currency=\"\" Name=\"Total Transfers\" Value=\"" + formatDouble(count * 1d) + "\"/>");
                    appendString(html_, "<Totals Currency=\"\" Name=\"Total Qty\" Value=\"" + formatNumber(total, 2) + "\"/>");
                    appendString(html_, "</data>");
                }

                // The result is closed after both output branches, so mode 3, which writes
                // nothing, closes it as well.
                rs.close();
                
                break;
            case 4:
            case 5:
                break;
            default:
                // The search box gets a name/value pair: autosubmit is "1" when that parameter is
                // non-blank, otherwise "".
                writeSearchBox(html_, user, scriptName, new String[]{"autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : ""});

                this.renderBlankDateRange(html_, user);
                // The DateTime radio is pre-checked, matching the default DateObject in the query
                // branch.
                this.writeFormGroupField(html_, user,
                        translateLabel(user, "Date") +" " + translateLabel(user, "parameter") + " " + translateLabel(user, "to") + " " + translateLabel(user, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + translateLabel(user, "Date Registered")+ 
                        " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTransfered\"  />" + translateLabel(user, "Date Transfered")
                );
                this.renderTextInput(html_, user, "ID", isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "", translateLabel(user, "Transfer") + "-ID");
                this.renderTextInput(html_, user, "SSID", isNotNullString(getParamString(request, "SSID")) ? getSanitizedParam(request, "SSID") : "", translateLabel(user, "Source Stock") + "-ID");
                this.renderTextInput(html_, user, "DSID", isNotNullString(getParamString(request, "DSID")) ? getSanitizedParam(request, "DSID") : "", translateLabel(user, "Destination Stock") + "-ID");
                // The picker posts ProductID, which the query branch stores under "PID".
                this.renderPopupPicker(html_, user, "productpicker", "ProductID", isNotNullString(getParamString(request, "ProductID")) ? getSanitizedParam(request, "ProductID") : "", translateLabel(user, "Product"));
                this.renderPopupPicker(html_, user, "warehousepicker", "SourceWareHouseID", isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "", "Source " + translateLabel(user, user.getWareHouseLabel()));
                this.renderPopupPicker(html_, user, "warehousepicker", "DestWareHouseID", isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "", "Destination " + translateLabel(user, user.getWareHouseLabel()));
                // The user picker always starts empty, so an earlier UserID is not filled back in.
                this.renderPopupPicker(html_, user, "userpicker", "UserID", "", translateLabel(user, user.getUserLabel()) + "-ID");

                writeFetchDataForm(html_, user, scriptName);

                break;
        }
        // The title is the translated "View Stock Transfers" in every mode. The mode is passed on
        // so renderResponse gets the same rpMode that chose the output.
        renderResponse(request, response, db, user, translateLabel(user, "View Stock Transfers"), html_, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Whou_View";
    }
}
