/*
 * Serves a stock intake analysis page whose output depends on the rpMode parameter. Modes 1 to 3
 * build an HTML table of purchased quantity and average converted unit cost, either per purchase
 * date or per date range produced by DateRangeBuilder. Modes 4 and 5 add nothing. Any other value
 * renders the search form and a script defining a drawchart function that plots that table. All
 * markup collects in moHTML and is passed with rpmode to renderResponse.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/StockIntakeCurve", "/StockIntakeCurve.jsp"}, name = "StockIntakeCurve")
public class StockIntakeCurveServlet
   extends BaseServlet
{

   @Override
   public void processRequest(HttpServletRequest req, HttpServletResponse res, MySqlDatabase mydb, UserContext cu)
   {
      renderPage(req, res, cu, mydb);
      hasAnyModuleAccess(req, cu, mydb, "90,92,91,93", true);
      String myscript = getScriptName(req);
      StringBuilder moHTML = new StringBuilder();
      int rpmode = getIntParam(req, "rpMode");
      switch (rpmode) {
         case 1:
         case 2:
         case 3:
            {
               String productID = getSanitizedParam(req, "ProductID");
               String whereLOC = buildLocationFilter(req, cu, mydb, "90,92");
               String startDate = getStartDateFilter(req, cu);
               String stopDate = getStopDateFilter(req, cu);
               int currencyId = 0;
               // A blank date becomes the SQL text UTC_DATE(). The grouped path passes it on as
               // is, while the per-day path swaps it for a date string first.
               if (isBlank(startDate)) startDate = "UTC_DATE()";
               if (isBlank(stopDate)) stopDate = "UTC_DATE()";
               if (isNotNullString(getParamString(req, "Currency"))) currencyId = getAbsIntParam(req, "Currency");
               // The table id is the script name plus "charttable", and the Price header carries
               // the user's currency entity.
               appendString(moHTML, (new StringBuilder("<table class=\"table table-condensed table-striped table-hover\" id=\"")).append(myscript).append("charttable\">").append("<thead>").append("<tr>").append("    <th>").append(translateLabel(cu, "Date")).append("</th>").append("    <th>").append(translateLabel(cu, "Qty")).append("</th>").append("    <th>").append(translateLabel(cu, "Price")).append("(").append(cu.getCurrencyHtmlEntity()).append(")").append("</th>").append("</tr>").append("</thead>").append("<tbody>").toString());
               // With no Grouping value, the table gets one row per DatePurchased. Otherwise it
               // gets one row per labelled range.
               if (isBlank(getParamString(req, "Grouping")))
               {
                  String startDateLimit = startDate;
                  if (equalsIgnoreCaseNullable(startDate, "UTC_DATE()")) startDateLimit = getUtcDateString();
                  String stopDateLimit = stopDate;
                  if (equalsIgnoreCaseNullable(stopDate, "UTC_DATE()")) stopDateLimit = getUtcDateString();
                  Map<String, String> filterMap = new HashMap<String, String>();
                  if (isNotBlank(whereLOC)) filterMap.put("LocationID", whereLOC);
                  filterMap.put("ProductID", productID);
                  filterMap.put("startDate", startDateLimit);
                  filterMap.put("stopDate", stopDateLimit);
                  filterMap.put("DateObject", "DatePurchased");
                  // The sum falls back to 0 when there is nothing to sum, and the price is the
                  // average of UnitCostPrice times ToGCRate. Rows are grouped by DatePurchased and
                  // sorted oldest first.
                  QueryResult allIn = mydb.query(" select  `DatePurchased` AS `Date` ,  ifnull(sum( `Qty` ),0) AS `Qty` , avg( `UnitCostPrice`*`ToGCRate` ) AS `Price` " + SqlQueries.buildStockIntakeQuery(false, "0", filterMap) + " where 1 >0 " + " GROUP BY `DatePurchased`" + " ORDER BY `DatePurchased` ASC\t ");
                  while (allIn.next()) 
                  {
                     // Dates whose quantities sum to 0 get no table row.
                     if (allIn.getInt("Qty") == 0) continue;
                     appendString(moHTML, (new StringBuilder("<tr><td>")).append(allIn.getString("Date")).append("</td><td>").append(allIn.getString("Qty")).append("</td><td>").append(allIn.getString("Price")).append("</td></tr>").toString());
                  }
                  allIn.close();
               } else
               {
                  String startt = startDate;
                  String stopt = stopDate;
                  String grouping = getParamString(req, "Grouping");
                  DateRangeBuilder groupedDates = new DateRangeBuilder(startt, stopt, grouping, mydb);
                  // The three arrays are read before clear() and stay aligned by index, so
                  // ranges[i] labels the span from startDates[i] to stopDates[i]. The loop is
                  // bounded only by the length of ranges.
                  String ranges[] = groupedDates.getLabels();
                  String startDates[] = groupedDates.getStartDates();
                  String stopDates[] = groupedDates.getEndDates();
                  groupedDates.clear();
                  groupedDates = null;
                  for (int i = 0; i < lengthOf(ranges);)
                  {
                     Map<String, String> filterMap = new HashMap<String, String>();
                     if (isNotBlank(whereLOC)) filterMap.put("LocationID", whereLOC);
                     filterMap.put("ProductID", productID);
                     filterMap.put("startDate", startDates[i]);
                     filterMap.put("stopDate", stopDates[i]);
                     filterMap.put("DateObject", "DatePurchased");
                     // There is no GROUP BY, so each range yields a single aggregate row, which
                     // the following next() moves onto.
                     QueryResult allIn = mydb.query((new StringBuilder("select ifnull(sum( `Qty` ),0) AS `Qty`  ,  avg( `UnitCostPrice`*`ToGCRate` ) AS `Price` ")).append(SqlQueries.buildStockIntakeQuery(false, "0", filterMap)).toString());
                     allIn.next();
                     // A range totalling 0 is skipped, and i is advanced here because the continue
                     // bypasses the increment at the end of the loop.
                     if (allIn.getInt("Qty") == 0) 
                     {
                        i++;
                        continue;
                     }
                     // The first cell holds the range label rather than a date.
                     appendString(moHTML, (new StringBuilder("<tr><td>")).append(ranges[i]).append("</td><td>").append(allIn.getInt("Qty")).append("</td><td>").append(allIn.getString("Price")).append("</td></tr>").toString());
                     allIn.close();
                     i++;
                  }

               }
               appendString(moHTML, "</tbody></table>");
            }
            break;

         case 4:
         case 5:
            break;

         default:
            // The search box callback names pU.ps.<script>.drawchart, the function that the script
            // appended below defines.
            writeSearchBox(moHTML, cu, myscript, (new String[] {
               "callback", (new StringBuilder("pU.ps.")).append(myscript).append(".drawchart").toString()
            }));
            renderPopupPicker(moHTML, cu, "productpicker", "ProductID", isNotNullString(getParamString(req, "ProductID")) ? getSanitizedParam(req, "ProductID") : "", translateLabel(cu, cu.getProductLabel()) + "-ID", new String[0]);
            renderLocationSelect(moHTML, cu, "90,92");
            appendCurrencyFields(moHTML, cu, myscript);
            renderBlankDateRange(moHTML, cu);
            // The selected value comes back as the Grouping parameter that modes 1 to 3 test.
            writeFormGroupField(moHTML, cu, translateLabel(cu, "Aggregate By"), (new StringBuilder("<select class=\"form-control\" name=\"Grouping\" id=\"")).append(myscript).append("Grouping\">").append(buildFrequencyOptions(cu)).append("</select>").toString());
            writeFetchDataForm(moHTML, cu, myscript);
            String javaCharter = "";
            // drawchart charts the first table inside #<script>datatarget into
            // #<script>charttarget and first prepends a "Chart Table" heading. Width is 96% of the
            // enclosing .mdicell-body, or .content when pU.isbhtml is set, with a floor of 700,
            // and height is fixed at 500. For example, a 600 px container gives 576, which is
            // raised to 700.
            javaCharter = (new StringBuilder()).append("                  <script> \t\t\t\t   pU.ps.").append(myscript).append(".drawchart=function()\n").append("\t{\t\t\t\n").append("\t//alert('Draw chart caled');\n").append("\tvar titleY='Qty';\n").append("var par=$('#").append(myscript).append("charttarget');\n").append("var ctable=$('#").append(myscript).append("datatarget');\n").append("ctable.prepend('<h3 class=\"name underline\">").append(translateLabel(cu, "Chart Table")).append("</h3>  ');\n").append("var ccc='.mdicell-body';").append("if(pU.isbhtml) ccc='.content';").append("var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;").append(" if(w<700) w=700;").append("var h=500;").append("  drawAreaChart(\n").append("\t\t\t\t$('table',$('#").append(myscript).append("datatarget')).eq(0)\n").append("\t\t\t\t,par.attr('id')\n").append("\t\t\t\t,w\n").append("\t\t\t\t,h\n").append("\t\t\t\t,titleY\n").append("\t\t\t\t,'Date'\n").append("\t\t\t\t,'").append(translateLabel(cu, cu.getProductLabel())).append("-Stock Intake Analysis'\n").append("\t\t\t\t\n").append("\t\t\t\t);\n").append("\t\t}\n").append("</script> \n").toString();
            appendString(moHTML, javaCharter);
            break;
      }
      // The page title is the translated product label, then "-Stock ", then the translated
      // "Intake Analysis". rpmode is passed along with the collected markup.
      renderResponse(req, res, mydb, cu, (new StringBuilder()).append(translateLabel(cu, cu.getProductLabel())).append("-Stock ").append(translateLabel(cu, "Intake Analysis")).toString(), moHTML, rpmode);
   }

   // Returns the fixed description "Servlet/Page StockIntakeCurve".
   @Override
   public String getServletInfo()
   {
      return (new StringBuilder()).append("Servlet/Page ").append("StockIntakeCurve").toString();
   }
}
