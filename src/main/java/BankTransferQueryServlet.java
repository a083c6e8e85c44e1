/*
 * Serves a read-only query page of bank-to-bank fund transfers built on DataQueryPage. runAction
 * replaces the query type, action name and title it receives with fixed values, runs the module
 * 119 access check and then hands off to the base implementation. getExtraSql and getFieldList,
 * also overrides, supply the SQL text and the column definitions. The filter map sent to
 * SqlQueries.bankTransfersQuery uses the same LocationID, UserID, orderby and revert-limit inputs
 * as BankTransferViewServlet.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankTransferView_Query", urlPatterns = {"/Fin_BankTransferView_Query", "/Fin_BankTransferView_Query.jsp"})
public class BankTransferQueryServlet extends DataQueryPage {
    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder sb,
                               MySqlDatabase db, UserContext user, int querytype, String action, String w, String f1, String f2) {
        // Whatever querytype, action and w the caller passed in are discarded, so super.runAction
        // always receives this page's own identity and translated title.
        querytype = 21;
        action = "Fin_BankTransferView_Query";
        w = translateLabel(user, "View") + " " + translateLabel(user, "Bank To Bank") + " " + translateLabel(user, "Fund Transfers");
        hasModuleAccess(request, user, db, "119", true);
        return super.runAction(request, response, sb, db, user, querytype, action, w, f1, f2);
    }

    @Override
    public String getExtraSql(HttpServletRequest request, StringBuilder sb, MySqlDatabase db, UserContext user, String argsPage) {
        String locationid="";
        locationid =buildLocationFilter(request, user,db);

        // Filters go into a raw Map whose keys are the ones SqlQueries.bankTransfersQuery
        // receives. A blank location filter leaves the LocationID key out entirely rather than
        // passing an empty value.
        Map sqlfilted = new HashMap();
        if (isNotBlank(locationid)) sqlfilted.put("LocationID",locationid);

        // Without access id 244 the query is pinned to the current user's own id. For example,
        // user 17 gets UserID "17".
        if (!user.hasAccessId(244)) {
            sqlfilted.put("UserID", user.getUserId()+""); // : 1 can Access other Users Transactions,
        }

        // The BankTransRevertionLimit setting is passed to the query builder alongside the
        // filters, and orderby "1" is the same sort key the view page sends.
        String revertlimit = user.getSettingTextOrZero("BankTransRevertionLimit");
        sqlfilted.put("orderby","1");

        // Only the SELECT keyword is prepended here, so the builder's text must begin with the
        // select list.
        return "SELECT "+ SqlQueries.bankTransfersQuery(revertlimit, sqlfilted);
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext user, String argsPage) {
        // The first argument of each ColumnDef is a column name from the bankTransfersQuery
        // result, the same names the view page reads from its result set. The second is the
        // translated header and the third a type code.
        List<ColumnDef> fieldList = new ArrayList();
        fieldList.add(new ColumnDef("ID", "ID", "N"));
        fieldList.add(new ColumnDef("DateTime", translateLabel(user, "Date"), "D"));
        fieldList.add(new ColumnDef("DateTime_", translateLabel(user, "Time"), "DT"));
        fieldList.add(new ColumnDef("DateTransfered", translateLabel(user, "Date")+" "+translateLabel(user, "Transfered"), "D"));

        fieldList.add(new ColumnDef("Currency", translateLabel(user, "Currency"), "N"));
        fieldList.add(new ColumnDef("Amount", translateLabel(user, "Amount"), "NS"));
        fieldList.add(new ColumnDef("RefNo", translateLabel(user, "Ref No"), "T"));
        fieldList.add(new ColumnDef("Notes", translateLabel(user, "Notes"), "T"));
        fieldList.add(new ColumnDef("Type", translateLabel(user, "Type")+" "+translateLabel(user, "In/Out"), "N"));

        fieldList.add(new ColumnDef("INOUTID", translateLabel(user, "IN/OUT")+" ID", "N"));
        fieldList.add(new ColumnDef("BankAccID", translateLabel(user, "Bank Account")+" ID", "N"));
        fieldList.add(new ColumnDef("BankName", translateLabel(user, "Bank Name"), "T"));
        fieldList.add(new ColumnDef("AccName", translateLabel(user, "Account Name"), "T"));
        fieldList.add(new ColumnDef("AccNumber", translateLabel(user, "Account Number"), "T"));
        fieldList.add(new ColumnDef("AccType", translateLabel(user, "Account Type"), "T"));
        fieldList.add(new ColumnDef("LocationID", translateLabel(user, user.getOfficeLocationLabel())+" ID", "N"));
        fieldList.add(new ColumnDef("UserID", translateLabel(user, "Wriiten By"), "N"));
        return fieldList;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankTransferView_Query";
    }
}
