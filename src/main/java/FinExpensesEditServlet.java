/*
 * Shows an edit form for one expense record and saves the changes the user submits. The rpMode
 * parameter picks the path. Modes 4 and 5 validate the posted fields and reload the record with
 * the same expensesQuery filter the form used. They then update the expensies row and call
 * AccountBasePage.updateJournal inside one db.begin/commit pair, and only after that log the
 * activity and notify users. Any rpMode outside 1–5 renders the form, which posts back with rpMode
 * 5. A validation failure is thrown as an Exception whose message becomes the user's error. Every
 * path ends in renderResponse with the accumulated responseText.
 */
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpensesEdit", urlPatterns = {
    "/Fin_ExpensesEdit",
    "/Fin_ExpensesEdit.jsp"
})
public class FinExpensesEditServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);

        hasModuleAccess(request, user, db, "186", true);

        String currentPage_ = getScriptName(request);
        StringBuilder responseText = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        // Modes 1, 2 and 3 add nothing, so only the page wrapper from renderResponse is produced
        // for them.
        switch (rpMode) {
            case 1:
            case 2: {

            }
            break;
            case 3: {

            }
            break;
            /*
        User wants to Save Entries
             */
            case 5:
            case 4: {

                try {
                    // The resubmission check runs before any field is read, and logSubmission is
                    // called later inside the same transaction as the update.
                    checkResubmission(request, db, user);
                    String lIDNumber = getHtmlEscapedParam(request, "ID");
                    String lDateTimeDate = getZonedDateParam(request, user, "DateTime");
                    String lDateTimeOld = getZonedDateParam(request, user, "DateTimeOld");
                    String lCategoryIDNumber = getHtmlEscapedParam(request, "CategoryID");
                    String lSubCategoryIDNumber = getHtmlEscapedParam(request, "SubCategoryID");
                    String lBeneficiaryText = getHtmlEscapedParam(request, "Beneficiary");
                    double lAmountAmount = getAbsDoubleValue(request, "Amount");
                    int lCurrencyValue = getAbsIntValue(request, "Currency");
                    if (isBlankObject(lCurrencyValue)) {
                        throw (new Exception("Transaction Currency  not provided"));
                    }
                    String lPurposeText = getHtmlEscapedParam(request, "Purpose");
                    // Users without access id 47 cannot change the date: the posted DateTime is
                    // replaced by the hidden DateTimeOld value here, and again by the stored
                    // DateTime once the record is loaded.
                    if (!user.hasAccessId(47)) {
                        lDateTimeDate = lDateTimeOld;
                    }
                    // An Amount of 0 or -5 is rejected here with "Amount not provided", before any
                    // database work.
                    if ((isBlankObject(lAmountAmount) || lAmountAmount <= 0)) {
                        throw (new Exception("Amount not provided"));
                    }
                    // The rate is looked up once and used twice: it is stored as ToGCRate, and it
                    // scales the amount passed to the journal.
                    float lToGCRateValue = user.getCurrencyRateById(lCurrencyValue);
                    if ((isBlank(lIDNumber) || isBlank(lPurposeText))) {
                        throw (new Exception("Either ID or Purpose  not provided"));
                    }
                    // A category without a subcategory is rejected. With no category at all, both
                    // ids become "0": CategoryID "" and SubCategoryID "3" are stored as 0 and 0.
                    if (isBlank(lSubCategoryIDNumber) && isNotBlank(lCategoryIDNumber)) {
                        throw (new Exception("Category Selected but the corresponding subcategry not selected"));
                    }
                    if (isBlank(lCategoryIDNumber)) {
                        lCategoryIDNumber = "0";
                        lSubCategoryIDNumber = "0";
                    }
                    // These ids are concatenated unquoted into the UPDATE, so each one is
                    // normalised to a plain integer. A non-numeric value makes Long.parseLong
                    // throw, and the generic catch below shows that as the user's error.
                    lIDNumber = integerText(lIDNumber);
                    lCategoryIDNumber = integerText(lCategoryIDNumber);
                    lSubCategoryIDNumber = integerText(lSubCategoryIDNumber);
                    // A date later than the current UTC date string is refused with a translated
                    // message.
                    if (DateRangeBuilder.isBefore(getUtcDateString(), lDateTimeDate)) {
                        throw (new Exception(translateLabel(user, "Specified date is in the future")));
                    }

                    // The filter is the same one the form branch uses (ID, current user id,
                    // Editable=1), so the save only reaches a record the edit screen could show.
                    Map<String, String> clientParams = new java.util.HashMap<String, String>();
                    clientParams.put("ID", (lIDNumber));
                    clientParams.put("UserID", user.getUserId() + "");
                    clientParams.put("Editable", "1");

                    QueryResult existingExpRec = db.executeQuery("SELECT " + SqlQueries.expensesQuery(user.getSettingTextOrZero("ExpenseEditLimit"), clientParams));
                    existingExpRec.next();
                    int editLimit = (user.getExpenseAutoApproved() == 1) ? 1 : 0;
                    // The record counts as missing when ID is null. Unless the user's expense
                    // auto-approval flag is 1, an already approved record (Approved not 0) is
                    // refused as well.
                    if (isNullObject(existingExpRec.getString("ID")) || (((editLimit == 0 && existingExpRec.getInt("Approved") != 0)))) {
                        existingExpRec.close();
                        throwException(("Expense Item Not Found or no longer editable or can only be edited by the " + user.getUserLabel() + "that registered it"));
                    }
                    // The transaction opens only after every check has passed, so the update, the
                    // journal entry and the submission log commit together. A false commit throws
                    // the database's last error.
                    db.begin();
                    existingExpRec.getInt("LocationID");
                    if (!user.hasAccessId(47)) {
                        lDateTimeDate = existingExpRec.getString("DateTime");
                    }
                    // FundFrom comes from the stored record, not the request, so an edit cannot
                    // move the expense to another fund.
                    int lFundFromNumber = existingExpRec.getInt("FundFrom");
                    db.executeUpdate(("update `expensies`  "
                            + "set`Currency`='" + lCurrencyValue + "'," + "`ToGCRate`='" + lToGCRateValue + "',"
                            + "`Beneficiary`='" + lBeneficiaryText + "'," + "`FundFrom`='" + lFundFromNumber + "',"
                            + "`DateTime`='" + lDateTimeDate + "'," + "`Amount`='" + lAmountAmount + "' ," + "`Purpose`='" + lPurposeText + "' ,"
                            + "`CategoryID`=" + lCategoryIDNumber + "," + "`SubCategoryID`=" + lSubCategoryIDNumber + "" + " where `ID`=" + lIDNumber + ""));
                    // The journal gets the amount converted by the rate: Amount 100 at a rate of
                    // 1.5 posts 150.0. The second argument is 1 when FundFrom is 0, and 2
                    // otherwise.
                    AccountBasePage.updateJournal(db, user, parseIntSafe(lIDNumber), lFundFromNumber == 0 ? 1 : 2, (lAmountAmount * lToGCRateValue), lDateTimeDate);
                    logSubmission(request, db, user);
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }

                    // Activity logging and notification run only after a successful commit,
                    // because a failed commit throws before reaching them.
                    logActivity(request, user, db, translate2(user, "Edited") + " " + translate2(user, "Expense") + " " + translate2(user, "with") + " ID:" + lIDNumber);

                    notifyUsers(user, db, 8, translate2(user, "Edited") + " " + translate2(user, "Expense") + " " + translate2(user, "with") + " ID:" + lIDNumber + " " + translate2(user, "Amount") + ": " + user.getCurrencyEntityById(lCurrencyValue) + lAmountAmount, "", lPurposeText);

                    user.setNotice(("Expense with ID: " + lIDNumber + "  Updated"));
                    existingExpRec.close();
                } catch (java.sql.SQLException ex) {
                    // SQL errors go to logSqlError; every other exception, including the
                    // validation messages above, is shown to the user.
                    logSqlError(db.getLastError(), ex, user, getServletName());
                } catch (Exception e) {
                    user.setError(e.getMessage());
                }
                // The reply is appended on both success and failure, carrying whichever notice or
                // error was set.
                appendReply(responseText, user, null);

            }
            break;

            /*
        User wants the Edit Screen
             */
            default: {

                // The ID is read sanitised but is not parsed as an integer in this branch.
                String lIDNumber = getSanitizedParam(request, "ID");

                Map<String, String> clientParams = new java.util.HashMap<String, String>();
                clientParams.put("ID", (lIDNumber));
                clientParams.put("UserID", user.getUserId() + "");
                clientParams.put("Editable", "1");

                QueryResult existingExpRec = db.executeQuery("SELECT " + SqlQueries.expensesQuery(user.getSettingTextOrZero("ExpenseEditLimit"), clientParams));
                existingExpRec.next();
                int editLimit = (user.getExpenseAutoApproved() == 1) ? 1 : 0;
                // This check mirrors the save branch, so the form and the save agree on which
                // records are editable.
                if (isNullObject(existingExpRec.getString("ID")) || (((editLimit == 0 && existingExpRec.getInt("Approved") != 0)))) {
                    user.setError(("Expense Item Not Found or no longer editable or can only be edited by the " + user.getUserLabel() + "that registered it"));
                    appendMessages(responseText, user);
                    existingExpRec.close();
                    finishResponse(response, responseText);
                }
                // The form posts rpMode 5, which the save branch handles together with 4.
                writeDataEntryForm(responseText, user, currentPage_, new String[]{"rpMode", "5"});
                renderReadonlyInput(responseText, user, "ID", existingExpRec.getString("ID"), "ID");
                // Only users with access id 47 get a date picker. Every user gets the hidden
                // DateTimeOld field, which holds the stored date converted into the user's zone
                // and is what the save uses when the date cannot be changed.
                if (user.hasAccessId(47)) {
                    renderDateDropdown(responseText, user, "DateTime", convertDateFromZone(user.timeZoneOffset, existingExpRec.getString("DateTime"), existingExpRec.getString("DateTimeRegistered_")), formatTimeWithPattern(user.timeZoneOffset, existingExpRec.getString("DateTimeRegistered_")), translateLabel(user, "Date of Expenditure"), true);
                }
                appendString(responseText, "<input type=\"hidden\" name=\"DateTimeOld\" value=\"" + convertDateFromZone(user.timeZoneOffset, existingExpRec.getString("DateTime"), existingExpRec.getString("DateTimeRegistered_")) + "\" />");
                writeFundPicker(responseText, user, db, currentPage_, translateLabel(user, "Fund"), existingExpRec.getString("CategoryID"), existingExpRec.getString("SubCategoryID"));
                appendCurrencyPicker(responseText, user, currentPage_, existingExpRec.getInt("Currency"));
                appendToGcRate(responseText, user, currentPage_, existingExpRec.getString("ToGCRate"));
                writeDatalistFormGroup(responseText, user, "Amount", (existingExpRec.getDouble("Amount") + ""), user.getCurrencyEntityById(existingExpRec.getInt("Currency")), translateLabel(user, "Amount"), true, currentPage_, new String[]{"id", (currentPage_ + "Amount")});
                renderTextInput(responseText, user, "Beneficiary", existingExpRec.getString("Beneficiary"), translateLabel(user, "Beneficiary"));
                renderTextArea(responseText, user, "Purpose", existingExpRec.getString("Purpose"), translateLabel(user, "Purpose"), null, true, new String[]{"maxlength", "500", "rows", "3"});
                writeDefaultFormControls(responseText, user, currentPage_);
                existingExpRec.close();
            }
            break;

        }

        renderResponse(request, response, db, user, (translateLabel(user, "Edit Selected Expenditure")), responseText, rpMode);
    }

    // Trims and reparses as a long, so " 007 " becomes "7"; null input fails in trim with a
    // NullPointerException.
    private static String integerText(String value) {
        return String.valueOf(Long.parseLong(value.trim()));
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_ExpensesEdit";
    }

}
