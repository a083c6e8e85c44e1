/*
 * Defines a generic query-page variant of the bank lodgement listing, built on DataQueryPage.
 * runAction checks module "9" access and delegates to the base class with this page's menu ID, URL
 * and title. getExtraSql supplies the base SQL from SqlQueries.bankedCashQuery, and getFieldList
 * declares the columns the base page can show and filter.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name= "Fin_BankedCashView_Query", urlPatterns = {"/Fin_BankedCashView_Query",
"/Fin_BankedCashView_Query.jsp"})
public class BankedCashViewQuery extends DataQueryPage {

    // The incoming extraSql and orderBy are not forwarded. The SQL comes from getExtraSql, and
    // only sortDir and title pass through to the base class.
    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder builder, MySqlDatabase db, UserContext ctx, int rpMode, String extraSql, String orderBy, String sortDir, String title) {
          int menuItemId = 23;
          String pageUrl = "Fin_BankedCashView_Query";
        String pageTitle = translateLabel(ctx, "View")+" "+translateLabel(ctx,"Bank Lodgment")+"s";
        hasModuleAccess(request, ctx, db, "9", true);
        return super.runAction(request, response, builder, db, ctx, menuItemId, pageUrl, pageTitle, sortDir, title);
    }

    
           // Builds the same base query as the view page, filtered only by office location. Users
           // without access 244 are limited to their own ID, but here under the key UserID, where
           // the view page uses RegBy. Any extraSql passed in is replaced.
           @Override public String getExtraSql(HttpServletRequest request, StringBuilder builder, MySqlDatabase db, UserContext ctx, String extraSql) {
             String LocationID=buildLocationFilter(request, ctx, db);
             Map<String, String> m = new HashMap<String, String>();
                                       if(isNotBlank(LocationID)) m.put("LocationID", LocationID);
                                       if(!ctx.hasAccessId(244)) m.put("UserID", ctx.getUserId()+"");
                                        m.put("orderby", "1");
                                   extraSql = "SELECT " + SqlQueries.bankedCashQuery(ctx.getSettingTextOrZero("BankTransRevertionLimit"), m);
              return extraSql;
        }
    
               // Each entry pairs a result column name from bankedCashQuery with a translated
               // label and a type code. The names must match the query's columns for the base page
               // to read them.
               @Override public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext ctx, String sUnused) {
                List<ColumnDef> fieldList = new ArrayList<ColumnDef>();
                 fieldList.add(new ColumnDef("ID", "ID", "N"));
                fieldList.add(new ColumnDef( "DateTime", translateLabel(ctx, "Date"), "D"));
                fieldList.add(new ColumnDef( "DateTime_", translateLabel(ctx, "Time"), "DT"));
                fieldList.add(new ColumnDef("DateDeposited", translateLabel(ctx, "Date")+" "+translateLabel(ctx, "Deposited"), "D"));
                fieldList.add(new ColumnDef("Currency", translateLabel(ctx, "Currency"), "N"));
                fieldList.add(new ColumnDef("Amount", translateLabel(ctx, "Amount"), "NS"));
                fieldList.add(new ColumnDef("RefNo", translateLabel(ctx, "Ref No"), "T"));
                fieldList.add(new ColumnDef("Notes", translateLabel(ctx, "Notes"), "T"));
                fieldList.add(new ColumnDef("Depositor", translateLabel(ctx, "Depositor"), "T"));
                fieldList.add(new ColumnDef("BankBranch", translateLabel(ctx, "Bank Branch"), "T"));
                fieldList.add(new ColumnDef("BankAccID", translateLabel(ctx, "Bank Account")+" ID", "N"));
                fieldList.add(new ColumnDef("BankName", translateLabel(ctx, "Bank Name"), "T"));
                fieldList.add(new ColumnDef("AccName", translateLabel(ctx, "Account Name"), "T"));
                fieldList.add(new ColumnDef("AccNumber", translateLabel(ctx, "Account Number"), "T"));
                fieldList.add(new ColumnDef("AccType", translateLabel(ctx, "Account Type"), "T"));
                fieldList.add(new ColumnDef("LocationID", translateLabel(ctx, ctx.getOfficeLocationLabel())+" ID", "N"));
                
                fieldList.add(new ColumnDef("UserID", translateLabel(ctx, ctx.getUserLabel())+" - ID", "N"));
                fieldList.add(new ColumnDef("RegBy", translateLabel(ctx, "Wriiten By"), "N"));
                fieldList.add(new ColumnDef("Approved", "Approved", "B"));
                fieldList.add(new ColumnDef("ApprovedBy", "Approved By", "N"));
                fieldList.add(new ColumnDef("DateApproved", "Date Approved", "DT"));
                fieldList.add(new ColumnDef("Comment", "Comment", "T"));
                
       return fieldList;
        }

                    /**
                     * Returns a short description of the servlet.
                     *
                     * @return a String containing servlet description
                     */
                    @Override
                    public String getServletInfo() {
                        return "Servlet/Page Fin_BankedCashView_Query";
                    }
}
