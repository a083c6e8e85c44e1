/*
 * Shows one payment voucher, looked up by the ID parameter, and reverses it when its own form
 * posts back with revertpvoucher set. The voucher row is loaded once through
 * SqlQueries.pVoucherQuery, and that single row feeds both the details page and every step of the
 * reversal. Reversal runs in one database transaction: the bank account is credited and its chain
 * is relinked, the voucher is deleted, and then supplier or customer balances and chains are
 * corrected, or a linked journal is handed to a revert page. Failures are stored in userContext,
 * and the page is rendered after the try block with whatever HTML was built.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that shows a payment voucher and reverts it on request.
 */
@WebServlet(name = "PVoucher_Del", urlPatterns = {"/PVoucher_Del", "/PVoucher_Del.jsp"})
public class PVoucherDelServlet extends BaseServlet {

	// Both modes start from the same query: a plain request builds the details table and the
	// revert form, and a posted revertpvoucher runs the reversal. The reversal adds no HTML, so
	// that page shows only the notice or the error.
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext userContext) {
		renderPage(request, response, userContext, db);
		hasAnyModuleAccess(request, userContext, db, "159", true);
		// The script name is used only when the hidden tokens are written into the revert form.
		final String scriptName = getScriptName(request);
		final StringBuilder stringBuilder = new StringBuilder();
		try {
			final int voucherId = getIntParam(request, "ID");
			// The filter asks for this ID with Editable set to 1. The prefixed column LCurrentBal
			// is Amount converted by ToGCRate; for example, a rate of 2 and an amount of 50 give
			// 100. Supplier and customer balances use that converted value, while the bank uses
			// the raw Amount.
			final Map<String, String> map = new HashMap<>();
			map.put("ID", voucherId + "");
			map.put("Editable", "1");
			final QueryResult rst = db.query("SELECT (`ToGCRate`*`Amount`) as `LCurrentBal`, "
					+ SqlQueries.pVoucherQuery(userContext.getSettingTextOrZero("ExpenseEditLimit"), map));
			// By the message, an empty result means either an unknown ID or a voucher the filter
			// no longer returns as editable.
			if (db.rowCount(rst) <= 0) {
				throwException("Transaction Record not found or no longer reverseable");
			}
			rst.next();
			// A user may reverse only vouchers from their own location, except the user whose ID
			// is 1.
			if (rst.getInt("LocationID") != userContext.getLocationId() && userContext.getUserId() != 1) {
				throw new Exception("The transaction did not occur in your " + userContext.getOfficeLocationLabel() + " ");
			}
			// A posted revertpvoucher selects the reversal; otherwise the page shows the details
			// and a form that posts this flag back with the same ID.
			if (isNotBlank(getParamString(request, "revertpvoucher"))) {
				loadConfiguration(request, db, userContext);
				String reason = getSanitizedParam(request, "Reason");
				// A null reason becomes empty so the single check below rejects both a missing and
				// an empty reason.
				if (reason == null) {
					reason = "";
				}
				if (reason.isEmpty()) {
					throw new Exception("You did not specify your reason for canceling this transaction");
				}
				String summaryDescription = "";
				final int supplierId = rst.getInt("SupplierID");
				final int customerId = rst.getInt("CustomerID");
				// Every write from here to the commit happens inside this transaction, and any
				// exception thrown before the commit skips the commit.
				db.begin();
				// The summary is taken from the already fetched row, so it still holds the
				// voucher's values after the row is deleted. It goes into the activity log and the
				// notification.
				summaryDescription += " " + translate2(userContext, "Type") + ": "
						+ translate2(userContext, transactionTypes[10]) + " ID:" + voucherId + " "
						+ translate2(userContext, "Date") + ": " + rst.getString("Date") + " "
						+ translate2(userContext, "Amount") + ": "
						+ userContext.getCurrencyEntityById(rst.getInt("Currency")) + " " + rst.getDouble("Amount") + " "
						+ translate2(userContext, userContext.getUserLabel()) + ": " + rst.getString("UserID") + " "
						+ translate2(userContext, "Notes") + ": " + rst.getString("Purpose") + " " + translate2(userContext, "Reason") + ": "
						+ reason;
				// A Mode of 0 skips the bank section entirely. Mode also picks the journal codes:
				// 13 or 14 for suppliers and 27 or 28 for customers.
				final int source = rst.getInt("Mode");

				final String bankAccountId1 = rst.getString("BankAccID");
				if (source != 0) {
					final double totalAndChainAmount = rst.getDouble("Amount");
					final int nxtID = rst.getInt("BLTID");
					final int nxtType = rst.getInt("BLTType");

					String table1 = "";
					int ID1 = voucherId;
					int Type1 = 10;
					int nxtID1 = nxtID, nxtType1 = nxtType;

					// The bank balance gets back the raw Amount; a 200 voucher raises CurrentBal
					// by 200.
					db.executeUpdate(
							"update `bankacc` set `CurrentBal`=`CurrentBal`+'" + totalAndChainAmount + "'   where  `ID`='"
									+ bankAccountId1 + "'");

					// Each bank record links to the next through BLTID and BLTType, starting from
					// the account. The voucher's own link, held in nxtID and nxtType, replaces
					// whichever link pointed at the voucher.
					final QueryResult rs3 = db
							.query("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" + bankAccountId1);
					rs3.next();
					int bltID = rs3.getInt("BLTID"), bltType = rs3.getInt("BLTType");
					closeQuery(rs3);
					// If the account itself points at the voucher (type 10), only the account's
					// link changes.
					if (bltID == ID1 && bltType == Type1) {
						db.executeUpdate("update `bankacc` set `BLTID`='" + nxtID1 + "',`BLTType`='" + nxtType1
								+ "'  where `ID`=" + bankAccountId1);
					} else {
						// Each visited record gets the amount added to BCurrentBal until the
						// record that links to the voucher is found and relinked past it. For
						// example, receipt 7 links to transfer 3, which links to voucher 5: both
						// records get the amount added, and transfer 3 takes the voucher's old
						// link.
						while (true) {
							table1 = "";
							if (bltType == 2) {
								table1 = "receipts";
							} else if (bltType == 5) {
								table1 = "bankedcash";
							} else if (bltType == 6) {
								table1 = "bankwithdraws";
							} else if (bltType == 8
									|| bltType == 9) {
								table1 = "banktransfers";
							} else if (bltType == 10) {
								table1 = "pvoucher";
							}
							// A type of 0 ends the walk, and records already visited keep the
							// amount they were given.
							if (bltType == 0) {
								break;
							}
							final QueryResult rs4 = db.query("select  `BLTID`,`BLTType` from `" + table1
									+ "` where `ID`=" + bltID + " and `BankAccID`=" + bankAccountId1);
							// A broken link aborts the reversal before the commit.
							if (db.rowCount(rs4) <= 0) {
								throwException("Transaction Record(s) in chain not found");
							}
							rs4.next();
							nxtID1 = rs4.getInt("BLTID");
							nxtType1 = rs4.getInt("BLTType");
							closeQuery(rs4);
							db.executeUpdate(
									"update `" + table1 + "` set `BCurrentBal`=`BCurrentBal`+'" + totalAndChainAmount
											+ "' where `ID`=" + bltID + " and `BankAccID`=" + bankAccountId1);
							if (ID1 == nxtID1 && nxtType1 == Type1) {
								db.executeUpdate("update `" + table1 + "` set `BLTID`='" + nxtID + "',`BLTType`='"
										+ nxtType + "'  where `ID`=" + bltID + " and `BankAccID`=" + bankAccountId1);
								break;
							} else {
								bltID = nxtID1;
								bltType = nxtType1;
							}
						}
					}
				}
				// The voucher is deleted only after its bank link has been bypassed; its column
				// values stay available in rst for the steps below.
				db.executeUpdate("delete from `pvoucher` where `ID`=" + voucherId);

				if (supplierId > 0) {
					// The reverseJournal call runs for every supplier voucher, with code 13 when
					// Mode is 0 and 14 otherwise.
					AccountBasePage.reverseJournal(db, userContext, 0, voucherId,
							source == 0 ? 13 : 14);
					// When a supplier journal is linked, the revert page handles that journal and
					// the supplier chain below is not walked.
					if (rst.getInt("SupplierJournalID") > 0) {
						if (db.query(
								"SELECT `ID` from  `supp_journals` where `ID`=" + rst.getInt("SupplierJournalID"))
								.next()) {
							debugLog(userContext, (Object) "calling for deletion of supp journal");
							// The request attributes are the inputs read by the dispatched revert
							// page, and ID_ names the journal to revert.
							request.setAttribute("TransactionCommit", false);
							request.setAttribute("ID_", rst.getString("SupplierJournalID"));
							request.setAttribute("revertjournal", "true");
							request.setAttribute("nosavedeleted", "true");
							// The captured response keeps the dispatched page's output out of this
							// page. Its result comes back only through the TransactionSuccess
							// attribute, which is logged and checked.
							dispatchPageSafely(request, new CapturingResponse(response), db, userContext,
									"/Supp_TransRevert6.jsp", SupplierTransactionRevertServlet.class);
							boolean transactionSuccess = isTrueObject(request.getAttribute("TransactionSuccess"));
							debugLog(userContext, (Object) ("Transaction Status:" + transactionSuccess));
							if (!transactionSuccess) {
								throwException("The linked journal could not be reverted");
							}
						}
					} else {
						// The supplier side uses the converted LCurrentBal, not Amount. It is
						// added to the supplier's SCurrentBal and to each chain record visited.
						final double amountToBeDeducted = rst.getDouble("LCurrentBal");
						final int chainID = rst.getInt("SLTID");
						final int chainType = rst.getInt("SLTType");
						String chainTable = "";

						int nxtID = chainID;
						int nxtType = chainType;

						final QueryResult rs1 = db
								.query("SELECT `SLTID`,`SLTType` from  `suppliers` where `ID`=" + supplierId);
						rs1.next();
						int sltID = rs1.getInt("SLTID"), sltType = rs1.getInt("SLTType");
						closeQuery(rs1);

						// The parentheses keep the update valid when the amount is negative; -5
						// becomes +(-5).
						final String query = "update `suppliers` set `SCurrentBal`=`SCurrentBal` +(" + amountToBeDeducted
								+ ") where  `ID`='" + supplierId + "'";
						db.executeUpdate(query);
						// If the supplier points straight at the voucher, its link takes the
						// voucher's SLTID and SLTType and no chain record changes.
						if (sltID == voucherId && sltType == 10) {
							db.executeUpdate("update `suppliers` set `SLTID`='" + chainID + "',`SLTType`='" + chainType
									+ "'   where  `ID`='" + supplierId + "'");
						} else {
							while (true) {
								// This walk stops when either the ID or the type is 0, while the
								// bank walk stops only on type 0.
								if (sltID == 0 || sltType == 0) {
									break;
								}
								chainTable = "";
								// Only types 3 and 10 are mapped to tables in the supplier chain.
								if (sltType == 3) {
									chainTable = "supp_journals";
								} else if (sltType == 10) {
									chainTable = "pvoucher";
								}
								final QueryResult rs2 = db.query("select  `SLTID`,`SLTType` from `" + chainTable
										+ "` where `ID`=" + sltID + " and `SupplierID`=" + supplierId);
								if (db.rowCount(rs2) <= 0) {
									throwException("Transaction Record(s) in chain not found");
								}
								rs2.next();
								nxtID = rs2.getInt("SLTID");
								nxtType = rs2.getInt("SLTType");
								closeQuery(rs2);
								db.executeUpdate("update `" + chainTable + "` set `SCurrentBal`=`SCurrentBal`+("
										+ amountToBeDeducted + ") where `ID`=" + sltID + " and `SupplierID`="
										+ supplierId);
								if (voucherId == nxtID && nxtType == 10) {
									db.executeUpdate("update `" + chainTable + "` set `SLTID`='" + chainID
											+ "',`SLTType`='" + chainType + "'  where `ID`=" + sltID
											+ " and `SupplierID`=" + supplierId);
									break;
								} else {
									sltID = nxtID;
									sltType = nxtType;
								}
							}
						}
					}
				}
				// The customer side follows the supplier steps, but it uses the customers table,
				// the LTID and LTType links, CurrentBal, and codes 27 or 28. It still takes its
				// journal ID from the SupplierJournalID column.
				if (customerId > 0) {
					AccountBasePage.reverseJournal(db, userContext, 0, voucherId,
							source == 0 ? 27 : 28);
					if (rst.getInt("SupplierJournalID") > 0) {
						if (db.query("SELECT `ID` from  `journals` where `ID`=" + rst.getInt("SupplierJournalID"))
								.next()) {
							debugLog(userContext, (Object) "calling for deletion of supp journal");
							request.setAttribute("TransactionCommit", false);
							request.setAttribute("ID_", rst.getString("SupplierJournalID"));
							request.setAttribute("revertjournal", "true");
							request.setAttribute("nosavedeleted", "true");
							dispatchPageSafely(request, new CapturingResponse(response), db, userContext,
									"/Cust_TransRevert6.jsp", TransactionRevertServlet.class);
							boolean transactionSuccess = isTrueObject(request.getAttribute("TransactionSuccess"));
							debugLog(userContext, (Object) ("Transaction Status:" + transactionSuccess));
							if (!transactionSuccess) {
								throwException("The linked journal could not be reverted");
							}
						}
					} else {
						final double amountToBeDeducted = rst.getDouble("LCurrentBal");
						final int chainID = rst.getInt("LTID");
						final int chainType = rst.getInt("LTType");
						String chainTable = "";

						int nxtID = chainID;
						int nxtType = chainType;
						final QueryResult rs1 = db
								.query("SELECT `LTID`,`LTType` from  `customers` where `ID`=" + customerId);
						rs1.next();
						int sltID = rs1.getInt("LTID"), sltType = rs1.getInt("LTType");
						closeQuery(rs1);
						final String query = "update `customers` set `CurrentBal`=`CurrentBal` +("
								+ amountToBeDeducted + ") where  `ID`='" + customerId + "'";
						db.executeUpdate(query);
						if (sltID == voucherId && sltType == 10) {
							db.executeUpdate("update `customers` set `LTID`='" + chainID + "',`LTType`='" + chainType
									+ "'   where  `ID`='" + customerId + "'");
						} else {
							while (true) {
								if (sltID == 0 || sltType == 0) {
									break;
								}
								chainTable = "";
								// The customer chain maps types 1, 2, 3 and 10 to tables.
								if (sltType == 1) {
									chainTable = "invoice";
								} else if (sltType == 2) {
									chainTable = "receipts";
								} else if (sltType == 3) {
									chainTable = "journals";
								} else if (sltType == 10) {
									chainTable = "pvoucher";
								}
								final QueryResult rs2 = db.query("select  `LTID`,`LTType` from `" + chainTable
										+ "` where `ID`=" + sltID + " and `CustomerID`=" + customerId);
								if (db.rowCount(rs2) <= 0) {
									throwException("Transaction Record(s) in chain not found");
								}
								rs2.next();
								nxtID = rs2.getInt("LTID");
								nxtType = rs2.getInt("LTType");
								closeQuery(rs2);
								db.executeUpdate("update `" + chainTable + "` set `CurrentBal`=`CurrentBal`+("
										+ amountToBeDeducted + ") where `ID`=" + sltID + " and `CustomerID`="
										+ customerId);
								if (voucherId == nxtID && nxtType == 10) {
									db.executeUpdate("update `" + chainTable + "` set `LTID`='" + chainID
											+ "',`LTType`='" + chainType + "'  where `ID`=" + sltID + " and `CustomerID`="
											+ customerId);
									break;
								} else {
									sltID = nxtID;
									sltType = nxtType;
								}
							}
						}
					}
				}
				setupRequestDefaults(request, db, userContext);
				// A false result from commit is turned into an error using the database's last
				// error.
				if (!db.commit()) {
					throwError(db.getLastError());
				}
				// Logging and notification (code 34) happen only after a successful commit.
				logActivity(request, userContext, db,
						translate2(userContext, "Reverted") + " " + translate2(userContext, "Transaction") + ":" + summaryDescription);
				notifyUsers(userContext, db, 34,
						translate2(userContext, "Reverted") + " " + translate2(userContext, "Transaction") + ":" + summaryDescription);
				userContext.setNotice("Transaction Reverted");
			} else {
				final int supplierId = rst.getInt("SupplierID");
				final int customerId = rst.getInt("CustomerID");
				// Text columns are escaped through toHtmlText, while numeric columns and the
				// location ID are written as they are.
				appendString(stringBuilder, "<h3 class=\"underline\">" + translateLabel(userContext, "Payment Voucher Transaction Details") + "</h3>"
						+ "<table class=\"table table-condensed table-striped\">" +
						"       <tbody>" +
						"<tr><td>" + translateLabel(userContext, "Payment Voucher ID") + ": </td><td>"+rst.getInt("ID")+"</td></tr>"
						+"     <tr><td>" + translateLabel(userContext, "Date") + ": </td><td>" + formatDateWithDefault(userContext.timeZoneOffset, rst.getString("Date")) + "</td></tr>"
						+"     <tr><td>" + translateLabel(userContext, "Date/Time Registered") + ": </td><td>" + formatDateAmPm(userContext.timeZoneOffset, rst.getString("DateRegistered") + " " + rst.getString("DateRegistered_")) + "</td></tr>"
						+"<tr><td>" + userContext.getOfficeLocationLabel() + " ID:</td><td>" + rst.getString("LocationID") + "</td></tr>"
						+"<tr><td>" + translateLabel(userContext, "Amount") + ": </td><td>" + userContext.getCurrencyEntityById(rst.getInt("Currency")) + " " + formatNumber(rst.getDouble("Amount"), 2) + "</td></tr>"
						+"<tr><td>" + translateLabel(userContext, "Reg By") + userContext.getUserLabel() + "-ID:</td><td>" + rst.getString("UserID") + "</td></tr>"
						+(supplierId > 0 ? (
								"<tr><td>" + userContext.getSupplierLabel() + " ID:</td><td>" + rst.getInt("SupplierID") + "</td></tr>"
								) : "")
						+(customerId > 0 ? (
								"<tr><td>" + userContext.getCustomerLabel() + " ID:</td><td>" + rst.getInt("CustomerID") + "</td></tr>"
								) : "")
						+"<tr><td>" + translateLabel(userContext, "Receiver") + ": </td> <td>" + toHtmlText(rst.getString("Receiver")) + "</td></tr>"
						+"<tr><td>" + translateLabel(userContext, "Payment MadeBy") + ": </td><td>" + toHtmlText(rst.getString("PaymentMadeBy")) + "</td></tr>"
						+"<tr><td>" + translateLabel(userContext, "Payment ApprovedBy") + ": </td><td>" + toHtmlText(rst.getString("PaymentApprovedBy")) + "</td></tr>"
						+"<tr><td>" + translateLabel(userContext, "Purpose") + ": </td><td>" + toHtmlText(rst.getString("Purpose")) + "</td></tr>"
						+"</tbody>"
						+"</table>"

						+ "<form  method=\"post\"  action=\"PVoucher_Del.jsp\" targetcontainer=\"1\" >");
				// The hidden tokens go inside the form, before the reason and ID fields.
				writeHiddenTokens(stringBuilder, scriptName, userContext);
				// The browser requires the reason through the required attribute, and the server
				// checks it again before any write.
				appendString(stringBuilder, "<p>" + translateLabel(userContext, "Reason/Purpose for canceling") + ": <textarea    name=\"Reason\" required rows=\"3\" cols=\"20\" ></textarea></p>"
						+ "<input  type=\"hidden\" name=\"revertpvoucher\" value=\"1\"/>"
						+ "<input  type=\"hidden\" name=\"ID\" value=\"" + voucherId + "\"/>"
						+ "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>"
						+ "</form>");
			}

		} catch (SQLException e) {
			// SQL failures are logged with the last query text instead of being set as the user's
			// error message.
			logSqlError(db.getLastQuery(), e, userContext, getServletName());
		} catch (Exception e) {
			userContext.setError(e.getMessage());
		}
		// The page is rendered after the try block whether or not an exception was caught.
		renderResponse(request, response, db, userContext, translateLabel(userContext, ""), stringBuilder, 0);
	}

	private static String toHtmlText(String value) {
		// String.valueOf turns a null column into the text "null", which is then displayed.
		final String text = String.valueOf(value);
		final StringBuilder out = new StringBuilder(text.length());
		// Each of the five HTML-special characters becomes an entity; for example, `a<b & "c"`
		// becomes `a&lt;b &amp; &quot;c&quot;`.
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page PVoucher_Del";
	}

}
