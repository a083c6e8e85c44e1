import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns, with and without the .jsp suffix, are served by this one servlet.
 */
@WebServlet(urlPatterns = {"/StockIntakeDel", "/StockIntakeDel.jsp"}, name = "StockIntakeDel")
public class StockIntakeDelServlet
   extends BankedCashServlet
{

   // Each request either shows a confirmation page for one stock intake or, on the posted revert,
   // deletes that intake and rolls the stock, batch and journal records back to match; every mode
   // ends in renderResponse.
   @Override
   public void processRequest(HttpServletRequest req, HttpServletResponse res, MySqlDatabase mydb, UserContext cu)
   {
      renderPage(req, res, cu, mydb);
      // Access is checked against module "184" after the page is set up; passing true is this
      // class's only use of that flag.
      hasModuleAccess(req, cu, mydb, "184", true);
      String myscript = getScriptName(req);
      StringBuilder moHTML = new StringBuilder();
      // rpMode picks the branch: 1 to 3 add no body, 4 and 5 perform the deletion, and any other
      // value, including a missing one, shows the confirmation.
      int rpmode = getIntParam(req, "rpMode");
      switch (rpmode) {
         case 1:
         case 2:
         case 3:
            break;

         default:
            {
               // A blank ID stops the confirmation before any query runs.
               String routeID = getSanitizedParam(req, "ID");
               if (isBlank(routeID)) throwException(" Record Not Found");
               // String.valueOf of the parsed int leaves only an optional minus sign and digits in
               // the ID used for the filter.
               routeID = String.valueOf(parseIntSafe(routeID));
               Map<String, String> filterMap = new HashMap<String, String>();
               filterMap.put("ID", routeID);
               filterMap.put("Editable", "1");
               // Users without access "90" or "92" are limited to intakes of their own location;
               // user ID 1 is exempt as well.
               if (!cu.hasAnyAccess("90,92") && cu.getUserId() != 1) filterMap.put("LocationID", (new StringBuilder()).append("").append(cu.getLocationId()).toString());
               // The Editable filter and the StockIntakeEditLimit setting go to SqlQueries, so a
               // row only comes back for an intake that is still allowed to be changed.
               QueryResult intake = mydb.query((new StringBuilder("SELECT ")).append(SqlQueries.stockIntakeQuery(cu.getSettingTextOrZero("StockIntakeEditLimit"), filterMap)).toString());
               intake.next();
               // A blank ID after next() is treated as no match, which covers an empty result.
               if (isBlank(intake.getString("ID"))) throwException("The Specified Record Not Found");
               String isProduction = "Purchased";
               // The date label reads "Date Produced" when isProduction is 1 and "Date Purchased"
               // otherwise.
               if (intake.getInt("isProduction") == 1) isProduction = "Produced";
               appendString(moHTML, (new StringBuilder("<table class=\"table table-condensed table-striped\"><tbody><tr><td>")).append(translateLabel(cu, "Record ID")).append(": </td><td>").append(intake.getString("ID")).append("</td></tr>").append("<tr><td>").append(translateLabel(cu, "Stock ID")).append(": </td><td>").append(intake.getString("StockID")).append("</td></tr>").append("<tr><td>").append(cu.getProductLabel()).append(":</td><td>").append(intake.getString("Product")).append("</td></tr>").append("<tr><td>").append(translateLabel(cu, "Batch/Ref-No")).append(": </td><td>").append(intake.getString("BatchRefNo")).append("</td></tr>").append("<tr><td>").append(translateLabel(cu, "Date")).append(" ").append(isProduction).append(":</td><td>").append(intake.getString("DatePurchased")).append("</td></tr>").append("<tr><td>").append(cu.getWareHouseLabel()).append(":</td><td>").append(intake.getString("WareHouse")).append("</td></tr>").append("<tr><td>").append(cu.getSupplierLabel()).append(":</td><td>").append(intake.getString("Supplier")).append("</td></tr>").append("<tr><td>").append(cu.getOfficeLocationLabel()).append(":</td><td>").append(intake.getString("OfficeLocation")).append("</td></tr>").append("<tr><td>").append(translateLabel(cu, "Quantity")).append(": </td><td>").append(formatNumber(intake.getDouble("Qty"), 2)).append("</td></tr>").append("<tr><td>").append(translateLabel(cu, "Remarks")).append(": </td><td>").append(intake.getString("ANotes")).append("</td></tr>").append("</tbody>").append("</table>").toString());
               // The notice warns that the supplier credit entry made at intake time is not
               // rebalanced by this deletion.
               appendString(moHTML, (new StringBuilder("<div class=\"callout callout-info\">Note that the ")).append(cu.getSupplierLabel()).append(" CREDIT jounal entry  registered when this stock  was intaked will not be updated. To balance the ").append(cu.getSupplierLabel()).append("'s account, you may have to write a DEBIT or CREDIT  journal for the ").append(cu.getSupplierLabel()).append("</div>").toString());
               // The form's rpMode attribute is 4, which is the case that performs the deletion.
               appendString(moHTML, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
               writeHiddenTokens(moHTML, myscript, cu);
               // The hidden revert field is required: case 4/5 does nothing without it.
               appendString(moHTML, (new StringBuilder("<input  type=\"hidden\" name=\"ID\" value=\"")).append(intake.getString("ID")).append("\"/>").append("     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>").append("<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />").append("</form>").toString());
            }
            break;

         case 4:
         case 5:
            try
            {
               // Without the revert parameter, modes 4 and 5 fall through to rendering with an
               // empty body.
               if (isNotNullString(getParamString(req, "revert")))
               {
                  loadConfiguration(req, mydb, cu);
                  // The ID is reloaded with the same filters as the confirmation, so a record that
                  // stopped being editable since the page was shown is rejected here.
                  String routeID = String.valueOf(parseIntSafe(getSanitizedParam(req, "ID")));
                  Map<String, String> filterMap = new HashMap<String, String>();
                  filterMap.put("ID", routeID);
                  filterMap.put("Editable", "1");
                  if (!cu.hasAnyAccess("90,92") && cu.getUserId() != 1) filterMap.put("LocationID", (new StringBuilder()).append("").append(cu.getLocationId()).toString());
                  QueryResult intake = mydb.query((new StringBuilder("SELECT ")).append(SqlQueries.stockIntakeQuery(cu.getSettingTextOrZero("StockIntakeEditLimit"), filterMap)).toString());
                  try
                  {
                     intake.next();
                     // An empty message is enough here, because the catch below replaces any
                     // failure with one message that names the ID.
                     if (isBlank(intake.getString("ID"))) throwException("");
                  }
                  catch (Exception e)
                  {
                     throwException((new StringBuilder("Stock-Intake record:")).append(routeID).append(" not found or its no longer editable").toString());
                  }
                  // The transaction starts only after the intake has been found; every write below
                  // belongs to it.
                  mydb.begin();
                  String product = intake.getString("Product");
                  String batchRefNo = intake.getString("BatchRefNo");
                  int batchID = intake.getInt("BatchID");
                  int pairType = 0;
                  QueryResult stkResults = mydb.query((new StringBuilder("select * from `stocks` where `ID`=")).append(intake.getInt("StockID")).toString());
                  stkResults.next();
                  // The intake's StockID must still point to an existing stocks row.
                  if (isBlank(stkResults.getString("ID"))) throwException("The Associated Stock Record Not Found");
                  int stockID = stkResults.getInt("ID");
                  // pairType becomes 1 when the intake being deleted is the one recorded as the
                  // stock's LastSID, so the stock's last-intake details have to be rebuilt.
                  if (equalsIgnoreCaseNullable(routeID, stkResults.getString("LastSID"))) pairType = 1;
                  double currentBalQty = stkResults.getDouble("UnitsInStock");
                  double affectTotalQty = 0.0D;
                  double checkQty = intake.getDouble("Qty");
                  // The delete is refused if the stock now holds less than the intake added. For
                  // example, intake Qty 10 with UnitsInStock 8 gives 2 > 0 and throws; with
                  // UnitsInStock 15, affectTotalQty becomes -10 and the stock drops to 5.
                  if (checkQty - currentBalQty > 0.0D) throwException((new StringBuilder("Some part of the product in that stock/")).append(cu.getWareHouseLabel()).append(" has been either sold or transfered and thus stockintake cannot be deleted").toString()); else
                  {
                     currentBalQty -= checkQty;
                     affectTotalQty = -checkQty;
                  }
                  // The intake row is deleted before the next query, so that query cannot return
                  // the deleted record.
                  mydb.executeUpdate((new StringBuilder("delete from `stockintakes`   WHERE `ID` =")).append(routeID).append(" ").toString());
                  String saveString = "";
                  String lastSid = "";
                  // This picks the newest remaining intake for the same stock, by highest ID,
                  // joined to its batch row.
                  stkResults = mydb.query((new StringBuilder("select `stockintakes`.*,`stockintakes_b`.* from `stockintakes`,`stockintakes_b` where `StockID`=")).append(stockID).append("  and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` order by `ID` desc limit 1 ").toString());
                  try
                  {
                     stkResults.next();
                     if (isBlank(stkResults.getString("ID"))) throwException("No Previous Stock-Intake Found");
                     lastSid = stkResults.getString("ID");
                  }
                  catch (Exception ex1)
                  {
                     // If no remaining intake is found or reading it fails, lastSid stays empty
                     // and the "no previous intake" path is used below.
                     lastSid = "";
                  }
                  double lastStkQty = 0.0D;
                  // lastStkQty holds the remaining latest intake's quantity, or 0 when none is
                  // left; this is the Qty shown in the messages below.
                  if (isNotBlank(lastSid)) lastStkQty = stkResults.getDouble("Qty");
                  saveString = "UPDATE `stocks` SET ";
                  // There are three cases. With pairType 0, only the quantity and DateOfChange are
                  // changed. With pairType 1 and no remaining intake, LastSID and LastStockDate
                  // are cleared. With pairType 1 and a remaining intake, LastSID is pointed at
                  // that intake, and its cost, currency, rate, date and supplier are copied unless
                  // its Isreturned is non-zero.
                  if (pairType == 0) saveString = (new StringBuilder(String.valueOf(saveString))).append("`UnitsInStock` =`UnitsInStock`+(").append(affectTotalQty).append("),").append("`DateOfChange`=date('").append(stkResults.getString("DateRegistered")).append("'),").toString(); else
                  if (isBlank(lastSid)) saveString = (new StringBuilder(String.valueOf(saveString))).append("`UnitsInStock` =`UnitsInStock`+(").append(affectTotalQty).append("),").append("`LastSID` = NULL,").append("`LastStockDate` = NULL").toString(); else
                     saveString = (new StringBuilder(String.valueOf(saveString))).append("`UnitsInStock` =`UnitsInStock`+(").append(affectTotalQty).append("),").append(stkResults.getInt("Isreturned") != 0 ? "" : (new StringBuilder("`UnitCostPrice` = ")).append(stkResults.getDouble("UnitCostPrice")).append(",").append("`Currency` = '").append(stkResults.getInt("Currency")).append("',").append("`ToGCRate` = ").append(stkResults.getDouble("ToGCRate")).append(",").append("`LastStockDate` = '").append(stkResults.getString("DatePurchased")).append("',").append("`SupplierID` = ").append(stkResults.getInt("SupplierID")).append(", ").toString()).append("`LastSID` = '").append(stkResults.getString("ID")).append("' ").toString();
                  // Only the first case leaves a trailing comma; removing it keeps the SET list
                  // valid before WHERE.
                  saveString = removeTrailingChar(saveString, ',');
                  mydb.executeUpdate((new StringBuilder(String.valueOf(saveString))).append(" WHERE `ID` =").append(stockID).append(" ").toString());
                  // The batch row is removed only once no intake references it any longer.
                  stkResults = mydb.query((new StringBuilder("select count(*) as `data`   from `stockintakes` where `BatchID`=")).append(batchID).append("").toString());
                  stkResults.next();
                  if (stkResults.getInt("data") == 0)
                  {
                     mydb.executeUpdate((new StringBuilder("delete  from `stockintakes_b` where `ID_`=")).append(batchID).append("").toString());
                  }
                  // Journal entries tied to this intake ID are reversed inside the same
                  // transaction, before commit.
                  AccountBasePage.reverseJournal(mydb, cu, 0, parseIntSafe(routeID), 15);
                  setupRequestDefaults(req, mydb, cu);
                  // A failed commit raises the database's last error, which the generic catch
                  // below turns into the user's error message.
                  if (!mydb.commit()) throwError(mydb.getLastError());
                  String meMessage = (new StringBuilder(" ")).append(translate2(cu, "Stock")).append("-ID: ").append(stockID).append(" ").append(translate2(cu, "Qty")).append(": ").append(lastStkQty).append(" ").append(translate2(cu, "Name")).append(": ").append(product).toString();
                  // Logging, notification and the notice run only after a successful commit, so a
                  // failed deletion reports nothing as deleted.
                  logActivity(req, cu, mydb, (new StringBuilder(String.valueOf(translate2(cu, "Deleted")))).append(" ").append(translate2(cu, "Stock")).append(" ").append(translate2(cu, "Intake")).append(" ").append(translate2(cu, "with")).append(" ID: ").append(routeID).append(meMessage).append(" ").append(translate2(cu, "in")).append(" ").append(translate2(cu, "Batch/Ref")).append(": ").append(batchRefNo).append("").toString());
                  notifyUsers(cu, mydb, 12, (new StringBuilder(String.valueOf(translate2(cu, "Deleted")))).append(" ").append(translate2(cu, "Stock")).append(" ").append(translate2(cu, "Intake")).append(" ").append(translate2(cu, "with")).append(" ID: ").append(routeID).append(meMessage).append(" ").append(translate2(cu, "in")).append(" ").append(translate2(cu, "Batch/Ref")).append(": ").append(batchRefNo).append("").toString());
                  cu.setNotice((new StringBuilder("Stock-Intake with ID: '")).append(routeID).append("'  Deleted").toString());
                  stkResults.close();
               }
            }
            catch (SQLException e)
            {
               // SQL failures are only logged here; other failures are also shown to the user
               // through setError.
               logSqlError(mydb.getLastError(), e, cu, getServletName());
            }
            catch (Exception e)
            {
               logException(e, cu);
               cu.setError(e.getMessage());
            }
      }
      // Every branch ends here, so mode 4/5 responses carry the notice or error set above with an
      // empty body.
      renderResponse(req, res, mydb, cu, translateLabel(cu, "Cancel  Stock-Intake Record"), moHTML, rpmode);
   }

   @Override
   public String getServletInfo()
   {
      // Returns a fixed descriptive string built from two literals.
      return (new StringBuilder()).append("Servlet/Page ").append("Sales_JournalWrite").toString();
   }
}
