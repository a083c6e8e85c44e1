/*
 * Builds a supplier ledger report from request parameters. rpMode 1 produces an HTML table with a
 * summary panel, rpMode 2 produces a `<data>` fragment of `Result` and `Totals` elements, and any
 * mode other than 1 to 5 produces the search form whose target area receives the report. In modes
 * 1 to 3 the supplier row is loaded first. Journals and unlinked payment vouchers in the date
 * range are then merged, and the first merged row is used to fetch a brought-forward balance from
 * its source table. Rows are streamed in order to accumulate totals and the closing balance, and
 * the builder is then handed to renderResponse together with the mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns map to this one servlet, so either path reaches the same processRequest.
 */
@WebServlet(

		name = "Supp_Ledger",

		urlPatterns = {"/Supp_Ledger", "/Supp_Ledger.jsp",

		})

public class SupplierLedgerServlet extends BaseServlet {

	// Lombok's SneakyThrows lets the checked Exception thrown for a blank supplier ID, and any
	// checked exceptions from the query calls, propagate without a throws clause.
	@Override
	@SneakyThrows
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {

		renderPage(request, response, userContext, db);

		hasModuleAccess(request, userContext, db, "246", true);

		String scriptName = getScriptName(request);


		StringBuilder builder = new StringBuilder();
		// The mode chooses the output: 1 is HTML, 2 is markup elements, 3 runs the queries but
		// appends nothing, 4 and 5 append nothing, and any other value renders the search form.
		int rpMode = getIntParam(request, "rpMode");
		switch (rpMode) {
		case 1:
		case 2:
		case 3:

			String supplierID = getSanitizedParam(request, "SupplierID");
			// A blank SupplierID aborts with an exception whose message uses the configurable
			// supplier label rather than a fixed word.
			if (isBlank(supplierID)) {
				throw new Exception(userContext.getSupplierLabel() + " not specified");
			}
			// SCompanyDets supplies the supplier details for the HTML summary panel; when no row
			// matches, the else branch sets an error and returns before renderResponse is reached.
			QueryResult SCompanyDets = db.executeQuery(" select * from `suppliers`  where  `ID`='" + supplierID + "'");
			if (SCompanyDets.next()) {

				String startDate = getStartDateFilter(request, userContext);
				String stopDate = getStopDateFilter(request, userContext);
				// Any value other than 1 is normalised to 0, so only an explicit 1 enables
				// per-currency columns.
				int showEachCurrency = getIntParam(request, "showeachcurrency") == 1 ? 1 : 0;
				// The map is created only when HTML mode has per-currency columns enabled, and the
				// later per-currency lookups run under that same condition.
				Map<Integer, CurrencyTotals> currencyTotals = null;
				double BalC_O = 0.0;
				// Rs receives the merged ledger. A journal with Type 1 becomes row Type 3 with its
				// amount in Credit, and any other journal becomes Type 4 with its amount in Debit.
				// Vouchers are Type 5 debits. Debit and Credit are Amount times ToGCRate, while
				// DAmount keeps the unconverted amount. Sorting by DateTime and then Type places
				// journals before vouchers that share a timestamp, and UNION drops exactly
				// duplicated rows.
				QueryResult Rs;
				String BalWording = "";
				// Journals and payment vouchers not linked to a journal, merged in date order
				Rs = db.executeQuery(" select * from ( "
						+ " select `SLTID`,`SLTType`,TIMESTAMP(concat(`DateTime`,' ',`DateTime_`)) as  `DateTime`,"
						+ " `DateTime` as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`,"
						+ "IF(`Type`=1,3,4) as `Type`,"
						+ "IF(`Type`=0,`Amount`*`ToGCRate`,0) as `Debit`,"
						+ "IF(`Type`=1,`Amount`*`ToGCRate`,0) as `Credit`,"
						+ " `SCurrentBal` as `Balance`, `Amount` as `DAmount`,`Type` as `IsCredit`,`Currency` "
						+ ",'Supp_JournalPrinter.jsp' as `Details` from `supp_journals` where `SupplierID`= '" + supplierID
						+ "' and `DateTime` BETWEEN '" + startDate
						+ "'  and '" + stopDate + "'" + " Union "

						+ " select `SLTID`,`SLTType`,TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as  `DateTime`,"
						+ " `DateRegistered` as `Date`, concat(`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`"
						+ ",5 as `Type`" + ",`Amount`*`ToGCRate` as `Debit`" + ",0 as `Credit`"
						+ ", `SCurrentBal` as `Balance`, `Amount` as `DAmount`,0 as `IsCredit`,`Currency` "
						+ ",'PVoucher_Printer.jsp' as `Details`"
						+ " from `pvoucher` where `SupplierID`= '" + supplierID
						+ "' and `SupplierJournalID`=0 and `DateRegistered` BETWEEN '" + startDate
						+ "'  and '" + stopDate + "'"

						+ ") as `Data`  order by `Data`.`DateTime` ASC,`Data`.`Type` ASC");
				// SN numbers each transaction row and becomes the Total Transactions figure in
				// both output formats.
				int SN = 0;
				int CAlt = 0;
				double totalDebit = 0;
				double totalCredit = 0;
				// Balance is overwritten by each row's stored SCurrentBal, so after the loop it
				// holds the last row's balance, or 0 when the range has no rows; it is not
				// computed from the totals.
				double Balance = BalC_O;
				// Data
				if (rpMode == 1) {
					appendString(builder, "<div  class=\"scrolldiv table-responsive\">" + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr>"
							+ "<th st=\"3\">" + translateLabel(userContext, "Date") + "</th>" + "<th st=\"0\">" + translateLabel(userContext, "Description")
							+ "</th>" + "<th st=\"0\">" + translateLabel(userContext, "Ref No") + "</th>");
					// Per-currency mode adds a Debit and a Credit column for every currency except
					// id 0, placed before the converted Debit, Credit and Balance columns.
					if (showEachCurrency != 0 && userContext.isMultiCurrency()) {
						currencyTotals = new HashMap<Integer, CurrencyTotals>();
						for (Currency c : userContext.currencies) {
							if (c.getId() == 0)
								continue;
							appendString(builder, "<th st=\"2\" class='remove_c_ifempty'>" + c.getName() + " (Debit)"
									+ "</th>");
							appendString(builder, "<th st=\"2\" class='remove_c_ifempty'>" + c.getName() + " (Credit)"
									+ "</th>");
						}
					}
					appendString(builder, "<th st=\"2\">" + translateLabel(userContext, "Debit") + "</th>"
							+ "<th st=\"2\">" + translateLabel(userContext, "Credit") + "</th>" + "<th st=\"2\">" + translateLabel(userContext, "Balance") + "</th>"
							+ "</tr>" + "</thead>" + "<tbody>");
				}
				if (rpMode == 2) {
					appendString(builder, "<data>");
				}

				//Formating Balance Brought Forward
				if (Rs.next()) {
					if ((Rs.getInt("SLTID") > 0)) {
						int sltID = Rs.getInt("SLTID");
						int sltType = Rs.getInt("SLTType");
						String tblWherefrom = "";
						String DTC = "DateTime", DTCC = "DateTime_";
						// SLTType 3 reads from supp_journals and 10 reads from pvoucher; each
						// table names its date and time columns differently. For example, SLTID 42
						// with SLTType 10 selects SCurrentBal, DateRegistered_ and DateRegistered
						// from pvoucher where ID is 42 for this supplier.
						switch (sltType) {

						case 3:
							tblWherefrom = "supp_journals";
							DTC = "DateTime";
							DTCC = "DateTime_";
							break;
						case 10:
							tblWherefrom = "pvoucher";
							DTC = "DateRegistered";
							DTCC = "DateRegistered_";
							break;
						}
						QueryResult bbBal_0 = db.executeQuery("select  `SCurrentBal`,"
								+ "`" + DTCC + "`," + "`" + DTC + "` as `Date` from `" + tblWherefrom + "` "
								+ "where " + "`ID`=" + sltID + " and `SupplierID`= '" + supplierID + "'");
						bbBal_0.next();
						BalC_O = bbBal_0.getDouble("SCurrentBal");
						BalWording = "Balance Brought Forward from "
								+ formatDateWithFallback(userContext.timeZoneOffset, bbBal_0.getString("Date"),
										bbBal_0.getString(DTCC));
						bbBal_0.close();
					}
				}
				// The cursor is rewound because the peek consumed the first row; without this the
				// main loop would skip the earliest transaction.
				Rs.beforeFirst();

				// Balance Brought Forward
				if (BalC_O != 0) {
					// A brought-forward of exactly zero emits no opening row here and no Balance
					// Brought Forward line in the summary.
					String tempBalClass = "";
					// Negative balances are styled red; zero and positive balances are styled
					// green.
					if (BalC_O < 0) {
						tempBalClass = "red";
					} else {
						tempBalClass = "green";
					}
					if (rpMode == 1) {
						appendString(builder, "<tr>" + "<td></td>" + "<td>" + BalWording + "</td>"
								+ "\t          <td></td>");
						// Two empty cells per non-zero currency keep the opening row aligned with
						// the per-currency header columns.
						if (showEachCurrency != 0 && userContext.isMultiCurrency()) {
							for (Currency c : userContext.currencies) {
								if (c.getId() == 0)
									continue;
								appendString(builder, "<td/><td/>");
							}
						}
						appendString(builder, "\t\t  <td class=\"red\">" + "</td> " + "\n"
								+ "<td class=\"green\">" + "</td> " + "\n" + "<td class=\""
								+ tempBalClass + "\">"
								+ formatDoubleWithPrefix(BalC_O, userContext.getCurrencyHtmlEntity()) + "</td>" + "   "
								+ "</tr>");
					}
					if (rpMode == 2) {
						// The opening element carries SN 0 because SN is only incremented inside
						// the transaction loop.
						appendString(builder, "<Result SN=\"" + SN + "\" " + "Date=\"" + "" + "\" \n"
								+ "Description=\"" + BalWording + "\" " + "RefNo=\"" + "" + "\" \n"
								+ "Debit=\"" + "" + "\" \n" + "Credit=\"" + "" + "\"\n" + "Currency=\" "
								+ (userContext.getCurrencyHtmlEntity()) + "\" " + "Balance=\"" + formatNumber(BalC_O, 2)
								+ "\" " + "class=\"" + tempBalClass + "\" " + "/>" + "\t");
					}
				}
				while (Rs.next()) {
					if (CAlt == 1) {
						CAlt = 0;
					} else {
						CAlt = 1;
					}
					SN++;
					// Totals accumulate the converted Debit and Credit columns, so they are in the
					// common currency even when per-currency columns are shown.
					totalCredit += Rs.getDouble("Credit");
					totalDebit += Rs.getDouble("Debit");
					Balance = Rs.getDouble("Balance");
					String tempBalClass = "";
					if (Balance < 0) {
						tempBalClass = "red";
					} else {
						tempBalClass = "green";
					}
					if (rpMode == 1) {
						appendString(builder, "<tr>" + "<td>" + formatDateWithFallback(userContext.timeZoneOffset,
								Rs.getString("Date"), getTimePart(Rs.getString("DateTime"))) + "</td>" + "<td>"
								+ Rs.getString("Description") + "</td>"
								+ "\t          <td><a onclick=\"loadPrintPop('" + Rs.getString("Details")
								+ "?ID=" + Rs.getString("RefNo") + "&rto=1','" + translateLabel(userContext, "Transaction Details") + ":" + Rs.getString("RefNo")
								+ "')\"" + "title=\"" + translateLabel(userContext, "View Transaction Details") + ": ID=" + Rs.getString("RefNo")
								+ "\" " + " >" + Rs.getString("RefNo") + "</a>" + "</td>");
						// Only the cells for the row's own currency are filled, with the
						// unconverted DAmount placed in the debit cell when IsCredit is 0 and in
						// the credit cell otherwise. Every other currency gets two empty cells.
						if (showEachCurrency != 0 && userContext.isMultiCurrency()) {
							for (Currency c : userContext.currencies) {
								if (c.getId() == 0)
									continue;
								if (Rs.getInt("Currency") == c.getId()) {
									appendString(builder, "<td class=\"red\">"
											+ (Rs.getInt("IsCredit") == 0 ? formatDoubleWithPrefix(Rs.getDouble("DAmount"),
													userContext.getCurrencyEntityById(Rs.getInt("Currency"))) : "")
											+ "</td>" + "<td class=\"green\">"
											+ (Rs.getInt("IsCredit") == 1 ? formatDoubleWithPrefix(Rs.getDouble("DAmount"),
													userContext.getCurrencyEntityById(Rs.getInt("Currency"))) : "")
											+ "</td>");
									// Per-currency totals are created lazily, keyed by currency
									// id, with slot 1 for debits and slot 2 for credits. For
									// example, a credit of 50 in currency 2 adds 50 to slot 2 of
									// the entry for id 2.
									CurrencyTotals cT = currencyTotals.get(Rs.getInt("Currency"));
									if (cT == null) {
										cT = new CurrencyTotals(Rs.getInt("Currency"));
										currencyTotals.put(Rs.getInt("Currency"), cT);
									}
									if (Rs.getInt("IsCredit") == 0) {
										cT.add(1, Rs.getDouble("DAmount"));
									} else {
										cT.add(2, Rs.getDouble("DAmount"));
									}
								} else {
									appendString(builder, "<td/><td/>");
								}
							}
						}
						appendString(builder, "\t\t  <td class=\"red\">"
								+ formatDoubleWithPrefix(Rs.getDouble("Debit"), userContext.getCurrencyHtmlEntity()) + "</td> " + "\n"
								+ "<td class=\"green\">" + formatDoubleWithPrefix(Rs.getDouble("Credit"), userContext.getCurrencyHtmlEntity())
								+ "</td> " + "\n" + "<td class=\"" + tempBalClass + "\">"
								+ formatDoubleWithPrefix(Rs.getDouble("Balance"), userContext.getCurrencyHtmlEntity()) + "</td>" + "   "
								+ "</tr>");
					}
					if (rpMode == 2) {
						appendString(builder, "<Result SN=\"" + SN + "\" " + "Date=\"" + Rs.getString("Date") + "\" "
								+ "Description=\"" + Rs.getString("Description") + "\" " + "RefNo=\""
								+ Rs.getString("RefNo") + "\" " + "Debit=\"" + formatNumber(Rs.getDouble("Debit"), 2)
								+ "\" " + "Credit=\"" + formatNumber(Rs.getDouble("Credit"), 2) + "\" " + "Currency=\" "
								+ (userContext.getCurrencyHtmlEntity()) + "\" " + "Type=\" " + Rs.getString("Type")
								+ "  \" \n" + "Balance=\"" + formatNumber(Rs.getDouble("Balance"), 2) + "\" " + "class=\""
								+ tempBalClass + "\" " + "/>" + "\t");
					}
				}
				// The ledger cursor is no longer needed once all rows have been emitted.
				Rs.close();
				// Totals and supplier summary

				if (rpMode == 1) {
					appendString(builder, "</tbody>");
					// The footer row exists only in per-currency mode. Its three leading empty
					// cells sit under Date, Description and Ref No, and the trailing empty cell
					// sits under Balance.
					if (showEachCurrency != 0 && userContext.isMultiCurrency()) {
						appendString(builder, "<tfoot><tr>");
						appendString(builder, "<th/><th/><th/>");
						for (Currency c : userContext.currencies) {
							if (c.getId() == 0)
								continue;
							// A currency with no rows in the range has no map entry, so a
							// throwaway CurrencyTotals is used to still render its footer cells;
							// it is not stored in the map.
							CurrencyTotals cT = currencyTotals.get(c.getId());
							if (cT == null) {
								cT = new CurrencyTotals(c.getId());
							}
							appendString(builder, "<th class=\"red\">" + formatDoubleWithPrefix(cT.getTotal(1),
									userContext.getCurrencyEntityById(c.getId())) + "</th>");
							appendString(builder, "<th class=\"green\">" + formatDoubleWithPrefix(cT.getTotal(2),
									userContext.getCurrencyEntityById(c.getId())) + "</th>");
						}
						appendString(builder, "<th class=\"red\">"
								+ formatDoubleWithPrefix(totalDebit, userContext.getCurrencyHtmlEntity()) + "</th>"
								+ "<th class=\"green\">" + formatDoubleWithPrefix(totalCredit, userContext.getCurrencyHtmlEntity())
								+ "</th>" + "<th/>" + "</tr></tfoot>");
					}
					appendString(builder, "</table></div>");
					// The summary panel shows supplier details from SCompanyDets beside the date
					// range, the optional brought-forward, the transaction count, the converted
					// totals and Balance as the carried-down figure.
					appendString(builder, "<div class=\"col-sm-6\" >" + "          <table class=\"table table-condensed table-striped table-hover\" >" + "<tr>"
							+ "<td>" + translateLabel(userContext, userContext.getSupplierLabel()) + "-ID" + ":</td>" + "<td>" + SCompanyDets.getString("ID") + "</td>" + "</tr>"
							+ "<tr>" + "<td>" + translateLabel(userContext, "Contact Name") + " :</td>" + "<td>" + SCompanyDets.getString("ContactName") + "</td>" + "</tr>"
							+ "<tr>" + "<td>" + translateLabel(userContext, "Company Name") + ":</td>" + "<td>" + SCompanyDets.getString("CompanyName") + "</td>"
							+ "</tr>" + "<tr>" + "<td>" + translateLabel(userContext, "Address") + ":</td>" + "<td>" + SCompanyDets.getString("Address") + "</td>" + "</tr>"
							+ "<tr>" + "<td>" + translateLabel(userContext, "Mobile Number") + ": </td>" + "<td>" + SCompanyDets.getString("MobileNumber") + "</td>"
							+ "</tr>" + "</table>" + "</div>" + "<div class=\"col-sm-6\" >" + ""
							+ "          <table class=\"table table-condensed table-striped table-hover\" >" + ""
							+ "<tr>" +
							"<td    >" + translateLabel(userContext, "Duration of time") + ":</td>" +
							"<td class=\"bold\" >" + formatDateWithFallback(userContext.timeZoneOffset, startDate, "") + "  TO  " + formatDateWithFallback(userContext.timeZoneOffset, stopDate, "")
							+ "</td>" +
							"</tr>" + (BalC_O != 0 ? ""
									+ "             <tr>" + "<td>" + translateLabel(userContext, "Balance Brought Forward") + ":</td>"
									+ "<td class=\"bold\" >" + formatDoubleWithPrefix(BalC_O, userContext.getCurrencyHtmlEntity()) + "</td>" + "</tr>"
									: "") + "<tr>" +
							"<td    >" + translateLabel(userContext, "Total Transactions") + ":</td>" +
							"<td class=\"bold\" >" + formatDouble((double) SN) + "</td>" +
							"</tr>" + "<tr>" + "<td>" + translateLabel(userContext, "Total Debit") + ":</td>"
							+ "<td class=\"bold\" >" + formatDoubleWithPrefix(totalDebit, userContext.getCurrencyHtmlEntity()) + "</td>"
							+ "</tr>" + "<tr>" + "<td>" + translateLabel(userContext, "Total Credit") + ":</td>"
							+ "<td class=\"bold\" >" + formatDoubleWithPrefix(totalCredit, userContext.getCurrencyHtmlEntity()) + "</td>" + "</tr>"
							+ "<tr>" + "<td>" + translateLabel(userContext, "Balance Carried Down") + ":</td>" + "<td class=\"bold\" >"
							+ formatDoubleWithPrefix(Balance, userContext.getCurrencyHtmlEntity()) + "</td>" + "</tr>" + "</table>" + "</div>");
				}
				if (rpMode == 2) {
					// The Totals element mirrors the HTML summary panel, with BalanceC_O carrying
					// the last row's stored balance.
					appendString(builder, "<Totals "
							+ "\n" +
							"   \t\tbaalancebroughtforward=\"" + formatNumber(BalC_O, 2) + "\" " +
							"   \t\tTotalTransactions=\"" + formatDouble((double) SN) + "\" " +
							"TotalDebit=\"" + formatNumber(totalDebit, 2) + "\" " +
							"TotalCredit=\"" + formatNumber(totalCredit, 2) + "\" " +
							"BalanceC_O=\"" + formatNumber(Balance, 2) + "\" " +
							"Currency=\"" + (userContext.getCurrencyHtmlEntity()) + "\" " +
							"   " + "\n" +
							"   " +
							"/>" + "</data>");
					// The supplier cursor is closed in this markup branch after its final use.
					SCompanyDets.close();
				}
			} else {
				// A supplier ID with no matching row ends the request with an error reply instead
				// of a report.
				userContext.setError("You are not allowed to view info for the specified record");
				appendReply(builder, userContext, null);
				return;
			}
			break;
		// Modes 4 and 5 append nothing, so renderResponse receives an empty builder.
		case 4:
		case 5:

			break;
		default:
			/*
			 * Normal Rendering mode
			 */
			writeSearchBox(builder, userContext, scriptName, new String[] {});
			// The picker's change callback empties this script's datatarget element, clearing a
			// report built for the previously chosen supplier.
			renderPopupPickerWithoutValue(builder, userContext, "supplierpicker", "SupplierID",
					translateLabel(userContext, userContext.getSupplierLabel()) + "-ID",
					new String[] { "onchangecallback",
							"$('#" + scriptName
									+ "datatarget').empty();" });
			// The per-currency checkbox is offered only to multi-currency users, which matches the
			// condition that gates the extra columns in the report.
			if (userContext.isMultiCurrency()) {
				renderCheckboxWithScript(builder, userContext, "showeachcurrency", "1", "0", true, translateLabel(userContext, "Show each transacted currency column"), null,
						new String[] {});
			}
			renderBlankDateRange(builder, userContext);
			writeChartDataTargets(builder, userContext, scriptName, translateLabel(userContext, "Get") + " "
					+ translateLabel(userContext, "Ledger"));
			break;
		}
		// The page title combines the supplier label with a translated "Ledger", and rpMode is
		// passed through to renderResponse.
		renderResponse(request, response, db, userContext, userContext.getSupplierLabel() + "s "
				+ translateLabel(userContext, "Ledger"), builder, rpMode);

	}

	@Override
	public String getServletInfo() {
        // The servlet reports a fixed identifier matching its registered name.
        return "Servlet/Page " + "Supp_Ledger";
    }


}
