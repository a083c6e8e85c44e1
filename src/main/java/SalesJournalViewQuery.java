/*
 * Exposes the same journal data to the generic query page. It adds the module access check for id
 * "19", supplies the SQL and declares the columns that the parent DataQueryPage works with.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_JournalView_Query", urlPatterns = {"/Sales_JournalView_Query", "/Sales_JournalView_Query.jsp"})
public class SalesJournalViewQuery extends DataQueryPage {

    @Override
    public String runAction(final HttpServletRequest request, final HttpServletResponse response, final StringBuilder response_message, final MySqlDatabase db, final UserContext user, final int mode, final String select, final String selectlabel, final String startd, final String stopd) {
        // The incoming mode, select and selectlabel are ignored. The parent receives fixed mode 9,
        // this page name in the select position and the built title in the label position.
        final int rpmode = 9;
        final String Page = "Sales_JournalView_Query";
        final String title = "View " + user.getCustomerLabel() + " " + user.getFundNoteLabel() + "s";
        hasModuleAccess( request, user, db,"19", true);
        return super.runAction(request, response, response_message, db, user, rpmode, Page, title, startd, stopd);
    }

    @Override
    public String getExtraSql(final HttpServletRequest request, final StringBuilder messageBuffer, final MySqlDatabase db, final UserContext user, final String add) {
        // Only the location filter and the orderby entry are set. Deleted mode is fixed to false,
        // and no select prefix or limit clause is added, unlike the listing page.
        final String locationSearch_ = buildLocationFilter( request,user, db);
        final HashMap conditions = new HashMap();
        if (isNotBlank(locationSearch_)) {
            conditions.put("LocationID", locationSearch_);
        }
        conditions.put("orderby", "1");
        final String query = "SELECT " + SqlQueries.buildJournalSelect(user.getSettingTextOrZero("JournalRevertionLimit"), false, conditions);

        return query;
    }

    @Override
    public List<ColumnDef> getFieldList(final MySqlDatabase db, final UserContext user, final String query) {
        // The customer and location labels come from the user's configured labels, so the column
        // headings follow the account's own terms.
        final List<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef("ID", "ID", "N"));
        columns.add(new ColumnDef("Date", "Value Date", "D"));
        columns.add(new ColumnDef("DateTime", "Date Wriiten", "D"));
        columns.add(new ColumnDef("DateTime_", "Time", "DT"));
        columns.add(new ColumnDef("CustomerID", user.getCustomerLabel() + " ID", "N"));
        columns.add(new ColumnDef("CustomerName", user.getCustomerLabel() + " Name", "T"));
        columns.add(new ColumnDef("Currency", "Currency", "T"));
        columns.add(new ColumnDef("Amount", "Amount", "NS"));
        columns.add(new ColumnDef("Type", "Type", "N"));
        columns.add(new ColumnDef("Remarks", "Remarks", "T"));
        columns.add(new ColumnDef("LocationID", user.getOfficeLocationLabel() + " ID", "N"));
        columns.add(new ColumnDef("Issuedby", "Issued By", "N"));
        return columns;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalView_Query";
    }
}
