/*
 * Plugs supplier journals into the generic DataQueryPage engine. runAction checks module 110
 * access, sets 25 rows per page and the report name and title, then delegates to the base class.
 * getExtraSql returns the select from the same SqlQueries builder the view servlet uses.
 * getFieldList declares the columns with their labels and type codes.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="Supp_JournalView_Query", urlPatterns={"/Supp_JournalView_Query","/Supp_JournalView_Query.jsp"})
public class SupplierJournalViewQuery extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest req, HttpServletResponse res,
                            StringBuilder builder, MySqlDatabase MySqlDatabase, UserContext uCtx,
                            int spAction, String reqTag, String fields, String extraWhere,
                            String templateID) {

        final int rowsPerPage      = 25;
        final String reportName    = "Supp_JournalView_Query";
        final String reportTitle   = "View " + uCtx.getSupplierLabel() + " " + uCtx.getFundNoteLabel() + "s";

        // The module code 110 is the same one checked by the view and printer servlets.
        hasModuleAccess(req, uCtx, MySqlDatabase, "110", true);

        return super.runAction(req, res, builder, MySqlDatabase, uCtx,
                rowsPerPage,reportName, reportTitle, extraWhere, templateID);
    }

    @Override
    public String getExtraSql(HttpServletRequest req,
       		 									StringBuilder strLog,
       		 									MySqlDatabase MySqlDatabase, UserContext uCtx, String webRoot) {

        // Only the location filter and the orderby key are set here; the date, supplier, amount
        // and other parameters used by the view servlet are not added.
        final String locationIDs = buildLocationFilter(req, uCtx, MySqlDatabase);

        final Map<String, String> filters = new HashMap<>();
        if(isNotBlank(locationIDs)){
            filters.put("LocationID", locationIDs);
        }
        filters.put("orderby", "1");
        final String journalRevertionLimit = uCtx.getSettingTextOrZero("JournalRevertionLimit");
        // Unlike the view servlet, no page select prefix or limit clause is added to this
        // statement.
        final String selectStmt = "SELECT " + SqlQueries.buildSupplierJournalSelect(journalRevertionLimit, filters);

        return selectStmt;
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase MySqlDatabase, UserContext uCtx, String webRoot) {

        // The column names match the aliases the view servlet reads from the same builder's
        // select, such as SupplierName, DateTime_ and LocationID.
        final List<ColumnDef> fieldList = new ArrayList<>();

        fieldList.add(new ColumnDef("ID", "ID", "N"));
        fieldList.add(new ColumnDef("Date", "Value Date", "D"));
        fieldList.add(new ColumnDef("DateTime", "Date Wriiten", "D"));
        fieldList.add(new ColumnDef("DateTime_", "Time Wriiten", "DT"));
        fieldList.add(new ColumnDef("SupplierID", uCtx.getSupplierLabel() + " ID", "N"));
        fieldList.add(new ColumnDef("SupplierName", uCtx.getSupplierLabel() + " Name", "T"));
        fieldList.add(new ColumnDef("Currency", "Currency", "T"));
        fieldList.add(new ColumnDef("Amount", "Amount", "NS"));
        fieldList.add(new ColumnDef("Type", "Type", "N"));
        fieldList.add(new ColumnDef("Remarks", "Remarks", "T"));
        fieldList.add(new ColumnDef("LocationID", uCtx.getOfficeLocationLabel() +" ID", "N"));
        fieldList.add(new ColumnDef("Issuedby", "Issued By", "N"));

        return fieldList;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_JournalView_Query";
    }
}
