/*
 * Cancels one petty-cash item, either an added fund (type 1) or an expenditure, after checking
 * module access, the item's age and the caller's rights. A GET-style request draws a confirmation
 * form. Posting that form with rpMode 4 or 5 reverts the item inside one transaction. The revert
 * deletes the row, shifts the user's balance in pettycash, walks the LTID chain of later items to
 * shift their stored balances and relink the chain, and then reverses the item's journals. The
 * page is always finished through renderResponse, with a title chosen by type.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PettyCashDelFund", urlPatterns = {"/Fin_PettyCashDelFund","/Fin_PettyCashDelFund.jsp"})
public class PettyCashDelFundServlet extends BaseServlet {
	/**
	 * Shows the cancel form for a petty-cash entry, or reverts the entry and
	 * the balances of its transaction chain.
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

		final String scriptName = getScriptName(request);

		StringBuilder formBuff = new StringBuilder();
		int rpMode = getIntParam(request, "rpMode");

		final int id = getAbsIntValue(request, "ID");

		// Editable is 1 while DateTime plus ExpenseEditLimit days is still at or after the current
		// UTC time; with a limit of 7, an item dated 5 days ago gives 1 and one dated 9 days ago
		// gives 0.
		QueryResult pceQr = db.executeQuery(" select *, DATE_ADD(`DateTime`,INTERVAL " + userContext.getSettingTextOrZero("ExpenseEditLimit") + " DAY)>=UTC_TIMESTAMP() as `Editable`"
				+ " from `pettycashitem` where  `ID`= '" + id + "'  ");

		if (!pceQr.next() || (pceQr.getInt("Editable") == 0)) {
			throwError("Record not found or no longer editable");
		}

		int type = pceQr.getInt("Type");

		// Funds need access id 500. Other types may be cancelled by the user who owns them or by a
		// holder of 500.
		if (type == 1 && !userContext.hasAccessId(500)) {
			throwError("This petty-cash Added fund cannot be deleted by you");
		} else if (pceQr.getInt("UserID") != userContext.getUserId() && !userContext.hasAccessId(500)) {
			throwError("This petty-cash expenditure cannot be deleted by you");
		}

		int userId = pceQr.getInt("UserID");
		int ltId = pceQr.getInt("LTID");

		// Modes 1 to 3 build nothing, 4 and 5 process a submitted cancel, and every other value
		// draws the form.
		switch (rpMode) {

			case 1:
			case 2:
			case 3:
				break;

			case 4:
			case 5:
				// Without the revertinvoice flag, modes 4 and 5 only render an empty page.
				if (isNotNullString(getParamString(request, "revertinvoice"))) {
					try {
						checkResubmission(request, db, userContext);

						db.begin();

						// The user's pettycash row holds the running balance and LTID, the id of
						// the newest item, which heads the chain.
						QueryResult pcQr = db.executeQuery("select `CurrentBal`,`LTID` from  `pettycash` where `UserID`=" + userId + "");
						pcQr.next();
						double currentBal = pcQr.getDouble("CurrentBal");
						int pceHighestId = pcQr.getInt("LTID");

						// Amount is multiplied by ToGCRate; for example, 100 at a rate of 1.5
						// gives 150.
						double deductAmount = pceQr.getDouble("Amount") * pceQr.getFloat("ToGCRate");

						// Reverting a fund subtracts it from the balance, so it is refused when
						// the balance no longer covers it, for example a balance of 120 against
						// 150.
						if (type == 1 && currentBal < deductAmount) {
							throw new Exception("Some of the funds has already been used as expense");
						}

						//delete this 
						db.executeUpdate("delete from `pettycashitem` where `ID`=" + id);

						//now update the `CurrentBal` in `pettycash` by reverting this entry's delta
						db.executeUpdate("update `pettycash` set "
								+ ((type == 1) ? " `CurrentBal`=`CurrentBal`-(" + deductAmount + ") " : " `CurrentBal`=`CurrentBal`+(" + deductAmount + ") ")
								+ ((pceHighestId == id) ? ",`LTID`='" + ltId + "'" : "")
								+ "where `UserID`=" + userId + "");
						//next traverse whole chain updating their `CurrentBal` entries accordingly
						if (pceHighestId != id) {
							// Each item's LTID names the item before it, so following LTID from
							// the newest item reaches the deleted one. Every item passed was
							// recorded later, and its stored CurrentBal included the deleted
							// amount. When the deleted item is itself the head, the header's LTID
							// was already reset above and no walk happens.
							for (int newHid = pceHighestId; ;) {
								QueryResult rpceQr = db.executeQuery("select  `LTID` from `pettycashitem` where `ID`=" + newHid + " and `UserID`=" + userId);
								// A missing link aborts with an error instead of following a row
								// that does not exist.
								if (db.rowCount(rpceQr) <= 0) {
									throwError("Transaction Record(s) in chain not found");
								}
								rpceQr.next();
								int tempHid = rpceQr.getInt("LTID");
								closeQuery(rpceQr);

								String updCurrentBalSql;
								if (type == 1) {
									updCurrentBalSql = "update `pettycashitem` set `CurrentBal`=`CurrentBal`-(" + deductAmount + ") where `ID`=" + newHid + " and `UserID`=" + userId;
								} else {
									updCurrentBalSql = "update `pettycashitem` set `CurrentBal`=`CurrentBal`+(" + deductAmount + ") where `ID`=" + newHid + " and `UserID`=" + userId;
								}
								db.executeUpdate(updCurrentBalSql);

								// The item that pointed at the deleted one takes over the deleted
								// one's LTID, which closes the gap, and the walk ends.
								if (id == tempHid) {
									db.executeUpdate("update `pettycashitem` set `LTID`='" + ltId + "'  where `ID`=" + newHid + " and `UserID`=" + userId);
									break;
								}
								newHid = tempHid;
							}
						}

						// reverse the journal entries posted for this entry
						if (type == 1) {
							// Funds reverse journals of kinds 32 and 33, and other types reverse
							// kind 34, all keyed by this item's id.
							AccountBasePage.reverseJournal(db, userContext, 0, id, 32);
							AccountBasePage.reverseJournal(db, userContext, 0, id, 33);
						} else {
							AccountBasePage.reverseJournal(db, userContext, 0, id, 34);
						}

						logSubmission(request, db, userContext);
						// Nothing persists unless the commit succeeds, and the activity log and
						// notice follow only after it.
						if (!db.commit()) {
							throwError(db.getLastError());
						}
						logActivity(request, userContext, db, translate2(userContext, "reverted") + " " + translate2(userContext, "Petty Cash") + " " + translate2(userContext, "entry") + " "
								+ translate2(userContext, "with") + " " + "ID: " + id + "  ");

						userContext.setNotice("Petty Cash  Entry with ID: " + id + " reverted");

					} catch (SQLException e) {
						// SQL failures are logged with the last query. Other exceptions, including
						// the balance check, become the user's error message.
						logSqlError(db.getLastQuery(), e, userContext, getServletName());
					} catch (Exception e) {
						userContext.setError(e.getMessage());
					}
				}

				break;

			default:

				// The form posts back with rpMode 4 and the hidden revertinvoice flag, so
				// submitting it takes the revert branch.
				appendString(formBuff, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"   action=\"Fin_PettyCashDelFund.jsp\" >");

				writeHiddenTokens(formBuff, (scriptName), userContext);

				appendString(formBuff, " \n<table class=\"table table-condensed table-striped\" ><tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\"" + id + "\" readonly   /></td></tr>"
						+ ((type == 2) ? "<tr><td>" + translateLabel(userContext, "Date of Expenditure") + ":</td><td>" + pceQr.getString("Date") + "</td></tr>" : "")
						+ "<tr><td>" + userContext.getUserLabel() + ":</td><td>" + pceQr.getString("UserID") + " : " + userContext.getStaffNameByIndex(pceQr.getInt("UserID")) + "</td></tr>"
						+ "<tr><td>" + translateLabel(userContext, "Amount") + ":</td><td>" + formatDoubleWithPrefix(pceQr.getDouble("Amount"), userContext.getCurrencyEntityById(pceQr.getInt("Currency"))) + "</td></tr>"
						+ "<tr><td>" + translateLabel(userContext, "Purpose") + ":</td><td>" + pceQr.getString("Purpose") + "</td></tr>"
						+ "</table> \n");

				// Funds show a reminder that related expense or withdrawal records are not touched
				// here.
				if (type == 1) {
					appendString(formBuff, "<div class=\"callout callout-info\"><p >" + translateLabel(userContext, "Remember to delete/cancel the related expense record or bank widthdrawal") + "</p>"
							+ "</div>");
				}

				appendString(formBuff, "<input  type=\"hidden\" name=\"revertinvoice\" value=\"1\"/><input class=\"btn btn-primary\" type=\"submit\" value=\"" + translateLabel(userContext, "Cancel") + "\"/>"
						+ "</form>");

				break;

		}

		// In modes 1 to 5 the buffer stays empty, so only the title and any notice or error are
		// shown.
		renderResponse(request, response, db, userContext, translateLabel(userContext,
				(type == 1) ? "Cancel Petty-Cash Added Fund" : "Cancel Petty-Cash Expenditure"), formBuff, rpMode);

	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Fin_PettyCashDelFund";
	}

}
