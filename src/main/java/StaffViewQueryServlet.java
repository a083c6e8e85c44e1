/*
 * Serves the staff query page through the shared DataQueryPage flow. runAction fixes the action
 * code, module name and page label, calls the module access check, and then hands everything to
 * the parent. getExtraSql builds the SELECT statement that the parent runs. getFieldList describes
 * the columns that statement can return, using short type codes such as "N", "T", "B", "C", "D"
 * and "DT". Custom fields are mapped onto those same codes.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_StaffView_Query", urlPatterns = {"/Admin_StaffView_Query", "/Admin_StaffView_Query.jsp"})
public class StaffViewQueryServlet extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder ex, MySqlDatabase db, UserContext ctx, int actionCode, String mod, String href, String ID, String Connector) {
        // VIEW
        actionCode = 2;
        mod = "Admin_StaffView_Query";
        href = "View " + ctx.getStaffLabel();
        // The module list "153,173,175" is checked before the parent runs. The returned value is
        // not used here, so any effect comes from the call itself.
        hasAnyModuleAccess(request, ctx, db, "153,173,175", true);

        return super.runAction(request, response, ex, db, ctx, actionCode, mod, href, ID, Connector);
    }

    @Override
    public String getExtraSql(HttpServletRequest request, StringBuilder ex, MySqlDatabase db, UserContext ctx, String extra) {
        // The location filter uses module id "173", the same id the staff view search uses, so
        // both pages narrow rows the same way. A blank result adds no LocationID key, and then no
        // location restriction applies.
        String filLoc_ID = buildLocationFilter(request, ctx, db, "173");
        Map<String, String> queryFields  = new HashMap<>();
        if(isNotBlank(filLoc_ID)) queryFields.put("LocationID", filLoc_ID);

        // The incoming extra argument is not used. The statement is "SELECT " followed by the
        // staff details body built from the filter map, with custom field filter clauses (flag
        // 0x04) appended. No ordering or limit is added here.
        String dataQuery = "SELECT " + SqlQueries.staffDetailsQuery(queryFields);
        dataQuery += buildCustomFieldFilters("staff", 0x04, null, request, ex, ctx, db);

        return dataQuery;
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext ctx, String mod) {
        // Fixed columns come first, in this order. The ID, location and department labels come
        // from ctx, so they follow the configured naming.
        List<ColumnDef> columnDefs = new ArrayList<>();
        columnDefs.add(new ColumnDef("ID", ctx.getStaffLabel() + " ID", "N"));
        columnDefs.add(new ColumnDef("LocationID", ctx.getOfficeLocationLabel() + " ID", "N"));
        columnDefs.add(new ColumnDef("DeptID", ctx.getDepartmentLabel() + " ID", "N"));
        columnDefs.add(new ColumnDef("Level", "Level ID", "N"));
        columnDefs.add(new ColumnDef("Status", "Status", "B"));
        columnDefs.add(new ColumnDef("OfficeLocation", ctx.getOfficeLocationLabel(), "T"));
        columnDefs.add(new ColumnDef("Depts", ctx.getDepartmentLabel(), "T"));
        columnDefs.add(new ColumnDef("LevelDescription", "Level", "T"));
        columnDefs.add(new ColumnDef("Designation", "Designation", "T"));
        columnDefs.add(new ColumnDef("Title", "Title", "T"));
        columnDefs.add(new ColumnDef("FirstName", "First Name", "T"));
        columnDefs.add(new ColumnDef("MiddleName", "Middle Name", "T"));
        columnDefs.add(new ColumnDef("LastName", "Last Name", "T"));
        columnDefs.add(new ColumnDef("MobileNumber", "Mobile Number", "T"));
        columnDefs.add(new ColumnDef("ExMail", "Email Address", "T"));
        columnDefs.add(new ColumnDef("Sex", "Sex/Gender", "C"));
        // Custom fields with ShowView=1 are offered to anyone who reaches this page. Sorting by
        // DataType keeps fields of one type together.
        QueryResult objResultSet = db.runQuery("SELECT `FieldName`,`DataType` FROM `staff_cust_fields` where `ShowView`=1 "
                + "  order by `DataType` asc");
        while (objResultSet.next()) {
            // Database type names are mapped without regard to case: VARCHAR and TEXT become "T",
            // NUMBER becomes "N", DATE becomes "D" and DATETIME becomes "DT". Any other value is
            // kept as the type code unchanged. The field name serves as both key and label.
            String DataType = objResultSet.getString("DataType");
            if (DataType.equalsIgnoreCase("VARCHAR")) {
                DataType = "T";
            }
            if (DataType.equalsIgnoreCase("TEXT")) {
                DataType = "T";
            }
            if (DataType.equalsIgnoreCase("NUMBER")) {
                DataType = "N";
            }
            if (DataType.equalsIgnoreCase("DATE")) {
                DataType = "D";
            }
            if (DataType.equalsIgnoreCase("DATETIME")) {
                DataType = "DT";
            }
            columnDefs.add(new ColumnDef(objResultSet.getString("FieldName"), objResultSet.getString("FieldName"), DataType));
        }
        // Closing here is required because objResultSet is reassigned in the branch below.
        objResultSet.close();
        // Personal, employment and bank columns, plus custom fields with ShowView=0, are added
        // only for holders of access 175. The staff view uses the same id to decide whether to
        // show its details link.
        if (ctx.hasAccessId(175)) {
            columnDefs.add(new ColumnDef("DateOfBirth", "Date Of Birth", "D"));
            columnDefs.add(new ColumnDef("TodayIsBirthDay", "Today Is Birth Day", "B"));
            columnDefs.add(new ColumnDef("Address", "Address", "T"));
            columnDefs.add(new ColumnDef("DateTime", "Date Registered", "DT"));
            columnDefs.add(new ColumnDef("RegisteredBy", "Registered By", "N"));
            columnDefs.add(new ColumnDef("EmployeeID", "Employee ID", "T"));
            columnDefs.add(new ColumnDef("DateEmployed", "Date Employed", "D"));
            columnDefs.add(new ColumnDef("GrossAnnualSalary", "Gross Annual Salary", "N"));
            columnDefs.add(new ColumnDef("BasicSalary", "Basic Salary", "N"));
            columnDefs.add(new ColumnDef("BankName", "Bank Name", "T"));
            columnDefs.add(new ColumnDef("BankAccount", "Bank Account", "T"));
            columnDefs.add(new ColumnDef("SortCode", "Sort Code", "T"));
            columnDefs.add(new ColumnDef("PFA", "PFA", "T"));
            columnDefs.add(new ColumnDef("PSA", "PSA", "T"));
            // This uses the same type mapping as the first loop, so keep both loops in step when a
            // type is added.
            objResultSet = db.runQuery("SELECT `FieldName`,`DataType` FROM `staff_cust_fields` where `ShowView`=0 "
                    + "  order by `DataType` asc");
            while (objResultSet.next()) {
                String DataType = objResultSet.getString("DataType");
                if (DataType.equalsIgnoreCase("VARCHAR")) {
                    DataType = "T";
                }
                if (DataType.equalsIgnoreCase("TEXT")) {
                    DataType = "T";
                }
                if (DataType.equalsIgnoreCase("NUMBER")) {
                    DataType = "N";
                }
                if (DataType.equalsIgnoreCase("DATE")) {
                    DataType = "D";
                }
                if (DataType.equalsIgnoreCase("DATETIME")) {
                    DataType = "DT";
                }
                columnDefs.add(new ColumnDef(objResultSet.getString("FieldName"), objResultSet.getString("FieldName"), DataType));
            }
            // The second result set is released here; the first was released before it was
            // reassigned.
            objResultSet.close();
        }
        return columnDefs;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserView";
    }
}
