/*
 * Lists requisitions on a data query page, with an Amount column computed as quantity times unit
 * price. runAction fixes the tab, page URL and navigation label, checks module access and hands
 * off to DataQueryPage. getExtraSql supplies the row query with location and user conditions, and
 * getFieldList declares the displayed columns, including Amount.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
  name = "Fin_RequisitionView_Query",
  urlPatterns = {"/Fin_RequisitionView_Query", "/Fin_RequisitionView_Query.jsp"})
public class RequisitionViewQuery extends DataQueryPage {

  @Override
  public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder page, MySqlDatabase db, UserContext user, int rpMode,
          String PageURL, String navigatePage, String resetNavigate, String orderBy) {
    // These fixed values replace whatever the caller passed for PageURL and navigatePage.
    int TabID = 11;
    PageURL = "Fin_RequisitionView_Query";
    navigatePage = "View Requisitions";

    hasAnyModuleAccess(request, user, db, "56,57,58,64", true);
    return super.runAction(request, response, page, db, user, TabID, PageURL, navigatePage, resetNavigate, orderBy);
  }

  @Override
  public String getExtraSql(HttpServletRequest request, StringBuilder sb, MySqlDatabase db, UserContext user, String fromTbls) {

    // The location filter is built from the list "64,57" and is added to the where map only when
    // it is not blank.
    String LocationFilter = buildLocationFilter(request, user, db, "64,57");

    Map<String, String> where = new HashMap<>();
    if (isNotBlank(LocationFilter)) {
      where.put("LocationID", LocationFilter);
    }

    // Users without access ID 244 get a UserID entry set to their own user ID.
    if (!user.hasAccessId(244)) {
      where.put("UserID", user.getUserId() + "");
    }

    where.put("orderby", "1");

    // The Amount alias is put ahead of the select list that buildRequisitionSelect builds from the
    // map, so getFieldList can show it.
    return "SELECT " + "(`Qty`*`UnitPrice`) as `Amount` , " + SqlQueries.buildRequisitionSelect(where);

  }

  @Override
  public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext user, String coresql) {

    List<ColumnDef> headers = new ArrayList<>();

    headers.add(new ColumnDef("ID", "ID", "N"));
    headers.add(new ColumnDef("DeadLine", "Dead Line", "D"));
    headers.add(new ColumnDef("DateTime", "Date Written", "D"));
    headers.add(new ColumnDef("DateTime_", "Time Written", "DT"));
    headers.add(new ColumnDef("Status", "Status", "B"));
    headers.add(new ColumnDef("Priority", "Priority", "N"));
    headers.add(new ColumnDef("Qty", "Qty", "NS"));
    headers.add(new ColumnDef("Qty", "Qty", "NS"));
    headers.add(new ColumnDef("Currency", "Currency", "T"));
    headers.add(new ColumnDef("UnitPrice", "UnitPrice", "N"));
    // Amount comes from the computed alias in getExtraSql, not from a table column.
    headers.add(new ColumnDef("Amount", "Amount", "NS"));
    headers.add(new ColumnDef("Description", "Description", "T"));
    headers.add(new ColumnDef("LocationID", user.getOfficeLocationLabel() + " ID", "N"));
    headers.add(new ColumnDef("UserID", "Wriiten By", "N"));
    headers.add(new ColumnDef("Requester", "Requester", "T"));
    headers.add(new ColumnDef("DeptID", user.getDepartmentLabel() + " ID", "N"));
    headers.add(new ColumnDef("Depts", user.getDepartmentLabel(), "T"));

    return headers;

  }

  @Override
  public String getServletInfo() {
    return "Servlet/Page Fin_RequisitionView_Query";
  }
}
