/*
 * Lists general accounts joined to their account types, each with the latest balance dated on or
 * before the current UTC date. hasModuleAccess is called with module code "508" before any work.
 * The default mode renders a search form with a type dropdown loaded from accounttypes plus code
 * and name inputs. rpMode 1 emits an HTML table with edit and ledger links, while rpMode 2 emits
 * only pagination data and a totals element, and rpMode 3 runs the query but appends nothing. Each
 * listed row triggers a second query against account_bal for its balance.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_View", urlPatterns = {"/Account_View", "/Account_View.jsp"})
public class AccountViewServlet extends AccountBasePage {

  @Override
  public String getServletInfo() {
    return "Servlet/Page Account_View";
  }

  @Override
  public void processRequest(HttpServletRequest req, HttpServletResponse response, MySqlDatabase db, UserContext user) {
    renderPage(req, response, user, db);
    this.hasModuleAccess(req, user, db, "508", true);
    String scriptName = this.getScriptName(req);
    StringBuilder builder = new StringBuilder();
    int rpMode = this.getIntParam(req, "rpMode");
    String query;
    switch (rpMode) {
      case 1:
      case 2:
      case 3:
        // filterAseFrom holds the Name filter and filterAseTo holds the AccountType filter.
        String filterAccountCode;
        String filterAseFrom;
        String filterAseTo;
        QueryParts pageInfo;
        if (this.isNotNullString(this.getParamString(req, "Code"))) {
          filterAccountCode = this.getSanitizedParam(req, "Code");
        } else {
          filterAccountCode = "";
        }

        if (this.isNotNullString(this.getParamString(req, "Name"))) {
          filterAseFrom = this.getSanitizedParam(req, "Name");
        } else {
          filterAseFrom = "";
        }

        if (this.isNotNullString(this.getParamString(req, "AccountType"))) {
          filterAseTo = this.getSanitizedParam(req, "AccountType");
        } else {
          filterAseTo = "";
        }

        pageInfo = this.createPageInfo(req, user);
        // The join keeps only accounts whose AccountType matches an existing TypeID, and each
        // filter below adds one more "and" condition.
        query = "SELECT " + pageInfo.getSelectPrefix() + "* FROM `accounts`,`accounttypes` where `accounts`.`AccountType`=`accounttypes`.`TypeID`";
        if (this.isNotBlank(filterAccountCode)) {
          // Code and Name match as substrings through LIKE with wildcards on both sides, while
          // AccountType must match exactly.
          query = query + " and   `Code` LIKE '%" + filterAccountCode + "%' ";
        }

        if (this.isNotBlank(filterAseFrom)) {
          query = query + " and   `Name` LIKE '%" + filterAseFrom + "%' ";
        }

        if (this.isNotBlank(filterAseTo)) {
          query = query + " and   `AccountType` ='" + filterAseTo + "' ";
        }

        query = query + " " + pageInfo.limitClause;
        QueryResult rs = db.executeQuery(query);
        // count the rows now: the balance queried for each row below would answer FOUND_ROWS() instead
        this.computeTotals(user, db, pageInfo, query);
        int cnt = 0;
        int tog = 0;
        // dt1 is read once, so the header label and every balance lookup share the same cutoff
        // date.
        String dt1 = this.getUtcDateString();
        if (rpMode == 1) {
          this.appendString(builder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">ID</th><th st=\"0\">" + this.translateLabel(user, "Code") + "</th>" + "<th st=\"0\">" + this.translateLabel(user, "Name") + "</th>" + "<th st=\"0\">" + this.translateLabel(user, "Type") + "</th>" + "<th st=\"2\">" + this.translateLabel(user, "Balance") + " (" + dt1 + ")</th>" + "</tr>" + "</thead>" + "<tbody>");
        }

        if (rpMode == 2) {
          this.appendString(builder, "<data>" + this.buildPaginationXml(user, db, pageInfo, query));
        }

        while (rs.next()) {
          if (tog == 1) {
            tog = 0;
          } else {
            tog = 1;
          }

          ++cnt;
          double partialBal = 0.0;
          // The newest account_bal row dated on or before dt1 supplies the balance. For example,
          // rows dated day 1 and day 5 with dt1 on day 3 give the day-1 balance. This reassigns
          // query.
          query = "select  `Balance` from `account_bal` where `AccountID`= " + rs.getString("ID") + " and `Date`<='" + dt1 + "' order by `Date` desc limit 1";
          QueryResult rsx = db.executeQuery(query);
          // When an account has no balance row on or before dt1, the balance shown stays 0.0.
          if (rsx.getRowCount() > 0) {
            rsx.next();
            partialBal = rsx.getDouble("Balance");
          }

          rsx.close();
          if (rpMode == 1) {
            // Both the edit and ledger links carry the account ID plus a Desc of code and name
            // joined by " - ".
            this.appendString(builder, "<tr><td>" + rs.getString("ID") + "<a href=\"Account_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "&Desc=" + rs.getString("Code") + " - " + rs.getString("Name") + "\" title=\"" + this.translateLabel(user, "Edit account") + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" + "<a href=\"Account_Ledger.jsp?_durl=1&ID=" + rs.getString("ID") + "&Desc=" + rs.getString("Code") + " - " + rs.getString("Name") + "\" title=\"" + this.translateLabel(user, "General Ledger for account") + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-book\"/></a>" + "</td>" + "<td>" + rs.getString("Code") + "</td>" + "<td>" + rs.getString("Name") + "</td>" + "<td>" + rs.getString("TypeName") + "</td>" + "<td>" + this.formatDoubleWithPrefix(partialBal, user.getCurrencyHtmlEntity()) + "</td>" + "</tr>");
          }
        }

        if (rpMode == 1) {
          this.appendString(builder, "</tbody></table></div>");
          this.appendString(builder, this.buildPaginationNav(user, db, pageInfo, query));
          // The total is the number of rows on this page, not the full match count.
          this.appendString(builder, this.buildTotalsHtml(user, pageInfo, this.translateLabel(user, "Total") + " " + this.translateLabel(user, "Records"), this.formatDouble(cnt)));
        }

        if (rpMode == 2) {
          // Mode 2 writes no per-row elements, so the XML holds only the pagination data and the
          // page row count.
          this.appendString(builder, "<Totals TotalBankAccounts=\"" + this.formatDouble(cnt) + "\"/>" + "</data>");
        }

        rs.close();
        break;
      case 4:
      case 5:
        // Modes 4 and 5 leave the builder empty.
        break;
      default:
        this.writeSearchBox(builder, user, scriptName);
        this.writeFormGroupStart(builder, user, this.translateLabel(user, "Type"));
        this.appendString(builder, "<select class=\"form-control\"  name=\"AccountType\" ><option value=\"\">" + this.translateLabel(user, "Any") + "</option>");
        // The types are ordered by BaseType. The leading empty option stands for Any, which the
        // listing treats as no type filter because a blank value is skipped.
        QueryResult types = db.executeQuery("SELECT * FROM `accounttypes` order by `BaseType` asc ");
        while (types.next()) {
          this.appendString(builder, "<option value=\"" + types.getString("TypeID") + "\">" + types.getString("TypeName") + "</option>");
        }

        types.close();
        this.appendString(builder, "</select>");
        this.writeFormGroupEnd(builder, user);
        this.renderTextInput(builder, user, "Code", this.translateLabel(user, "Code"));
        this.renderTextInput(builder, user, "Name", this.translateLabel(user, "Account Name"));
        this.writeFetchDataForm(builder, user, scriptName);
        break;
    }

    this.renderResponse(req, response, db, user, this.translateLabel(user, "View") + " " + this.translateLabel(user, "General Accounts"), builder, rpMode);
  }
}
