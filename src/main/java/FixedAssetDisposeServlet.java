/*
 * Shows a disposal form for an active fixed asset and, on submission, posts the disposal to the
 * accounts. In the default rpMode, the record is loaded with a Status 1 filter. Accumulated
 * depreciation to date and current value are computed, and a form is written with a scrapped/sold
 * choice, a sold-value input and hidden fields. Modes 4 and 5 recompute cost and depreciation from
 * the database and set Status to 0. Inside one transaction they also reverse and delete
 * depreciation dated after today and write one journal with its entries. Modes 1 to 3 render an
 * empty body.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
   name = "Fin_FixedAssetsDispose",
   urlPatterns = {"/Fin_FixedAssetsDispose", "/Fin_FixedAssetsDispose.jsp"}
)
public class FixedAssetDisposeServlet extends BaseServlet {
   @Override
   public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase my, UserContext ctx) {
      renderPage(request, response, ctx, my);
      // The module code checked here is "520", and it runs after renderPage.
      super.hasModuleAccess(request, ctx, my, "520", true);
      // ScriptName prefixes the sold-value row's element id so the radio handlers can find it. It
      // is also passed to writeHiddenTokens and renderCurrencyInput.
      String ScriptName = super.getScriptName(request);
      StringBuilder sb = new StringBuilder();
      int rpMode = super.getIntParam(request, "rpMode");
      // Status "1" in the map restricts both branches to active assets, because the same sql
      // string is used to build the form and to post it.
      int ID = super.getAbsIntParam(request, "ID");
      Map<String, String> mp = new HashMap<>();
      mp.put("ID", ID + "");
      mp.put("Status", "1");
      String sql = "SELECT " + SqlQueries.buildFixedAssetQuery(mp);
      switch(rpMode) {
      case 1:
      case 2:
      case 3:
         break;
      default:
         QueryResult rs = my.executeQuery(sql);
         // When ID is blank or no active row matches, an error is appended and the switch exits
         // with no form.
         if (super.isBlankObject(ID) || !rs.next()) {
            ctx.setError(" Record not provided");
            super.appendMessages(sb, ctx);
            rs.close();
            break;
         }

         // AccumulatedDepre stays 0 when ApprDepr is not 1, so current value equals cost. For
         // example, cost 5000 with 1200 dated up to today gives Amount 3800 and AccumulatedDepre
         // 1200.
         double AccumulatedDepre = 0.0;
         double Amount = rs.getDouble("Amount");
         if (rs.getInt("ApprDepr") == 1) {
            QueryResult fs = my.executeQuery(
               "select sum(`Amount`) as `Depr` from `fixedassets_depre` where `AssetID`=" + rs.getString("ID") + " and `DepreciationDate`<=UTC_DATE()"
            );
            fs.next();
            Amount -= fs.getDouble("Depr");
            AccumulatedDepre += fs.getDouble("Depr");
            fs.close();
         }

         // The form posts to this servlet's .jsp path and carries rpMode="4" and targetcontainer
         // attributes.
         super.appendString(
            sb, "<form  method=\"post\" rpMode=\"4\"  action=\"Fin_FixedAssetsDispose.jsp\" targetcontainer=\"1\" >"
         );
         // The hidden tokens are written inside the form, ahead of the visible fields.
         super.writeHiddenTokens(sb, ScriptName, ctx);
         super.appendString(
                 sb,
                 "<h3 class=\"underline\">"+super.translateLabel(ctx,"Fixed Asset Details")+"</h3>"+
                         "<table class=\"table table-condensed table-striped\" >   " +
                         "   \t\n"+
                         "<tr>"+
                         "<td>ID:</td>"+
                         "<td><span >   "+ rs.getString("ID")+"</span></td>"+
                         "</tr>    \n"+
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
                         
                         "    <td>"+super.translateLabel(ctx,"Date Purchased")+": </td>"+
                         "    <td><span >"+ super.formatDateWithFallback(ctx.timeZoneOffset, rs.getString("DatePurchased"), super.getTimePart(rs.getString("DateTime")))+"</span> </td>"+
                         "</tr>"+
                         "<tr>"+
                         
                         "<td>"+super.translateLabel(ctx,"Acquisition Cost(Amount)")+": </td>"+
                         "<td><span >"+ ctx.getCurrencyHtmlEntity()+super.formatNumber( rs.getDouble("Amount"),2)+"</span> </td>"+
                         "</tr>"
         );
         // The accumulated depreciation and current value rows appear only for depreciating
         // assets.
         if (rs.getInt("ApprDepr") == 1) {
             super.appendString(sb,
                                "<tr><td>"+super.translateLabel(ctx,"Accumulated Depreciation")+": </td>" +
                                        "<td><span >"+ ctx.getCurrencyHtmlEntity()+super.formatDouble(AccumulatedDepre) +"</span> </td>"+
                                "</tr>"+
                                "<tr>"+
                                
                                "<td>"+super.translateLabel(ctx,"Current Value")+": </td>"+
                                "<td><span >"+ ctx.getCurrencyHtmlEntity()+super.formatDouble(Amount)+"</span> </td>"+
                                "</tr>");
         }

         // Doption 0 hides the sold-value row, and 1 shows it. The row starts hidden and neither
         // radio is checked.
         super.appendString(
            sb,
            "<tr class='center'>"
               + "<td class='center' >"
               + "<span>"
               + "    <input rbig=\"1\" type=\"radio\" name=\"Doption\" value=\"0\"   onchange=\"$('#"
               + ScriptName
               + "bankinfodisplay').hide()\"/>"
               + "    "
               + super.translateLabel(ctx, "Scrapped and Written off")
               + "</span>"
               + "</td>"
               + "<td class='center' >"
               + "<span>"
               + "    <input rbig=\"1\" type=\"radio\" name=\"Doption\" value=\"1\"  onchange=\"$('#"
               + ScriptName
               + "bankinfodisplay').show()\"/>"
               + "    "
               + super.translateLabel(ctx, "Sold")
               + "</span>"
               + "</td>"
               + "</tr>"
               + "<tr id=\""
               + ScriptName
               + "bankinfodisplay\" style='display:none;'>"
               + "<td>"
               + super.translateLabel(ctx, "Sold Value")
               + ": </td>"
               + "<td>"
         );
         // The SoldValue input is prefilled with the current value, for example 3800.
         super.renderCurrencyInput(sb, ctx, "SoldValue", Amount + "", ctx.getCurrencyHtmlEntity(), true, ScriptName);

         super.appendString(sb, "</td></tr></table> \n");
         // The posting branch reads reverttrans, ID, SoldValue and Doption. It recomputes cost and
         // depreciation from the database instead of using these hidden values.
         super.appendString(
                 sb,

                 "<input  type=\"hidden\" name=\"reverttrans\" value=\"1\"/>" +
                         "<input  type=\"hidden\" name=\"ID\" value=\""+ID+"\"/>"+
                         "<input  type=\"hidden\" name=\"Cost\" value=\""+rs.getDouble("Amount")+"\"/>"+
                         "<input  type=\"hidden\" name=\"AccumalatedDepre\" value=\""+AccumulatedDepre+"\"/>"+
                         "<input  type=\"hidden\" name=\"CurrentValue\" value=\""+Amount+"\"/>"+
                         "<input class=\"btn btn-primary\" type=\"submit\" value=\"Sell or Dispose\"/>" +
                         "</form>"
         );
         rs.close();
   break;
      case 4:
      case 5:
         try {
            // Modes 4 and 5 do nothing unless reverttrans is non-blank.
            if (super.isNotBlank(super.getParamString(request, "reverttrans"))) {
               super.checkResubmission(request, my, ctx);
               QueryResult ars = my.executeQuery(sql);
               ars.next();
               double Cost               = ars.getDouble("Amount");
              double AccumalatedDepre   = 0.0;
               if (ars.getInt("ApprDepr") == 1) {
                  QueryResult dfs = my.executeQuery(
                     "select sum(`Amount`) as `Depr` from `fixedassets_depre` where `AssetID`=" + ID + " and `DepreciationDate`<=UTC_DATE()"
                  );
                  dfs.next();
                  AccumalatedDepre += dfs.getDouble("Depr");
                  dfs.close();
               }
               ars.close();
               // CurrentValue is derived the same way as in the form: cost minus depreciation
               // dated up to today.
               double CurrentValue       = Cost - AccumalatedDepre;
               // getAbsDoubleValue and getAbsIntValue are used to read SoldValue and Doption.
               double  SoldValue          = super.getAbsDoubleValue(request, "SoldValue");
               int Doption               = super.getAbsIntValue(request, "Doption");


                // The status change, the reversals, the delete and all journal inserts sit between
                // begin and commit.
                my.begin();
               // Status 0 is what the details page shows as Disposed, and it stops the record
               // matching this page's Status 1 filter.
               my.executeUpdate("update `fixedassets` set `Status`=0 where `ID`=" + ID);
               QueryResult rs2 = my.executeQuery(
                  "select * from `fixedassets_depre` where `AssetID`=" + ID + " and `DepreciationDate`>UTC_DATE()"
               );

               // Reverse the journals of depreciation entries not yet due
               while(rs2.next()) {
                  // Each future row's JournalID is passed to reverseJournal with the asset ID and
                  // 26.
                  AccountBasePage.reverseJournal(my, ctx, rs2.getInt("JournalID"), ID, 26);
               }

               rs2.close();
               // The rows are deleted only after their journals are reversed. The rows left are
               // exactly those summed into AccumalatedDepre.
               my.executeUpdate("delete from `fixedassets_depre` where `AssetID`=" + ID + " and `DepreciationDate`>UTC_DATE()");
               // For example, current value 3800 sold for 4500 gives +700, while sold for 3000
               // gives -800. Scrapping with no sold value gives -3800, but that branch does not
               // use ProfitLoss in any entry.
               double ProfitLoss     = SoldValue-CurrentValue;
               String TransactionDate = super.getUtcDateString();
               // TransactionAmount is cost plus any positive ProfitLoss. For example, 5000 + 700 =
               // 5700, or 5000 when there is a loss.
               my.executeUpdate(
                  "insert into `account_journal` set `ID`=seq_next_val('account_journal')," + "`TransactionAmount`='"+(Cost+(ProfitLoss>0?ProfitLoss:0))+"'," + "`Description`='Sale/Disposal of Fixed Asset with ID: "+ID+"',"+"`ValueDate`='"+TransactionDate+"',"
                     + "`DateTimeEntry`=UTC_TIMESTAMP()"
               );
               // This id ties every entry below to the journal just inserted.
               int LastInsertID = my.getLastSequenceInsertId();

               // The cost entry is always written, and the depreciation entry (27) only when
               // AccumalatedDepre is above 0.
               AccountBasePage.insertJournalEntry(my, ctx, LastInsertID, 1, 0, 1, Cost, TransactionDate);
                if(AccumalatedDepre>0){
                    AccountBasePage.insertJournalEntry(my, ctx, LastInsertID, 27, 0, 0, AccumalatedDepre, TransactionDate);
                }
               // Doption 0 writes just the current value to account 20. Any other Doption is
               // treated as a sale.
               if(Doption==0){
                   if(CurrentValue>0){
                       AccountBasePage.insertJournalEntry(my, ctx, LastInsertID, 20, 1, 0, CurrentValue, TransactionDate);
                   }

               }else{
                   if(SoldValue>0){
                       AccountBasePage.insertJournalEntry(my, ctx, LastInsertID, 7, 1, 0, SoldValue, TransactionDate);
                   }

                   // A gain goes to 19 with last flag 1, and a loss goes to 20 as a positive
                   // amount. A ProfitLoss of exactly 0 writes neither.
                   if(ProfitLoss>0){
                       AccountBasePage.insertJournalEntry(my, ctx, LastInsertID, 19, 1, 1, ProfitLoss, TransactionDate);
                   }else if(ProfitLoss<0){
                       AccountBasePage.insertJournalEntry(my, ctx, LastInsertID, 20, 1, 0, -1*ProfitLoss, TransactionDate);
                   }

               }

                       // The submission is logged before commit, so it belongs to the same
                       // transaction.
                       super.logSubmission(request, my, ctx);

                       // When commit reports failure, the database's last error is passed to
                       // throwError.
                       if(!my.commit()){
                           throwError(my.getLastError());
                       }
               // Activity logging and the notice come only after a successful commit.
               super.logActivity(
                       request, ctx, my,
                       super.translate2(ctx, "Disposed")
                               + " " +
                               super.translate2(ctx, "Fixed Asset")
                               + " ID: " + ID
               );
               ctx.setNotice( super.translateLabel(ctx,"Disposed") +" "+super.translateLabel(ctx,"Fixed Assets")+" ID: "+ID);
            }
         } catch (SQLException e) {
            // SQL failures are logged with the servlet name, and any other exception's message
            // becomes the page error.
            super.logSqlError(my.getLastError(), e, ctx, this.getServletName());
         } catch (Exception e) {
            ctx.setError(e.getMessage());
         }
      }

      // In modes 4 and 5, sb is still empty, so the response carries only the title and whatever
      // ctx holds.
      super.renderResponse(
         request,
         response,
         my,
         ctx,
         super.translateLabel(ctx, "Dispose") + " " + super.translateLabel(ctx, "Fixed") + " " + super.translateLabel(ctx, "Assets"),
         sb,
         rpMode
      );
   }

   @Override
   public String getServletInfo() {
      return "Servlet/Page Fin_FixedAssetsDispose";
   }
}
