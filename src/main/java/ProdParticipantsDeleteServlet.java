/*
 * Shows one production-participation record and deletes it after confirmation. In the default mode
 * it loads the record by ID, limited to editable records and, for users lacking access 35 other
 * than user 1, to their own location, then renders a detail table and a form posting rpMode 4 with
 * revert=1. Modes 4 and 5 with revert set reload the record under the same limits, delete it, log
 * the activity and set a notice, while modes 1–3 do nothing. Every mode ends by rendering the page
 * with the collected message.
 */
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ProdParticipants_Del", urlPatterns = {"/ProdParticipants_Del", "/ProdParticipants_Del.jsp"})
public class ProdParticipantsDeleteServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "238", true);

        String formAction = getScriptName(request);

        QueryResult rs;
        // Holds the page body HTML; it stays empty in modes 1–5.
        StringBuilder pagemsg = new StringBuilder();//all page messages

        String txnId = "";
        int action = getIntParam(request, "rpMode");

        switch (action) {

            // Modes 1 to 3 fall through to break and render an empty body.
            case 1:
            case 2:
            case 3:
                break;
            case 5:
            case 4: {

                try {

                    // Deletion needs revert, which the confirmation form's hidden field supplies;
                    // mode 4 or 5 without it renders nothing.
                    if (isNotNullString(getParamString(request, "revert"))) {// delete the record
                        checkResubmission(request, db, user);

                        txnId = getSanitizedParam(request, "ID");

                        HashMap params = new HashMap();

                        params.put("ID", txnId);
                        params.put("Editable", "1");
                        // Users without access id 35, other than user 1, can reach only records of
                        // their own location.
                        if (!user.hasAccessId(35) && user.getUserId() != 1) { //allow admin all LocationID(s)
                            params.put("LocationID", "" + user.getLocationId());
                        }

                        // The record is queried again with the Editable flag and edit limit, so
                        // one that stopped being editable after the form was shown is rejected
                        // here.
                        rs = db.executeQuery("SELECT " + SqlQueries.prodParticipantsQuery(user.getSettingTextOrZero("StockIntakeEditLimit"), params));

                        String staffName = "";
                        try {
                            // An empty result or a blank ID both land in the catch, which replaces
                            // the message with one naming the ID.
                            rs.next();
                            if (isBlank(rs.getString("ID"))) {
                                throwException("");
                            }
                            staffName = rs.getString("StaffID");

                        } catch (Exception e) {
                            throwException("Production participation record:" + txnId + " not found or its no longer editable");
                        }

                        // The ID passed the same limits in the query above before this delete
                        // runs.
                        db.executeUpdate("delete from `prodparticipans`   WHERE `ID` ='" + escapeSqlString(txnId) + "' ");

                        // The log line records the ID and the StaffID value read before deletion.
                        logActivity(request, user, db, translate2(user, "Deleted") + " " + translate2(user, "Production") + " " + translate2(user, "Participation") + " " + translate2(user, "record") + " "
                                + translate2(user, "with") + " ID:" + txnId + " " + translate2(user, "for") + " " + translate2(user, user.getStaffLabel()) + ": " + staffName);
                        user.setNotice("Production Participation record with ID: '" + txnId + "'  Deleted");

                        rs.close();
                    }
                } catch (SQLException ex) {
                    // SQL errors are logged with the last query; any other exception, including
                    // not found, becomes the user's error message.
                    logSqlError(db.getLastQuery(), ex, user, this.getServletName());
                } catch (Exception ex) {
                    logExceptionIfDebug(ex, user);
                    user.setError(ex.getMessage());

                }

            }
            break;
            default: {// show the record with a delete form
                txnId = getSanitizedParam(request, "ID");
                // A blank ID stops here; unlike the delete branch, exceptions in this branch are
                // not caught in this method.
                if (isBlank(txnId)) {
                    throwException(" Record Not Found");
                }

                HashMap params = new HashMap();

                params.put("ID", txnId);
                params.put("Editable", "1");
                if (!user.hasAccessId(35) && user.getUserId() != 1) { //allow admin all LocationID(s)
                    params.put("LocationID", "" + user.getLocationId());
                }

                // Uses the same filters as the delete branch, so the form is offered only for
                // records that would pass the delete check.
                rs = db.executeQuery("SELECT " + SqlQueries.prodParticipantsQuery(user.getSettingTextOrZero("StockIntakeEditLimit"), params));

                rs.next();
                if (isBlank(rs.getString("ID"))) {
                    throwException("The Specified Record Not Found");
                }
                // The office-location row appears only when multi-office is 1.
                appendString(pagemsg, "<table class=\"table table-condensed table-striped\">"
                        + "<tbody><tr><td>" + translateLabel(user, "Record ID") + ": </td><td>" + rs.getString("ID") + "</td></tr>"
                        + "<tr><td>" + translateLabel(user, "Date Produced") + ": </td><td>" + formatDateWithFallback(user.timeZoneOffset, rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + "</td></tr>"
                        + "<tr><td>" + translateLabel(user, "Stock-Intake") + " ID:</td><td>" + rs.getString("StockIntakeID") + "</td></tr>"
                        + "<tr><td>" + translateLabel(user, user.getStaffLabel()) + ":</td><td>" + rs.getString("StaffID") + " : " + rs.getString("StaffName") + "</td></tr>"
                        + "<tr><td>" + translateLabel(user, user.getProductLabel()) + ":</td><td>" + rs.getString("ProductID") + " : " + rs.getString("Product") + "</td></tr>"
                        + "<tr><td>" + translateLabel(user, "Qty") + ":</td><td>" + formatAmountUnit(rs.getDouble("Qty"), rs.getString("Measure")) + "</td></tr>"
                        + "<tr><td>" + translateLabel(user, user.getWareHouseLabel()) + ":</td><td>" + rs.getString("WareHouse") + "</td></tr>"
                        //--------------- Multi_Office--------------
                        + ((user.getMultiOfficeLocation() == 1) ? "<tr><td>" + translateLabel(user, user.getOfficeLocationLabel()) + ":</td><td>" + rs.getString("OfficeLocation") + "</td></tr>" : "")
                        + "<tr><td>" + translateLabel(user, "Notes") + ":</td><td>" + rs.getString("Notes") + "</td></tr>"
                        + "<tr><td>" + translateLabel(user, "Reg By") + ":</td><td>" + rs.getString("RegisterdBy") + "</td></tr>"
                        + "<tr><td>" + translateLabel(user, "Date Registered") + ":</td><td>" + formatDateAmPm(user.timeZoneOffset, rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "</td></tr>"
                        + "</tbody>"
                        + "</table>"
                );

                // Posting rpMode 4 with the ID and revert=1 leads into the delete branch.
                appendString(pagemsg, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");

                writeHiddenTokens(pagemsg, formAction, user);
                appendString(pagemsg, "<input  type=\"hidden\" name=\"ID\" value=\"" + txnId + "\"/>"
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    />"
                        + "</form>");
            }

        }

        // Runs for every mode, rendering whatever pagemsg collected.
        renderResponse(request, response, db, user, translateLabel(user, "Deleted Production Participation record"), pagemsg, action);
    }

    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalWrite";
    }
}
