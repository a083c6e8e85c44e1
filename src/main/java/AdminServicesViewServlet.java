/*
 * Lists services for administrators as an HTML table, as XML data, or as a search form, depending
 * on the integer request parameter rpMode. Modes 1 to 3 collect the non-blank search parameters
 * into a map, build a paged SQL query from it, and walk the result rows. Each row gets derived
 * wholesale and variant prices, and mode 1 or 2 writes it out. Modes 4 and 5 add nothing, and any
 * other mode writes the search form. Every path appends its output to one shared StringBuilder,
 * which renderResponse receives together with the mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the path ending in .jsp are mapped to this servlet.
 */
@WebServlet(name = "Admin_ServView", urlPatterns = {"/Admin_ServView", "/Admin_ServView.jsp"})
public class AdminServicesViewServlet extends BankedCashServlet {

  @Override
  public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userCtx) {
    // renderPage runs before the module access check for module "2". The check's boolean result is
    // not read here.
    renderPage(request, response, userCtx, db);
    hasModuleAccess(request, userCtx, db, "2", true);
    String submitUrlSource = getScriptName(request);
    StringBuilder searchFields = new StringBuilder();
    String dynamicCondition = "";
    // Values 1, 2 and 3 share the query branch, 4 and 5 fall through to nothing, and every other
    // value renders the search form.
    int mode = getIntParam(request, "rpMode");
    String sql;
    switch (mode) {
      case 1:
      case 2:
      case 3: {
        String locationfilter = "";
        // The location filter is built only for multi-office users, so LocationID is never a query
        // key otherwise; "-1" is passed to the builder as its last argument.
        if (userCtx.isMultiOfficeLocation()) {
          locationfilter = buildLocationFilter(request, userCtx, db, "-1");
        }
        // Each filter reads the raw parameter only to test presence and then takes the sanitized
        // value; an absent or null-string parameter leaves the filter empty, which keeps it out of
        // the map below.
        String serviceIdFilter = ((isNotNullString(getParam(request, "ServiceID")))) ? getSanitizedParam(request, "ServiceID") : "";
        String nameFilter = ((isNotNullString(getParam(request, "Name")))) ? getSanitizedParam(request, "Name") : "";
        String descriptionFilter = ((isNotNullString(getParam(request, "Description")))) ? getSanitizedParam(request, "Description") : "";
        String priceFilter = ((isNotNullString(getParam(request, "Price")))) ? getSanitizedParam(request, "Price") : "";
        String statusFilter = ((isNotNullString(getParam(request, "Status")))) ? getSanitizedParam(request, "Status") : "";
        String supplierFilter = ((isNotNullString(getParam(request, "Supplier")))) ? getSanitizedParam(request, "Supplier") : "";
        String supplierIdFilter = ((isNotNullString(getParam(request, "SupplierID")))) ? getSanitizedParam(request, "SupplierID") : "";
        String categoryIdFilter = ((isNotNullString(getParam(request, "CategoryID")))) ? getSanitizedParam(request, "CategoryID") : "";

        // Keys are the names SqlQueries.buildServiceQuery reads. The service ID filter is stored
        // under the key "ID", and only non-blank values are put, so an empty search form sends
        // just the ordering key.
        Map<String, String> items = new HashMap<>();
                if (isNotBlank(serviceIdFilter))
                        items.put("ID", serviceIdFilter);
                if (isNotBlank(nameFilter))
                        items.put("Name", nameFilter);
                if (isNotBlank(descriptionFilter))
                        items.put("Description", descriptionFilter);
                if (isNotBlank(priceFilter))
                        items.put("Price", priceFilter);
                if (isNotBlank(statusFilter))
                        items.put("Status", statusFilter);
                if (isNotBlank(supplierFilter))
                        items.put("Supplier", supplierFilter);
                if (isNotBlank(supplierIdFilter))
                        items.put("SupplierID", supplierIdFilter);
                if (isNotBlank(categoryIdFilter))
                        items.put("CategoryID", categoryIdFilter);
                if (isNotBlank(locationfilter))
                        items.put("LocationID", locationfilter);
                // Ordering is always set to "1", whatever filters are present.
                items.put("orderby", "1");

                QueryParts pageInfo = createPageInfo(request, userCtx);
                sql = SqlQueries.buildServiceQuery(items);
                // Despite its name, this variable holds the full listing query: "SELECT", then the
                // paging prefix, then the built service query.
                String configTaxEnabled = "SELECT " + pageInfo.getSelectPrefix() + sql;

                // Custom-field conditions go after the base query and before the limit clause,
                // because MySQL rejects conditions placed after LIMIT.
                dynamicCondition = buildCustomFieldFilters("services", 4, null, request, searchFields, userCtx, db);
                configTaxEnabled += dynamicCondition + " " + pageInfo.limitClause;
        QueryResult pRS = db.query(configTaxEnabled);
        int rowCount = 0;

        // Totals are computed from the same query text, limit clause included, that produced the
        // page.
        computeTotals(userCtx, db, pageInfo, configTaxEnabled);

        String[] customtypes = null;
        String[] customHeaders = null;
        // Decides whether custom-field columns are added; the lookup mode passed here is 55.
        boolean addCustomField = hasCustomFields("services", 55, null, request, searchFields, userCtx, db);
        int recordStatus = 0;

       // Users holding access id 1 get edit links in the HTML rows; everyone else sees plain
       // values.
       if (userCtx.hasAccessId(1)) {
         recordStatus = 1;
       }
        if (mode == 1) {
          // Each optional header here must match a conditional cell in the row markup below, in
          // the same order. The Category and thumbnail headers come and go together.
          appendString(searchFields, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                  + "<thead>" + "<tr>" + "<th  st=\"1\">ID</th>" + "<th  st=\"0\">" + translateLabel(userCtx, "Status") + "</th>"
                  + ((userCtx.getSettingInt("TaxEnabled") == 1) ? "<th  st=\"0\">" + translateLabel(userCtx, "Tax") + "</th>" : "")
                  + "<th st=\"0\">" + translateLabel(userCtx, userCtx.getServiceLabel()) + " " + translateLabel(userCtx, "Name") + "</th>"
                  + "<th st=\"2\">" + translateLabel(userCtx, "Selling Price") + "</th>"
                  + ((userCtx.getSettingInt("AllowSellingPriceVariation") == 1) ? "<th  st=\"0\" >" + translateLabel(userCtx, "Price Variations") + "</th>" : "")
                  + ((userCtx.getAllowWholeSalePriceSwitching() == 1) ? "<th  st=\"0\" >" + translateLabel(userCtx, "Whole Selling Price") + "</th>" : "")
                  + "<th st=\"0\">" + translateLabel(userCtx, "Description") + "</th>"
                  + ((userCtx.getSettingInt("UseProductsAttributes") == 1) ? "<th st=\"0\">" + translateLabel(userCtx, userCtx.getCategoryLabel()) + "</th>"
                  + "<th  title=\"" + translateLabel(userCtx, "ThumbNail") + "\" st=\"0\">" + translateLabel(userCtx, "TN") + "</th>" : "")
                  + (userCtx.isMultiOfficeLocation() ? "<th  title=\"" + translateLabel(userCtx, userCtx.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + translateLabel(userCtx, "LID") + "</th>" : "")
                  + ""
                  + "");
          if (addCustomField) {
            // Element 0 holds the custom column names, read later as result-set column labels;
            // element 1 holds their type codes, index for index.
            String[][] fieldsdta = getCustomFieldColumns("services", 52, null, request, searchFields, userCtx, db);
            customHeaders = fieldsdta[0];
            customtypes = fieldsdta[1];
          }
          appendString(searchFields, "</tr></thead><tbody>");
        }
        //post headers for export to xml 
               
        if (mode == 2) {

          // The XML opens with pagination data plus the TaxEnabled and UseProductsAttributes
          // settings as numeric flags.
          appendString(searchFields, "<data>"
                  + buildPaginationXml(userCtx, db, pageInfo, configTaxEnabled)
                  + "<Tax>" + userCtx.getSettingInt("TaxEnabled") + "</Tax>"
                  + "<PA>" + userCtx.getSettingInt("UseProductsAttributes") + "</PA>");
          if (addCustomField) {
            String[][] fieldsdta = getCustomFieldColumns("services", 51, null, request, searchFields, userCtx, db);
            customHeaders = fieldsdta[0];
            customtypes = fieldsdta[1];

          }
        }

        while (pRS.next()) {
          // rowCount is 1-based after this increment and counts only the rows on the current page.
          rowCount++;
          //calculate whole sale prices
          double price = pRS.getDouble("Price");
          String whole_sale_prices = "";
          String whole_sale = pRS.getString("SDiscount");
          String sellingprice_variations = "";
          String selling_prices_variant = pRS.getString("PriceVariations");
          //to check if wholesale enabled otherwise empty
          if ((userCtx.getSettingInt("AllowWholeSalePriceSwitching") == 1) && (whole_sale != null) && (!whole_sale.isEmpty())) {
            String[] wh_sales = whole_sale.split(",");
            int wsend = lengthOf(wh_sales);
            for (int i = 0; i < wsend; i++) {
              String rate[] = wh_sales[i].split(":");
              double rateval = 0;
              rateval = ((rate[1].contains("%")) ? price * parseDoubleSafe(rate[1]) / 100 : parseDoubleSafe(rate[1]));
              rateval = price - rateval;
              rateval = roundDouble(rateval, userCtx.autoPriceDecimalPlaces);
              whole_sale_prices += rate[0] + "@" + formatDouble(rateval) + " ";
            }
          }
          //get sellingprice variants

          if ((userCtx.getSettingInt("AllowSellingPriceVariation") == 1) && (selling_prices_variant != null) && (!selling_prices_variant.isEmpty())) {
            String[] sell_price_varies = selling_prices_variant.split(",");
            int sellpvend = lengthOf(sell_price_varies);
            for (int i = 0; i < sellpvend; i++) {
              String rate[] = sell_price_varies[i].split(":");
              double rateval = 0;
              rateval = ((rate[1].contains("%")) ? price * parseDoubleSafe(rate[1]) / 100 : parseDoubleSafe(rate[1]));
              rateval = price + rateval;
              rateval = roundDouble(rateval, userCtx.autoPriceDecimalPlaces);
              sellingprice_variations += rate[0] + "@" + formatDouble(rateval) + " ";
            }
          }
          if (mode == 1) {
            // Cells follow the header order above. With edit access, the variation and wholesale
            // cells link to their edit pages and show "Add" when no rates exist. The location cell
            // stays empty when LocationID is 0.
            appendString(searchFields, "<tr>"
                    + "<td>" + pRS.getString("ID") + ((recordStatus == 1) ? "<a href=\"Admin_ServEdit.jsp?_durl=1&ID=" + pRS.getString("ID") + "\" title=\"" + translateLabel(userCtx, "Edit") + " " + translateLabel(userCtx, userCtx.getServiceLabel()) + " with ID:" + pRS.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" : "") + "</td>"
                    + "<td>" + ((pRS.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />") + "</td>"
                    + ((userCtx.getSettingInt("TaxEnabled") == 1) ? "<td>" + ((pRS.getInt("Taxable") == 1) ? "<i class=\"taskicon fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>") + "</td>" : "")
                    + "<td>" + escapeMarkup(pRS.getString("Name")) + "</td>"
                    + "<td>" + formatDoubleWithPrefix(pRS.getDouble("Price"), userCtx.getCurrencyHtmlEntity()) + "</td>"
                    + ((userCtx.getSettingInt("AllowSellingPriceVariation") == 1) ? "<td>" + ((recordStatus == 1) ? "<a href=\"Admin_ServPriceVariationEdit.jsp?_durl=1&ID=" + pRS.getString("ID") + "\" title=\"" + translateLabel(userCtx, "Edit the price variations of this ") + userCtx.getServiceLabel() + "\">" + ((sellingprice_variations.isEmpty()) ? "Add" : sellingprice_variations) + "</a>" : sellingprice_variations) + "</td>                      " : "")
                    + ((userCtx.getAllowWholeSalePriceSwitching() == 1) ? "<td>" + ((recordStatus == 1) ? "<a href=\"Admin_ServPriceWSaleEdit.jsp?_durl=1&ID=" + pRS.getString("ID") + "\" title=\"" + translateLabel(userCtx, "Edit the whole sale price rates of this ") + userCtx.getServiceLabel() + "\">" + ((whole_sale_prices.isEmpty()) ? "Add" : whole_sale_prices) + "</a>" : whole_sale_prices) + "</td>                      " : "")
                    + "<td>" + escapeMarkup(pRS.getString("Description")) + "</td>"
                    + ((userCtx.getSettingInt("UseProductsAttributes") == 1) ? "<td>" + escapeMarkup(pRS.getString("Category")) + "</td>"
                    + "<td>" + (isNotBlank(pRS.getString("ThumbImage")) ? "<img  alt=\"\" class=\"img-square ThumbImage\"  src=\"res/img/items/" + escapeMarkup(pRS.getString("ThumbImage")) + "\" />" : "") + "</td>" : "")
                    + ((userCtx.isMultiOfficeLocation()) ? "<td>" + ((pRS.getInt("LocationID") != 0) ? userCtx.getLocationName(pRS.getInt("LocationID")) : "") + "</td>" : "")
                    + ""
                    + "");
            if (addCustomField) {
              // One cell per custom column, read by name from the current row and rendered
              // according to its type code.
              for (int cs = 0, csn = lengthOf(customHeaders); cs < csn; cs++) {
                {
                  String visibleProp = "";
                  String custValue;
                  switch (customtypes[cs]) {
                    case "1":
                      // Type 1 is numeric and shown with two decimals.
                      custValue = formatNumber(pRS.getDouble(customHeaders[cs]), 2);
                      break;
                    case "2":
                      // Type 2 is a flag: only the text "1" shows a check, and anything else,
                      // including null, shows a cross.
                      visibleProp = pRS.getString(customHeaders[cs]);
                      if ("1".equals(visibleProp)) {
                        custValue = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                      } else {
                        custValue = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                      }
                      break;
                    case "3":
                      // Type 3 is a date; the time part of the row's DateTime column is passed as
                      // the fallback.
                      custValue = formatDateWithFallback(userCtx.timeZoneOffset, pRS.getString(customHeaders[cs]), getTimePart(pRS.getString("DateTime")));
                      break;
                    case "4":
                      custValue = formatTimeAmPmDateValue(userCtx.timeZoneOffset, pRS.getString(customHeaders[cs]));
                      break;
                    case "5":
                      // Type 5 is three-state: "1" is completed, "0" is in progress, and any other
                      // value, including null, is not yet.
                      custValue = pRS.getString(customHeaders[cs]);
                      if ("1".equals(custValue)) {
                        custValue = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                      } else if ("0".equals(custValue)) {
                        custValue = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                      } else {
                        custValue = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                      }
                      break;
                    default:
                      custValue = escapeMarkup(pRS.getString(customHeaders[cs]));
                  }
                  // Each cell carries its column name and type code as attributes beside the
                  // rendered value.
                  appendString(searchFields, "<td header=\"" + customHeaders[cs] + "\" type=\"" + customtypes[cs] + "\" >" + custValue + "</td>");
                }
              }
            }
            appendString(searchFields, "</tr>");
          }
          
          if (mode == 2) {
            // SN is the 1-based position of the row on this page, not across all pages.
            appendString(searchFields, "<Result SN=\"" + rowCount + "\" ");
            appendString(searchFields, "ID=\"" + pRS.getString("ID") + "\" ");
            appendString(searchFields, "Status=\"" + pRS.getString("Status") + "\" ");
            appendString(searchFields, "Taxable=\"" + pRS.getString("Taxable") + "\" ");
            appendString(searchFields, "Name=\"" + escapeMarkup(pRS.getString("Name")) + "\" ");
            // The Currency attribute value keeps its surrounding spaces, and a newline follows it
            // inside the start tag.
            appendString(searchFields, "Currency=\" " + userCtx.getCurrencyHtmlEntity() + "  \" \n");
            appendString(searchFields, "Price=\"" + formatNumber(pRS.getDouble("Price"), 2) + "\" ");
            appendString(searchFields, "Description=\"" + escapeMarkup(pRS.getString("Description")) + "\" ");
            appendString(searchFields, "Category=\"" + escapeMarkup(pRS.getString("Category")) + "\" ");
            appendString(searchFields, "CategoryID=\"" + pRS.getString("CategoryID") + "\" ");
            // ThumbImage is made non-null before escaping because escapeMarkup returns null for
            // null. The other escaped columns, when NULL, concatenate as the text "null".
            appendString(searchFields, "ThumbImage=\"" + escapeMarkup(asNonNull(pRS.getString("ThumbImage"))) + "\" ");
            appendString(searchFields, ">\t");
            if (addCustomField) {
              for (int cs = 0, csn = lengthOf(customHeaders); cs < csn; cs++) {
                {
                  String visibleProp = "";
                  String custValue;
                  // Unlike the HTML branch, types 2 and 5 are emitted as raw values rather than
                  // icons; only type 5 and unknown types are escaped.
                  switch (customtypes[cs]) {
                    case "1":
                      custValue = formatNumber(pRS.getDouble(customHeaders[cs]), 2);
                      break;
                    case "2":
                      custValue = pRS.getString(customHeaders[cs]);
                      break;
                    case "3":
                      custValue = formatDateWithFallback(userCtx.timeZoneOffset, pRS.getString(customHeaders[cs]), getTimePart(pRS.getString("DateTime")));
                      break;
                    case "4":
                      custValue = formatTimeAmPmDateValue(userCtx.timeZoneOffset, pRS.getString(customHeaders[cs]));
                      break;
                    case "5":
                      custValue = escapeMarkup(pRS.getString(customHeaders[cs]));
                      break;
                    default:
                      custValue = escapeMarkup(pRS.getString(customHeaders[cs]));
                  }

                  appendString(searchFields, "<AFD dt=\"" + customtypes[cs] + "\">" + custValue + "</AFD>");
                }
              }
            }

            appendString(searchFields, "</Result>\t");
          }
          
        }
        //end if first RS
        if (mode == 1) {
          appendString(searchFields, "</tbody></table></div>");

          // The pagination links are built from the same query text as the totals.
          appendString(searchFields, buildPaginationNav(userCtx, db, pageInfo, configTaxEnabled));
          // The record total shown is rowCount, the number of rows on this page, not the full
          // match count.
          appendString(searchFields, buildTotalsHtml(userCtx, pageInfo, translateLabel(userCtx, "Total") + " " + translateLabel(userCtx, "Records"), formatDouble(rowCount)));


        }
        if (mode == 2) {
          // TotalServices likewise reports only the rows on this page, and </data> closes the
          // document opened above.
          appendString(searchFields, "<Totals TotalServices=\"" + formatDouble(rowCount) + "\"/>"
                  + "</data>");
        }

        pRS.close();
        break;
      }
      // Modes 4 and 5 append nothing, so renderResponse receives only what earlier calls put in
      // the builder.
      case 4:
      case 5:
        break;
      default:
        writeSearchBox(searchFields, userCtx, submitUrlSource);
        // When custom fields exist, the form is split into two half-width columns, built-in
        // filters on the left and custom fields on the right; the lookup mode here is 22.
        boolean addCustomField = hasCustomFields("services", 22, null, request, searchFields, userCtx, db);
        if (addCustomField) {
          appendString(searchFields, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
        }
        renderTextInput(searchFields, userCtx, "ServiceID", translateLabel(userCtx, userCtx.getServiceLabel()) + "-ID");
        renderTextInput(searchFields, userCtx, "Name", translateLabel(userCtx, userCtx.getServiceLabel()) + " " + translateLabel(userCtx, "Name"));
        renderTextInput(searchFields, userCtx, "Description", translateLabel(userCtx, "Description"));
        renderTextInput(searchFields, userCtx, "Price", translateLabel(userCtx, "Price"));
        // Status filter
        String statusOptions = "<select class=\"form-control\" name=\"Status\">"
                + "<option value=\"\">" + translateLabel(userCtx, "Any") + "</option>"
                + "<option value=\"1\" " + ((userCtx.getSettingInt("HideDisabledRecordsinViews") == 1) ? "selected" : "") + " >" + translateLabel(userCtx, "Enabled") + "</option>"
                + "<option value=\"0\" >" + translateLabel(userCtx, "Disabled") + "</option>"
                + "</select>";
        writeFormGroupField(searchFields, userCtx, translateLabel(userCtx, "Status"), statusOptions + "");


        // Logic for Suppliers
        if (userCtx.getSettingInt("ServicesNeedSuppliers") == 1) {
          // The supplier picker appears only when the ServicesNeedSuppliers setting is 1; it fills
          // the SupplierID parameter read in the query branch.
          renderPopupPickerWithoutValue(searchFields, userCtx, "supplierpicker", "SupplierID",
                  translateLabel(userCtx, userCtx.getSupplierLabel()) + "-ID", new String[0]);
        }

        if (userCtx.isMultiOfficeLocation()) {
          renderLocationSelect(searchFields, userCtx, "", "-1");
        }
        // Logic for Products Attributes (if applicable)

        if (userCtx.getSettingInt("UseProductsAttributes") == 1) {
          writeProductCategoryPicker(searchFields, submitUrlSource, userCtx);
        }
        //show custom fields that apply for the searchfield start
        if (addCustomField) {
          // Closes the left column opened above and opens the right one for custom-field inputs;
          // the final append closes both wrappers.
          appendString(searchFields, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
          appendCustomFields("services", 2, null, request, searchFields, userCtx, db);
          appendString(searchFields, "</div></div>");
        }
        // The fetch form is written last, after every filter input.
        writeFetchDataForm(searchFields, userCtx, submitUrlSource);
    }

    // Every mode ends here. The page title is "View" plus the service label, and the mode lets
    // renderResponse choose how to send the builder's content.
    renderResponse(request, response, db, userCtx, translateLabel(userCtx, "View") + " " + userCtx.getServiceLabel(), searchFields, mode);
  }

  // Replaces the five characters special in HTML and XML with entity references and returns null
  // for null. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
  private static String escapeMarkup(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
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
    // Returns a fixed description string naming this page.
    return "Servlet/Page Admin_ServView";
  }

}
