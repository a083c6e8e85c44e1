/*
 * A popup search over enabled class rows, used to pick one row. The default mode renders a search
 * box aimed at Prod_ClaPopJS.jsp with ID and Name fields. Modes 1–3 run one paged query against
 * class. Mode 1 emits an HTML table whose rows call the picker's setSelectedValue_Hide when
 * clicked, mode 2 emits XML Result elements wrapped in a data element, and mode 3 runs the query
 * but appends nothing.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Prod_ClaPopJS", urlPatterns = {
    "/Prod_ClaPopJS",
    "/Prod_ClaPopJS.jsp"
})
public class ProdClassPopupServlet extends BaseServlet {

    @Override

    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);

        getScriptName(request);
        StringBuilder responseText = new StringBuilder();
        int sec = getIntParam(request, "rpMode");
        switch (sec) {
            /*
        User Wants to Search Records
             */
            case 1:
            case 2:
            case 3: {

                // Missing parameters become empty strings, and blank filters are simply left out
                // of the WHERE clause.
                String lClassIDParam = isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";
                String lNameParam = isNotNullString(getParamString(request, "Name")) ? getSanitizedParam(request, "Name") : "";
                QueryParts pageQueryParts = createPageInfo(request, user);
                // Only rows with Status 1 are searched. ID "4" and Name "ab" give `Status`=1 and
                // `ClassID` = '4' and `Name` LIKE '%ab%', followed by the page's limit clause; the
                // name matches anywhere in the text.
                String lSQLString = "SELECT " + pageQueryParts.getSelectPrefix() + "* FROM `class` where   `Status`=1"
                        + (isNotBlank(lClassIDParam) ? (" and   `ClassID` = '" + lClassIDParam + "' ") : "") + ""
                        + (isNotBlank(lNameParam) ? (" and   `Name` LIKE '%" + lNameParam + "%' ") : "") + "" + " " + pageQueryParts.limitClause;

                QueryResult clientSet = db.executeQuery(lSQLString);

                // The counter covers only the rows returned under the limit clause, and it
                // supplies both the SN numbers and the totals below.
                int recordsLen = 0;
                if (sec == 1) {
                    appendString(responseText, ("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover prodclasspoptable\" >"
                            + "<thead><tr><th st=\"1\">" + "ID</th>"
                            + "<th st=\"0\">" + translateLabel(user, "Name") + "</th>"
                            + "" + "</tr>"
                            + "</thead>"
                            + "<tbody>"));
                }
                if (sec == 2) {
                    // The data element opened here is closed after the Totals element at the end
                    // of this branch.
                    appendString(responseText, "<data>" + buildPaginationXml(user, db, pageQueryParts, lSQLString));
                }
                while (clientSet.next()) {
                    recordsLen++;
                    if (sec == 1) {
                        // Clicking a row passes the row to the picker, whose first cell is ClassID
                        // and second is Name.
                        appendString(responseText, ("<tr onclick=\"pU.prodclasspicker.setSelectedValue_Hide(this)\" "
                                + " class=\"link \">"
                                + "        \t\t"
                                + " <td>" + clientSet.getString("ClassID") + "</td>"
                                + "<td>" + clientSet.getString("Name") + "</td>"
                                + "</tr>"));
                    }
                    if (sec == 2) {
                        appendString(responseText, "<Result SN=\"" + recordsLen + "\" "
                                + "ID=\"" + clientSet.getString("ClassID") + "\" "
                                + "Name=\"" + clientSet.getString("Name") + "\" "
                                + "/>"
                                + "\t");
                    }
                }
                clientSet.close();
                // The table is closed only after the loop, followed by the page navigation and the
                // row-count summary.
                if (sec == 1) {
                    appendString(responseText, "</tbody></table></div>");
                    appendString(responseText, buildPaginationNav(user, db, pageQueryParts, lSQLString));
                    appendString(responseText, buildTotalsHtml(user, pageQueryParts, (translateLabel(user, "Total") + " " + translateLabel(user, "Records")), formatDouble(recordsLen)));
                }

                if (sec == 2) {
                    // The XML total uses the TotalRecords attribute, whereas the view page uses
                    // TotalClass.
                    appendString(responseText, "<Totals TotalRecords=\"" + formatDouble(recordsLen) + "  \"/>" + "</data>");
                }

            }
            break;
            case 5:
            case 4: {

            }
            break;
            /*
        User Wants to Start Searching
             */
            default: {
                writePopupSearchBox(responseText, user, "prodclasspicker", "prodclasspop", "Prod_ClaPopJS.jsp", null);
                renderTextInput(responseText, user, "ID", translateLabel(user, user.getClassLabel()) + "-ID");
                renderTextInput(responseText, user, "Name", translateLabel(user, "Name"));
                writeFetchDataFooter(responseText, user);
            }
            break;

        }

        // The title is a translation of the empty string, and renderResponse gets an extra
        // argument of 1.
        renderResponse(request, response, db, user, (translateLabel(user, "")), responseText, sec, 1);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Prod_ClaPopJS";
    }

}
