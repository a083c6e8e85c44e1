/*
 * Gives a generic data-query page the settings, SQL and column list it needs to show payroll
 * scheduled items. runAction fixes the module, script and form names, checks module access code
 * "506" and then hands control to the DataQueryPage base. getExtraSql supplies the query text,
 * filtered only by location. getFieldList describes the columns that query returns.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PayRollViewScheduleItems_Query", urlPatterns = {"/Fin_PayRollViewScheduleItems_Query", "/Fin_PayRollViewScheduleItems_Query.jsp"})
public class PayRollViewScheduleItemsQueryServlet extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder out, MySqlDatabase db, UserContext userContext, int moduleID, String scriptName, String formName, String UserID, String Dept) {
        // The moduleID, scriptName and formName passed in are ignored and replaced with fixed
        // values before super.runAction is called, so a caller cannot change them.
        moduleID = 27;
        scriptName = "Fin_PayRollViewScheduleItems_Query";
        formName = "View Payroll Scheduled Items";
        hasModuleAccess(request, userContext, db, "506", true);
        return super.runAction(request, response, out, db, userContext, moduleID, scriptName, formName, UserID, Dept);
    }

    @Override
    public String getExtraSql(HttpServletRequest request, StringBuilder out, MySqlDatabase db, UserContext userContext, String scriptName) {
        // Location is the only filter applied here. When it is blank the map stays empty and the
        // query builder receives no filters at all.
        String locationID = buildLocationFilter(request, userContext, db);
        Map<String, String> parameters = new HashMap<>();
        if (isNotBlank(locationID)) parameters.put("LocationID", locationID);
        // The builder returns the query without its SELECT keyword, so the keyword is prepended
        // here, as the list servlet also does before adding its paging prefix.
        return "SELECT " + SqlQueries.buildPayrollScheduledItemQuery(parameters);
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext userContext, String scriptName) {
        List<ColumnDef> fieldList = new ArrayList<>();
        // Each first argument is a result column name that the list servlet also reads from this
        // same query; the second is the label shown for it.
        fieldList.add(new ColumnDef("ID", "ID", "N"));
        fieldList.add(new ColumnDef("Status", "Proccessed", "B"));
        fieldList.add(new ColumnDef("Date", "Value Date", "D"));
        fieldList.add(new ColumnDef("DateTime", "Date Written", "D"));
        fieldList.add(new ColumnDef("DateTime_", "Time Written", "DT"));
        fieldList.add(new ColumnDef("Qty", "Qty", "N"));
        fieldList.add(new ColumnDef("Amount", "Amount", "N"));
        fieldList.add(new ColumnDef("ItemID", "ItemID", "N"));
        fieldList.add(new ColumnDef("Name", "Name", "T"));
        fieldList.add(new ColumnDef("Percent", "Percent", "N"));
        fieldList.add(new ColumnDef("Remark", "Remark", "T"));
        fieldList.add(new ColumnDef("StaffID", "StaffID", "N"));
        fieldList.add(new ColumnDef("FullName", "FullName", "T"));
        fieldList.add(new ColumnDef("PFA", "PFA", "T"));
        fieldList.add(new ColumnDef("PSA", "PSA", "T"));
        fieldList.add(new ColumnDef("UserID", "UserID", "N"));
        return fieldList;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_PayRollViewScheduleItems_Query";
    }

}
