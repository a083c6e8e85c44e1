/*
 * Builds a read-only HTML page for one fixed-asset record. For rpMode values 1 to 5 the buffer
 * stays empty, and only the final renderResponse call runs. Any other value reads the ID parameter
 * and loads the record through SqlQueries.buildFixedAssetQuery. It then appends table rows to a
 * StringBuilder that renderResponse receives at the end. When ApprDepr is 1, fixedassets_depre is
 * queried twice: once for the sum dated up to today (UTC), which gives the current value, and once
 * for every row, which gives a running chart. Active records (Status 1) also get a link to
 * Fin_FixedAssetsDispose.jsp, the path mapped to FixedAssetDisposeServlet.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both a plain path and a .jsp path are mapped, so links using either form reach this servlet.
 */
@WebServlet(
   name = "Fin_FixedAssetsDetails",
   urlPatterns = {"/Fin_FixedAssetsDetails", "/Fin_FixedAssetsDetails.jsp"}
)
public class FixedAssetDetailsServlet extends PlaceholderServlet {
   @Override
   public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase my, UserContext ctx) {
      renderPage(request, response, ctx, my);
      // The module code checked here is "522", and it runs after renderPage has been called.
      super.hasModuleAccess(request, ctx, my, "522", true);
      super.getScriptName(request);
      StringBuilder sb = new StringBuilder();
      int rpMode = super.getIntParam(request, "rpMode");
      // Modes 1 to 5 append nothing, so renderResponse gets an empty sb with only the title and
      // rpMode.
      switch(rpMode) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         break;
      default:
         // ID stays a string and is used twice: as the query filter and in the dispose link's
         // href.
         String ID = super.getSanitizedParam(request, "ID");
         // When ID is blank, the error text is appended to sb and finishResponse is handed that
         // buffer.
         if (super.isBlank(ID)) {
            ctx.setError(" Record not provided");
            super.appendMessages(sb, ctx);
            super.finishResponse(response, sb);
         }

         // The map carries only the ID filter, and buildFixedAssetQuery supplies everything after
         // "SELECT ".
         Map<String, String> mp = new HashMap<>();
         mp.put("ID", ID);
         QueryResult rs = my.executeQuery("SELECT " + SqlQueries.buildFixedAssetQuery(mp));
         // Every column read below comes from this first row.
         rs.next();
         // A null ID column produces one message that covers both a missing record and a lack of
         // privilege.
         if (super.isNullObject(rs.getString("ID"))) {
            ctx.setError("Fixed Asset Record Not Found, Or you Dont have the privilage to view Fixed Asset Details");
            super.appendMessages(sb, ctx);
            super.finishResponse(response, sb);
         }

         // Amount starts as the acquisition cost and later becomes the current value. For example,
         // cost 1000 with 100 dated last month and 100 dated next month gives 900, because only
         // rows dated up to UTC_DATE() are summed.
         double Amount = rs.getDouble("Amount");
         if (rs.getInt("ApprDepr") == 1) {
            QueryResult fs = my.executeQuery(
               "select sum(`Amount`) as `Depr` from `fixedassets_depre` where `AssetID`=" + rs.getString("ID") + " and `DepreciationDate`<=UTC_DATE()"
            );
            fs.next();
            Amount -= fs.getDouble("Depr");
            fs.close();
         }

         // The outer table opens with a two-column cell that holds the optional photo.
         super.appendString(
            sb,
            "<table class=\"table table-condensed table-striped\"><tr><td colspan=\"2\" class=\"center\">           "
         );
         // The image appears only when Photo is not blank, and the Photo value is passed as the ID
         // of getClientRes.
         if (super.isNotBlank(rs.getString("Photo"))) {
            super.appendString(
               sb, "<img  class=\" dynamicimage\" src=\"getClientRes?ID=" + rs.getString("Photo") + "\"  alt=\"User Image\"  /> "
            );
         }

         super.appendString(
            sb,
                    "                         </td>   \n" +
                            "</tr><tr><td>"+super.translateLabel(ctx,"Fixed Asset ID")+": </td>"+
                            "<td><span >"+rs.getString("ID")+"</span></td>"+
                            "</tr>"+
                            "<tr>"+
                            "<td>"+super.translateLabel(ctx,"Status")+": </td>"+
                            "<td><span >"
         );
         // Status 1 is shown as Active, and every other value is shown as Disposed.
         if (rs.getInt("Status") == 1) {
            super.appendString(sb, "Active");
         } else {
            super.appendString(sb, "Disposed");
         }

         // Catalog no, class, model, serial, vendor and remarks pass through escapeHtmlEntities.
         // The department caption comes from ctx.getDepartmentLabel() rather than translateLabel.
         // Acquisition cost shows the raw Amount column, not the reduced local Amount.
         super.appendString(sb,
                 "</span>     </td></tr><tr><td>"+super.translateLabel(ctx,"Location Base")+": </td>" +
                         "<td><span >"+rs.getString("OfficeLocation")+"</span> </td>"+
                         "</tr>"+
			             "<tr>"+

			             "<td>"+ctx.getDepartmentLabel()+":</td>"+
			             "<td><span >"+ rs.getString("Depts")+"</span> </td>"+
				         "</tr>"+
				         "<tr>"+
				        
				         "<td>"+super.translateLabel(ctx,"Catalog No")+": </td>"+
				         "<td><span >"+ super.escapeHtmlEntities(rs.getString("CatalogNo"))+"</span> </td>"+
				         "</tr>"+
                         "<tr>"+
                         
                         "<td>"+super.translateLabel(ctx,"Classification")+": </td>"+
                         "<td><span >"+ super.escapeHtmlEntities(rs.getString("AssetClass"))+"</span> </td>"+
                         "</tr>"+
                         "<tr>"+
                         
                         "<td>"+super.translateLabel(ctx,"Make Model")+": </td>"+
                         "<td><span >"+ super.escapeHtmlEntities(rs.getString("MakeModel"))+"</span> </td>"+
                         "</tr>"+
                         "<tr>"+
                         
                         "<td>"+super.translateLabel(ctx,"Manufacturer's Serial Number/Barcode")+": </td>"+
                         "<td><span >  "+ super.escapeHtmlEntities(rs.getString("ManufacturerSN"))+"</span> </td>"+
                         "</tr>"+
                         "<tr>"+
                         
                         "<td>"+super.translateLabel(ctx,"Vendor/Supplier")+": </td>"+
                         "<td><span >  "+ super.escapeHtmlEntities(rs.getString("Vendor"))+"</span>     </td>"+
                         "</tr>"+
                         "<tr>"+
                         
                         "<td>"+super.translateLabel(ctx,"Remarks")+": </td>"+
                         "<td><span >"+ super.escapeHtmlEntities(rs.getString("Remarks"))+"</span>     </td>"+
                         "</tr>"+
                         "<tr>"+
                         
                         "<td>"+super.translateLabel(ctx,"Date Registered")+": </td>"+
                         "<td><span >"+  formatDateAmPm(ctx.timeZoneOffset, rs.getString("DateTime"))+"</span>     </td>"+
                         "</tr>"+
                         "<tr>"+
                         
                         "<td>"+super.translateLabel(ctx,"Registered By")+": </td>"+
                         "<td><span > "+ rs.getString("UserID")+"</span>   </td>"+
                         "</tr>"+
                         "<tr>"+
                         
                         "    <td>"+super.translateLabel(ctx,"Date Purchased")+": </td>"+
                         "    <td><span >"+ super.formatDateWithFallback(ctx.timeZoneOffset, rs.getString("DatePurchased"), super.getTimePart(rs.getString("DateTime")))+"</span> </td>"+
                         "</tr>"+
                         "<tr>"+
                         
                         "<td>"+super.translateLabel(ctx,"Acquisition Cost(Amount)")+": </td>"+
                         "<td><span >"+   ctx.getCurrencyHtmlEntity()+super.formatNumber(rs.getDouble("Amount"),2)+"</span> </td>"+
                         "</tr>"+
                         "<tr>"+
                         
                         "<td>"+super.translateLabel(ctx,"Value Depreciates")+": </td>" +
                         "<td>" +
                         "     <select disabled>" +
                         "<option value=\"0\"");
         // The disabled select lists both options, and " selected" goes on the one matching
         // ApprDepr. A value other than 0 or 1 leaves neither marked.
         if (rs.getInt("ApprDepr") == 0) {
            super.appendString(sb, " selected");
         }

         super.appendString(sb,
                 " >"+super.translateLabel(ctx, "NO")+"</option>" +
                         "<option value=\"1\""
         );
         if (rs.getInt("ApprDepr") == 1) {
            super.appendString(sb, " selected");
         }

         super.appendString(sb, " >"+super.translateLabel(ctx, "Yes")+"</option>" +
                 "     </select> " +
                 "</td>" +
                 "</tr>"
         );
         // Method, life span, elapsed time, current and salvage values, and the chart appear only
         // when ApprDepr is 1.
         if (rs.getInt("ApprDepr") == 1) {
            super.appendString(sb,
                          "<tr><td>"+super.translateLabel(ctx,"Depreciation Method")+": </td>" +
                                  "<td>" + "     <select disabled>" + "<option value=\"-1\""
            );
            // Method is matched as a string against "-1", "0", "2" and "3". There is no option for
            // "1", so that value would leave none selected.
            if (super.equalsIgnoreCaseNullable(rs.getString("Method"), "-1")) {
               super.appendString(sb, " selected");
            }

            super.appendString(sb, " >"+super.translateLabel(ctx, "Not Applicable")+"</option>" + "<option value=\"0\"");
            if (super.equalsIgnoreCaseNullable(rs.getString("Method"), "0")) {
               super.appendString(sb, " selected");
            }

            super.appendString(sb, " >SLN(Straight Line Depreciation)</option><option value=\"2\" ");
            if (super.equalsIgnoreCaseNullable(rs.getString("Method"), "2")) {
               super.appendString(sb, " selected");
            }

            super.appendString(sb, ">DDB (Double Declining Balance)</option><option value=\"3\" ");
            if (super.equalsIgnoreCaseNullable(rs.getString("Method"), "3")) {
               super.appendString(sb, " selected");
            }

            // Current Value uses the local Amount, which is cost minus depreciation dated up to
            // today.
            super.appendString(sb,
                               ">SYD (Sum-of-years Digits Depreciation)</option>     </select> </td></tr><tr><td>"+super.translateLabel(ctx,"Estimated Life Span in years")+": </td>" +
                                       "<td><span >  "+ rs.getString("UsefullLIfeSpanYears")+"</span>     </td>"+
                               "</tr>"+
                               "<tr>"+
                               
                               "<td>"+super.translateLabel(ctx,"Years Spent")+": </td>"+
                               "<td><span >  "+ rs.getString("YearsSpent")+"</span>     </td>"+
                               "</tr>"+
                               "<tr>"+
                               
                               "<td>"+super.translateLabel(ctx,"Months Spent")+": </td>"+
                               "<td><span >  "+ rs.getString("MonthsSpent")+"</span>     </td>"+
                               "</tr>"+
                               "<tr>"+
                               
                               "<td>"+super.translateLabel(ctx,"Days Spent")+": </td>"+
                               "<td><span >  "+ rs.getString("DaysSpent")+"</span>     </td>"+
                               "</tr>"+
                               "<tr>"+
                               
                               "<td>"+super.translateLabel(ctx,"Current Value")+": </td>"+
                               "<td><span >"+ctx.getCurrencyHtmlEntity()+ super.formatNumber(Amount,2)+"</span> </td>"+
                               "</tr>"+
                               "<tr>"+
                               
                               "<td>"+super.translateLabel(ctx,"Salvage Value")+": </td>"+
                               "<td><span >"+  ctx.getCurrencyHtmlEntity()+super.formatNumber(rs.getDouble("SalvageValue"),2)+"</span> </td>"+
                               "</tr>"+
                               "<tr>"+
                               
                               "<td colspan='2'>"+ "<h5>"+super.translateLabel(ctx,"Depreciation Chart")+"</h5>"+
                               "<table class=\"table table-condensed table-striped table-hover\">"+
                               "<thead>"+
                               "<tr>"+
                               "<th>"+super.translateLabel(ctx,"SN")+"</th>"+
                               "<th>"+super.translateLabel(ctx,"Date")+"</th>"+
                               "<th>"+super.translateLabel(ctx,"Depreciation")+"</th>"+
                               "<th>"+super.translateLabel(ctx,"Value Left")+"</th>"+
                               "</tr>"+
                               "</thead>"+
                               "<tbody>");


         // This query has no date filter, so rows dated in the future are listed too. It has no
         // ORDER BY, so row order is left to the database.
         QueryResult depreciations = my.executeQuery("select * from `fixedassets_depre` where `AssetID`=" + rs.getString("ID"));

         // i is pre-incremented inside the string, so the SN column counts from 1.
         int i=0;
            // ValueLeft restarts from cost and subtracts each row in turn. For example, cost 1000
            // with rows 100 and 150 shows 900, then 750. Because future rows are included, the
            // last ValueLeft can be lower than Current Value.
            double ValueLeft= rs.getDouble("Amount");
         while(depreciations.next()) {
            ValueLeft-=depreciations.getDouble("Amount");
             super.appendString(sb, "<tr><td>"+ ++i +"</td>" +
                           "<td>" +depreciations.getString("DepreciationDate") +"</td>" +
                           "<td>" +super.formatAmount(depreciations.getString("Amount")) +"</td>" +
                           "<td>" +super.formatDouble(ValueLeft)+"</td>" +
                           "</tr>"
            );
         }

         // This closes the chart rows, its inner table and the cell spanning both columns; it is
         // still inside the ApprDepr == 1 block.
         depreciations.close();
            super.appendString(sb,
                               "</tbody></table></td></tr>");
         }

         // The outer table is closed for every record, whether or not it depreciates.
         super.appendString(sb, "</table>");
         // Only active records get the dispose link, which carries _durl=1 and the ID string as
         // given in the request.
         if (rs.getInt("Status") == 1) {
            super.appendString(
               sb,
               "<div class=\"center\" ><a class=\"btn btn-primary\" href=\"Fin_FixedAssetsDispose.jsp?_durl=1&ID="
                  + ID
                  + "\">"
                  + super.translateLabel(ctx, "SELL OR DISPOSE THIS ASSET")
                  + "</a></div>"
            );
         }

         super.appendString(sb, "</div>                          ");
         // fs and depreciations were closed where they were read; this closes the main record.
         rs.close();
      }

      // This runs for every rpMode, with the translated page title.
      super.renderResponse(request, response, my, ctx, super.translateLabel(ctx, "View Fixed Asset Details"), sb, rpMode);
   }

   @Override
   public String getServletInfo() {
      return "Servlet/Page Admin_UserDetails";
   }
}
