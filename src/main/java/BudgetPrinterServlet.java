/*
 * Builds an HTML report that compares one company budget's target figures with actual totals
 * recorded over the budget's date range. processRequest loads the budget row named by the ID
 * parameter, limited to the user's own location unless the user has access to module 60 or 63. It
 * sums invoices, receipts, approved payment vouchers and approved expenses for that period, and
 * puts those actual figures into columns of the loaded row. It then writes a four-column summary,
 * followed by four detail sections: sales, payments received, payouts and expenditures. Each
 * section is grouped by budget category, with one row per subcategory item and a subtotal row. All
 * markup is added to one StringBuilder, which renderResponse sends at the end.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for rendering budget details page.
 */
@WebServlet(name = "Fin_BudgetPrinter", urlPatterns = {
    "/Fin_BudgetPrinter",
    "/Fin_BudgetPrinter.jsp"
})
public class BudgetPrinterServlet extends BaseServlet {

    // Reads its inputs from the request, loads the budget named by ID and writes the whole report
    // into one builder. The queries draw on the budget row (rsc) for its ID, StartDate, StopDate
    // and LocationID, so that row must be loaded before any section is built.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);

        // Check Permission to user module
        hasAnyModuleAccess(request, user, db, "62,63", true);

        // Get the script name
        String scriptname = getScriptName(request);
        // Initialize
        StringBuilder b = new StringBuilder();
        // rpMode is read as an integer and is not used again until it is passed unchanged to
        // renderResponse as the last step.
        int rpMode = getIntParam(request, "rpMode");
        String classname = "", loccondition = "";
        int counter = 0, count = 0;
        QueryResult rsc = null;
        // Item rows alternate between these two CSS classes. count starts at 0 and flips before
        // each row, so the first item in a category gets index 1 ("even"), the second gets "odd",
        // and so on.
        String[] tblrowcolor = new String[]{"odd", "even"};
        // The default of 1 holds unless the CurrencyOption parameter is a non-null string. In that
        // case getCurrencyOption parses the request value.
        int CurrencyOption = 1;
        String currencyException = "";
        if (isNotNullString(getParamString(request, "CurrencyOption"))) {
            CurrencyOption = getCurrencyOption(request);
        }
        // The returned SQL fragment is placed right after the amount expression inside each sum,
        // as in sum(`Amount`<fragment>), so that it applies to every summed row.
        currencyException = getCurrencyColumnSql(CurrencyOption);
        // Every amount cell passes this id to getCurrencyEntityById to get the label printed
        // before the number. The id is never reassigned here, so all cells show the same label.
        int CurrencyID = 0;
        // Only a non-blank ID parameter leads to the budget lookup. Without one, an error message
        // is added to the builder and finishResponse is called.
        if (isNotBlank(getParamString(request, "ID"))) {
            String id = getSanitizedParam(request, "ID");
            // The sanitized ID is placed inside quotes and appended to the select built by
            // SqlQueries. That builder already ends in a WHERE clause, because this text starts
            // with "and".
            String sqls = "SELECT " + SqlQueries.buildCompanyBudgetSelect()
                    + " and `company_budget`.`ID`='" + id + "' ";
            // If the user lacks access to module 60 or 63, the lookup also requires the budget's
            // LocationID to equal the user's location. A budget from another location then returns
            // no row and takes the "not found" path.
            if (!user.hasAnyAccess("60,63")) {
                sqls += " and  `LocationID`='" + user.getLocationId() + "' ";
            }
            rsc = db.query(sqls);
            // The cursor is moved onto the single matching row. A blank ID column is then treated
            // as the sign that no budget matched.
            rsc.next();
            if (isBlank(rsc.getString("ID"))) {
                user.setError(translateLabel(user, "Budget") + " " + translateLabel(user, "Details") + " " + translateLabel(user, "not found"));
                appendMessages(b, user);
                finishResponse(response, b);
            }
            // A blank or zero LocationID marks a global budget: loccondition stays empty, and
            // every query below sums across all locations. Any other value is kept as text and
            // added as a LocationID filter on each actual-value query.
            if (isNotBlank(rsc.getString("LocationID")) && rsc.getInt("LocationID") != 0) {
                loccondition = rsc.getString("LocationID");
            } else {
                loccondition = "";
            }
            // From here on, currencyException is reset to the fragment for option 1. Every
            // actual-value query below, in all four sections, therefore uses that fragment
            // whatever CurrencyOption the request carried.
            currencyException = getCurrencyColumnSql(1);
            // Four single-row derived tables are joined without any join condition into a single
            // row with four columns. Each wraps its sum in ifnull(...,0), so a period with no
            // matching rows gives 0 rather than NULL. BETWEEN includes both StartDate and
            // StopDate. The sales total sums Total plus Vat over invoices, without any category
            // filter.
            String actualbudget = "select `actualsalestable`.*,"
                    + "`actualincometable`.*,"
                    + "`actualpayouttable`.*,"
                    + "`actualexpensetable`.* from("
                    + "select ifnull(sum((`Total` + `Vat`)" + currencyException + "),0) as `ActualSales` from `invoice` where  "
                    + "`DateTime` BETWEEN '" + rsc.getString("StartDate") + "'  and '" + rsc.getString("StopDate") + "'  ";
            // Every derived table has its own WHERE clause, so the location filter must be added
            // to each one separately. Leaving one out would make that column sum across all
            // locations while the others were filtered.
            if (isNotBlank(loccondition)) {
                actualbudget += " and `LocationID`='" + loccondition + "' ";
            }
            actualbudget += ") as `actualsalestable`," + ""
                    + "(select ifnull(sum(`Amount`" + currencyException + "),0) as `ActualIncome` from `receipts` where  "
                    + "`DateTime` BETWEEN '" + rsc.getString("StartDate") + "'  and '" + rsc.getString("StopDate") + "'  ";
            if (isNotBlank(loccondition)) {
                actualbudget += " and `LocationID`='" + loccondition + "' ";
            }
            // The income total counts only receipts whose subcategory appears among this budget's
            // Type 1 items. In the same way, payouts use Type 3, expenses use Type 0, and the
            // sales sections below use Type 2.
            actualbudget += " and `SubCategoryID` in (select `SubCategoryID` from `company_budgetitem` where `BID`='" + rsc.getString("ID") + "' and `Type`=1"
                    + ")"
                    + ") as `actualincometable`," + ""
                    + "("
                    + "select ifnull(sum(`Amount`" + currencyException + "),0) as `ActualPayout` from `pvoucher` where `Approved`=1 and "
                    + "`Date` BETWEEN '" + rsc.getString("StartDate") + "'  and '" + rsc.getString("StopDate") + "'  ";
            if (isNotBlank(loccondition)) {
                actualbudget += " and `LocationID`='" + loccondition + "' ";
            }
            actualbudget += " and `SubCategoryID` in (select `SubCategoryID` from `company_budgetitem` where `BID`='" + rsc.getString("ID") + "' and `Type`=3"
                    + ")"
                    + ") as `actualpayouttable`," + ""
                    + "("
                    + "select ifnull(sum(`Amount`" + currencyException + "),0) as `ActualExpense` from `expensies` where `Approved`=1 and "
                    + "`DateTime` BETWEEN '" + rsc.getString("StartDate") + "'  and '" + rsc.getString("StopDate") + "'  ";
            if (isNotBlank(loccondition)) {
                actualbudget += " and `LocationID`='" + loccondition + "' ";
            }
            actualbudget += " and `SubCategoryID` in (select `SubCategoryID` from `company_budgetitem` where `BID`='" + rsc.getString("ID") + "' and `Type`=0"
                    + ")"
                    + ") as `actualexpensetable`"
                    + "\t";
            QueryResult actualresult = db.executeQuery(actualbudget);
            actualresult.next();
            // The four actual totals are copied into the budget row's columns. The summary table
            // and difference calculations below then read target and actual values from the same
            // row by column name.
            rsc.updateString("ActualSales", actualresult.getString("ActualSales"));
            rsc.updateString("ActualIncome", actualresult.getString("ActualIncome"));
            rsc.updateString("ActualPayout", actualresult.getString("ActualPayout"));
            rsc.updateString("ActualExpense", actualresult.getString("ActualExpense"));
            rsc.updateRow();
            actualresult.close();
        } else {
            user.setError("Budget Details not provided");
            appendMessages(b, user);
            finishResponse(response, b);
        }
        // Writes the header block. The budget type reads "Global" when LocationID is 0 and
        // "Location Specific" otherwise, matching the rule used to set loccondition.
        appendString(b, "<div   class=\"cform\" >"
                + "<label class='mr10'>" + translateLabel(user, "Budget") + " ID:   <span class=\"name\">   " + rsc.getString("ID") + "</span> </label>"
                + "<label class='mr10'>" + translateLabel(user, "Type") + ":   <span class=\"name\">  \n");
        if (rsc.getInt("LocationID") == 0) {
            appendString(b, "Global");
        } else {
            appendString(b, "Location Specific");
        }
        appendString(b, "\t\t\t  </span> </label>");
        // The location name line appears only for location-specific budgets. A global budget has
        // no single location to show.
        if (rsc.getInt("LocationID") != 0) {
            appendString(b, "\t          <br/><label>" + user.getOfficeLocationLabel() + ":   <span class=\"name\">   " + rsc.getString("Location") + "</span> </label>  ");
        }
        // Both dates are formatted with the user's time zone offset. An empty string is the
        // fallback when formatting produces nothing.
        appendString(b, "<h5>" + translateLabel(user, "From") + ": <span class=\"name bold2 underline\">   "
                + formatDateWithFallback(user.timeZoneOffset, rsc.getString("StartDate"), "") + "</span> To: <span class=\"name bold2 underline\">  "
                + formatDateWithFallback(user.timeZoneOffset, rsc.getString("StopDate"), "") + "</span></h5>"
                + "</div>        ");
        // The summary has three rows. BUDGET shows TargetSales, TargetIncome, TargetPVoucher and
        // TargetExpense; ACTUAL shows the four values stored above; the third row shows the
        // differences. Money coming in (sales, receipts) is styled green and money going out
        // (payouts, expenses) red.
        appendString(b, "\t<hr class=\"clear\" width=\"100%\" /><h3 class=\"name underline\">" + translateLabel(user, "Budget") + " " + translateLabel(user, "Summary") + "</h3>"
                + "<table class=\"table table-condensed table-striped\">"
                + "<tr class=\" right\">"
                + "<th></th>"
                + "<th  class=\"underline right\">" + translateLabel(user, "Sales") + "</th>"
                + "<th  class=\"underline right\">" + translateLabel(user, "Payments-Received") + "</th>"
                + "<th  class=\"underline right\">" + translateLabel(user, "Payouts-Made") + "</th>"
                + "<th   class=\"underline right\">" + translateLabel(user, "Expenditures") + "</th>"
                + "</tr>"
                + "<tr>"
                + "<td>" + translateLabel(user, "BUDGET") + ": </td>"
                + "<td  class=\"green right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(rsc.getDouble("TargetSales"), 2) + "</td>"
                + "<td  class=\"green right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(rsc.getDouble("TargetIncome"), 2) + "</td>"
                + "<td  class=\"red right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(rsc.getDouble("TargetPVoucher"), 2) + "</td>"
                + "<td  style=\" border-right:2px solid #999999;\"  class=\"red right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(rsc.getDouble("TargetExpense"), 2) + "</td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + translateLabel(user, "ACTUAL") + ": </td>"
                + "<td  style=\" border-bottom:2px solid #999999;  \" class=\"green right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(rsc.getDouble("ActualSales"), 2) + "</td>"
                + "<td  style=\" border-bottom:2px solid #999999;  \" class=\"green right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(rsc.getDouble("ActualIncome"), 2) + "</td>"
                + "<td  style=\" border-bottom:2px solid #999999;  \" class=\"red right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(rsc.getDouble("ActualPayout"), 2) + "</td>"
                + "<td  style=\" border-bottom:2px solid #999999; border-right:2px solid #999999;\" class=\"red right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(rsc.getDouble("ActualExpense"), 2) + "</td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + translateLabel(user, "Diffrence") + ": </td>"
                + "<td  class=\" right\">  \n");
        // For sales and income, the difference is actual minus target, so beating the plan is
        // positive. For example, a target of 1000 and an actual of 1200 gives 200 in green, while
        // an actual of 800 gives -200 in red. Exactly zero counts as green.
        double salesdiff = rsc.getDouble("ActualSales") - rsc.getDouble("TargetSales");
        String salesDiffColr = "red";
        if (salesdiff >= 0) {
            salesDiffColr = "green";
        }
        appendString(b, "<span class=\"" + salesDiffColr + "\">" + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(salesdiff, 2) + "</span>");
        appendString(b, "</td><td  class=\" right\">  \n");
        double incomediff = rsc.getDouble("ActualIncome") - rsc.getDouble("TargetIncome");
        String incomeDiffColr = "red";
        if (incomediff >= 0) {
            incomeDiffColr = "green";
        }
        appendString(b, "<span class=\"" + incomeDiffColr + "\">" + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(incomediff, 2) + "</span>");
        appendString(b, "</td><td  class=\" right\"> \n");
        // For payouts and expenses the subtraction is reversed: target minus actual, so spending
        // under plan is positive. For example, a target of 500 and an actual of 650 gives -150 in
        // red, while an actual of 400 gives 100 in green.
        double payoutdiff = rsc.getDouble("TargetPVoucher") - rsc.getDouble("ActualPayout");
        String payoutDiffColr = "red";
        if (payoutdiff >= 0) {
            payoutDiffColr = "green";
        }
        appendString(b, "<span class=\"" + payoutDiffColr + "\">" + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(payoutdiff, 2) + "</span>");
        appendString(b, "\t\t \n"
                + "\t\t  </td><td  class=\" right\"> \n");
        double expensediff = rsc.getDouble("TargetExpense") - rsc.getDouble("ActualExpense");
        String expenseDiffColr = "red";
        if (expensediff >= 0) {
            expenseDiffColr = "green";
        }
        appendString(b, "<span class=\"" + expenseDiffColr + "\">" + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(expensediff, 2) + "</span>");
        appendString(b, ""
                + "\t\t \n"
                + "\t\t  "
                + "</td>"
                + "</tr>"
                + "</table>"
                + "<hr class=\"clear\" width=\"100%\" /><h3 class=\"name underline\">" + translateLabel(user, "Sales Details") + "</h3>"
                + "<div >"
                + "<table  class=\"table table-condensed table-striped\"  >"
                + "<tbody>");
        // Returns one row per CategoryID among this budget's Type 2 (sales) items. Budget is the
        // category's summed Amount, and each row also carries the columns from the shared item
        // select, such as Category and CategoryID.
        QueryResult sales = db.query(" select ifnull(sum(`Amount`),0) as `Budget` ," + SqlQueries.buildCompanyBudgetItemSelect()
                + " and "
                + "`BID`='" + rsc.getString("ID") + "'  and"
                + "`Type`='2'"
                + "GROUP by `company_budgetitem`.`CategoryID`");
        while (sales.next()) {
            appendString(b, "<tr>"
                    + "<th  class=\"underline left\">  " + sales.getString("Category") + "</th>"
                    + "<th   class=\"underline right\">" + translateLabel(user, "Budget") + "</th>"
                    + "<th class=\"underline right\">" + translateLabel(user, "Actual") + "</th>"
                    + "<th class=\"underline right\">" + translateLabel(user, "Difference") + "</th>"
                    + "</tr>");
            // The category's actual sales sum Total plus Vat over all invoices in the period and
            // location, with no category or subcategory filter. Every sales category therefore
            // shows the same actual value as the summary's ActualSales.
            String actualresultquery = " select ifnull(sum((`Total` + `Vat`)" + currencyException + "),0) as `ActualSales` from `invoice` where  "
                    + "`DateTime` BETWEEN '" + rsc.getString("StartDate") + "'  and '" + rsc.getString("StopDate") + "'  ";
            if (isNotBlank(loccondition)) {
                actualresultquery += " and `LocationID`='" + loccondition + "' ";
            }
            QueryResult actualresult = db.executeQuery(actualresultquery);
            actualresult.next();
            // The actual value is stored in the category row before the item loop runs, so the
            // subtotal row can read Budget and ActualSales from that same row afterwards.
            sales.updateString("ActualSales", actualresult.getString("ActualSales"));
            sales.updateRow();
            actualresult.close();
            // Fetches each Type 2 item of the current category with its own Amount as Budget.
            // ifnull turns a missing amount into 0 for the item's row.
            QueryResult salesitems = db.query("SELECT ifnull(`Amount`,0) as `Budget`," + SqlQueries.buildCompanyBudgetItemSelect()
                    + " and `BID`='" + rsc.getString("ID") + "'  "
                    + "and  `Type`=2  and `company_budgetitem`.`CategoryID`='"
                    + sales.getString("CategoryID") + "'");
            classname = "";
            // count is reset for each category, so striping restarts with "even" on the first item
            // of every group instead of continuing from the previous category.
            count = 0;
            while (salesitems.next()) {
                if (count == 1) {
                    count = 0;
                } else {
                    count = 1;
                }
                classname = tblrowcolor[count];
                counter++;
                // Each sales item's actual value uses the same date and location query as its
                // category, without a subcategory filter. Every item row therefore shows that same
                // total, and its difference is that total minus the item's budget.
                String sql = " select ifnull(sum((`Total` + `Vat`)" + currencyException + "),0) as `ActualSales` from `invoice` where "
                        + "`DateTime` BETWEEN '" + rsc.getString("StartDate") + "'  and '" + rsc.getString("StopDate") + "'  ";
                if (isNotBlank(loccondition)) {
                    sql += " and `LocationID`='" + loccondition + "' ";
                }
                QueryResult result1 = db.executeQuery(sql);
                result1.next();
                // The result is stored in the item row so the cell and difference below read
                // ActualSales by column name, as they do for the other sections.
                salesitems.updateString("ActualSales", result1.getString("ActualSales"));
                salesitems.updateRow();
                result1.close();
                appendString(b, "<tr class=\"item   " + tblrowcolor[count] + "\" >"
                        + "<td class=\"in60\">  " + salesitems.getString("SubCategory") + "</td>"
                        + "<td class=\"green right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(salesitems.getDouble("Budget")) + "</td>"
                        + "<td class=\"green right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(salesitems.getDouble("ActualSales")) + "</td>"
                        + "<td  class=\"right\">");
                double Salesdiff = salesitems.getDouble("ActualSales") - salesitems.getDouble("Budget");
                String salesDiffColor = "red";
                if (Salesdiff >= 0) {
                    salesDiffColor = "green";
                }
                appendString(b, "<span class=\"" + salesDiffColor + "\">" + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(Salesdiff, 2) + "</span>");
                appendString(b, "</td></tr>");
            }
            // The item result is closed before the outer loop moves to the next category, so a new
            // item query is opened for each category.
            closeQuery(salesitems);
            // The subtotal row reads the aggregate category row. Its Budget equals the sum of the
            // item amounts shown above, because sum skips NULL amounts that the item rows display
            // as 0.
            appendString(b, "<tr><td class=\"in20\" style=\"background:none;\">" + translateLabel(user, "Sub-Total") + ":</td>"
                    + "<td class=\"green right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(sales.getDouble("Budget")) + "</td>"
                    + "<td class=\"green right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(sales.getDouble("ActualSales")) + "</td>"
                    + "<td class=\"right\">");
            // Uses the same sign rule as the summary's sales difference: actual minus budget,
            // green when zero or above.
            double subtotaldiff = sales.getDouble("ActualSales") - sales.getDouble("Budget");
            String subtotalDiffClass = "red";
            if (subtotaldiff >= 0) {
                subtotalDiffClass = "green";
            }
            appendString(b, "<span class=\"" + subtotalDiffClass + "\">" + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(subtotaldiff, 2) + "</span>");
            appendString(b, "</td></tr>");
        }
        appendString(b, "\t \n"
                + "</tbody></table></div>"
                + "<hr class=\"clear\" width=\"100%\" /><h3 class=\"name underline\">" + translateLabel(user, "Payment-Received Details") + "</h3>"
                + "<div >"
                + "<table  class=\"table table-condensed table-striped\"  >"
                + "<tbody>");
        // Payment-received categories come from this budget's Type 1 items, grouped by CategoryID,
        // with the summed Amount as Budget.
        QueryResult income = db.query(" select ifnull(sum(`Amount`),0) as `Budget` ," + SqlQueries.buildCompanyBudgetItemSelect()
                + " and "
                + "`BID`='" + rsc.getString("ID") + "'  and"
                + "`Type`='1'"
                + "GROUP by `company_budgetitem`.`CategoryID`");
        while (income.next()) {
            appendString(b, "<tr>"
                    + "<th  class=\"underline left\">  " + income.getString("Category") + "</th>"
                    + "<th   class=\"underline right\">" + translateLabel(user, "Budget") + "</th>"
                    + "<th class=\"underline right\">" + translateLabel(user, "Actual") + "</th>"
                    + "<th class=\"underline right\">" + translateLabel(user, "Difference") + "</th>"
                    + "</tr>");
            // Receipts are summed over the period and location, and then limited to the
            // subcategories of this budget's Type 1 items in the current category.
            String actualressql = " select ifnull(sum(`Amount`" + currencyException + "),0) as `ActualIncome` from `receipts` where  "
                    + "`DateTime` BETWEEN '" + rsc.getString("StartDate") + "'  and '" + rsc.getString("StopDate") + "'  ";
            if (isNotBlank(loccondition)) {
                actualressql += " and `LocationID`='" + loccondition + "' ";
            }
            // Because of the category subquery, the category actual covers only its own
            // subcategories. For example, items with subcategories A and B give a total equal to
            // receipts in A plus receipts in B, which matches the item rows below.
            QueryResult actualresult = db.executeQuery(actualressql
                    + " and `SubCategoryID` in "
                    + "(  select `SubCategoryID` from `company_budgetitem` where `BID`='" + rsc.getString("ID") + "' and `CategoryID`='" + income.getString("CategoryID") + "' and `Type`=1"
                    + ")");
            actualresult.next();
            income.updateString("ActualIncome", actualresult.getString("ActualIncome"));
            income.updateRow();
            actualresult.close();
            String incomeitemssql = "SELECT ifnull(`Amount`,0) as `Budget`," + SqlQueries.buildCompanyBudgetItemSelect()
                    + " and `BID`='" + rsc.getString("ID") + "'  "
                    + "and  `Type`=1  and `company_budgetitem`.`CategoryID`='"
                    + income.getString("CategoryID") + "'";
            QueryResult incomeitems = db.query(incomeitemssql);
            classname = "";
            count = 0;
            while (incomeitems.next()) {
                if (count == 1) {
                    count = 0;
                } else {
                    count = 1;
                }
                classname = tblrowcolor[count];
                counter++;
                // Each income item's actual value sums receipts for its exact SubCategoryID within
                // the same period and location filter.
                String incomeActualSql = " select ifnull(sum(`Amount`" + currencyException + "),0) as `ActualIncome` from `receipts` where "
                        + "`DateTime` BETWEEN '" + rsc.getString("StartDate") + "'  and '" + rsc.getString("StopDate") + "'  ";
                if (isNotBlank(loccondition)) {
                    incomeActualSql += " and `LocationID`='" + loccondition + "' ";
                }
                incomeActualSql += " and `SubCategoryID`='" + incomeitems.getString("SubCategoryID") + "' ";
                QueryResult result1 = db.executeQuery(incomeActualSql);
                result1.next();
                incomeitems.updateString("ActualIncome", result1.getString("ActualIncome"));
                incomeitems.updateRow();
                result1.close();
                appendString(b, "<tr class=\"item   " + tblrowcolor[count] + "\" >"
                        + "<td class=\"in60\">  " + incomeitems.getString("SubCategory") + "</td>"
                        + "<td class=\"green right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(incomeitems.getDouble("Budget")) + "</td>"
                        + "<td class=\"green right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(incomeitems.getDouble("ActualIncome")) + "</td>"
                        + "<td class=\" right\">");
                // Income differences follow the sales rule, actual minus budget. Receiving 300
                // against a budget of 250 shows 50 in green.
                double incomediffs = incomeitems.getDouble("ActualIncome") - incomeitems.getDouble("Budget");
                String incomeDiffClass = "red";
                if (incomediffs >= 0) {
                    incomeDiffClass = "green";
                }
                appendString(b, "<span class=\"" + incomeDiffClass + "\">" + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(incomediffs, 2) + "</span>");
                appendString(b, "</td></tr>");
            }
            closeQuery(incomeitems);
            appendString(b, "<tr><td  class=\"in20\" style=\"background:none;\">" + translateLabel(user, "Sub-Total") + ":</td>"
                    + "<td class=\"green right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(income.getDouble("Budget")) + "</td>"
                    + "<td class=\"green right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(income.getDouble("ActualIncome")) + "</td>"
                    + "<td class=\" right\">");
            // The subtotal difference uses the category row's stored ActualIncome, which was
            // computed with the category's subcategory filter.
            double incomesubtotaldiff = income.getDouble("ActualIncome") - income.getDouble("Budget");
            String incomesubtotalDiffClass = "red";
            if (incomesubtotaldiff >= 0) {
                incomesubtotalDiffClass = "green";
            }
            appendString(b, "<span class=\"" + incomesubtotalDiffClass + "\">" + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(incomesubtotaldiff, 2) + "</span>");
            appendString(b, "</td></tr>");
        }
        appendString(b, "\t \n"
                + "</tbody></table></div>"
                + "<hr class=\"clear\" width=\"100%\" /><h3 class=\"name underline\">" + translateLabel(user, "Payout") + " " + translateLabel(user, "Details") + "</h3>"
                + "<div >"
                + "<table  class=\"table table-condensed table-striped\" >"
                + "<tbody>");
        // Payout categories come from this budget's Type 3 items, grouped by CategoryID.
        QueryResult purchases = db.query(" select ifnull(sum(`Amount`),0) as `Budget` , " + SqlQueries.buildCompanyBudgetItemSelect()
                + " and "
                + "`BID`='" + rsc.getString("ID") + "'  and "
                + "`Type`='3'"
                + "GROUP by `company_budgetitem`.`CategoryID`");
        while (purchases.next()) {
            appendString(b, "<tr>"
                    + "<th  class=\"underline left\">  " + purchases.getString("Category") + "</th>"
                    + "<th   class=\"underline right\">" + translateLabel(user, "Budget") + "</th>"
                    + "<th class=\"underline right\">" + translateLabel(user, "Actual") + "</th>"
                    + "<th class=\"underline right\">" + translateLabel(user, "Difference") + "</th>"
                    + "</tr>");
            // Category payouts sum only approved vouchers, filter by the Date column, and are then
            // limited to this category's Type 3 subcategories.
            String sql = " select ifnull(sum(`Amount`" + currencyException + "),0) as `ActualPayout` from `pvoucher` where `Approved`=1 and "
                    + "`Date` BETWEEN '" + rsc.getString("StartDate") + "'  and '" + rsc.getString("StopDate") + "'  ";
            if (isNotBlank(loccondition)) {
                sql += " and `LocationID`='" + loccondition + "' ";
            }
            QueryResult actualresult = db.executeQuery(sql
                    + " and `SubCategoryID` in "
                    + "( select `SubCategoryID` from `company_budgetitem` where `BID`='" + rsc.getString("ID") + "' and `CategoryID`='" + purchases.getString("CategoryID") + "' and `Type`=3"
                    + ")");
            actualresult.next();
            purchases.updateString("ActualPayout", actualresult.getString("ActualPayout"));
            purchases.updateRow();
            // Fetches each Type 3 item of the current category, with a missing Amount shown as 0.
            String sqls = "SELECT ifnull(`Amount`,0) as `Budget`, " + SqlQueries.buildCompanyBudgetItemSelect()
                    + " and `BID`='" + rsc.getString("ID") + "'  "
                    + "and  `Type`=3  and `company_budgetitem`.`CategoryID`='"
                    + purchases.getString("CategoryID") + "'";
            QueryResult purchaseitems = db.query(sqls);
            classname = "";
            count = 0;
            while (purchaseitems.next()) {
                if (count == 1) {
                    count = 0;
                } else {
                    count = 1;
                }
                classname = tblrowcolor[count];
                counter++;
                String sql1 = " select ifnull(sum(`Amount`" + currencyException + "),0) as `ActualPayout` from `pvoucher` where `Approved`=1 and "
                        + "`Date` BETWEEN '" + rsc.getString("StartDate") + "'  and '" + rsc.getString("StopDate") + "'  ";
                if (isNotBlank(loccondition)) {
                    sql1 += " and `LocationID`='" + loccondition + "' ";
                }
                // Each payout item's actual value sums approved vouchers for its exact
                // SubCategoryID in the period and location.
                QueryResult result = db.executeQuery(sql1
                        + " and `SubCategoryID`='" + purchaseitems.getString("SubCategoryID") + "' ");
                result.next();
                purchaseitems.updateString("ActualPayout", result.getString("ActualPayout"));
                purchaseitems.updateRow();
                result.close();
                appendString(b, "<tr class=\"item   " + tblrowcolor[count] + "\" >"
                        + "<td class=\"in60\" >  " + purchaseitems.getString("SubCategory") + "</td>"
                        + "<td class=\"red right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(purchaseitems.getDouble("Budget")) + "</td>"
                        + "<td class=\"red right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(purchaseitems.getDouble("ActualPayout")) + "</td>"
                        + "<td class=\" right\">");
                // Payout differences are budget minus actual, so staying under budget is green. A
                // budget of 200 with 250 paid out shows -50 in red.
                double payoutdiffs = purchaseitems.getDouble("Budget") - purchaseitems.getDouble("ActualPayout");
                String payoutDiffClass = "red";
                if (payoutdiffs >= 0) {
                    payoutDiffClass = "green";
                }
                appendString(b, "<span class=\"" + payoutDiffClass + "\">" + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(payoutdiffs, 2) + "</span>");
                appendString(b, "</td></tr>");
            }
            closeQuery(purchaseitems);
            appendString(b, "<tr><td class=\"in20\" style=\"background:none;\">" + translateLabel(user, "Sub-Total") + ":</td>"
                    + "<td class=\"red right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(purchases.getDouble("Budget")) + "</td>"
                    + "<td class=\"red right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(purchases.getDouble("ActualPayout")) + "</td>"
                    + "<td class=\" right\">");
            // Uses the same reversed sign rule for the category subtotal, based on the category
            // row's Budget and stored ActualPayout.
            double payoutsubtotaldiff = purchases.getDouble("Budget") - purchases.getDouble("ActualPayout");
            String payoutsubtotalDiffColor = "red";
            if (payoutsubtotaldiff >= 0) {
                payoutsubtotalDiffColor = "green";
            }
            appendString(b, "<span class=\"" + payoutsubtotalDiffColor + "\">" + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(payoutsubtotaldiff, 2) + "</span>");
            appendString(b, "</td></tr>");
        }
        // The payout category result is closed once all its categories have been written. The
        // expense and budget results are closed the same way further down.
        purchases.close();
        appendString(b, "</tbody></table></div>"
                + "<hr class=\"clear\" width=\"100%\" /><h3 class=\"name underline\">" + translateLabel(user, "Expenditure") + " " + translateLabel(user, "Details") + "</h3>"
                + "<div >"
                + "<table  class=\"table table-condensed table-striped\" >"
                + "<tbody>");
        // Expenditure categories come from this budget's Type 0 items, grouped by CategoryID.
        QueryResult expenses = db.query(" select ifnull(sum(`Amount`),0) as `Budget` , " + SqlQueries.buildCompanyBudgetItemSelect()
                + " and "
                + "`BID`='" + rsc.getString("ID") + "'  and "
                + "`Type`='0'"
                + "GROUP by `company_budgetitem`.`CategoryID`");
        while (expenses.next()) {
            appendString(b, "<tr>"
                    + "<th  class=\"underline left\">  " + expenses.getString("Category") + "</th>"
                    + "<th   class=\"underline right\">" + translateLabel(user, "Budget") + "</th>"
                    + "<th class=\"underline right\">" + translateLabel(user, "Actual") + "</th>"
                    + "<th class=\"underline right\">" + translateLabel(user, "Difference") + "</th>"
                    + "</tr>");
            // Category expenses sum approved rows from the expensies table by DateTime, limited to
            // this category's Type 0 subcategories.
            String sqlquery = " select ifnull(sum(`Amount`" + currencyException + "),0) as `ActualExpense` from `expensies` where `Approved`=1 and "
                    + "`DateTime` BETWEEN '" + rsc.getString("StartDate") + "'  and '" + rsc.getString("StopDate") + "'  ";
            if (isNotBlank(loccondition)) {
                sqlquery += " and `LocationID`='" + loccondition + "' ";
            }
            QueryResult actualresult = db.executeQuery(sqlquery
                    + " and `SubCategoryID` in "
                    + "( select `SubCategoryID` from `company_budgetitem` where `BID`='" + rsc.getString("ID") + "' and `CategoryID`='" + expenses.getString("CategoryID") + "' and `Type`=0"
                    + ")"
            );
            actualresult.next();
            expenses.updateString("ActualExpense", actualresult.getString("ActualExpense"));
            expenses.updateRow();
            // Fetches each Type 0 item of the current category, with its own Amount as Budget.
            String sqlqueryw = "SELECT ifnull(`Amount`,0) as `Budget`, " + SqlQueries.buildCompanyBudgetItemSelect()
                    + " and `BID`='" + rsc.getString("ID") + "'  "
                    + "and  `Type`=0  and `company_budgetitem`.`CategoryID`='"
                    + expenses.getString("CategoryID") + "'";
            QueryResult expenseitems = db.query(sqlqueryw);
            classname = "";
            count = 0;
            while (expenseitems.next()) {
                if (count == 1) {
                    count = 0;
                } else {
                    count = 1;
                }
                classname = tblrowcolor[count];
                counter++;
                String sql1 = " select ifnull(sum(`Amount`" + currencyException + "),0) as `ActualExpense` from `expensies` where `Approved`=1 and "
                        + "`DateTime` BETWEEN '" + rsc.getString("StartDate") + "'  and '" + rsc.getString("StopDate") + "'  ";
                if (isNotBlank(loccondition)) {
                    sql1 += " and `LocationID`='" + loccondition + "' ";
                }
                // Each expense item's actual value is limited to its exact SubCategoryID, in the
                // same way as the income and payout items.
                QueryResult result = db.executeQuery(sql1
                        + " and `SubCategoryID`='" + expenseitems.getString("SubCategoryID") + "' ");
                result.next();
                expenseitems.updateString("ActualExpense", result.getString("ActualExpense"));
                expenseitems.updateRow();
                result.close();
                appendString(b, "<tr class=\"item   " + tblrowcolor[count] + "\" >"
                        + "<td class=\"in60\" >  " + expenseitems.getString("SubCategory") + "</td>"
                        + "<td class=\"red right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(expenseitems.getDouble("Budget")) + "</td>"
                        + "<td class=\"red right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(expenseitems.getDouble("ActualExpense")) + "</td>"
                        + "<td class=\" right\">");
                // Expense differences are budget minus actual. A budget of 1000 with 900 spent
                // shows 100 in green.
                double expensedifs = expenseitems.getDouble("Budget") - expenseitems.getDouble("ActualExpense");
                String expenseDiffColor = "red";
                if (expensedifs >= 0) {
                    expenseDiffColor = "green";
                }
                appendString(b, "<span class=\"" + expenseDiffColor + "\">" + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(expensedifs, 2) + "</span>");
                appendString(b, "</td></tr>");
            }
            closeQuery(expenseitems);
            appendString(b, "<tr><td class=\"in20\" style=\"background:none;\">" + translateLabel(user, "Sub-Total") + ":</td>"
                    + "<td class=\"red right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(expenses.getDouble("Budget")) + "</td>"
                    + "<td class=\"red right\">  " + user.getCurrencyEntityById(CurrencyID) + " " + formatDouble(expenses.getDouble("ActualExpense")) + "</td>"
                    + "<td class=\" right\">");
            // Category subtotal difference, again budget minus actual, from the category row's
            // stored values.
            double expensesubtotaldiff = expenses.getDouble("Budget") - expenses.getDouble("ActualExpense");
            String expenseSubTotalDiffColor = "red";
            if (expensesubtotaldiff >= 0) {
                expenseSubTotalDiffColor = "green";
            }
            appendString(b, "<span class=\"" + expenseSubTotalDiffColor + "\">" + user.getCurrencyEntityById(CurrencyID) + " " + formatNumber(expensesubtotaldiff, 2) + "</span>");
            appendString(b, "</td></tr>");
        }
        expenses.close();
        appendString(b, "</tbody></table></div>");

        // The budget row is closed only after the last section, because its ID and dates are read
        // in every query above.
        rsc.close();
        // Sends the accumulated markup, with the translated "Budget Details" title and the rpMode
        // read at the start.
        renderResponse(request, response, db, user, translateLabel(user, "Budget Details"), b, rpMode);
    }

    // Returns a fixed description string naming the page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BudgetPrinter";
    }
}
