/*
 * Serves an admin page that lists users through the DataQueryPage base class. runAction fixes the
 * page settings and hands control to the base class. getExtraSql builds the user query, narrowed
 * to location IDs when there are any. getFieldList describes the result columns, with several
 * labels taken from userCtx.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserView_Query", urlPatterns = { "/Admin_UserView_Query", "/Admin_UserView_Query.jsp" })
public class AdminUserViewQueryServlet extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder out, MySqlDatabase db,
                     UserContext userCtx, int rpMode, String pageActionName, String PageTitle, String whereFilter,
                     String rp_includeDataDropDownOption) {

        String pageName = "Admin_UserView_Query";
        String reportName = "View " + userCtx.getUserLabel();
        hasAnyModuleAccess(request, userCtx, db, "152,21", true);
        // The caller's rpMode, pageActionName and PageTitle are ignored and replaced by mode 19,
        // the fixed page name and the built title; only whereFilter and the dropdown option pass
        // through unchanged.
        return super.runAction(request, response, out, db, userCtx, 19, pageName, reportName, whereFilter,
                rp_includeDataDropDownOption);

    }

    @Override
    public String getExtraSql(HttpServletRequest request, StringBuilder out, MySqlDatabase db, UserContext userCtx,
                              String parentPageNames) {

        // Location IDs come from the request and userCtx, scoped by the "21" argument.
        String locationIDs = buildLocationFilter(request, userCtx, db, "21");

        Map<String, String> filters = new HashMap<>();

        // A blank result leaves the map empty, so usersDetailsQuery gets no LocationID filter.
        if (isNotBlank(locationIDs)) filters.put("LocationID", locationIDs);

        // The helper returns the text after the SELECT keyword, which is added here.
        return "SELECT " + SqlQueries.usersDetailsQuery(filters);
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext userCtx, String parentPageNames) {
        // Each entry pairs a query column with a display label and a one-letter type code. The
        // user, staff, department and location labels come from userCtx.
        List<ColumnDef> fieldMeta = new ArrayList<>();
        fieldMeta.add(new ColumnDef("UID", userCtx.getUserLabel() + " ID", "N"));
        fieldMeta.add(new ColumnDef("Enabled", "Status", "B"));
        fieldMeta.add(new ColumnDef("StaffID", userCtx.getStaffLabel() + " ID", "N"));
        fieldMeta.add(new ColumnDef("Designation", "Designation", "T"));
        fieldMeta.add(new ColumnDef("Sex", "Sex/Gender", "C"));
        fieldMeta.add(new ColumnDef("Title", "Title", "T"));
        fieldMeta.add(new ColumnDef("FirstName", "First Name", "T"));
        fieldMeta.add(new ColumnDef("MiddleName", "Middle Name", "T"));
        fieldMeta.add(new ColumnDef("LastName", "Last Name", "T"));
        fieldMeta.add(new ColumnDef("FullName", "Full Name", "T"));
        fieldMeta.add(new ColumnDef("MobileNumber", "Mobile Number", "T"));
        fieldMeta.add(new ColumnDef("ExMail", "Email Address", "T"));
        fieldMeta.add(new ColumnDef("DeptID", userCtx.getDepartmentLabel() + " ID", "N"));
        fieldMeta.add(new ColumnDef("Depts", userCtx.getDepartmentLabel(), "T"));
        fieldMeta.add(new ColumnDef("LocationID", userCtx.getOfficeLocationLabel() + " ID", "N"));
        fieldMeta.add(new ColumnDef("OfficeLocation", userCtx.getOfficeLocationLabel(), "T"));
        return fieldMeta;
    }

    @Override
    public String getServletInfo() {
        // Returns the fixed description string for this servlet.
        return "Servlet/Page Admin_UserView";
    }
}
