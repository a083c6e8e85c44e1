/*
 * Backs the data-query form of the rendered-participants report. runAction fixes a page size of
 * 20, the page name and a title built from the service label, checks access to module 40, and
 * hands everything to the parent DataQueryPage.runAction. getExtraSql supplies the query text from
 * ReportQueries.serviceItemsQuery, filtered only by location. getFieldList describes the result
 * columns, labelled with the context's staff, service, customer and location terms.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_ServiceParticipantsView_Query", urlPatterns = {"/Sales_ServiceParticipantsView_Query", "/Sales_ServiceParticipantsView_Query.jsp"})
public class ParticipantsViewQueryServlet extends DataQueryPage {
    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder stringBuilder, MySqlDatabase db, UserContext context, int stage, String nav, String action, String dataString, String _data_errMsg) {
        // Page size passed on to the parent runAction together with the page name and title.
        int rowsPerPage = 20;
        String pageName = "Sales_ServiceParticipantsView_Query";
        
	    String title = " Rendered "+ context.getServiceLabel() + " Participants";
        final String sec = "40";
        // Only module 40 is checked here, while the separate view page accepts either 40 or 41.
        hasModuleAccess(request, context, db, sec, true);
        return super.runAction(request, response, stringBuilder, db, context, rowsPerPage, pageName, title, dataString, _data_errMsg);
    }


    @Override
    public String getExtraSql(HttpServletRequest request, StringBuilder stringBuilder, MySqlDatabase db, UserContext context, String sqlFilter) {
        // The location filter becomes a map key only when it is non-blank, so a blank result adds
        // no LocationID entry.
        String locationId = buildLocationFilter(request, context, db);
	    Map<String, String> dataMap = new HashMap<String, String>();
	   if(isNotBlank(locationId   ))dataMap.put("LocationID", locationId);
		 
		// Only the location and ordering keys are passed, so none of the date, customer, staff or
		// payment filters of the view page apply to this query.
		dataMap.put("orderby", "1");
		// serviceItemsQuery returns the text after SELECT, so the keyword is prepended here. The
		// false is the anonymous-customer flag that the view page sets to true when a walk-in name
		// is searched.
		return 	"SELECT " + ReportQueries.serviceItemsQuery(context.getSettingTextOrZero("InvoiceRevertionLimit" ), false, dataMap );
        
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext context, String sql) {
        // Each ColumnDef pairs a result column name with a display label and a type code. The
        // staff, service, customer and location labels come from the context, so headings follow
        // the configured terminology.
        List<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef("ParticipationID", "Record ID", "N"));
        fields.add(new ColumnDef("ParticipantID", context.getStaffLabel()+" ID", "N"));
        fields.add(new ColumnDef("StaffName", context.getStaffLabel()+" Name", "T"));
        fields.add(new ColumnDef("Participants", "Participants", "N"));
		fields.add(new ColumnDef("DateTime", "Value Date", "D"));
		fields.add(new ColumnDef("DateTimeWritten", "Date Time Written", "D"));
		fields.add(new ColumnDef("InvoiceID", "InvoiceID", "N"));
		fields.add(new ColumnDef("Supplied", "Rendered", "B"));
		fields.add(new ColumnDef("ServiceID", context.getServiceLabel()+" ID", "N"));
		fields.add(new ColumnDef("Service", context.getServiceLabel(), "T"));
		fields.add(new ColumnDef("Note", "Note", "T"));
		fields.add(new ColumnDef("Qty", "Qty", "NS"));
       
        fields.add(new ColumnDef("UnitPriceE", "Unit Sold Price", "NF"));
        fields.add(new ColumnDef("Allocation", "Allocation", "NS"));
        fields.add(new ColumnDef("Amount", "Amount", "NS"));
         fields.add(new ColumnDef("Currency", "Currency", "T"));
        
        fields.add(new ColumnDef("Paid", "Paid", "B"));
        fields.add(new ColumnDef("CustomerID", context.getCustomerLabel()+" ID", "N"));
        fields.add(new ColumnDef("CustomerName", context.getCustomerLabel()+" Name", "T"));
        fields.add(new ColumnDef("LocationID", context.getOfficeLocationLabel()+" ID", "N"));
        return fields;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_ServiceParticipantsView_Query";
    }
}
