/*
 * Batch-approves or cancels payment vouchers when the request's rpMode is 4 or 5. The
 * comma-separated voucher IDs are cleaned and passed to a shared query builder. The user's
 * location is added as a parameter unless they hold access id 35. Each returned voucher still
 * unapproved is updated and logged inside one transaction with the submission record, and a
 * translated notice reports the outcome. Failures become an error message on the user context, and
 * the page is rendered in every mode.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "PVoucher_BatchUpdate", value = { "/PVoucher_BatchUpdate", "/PVoucher_BatchUpdate.jsp" })
public class PVoucherBatchUpdateServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database,
            UserContext userContext) {
        renderPage(request, response, userContext, database);
        hasModuleAccess(request, userContext, database, "226", true);
        getScriptName(request);
        StringBuilder pageOutput = new StringBuilder();

        // Modes 4 and 5 share the update path; any other value skips straight to rendering with no
        // change.
        int mode = getIntParam(request, "rpMode");
        switch (mode) {
        case 4:
        case 5:
            try {
                checkResubmission(request, database, userContext);
                // Doubled commas are collapsed, so "3,,7" becomes "3,7", before edge commas are
                // trimmed; a blank result raises the error caught below.
                String ids = getHtmlEscapedParam(request, "PVoucherIDS").replace(",,", ",");
                ids = trimChar(ids, ',');
                if (isBlank(ids)) {
                    throw new Exception("No Payment Voucher record was specified");
                }
                String comment = getParam(request, "Comment");
                String type = getParam(request, "Type");

                String statusLabel = "";
                // Type "1" gives the approved label in the notice; any other or absent value gives
                // the cancel label, while the raw type itself is stored in the Approved column.
                if (equalsIgnoreCaseNullable(type, "1")) {
                    statusLabel = "Approved";
                } else {
                    statusLabel = "Cancled";
                }

                
                Map<String, String> params = new HashMap<>();
                params.put("IDs", ids);

                // Users without access id 35 have the location ID added to the parameters passed
                // to the query builder.
                if (!userContext.hasAccessId(35)) {
                    params.put("LocationID", "" + userContext.getLocationId());
                }

                String query = "SELECT " + SqlQueries.pVoucherQuery(userContext.getSettingTextOrZero("ExpenseEditLimit"), params);
                
                QueryResult pVoucherResult = database.executeQuery(query);
                database.begin();
                while (pVoucherResult.next()) {
                    // Rows whose Approved is not 0 are skipped silently, so resubmitting the same
                    // IDs changes nothing.
                    if ( pVoucherResult.getInt("Approved") == 0) {
                        String sql2 = "UPDATE `pvoucher` SET `Approved` = '" + escapeSql(type) + "' ," + "`DateApproved` = UTC_TIMESTAMP() ,"
                                + "`ApprovedBy` = '" + userContext.getUserId() + "'," + "`Comment` = '" + escapeSql(comment) + "' "
                                + " where `pvoucher`.`ID` ='" + pVoucherResult.getString("ID")+ "'  ";
                        database.execute(sql2);
                        logActivity(request, userContext, database, translate2(userContext, "Approved") + " " + translate2(userContext, "Payment Voucher") + " " + translate2(userContext, "with") +" ID:"+  pVoucherResult.getString("ID"));
                    }
                }
                pVoucherResult.close();
                
                logSubmission(request, database, userContext);
                // A false commit is turned into a thrown error carrying the database's last error
                // text.
                if (!database.commit()) {
                    throwError(database.getLastError());
                }
                userContext.setNotice(
                        translateLabel(userContext, "Specified") + " " + translateLabel(userContext, "Payment Voucher") + " "
                                + translateLabel(userContext, "updated") + " " + translateLabel(userContext, "to") + ": "
                                + translateLabel(userContext, statusLabel));
                
            } catch (java.sql.SQLException e) {
                logSqlError(database.getLastError(), e, userContext, getServletName());
            } catch (Exception theErr) {
                userContext.setError(theErr.getMessage());
            }
        }
        renderResponse(request, response, database, userContext, translateLabel(userContext, ""), pageOutput, mode);
    }

    // Escapes a value for use inside a single-quoted SQL literal
    protected String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page PVoucher_BatchUpdate";
    }
}
