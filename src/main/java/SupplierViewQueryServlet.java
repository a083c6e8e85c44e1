/*
 * Serves the supplier query page on top of DataQueryPage, whose runAction receives this page's
 * fixed id 24, its source name and a title built from the supplier label. getExtraSql builds the
 * SQL from SqlQueries.suppliersQuery with at most a location filter, then appends custom field
 * conditions. getFieldList describes the columns: eight fixed ones, three financial ones for
 * access id 246, then one for each row of suppliers_cust_fields.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_View_Query", urlPatterns = {"/Supp_View_Query", "/Supp_View_Query.jsp"})
public class SupplierViewQueryServlet extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder rt, MySqlDatabase db, UserContext uc, int mode, String orderBy, String myTableID, String ownerId, String queryPageTitle) {
        // The incoming mode, orderBy and myTableID are not passed on. The values 24, the source
        // name and pageTitle fill those three argument positions of super.runAction, while ownerId
        // and queryPageTitle go through unchanged.
        int queryPageId = 24;
        String queryPageSource = "Supp_View_Query";
        String pageTitle = "View " + uc.getSupplierLabel();
        // The result of the access check is not used here, and module "108" is the same one that
        // Supp_View checks.
        hasModuleAccess(request, uc, db, "108", true);
       
        return super.runAction(request, response, rt, db, uc, queryPageId, queryPageSource, pageTitle, ownerId, queryPageTitle);
    }

    @Override
    public String getExtraSql(HttpServletRequest request, StringBuilder ret, MySqlDatabase db, UserContext uc,
            String rpTitle) {
       String sal = "";
        // Without the SupplierAttachedToLocation setting, sal stays empty and so does the map,
        // which means suppliersQuery gets no filters; unlike Supp_View, no default Status entry is
        // added.
        if (uc.getSettingInt("SupplierAttachedToLocation") == 1) {
            sal = buildLocationFilter(request, uc, db);
        }
        
         Map<String, String> sfm = new HashMap<>();
                if (isNotBlank(sal)) {
                    sfm.put("LocationID", sal);
                }               
                String sql = "SELECT " + SqlQueries.suppliersQuery(sfm);
              
        // Custom field conditions follow the base query, and no paging clause is appended here.
        return sql +  buildCustomFieldFilters("suppliers", 4, null, request,ret,uc, db);
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext uc, String rpTitle) {
        List<ColumnDef> sl = new ArrayList<>();
        sl.add(new ColumnDef("ID", "ID", "N"));
        sl.add(new ColumnDef("LocationID", uc.getOfficeLocationLabel() + " ID", "N"));
        sl.add(new ColumnDef("DateReg", "Date/Time", "DT"));
        sl.add(new ColumnDef("Status", "Status", "B"));
        sl.add(new ColumnDef("ContactName", "Contact Name", "T"));
        sl.add(new ColumnDef("CompanyName", "Company Name", "T"));
        sl.add(new ColumnDef("MobileNumber", "Mobile Number", "T"));
        sl.add(new ColumnDef("Email", "Email", "T"));

        if (uc.hasAccessId(246)) {
            sl.add(new ColumnDef("LastTransDate", "Last Transaction Date", "D"));
            sl.add(new ColumnDef("SCurrentBal", "Current Balance", "N"));
            sl.add(new ColumnDef("CreditLimit", "Credit Limit", "N"));
        }
               
        String sql= "SELECT `FieldName`,`DataType` FROM `suppliers_cust_fields`  order by `DataType` asc";        
        QueryResult mrs = db.query(sql);
        String t;
        while (mrs.next()) {
            t = mrs.getString("DataType");
            // Type names map case-insensitively: VARCHAR and TEXT to T, NUMBER to N, DATE to D and
            // DATETIME to DT. Any other name, for example DECIMAL, is kept as stored, and a mapped
            // code never matches a later check.
            if (t.equalsIgnoreCase("VARCHAR")) {
                t = "T";
            }
            if (t.equalsIgnoreCase("TEXT")) {
                t = "T";
            }
            if (t.equalsIgnoreCase("NUMBER")) {
                t = "N";
            }
            if (t.equalsIgnoreCase("DATE")) {
                t = "D";
            }
            if (t.equalsIgnoreCase("DATETIME")) {
                t = "DT";
            }
            // FieldName serves as both the column id and its label.
            sl.add(new ColumnDef(mrs.getString("FieldName"), mrs.getString("FieldName"), t));
        }
        mrs.close();
        return sl;
    }

   @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_View_Query";
    }

}
