/*
 * Serves a purchase order report whose output depends on the integer request parameter rpMode. Any
 * value outside 1 to 5 builds a search form, and rpMode 1 and 2 run the filtered, paged query and
 * write the matching rows as an HTML table or as XML elements. rpMode 3 runs the same query and
 * computations but writes no rows or totals, and rpMode 4 and 5 add nothing. Request parameters
 * become a criteria map, which SqlQueries turns into the query base, and this servlet then adds a
 * page prefix, custom-field filters and a limit clause. Rows are also summed into per-currency
 * buckets, and every mode ends in renderResponse with the single StringBuilder that all branches
 * append to.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp-style name reach this same handler.
 */
@WebServlet(name = "POrder_View", urlPatterns = { "/POrder_View", "/POrder_View.jsp" })
public class PurchaseOrderViewServlet extends BankedCashServlet
{

  // Page setup and the module-access call for "155" run before any report content is built. The
  // boolean result of hasAnyModuleAccess is not read here, so any effect on the request comes from
  // inside that method.
  @Override
  public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase database, final UserContext userContext)
  {
    renderPage(request, response, userContext, database);
    hasAnyModuleAccess(request, userContext, database, "155", true);
    final String scriptName = getScriptName(request);
    final StringBuilder inforMsg = new StringBuilder();
    // Values 1 to 5 select a query mode or an empty mode, and any other value, including whatever
    // getIntParam returns for a missing parameter, falls to the default search-form branch.
    final int rpMode = getIntParam(request, "rpMode");

    switch (rpMode)
    {
      default:
        // The autosubmit option gets "1" only when the request carries a non-blank autosubmit
        // value, and the form id is the script name followed by "Stockintakeviewform".
        writeSearchBox(inforMsg, userContext, scriptName, new String[] { "autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : "", "id", scriptName + "Stockintakeviewform" });
        // When custom fields exist for "porder_b", the standard inputs go in a left half-width
        // column and the custom inputs in a right one. The divs opened here are closed after the
        // supplier picker.
        final boolean hasAdditionalFields = hasCustomFields("porder_b", 22, null, request, inforMsg, userContext, database);

        if (hasAdditionalFields)
        {
          appendString(inforMsg, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
        }
        renderBlankDateRange(inforMsg, userContext);
        // DateRegistered is preselected, and the chosen value comes back as DateObject to decide
        // which date column the date range filters.
        writeFormGroupField(inforMsg, userContext, translateLabel(userContext, "Date") + " " + translateLabel(userContext, "parameter") + " " + translateLabel(userContext, "to") + " " + translateLabel(userContext, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  checked    />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateofOrder\"  />Date of Order \n");
        // Each input is prefilled from the sanitized request value when that parameter is present,
        // so a resubmitted form keeps its values. Otherwise it starts empty.
        appendCurrencyOption(inforMsg, userContext, isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "");
        renderLocationSelect(inforMsg, userContext);
        renderTextInput(inforMsg, userContext, "ID", isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "", translateLabel(userContext, "Purchase Order") + "-ID");
        renderTextInput(inforMsg, userContext, "Notes", isNotNullString(getParamString(request, "Notes")) ? getSanitizedParam(request, "Notes") : "", translateLabel(userContext, "Notes"));
        renderPopupPicker(inforMsg, userContext, "supplierpicker", "SupplierID", isNotNullString(getParamString(request, "SupplierID")) ? getSanitizedParam(request, "SupplierID") : "", translateLabel(userContext, userContext.getSupplierLabel()), new String[] {});

        if (hasAdditionalFields)
        {
          appendString(inforMsg, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
          appendCustomFields("porder_b", 2, null, request, inforMsg, userContext, database);
          appendString(inforMsg, "</div></div>");
        }
        writeFetchDataForm(inforMsg, userContext, scriptName);
        break;

      case 1:
      case 2:
      case 3:
        // Modes 1, 2 and 3 share the query, the per-row totals and the custom-field handling.
        // Output is written only for 1 or 2.
        String startDate = getStartDateFilter(request, userContext);
        String stopDate = getStopDateFilter(request, userContext);
        final String reportLocationId = buildLocationFilter(request, userContext, database);
        final int resultCurrencyId = getCurrencyOption(request);
        String amountExpr = getCurrencyColumnSql(resultCurrencyId);
        String ePurchaseTotal = "";
        @SuppressWarnings("unused") final String ePurchaseCount = "";
        // Defaults to DateRegistered, so the criteria map still gets a DateObject entry when the
        // request omits it, unless sanitizing empties a supplied value.
        String reportDateObject = "DateRegistered";

        if (isNotBlank(getParamString(request, "DateObject")))
        {
          reportDateObject = getSanitizedParam(request, "DateObject");
        }
        final String orderId = isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";
        final String supplierId = isNotNullString(getParamString(request, "SupplierID")) ? getSanitizedParam(request, "SupplierID") : "";
        // Item has no input on the search form but is still read from the request and passed on as
        // a filter.
        final String item = isNotNullString(getParamString(request, "Item")) ? getSanitizedParam(request, "Item") : "";
        final String currencyValue = isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "";
        final String sourceValue = isNotNullString(getParamString(request, "Notes")) ? getSanitizedParam(request, "Notes") : "";

        // Only non-blank filters are added, so an absent key means no restriction for that field.
        // The key names are the ones SqlQueries.purchaseOrderQuery reads.
        final Map<String, String> criteria = new HashMap<>();

        if (isNotBlank(orderId))
        {
          criteria.put("ID", orderId);
        }

        if (isNotBlank(supplierId))
        {
          criteria.put("SupplierID", supplierId);
        }

        if (isNotBlank(reportLocationId))
        {
          criteria.put("LocationID", reportLocationId);
        }

        if (isNotBlank(item))
        {
          criteria.put("Item", item);
        }

        if (isNotBlank(sourceValue))
        {
          criteria.put("Notes", sourceValue);
        }

        if (isNotBlank(currencyValue))
        {
          criteria.put("Currency", currencyValue + "");
        }

        if (isNotBlank(startDate))
        {
          criteria.put("startDate", startDate);
        }

        if (isNotBlank(stopDate))
        {
          criteria.put("stopDate", stopDate);
        }

        if (isNotBlank(reportDateObject))
        {
          criteria.put("DateObject", reportDateObject);
        }
        // Get Next/Prev Page Data
        final QueryParts pageInfo = createPageInfo(request, userContext);
        // The StockIntakeEditLimit setting goes to the query builder alongside the filters.
        final String queryBase = SqlQueries.purchaseOrderQuery(userContext.getSettingTextOrZero("StockIntakeEditLimit"), criteria);

        // The order of the pieces matters: the page prefix follows SELECT, the custom-field filter
        // clauses are appended after the base query, and the limit clause comes last. The finished
        // string, limit included, is also handed to computeTotals and to both pagination builders.
        String sql = "SELECT " + pageInfo.getSelectPrefix() + queryBase;
        sql += buildCustomFieldFilters("porder_b", 4, null, request, inforMsg, userContext, database);
        sql += (" " + pageInfo.limitClause);
        final QueryResult recs = database.executeQuery(sql);

        int rowCount = 0;
        computeTotals(userContext, database, pageInfo, sql);

        String[] colnames = null;
        String[] coltypes = null;
        // The custom-field column list is looked up with code 52 for the HTML table and 51 for
        // XML. In both, index 0 of the result holds column names and index 1 holds type codes.
        final boolean hasAdditionalFields_1 = hasCustomFields("porder_b", 55, null, request, inforMsg, userContext, database);

        // Table headers
        if (rpMode == 1)
        {
          // The office-location header appears only when getMultiOfficeLocation() is 1, and each
          // row applies the same test, so headers and cells stay aligned.
          appendString(inforMsg, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr> " + //
            "            <th class=\"notaggregateable\" st=\"1\">" + translateLabel(userContext, "Order ID") + "</th>" + //
            "<th  st=\"4\">" + translateLabel(userContext, "Date Registered") + "</th>" + //
            "<th st=\"3\">" + translateLabel(userContext, "Date of Order") + "</th>" + //
            "<th  class=\"aggregateable\" st=\"2\">" + translateLabel(userContext, "Amount") + "</th>" + //
            "<th  st=\"0\">" + translateLabel(userContext, userContext.getSupplierLabel()) + "</th>" + //
            ((userContext.getMultiOfficeLocation() == 1) ? ("<th st=\"0\">" + translateLabel(userContext, userContext.getOfficeLocationLabel()) + "</th>") : "") + //
            "<th st=\"5\">" + translateLabel(userContext, "Reg By") + "</th>" + //
            "<th st=\"5\">" + translateLabel(userContext, "Notes") + "</th>" + //
            "");

          if (hasAdditionalFields_1)
          {
            final String[][] colMeta = getCustomFieldColumns("porder_b", 52, null, request, inforMsg, userContext, database);
            colnames = colMeta[0];
            coltypes = colMeta[1];
          }
          appendString(inforMsg, "</tr></thead><tbody>");
        }
        if (rpMode == 2)
        {
          // Opens the XML wrapper with pagination data and the multi-office flag in MO. The
          // wrapper is closed after the totals.
          appendString(inforMsg, "<data>" + buildPaginationXml(userContext, database, pageInfo, sql) + "<MO>" + userContext.getMultiOfficeLocation() + "</MO>");
          if (hasAdditionalFields_1)
          {
            final String[][] colMeta = getCustomFieldColumns("porder_b", 51, null, request, inforMsg, userContext, database);
            colnames = colMeta[0];
            coltypes = colMeta[1];

          }
        }
        // Table body
        int editable = 0;
        int dt = 0;
        boolean userHasEditRights = false;
        // Access id 156 turns editing on for the whole page. Each row still needs its own Editable
        // column to equal 1 before it shows an edit link or CanEdit="1".
        if (userContext.hasAccessId(156))
        {
          userHasEditRights = true;
        }
        if (userHasEditRights)//user has Edit rights
        {
          editable = 1;
        }

        // Buckets are keyed by the currency id that the row is reported in, and each one is
        // created on first use.
        final Map<Integer, CurrencyTotals> totalsMap = new HashMap<>();

        while (recs.next())
        {
          rowCount++;

          final int isEditable = (editable == 1 && recs.getInt("Editable") == 1) ? 1 : 0;

          int resultCurrencySelect = 0;
          float resultCurrencyMult = 1;
          // With resultCurrencyId 1, every row is multiplied by its ToGCRate and counted under
          // currency 0. Any other value keeps the row's own currency with multiplier 1. For
          // example, 100 in currency 3 at rate 0.5 and 50 in currency 5 at rate 2 give buckets
          // {3:100, 5:50} in the first case and {0:150} in the second.
          switch (resultCurrencyId)
          {
            case 0:
            default:
              resultCurrencySelect = recs.getInt("Currency");
              resultCurrencyMult = 1;
              break;
            case 1:
              resultCurrencySelect = 0;
              resultCurrencyMult = recs.getFloat("ToGCRate");
              break;
          }
          CurrencyTotals currencyRecord = totalsMap.get(resultCurrencySelect);
          if (currencyRecord == null)
          {
            currencyRecord = new CurrencyTotals(resultCurrencySelect);
            totalsMap.put(resultCurrencySelect, currencyRecord);
          }
          // The amount goes into slot 1 of the bucket, which is the slot getTotal(1) reads back
          // when the totals are written.
          currencyRecord.add(1, recs.getDouble("Amount") * resultCurrencyMult);
          if (rpMode == 1)
          {
            // The ID and SupplierID values go into the markup and links as they come from the row,
            // while supplier name and notes pass through escapeMarkup. Null notes become empty
            // first, then newlines become line breaks.
            appendString(inforMsg, "<tr><td>" + recs.getString("ID") + //
              "              \t <a onclick=\"loadPrintPop('POrder_Printer.jsp?_durl=1&ID=" + recs.getString("ID") + "','Print Purchase Order with ID:" + recs.getString("ID") + "')\" title=\"Print Purchase Order with ID:" + recs.getString("ID") + "\">" + //
              "<i class=\"taskicon fa fa-print\"  /></a>" + //
              (isEditable == 1 ? ("                   <a href=\"POrder_Edit.jsp?_durl=1&ID=" + recs.getString("ID") + "\" title=\"Edit  Purchase Order with ID:" + recs.getString("ID") + "\">" + //
                "                   <i class=\"taskicon fa fa-pencil\"/>" + //
                "                   </a>") : "") + //
              "\t</td>" + //
              "<td>" + formatDateAmPm(userContext.timeZoneOffset, recs.getString("DateRegistered") + " " + recs.getString("DateRegistered_")) + "</td>" + //
              "\t\t<td>" + formatDateWithFallback(userContext.timeZoneOffset, recs.getString("DateofOrder"), recs.getString("DateRegistered_")) + "</td>" + //
              "<td>" + formatDoubleWithPrefix(recs.getDouble("Amount") * resultCurrencyMult, userContext.getCurrencyEntityById(resultCurrencySelect)) + "</td>" + //
              "<td>" + "<a  href=\"Supp_Details.jsp?_durl=1&ID=" + recs.getString("SupplierID") + "\" title=\"" + translateLabel(userContext, userContext.getSupplierLabel()) + " " + translateLabel(userContext, "Details with") + " ID:" + recs.getString("SupplierID") + "\">" + //
              "" + escapeMarkup(recs.getString("SupplierName")) + "" + //
              "</a>" + "</td>" + //
              ((userContext.getMultiOfficeLocation() == 1) ? ("<td>" + escapeMarkup(recs.getString("OfficeLocation")) + "</td>") : "") + //
              "<td>" + recs.getString("UserID") + " : " + userContext.getStaffNameByIndex(recs.getInt("UserID")) + "</td>" + //
              "<td>" + escapeMarkup(nullToEmpty(recs.getString("ANotes"))).replace("\n", "<br/>") + "</td>"//
            );
          }
          if (rpMode == 2)
          {
            // SN is the 1-based position of the row on the current page. Amount has two decimals
            // and no currency prefix, because the currency goes in its own attribute.
            appendString(inforMsg, "<Result SN=\"" + rowCount + "\" " + //
              "ID=\"" + recs.getString("ID") + "\" " + //
              "DateofOrder=\"" + formatDateWithFallback(userContext.timeZoneOffset, recs.getString("DateofOrder"), recs.getString("DateRegistered_")) + "\" " + //
              "SupplierID=\"" + recs.getString("SupplierID") + "\" " + //
              "Supplier=\"" + escapeMarkup(recs.getString("Supplier")) + "\" " + //
              "SupplierName=\"" + escapeMarkup(recs.getString("SupplierName")) + "\" " + //
              "Notes=\"" + escapeMarkup(recs.getString("ANotes")) + "\" " + //
              "OfficeLocation=\"" + escapeMarkup(recs.getString("OfficeLocation")) + "\" " + //
              "DateRegistered=\"" + formatDateAmPm(userContext.timeZoneOffset, recs.getString("DateRegistered") + " " + recs.getString("DateRegistered_")) + "\" " + //
              "CanEdit=\"" + isEditable + "\" " + //
              "UserID=\"" + recs.getString("UserID") + " : " + userContext.getStaffNameByIndex(recs.getInt("UserID")) + "\" " + //
              "Amount=\"" + formatNumber(recs.getDouble("Amount") * resultCurrencyMult, 2) + "\" " + //
              "Currency=\"" + userContext.getCurrencyEntityById(resultCurrencySelect) + "\" " + //
              ">");
          }
          // Custom field columns, formatted by their type code
          if (hasAdditionalFields_1)
          {
            String s = "";
            // The loop uses the length of the name array, and each type code is read from the type
            // array at the same index.
            final int columnCount = lengthOf(colnames);
            for (int k = 0; k < columnCount; k++)
            {
              s = "";
              // Type codes map to formatting: "1" is a number with two decimals, "2" and "5" are
              // flags shown as icons in HTML only, "3" is a date, "4" is a time, and anything else
              // is escaped text.
              switch (coltypes[k])
              {
                case "2": // Boolean
                  s = recs.getString(colnames[k]);
                  if (rpMode == 1)
                  {
                    // Any value other than "1" gets the cross icon.
                    if (s.equals("1"))
                    {
                      s = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                    }
                    else
                    {
                      s = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                    }
                  }
                  break;
                case "3": // DateTime
                  s = formatDateWithFallback(userContext.timeZoneOffset, recs.getString(colnames[k]), recs.getString("DateRegistered_"));
                  break;
                case "4": // Time
                  s = formatTimeAmPmDateValue(userContext.timeZoneOffset, recs.getString(colnames[k]));
                  break;
                case "1": // numeric
                  s = formatNumber(recs.getDouble(colnames[k]), 2);
                  break;
                case "5": // Task State
                  s = recs.getString(colnames[k]);
                  if (rpMode == 1)
                  {
                    if (s.equals("1"))
                    {
                      s = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                    }
                    else if (s.equals("0"))
                    {
                      // Only "1" and "0" have their own icons, and every other value shows the
                      // pending icon.
                      s = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                    }
                    else
                    {
                      s = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                    }
                  }
                  break;
                default:
                  s = escapeMarkup(recs.getString(colnames[k]));
                  break;
              }
              if (rpMode == 1)
              {
                // The custom cells follow the Notes cell, in the same order as the custom headers
                // added to the table head.
                appendString(inforMsg, "<td header=\"" + colnames[k] + "\" type=\"" + coltypes[k] + "\" >" + s + "</td>");
              }
              if (rpMode == 2)
              {
                appendString(inforMsg, "<AFD dt=\"" + coltypes[k] + "\">" + s + "</AFD>");
              }
            }
          }
          // Table body end
          if (rpMode == 1)
          {
            appendString(inforMsg, "</tr>");
          }
          if (rpMode == 2)
          {
            appendString(inforMsg, "</Result>\t");
          }
        }//while
        recs.close();
        // Pagination/Totals
        if (rpMode == 1)
        {
          appendString(inforMsg, "</tbody></table></div>");
          // The record count is the number of rows read on this page, because the executed query
          // carries the limit clause.
          appendString(inforMsg, buildPaginationNav(userContext, database, pageInfo, sql));
          appendString(inforMsg, buildTotalsHtml(userContext, pageInfo, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble(rowCount)));
        }
        if (rpMode == 2)
        {
          appendString(inforMsg, "<Totals Currency=\"\" Name=\"Total Purchase Order\" Value=\"" + formatDouble(rowCount) + "\"/>");
        }
        // One Sum (Amount) line is written per currency bucket, in HashMap iteration order, which
        // does not follow insertion order.
        totalsMap.forEach((curId, trc) -> {
          if (rpMode == 1)
          {
            appendString(inforMsg, buildTotalsHtml(userContext, translateLabel(userContext, "Sum (Amount)"), formatDoubleWithPrefix(trc.getTotal(1), userContext.getCurrencyEntityById(trc.getCurrencyId()))));
          }
          if (rpMode == 2)
          {
            appendString(inforMsg, "<Totals" + " " + "  " + " Name=\"" + "Sum (Amount)" + "\" " + " Currency=\"" + userContext.getCurrencyEntityById(trc.getCurrencyId()) + " \"" + //
              " Value=\"" + formatNumber(trc.getTotal(1), 2) + "\"/> \n");
          }
          // Setting trc to null only clears the lambda's local copy, so the map entry is removed
          // later by clear().
          trc.reset();
          trc = null;
        });
        totalsMap.clear();
        ePurchaseTotal = null;
        if (rpMode == 2)
        {
          appendString(inforMsg, "</data>");
        }
        break;
      // Modes 4 and 5 leave the builder empty, and renderResponse is still called for them.
      case 4:
      case 5:
        break;
    }

    // Every mode ends here with the translated page title, the accumulated content and the mode
    // value.
    renderResponse(request, response, database, userContext, translateLabel(userContext, "View Purchase Order"), inforMsg, rpMode);
  }

  // Replaces &, <, >, double quote and apostrophe with entities, so the result fits both element
  // text and quoted attribute values. For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. A
  // null input returns null.
  private static String escapeMarkup(final String value)
  {
    if (value == null)
    {
      return null;
    }
    final StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      final char c = value.charAt(i);
      switch (c)
      {
        case '&':
          out.append("&amp;");
          break;
        case '<':
          out.append("&lt;");
          break;
        case '>':
          out.append("&gt;");
          break;
        case '"':
          out.append("&quot;");
          break;
        case '\'':
          out.append("&#39;");
          break;
        default:
          out.append(c);
          break;
      }
    }
    return out.toString();
  }

  // Returns a fixed string that does not depend on any request.
  @Override
  public String getServletInfo()
  {
    return "Servlet/Page Whou_View";
  }
}
