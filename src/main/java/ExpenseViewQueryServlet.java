/*
 * Supplies the expense list query page: it checks module access, builds the SQL and defines the
 * columns that the DataQueryPage parent displays. getExtraSql builds the same kind of filter map
 * as the breakdown page, limited to location, the user's own id and ordering, and prefixes SELECT
 * to the query from SqlQueries.expensesQuery. getFieldList names the columns the parent reads from
 * that query, each with a label and a type code.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpenseView_Query", urlPatterns = {"/Fin_ExpenseView_Query", "/Fin_ExpenseView_Query.jsp"})

public class ExpenseViewQueryServlet extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder content, MySqlDatabase db,
            UserContext uc, int viewType, String title, String alias, String extraSql, String exportFields) {
        // Whatever title the caller passed is replaced by this fixed text.
        title = "View Expenses";
        hasModuleAccess(request, uc, db, "11", true);

        // Forwards to the parent with a fixed view type of 10 and the page name in place of the
        // caller's values.
        return super.runAction(request, response, content, db, uc, 10, "Fin_ExpenseView_Query", title, extraSql, exportFields);

    }

    @Override
    public String getExtraSql(HttpServletRequest request, StringBuilder sb, MySqlDatabase db, UserContext uc, String exportFields) {

        String LocationID = "";
        LocationID = buildLocationFilter(request, uc, db);
        Map idata = new HashMap();
        if (isNotBlank(LocationID)) {
            idata.put("LocationID", LocationID);
        }
        // Without access id 244 the query is limited to the current user's expenses, as on the
        // breakdown page.
        if (!uc.hasAccessId(244)) {
            idata.put("UserID", uc.getUserId() + "");
        }
        // The orderby entry is always set, so expensesQuery always gets an ordering option.
        idata.put("orderby", "1");

        // Only SELECT is added here, so expensesQuery must return everything from the column list
        // onward.
        return "SELECT " + SqlQueries.expensesQuery(uc.getSettingTextOrZero("ExpenseEditLimit"), idata);
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext uc, String exportFields) {
        // Each ColumnDef pairs a query column with a display label and a type code. The column
        // names must match those produced by expensesQuery.
        List rv = new ArrayList();

        rv.add(new ColumnDef("ID", "ID", "N"));
        rv.add(new ColumnDef("DateTime", "Value Date", "D"));
        rv.add(new ColumnDef("DateTimeRegistered", "Date Written", "D"));
        rv.add(new ColumnDef("DateTimeRegistered_", "Time Written", "DT"));
        rv.add(new ColumnDef("Currency", "Currency", "T"));
        rv.add(new ColumnDef("Amount", "Amount", "NS"));
        rv.add(new ColumnDef("FundFrom", "Source", "N"));
        rv.add(new ColumnDef("Beneficiary", "Beneficiary", "T"));
        rv.add(new ColumnDef("Purpose", "Purpose", "T"));
        rv.add(new ColumnDef("CategoryID", "CategoryID", "N"));
        rv.add(new ColumnDef("Category", "Category", "T"));
        rv.add(new ColumnDef("SubCategoryID", "SubCategoryID", "N"));
        rv.add(new ColumnDef("SubCategory", "SubCategory", "T"));
        rv.add(new ColumnDef("Approved", "Approved", "B"));
        rv.add(new ColumnDef("ApprovedBy", "Approved By", "N"));

        rv.add(new ColumnDef("DateApproved", "Date Approved", "DT"));
        rv.add(new ColumnDef("Comment", "Comment", "T"));
        // The location label follows the user context's configured office location name.
        rv.add(new ColumnDef("LocationID", uc.getOfficeLocationLabel() + "ID", "N"));
        rv.add(new ColumnDef("UserID", "Wriiten By", "N"));
        return rv;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page " + "Fin_ExpenseView_Query";
    }
}
