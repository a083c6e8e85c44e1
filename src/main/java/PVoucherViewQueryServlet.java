/*
 * Lists payment vouchers through the DataQueryPage base. runAction checks module access and then
 * calls the base with fixed values: document type 28, this page's name and a title. The incoming
 * action, docType and sVoucherFilter are not passed on. getExtraSql supplies the SELECT statement
 * and getFieldList declares the columns the base displays.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "PVoucher_View_Query", urlPatterns = {"/PVoucher_View_Query", "/PVoucher_View_Query.jsp"})
public class PVoucherViewQueryServlet extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest rqst, HttpServletResponse resp, StringBuilder builder, MySqlDatabase dbconn, UserContext uc, int action, String docType, String sVoucherFilter, String docID, String var) {
        int iDocType = 28;
        String sPageName = "PVoucher_View_Query";
        String title = "View Payment Vouchers";

        hasModuleAccess(rqst, uc, dbconn, "158", true);
        return super.runAction(rqst, resp, builder, dbconn, uc, iDocType, sPageName, title, docID, var);
    }

    @Override
    public String getExtraSql(HttpServletRequest rqst, StringBuilder builder, MySqlDatabase dbconn, UserContext uc, String coresql) {
        // Location is the only request-driven filter here; coresql is not used, and orderby is
        // always set to "1".
        String locationID = buildLocationFilter(rqst, uc, dbconn);
        Map whereParams = new HashMap();
        if (isNotBlank(locationID)) {
            whereParams.put("LocationID", locationID);
        }
        whereParams.put("orderby", "1");
        String pdcsSql = SqlQueries.pVoucherQuery(uc.getSettingText("ExpenseEditLimit"), whereParams);
        // pVoucherQuery returns the statement without its SELECT keyword, so it is prefixed here.
        return "SELECT " + pdcsSql;
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase dbconn, UserContext uc, String coresql) {
        // Each ColumnDef pairs a result column name with a display label and a type code, such as
        // N, D, DT, T, NS or B, in display order. The supplier, customer and location labels come
        // from uc, so they follow the configured wording. DateRegistered_ is a separate column
        // shown with type DT alongside DateRegistered's D.
        List<ColumnDef> fieldList = new ArrayList();
        fieldList.add(new ColumnDef("ID", "ID", "N"));
        fieldList.add(new ColumnDef("Date", "Value Date", "D"));
        fieldList.add(new ColumnDef("DateRegistered", "Date Written", "D"));
        fieldList.add(new ColumnDef("DateRegistered_", "Time Written", "DT"));
        fieldList.add(new ColumnDef("Currency", "Currency", "T"));
        fieldList.add(new ColumnDef("Amount", "Amount", "NS"));        
        fieldList.add(new ColumnDef("SupplierID", uc.getSupplierLabel() + "-ID", "N"));
        fieldList.add(new ColumnDef("CustomerID", uc.getCustomerLabel() + "-ID", "N"));
        fieldList.add(new ColumnDef("Mode", "Mode", "N"));
        fieldList.add(new ColumnDef("PaymentMadeBy", "PaymentMadeBy", "T"));
        fieldList.add(new ColumnDef("Receiver", "Receiver", "T"));
        fieldList.add(new ColumnDef("Purpose", "Purpose", "T"));        
        fieldList.add(new ColumnDef("CategoryID", "CategoryID", "N"));        
        fieldList.add(new ColumnDef("Category", "Category", "T"));
        fieldList.add(new ColumnDef("SubCategoryID", "SubCategoryID", "N"));
        fieldList.add(new ColumnDef("SubCategory", "SubCategory", "T"));        
        fieldList.add(new ColumnDef("BankAccID", "BankAccount-ID", "N"));
        fieldList.add(new ColumnDef("BankInfo", "Bank Info", "T"));
        fieldList.add(new ColumnDef("Approved", "Approved", "B"));
        fieldList.add(new ColumnDef("ApprovedBy", "Approved By", "N"));
        fieldList.add(new ColumnDef("DateApproved", "Date Approved", "DT"));
        fieldList.add(new ColumnDef("Comment", "Comment", "T"));
        fieldList.add(new ColumnDef("LocationID", uc.getOfficeLocationLabel() + "ID", "N"));
        fieldList.add(new ColumnDef("UserID", "Reg By", "N"));

        return fieldList;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page PVoucher_View_Query";
    }

}
