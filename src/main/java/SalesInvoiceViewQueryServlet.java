/*
 * Configures the shared data-query page to list invoices. runAction checks module access and then
 * calls the base class with its own error page, ID field name and title, passing the date strings
 * through. getExtraSql builds the SELECT from a filter map and adds custom-field filters.
 * getFieldList gives the fixed invoice columns followed by custom fields flagged for viewing, with
 * their SQL types mapped to column type codes.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceView_Query", urlPatterns = {"/Sales_InvoiceView_Query", "/Sales_InvoiceView_Query.jsp"})
public class SalesInvoiceViewQueryServlet extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response,
            StringBuilder sb, MySqlDatabase db, UserContext user, int errorRedirectPage,
            String idFieldName, String pageTitle, String sdString, String edString) {

        // The caller's errorRedirectPage, idFieldName and pageTitle are ignored, and these fixed
        // values are sent to the base class instead.
        final int errorRedirectPage2 = 5;
        final String idFieldName2 = "Sales_InvoiceView_Query";
        final String pageTitle2 = "View "+user.getInvoiceLabel();
        final String sdString2 = sdString;
        final String edString2 = edString;
        
        // The access check runs before the base query logic.
        this.hasModuleAccess(request, user, db, "13", true);

        return super.runAction(request, response, sb, db, user, errorRedirectPage2,
                idFieldName2, pageTitle2, sdString2, edString2);

    }
    
    // Filters go into the map only when they apply. The location filter is added only when it is
    // not blank. Users without access id 244 are limited to rows carrying their own user ID.
    @Override
    public String getExtraSql(HttpServletRequest request, StringBuilder sb, MySqlDatabase db,
            UserContext user, String idFieldName) {
           final String sqlLocFilter = this.buildLocationFilter(request, user, db);       
       Map tempmap = new HashMap();
       
       if (this.isNotBlank(sqlLocFilter)) {
        tempmap.put("LocationID", sqlLocFilter);}

       if ( !user.hasAccessId(244)) {
           tempmap.put("UserID", user.getUserId()+"");}
        
        String sql = "SELECT " 
                     + SqlQueries.buildInvoiceListSelect(user.getSettingTextOrZero("InvoiceRevertionLimit"), false, false, tempmap);
        // Filters built from the custom-field request parameters for the "invoice" table are
        // appended to the generated SELECT.
        return sql + this.buildCustomFieldFilters("invoice", 4, null, request, sb, user, db);
    }
    
    // The position of each column in the list sets its display order. Custom fields come after the
    // fixed columns, sorted by their stored DataType.
    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext session, String idFieldName) {

        final List<ColumnDef> fieldList = new ArrayList<ColumnDef>();

        fieldList.add(new ColumnDef("ID", "ID", "N"));
        fieldList.add(new ColumnDef("Supplied", "Supplied", "B"));
        fieldList.add(new ColumnDef("DateTime", "Value Date", "D"));
        fieldList.add(new ColumnDef("DPaymentDue", "Payment Due Date", "D"));
        fieldList.add(new ColumnDef("DateTimeWritten", "Date Written", "D"));
        fieldList.add(new ColumnDef("DateTimeWritten_", "Time Written", "DT"));
        fieldList.add(new ColumnDef("CustomerID", session.getCustomerLabel()+" ID", "N"));
        fieldList.add(new ColumnDef("CustomerName", session.getCustomerLabel()+" Name", "T"));
        fieldList.add(new ColumnDef("Currency", "Currency", "T"));
        fieldList.add(new ColumnDef("Paid", "Amount Paid", "NS"));
        fieldList.add(new ColumnDef("Total", "Total", "NS"));
        fieldList.add(new ColumnDef("Vat", "Vat", "NS"));
        fieldList.add(new ColumnDef("Discount", "Discount", "NS"));
        fieldList.add(new ColumnDef("Total_Vat", "Total Plus Vat", "NS"));
        fieldList.add(new ColumnDef("ReceiptID", "Receipt ID", "N"));
        fieldList.add(new ColumnDef("ReceiptID2", "Receipt ID2", "N"));
        fieldList.add(new ColumnDef("LocationID", session.getOfficeLocationLabel()+" ID", "N"));
        fieldList.add(new ColumnDef("UserID", "Wriiten By", "N"));
        fieldList.add(new ColumnDef("Notes", "Notes", "T"));


        final QueryResult cus = db.executeQuery("SELECT `FieldName`,`DataType` FROM `invoice_cust_fields` where `ShowView`=1   order by `DataType` asc");

        while (cus.next()) {
            // The type names are matched without regard to case, so "datetime" becomes "DT" and
            // "varchar" becomes "T". Any other stored type is passed through unchanged as the
            // code.
            String dType=cus.getString("DataType");
            if (dType.equalsIgnoreCase("VARCHAR") ) dType="T";
            if (dType.equalsIgnoreCase("TEXT") ) dType="T";
            if (dType.equalsIgnoreCase("NUMBER") ) dType="N";
            if (dType.equalsIgnoreCase("DATE") ) dType="D";
            if (dType.equalsIgnoreCase("DATETIME") ) dType="DT";

            // The custom field's name is used as both its column key and its heading.
            fieldList.add(new ColumnDef(cus.getString("FieldName")
                                    ,cus.getString("FieldName"), dType));
        }
        
        return fieldList;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceView_Query";
    }
}
