/*
 * Handles the proforma write page. Modes 4 and 5 validate and store a posted proforma; the default
 * mode renders the entry form and cart scripts. Every branch ends in renderResponse. In storing
 * modes, customer, items, VAT and discounts are parsed from request parameters, and the totals are
 * recomputed on the server. The header, item lines and custom-field row are written in one
 * database transaction. After commit, the code logs, sets a notice, notifies users, optionally
 * queues PInvoiceEmailTask to email the customer, and answers with an XML TransactionID element
 * through appendReply.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_PInvoiceWrite", urlPatterns = { "/Sales_PInvoiceWrite", "/Sales_PInvoiceWrite.jsp" })
public class PInvoiceWriteServlet extends InvoiceWriteBase {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db , UserContext user ) {
		renderPage(request, response, user, db);

		hasModuleAccess(request, user, db,  "14" , true);

		final String pg = getScriptName(request);

		StringBuilder builder = new StringBuilder();

		// Modes 1 to 3 add nothing to the builder, so only the shared renderResponse output is
		// produced for them.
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
				// Resubmission, closed previous balances and the entry limit are all checked
				// before any parsing or writing, so a rejected request leaves no rows.
				checkResubmission(request, db, user);
				if (!BalanceCheck.checkPreviousBalancesClosed(request, builder, db , user)) {
					throwException( user.getSettingText("SpecialException"));
					return;
				}

				enforceEntryLimit(db, user, "`invoicep`",  user.getQuotationLabel());

				final String offlineId = getHtmlEscapedParam(request, "offlineid");
				// Holds a ready SQL fragment: either the bare word NULL or the escaped value in
				// single quotes, e.g. offlineid X1 becomes 'X1'.
				String _offlineid = ("NULL");
				if (isNotBlank(offlineId)) {
					_offlineid = "'" + sqlText(offlineId) + "'";
				}

				String customerid = getHtmlEscapedParam(request, "CustomerID");
				String customerIDA = "0";

				// Type 0 means a new customer: CustomerID becomes "0", and the ID returned by
				// insertCustomer is stored as CustomerIDA. A blank name is rejected first.
				if (getAbsIntValue(request, "customertype") == 0) {
					customerid = "0";
					final String customerName = getHtmlEscapedParam(request, "NewCustomerName");
					final String customerAddress = getHtmlEscapedParam(request, "NewCustomerAddress");
					final String customerMobile = getHtmlEscapedParam(request, "NewCustomerMobile");
					if (isBlank(customerName)) {
						throwException( translateLabel(user, "At least the name of the new")+ " "+ translateLabel(user,user.getCustomerLabel()) + " " + translateLabel(user,"should be provided"));
					}
					customerIDA = insertCustomer(request, builder, user, db, customerName, customerAddress, customerMobile);
				} else {

					// IDs such as OF123 are offline references and are resolved through `OF_ID` to
					// the real `ID`. Zero or several matches abort the write. A plain "OF" of
					// length 2 or 3 is passed through unchanged.
					if (customerid.length() > 3 && customerid.substring(0, 2).equals("OF")) {
						final QueryResult rs = db.query("select `ID` from `customers` where `OF_ID`='" + sqlText(customerid) + "'");
						if (rs.getRowCount() != 1) {
							throw new Exception(translateLabel(user,"Could not find")+ " " +  translateLabel(user,user.getCustomerLabel())+ " "+translateLabel(user,"with specified offline")+ " ID:" + customerid + " "+translateLabel(user,"try sync later"));
						}
						rs.next();
						customerid = rs.getString("ID");
						rs.close();
					}
				}

				float vatRate = user.vatRate;
				int vatInclusive = user.vatInclusive;

				// Request values for VatRate and VatInclusive override the user's defaults only
				// when the parameter is non-blank.
				if (isNotBlank(getParamString(request, "VatRate"))) {
					vatRate = getAbsFloatParam(request, "VatRate");
				}
				if (isNotBlank(getParamString(request, "VatInclusive"))) {
					vatInclusive = getAbsIntParam(request, "VatInclusive");
				}

				double taxablesTotal = 0;
				double totalAmount = 0;
				double extraTotal = 0.00;
				double discount =0;
				// A header discount is read only when the customer-discount setting equals 1;
				// otherwise it stays 0.
				if (user.getCustomersCanGetDiscountDuringInvoicing() == 1) {
					 discount = getAbsDoubleParam(request, "Discount");
				}
				double total = getAbsDoubleParam(request, "Total");
				double vat = getAbsDoubleParam(request, "Vat");

				final String rsitems = getHtmlEscapedParam(request, "Items");

				final String itemsData = trimString(getParamText(request, "ItemsData"));
				final int currencyId = getAbsIntValue(request, "Currency");

				if (isBlankObject(currencyId)) {
					throw new Exception(translateLabel(user,"Transaction Currency  not provided"));
				}

				final float toGCRate = user.getCurrencyRateById(currencyId);
				if (isBlank(customerid)) {
					throw new Exception("No " + user.getCustomerLabel() + " Selected ");
				}
				// The client total is rounded only for this zero check; for example, 0.4 rounds to
				// 0 and is rejected. The stored total is recomputed below.
				final int _total = (int) Math.round(total);

				if (_total == 0) {
					throw new Exception( translateLabel(user,"The total on the transaction cannot be 0 "));
				}
				// Same NULL-or-quoted literal pattern as _offlineid, so the INSERT can embed it
				// unquoted.
				final String _qvalidto  = getZonedDateParam(request, user , "QValidTo");
				String qvalidto = "NULL";
				if(isNotBlank(_qvalidto )) {
					qvalidto = "'" +_qvalidto + "'";
				}

				final String notes = getHtmlEscapedParam(request, "Notes");
				// item data

				final String items[] = splitString("\n", itemsData);

				// ItemsData holds 8 newline-separated fields per item: source, ID, quantity, unit
				// price, a flag, UnitPriceA, item discount and note. The arrays are sized by
				// integer division, so 16 lines give 2 items. A count that is not a multiple of 8
				// makes the loop index past the arrays and throws.
				final int ulen = lengthOf(items);
				final int itemdatalen = 8;
				final String[] itemsSource = new String[(ulen / itemdatalen)];
				final int[] itemIDs = new int[(ulen / itemdatalen)];

				final double[] quantities = new double[(ulen / itemdatalen)];
				final double[] uprices = new double[(ulen / itemdatalen)];
				final double[] auprices = new double[(ulen / itemdatalen)];
				final double[] idiscounts = new double[(ulen / itemdatalen)];
				final String[] inotes = new String[(ulen / itemdatalen)];
				final String[] inonTaxable = new String[(ulen / itemdatalen)];
				int itemIndex = -1;
				for (int u = 0; u < ulen; u = u + itemdatalen) {
					itemIndex++;
					itemsSource[itemIndex] = htmlEscape(items[u]); // item
					itemIDs[itemIndex] = parseIntSafe(htmlEscape(items[u + 1]));
					quantities[itemIndex] = parseDoubleSafe(htmlEscape(items[u + 2]));
					uprices[itemIndex] = parseDoubleSafe(htmlEscape(items[u + 3]));
					inonTaxable[itemIndex] = htmlEscape(items[u + 4]);
					auprices[itemIndex] = parseDoubleSafe(htmlEscape(items[u + 5]));
					idiscounts[itemIndex] = parseDoubleSafe(htmlEscape(items[u + 6]));
					inotes[itemIndex] = htmlEscape(items[u + 7]);

					// Trailing underscores are stripped from the note.
					inotes[itemIndex] = removeTrailingChar( inotes[itemIndex], '_');

					// totalAmount sums quantity times unit price for every item. Only items whose
					// field 4 equals "1" (case-insensitively) also count toward taxablesTotal,
					// which alone drives the VAT.
					totalAmount += (identityDouble(quantities[itemIndex]) * identityDouble(uprices[itemIndex]));

					if (equalsIgnoreCaseNullable(inonTaxable[itemIndex], "1")) {
						taxablesTotal += (identityDouble(quantities[itemIndex]) * identityDouble(uprices[itemIndex]));
					}

					// This check runs after the sums, but the exception stops the whole request,
					// so the sums are never used.
					if (quantities[itemIndex] <= 0) {
						throwException(  translateLabel(user, "Quantity not provided for one of the items"));
					}

				}

				final int itidslen = itemIDs.length;
				// Per-item discounts survive only when the discount setting is 1 and the user has
				// access ID 42.
				if(user.getCustomersCanGetDiscountDuringInvoicing() != 1 || !user.hasAccessId(42)){
					for (int i = 0; i < itidslen; i++) {
						idiscounts[i]=0;
					}
				}
				boolean appliedItemDiscount = false;
				for (int i = 0; i < itidslen; i++) {
					if(idiscounts[i]>0){
						appliedItemDiscount = true;
						break;
					}
				}

				 // Item discounts and a header discount are exclusive: any positive item discount
				 // cancels the header discount.
				 if(appliedItemDiscount) {
					 discount = 0;
				 }




				// reformat vat
				final double computedVat = Math.round((vatRate / 100) * taxablesTotal * 100.00) / 100.00;

				// computedVat is the rate percent of taxablesTotal rounded to cents, e.g. 16 and
				// 1000 give 160.00. When inclusive, that VAT is taken out of totalAmount, so 1000
				// leaves 840 before the discount.
				if (vatInclusive == 1) {
					extraTotal = totalAmount - computedVat;
				} else
				{
					extraTotal = totalAmount;
				}

				extraTotal = extraTotal - discount;

				// Both checks end with the server-computed value, so the posted Total and Vat are
				// never stored.
				if (extraTotal != total) {
					total = extraTotal;
				}

				if (computedVat != vat) {
					vat = computedVat;
				}

				// A header discount is spread over the items as a fraction of the gross amount.
				// Example: total 790, vat 160 inclusive and discount 50 give 50/1000 = 0.05, so a
				// UnitPriceA of 200 gets 10.00, rounded to autoPriceDecimalPlaces.
				if(!appliedItemDiscount && discount>0) {
					double per100 = discount / (total+ (vatInclusive * vat) + discount);
					for (int i = 0; i < itidslen; i++) {
						idiscounts[i] = roundDouble( per100 * identityDouble(auprices[i]),user.autoPriceDecimalPlaces);
					}
				}

				// Everything from here to commit belongs to one transaction, including the
				// customer check, so a missing customer aborts before any insert.
				db.begin();

				final QueryResult customerInfoRs = db
						.query(" select `ID`,`Email`,`CanReceiveEmail` from `customers`  where  `ID`='" + sqlText(customerid) + "'");

				customerInfoRs.next();

				if (isNullObject(customerInfoRs.getString("ID"))) {
					throw new Exception("" + user.getCustomerLabel() + " Account Not Found for ID:" + customerid);
				}

				final String cEmail = customerInfoRs.getString("Email");
				final int canReceiveMails = customerInfoRs.getInt("CanReceiveEmail");

				// The ID column gets NULL so the database assigns it. Both timestamp columns take
				// UTC_TIMESTAMP(), and the pair is read back below for the XML reply.
				String query1 = "INSERT INTO `invoicep` (`ID` ,`OF_ID`,`DateTime` ,`DateTime_`,`QValidTo`,`CustomerID` ,`CustomerIDA` ,`Currency`,`Total`,`Vat`,`Discount` ,`UserID`,`LocationID`," + "`VatInclusive`,`ToGCRate`,`Notes`)VALUES (NULL ,"
						+_offlineid +", UTC_TIMESTAMP() ,UTC_TIMESTAMP() ," + qvalidto	+", '" + sqlText(customerid) + "','" + sqlText(customerIDA) + "', '" + currencyId + "'," + "'" + (total) + "', '"
						+ vat + "', '" + discount+  "','" + user.getUserId()
						+ "', '" + user.getLocationId() + "'," +vatInclusive+","+toGCRate+",'" + sqlText(notes) + "')";

				db.execute(query1);
				final int invId = db.getLastInsertId();

				// READ IT BACK FROM DATABASE

				final QueryResult invrs = db.query(" select `DateTime`,`DateTime_`  from `invoicep`  where  `ID`='" + invId + "'");

				invrs.next();
				final String sdatetime = invrs.getString("DateTime") + " " + invrs.getString("DateTime_");


				final int _len = itemIDs.length;
				for (int i = 0; i < _len; i++) {
					// Source "0" rows go to `servicesitemsp` after the service must exist; source
					// "1" rows go to `productsitemsp` after a stock lookup at the user's location.
					// Any other source value writes no line.
					if (equalsIgnoreCaseNullable(itemsSource[i], "0")) {

						final QueryResult rs = db.query("select `ID`,`Price`,`Name` from `services` where `ID`=" + itemIDs[i]);

						if (db.rowCount(rs) < 1) {
							throwException("The Specified Service  Record ID:" + itemIDs[i] + " Not Found");
						}

						rs.next();

						if (isBlank(rs.getString("ID"))) {
							throwException("The Specified Service Record Not Found");
						}

						query1 = "INSERT INTO `servicesitemsp` (`PInvoiceID` ," + "`ServiceID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount` )" + "VALUES ('" + invId + "', '" + itemIDs[i] + "', '"
								+ sqlText(inotes[i]) + "', '" + quantities[i] + "','" + uprices[i] + "', '" + auprices[i]+"','"+idiscounts[i]+"')";
						db.execute(query1);

					} else if (equalsIgnoreCaseNullable(itemsSource[i], "1")) {

						final Map<String, String> vars = new HashMap<>();
						vars.put("StockID", itemIDs[i] + "");
						vars.put("LocationID", "" + user.getLocationId());

						final QueryResult rs = db.query("SELECT " + SqlQueries.buildStockQuery(vars));
						rs.next();

						if (isBlank(rs.getString("ID"))) {
							throwException(translateLabel(user,"The Specified Stock Record Not Found"));
						}

						query1 = "INSERT INTO `productsitemsp` (`PInvoiceID` ," + "`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount` )" + "VALUES ('" + invId + "', '"
								+ itemIDs[i] + "', '" + sqlText(inotes[i]) + "', '" + quantities[i] + "','" + uprices[i] + "', '" + auprices[i]+"','"+idiscounts[i]+"')";
						db.execute(query1);
					}
				}

				// A custom-field row is always inserted for the new ID, but the UPDATE runs only
				// when buildCustomFieldFilters returns a non-blank SET list; otherwise the
				// statement would end in "set  where".
				query1 = "INSERT INTO `invoicep_cust` (`__ID`) values ('" + invId + "' )";

				db.execute(query1);

				query1 = "update `invoicep_cust`  set ";

				final String customFields = buildCustomFieldFilters("invoicep", -2, null, request, builder, user , db);

				query1 = query1 + customFields;

				query1 = query1 + " where `__ID`=" + invId;

				if (isNotBlank(customFields)) {
					db.execute(query1);
				}

				loadConfiguration( request,  db , user);

				// A false commit is turned into an error with the database's last message, so
				// logging, notices and email are skipped.
				if (!db.commit()){
					throwError (db.getLastError ());
				}

				String logmsg = translate2(user,"Wrote")+ " " +   translate2(user,user.getQuotationLabel())+ " "+translate2(user,"with")+ " ID:" + invId + " " + translate2(user,"to") + " "+translate2(user,user.getCustomerLabel())+": "  + customerid ;

				logActivity(request, user, db,      logmsg);

				user.setNotice(translateLabel(user,user.getQuotationLabel()) + " "+translateLabel(user,"with") + " ID: " + invId + " "+translateLabel(user,"written to")+ " " + user.getCustomerLabel()
				+ ": " + customerid + " "+translateLabel(user,"Amount")+":"+user.getCurrencyEntityById( currencyId ) + (extraTotal + computedVat)

						+ (user.initialized?""
								:"<br/><a  onclick='loadPrintPop(\"Sales_InvoicePrinter.jsp?rto=1&ID=" + invId + "&type=p\",\""
										+ translateLabel(user,"Print") + " " + user.getQuotationLabel() + ":" + invId + "\"); return false;'>"+translateLabel(user,"Open") +" " + user.getQuotationLabel() + " "+translateLabel(user,"for print")+" </a>"));

				notifyUsers(user, db, 35,       logmsg,        "|loadPrintPop('Sales_InvoicePrinter.jsp?rto=1&ID=" + invId + "&type=p','Print " + user.getQuotationLabel() + ":" + invId + "'); return false;");

				// Email is queued only when the customer accepts email, mail is enabled, the
				// EmailCustomerTransaction setting is 1 and the address is non-blank and valid.
				// The task gets the invoice ID and renders its own copy later.
				if (Integer.valueOf(canReceiveMails) == 1 && user.getMailEnabled() == 1 && user.getSettingInt("EmailCustomerTransaction") == 1 && isNotBlank(cEmail) && MailSender.isValidAddress(cEmail)) {
					final ServletContext ctx = getContext();
					runInBackground(new PInvoiceEmailTask(this, user, invId, response, request, ctx));
				}

				// Initialized users get the shared appendTransactionId format; others get an
				// inline element with ID, the read-back date-time and the user ID.
				if (user.initialized) {
					appendTransactionId(xml, user, invId);
				} else {
					xml.append("<TransactionID ");
					xml.append("val=\"" + invId + "\" ");
					xml.append("DateTime=\"" + sdatetime + "\" ");
					xml.append("UserID=\"" + user.getUserId() + "\" ");
					xml.append(" />");
				}
				invrs.close();
			} catch (final SQLException e) {
				logSqlError(db.getLastError(), e, user, getServletName());
			} catch (Exception e) { 
				user.setError(e.getMessage());
			}
			appendReply(builder, user, xml.toString());
			break;
		default:

			// check previous balances should be closed before you can make any transaction
			if (!BalanceCheck.checkPreviousBalancesClosed(request, builder, db ,user)) {
				user.setError( user.getSettingText("SpecialException"));
				break;
			}

			writeScripts( request,  builder, user, db, pg , false);
			writeLayout( request,  builder, user, db, pg , false);
			writeCartScripts( request,  builder, user, db, pg  , false);
			break;

		}
		renderResponse(request, response, db, user,  translateLabel(user,"Write")+ " " +  translate2(user,user.getQuotationLabel()), builder, rpMode);
	}

	// Doubles backslashes and single quotes so the value can sit inside a quoted MySQL literal.
	// Null is returned as null, and string concatenation then embeds it as the text null.
	private static String sqlText(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_PInvoiceWrite";
	}
 
}
