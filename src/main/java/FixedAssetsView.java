/*
 * Lists fixed assets with their cost and current value, or shows the search form for that list.
 * For rpMode 1, 2 or 3 it reads the optional filters from the request, passes the non-blank ones
 * as a map to SqlQueries.buildFixedAssetQuery and pages the result. For each asset with ApprDepr 1
 * it subtracts the depreciation booked up to today. Mode 1 writes an HTML table followed by page
 * navigation and totals, mode 2 writes the same data as XML, and modes 4 and 5 write nothing. Any
 * other mode renders the search form.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_FixedAssetsView", urlPatterns = { "/Fin_FixedAssetsView", "/Fin_FixedAssetsView.jsp" })
public class FixedAssetsView  extends PlaceholderServlet {

    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response, MySqlDatabase db, UserContext userContext) {

        renderPage(request, response, userContext, db);
        hasModuleAccess(request,userContext,db,"522",true);

        String scriptname = getScriptName(request);
        StringBuilder rp = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");

        switch ( rpMode) {
            case 1:
            case 2:
            case 3:
            {
                // Location comes from buildLocationFilter rather than straight from a request
                // field; a non-blank result is applied as LocationID.
                String staffloc = buildLocationFilter(request,userContext,db );

                // Each filter is sanitized only when its parameter is present and otherwise
                // becomes an empty string, which the blank checks below leave out of the query.
                String ID = isNotNullString(getParamString(request, "ID"))
                        ? getSanitizedParam(request, "ID")
    					: "";

                String Status = isNotNullString(getParamString(request, "Status"))
                        ? getSanitizedParam(request, "Status")
    					: "";
                 
                String Dept = isNotNullString(getParamString(request, "DeptID"))
                        ? getSanitizedParam(request, "DeptID")
    					: "";

                String CatalogNo = isNotNullString(getParamString(request, "CatalogNo"))
                        ? getSanitizedParam(request, "CatalogNo")
    					: "";

                String MakeModel = isNotNullString(getParamString(request, "MakeModel"))
                        ? getSanitizedParam(request, "MakeModel")
    					: "";

                // The purchase date goes through getZonedDateParam with the user context, unlike
                // the plain text filters.
                String DatePurchased = isNotNullString(getParamString(request, "DatePurchased"))
                        ? getZonedDateParam(request, userContext, "DatePurchased")
						: "";

                String UsefullLIfeSpanYears = isNotNullString(getParamString(request, "UsefullLIfeSpanYears"))
                        ? getSanitizedParam(request, "UsefullLIfeSpanYears")
						: "";
                // Only non-blank filters become entries; for example ID=12 and Status=1 give a map
                // of just those two keys, and every other field stays absent.
                Map searchitem = new HashMap();

                if (isNotBlank(ID)) {
                    searchitem.put("ID", ID);
                }
                if (isNotBlank(Status)) {
                    searchitem.put("Status", Status);
                }
                if (isNotBlank(staffloc)) {
                    searchitem.put("LocationID", staffloc);
                }
                if (isNotBlank(Dept)) {
                    searchitem.put("DeptID", Dept);
                }
                if (isNotBlank(MakeModel)) {
                    searchitem.put("MakeModel", MakeModel);
                }
                if (isNotBlank(DatePurchased)) {
                    searchitem.put("DatePurchased", DatePurchased);
                }
                if (isNotBlank(UsefullLIfeSpanYears)) {
                    searchitem.put("UsefullLIfeSpanYears", UsefullLIfeSpanYears);
                }
                if (isNotBlank(CatalogNo)) {
                    searchitem.put("CatalogNo", CatalogNo);
                }

                QueryParts pi=createPageInfo(request, userContext);
                // getSelectPrefix goes right after SELECT and the limit clause is appended last,
                // so the built query must be a complete statement that accepts a trailing limit.
                String sql="SELECT " + pi.getSelectPrefix() + SqlQueries.buildFixedAssetQuery(searchitem);

                sql += " " + pi.limitClause;
                QueryResult rs = db
                        .query(sql);
                // count the rows now: the depreciation queried for each row below would answer FOUND_ROWS() instead
                computeTotals(userContext, db, pi, sql);

                int rescounter = 0;
                // The office-location column is added only when multi-office location is 1, and
                // each row applies the same test so header and cells stay aligned.
                if (rpMode == 1) {
                    appendString(rp,
                    		new StringBuilder().append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >").append("<thead><tr>").append("<th st=\"1\">ID</th>").append("<th title=\"").append(translateLabel(userContext, "Status")).append("\" st=\"0\" >Sts</th>")
                    				.append(userContext.getMultiOfficeLocation() == 1 ? "<th st=\"0\">"+translateLabel(userContext, userContext.getOfficeLocationLabel())+"</th>" : "")
                            .append("<th  st=\"0\">").append(translateLabel(userContext, userContext.getDepartmentLabel())).append("</th>")
                            .append("<th st=\"0\">").append(translateLabel(userContext, "Catalog No")).append("</th>")
                            .append("<th st=\"0\">").append(translateLabel(userContext, "Class")).append("</th>")
                            .append("<th st=\"0\">").append(translateLabel(userContext, "Make/Model")).append("</th>")
                            .append("<th st=\"0\" title=\"").append(translateLabel(userContext, "Manafacturer's SN/Barcode")).append("\">S/N</th>")
                            .append("<th st=\"3\">").append(translateLabel(userContext, "Date Purchased")).append("</th>")
                            .append("<th st=\"2\">").append(translateLabel(userContext, "Cost")).append("</th>")
                            .append("<th st=\"2\">").append(translateLabel(userContext, "Life Span")).append("</th>")
                            .append("<th st=\"2\">").append(translateLabel(userContext, "Current Value")).append("</th>")
                            .append("<th st=\"2\">").append(translateLabel(userContext, "Salvage Value")).append("</th>").append("              ").append("</tr>").append("</thead>").append("<tbody>").toString());
                }
                if (rpMode == 2) {
                    // sql still holds the listing query here, so the pagination XML is built from
                    // it and pi; MO carries the multi-office flag.
                    appendString(rp,
                            new StringBuilder().append("<data>").append(buildPaginationXml(userContext, db, pi, sql)).append("<MO>").append(userContext.getMultiOfficeLocation()).append("</MO>").toString());
                }

                // canEdit is worked out once before the loop; a row also needs Status 1 before it
                // gets an edit link or CanEdit=true.
                int canEdit = userContext.hasAccessId(521)?1:0;
                // sumAmount totals original purchase costs and sumCV the depreciated current
                // values.
                double sumAmount = 0;
                double sumCV = 0;

                while (rs.next()) {
                    rescounter++;
                    // Amount starts as the purchase cost and becomes the current value once
                    // depreciation is subtracted.
                    double Amount = rs.getDouble(
                            "Amount");

                    // subtract depreciation booked up to today from the purchase amount
                    if (rs.getInt(
                            "ApprDepr") == 1) {
                        // Sums this asset's depreciation entries dated on or before the database's
                        // UTC date, so later scheduled entries are not deducted. For a cost of
                        // 1000 with entries of 200 and 150 already due and one of 100 next year,
                        // the current value is 1000 - 350 = 650.
                        sql = "select sum(`Amount`) as `Depr` from `fixedassets_depre` where `AssetID`="
                                + rs.getString("ID") + " and `DepreciationDate`<=UTC_DATE()";

                        QueryResult rsS = db
                                .query(sql);
                        // An aggregate query without GROUP BY returns exactly one row, so next()
                        // is called once without checking its result.
                        rsS.next();
                        Amount -= rsS.getDouble(
                                "Depr");
                        rsS.close();
                    }

                    // The cost is read again from rs because Amount may already have been reduced.
                    sumAmount += rs.getDouble(
                            "Amount");
                    sumCV += Amount;
                    if (rpMode == 1) {
                        // Catalog number, class, make/model and serial pass through
                        // escapeHtmlEntities. The date cell is formatted from DatePurchased with
                        // the user's time zone offset and the time part of DateTime.
                        appendString(rp,
                        		new StringBuilder().append("<tr><td>").append(rs.getString("ID")).append("<a href=\"Fin_FixedAssetsDetails.jsp?_durl=1&ID=").append(rs.getString("ID")).append("\" title=\"").append(translateLabel(userContext, "Details of")).append(" ").append(translateLabel(userContext, "Fixed Asset")).append(" with ID:").append(rs.getString("ID")).append("\"><i class=\"taskicon fa fa-info-circle\"/></a>")
								.append(canEdit==1 && rs.getInt("Status") == 1 ?"<a href=\"Fin_FixedAssetsEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + translateLabel(userContext, "Edit") + " " + translateLabel(userContext, "Fixed Asset") + " ID=" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>":"")
                                        .append("</td>").append("<td>")
                                        .append(rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>").append("</td>")
                                        .append(userContext.getMultiOfficeLocation() == 1 ? "<td>" + rs.getString("OfficeLocation") + "</td>" : "")
                                        .append("\t\t<td>").append(rs.getString("Depts")).append("</td>").append("<td>").append(escapeHtmlEntities(rs.getString("CatalogNo"))).append("</td>")
                                        .append("<td>").append(escapeHtmlEntities(rs.getString("AssetClass"))).append("</td>").append("\t\t<td>").append(escapeHtmlEntities(rs.getString("MakeModel"))).append("</td>").append("<td>").append(escapeHtmlEntities(rs.getString("ManufacturerSN"))).append("</td>").append("<td>").append(formatDateWithFallback(userContext.timeZoneOffset, rs.getString("DatePurchased"), getTimePart(rs.getString("DateTime"))))
                                        .append("</td>")
                                        .append("<td>").append(formatDoubleWithPrefix(rs.getDouble("Amount"), userContext.getCurrencyHtmlEntity())).append("</td>")
                                        .append("<td>").append(rs.getString("UsefullLIfeSpanYears")).append("</td>")
                                        .append("<td>").append(formatDoubleWithPrefix(Amount, userContext.getCurrencyHtmlEntity())).append("</td>").append("<td>").append(formatDoubleWithPrefix(rs.getDouble("SalvageValue"), userContext.getCurrencyHtmlEntity())).append("</td>").append("</tr>").toString());
                    }
                    if (rpMode == 2) {
                        // Money attributes are prefixed with the user's currency entity and
                        // formatted to two decimals; CanEdit is written as true or false.
                        appendString(rp,
                        		new StringBuilder().append("<Result SN=\"").append(rescounter).append("\" ").append("ID=\"").append(rs.getString("ID")).append("\" ").append("Status=\"").append(rs.getString("Status")).append("\" ").append("Location=\"").append(rs.getString("OfficeLocation")).append("\" ").append("Dept=\"").append(rs.getString("Depts")).append("\" ").append("CatalogNo=\"").append(rs.getString("CatalogNo")).append("\" ").append("Vendor=\"").append(rs.getString("Vendor")).append("\" ").append("AssetClass=\"").append(rs.getString("AssetClass")).append("\" ").append("MakeModel=\"").append(rs.getString("MakeModel")).append("\" ").append("ManufacturerSN=\"").append(rs.getString("ManufacturerSN")).append("\" ").append("UsefullLIfeSpanYears=\"").append(rs.getString("UsefullLIfeSpanYears")).append("\" ").append("Amount=\"").append(userContext.getCurrencyHtmlEntity()).append(formatNumber(rs.getDouble("Amount"), 2)).append("\" ").append("SalvageValue=\"").append(userContext.getCurrencyHtmlEntity()).append(formatNumber(rs.getDouble("SalvageValue"), 2)).append("\" ").append("CurrentValue=\"").append(userContext.getCurrencyHtmlEntity()).append(formatNumber(Amount, 2)).append("\" ").append("DatePurchased=\"").append(formatDateWithFallback(userContext.timeZoneOffset, rs.getString("DatePurchased"), getTimePart(rs.getString("DateTime")))).append("\" ").append("CanEdit=\"").append(canEdit==1 && rs.getInt("Status") == 1).append("\" ").append("\t\t\t\t>").append("\t").append(" ").append("    </Result>\t").toString());
                    }
                }


                // After the table come the page navigation and three totals: rows on this page,
                // sum of cost and sum of current value.
                if (rpMode == 1) {
                    appendString(rp,"</tbody></table></div>");
                	appendString(rp,buildPaginationNav(userContext, db, pi, sql));
                    appendString(rp, buildTotalsHtml(userContext, pi, new StringBuilder().append(translateLabel(userContext, "Total")).append(" ").append(translateLabel(userContext, "Records")).toString(), formatDouble(rescounter)));
                    appendString(rp, buildTotalsHtml(userContext, translateLabel(userContext, "Sum (Cost)"), formatDoubleWithPrefix(sumAmount, userContext.getCurrencyHtmlEntity())));
                    appendString(rp, buildTotalsHtml(userContext, translateLabel(userContext, "Sum (Current Value)"), formatDoubleWithPrefix(sumCV, userContext.getCurrencyHtmlEntity())));
                }
                if (rpMode == 2) {
                	// The XML totals mirror the HTML ones, each money value prefixed with the
                	// currency entity and a space.
                	appendString(rp, new StringBuilder().append("<Totals Value=\"").append( formatDouble(rescounter)).append("\" Name=\"Total Asset(s)\"/>").append("<Totals Value=\"").append(userContext.getCurrencyHtmlEntity()).append(" ").append(formatDouble(sumAmount)).append("\" Name=\"Sum Cost\"/>").append("<Totals Value=\"").append(userContext.getCurrencyHtmlEntity()).append(" ").append(formatDouble(sumCV)).append("\" Name=\"Sum Current Value\"/>").append("       </data>").toString());
                }

                rs.close();
                break;
            }
            // Modes 4 and 5 add nothing, leaving rp empty for renderResponse.
            case 4:
            case 5:
                break;
            default:
                // The search form pre-fills ID, CatalogNo and MakeModel from the request so a
                // reloaded form keeps what was typed.
                writeSearchBox(rp,userContext,scriptname);

                String ID = isNotNullString(getParamString(request, "ID"))
                        ? getSanitizedParam(request, "ID")
    					: "";

                renderTextInput(rp, userContext, "ID", ID, translateLabel(userContext, "Fixed Asset") + "-ID");

                // Any sends an empty Status, which the listing branch leaves out of the query;
                // Active is preselected when the HideDisabledRecordsinViews setting is 1.
                writeFormGroupField(rp,userContext,translateLabel(userContext, "Status"),  new StringBuilder()
        				.append("<select class=\"form-control\" name=\"Status\">")
        				.append("<option value=\"\">").append(translateLabel(userContext, "Any")).append("</option>")
        				.append("    <option value=\"1\" ").append(userContext.getSettingInt("HideDisabledRecordsinViews")==1?"selected":"").append(">").append(translateLabel(userContext, "Active")).append("</option>").append("    <option value=\"0\" >").append(translateLabel(userContext, "Disposed")).append("</option>").append("</select>").toString());

                renderLocationSelect(rp, userContext);

                renderDeptSelect(rp, userContext);

                String CatalogNo = isNotNullString(getParamString(request, "CatalogNo"))
                        ? getSanitizedParam(request, "CatalogNo")
    					: "";

                renderTextInput(rp, userContext, "CatalogNo", CatalogNo, translateLabel(userContext, "Catalog No"));

                String MakeModel = isNotNullString(getParamString(request, "MakeModel"))
                        ? getSanitizedParam(request, "MakeModel")
    					: "";

                renderTextInput(rp, userContext, "MakeModel", MakeModel, translateLabel(userContext, "Make Model"));

                renderDateDropdown(rp, userContext, "DatePurchased", "-1", "", "Date Purchased");

                writeFetchDataForm(rp, userContext, scriptname);

                break;

        }

        // Every mode, including 4 and 5, ends here with the page title and rpMode.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "View  Fixed Assets") , rp, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserView";
    }

}
