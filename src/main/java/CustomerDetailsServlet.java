/*
 * Shows one customer's record as an HTML detail sheet. For users with access 190, it first appends
 * any posted rich-text note to that customer's Notes column, so the sheet rendered afterwards
 * already includes the new note. The record is loaded through SqlQueries.customersQuery, limited
 * to the caller's own customers when access 80 is missing. That single row then drives the profile
 * table, rows that depend on settings, custom fields, a last-transaction table (access 5), the
 * stored notes (access 189) and the add-note form (access 190). Any throwable raised along the way
 * leaves processRequest unchecked through rethrowUnchecked.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Cust_Details", urlPatterns = {"/Cust_Details", "/Cust_Details.jsp"})
public class CustomerDetailsServlet extends BankedCashServlet {
  @Override
  public void processRequest(
      HttpServletRequest request,
      HttpServletResponse response,
      MySqlDatabase database,
      UserContext ctx) {
    // The whole body sits in one try so that checked exceptions, including the walk-in refusal
    // below, can pass through a method signature that declares none.
    try {
      renderPage(request, response, ctx, database);
      hasAnyModuleAccess(request, ctx, database, "4,80", true);
      String scriptName = getScriptName(request);
      StringBuilder htmlBuilder = new StringBuilder();
      String sql = "";
      int renderMode = getIntParam(request, "rpMode");
      QueryResult res;
      String currId = getSanitizedParam(request, "ID");
      // ID "0" is refused outright. This throw is outside the inner save try, so it goes to the
      // outer catch and aborts the page instead of becoming a page error.
      if (currId.equalsIgnoreCase("0")) {
        throw new Exception("No Detailed Info for Walk-in");
      }
      // Saving a note needs access 190. The save2 hidden field is written by the form at the end
      // of this method.
      if (ctx.hasAccessId(190)) {
        String action = getParamString(request, "save2");
        if (isNotNullString(action)) {

          try {
            // The resubmission check runs before anything is written. Any non-SQL exception from
            // it or later steps becomes ctx.setError, and the page still renders.
            checkResubmission(request, database, ctx);
            // action is reused here to hold the sanitized note body, and sql to hold the header
            // span built next.
            action = sanitizeRichHtml(getParamText(request, "body"));
            if (isNotBlank((action))) {
              // The header records when and by whom the note was added. For example, user 12 gives
              // a span reading "On <date/time> <user label>-ID:12 Added:".
              sql =
                  "<span class='cdd'>On "
                      + formatDateTimeWithZone(ctx.timeZoneOffset)
                      + " "
                      + ctx.getUserLabel()
                      + "-ID:"
                      + ctx.getUserId()
                      + " Added:</span>";
              // The note is wrapped in a div with its header and then escaped, because it is
              // placed inside a single-quoted SQL literal.
              action = escapeSql("<div class='cdiv'>" + sql + action + "</div>");
              // A NULL Notes is replaced by '' because MySQL CONCAT returns NULL when any argument
              // is NULL. Without access 80, the extra UserID condition makes the update match only
              // customers registered by the caller.
              sql =
                  "UPDATE `customers` SET `Notes` =concat(if(`Notes` is Null ,'',`Notes`),' "
                      + action
                      + "')"
                      + " where `ID` ='"
                      + currId
                      + "'  "
                      + (ctx.hasAccessId(80) ? "" : " and `UserID` ='" + ctx.getUserId() + "' ");
              database.executeUpdate(sql);
              // The log text is assembled from separately translated words, followed by the
              // customer ID.
              logActivity(
                  request,
                  ctx,
                  database,
                  translate2(ctx, "Added")
                      + " "
                      + translate2(ctx,ctx.getSettingText("SpecialNotesLabel"))
                      + " "
                      + translate2(ctx,"for")
                      + " "
                      + translate2(ctx,ctx.getCustomerLabel())
                      + " "
                      + translate2(ctx,"with")
                      + " ID:"
                      + currId);
              ctx.setNotice("" + ctx.getSettingText("SpecialNotesLabel") + " Added");
            }

          } catch (SQLException e) {
            logSqlError(database.getLastQuery(), e, ctx, getServletName());
          } catch (Exception e) {
            ctx.setError(e.getMessage());
          }
        }
      }

      // Prepare data
      Map queryParams = new HashMap<>();
      queryParams.put("ID", currId);
      if (!ctx.hasAccessId(80)) {
        queryParams.put("UserID", ctx.getUserId() + "");
      }
      sql = "SELECT " + SqlQueries.customersQuery(queryParams);
      res = database.executeQuery(sql);
      // The cursor is moved to the first row, and every later getter on res, including those in
      // appendCustomFields, reads that same row.
      res.next();
      appendString(
          htmlBuilder,
          "<table class=\"table table-condensed table-striped\">"
              + "<tr><td colspan=\"2\" style=\"text-align:center\">");
      // A stored photo is served through getClientRes by its id. Without one, a gif named after
      // the Sex value is used, e.g. "Male" gives res/img/Male.gif.
      if (isNotBlank(res.getString("Photo"))) {
        appendString(
            htmlBuilder,
            "          <img  class=\" userimage\" src=\"getClientRes?ID="
                + res.getString("Photo")
                + "\"  alt=\""
                + ctx.getCustomerLabel()
                + "Photo\" />  ");
      } else {
        appendString(
            htmlBuilder,
            "<img  class=\"img-square userimage\" src=\"res/img/"
                + res.getString("Sex")
                + ".gif\"  alt=\""
                + ctx.getCustomerLabel()
                + "Photo\" /> ");
      }
      // The ledger, analyse and edit links each carry the customer ID taken from the row, and
      // _durl=1.
      appendString(
          htmlBuilder,
          "<br/> <a href=\"Cust_Ledger.jsp?_durl=1&ID="
              + res.getString("ID")
              + "\">"
              + translateLabel(ctx, "View Ledger ")
              + "</a>"
              + "&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"Cust_Rate.jsp?_durl=1&ID="
              + res.getString("ID")
              + "\">"
              + translateLabel(ctx, "Analyse ")
              + "</a>"
              + "&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"Cust_Edit.jsp?_durl=1&ID="
              + res.getString("ID")
              + "\">"
              + translateLabel(ctx, "Edit")
              + "</a>"
              + "</td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + ctx.getCustomerLabel()
              + "ID:</td>"
              + "<td><span >   "
              + res.getString("ID")
              + "</span></td>"
              + "</tr>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Offline-ID")
              + ": </td>"
              + "<td><span >   "
              + res.getString("OF_ID")
              + "</span></td>"
              + "</tr>");

      // The referrer row appears only when setting CR_Allowed is 1. A ReferredBy of 0 or below
      // prints an empty cell.
      if (ctx.getSettingInt("CR_Allowed") == 1) {
        appendString(
            htmlBuilder,
            "<tr>"
                + "<td>Reffered By:</td>"
                + "<td><span >"
                + (res.getInt("ReferredBy") > 0 ? res.getInt("ReferredBy") : "")
                + "</span></td>"
                + "</tr>");
      }

      // The location row appears only when CustomerAttachedToLocation is 1.
      if (ctx.getSettingInt("CustomerAttachedToLocation") == 1) {
        appendString(
            htmlBuilder,
            "<tr>"
                + "<td>"
                + ctx.getOfficeLocationLabel()
                + "ID:</td>"
                + "<td><span >   "
                + res.getString("LocationID")
                + "</span></td>"
                + "</tr>");
      }
      appendString(
          htmlBuilder,
          "<tr>"
              + "<td>"
              + translateLabel(ctx, "Status")
              + ": </td>"
              + "<td><span >");

      // Status, CanReceiveSMS and CanReceiveEmail are tested with hasIntValue against 1. Any other
      // value prints the negative word.
      if (hasIntValue(res.getString("Status"), 1)) {
        appendString(htmlBuilder, "Enabled");
      } else {
        appendString(htmlBuilder, "Disabled");
      }

      // Date of birth and title pass through asNonNull, while the name fields are printed as
      // returned.
      appendString(
          htmlBuilder,
          "</span>     </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Date Of Birth:")
              + ": </td>"
              + "<td><span >   "
              + asNonNull(res.getString("DateOfBirth"))
              + "</span> </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Title")
              + ": </td>"
              + "<td><span >   "
              + asNonNull(res.getString("Title"))
              + "</span> </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "First Name")
              + ": </td>"
              + "<td><span >   "
              + res.getString("FirstName")
              + "</span> </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Middle Name")
              + ": </td>"
              + "<td><span >   "
              + res.getString("MiddleName")
              + "</span> </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Last Name")
              + ": </td>"
              + "<td><span >   "
              + res.getString("LastName")
              + "</span> </td>"
              + "</tr>");

      // The company name row appears only when CustomerCoyNameUse is 1.
      if (ctx.getSettingInt("CustomerCoyNameUse") == 1) {
        appendString(
            htmlBuilder,
            "<tr><td>"
                + ctx.getCompanyNameLabel()
                + ":</td>"
                + "<td><span >   "
                + res.getString("CompanyName")
                + "</span> </td>"
                + "</tr>");
      }
      // Phone and mobile numbers become SMS links only when the column is a non-empty string. An
      // empty value prints nothing.
      appendString(
          htmlBuilder,
          "<tr>"
              + "<td>"
              + translateLabel(ctx, "Gender")
              + ": </td>"
              + "<td><span >   "
              + res.getString("Sex")
              + "</span> </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Address")
              + ": </td>"
              + "<td><span >   "
              + res.getString("Address")
              + "</span> </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "State/Region")
              + ": </td>"
              + "<td><span >   "
              + res.getString("State_Region")
              + "</span> </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Country")
              + ": </td>"
              + "<td><span >  "
              + res.getString("Country")
              + "</span> </td>"
              + "</tr>"
              + "\t\t\t\t      <tr>"
              + "<td>"
              + translateLabel(ctx, "Phone Number")
              + ": </td>"
              + "<td><span >"
              + (!res.getString("PhoneNumber").isEmpty()
                  ? "<a href=\"User_SMS.jsp?To="
                      + res.getString("PhoneNumber")
                      + "\" title=\"Send SMS\">"
                      + res.getString("PhoneNumber")
                      + "</a>"
                  : "")
              + "</span>     </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Mobile Number")
              + ": </td>"
              + "<td><span >   "
              + (!res.getString("MobileNumber").isEmpty()
                  ? "<a href=\"User_SMS.jsp?To="
                      + res.getString("MobileNumber")
                      + "\" title=\"Send SMS\">"
                      + res.getString("MobileNumber")
                      + "</a>"
                  : "")
              + "</span>     </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Can Receive SMS")
              + ": </td>"
              + "<td><span >");

      if (hasIntValue(res.getString("CanReceiveSMS"), 1)) {
        appendString(htmlBuilder, "YES");
      } else {
        appendString(htmlBuilder, "NO");
      }
      appendString(
          htmlBuilder,
          "</span>     </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Email")
              + ": </td>"
              + "<td><span > "
              + (!res.getString("Email").isEmpty()
                  ? "<a href=\"User_Mail.jsp?To="
                      + res.getString("Email")
                      + "\" title=\"Send Email\">"
                      + res.getString("Email")
                      + "</a>"
                  : "")
              + "</span>     </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Can Receive Email")
              + ": </td>"
              + "<td><span >");

      if (hasIntValue(res.getString("CanReceiveEmail"), 1)) {
        appendString(htmlBuilder, "YES");
      } else {
        appendString(htmlBuilder, "NO");
      }

      // The price level row depends on AllowDiscountPriceLevels. Credit, balance and last
      // transaction date need access 5, and the point rows additionally need PointAccuSystem 1.
      // The point value splits PointToDiscountRate at "=" into points and value. For example,
      // "100=5" with a PointBal of 250 gives 250 / 100 * 5 = 12.5. A left side that parses to 0
      // makes the double division give Infinity or NaN.
      appendString(
          htmlBuilder,
          "</span>     </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + ctx.getWebsiteLabel()
              + ": </td>"
              + "<td><span >   "
              + res.getString("Website")
              + "</span>     </td>"
              + "</tr>"
              + "<tr>"
              + "<td>&nbsp;</td>"
              + "<td>&nbsp;</td>"
              + "</tr>"
              + ((ctx.getSettingInt("AllowDiscountPriceLevels") == 1)
                  ? ("<tr>"
                      + "<td>"
                      + translateLabel(ctx, "Price Level")
                      + ": </td>"
                      + "<td><span >"
                      + res.getString("PriceDiscountLevel")
                      + "</span> </td>"
                      + "</tr>")
                  : "")
              + (ctx.hasAccessId(5)
                  ? ("<tr>"
                      + "<td>"
                      + translateLabel(ctx, "Credit Limit")
                      + ": </td>"
                      + "<td><span >"
                      + formatDoubleWithPrefix(res.getDouble("CreditLimit"),ctx. getCurrencyHtmlEntity())
                      + "</span>                        </td>"
                      + "</tr>"
                      + "<tr>"
                      + "<td>"
                      + translateLabel(ctx, "Current Balance")
                      + ": </td>"
                      + "<td><span >   "
                      + formatDoubleWithPrefix(res.getDouble("CurrentBal"), ctx.getCurrencyHtmlEntity())
                      + "</span>                        </td>"
                      + "</tr>"
                      + "<tr>"
                      + "<td>"
                      + translateLabel(ctx, "Last Transaction Date")
                      + ": </td>"
                      + "<td><span >   "
                      + res.getString("LastTransDate")
                      + "</span>     </td>"
                      + "</tr>"
                      + ((ctx.getSettingInt("PointAccuSystem") == 1)
                          ? ("<tr>"
                              + "<td>"
                              + translateLabel(ctx, "Accumulated Point Balance")
                              + ": </td>"
                              + "<td><span >   "
                              + formatDouble(res.getDouble("PointBal"))
                              + "</span>     </td>"
                              + "</tr>"
                              + "<tr>"
                              + "<td>"
                              + translateLabel(ctx, "Accumulated Point Value")
                              + ": </td>"
                              + "<td><span >   "
                              + ctx.getCurrencyHtmlEntity()
                              + " "
                              + formatDouble(
                                  ((res.getDouble("PointBal")
                                          / parseIntSafe(
                                              ctx.getSettingText("PointToDiscountRate").split("=")[0]))
                                      * parseIntSafe(ctx.getSettingText("PointToDiscountRate").split("=")[1])))
                              + "</span>     </td>"
                              + "</tr>")
                          : "")
                      + "<tr>"
                      + "<td>&nbsp;</td>"
                      + "<td>&nbsp;</td>"
                      + "</tr>")
                  : "")
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Date Registered")
              + ": </td>"
              + "<td><span >   "
              + res.getString("DateReg")
              + "</span>     </td>"
              + "</tr>"
              + "<tr>"
              + "<td>"
              + translateLabel(ctx, "Registered By")
              + ": </td>"
              + "<td><span >  \n"
              + res.getString("UserID")
              + "::"
              + ctx.getStaffTitleByIndex(res.getInt("UserID"))
              + "</span>"
              + "   </td>"
              + "</tr>"
              + "</table>  \n");

      // Custom fields are written as rows of their own table, read from the same res row.
      appendString(
          htmlBuilder,
          "<h3 class=\"underline\">"
              + translateLabel(ctx, "Additional Information")
              + "</h3><table class=\"table table-condensed table-striped\" >");
      appendCustomFields(3, res, request, htmlBuilder, ctx, database);
      appendString(htmlBuilder, "</table>        ");

      // Display last transaction details when allowed and one is recorded
      if (ctx. hasAccessId(5)) {
        if (res.getInt("LTID") > 0) {
          // LTType: 1 invoice, 2 receipt, 3 journal
          switch (res.getInt("LTType")) {
            case 1:
              // Each of the three selects aliases its columns to the same names (DateTime,
              // DateTime_, UserID, LocationID, Notes, Currency, Amount) so the display below reads
              // one shape. For invoices, Amount is Total plus Vat.
              sql =
                  "select `DateTime`,`DateTime_`, `UserID`,`LocationID`, `Notes`,`Currency`,(`Total`+`Vat`) as `Amount` from `invoice` where `ID`="
                      + res.getInt("LTID");
              break;
            case 2:
              sql =
                  "select `DateTime`,`DateTime_`, `UserID`,`LocationID`, `Purpose` as `Notes`,`Currency`, `Amount` from `receipts` where `ID`="
                      + res.getInt("LTID");
              break;
            case 3:
              sql =
                  "select `DateTime`,`DateTime_`, `Issuedby` as `UserID`,`LocationID`, concat(' Journal: ',`Remarks`) as `Notes`,`Currency`, `Amount` from `journals` where `ID`="
                      + res.getInt("LTID");
              break;
          }

          QueryResult lastTransRes = database.executeQuery(sql);
          // Only the first row is read. Since the lookup is by ID, at most one row is expected.
          lastTransRes.next();
          // Display Last Transaction
          appendString(
              htmlBuilder,
              "<h3 class=\"underline\">"
                  + translateLabel(ctx, "Last Transaction Details")
                  + "</h3>"
                  + "<table class=\"table table-condensed table-striped\">"
                  + "<tbody>"
                  + "<tr><td>"
                  + translateLabel(ctx, "Type")
                  + ": </td><td>"
                  + translateLabel(ctx, transactionTypes[res.getInt("LTType")])
                  + "</td></tr>"
                  + "<tr><td>ID:</td><td>"
                  + res.getInt("LTID")
                  + "</td></tr>"
                  + "<tr><td>"
                  + translateLabel(ctx, "Date/Time")
                  + ": </td><td>"
                  + formatDateAmPm(
                      ctx.timeZoneOffset,
                      lastTransRes.getString("DateTime") + " " + lastTransRes.getString("DateTime_"))
                  + "</td></tr>"
                  + "<tr><td>"
                  + ctx.getOfficeLocationLabel()
                  + "ID:</td><td>"
                  + lastTransRes.getInt("LocationID")
                  + "</td></tr>"
                  + "<tr><td>"
                  + translateLabel(ctx, "Amount")
                  + ": </td><td>"
                  + formatDoubleWithPrefix(lastTransRes.getDouble("Amount"), ctx.getCurrencyEntityById(lastTransRes.getInt("Currency")))
                  + "</td></tr>"
                  + "<tr><td>"
                  + ctx.getUserLabel()
                  + "ID:</td><td>"
                  + lastTransRes.getInt("UserID")
                  + "</td></tr>"
                  + "<tr><td>"
                  + translateLabel(ctx, "Notes/Remarks")
                  + ": </td><td>"
                  + lastTransRes.getString("Notes")
                  + "</td></tr>"
                  + "</tbody>"
                  + "</table>");
        }
      }
      // Stored notes are written as HTML, since saved notes are wrapped in div and span markup. A
      // null column prints nothing.
      if (ctx.hasAccessId(189)) {

        appendString(
            htmlBuilder,
            "<h3 class=\"underline\">"
                +ctx. getSettingText("SpecialNotesLabel")
                + "</h3>"
                + "<div class=\"messageview\" >"
                + nullToEmpty(res.getString("Notes"))
                + "</div>");
      }
      if (ctx.hasAccessId(190)) {

        // The form posts back to this page, with a random diy value in the action URL, and is
        // checked by the Validate function defined below before it is sent.
        appendString(
            htmlBuilder,
            "<h3 class=\"underline\">Add "
                + ctx. getSettingText("SpecialNotesLabel")
                + "</h3>"
                + "<form method=\"post\"  targetcontainer=\"1\"    action=\"Cust_Details.jsp?diy="
                + randomString()
                + "\" validator=\"pU.ps."
                + scriptName
                + ".Validate\" >");
        // Hidden token fields are written inside the form before the ID and save2 inputs.
        writeHiddenTokens(htmlBuilder, scriptName, ctx);

        // The hidden ID keeps the note tied to the same customer on resubmit, and the textarea is
        // hidden and marked htmleditable. The script blocks submission with an alert when the body
        // is empty.
        appendString(
            htmlBuilder,
            " "
                + "   "
                + "<input type=\"hidden\" name=\"ID\" value=\""
                + currId
                + "\" />"
                + "    "
                + "<input name=\"save2\" type=\"hidden\" value=\"1\" />"
                + "    "
                + "<textarea id=\""
                + scriptName
                + "body\" class=\"htmleditable\" name=\"body\"  style=\"display:none\"></textarea>"
                + "    "
                + "<p> <input class=\"btn btn-primary\"  type=\"submit\" value=\"Add Special Notes/Comments\" /></p>"
                + "</form>"
                + "<script type=\"text/javascript\">"
                + "pU.ps."
                + scriptName
                + ".Validate=function()\n"
                + "{\n"
                + "if ($$('"
                + scriptName
                + "body').value==\"\") {alert('Please enter your note or comment');return false;}\n"
                + "\treturn true;\n"
                + "}\n"
                + "</script>");
      }
      // The customer row is closed only after every section that reads it has been built.
      res.close();
      renderResponse(
          request,
          response,
          database,
          ctx,
          ctx.getCustomerLabel() + "'s " + translateLabel(ctx, "Details"),
          htmlBuilder,
          renderMode);
    } catch (Throwable e) {
      // The throw keyword only satisfies the compiler. rethrowUnchecked never returns and throws
      // the original throwable unchanged.
      throw rethrowUnchecked(e);
    }
  }

  @Override
  public String getServletInfo() {
    return "Servlet/Page Cust_Details";
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, and the generic cast has no runtime
    // check because of erasure, so a checked exception such as SQLException passes through
    // unwrapped.
    throw (T) thrown;
  }
}
