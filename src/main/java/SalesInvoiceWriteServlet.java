/*
 * Writes sales invoices: any rpMode other than 1 to 5 shows the entry form once earlier balances
 * are closed, 1 to 3 only render an empty page, and 4 or 5 save one invoice. The save checks the
 * posted fields and item lines and works the totals out again from the items. Inside one database
 * transaction it then inserts the invoice and its items, lowers stock, charges the customer,
 * writes receipts, journals, referral commission and points, and commits. After the commit it
 * logs, notifies, may email the customer in the background and replies with the new invoice ID as
 * XML. Page output goes into the shared builder, and renderResponse sends it for every mode.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sales invoice writer: the form (default) and the save (rpMode 4/5). The save writes the
 * invoice and its product and service items, lowers the stock of supplied items, charges the
 * customer's account, writes the receipt of what was paid and the journals, as
 * SalesInvoiceEditServlet rewrites an invoice.
 */
@WebServlet(name = "Sales_InvoiceWrite", urlPatterns = { "/Sales_InvoiceWrite", "/Sales_InvoiceWrite.jsp" })
public class SalesInvoiceWriteServlet extends InvoiceWriteBase {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
		renderPage(request, response, user, db);

		hasModuleAccess(request, user, db, "12", true);

		final String pg = getScriptName(request);
		StringBuilder builder = new StringBuilder();

		// Modes 4 and 5 share the save path and modes 1 to 3 do nothing here, so for them only the
		// final renderResponse runs.
		final int rpMode = getIntParam(request, "rpMode");
		switch (rpMode) {
		case 1:
		case 2:
		case 3:
			break;
		case 4:
		case 5:
			StringBuilder xml = new StringBuilder();
			try {
				// The resubmission check runs before any write, and logSubmission records this
				// submission just before the commit.
				checkResubmission(request, db, user);
				if (!BalanceCheck.checkPreviousBalancesClosed(request, builder, db, user)) {
					// The return only matters if throwException comes back normally, and it keeps
					// any save step from running.
					throwException(user.getSettingText("SpecialException"));
					return;
				}

				enforceEntryLimit(db, user, "`invoice`", user.getInvoiceLabel());

				final String offlineId = getHtmlEscapedParam(request, "offlineid");
				// A blank offline id becomes null, so the OF_ID column gets NULL rather than an
				// empty string.
				final String _offlineid = isNotBlank(offlineId) ? offlineId : null;

				String customerid = getHtmlEscapedParam(request, "CustomerID");
				// A customertype of 0 marks a walk-in: CustomerID is forced to 0, a name is
				// required, and a new customer record is created later, whose id goes into
				// CustomerIDA.
				final boolean walkin = getAbsIntValue(request, "customertype") == 0;
				final String customerName = getHtmlEscapedParam(request, "NewCustomerName");
				if (walkin) {
					customerid = "0";
					if (isBlank(customerName)) {
						throwException(translateLabel(user, "At least the name of the new") + " " + translateLabel(user, user.getCustomerLabel()) + " " + translateLabel(user, "should be provided"));
					}
				} else if (customerid.length() > 3 && customerid.substring(0, 2).equals("OF")) {
					// An id longer than three characters that starts with "OF" is an offline id
					// and is mapped to the server ID through OF_ID, which needs exactly one
					// matching row.
					final QueryResult rs = db.query("select `ID` from `customers` where `OF_ID`=?", customerid);
					if (rs.getRowCount() != 1) {
						throw new Exception(translateLabel(user, "Could not find") + " " + translateLabel(user, user.getCustomerLabel()) + " " + translateLabel(user, "with specified offline") + " ID:" + customerid + " " + translateLabel(user, "try sync later"));
					}
					rs.next();
					customerid = rs.getString("ID");
					rs.close();
				}
				if (isBlank(customerid)) {
					throw new Exception("No " + user.getCustomerLabel() + " Selected ");
				}
				final int customerId = parseIntSafe(customerid);

				// the transaction date: now, or an earlier date for users who may write for other dates
				String datetime = null;
				// With access 151 a posted TransDate may back-date the invoice.
				// DATEDIFF(UTC_DATE(), date) >= 0 accepts only today or earlier, so a date two
				// days ahead gives -2 and is ignored, leaving datetime null and the insert's
				// COALESCE falls back to UTC_TIMESTAMP().
				if (user.hasAccessId(151) && isNotBlank(getParamString(request, "TransDate"))) {
					final String chkdate = getZonedDateTimeParam(request, user, "TransDate");
					final QueryResult rsDiff = db.query("select DATEDIFF(UTC_DATE(),?) as `Diff`", chkdate);
					rsDiff.next();
					if (rsDiff.getInt("Diff") >= 0) {
						datetime = chkdate;
					}
					closeQuery(rsDiff);
				}

				// When items are auto-supplied, supplied is always 1; otherwise only a posted
				// Supplied of 1 gives 1. Only supplied invoices lower stock.
				int supplied = 1;
				if (user.getInvoicedItemsAutoSupplied() == 0) {
					supplied = getIntParam(request, "Supplied") == 1 ? 1 : 0;
				}
				// Items need warehouse approval when WHApproved is stored as 0.
				final int whapproved = user.getInvoicedItemsNeedWhmApproval() == 1 ? 0 : 1;

				// The user's VAT rate and inclusive flag apply unless the request posts its own
				// values.
				float vatRate = user.vatRate;
				int vatInclusive = user.vatInclusive;
				if (isNotBlank(getParamString(request, "VatRate"))) {
					vatRate = getAbsFloatParam(request, "VatRate");
				}
				if (isNotBlank(getParamString(request, "VatInclusive"))) {
					vatInclusive = getAbsIntParam(request, "VatInclusive");
				}

				// Without both the discount setting and access 42, the overall discount and every
				// item discount stay 0.
				final boolean mayDiscount = user.getCustomersCanGetDiscountDuringInvoicing() == 1 && user.hasAccessId(42);
				double discount = mayDiscount ? getAbsDoubleParam(request, "Discount") : 0;
				double paid = getAbsDoubleParam(request, "Paid");
				final double paidCash = getAbsDoubleParam(request, "PaidCASH");
				final double paidBank = getAbsDoubleParam(request, "PaidBANK");
				// Poption 2 splits the payment into a cash receipt and a bank receipt; any other
				// value writes a single receipt in that mode.
				final int paymentMode = getIntParam(request, "Poption");

				final int currencyId = getAbsIntValue(request, "Currency");
				if (isBlankObject(currencyId)) {
					throw new Exception(translateLabel(user, "Transaction Currency  not provided"));
				}
				final float toGCRate = user.getCurrencyRateById(currencyId);

				String paymentDue = getZonedDateParam(request, user, "DPaymentDue");
				paymentDue = isNotBlank(paymentDue) ? paymentDue : null;
				final String notes = nullToEmpty(getHtmlEscapedParam(request, "Notes"));

				// each item takes 8 lines: type, id, qty, price, taxable, base price, discount, note
				final String[] items = splitString("\n", trimString(getParamText(request, "ItemsData")));
				// Integer division drops a trailing partial group: 17 lines give 2 items and the
				// 17th line is ignored. Field 4 is the taxable flag ("1" means taxable), and the
				// base price in field 5 is what the overall discount is spread over.
				final int n = lengthOf(items) / 8;
				final String[] itemsSource = new String[n];
				final int[] itemIDs = new int[n];
				final double[] quantities = new double[n];
				final double[] uprices = new double[n];
				final double[] auprices = new double[n];
				final double[] idiscounts = new double[n];
				final String[] inotes = new String[n];
				double totalAmount = 0;
				double taxablesTotal = 0;
				boolean appliedItemDiscount = false;
				for (int i = 0; i < n; i++) {
					final int u = i * 8;
					itemsSource[i] = trimString(items[u]);
					itemIDs[i] = parseIntSafe(trimString(items[u + 1]));
					quantities[i] = parseDoubleSafe(trimString(items[u + 2]));
					uprices[i] = parseDoubleSafe(trimString(items[u + 3]));
					auprices[i] = parseDoubleSafe(trimString(items[u + 5]));
					idiscounts[i] = mayDiscount ? parseDoubleSafe(trimString(items[u + 6])) : 0;
					inotes[i] = removeTrailingChar(trimString(items[u + 7]), '_');
					// Zero or negative quantities are rejected.
					if (quantities[i] <= 0) {
						throwException(translateLabel(user, "Quantity not provided for one of the items"));
					}
					// For example, 2 x 50 taxable plus 1 x 30 untaxed gives totalAmount 130 and
					// taxablesTotal 100.
					totalAmount += quantities[i] * uprices[i];
					if (equalsIgnoreCaseNullable(trimString(items[u + 4]), "1")) {
						taxablesTotal += quantities[i] * uprices[i];
					}
					appliedItemDiscount = appliedItemDiscount || idiscounts[i] > 0;
				}
				// item discounts replace the overall discount
				if (appliedItemDiscount) {
					discount = 0;
				}

				// the totals are worked out again from the items
				final double vat = Math.round((vatRate / 100) * taxablesTotal * 100.00) / 100.00;
				final double total = (vatInclusive == 1 ? totalAmount - vat : totalAmount) - discount;
				final double toPay = total + vat;
				// Math.round rejects any net total that rounds to 0, such as 0.4.
				if (Math.round(total) == 0) {
					throw new Exception(translateLabel(user, "The total on the transaction cannot be 0 "));
				}

				// spread the overall discount over the items
				if (!appliedItemDiscount && discount > 0) {
					// In both VAT modes the denominator works back to totalAmount, so per100 is
					// discount / totalAmount. A discount of 10 on 130 gives about 0.0769, and an
					// item with base price 50 then gets about 3.85, rounded to the user's price
					// decimal places.
					final double per100 = discount / (total + (vatInclusive * vat) + discount);
					for (int i = 0; i < n; i++) {
						idiscounts[i] = roundDouble(per100 * auprices[i], user.autoPriceDecimalPlaces);
					}
				}

				// In split mode the cash and bank parts must add up exactly to Paid.
				if (paymentMode == 2 && (paidCash + paidBank) != paid) {
					throw new Exception(translateLabel(user, "Amount paid") + " " + translateLabel(user, "to") + " " + translateLabel(user, "BANK/POS") + " " + translateLabel(user, "and") + " " + translateLabel(user, "CASH") + " " + translateLabel(user, "exceeds the total amount to be paid"));
				}
				// walk in customers must pay in full
				if (walkin && paid < toPay) {
					throw new Exception(translateLabel(user, "Walk In") + " " + translateLabel(user, user.getCustomerLabel()) + " " + translateLabel(user, "should pay completely the exact specified amount") + ": " + toPay + "   " + translateLabel(user, "not") + ": " + paid);
				}

				// Every write from here to the commit belongs to one transaction; any exception
				// thrown in between skips the commit.
				db.begin();

				final QueryResult crs = db.query(" select `ID`,`CurrentBal`,`PointBal`,`ReferredBy`,`CommisionCount`,`CreditLimit`,`LTID`,`LTType`,`Email`,`CanReceiveEmail`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers`  where  `ID`=?", customerId);
				if (!crs.next()) {
					throw new Exception(translateLabel(user, user.getCustomerLabel()) + " " + translateLabel(user, "Account not found for") + " ID:" + customerid);
				}
				// grandTotal is toPay in the rate-converted amount charged to the account. With
				// CurrentBal 0, grandTotal 500, paid 100 and rate 1, the check uses -400, and a
				// CreditLimit of -300 rejects the invoice. Walk-ins (ID 0) skip the check.
				final double grandTotal = toPay * toGCRate;
				final double newBalance = crs.getDouble("CurrentBal") - grandTotal;
				if (user.getSettingInt("EnforceCreditLimitation") == 1 && customerId != 0
						&& newBalance + paid * toGCRate < crs.getDouble("CreditLimit")) {
					throw new Exception(translateLabel(user, "This transaction will exceed the") + " " + translateLabel(user, user.getCustomerLabel()) + " " + translateLabel(user, "credit limit of") + ": " + user.getCurrencyName() + formatNumber(crs.getDouble("CreditLimit"), 2) + "  " + translateLabel(user, "so cannot be proccessed"));
				}
				final String customerIDA = walkin ? insertCustomer(request, builder, user, db, customerName, getHtmlEscapedParam(request, "NewCustomerAddress"), getHtmlEscapedParam(request, "NewCustomerMobile")) : "0";

				// The invoice keeps the customer's previous LTID/LTType, and the customer row then
				// points at this invoice with LTType 1, chaining the customer's transactions.
				db.update("INSERT INTO `invoice` (`OF_ID`,`DateTime`,`DateTime_`,`Supplied`,`CustomerID`,`CustomerIDA`,`Currency`,`Total`,`Vat`,`Discount`,`Paid`,`CurrentBal`,`UserID`,`LocationID`,`VatInclusive`,`ToGCRate`,`Notes`,`LTID`,`LTType`,`DateTimeWritten`,`DateTimeWritten_`,`DPaymentDue`,`DateLastEdited`) VALUES ("
						+ "?,COALESCE(?,UTC_TIMESTAMP()),COALESCE(?,UTC_TIMESTAMP()),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,UTC_TIMESTAMP(),UTC_TIMESTAMP(),?,UTC_TIMESTAMP())",
						_offlineid, datetime, datetime, supplied, customerId, customerIDA, currencyId, total, vat, discount, paid, newBalance, user.getUserId(), user.getLocationId(), vatInclusive, toGCRate, notes, crs.getInt("LTID"), crs.getInt("LTType"), paymentDue);
				final int invId = db.getLastInsertId();
				db.update("update `customers` set `CurrentBal`=`CurrentBal` - ?,`LTID`=?,`LTType`='1'   where  `ID`=?", grandTotal, invId, customerId);

				// The stored times are read back because they may have come from UTC_TIMESTAMP().
				// journalDate comes from DateTime, and sdatetime joins DateTime and DateTime_ for
				// the receipt time and the reply.
				final QueryResult invrs = db.query(" select `DateTime`,`DateTime_` from `invoice`  where  `ID`=?", invId);
				invrs.next();
				final String journalDate = invrs.getString("DateTime");
				final String sdatetime = journalDate + " " + invrs.getString("DateTime_");
				invrs.close();

				double itemsCost = 0;
				boolean servicesSold = false;
				String description = "";
				for (int i = 0; i < n; i++) {
					String itemName;
					// Source "0" is a service that must exist in services; source "1" is a stock
					// record; any other source is skipped and left out of the description.
					if (equalsIgnoreCaseNullable(itemsSource[i], "0")) {
						final QueryResult rs = db.query("select `ID`,`Name` from `services` where `ID`=?", itemIDs[i]);
						if (!rs.next()) {
							throwException("The Specified Service  Record ID:" + itemIDs[i] + " Not Found");
						}
						itemName = rs.getString("Name");
						rs.close();
						db.update("INSERT INTO `servicesitems` (`ID`,`InvoiceID`,`ServiceID`,`Note`,`Qty`,`UnitPrice`,`UnitPriceA`,`ItemDiscount`) VALUES (seq_next_val('servicesitems'),?,?,?,?,?,?,?)",
								invId, itemIDs[i], inotes[i], quantities[i], uprices[i], auprices[i], idiscounts[i]);
						servicesSold = true;
					} else if (equalsIgnoreCaseNullable(itemsSource[i], "1")) {
						final Map<String, String> vars = new HashMap<>();
						// The stock lookup is limited to the user's location and, when users are
						// attached to warehouses, to this user.
						if (user.getSettingInt("UsersAttachedToWareHouse") == 1) {
							vars.put("AllowedUserID", user.getUserId() + "");
						}
						vars.put("StockID", itemIDs[i] + "");
						vars.put("LocationID", "" + user.getLocationId());
						final QueryResult rs = db.query("SELECT " + SqlQueries.buildStockQuery(vars));
						if (!rs.next()) {
							throwException(translateLabel(user, "The Specified Stock Record Not Found") + " ID:" + itemIDs[i]);
						}
						// A supplied item must be fully covered by UnitsInStock before the stock
						// is decreased; an unsupplied item leaves stock unchanged.
						if (supplied == 1) {
							if (rs.getDouble("UnitsInStock") - quantities[i] < 0) {
								throwException(translateLabel(user, "Stock") + " ID: " + rs.getInt("ID") + " " + translateLabel(user, user.getProductLabel()) + ": " + rs.getString("Product") + " " + translateLabel(user, "in") + " " + translateLabel(user, user.getWareHouseLabel()) + ": " + rs.getString("WareHouse") + " " + translateLabel(user, "does not have up to the specified Quantity") + ":" + quantities[i] + ". " + translateLabel(user, "It has") + ": " + rs.getString("UnitsInStock") + " " + translateLabel(user, "Units"));
							}
							db.update("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-?,`DateOfChange`=UTC_DATE(),`LastSoldDate`=UTC_DATE() WHERE `ID` =?", quantities[i], itemIDs[i]);
						}
						// The cost goes through the stock's rate and is summed for the
						// cost-of-goods journal; the stored unit cost is divided by the invoice
						// rate. A cost of 10 at stock rate 2 gives 20, stored as 5 at invoice rate
						// 4.
						final double costPrice = rs.getDouble("UnitCostPrice") * rs.getDouble("ToGCRate");
						itemsCost += costPrice * quantities[i];
						itemName = rs.getString("Product");
						rs.close();
						db.update("INSERT INTO `productsitems` (`ID`,`WHApproved`,`InvoiceID`,`StockID`,`Note`,`Qty`,`UnitPrice`,`UnitCostPrice`,`UnitPriceA`,`ItemDiscount`) VALUES (seq_next_val('productsitems'),?,?,?,?,?,?,?,?,?)",
								whapproved, invId, itemIDs[i], inotes[i], quantities[i], uprices[i], costPrice / toGCRate, auprices[i], idiscounts[i]);
					} else {
						continue;
					}
					// a short description of the items for the receipt
					if (n < 6) {
						description = description + (isNotBlank(description) ? "," : " ") + trimString(itemName) + " " + inotes[i];
					}
				}
				// flag invoices with services for participant tracking
				if (servicesSold && user.getSettingInt("TrackServiceParticipants") == 1) {
					db.update("update `invoice` set `SRPartReg`=0 where `ID`=?", invId);
				}

				// An invoice_cust row is always inserted; it is updated only when custom fields
				// were posted.
				db.update("INSERT INTO `invoice_cust` (`__ID`) values (?)", invId);
				final String customFields = buildCustomFieldFilters("invoice", -2, null, request, builder, user, db);
				if (isNotBlank(customFields)) {
					db.update("update `invoice_cust`  set " + customFields + " where `__ID`=?", invId);
				}

				// the receipt of what was paid follows the invoice in the customer's chain
				if (paid > 0) {
					// The receipt is timestamped one second after the invoice so it comes after
					// it.
					final String receiptTime = "ADDTIME(TIMESTAMP('" + sdatetime + "'),'00:00:01')";
					if (paymentMode != 2) {
						insertReceipt(request, builder, user, db, pg, 0, paymentMode, "", invId, customerId + "", customerIDA, currencyId, paid, invId, 1, receiptTime, null, journalDate, toGCRate, user.getUserId() + "", description);
					} else {
						// In split mode the cash receipt uses mode 0 and the bank receipt mode 1,
						// and the bank receipt is passed the id returned for the cash receipt.
						final int first = insertReceipt(request, builder, user, db, pg, 0, 0, "", invId, customerId + "", customerIDA, currencyId, paidCash, invId, 1, receiptTime, null, journalDate, toGCRate, user.getUserId() + "", description);
						insertReceipt(request, builder, user, db, pg, 0, 1, "2", invId, customerId + "", customerIDA, currencyId, paidBank, first, 2, receiptTime, null, journalDate, toGCRate, user.getUserId() + "", description);
					}
				}

				// Journal type 3 records the sale at grandTotal; type 4 records cost of goods sold
				// only when stocked items gave a positive cost.
				AccountBasePage.createJournal(db, user, invId, 3, grandTotal, journalDate, translate2(user, user.getInvoiceLabel()) + " " + translate2(user, "with") + " ID:" + invId);
				if (itemsCost > 0) {
					AccountBasePage.createJournal(db, user, invId, 4, itemsCost, journalDate, "Cost of goods sold(Inventory) on " + translate2(user, user.getInvoiceLabel()) + " " + translate2(user, "with") + " ID:" + invId);
				}

				// referral commission to the customer who referred this one
				final int referredBy = crs.getInt("ReferredBy");
				final int commisionCount = crs.getInt("CommisionCount");
				// Commission needs the setting on, a real customer with a referrer, grandTotal at
				// least the minimum, a maximum frequency of 0 (unlimited) or a count below it, and
				// a commission value other than "0".
				if (user.getSettingInt("CR_Allowed") == 1 && customerId > 0 && referredBy > 0 && grandTotal >= user.getSettingInt("CR_MinimumAmount")
						&& (user.getSettingInt("CR_MaxFrequency") == 0 || commisionCount < user.getSettingInt("CR_MaxFrequency"))
						&& !user.getSettingText("CR_Commision").equals("0")) {
					postReferralCommission(request, response, db, user, 0, journalDate, invId, grandTotal, referredBy, customerId, commisionCount, crs.getString("ContactName"));
				}
				// points spent on the discount, then points earned on the invoice
				double points = crs.getDouble("PointBal");
				if (user.getSettingInt("PointAccuSystem") == 1 && customerId > 0) {
					// A discount is paid from points, converted by the rate, only when the balance
					// reaches the minimum. The returned balance is then used when points are
					// earned on grandTotal.
					if (discount > 0 && points > 0 && points >= user.getSettingInt("MinimumPointsRequired")) {
						points = applyPointsLog(request, builder, db, user, -1, invId, customerId, discount * toGCRate, points);
					}
					applyPointsLog(request, builder, db, user, 1, invId, customerId, grandTotal, points);
				}
				// These values are read before crs is closed, because the email check runs after
				// the commit.
				final String cEmail = crs.getString("Email");
				final int canReceiveMails = crs.getInt("CanReceiveEmail");
				crs.close();

				logSubmission(request, db, user);
				// A failed commit is raised as an error, so nothing below runs and the error
				// reaches the user.
				if (!db.commit()) {
					throwError(db.getLastError());
				}

				final String logmsg = translate2(user, "Wrote") + " " + translate2(user, user.getInvoiceLabel()) + " " + translate2(user, "with") + " ID:" + invId + " " + translate2(user, "to") + " " + translate2(user, user.getCustomerLabel()) + ": " + customerid;
				logActivity(request, user, db, logmsg);
				// The print link is added only when user.initialized is false.
				user.setNotice(translateLabel(user, user.getInvoiceLabel()) + " " + translateLabel(user, "with") + " ID: " + invId + " " + translateLabel(user, "written to") + " " + user.getCustomerLabel() + ": " + customerid + " " + translateLabel(user, "Amount") + ":" + user.getCurrencyEntityById(currencyId) + toPay
						+ (user.initialized ? "" : "<br/><a  onclick='loadPrintPop(\"Sales_InvoicePrinter.jsp?rto=1&ID=" + invId + "\",\"" + translateLabel(user, "Print") + " " + user.getInvoiceLabel() + ":" + invId + "\"); return false;'>" + translateLabel(user, "Open") + " " + user.getInvoiceLabel() + " " + translateLabel(user, "for print") + " </a>"));
				notifyUsers(user, db, 3, logmsg, "|loadPrintPop('Sales_InvoicePrinter.jsp?rto=1&ID=" + invId + "','Print " + user.getInvoiceLabel() + ":" + invId + "'); return false;");

				// The email is sent in the background only for a customer who accepts mail, when
				// mail and transaction emails are enabled and the address is valid.
				if (canReceiveMails == 1 && user.getMailEnabled() == 1 && user.getSettingInt("EmailCustomerTransaction") == 1 && isNotBlank(cEmail) && MailSender.isValidAddress(cEmail)) {
					runInBackground(new InvoiceEmailTask(this, user, invId, response, request, getContext()));
				}

				// The reply carries the invoice ID; without initialization it also carries the
				// time, user ID and staff name.
				if (user.initialized) {
					appendTransactionId(xml, user, invId);
				} else {
					xml.append("<TransactionID val=\"" + invId + "\" DateTime=\"" + sdatetime + "\" UserID=\"" + user.getUserId() + "\" StaffName=\"" + user.getFullTitledName() + "\" />");
				}
			} catch (final SQLException e) {
				logSqlError(db.getLastQuery(), e, user, getServletName());
			} catch (Exception e) {
				user.setError(e.getMessage());
			}
			appendReply(builder, user, xml.toString());
			break;
		default:
			// check previous balances should be closed before you can make any transaction
			if (!BalanceCheck.checkPreviousBalancesClosed(request, builder, db, user)) {
				user.setError(user.getSettingText("SpecialException"));
				break;
			}
			writeScripts(request, builder, user, db, pg, true);
			writeLayout(request, builder, user, db, pg, true);
			writeCartScripts(request, builder, user, db, pg, true);
			break;
		}
		renderResponse(request, response, db, user, translateLabel(user, "Write") + " " + translate2(user, user.getInvoiceLabel()), builder, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_InvoiceWrite";
	}
}
