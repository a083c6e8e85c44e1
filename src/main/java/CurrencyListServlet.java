/*
 * Lists every row of the currency table in ascending ID order as an HTML table. The table is
 * headed by a link for adding a currency, and each row has a pencil link that opens the edit page
 * for that row's ID. Only the default branch produces output; rpMode 1 to 5 leave the body empty.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Currency List Management Controller
 * Displays a list of all system currencies 
 * with quick-edit links to the detail view for modifications.
 */
@WebServlet(
    name = "Admin_Sett_Currency",
    urlPatterns = {"/Admin_Sett_Currency", "/Admin_Sett_Currency.jsp"}
)
public class CurrencyListServlet extends BaseServlet {

        @Override
        public void processRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, MySqlDatabase maindb, UserContext userContext) {
            renderPage(httpRequest, httpResponse, userContext, maindb);
            
            //check if allowed to use module
            hasModuleAccess(httpRequest, userContext, maindb, "77", true);
            QueryResult rs;
            String sql;
            getScriptName(httpRequest);
            
            int counter = 0;
            StringBuilder sb = new StringBuilder();
            int rpMode = getIntParam(httpRequest, "rpMode");
            
            switch (rpMode) {
                case 1: { break; }
                case 2: { break;  }
                case 3: { break;  }
                case 4:
                case 5:
                                        { 
                        break; 
                        }
            
            default:{
                    // add=1 opens the edit page in add mode, where saving inserts a new row
                    // instead of updating one.
                    this.appendString(sb, "<h3><a href='Admin_Sett_CurrencyEdit.jsp?add=1'>" + translateLabel(userContext, "Add Currency") + "</a></h3>");
                    sql = "select * from `currency` order by `ID` asc  ";
                    rs = maindb.runQuery(sql);
                    this.appendString(sb, "<table class=\"table table-condensed table-striped\">"
                            + "<thead><tr><th>ID</th><th>ISO-" + translateLabel(userContext, "Name") + "</th>"
                            + "<th>" + translateLabel(userContext, "Word") + "</th>"
                            + "<th>" + translateLabel(userContext, "Symbol") + "</th>"
                            + "<th>" + translateLabel(userContext, "Country") + "</th>"
                            + "<th>" + translateLabel(userContext, "Conversion") + " " + translateLabel(userContext, "Rate") + "</th>"
                            + "</tr>"
                            + "</thead><tbody>");
                    while ((rs.next())) {
                        ++counter;
                        // The pencil link passes the row's ID, so the edit page loads and updates
                        // that currency.
                        this.appendString(sb, "<tr><td>" + rs.getString("ID") + "<a title=\"" + translateLabel(userContext, "Edit") + " " + translateLabel(userContext, "Currency") + " " + translateLabel(userContext, "Record") + "\" href=\"Admin_Sett_CurrencyEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                                + "<td>" + rs.getString("Name") + "</td>"
                                + "<td>" + rs.getString("Word") + "</td>"
                                + "<td>" + rs.getString("HtmlEntity") + "</td>"
                                + "<td>" + rs.getString("Country") + "</td>"
                                + "<td>" + ((rs.getInt("ID") != 0) ? ("1 " + rs.getString("Name") + " = " + formatNumber((double) rs.getFloat("ToGCRate"), 6) + " " + userContext.getCurrencyName()) : "") + "</td>"
                                + "</tr>");
                    }
                    this.appendString(sb, "</tbody></table>");
                    break;
                }
            }
            
            // Render the final response
            this.renderResponse(httpRequest, httpResponse, maindb, userContext, 
                    translateLabel(userContext, "Manage") + " " + translateLabel(userContext, "Currencies") + " " 
                            + translateLabel(userContext, "and") + " " + translateLabel(userContext, "Conversion") 
                            + " " + translateLabel(userContext, "Rates"), 
                    sb, rpMode, false);
        }
            
        @Override
        public String getServletInfo() {
            return "Servlet/Page Admin_Sett_Currency";
        }
}
