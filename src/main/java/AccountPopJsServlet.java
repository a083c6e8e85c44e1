/*
 * Serves an account picker popup. The default mode draws search inputs for ID, Code and Name, and
 * modes 1 and 2 return matching active accounts joined to their types. Mode 1 writes an HTML table
 * whose rows call pU.accountpicker.setSelectedValue_Hide when clicked, followed by pagination and
 * a record total. Mode 2 writes the same records as XML with pagination data and a total. Paging
 * comes from the QueryParts built by createPageInfo, whose select prefix and limit clause wrap the
 * query.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_PopJS", urlPatterns = {"/Account_PopJS", "/Account_PopJS.jsp"})
public class AccountPopJsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "508", true);

        String scriptname = getScriptName(request);
        StringBuilder content = new StringBuilder();

        int currentAction = getIntParam(request, "rpMode");
        switch (currentAction) {
            case 1:
            case 2:
            case 3:
                String ID;
                String Code;
                String Name;
                // Each filter is read only when the raw parameter is non-null, and then through
                // getSanitizedParam; otherwise it stays empty and adds no clause.
                if (isNotNullString(getParamString(request, "ID"))) {
                    ID = getSanitizedParam(request, "ID");
                } else {
                    ID = "";
                }
                if (isNotNullString(getParamString(request, "Code"))) {
                    Code = getSanitizedParam(request, "Code");
                } else {
                    Code = "";
                }
                if (isNotNullString(getParamString(request, "Name"))) {
                    Name = getSanitizedParam(request, "Name");
                } else {
                    Name = "";
                }
                
                //set headers and compose Query
                QueryParts qp = createPageInfo(request, user);
                // Only accounts with Status 1 whose AccountType matches a type row are listed.
                String SQL = "SELECT " + qp.getSelectPrefix() + "* FROM `accounts`,`accounttypes` where  `Status`=1 and "
                        + "`accounts`.`AccountType`=`accounttypes`.`TypeID`";
                // ID must match exactly, while Code and Name match as substrings through LIKE with
                // wildcards on both sides; with every filter blank, all active accounts are listed
                // page by page.
                if (isNotBlank(ID)) {
                    SQL += " and   `ID` = '" + ID + "' ";
                }

                if (isNotBlank(Code)) {
                    SQL += " and   `Code` LIKE '%" + Code + "%' ";
                }

                if (isNotBlank(Name)) {
                    SQL += " and   `Name` LIKE '%" + Name + "%' ";
                }

                // The limit clause is appended last, so the pagination helpers below receive the
                // full SQL including it.
                SQL += " " + qp.limitClause;
                QueryResult result = db.query(SQL);

                //populate table data with records formatted in html
                int sn = 0;
                if (currentAction == 1) {
                    appendString(content,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover accountpoptable\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">ID</th><th st=\"0\">" + translateLabel(user, "Name") + "</th><th st=\"0\">" + translateLabel(user, "Code") + "</th>"
                            + "<th st=\"0\">" + translateLabel(user, "Type") + "</th>"
                            + "<th st=\"0\" class=\"hide\">" + translateLabel(user, "BaseType") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                           
                    );

                }
                if (currentAction == 2) {
                    appendString(content, "<data>" + buildPaginationXml(user, db, qp, SQL));
                }

                while (result.next()) {
                    sn++;
                    if (currentAction == 1) {
                        // Each row carries the class R_ followed by its ID and a hidden BaseType
                        // cell, so the base type is in the row without being shown.
                        appendString(content,"<tr onclick=\"pU.accountpicker"
                                +".setSelectedValue_Hide(this)\" class=\"link R_" + result.getString("ID") + "\">"
                                + "<td>" + result.getString("ID") + "</td>"
                                + "<td>" + result.getString("Name") + "</td>"
                                + "<td>" + result.getString("Code") + "</td>"
                                + "<td>" + result.getString("TypeName") + "</td>"
                                + "<td class='hide'>" + result.getString("BaseType") + "</td>"
                                + "</tr>");
                    }
                    if (currentAction == 2) {
                        // Values go into the XML attributes as read, and the script name is
                        // repeated on each record.
                        appendString(content, "<Result SN=\"" + sn + "\" "
                                + "Scriptname=\"" + scriptname + "\" "
                                + "ID=\"" + result.getString("ID") + "\" "
                                + "Type=\"" + result.getString("TypeName") + "\" "
                                + "BaseType=\"" + result.getString("BaseType") + "\" "
                                + "Code=\"" + result.getString("Code") + "\" "
                                + "Name=\"" + result.getString("Name") + "\" "
                                + " \t\t\t\t/>\t");

                    }
                }
                if (currentAction == 1) {
                    appendString(content, "</tbody></table></div>");
                    appendString(content, buildPaginationNav(user, db, qp, SQL));
                    appendString(content, buildTotalsHtml(user, qp, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble(sn)));
                }
                if (currentAction == 2) {
                    appendString(content,
                            "<Totals TotalAccounts=\" " + formatDouble(sn)
                            + "\"/>"
                            + "</data>");
                }
               
                // Mode 3 also reaches this point; it runs the query but appends nothing.
                result.close();

                break;
            case 4:
            case 5:
                break;
            default:
                // The search box targets Account_PopJS.jsp, one of this servlet's mapped paths,
                // under the accountpicker name that the row click handler uses.
                writePopupSearchBox(content, user, "accountpicker", "accountpop","Account_PopJS.jsp", null);
                renderTextInput(content, user, "ID",  translateLabel(user, user.getServiceLabel()) + "-ID");
                renderTextInput(content, user, "Code",  translateLabel(user, "Code"));
                renderTextInput(content, user, "Name",  translateLabel(user, "Name"));
                writeFetchDataFooter(content, user);
        }
        renderResponse(request, response, db, user,  translateLabel(user, ""), content,currentAction, 1);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_Pop";
    }
}
