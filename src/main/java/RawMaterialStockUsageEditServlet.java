/*
 * Shows a form for editing a single raw-material usage record and saves the edit, choosing the
 * branch from the rpMode request parameter. The form and the save both look the record up with
 * SqlQueries.rawMaterialsUsedSelect, limited to the user's location and to rows marked Editable.
 * The save runs in one database transaction. It rewrites the batch's date and reference number and
 * the usage quantity, refreshes the journal amount, and moves the quantity difference into or out
 * of the linked stock row. Logging and user notification happen only after the commit succeeds.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockUsageEdit", urlPatterns = {"/RawM_StockUsageEdit", "/RawM_StockUsageEdit.jsp"})
public class RawMaterialStockUsageEditServlet extends BaseServlet {

    // Writes its HTML into contentBuffer in each branch, and every branch ends in renderResponse.
    // A missing or unknown rpMode shows the form, 4 or 5 saves, and 1 to 3 add no content.
    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext ctx) {

        final String title;
        final StringBuilder contentBuffer = new StringBuilder();
        renderPage(request, response, ctx, db);
        hasModuleAccess(request, ctx, db, "128", true);
        final String thisPage = getScriptName(request);
        title = "";

        final int rpMode = getIntParam(request, "rpMode");
        QueryResult rs;
        switch (rpMode) {
            default: // edit form
                // Takes the record id from ID first and falls back to SUID, which is the name of
                // the read-only id field that the form itself renders.
                String editID = getSanitizedParam(request, "ID");
                if (isBlank(editID)) {
                    editID = getHtmlEscapedParam(request, "SUID");
                }
                // Filters on the caller's location and on Editable rows, with the
                // StockIntakeEditLimit setting passed alongside, so a usage from another location
                // can't be opened by changing the id.
                Map<String, String> searchMap = new HashMap<>();
                searchMap.put("StockUsageID", editID);
                searchMap.put("LocationID", ctx.getLocationId() + "");
                searchMap.put("Editable", "1");
                rs = db.runQuery("SELECT " + SqlQueries.rawMaterialsUsedSelect(ctx.getSettingTextOrZero("StockIntakeEditLimit"), searchMap));

                rs.next();
                // The record counts as not found when the ID column is blank; the value returned
                // by next() is not checked.
                if (isBlank(rs.getString("ID"))) {
                    ctx.setError("Record:" + editID + " not found ");
                    appendMessages(contentBuffer, ctx);
                    rs.close();
                    finishResponse(response, contentBuffer);
                }
                // The rpMode/5 pair given to the form writer matches the save case further down.
                writeDataEntryForm(contentBuffer, ctx, thisPage, new String[]{"rpMode", "5"});
                appendString(contentBuffer, ("<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + translateLabel(ctx, "Stock ID") + "</td><td>" + rs.getString("StockID") + "</td></tr>"
                        + "<tr><td>" + (ctx.getMaterialLabel()) + " ID</td><td>" + (rs.getString("RawMaterialID")) + "</td></tr>"
                        + "<tr><td>" + (ctx.getMaterialLabel()) + "</td><td>" + (rs.getString("Note")) + "</td></tr>"
                        + "<tr><td>" + (ctx.getWareHouseLabel()) + "</td><td>" + (rs.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + (ctx.getOfficeLocationLabel()) + "</td><td>" + (rs.getString("OfficeLocation")) + "</td></tr>"
                        + "</tbody>" + "</table>"));

                appendString(contentBuffer, ("<div class=\"callout callout-info \">"
                        + "If you registered  a wrong " + ctx.getMaterialLabel() + " Usage, then you may have to delete the " + ctx.getMaterialLabel() + " Usage entry it self"
                        + "<br/>If you registered the " + ctx.getMaterialLabel() + " Usage from a  wrong " + ctx.getWareHouseLabel() + ", then you may have to delete the " + ctx.getMaterialLabel() + " Usage entry it self"
                        + "</div>"));

                // The SUID field posts the id back for the save, which reads it as StockEntryID.
                renderReadonlyInput(contentBuffer, ctx, "SUID", rs.getString("ID"), "Stock Usage-ID", thisPage + "_ID");
                renderReadonlyInput(contentBuffer, ctx, "BatchID", rs.getString("BatchID"), "Batch ID", thisPage + "BatchID");
                renderTextInput(contentBuffer, ctx, "BatchRefNo", rs.getString("BatchRefNo"), translateLabel(ctx, "Batch/Ref-No"));
                // The shown value is built from the DateTime and DateTime_ columns and then
                // formatted with the user's time zone offset.
                renderDateTime(contentBuffer, ctx, "DateTime", formatDateMinutesAt(ctx.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")), "Date/Time Used", true);
                renderDecimalInput(contentBuffer, ctx, "Qty", formatNumber(rs.getDouble("Qty"), 2), translateLabel(ctx, "Quantity Used"), true);
                writeDefaultFormControls(contentBuffer, ctx, thisPage);
                rs.close();
                break;
            case 4:
            case 5:
                // save the edited usage
                try {

                    checkResubmission(request, db, ctx);
                    // BatchID is read from the request, but the batch UPDATE below uses the
                    // BatchID column from the re-queried record.
                    final String BatchID = getHtmlEscapedParam(request, "BatchID");
                    final String BatchRefNo = getHtmlEscapedParam(request, "BatchRefNo");
                    final String StockEntryID = getHtmlEscapedParam(request, "SUID");
                    final String DateTime = getZonedDateTimeParam(request, ctx, "DateTime");
                    double qty = getAbsDoubleValue(request, "Qty");

                    // A zero quantity is refused; the form's note points to deleting the entry
                    // instead.
                    if (qty == 0) {
                        throwException("Qty Used  not provided");
                    }

                    Map<String, String> searchMap2 = new HashMap<>();
                    searchMap2.put("StockUsageID", StockEntryID);
                    searchMap2.put("LocationID", ctx.getLocationId() + "");
                    searchMap2.put("Editable", "1");
                    // Re-reads the record with the same filters as the form, so a record that has
                    // left the location or is no longer Editable is refused. This row also holds
                    // the Qty, UnitCostPrice, ToGCRate, StockID and BatchID from before the
                    // update.
                    rs = db.runQuery("SELECT " + SqlQueries.rawMaterialsUsedSelect(ctx.getSettingTextOrZero("StockIntakeEditLimit"), searchMap2));
                    // Both a failed read and a blank ID end in the catch, which replaces the empty
                    // message with one naming the record and the office location.
                    try {
                        rs.next();
                        if (isBlank(rs.getString("ID"))) {
                            throwException("");
                        }
                    } catch (Exception e) {
                        throwException(translateLabel(ctx, ctx.getMaterialLabel()) + " Usage record:" + StockEntryID + " not found in your " + ctx.getOfficeLocationLabel() + "");
                    }

                    // Every write from here up to the commit is in one transaction; an exception
                    // thrown before the commit skips the commit and the logging.
                    db.begin();
                    db.execute("UPDATE `rawmaterialsused_b` SET `DateTime` = '" + quoteSqlText(DateTime) + "'," + "`BatchRefNo` = '" + quoteSqlText(BatchRefNo) + "'" + " WHERE `ID_` =" + parseIntSafe(rs.getString("BatchID")) + " ");
                    db.execute("UPDATE `rawmaterialsused` SET `Qty` = " + qty + "" + " WHERE `ID` =" + parseIntSafe(StockEntryID) + " ");
                    // The journal amount is the new quantity times the unit cost times ToGCRate,
                    // for example 12 × 2.50 × 1 = 30.00. It is posted on the date part of the
                    // edited DateTime.
                    AccountBasePage.updateJournal(db, ctx, parseIntSafe(StockEntryID), 18, (qty * rs.getDouble("UnitCostPrice") * rs.getDouble("ToGCRate")), getDatePart(DateTime));
                    if (qty != rs.getDouble("Qty")) {
                        double qtyChange = qty - rs.getDouble("Qty");
                        if (qtyChange > 0) {
                            //if the qty was increased
                            QueryResult srs = db.runQuery("select * from `stocks_rawm` where `ID`=" + rs.getInt("StockID") + "");
                            srs.next();
                            if (isBlank(srs.getString("ID"))) {
                                throwException("The Associated " + ctx.getMaterialLabel() + " Stock Record Not Found");
                            } else {
                                // With 1 unit in stock and qtyChange 2, qtyLeftInStock is −1. The
                                // exception then stops the save before the stock row is changed.
                                double qtyLeftInStock = srs.getDouble("UnitsInStock") - qtyChange;
                                if (qtyLeftInStock < 0) {
                                    throw new Exception("The " + doubleToString(qtyLeftInStock) + " unit(s) to make up the additional Used Qty of:" + qtyChange + " of the " + ctx.getMaterialLabel() + "  is not available in the " + ctx.getMaterialLabel() + " Stock Record of the specified " + ctx.getWareHouseLabel() + " and thus " + ctx.getMaterialLabel() + " Usage can not be Updated");
                                }

                                db.execute("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock` - " + qtyChange + "" + " WHERE `ID` =" + rs.getInt("StockID") + " ");
                            }
                        } else if (qtyChange < 0) {
                            //if the qty was reduced
                            db.execute("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock` + " + (doubleToString(-qtyChange)) + "" + " WHERE `ID` =" + rs.getInt("StockID") + " ");
                        }
                    }
                    // The submission log is written inside the transaction, so it is kept only if
                    // the commit succeeds.
                    logSubmission(request, db, ctx);
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }
                    // The activity log and the notification only run after the commit has
                    // succeeded.
                    logActivity(request, ctx, db, (translate2(ctx, "Updated")) + " " + (translate2(ctx, ctx.getMaterialLabel())) + " " + translate2(ctx, "usage") + " " + translate2(ctx, "with") + " ID:" + StockEntryID);
                    notifyUsers(ctx, db, 31,  (translate2(ctx, "Updated")) + " "+ (translate2(ctx, ctx.getMaterialLabel())) +" " + translate2(ctx, "usage") + " " + translate2(ctx, "with") + " ID:" + StockEntryID);

                    ctx.setNotice("" + ctx.getMaterialLabel() + " Usage with ID: '" + StockEntryID + "'  Updated");
                    rs.close();
                } catch (SQLException e) {
                    logSqlError(db.getLastError(), e, ctx, getServletName());
                } catch (Exception e) {
                    ctx.setError(e.getMessage());
                }
                appendReply(contentBuffer, ctx, null);
                break;
            case 1:
            case 2:
            case 3:

                break;
        }

        renderResponse(request, response, db, ctx, translateLabel(ctx, "Edit Specified " + ctx.getMaterialLabel() + " Usage"), contentBuffer, rpMode);
    }

    /**
     * Escapes a value for use inside a single-quoted SQL string literal.
     */
    private static String quoteSqlText(final String value) {
        // A null value stays null. Otherwise each backslash is doubled and each quote is doubled,
        // so it's becomes it''s.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockUsageEdit";
    }
}
