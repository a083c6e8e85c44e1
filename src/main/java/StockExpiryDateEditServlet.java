/*
 * Shows one stock record and lets the user set a new expiry date for it. A plain request (the
 * default mode) loads the record and renders a read-only summary, the stock ID and a date picker,
 * in a form that posts back with rpMode 4. A post with rpMode 4 or 5 checks for resubmission,
 * validates the ID and date, re-reads the record under the same location filter, and rewrites its
 * expiry date inside a transaction before logging the change. Every mode then hands the built HTML
 * to renderResponse.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockExpiryDateEdit", urlPatterns = { "/StockExpiryDateEdit", "/StockExpiryDateEdit.jsp" })
public class StockExpiryDateEditServlet extends BankedCashServlet {

  @Override
  public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext user) {
    renderPage(request, response, user, db);
    hasAnyModuleAccess(request, user, db, "90,91", true);
    final String scriptName = getScriptName(request);
    String sql = "";
    final StringBuilder htmlBuffer = new StringBuilder();
    final int rpMode = getIntParam(request, "rpMode");
    switch (rpMode) {
      // Modes 1 to 3 add nothing, so the page is rendered with an empty buffer.
      case 1, 2, 3 -> {
      }
      case 4, 5 -> {
        try {
          checkResubmission(request, db, user);
          final String xID = getHtmlEscapedParam(request, "SUID");
          final String NewExpire = getDateFilter(request, user, "ExpireDate_");
          if (isBlank(xID)) {
            throwException("Stock Record Not Found");
          }
          if (isBlank(NewExpire)) {
            throwException("New Expiry Date not provided");
          }
          // The stock ID goes into the SQL unquoted, so only digits are accepted
          if (isNotBlank(xID) && !xID.matches("\\d+")) {
            throwException("Stock Record Not Found");
          }
          final Map<String, String> oldStockFilters = new HashMap<>();
          if (isNotBlank(xID)) {
            oldStockFilters.put("StockID", xID);
          }
          // Without access 90 the lookup is limited to the user's own location, so an ID from
          // another location finds no record and ends in the not-found error.
          if (!user.hasAccessId(90)) {
            oldStockFilters.put("LocationID", "" + user.getLocationId());
          }
          sql = "SELECT " + SqlQueries.buildStockQuery(oldStockFilters);
          final QueryResult OldStock = db.query(sql);
          // The return of next() is not checked; whether the record exists is judged by its ID
          // column instead.
          OldStock.next();
          if (isBlank(OldStock.getString("ID"))) {
            throwException("The Specified Stock Record Not Found");
          }
          db.begin();
          // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
          // are not doubled again; for example O'x\ becomes O\'x\\.
          sql = "UPDATE `stocks` SET `ExpireDate_` = '" + NewExpire.replace("\\", "\\\\").replace("'", "\\'") + "' " +
              " WHERE `ID` =" + xID + " ";
          db.executeUpdate(sql);
          db.executeUpdate(sql);
          // The submission is logged before commit, inside the same begin/commit span as the
          // update; a failed commit raises the database's last error.
          logSubmission(request, db, user);
          if (!db.commit()) {
            throwError(db.getLastError());
          }
          logActivity(request, user, db, translate2(user, "Changed") + " " + translate2(user, "Expiry") + " " + translate2(user, "Date") + " " + translate2(user, "of") + " " + translate2(user, "Stock") + " ID: " + xID + " " + translate2(user, "to") + " :" + NewExpire);
          user.setNotice("Expiry Date of Stock ID: " + xID + " has been changed to :" + NewExpire);
          OldStock.close();
        } catch (final SQLException e) {
          logSqlError(db.getLastQuery(), e, user, getServletName());
        } catch (final Exception e) {
          user.setError(e.getMessage());
          debugLog(user, (Object) sql);
        }
        // The reply is appended on both success and failure, so the notice or error set above
        // reaches the page.
        appendReply(htmlBuffer, user, null);
      }
      default -> {
        // ID is tried first and SUID second, so the form's own posted field also selects the
        // record.
        final String xID = getSanitizedParam(request, "ID");
        String sStockID = xID;
        if (isBlank(sStockID)) {
          sStockID = getHtmlEscapedParam(request, "SUID");
        }
        final Map<String, String> sRegnFilters = new HashMap<>();
        if (isNotBlank(sStockID)) {
          sRegnFilters.put("StockID", sStockID);
        }
        if (!user.hasAccessId(90)) {
          sRegnFilters.put("LocationID", "" + user.getLocationId());
        }
        final QueryResult OldStock = db.query("SELECT " + SqlQueries.buildStockQuery(sRegnFilters));
        OldStock.next();
        writeDataEntryForm(htmlBuffer, user, scriptName, new String[] { "rpMode", "4" });
        appendString(htmlBuffer,
            "<table class=\"table table-condensed table-striped\">" +
                "<tbody>" +
                "<tr><td>" + translateLabel(user, "Expiry Date") + "</td><td>" + OldStock.getString("ExpireDate") + "</td></tr>" +
                "<tr><td>" + translateLabel(user, "Days To Expire") + "</td><td>" + OldStock.getString("DaysToExpire") + "</td></tr>" +
                "<tr><td>" + user.getProductLabel() + "</td><td>" + OldStock.getString("Product") + "</td></tr>" +
                "<tr><td>" + translateLabel(user, "Units In Stock") + "</td><td>" + formatNumber(OldStock.getDouble("UnitsInStock"), 2) + "</td></tr>" +
                "<tr><td>" + user.getSupplierLabel() + "</td><td>" + OldStock.getString("Supplier") + "</td></tr>" +
                "<tr><td>" + user.getWareHouseLabel() + "</td><td>" + OldStock.getString("WareHouse") + "</td></tr>" +
                "<tr><td>" + user.getOfficeLocationLabel() + "</td><td>" + OldStock.getString("OfficeLocation") + "</td></tr>" +
                "</tbody>" +
                "</table>");
        appendString(htmlBuffer,
            "<hr class=\"clear\" width=\"100%\" />");
        // This read-only SUID field is what modes 4 and 5 read back as the stock to update.
        renderReadonlyInput(htmlBuffer, user, "SUID", OldStock.getString("ID"), "Stock ID", scriptName + "_ID");
        // The stored expiry is shifted by the user's time zone offset before it pre-fills the date
        // picker.
        final String sExpireDate_ = convertDateFromZone(user.timeZoneOffset, OldStock.getString("ExpireDate_"), "");

        /**
         * Write the Day filter boxes for Expire Date
         */
        renderDateDropdown(htmlBuffer, user, "ExpireDate_", sExpireDate_, "", "New Expiry Date", true);
        writeDefaultFormControls(htmlBuffer, user, scriptName);
      }
    }
    // This runs for every mode and passes rpMode along with the translated title.
    renderResponse(request, response, db, user, translateLabel(user, "Change Stock Expiry Date"), htmlBuffer, rpMode);
  }

  @Override
  public String getServletInfo() {
    return "Servlet/Page Sales_JournalWrite";
  }
}
