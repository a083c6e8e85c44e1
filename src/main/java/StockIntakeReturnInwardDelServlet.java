/*
 * Deletes one return-inward stock intake and undoes its effect on the linked stock record, or
 * shows that record with a form to confirm the deletion. For rpMode values other than 1 to 5, the
 * default branch loads the record through the same filtered query the deletion uses and renders a
 * form that posts back with rpMode 4 and revert=1. With revert set, the record is checked again
 * and a transaction is opened. The intake row is then deleted, the stock's units and latest-intake
 * pointers are rewound, an emptied batch header is removed, and linked journal entries are
 * reversed before commit. Every path ends in renderResponse with the same title and whatever HTML
 * was built.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockIntakeReturnInwardDel", urlPatterns = {"/StockIntakeReturnInwardDel",  "/StockIntakeReturnInwardDel.jsp"})


public class StockIntakeReturnInwardDelServlet extends BankedCashServlet {

    // Dispatches on rpMode: 1 to 3 build nothing, 4 and 5 perform the deletion only when a revert
    // parameter is present, and any other value shows the confirmation view.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        String formatId = "136";
        // Access is checked against module code 136 before any request parameter is read.
        hasModuleAccess(request, userContext, db, formatId, true);

        String scriptName = getScriptName(request);


        String title = "";
        StringBuilder html = new StringBuilder();

        int rpMode = getIntParam(request, "rpMode");


        switch (rpMode) {
            case 1:
            case 2:
            // Modes 1 to 3 leave html empty, so only the title is rendered.
            case 3: {
                break;
            }
            case 4:
            case 5: {
                try {


                    // A deletion runs only when the hidden revert field is present; a mode 4 or 5
                    // request without it reaches the break with nothing changed.
                    if (isNotNullString(getParamString(request, "revert"))) {
                        // The resubmission check runs before any record is read or changed;
                        // logSubmission further down is called only after every update has
                        // succeeded.
                        checkResubmission(request, db, userContext);
                        String vReqID = getSanitizedParam(request, "ID");
                        if (isBlank(vReqID)) {
                            throwException(" Record Not Found");
                        }
                        Map<String, String> valueList = new HashMap<>();

                        valueList.put("ID", vReqID);
                        // Users without access to module 135 or 138, other than user ID 1, are
                        // limited to their own location, so a record from another location is
                        // reported as not found.
                        if (!userContext.hasAnyAccess("135,138") && userContext.getUserId() != 1) {
                            valueList.put("LocationID", userContext.getLocationId() + "");
                        }
                        // Editable=1 and the StockIntakeEditLimit setting are passed to the query
                        // builder; the confirmation view builds the identical filter, so the
                        // record it showed is the one looked up here.
                        valueList.put("Editable","1");
                        String query = "SELECT " + SqlQueries.returnedStockIntakeQuery(userContext.getSettingTextOrZero("StockIntakeEditLimit"), valueList);
                        QueryResult rs = db.query(query);
                        // Any failure in this block, including an empty result or the blank-ID
                        // check's own exception, is replaced by one message that names the
                        // requested ID.
                        try {
                            rs.next();
                            if (isBlank(rs.getString("ID"))) {
                                throwException("");
                            }
                        } catch (Exception e) {
                            throwException("Return Inward record:" + vReqID + " not found or its no longer editable");
                        }

                        String description = rs.getString("Product");
                        // The transaction starts only after the record is confirmed, so the
                        // validation reads above run outside it.
                        db.begin();

                        String batchRegNo = rs.getString("BatchRefNo");
                        int batchID = rs.getInt("BatchID");


                        query = "select * from `stocks` where `ID`=" + rs.getInt("StockID");
                        QueryResult vstocks = db.query(query);
                        vstocks.next();


                        if (isBlank(vstocks.getString("ID"))) {
                            throwException("The Associated Stock Record Not Found");
                        }
                        int vStockID = vstocks.getInt("ID");


                        int vLast = 0;

                        // vLast is set when this return inward is the one the stock row stores as
                        // LastSID, which decides below whether the stock's pointers must be
                        // rewound.
                        if (equalsIgnoreCaseNullable(vReqID, vstocks.getString("LastSID"))) {
                            vLast = 1;
                        }

                        double vLastBalance = vstocks.getDouble("UnitsInStock");
                        double stockQtyPosition = 0;
                        double units = rs.getDouble("Qty");
                        // The returned quantity must still be in stock: returning 10 units to a
                        // stock holding 6 gives 10 - 6 = 4 > 0 and is refused, while a stock of 15
                        // leaves a balance of 5 and a change of -10.
                        if (units - vLastBalance > 0) {
                            throwException("Some part of the product in that stock/"
                                    + userContext.getWareHouseLabel()
                                    + " has been sold and thus return inwards can not be deleted");
                        } else {
                            vLastBalance = vLastBalance - units;
                            stockQtyPosition = -units;
                        }



                        /* delete the returnInward row */
                        query = "delete from `stockintakes`   WHERE `ID` =" + parseIntSafe(vReqID) + " ";
                        db.executeUpdate(query);



                        /* look back to see if there is another return inward for this stock */
                        query = "select `stockintakes`.*,`stockintakes_b`.* from `stockintakes`,"
                                + "`stockintakes_b` where `StockID`=" + vStockID + " and "
                                + " `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` order by `ID` desc limit 1 ";
                        // This runs after the delete, so it finds the newest remaining intake for
                        // this stock rather than the removed one; the inner join returns only
                        // intakes whose batch header row exists.
                        QueryResult vFldTabDtls = db.query(query);
                        String vLastSID = "";
                        // When no row remains, the thrown or reading exception is swallowed and
                        // vLastSID stays empty, which selects the branch that clears the stock's
                        // pointers.
                        try {
                            vFldTabDtls.next();
                            if (isBlank(vFldTabDtls.getString("ID"))) {
                                throwException("No Previous Return Inward Found");
                            }
                            vLastSID = vFldTabDtls.getString("ID");

                        } catch (Exception e) {
                            // no earlier return inward: vLastSID stays empty
                        }

                        double prevStocksQty = 0;
                        if (isNotBlank(vLastSID)) {
                            prevStocksQty = vFldTabDtls.getDouble("Qty");
                        }


                        String vOldRef = "UPDATE `stocks` SET ";
                        String vNewQl = "";

                        // Not the latest intake: only the units are adjusted, and DateOfChange is
                        // taken from the newest remaining intake's registration date.
                        if (vLast == 0) {

                            vNewQl = vOldRef
                                    + "`UnitsInStock` =`UnitsInStock`+("
                                    + stockQtyPosition + "),"
                                    + "`DateOfChange`=date('"
                                    + vFldTabDtls.getString("DateRegistered") + "'),";

                        } else {

                            // It was the latest intake and none remains, so LastSID and
                            // LastStockDate are both cleared.
                            if (isBlank(vLastSID)) {
                                vNewQl = vOldRef
                                        + "`UnitsInStock` =`UnitsInStock`+("
                                        + stockQtyPosition + "),"
                                        + "`LastSID` = NULL,"
                                        + "`LastStockDate` = NULL";
                            } else {


                                // It was the latest intake and an earlier one remains, so LastSID
                                // now points to that intake; LastStockDate is not touched in this
                                // form.
                                vNewQl = vOldRef
                                        + "`UnitsInStock` =`UnitsInStock`+("
                                        + stockQtyPosition + "),"
                                        + "`LastSID` = '"
                                        + vFldTabDtls.getString("ID") + "',";

                            }

                        }

                        /* clean up string end */
                        vNewQl = removeTrailingChar(vNewQl, ',');

                        // The first and third SET lists end in a comma, which removeTrailingChar
                        // strips before this WHERE clause is appended so that only the linked
                        // stock row is updated.
                        String vSfx = " WHERE `ID` =" + vStockID + " ";
                        query = vNewQl + vSfx;
                        db.executeUpdate(query);


                        // The count is taken after the delete, so zero means the removed intake
                        // was the last one in its batch and the batch header can go.
                        query = "select count(*) as `data`   from `stockintakes` where `BatchID`=" + batchID + "";
                        QueryResult vCnt = db.query(query);
                        vCnt.next();
                        int vRw = vCnt.getInt("data");

                        /*
                        delete record from stockintakes_b if the
                        batch has no more records
                        */

                        if (vRw == 0) {
                            query = "delete  from `stockintakes_b` where `ID_`=" + batchID + "";
                            db.executeUpdate(query);
                        }

                        /* delete all associated ledger records */
                        AccountBasePage.reverseJournal(db, userContext,0, parseIntSafe(vReqID), 20);

                        /* delete all associated ledger records */
                        AccountBasePage.reverseJournal(db, userContext,0, parseIntSafe(vReqID), 21);


                        // The submission is logged inside the transaction just before commit; a
                        // commit that returns false becomes an error carrying the database's last
                        // error message.
                        logSubmission(request, db, userContext);
                        //if we are here then everything is ok
                        if (!db.commit()) {
                            throwError(db.getLastError());
                        }

                        // The activity log and the notification are written only after a
                        // successful commit and use the same translated text. It is built from the
                        // ID, product description, stock ID and batch reference read before the
                        // delete.
                        logActivity(request, userContext, db,
                                 translate2(userContext, "Deleted") + " " + translate2(userContext, "Return") + " " + translate2(userContext, "Inward")
                                   + " " +translate2(userContext, "with") + " ID:" + vReqID + " " + translate2(userContext, userContext.getProductLabel()) + ":" + description +
                                        " " +translate2(userContext, "of") + " " +translate2(userContext, "Stock") + " " + translate2(userContext, "Record") + ": " + vStockID + " " + translate2(userContext,"in") + " " + translate2(userContext,"Batch/Ref")
                                        + ":" + batchRegNo + ""
                        );

                        notifyUsers(userContext, db, 12,translate2(userContext, "Deleted") + " " + translate2(userContext, "Return") + " " + translate2(userContext, "Inward")
                                + " " +translate2(userContext, "with") + " ID:" + vReqID + " " + translate2(userContext, userContext.getProductLabel()) + ":" + description +
                                " " +translate2(userContext, "of") + " " +translate2(userContext, "Stock") + " " + translate2(userContext, "Record") + ": " + vStockID + " " + translate2(userContext,"in") + " " + translate2(userContext,"Batch/Ref")
                                + ":" + batchRegNo + "");

                        userContext.setNotice("Return Inward with ID: '" + vReqID  + "'  Deleted");

                        vCnt.close();

                    }
                } catch (SQLException se) {
                    // SQL failures are logged with the database's last error; any other exception,
                    // including the not-found and sold-stock messages thrown above, becomes the
                    // user's error message.
                    logSqlError(db.getLastError(), se, userContext, getServletName());
                } catch (Exception ne) {
                    logExceptionIfDebug(ne, userContext);
                    userContext.setError(ne.getMessage());
                }
                break;
            }


            // Reached for any rpMode other than 1 to 5.
            default: {
                // show the return inward record with a form to confirm its deletion

                String ref = getSanitizedParam(request, "ID");
                // An empty ID stops the page before any query runs.
                if (isBlank(ref)) {
                    throwException(" Record Not Found");
                }
                // The location restriction, Editable flag and edit-limit setting are the same as
                // in the delete branch, so a record shown here passes the same lookup when
                // confirmed.
                Map<String, String> valueList = new HashMap<>();
                valueList.put("ID", ref);
                if (!userContext.hasAnyAccess("135,138") && userContext.getUserId() != 1) {
                    valueList.put("LocationID", userContext.getLocationId() + "");
                }
                valueList.put("Editable","1");
                String query = "SELECT " + SqlQueries.returnedStockIntakeQuery(userContext.getSettingTextOrZero("StockIntakeEditLimit"), valueList);
                QueryResult rs = db.query(query);
                rs.next();
                if (isBlank(rs.getString("ID"))) {
                    throwException("The Specified Record Not Found or its no longer editable");
                }
                // Values go into the table as read from the query; only the quantity is formatted,
                // to two decimals.
                appendString(html, new StringBuilder("<table class=\"table table-condensed table-striped\">" +
                        "<tbody><tr><td>").append(translateLabel(userContext, "Record ID")).append(": </td>" +
                        "<td>").append(rs.getString("ID")).append("</td></tr>")
                        .append("<tr><td>").append(translateLabel(userContext, "Stock ID")).append(": </td>" +
                                "<td>").append(rs.getString("StockID")).append("</td></tr>")
                        .append("<tr><td>").append(userContext.getProductLabel()).append(":</td>" +
                                "<td>").append(rs.getString("Product")).append("</td></tr>")
                        .append("<tr><td>").append(translateLabel(userContext, "Batch/Ref-No")).append(": </td>" +
                                "<td>").append(rs.getString("BatchRefNo")).append("</td></tr>")
                        .append("<tr><td>").append(translateLabel(userContext, "Date Returned")).append(": </td>" +
                                "<td>").append(rs.getString("DatePurchased")).append("</td></tr>")
                        .append("<tr><td>").append(userContext.getWareHouseLabel()).append(":</td>" +
                                "<td>").append(rs.getString("WareHouse")).append("</td></tr>")
                        .append("<tr><td>").append(userContext.getCustomerLabel()).append(":</td>" +
                                "<td>").append(rs.getString("CustomerNameMerged")).append("</td></tr>")
                        .append("<tr><td>").append(userContext.getOfficeLocationLabel()).append(":</td>" +
                                "<td>").append(rs.getString("OfficeLocation")).append("</td></tr>")
                        .append("<tr><td>").append(translateLabel(userContext, "Quantity")).append(": </td>" +
                                "<td>").append(formatNumber(rs.getDouble("Qty"),2)).append("</td></tr>")
                        .append("<tr><td>").append(translateLabel(userContext, "Remarks")).append(": </td>" +
                                "<td>").append(rs.getString("ANotes")).append("</td></tr>").append("</tbody>")
                        .append("</table>").toString());


                // The warning uses the customer and fund-note labels from the user context;
                // deleting the return leaves the payment voucher or refund recorded with it
                // unchanged.
                appendString(html, "<div class=\"callout callout-info\">" + "Note that the Payment-Voucher/Refund registered when this stock " +
                        " was returned will not be updated. To balance the "+userContext.getCustomerLabel()+"'s account, you may have to write a DEBIT " +
                        " "+userContext.getFundNoteLabel() +" for the "+userContext.getCustomerLabel()+"" + "</div>");


                // The form carries rpMode 4 and posts the record ID with revert=1, the pair the
                // deletion branch needs; writeHiddenTokens adds the page's hidden tokens between
                // them.
                appendString(html, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                writeHiddenTokens(html, scriptName, userContext);
                appendString(html, new StringBuilder("<input  type=\"hidden\" name=\"ID\" value=\"").append(rs.getString("ID"))
                        .append("\"/>")
                        .append("     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>")
                        .append("<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />")
                        .append("</form>").toString());
            }

        }


        // The title and rendering run for every mode, after any notice or error has been set on
        // the user context.
        title = translateLabel(userContext, "Cancel  Returned-Stock Record");
        renderResponse(request, response, db, userContext, title, html, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalWrite";
    }
}
