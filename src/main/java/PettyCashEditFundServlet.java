/*
 * Lets a user edit one of their petty-cash items. The item is loaded by ID together with an
 * Editable flag computed from the ExpenseEditLimit setting. The default mode renders an edit form;
 * modes 4 and 5 validate the posted values and, in one transaction, update the item, the user's
 * pettycash balance and every later item in the LTID chain. Items are linked through LTID: the
 * pettycash row holds the newest item ID, and each item's LTID leads back toward older items.
 * Expenditure edits also refresh a journal entry, and the page title is chosen by item type.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PettyCashEditFund", urlPatterns = {"/Fin_PettyCashEditFund", "/Fin_PettyCashEditFund.jsp"})
public class PettyCashEditFundServlet extends BaseServlet {
	/**
	 * Shows the edit form for a petty-cash expenditure, or saves the changes
	 * and updates the balances of its transaction chain.
	 *
	 * @param request servlet request
	 * @param response servlet response
	 * @param db database connection
	 * @param userContext current user's context
	 */
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
		renderPage(request, response, userContext, db);

		hasAnyModuleAccess(request, userContext, db, "500,502", true);
		String caller = getScriptName(request);
		final StringBuilder formBuff = new StringBuilder();

		int rpMode = getIntParam(request, "rpMode");

		int id = getAbsIntValue(request, "ID");

		// Editable is 1 while the item's DateTime plus ExpenseEditLimit days is at or after the
		// current UTC time. For example, with a limit of 7, an item made 3 days ago gives 1 and
		// one made 10 days ago gives 0.
		final QueryResult pceQr = db.executeQuery(" select *, DATE_ADD(`DateTime`,INTERVAL " + userContext.getSettingTextOrZero("ExpenseEditLimit") + " DAY)>=UTC_TIMESTAMP() as `Editable`"
				+ " from `pettycashitem` where  `ID`= '" + id + "'  ");

		if (!pceQr.next() || (pceQr.getInt("Editable") == 0)) {
			userContext.setError("Record not found or no longer editable");
			finishResponse(response, formBuff);
		}

		int type = pceQr.getInt("Type");

		// Type 1 is an added fund, which this page rejects. The remaining code mainly handles type
		// 2 expenditures.
		if (type == 1) {
			throwError("This petty-cash Added fund cannot be edited");
		} else if (pceQr.getInt("UserID") != userContext.getUserId()) {
			finishResponse(response, formBuff);
		}

		int userId = pceQr.getInt("UserID");
		pceQr.getInt("LTID");

		// Modes 1 to 3 only render the page and modes 4 and 5 save. Any other mode builds the
		// form, which posts back with rpMode 5.
		switch (rpMode) {

			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5:

				try {
					checkResubmission(request, db, userContext);

					double amount = getAbsDoubleParam(request, "Amount");
					String purpose = getHtmlEscapedParam(request, "Purpose");
					String categoryId = getHtmlEscapedParam(request, "CategoryID");
					String subCategoryId = getHtmlEscapedParam(request, "SubCategoryID");
					String date = getZonedDateParam(request, userContext, "Date");

					// A zero amount is rejected.
					if (isBlankObject(amount) || amount <= 0) {
						throw new Exception(" Amount  " + " not provided");
					}

					// A category without a subcategory is an error. With no category, both IDs are
					// stored as "0".
					if (isBlank(subCategoryId) && isNotBlank(categoryId)) {
						throw new Exception("Category Selected but the corresponding subcategry not selected");
					} else if (isBlank(categoryId)) {
						subCategoryId = "0";
						categoryId = "0";
					}

					// The item update, balance updates, chain walk and journal update commit
					// together at the commit check below.
					db.begin();

					QueryResult pcQr = db.executeQuery("select `CurrentBal`,`LTID` from  `pettycash` where `UserID`=" + userId + "");
					pcQr.next();
					double currentBal = pcQr.getDouble("CurrentBal");
					int pceHighestId = pcQr.getInt("LTID");

					// The delta is the change in the converted amount. For example, an old amount
					// of 40 and a new one of 50 at rate 1.5 give 75 - 60 = 15, so a type 2 edit
					// lowers the balances by 15.
					double deltaAmount = (amount * pceQr.getFloat("ToGCRate")) - (pceQr.getDouble("Amount") * pceQr.getFloat("ToGCRate"));

					// An expenditure increase must be covered by the current balance. A balance of
					// 10 with a delta of 15 is refused.
					if (type == 2 && currentBal < deltaAmount) {
						throw new Exception(" You do not have sufficient funds in your account for this expenditure");
					} else if (type == 1 && (currentBal + deltaAmount) < 0) {
						throw new Exception("Some of the funds has already been used as expense");
					}

					// Shifts the edited item's own running balance by the same delta as the
					// account balance.
					db.executeUpdate("update  `pettycashitem` "
							+ " set "
							+ " `Amount`='" + amount + "'" + " ,`Purpose` ='" + purpose + "'"
							+ "  ,`Date`='" + date + "'" + " ,`CategoryID`='" + categoryId + "'" + " ,`SubCategoryID` ='" + subCategoryId + "'"
							+ ((type == 1) ? " ,`CurrentBal`=`CurrentBal`+(" + deltaAmount + ") " : " ,`CurrentBal`=`CurrentBal`-(" + deltaAmount + ") ")
							+ " where `ID`=" + id);

					// A zero delta leaves the account balance and the chain untouched.
					if (deltaAmount != 0) {
						db.executeUpdate("update `pettycash` set "
								+ ((type == 1) ? " `CurrentBal`=`CurrentBal`+(" + deltaAmount + ") " : " `CurrentBal`=`CurrentBal`-(" + deltaAmount + ") ")
								+ "where `UserID`=" + userId + "");
					}

					// walk the chain of later entries and shift their balances by the delta
					if (deltaAmount != 0 && pceHighestId != id) {
						// Starting from the newest item, each pass reads that item's LTID, shifts
						// its balance, then moves to that LTID. It stops after the item whose LTID
						// is the edited ID. For example, with chain 9 → 7 → 5 and ID 5 edited,
						// items 9 and 7 are shifted.
						for (int newHid = pceHighestId; ;) {
							QueryResult rpceQr = db.executeQuery("select  `LTID` from `pettycashitem` where `ID`=" + newHid + " and `UserID`=" + userId);
							if (db.rowCount(rpceQr) <= 0) {
								throwError("Transaction Record(s) in chain not found");
							}
							rpceQr.next();
							int tempHid = rpceQr.getInt("LTID");
							// The LTID is read before the result is closed, and only then is the
							// update run.
							closeQuery(rpceQr);

							String updCurrentBalSql;
							if (type == 1) {
								updCurrentBalSql = "update `pettycashitem` set `CurrentBal`=`CurrentBal`+(" + deltaAmount + ") where `ID`=" + newHid + " and `UserID`=" + userId;
							} else {
								updCurrentBalSql = "update `pettycashitem` set `CurrentBal`=`CurrentBal`-(" + deltaAmount + ") where `ID`=" + newHid + " and `UserID`=" + userId;
							}
							db.executeUpdate(updCurrentBalSql);

							if (id == tempHid) {
								break;
							}
							newHid = tempHid;
						}

					}

					if (type == 2) {
						// The journal is rewritten with the new amount in converted currency and
						// the posted date.
						AccountBasePage.updateJournal(db, userContext, id, 34, (amount * pceQr.getFloat("ToGCRate")), date);
					}

					logSubmission(request, db, userContext);
					if (!db.commit()) {
						throwError(db.getLastError());
					}
					logActivity(request, userContext, db, translate2(userContext, "updated") + " " + translate2(userContext, "Petty Cash") + " " + translate2(userContext, "entry")
							+ " " + translate2(userContext, "with") + " " + "ID: " + id);
					userContext.setNotice("Petty Cash  Entry with ID: " + id + " Updated");

				} catch (SQLException e) {
					logSqlError(db.getLastQuery(), e, userContext, getServletName());
				} catch (Exception e) {
					userContext.setError(e.getMessage());
				}

				// The notice or error set above is added to the output in place of the form.
				appendReply(formBuff, userContext, null);
				break;

			default:

				writeDataEntryForm(formBuff, userContext, caller, "rpMode", "5");

				renderReadonlyInput(formBuff, userContext, "ID", id + "", "ID");

				// The stored date and time are shown converted to the user's time zone offset.
				renderDateDropdown(formBuff, userContext, "Date", convertDateFromZone(userContext.timeZoneOffset, pceQr.getString("Date"), pceQr.getString("DateTime_")),
						formatTimeWithPattern(userContext.timeZoneOffset, pceQr.getString("DateTime_")), translateLabel(userContext, "Date"), true);

				renderReadonlyInput(formBuff, userContext, "", pceQr.getInt("UserID") + "", userContext.getUserLabel() + "-ID");

				writeDatalistFormGroup(formBuff, userContext, "Amount", pceQr.getDouble("Amount") + "", userContext.getCurrencyEntityById(pceQr.getInt("Currency")),
						translateLabel(userContext, "Amount"), true, caller, new String[]{"id", caller + "Amount"});

				writeFundPicker(formBuff, userContext, db, caller, translateLabel(userContext, "Fund"), pceQr.getString("CategoryID"), pceQr.getString("SubCategoryID"));

				renderTextArea(formBuff, userContext, "Purpose", pceQr.getString("Purpose"), translateLabel(userContext, "Purpose"), null, true, new String[]{"maxlength", "100", "rows", "3"});

				writeDefaultFormControls(formBuff, userContext, caller);

				break;

		}

		// The title depends on the item type read from the row.
		renderResponse(request, response, db, userContext, translateLabel(userContext, (type == 1)
				? "Edit Petty-Cash Added Fund" : "Edit Petty-Cash Expenditure"), formBuff, rpMode);

	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Fin_PettyCashEditFund";
	}

}
