/*
 * Lists class rows filtered by ClassID, Status and Name, for users with access to module 207 or
 * 208. The default mode renders the search form, prefilled from any filters already in the
 * request. Modes 1–3 run one paged query. Mode 1 builds an HTML table with status icons and edit
 * links to Prod_ClaEdit.jsp, mode 2 builds XML Result elements, and mode 3 appends nothing.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Prod_ClaView", urlPatterns = {
    "/Prod_ClaView",
    "/Prod_ClaView.jsp"
})
public class ProdClassViewServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        // Either module grants access here, while the edit page it links to checks module 207
        // alone.
        hasAnyModuleAccess(request, user, db, "207,208", true);

        String currentPage_ = getScriptName(request);
        StringBuilder responseText = new StringBuilder();
        int sec = getIntParam(request, "rpMode");
        switch (sec) {
            /*
        User wants to View Records
             */
            case 1:
            case 2:
            case 3: {

                // Absent filters become empty strings and are then omitted from the query.
                String lClassIDParam = isNotNullString(getParamString(request, "ClassID")) ? getSanitizedParam(request, "ClassID") : "";
                String lNameParam = isNotNullString(getParamString(request, "Name")) ? getSanitizedParam(request, "Name") : "";
                String lStatusParam = isNotNullString(getParamString(request, "Status")) ? getSanitizedParam(request, "Status") : "";
                QueryParts pageQueryParts = createPageInfo(request, user);
                // The condition 1>0 is always true, so every filter can be appended with a leading
                // "and". For example, Status "0" with blank ID and Name gives where 1>0 and
                // `Status` = '0', followed by the limit clause.
                String lSQLString = "SELECT " + pageQueryParts.getSelectPrefix() + "* FROM `class` where   1>0"
                        + (isNotBlank(lClassIDParam) ? (" and   `ClassID` = '" + lClassIDParam + "' ") : "") + ""
                        + (isNotBlank(lStatusParam) ? (" and   `Status` = '" + lStatusParam + "' ") : "") + ""
                        + (isNotBlank(lNameParam) ? (" and   `Name` LIKE '%" + lNameParam + "%' ") : "") + "" + " " + pageQueryParts.limitClause;

                QueryResult clientSet = db.executeQuery(lSQLString);

                // The count covers only the rows on the current page.
                int recordsLen = 0;
                if (sec == 1) {
                    appendString(responseText, ("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th st=\"1\">" + translateLabel(user, user.getClassLabel()) + " ID</th>"
                            + "<th st=\"0\">" + translateLabel(user, "Status") + "</th>" + "<th st=\"0\">" + translateLabel(user, "Name") + "</th>"
                            + "" + "</tr>"
                            + "</thead>"
                            + "<tbody>"));
                }
                if (sec == 2) {
                    appendString(responseText, "<data>" + buildPaginationXml(user, db, pageQueryParts, lSQLString));
                }
                while (clientSet.next()) {
                    recordsLen++;
                    if (sec == 1) {
                        // The pencil link passes ClassID, which is the parameter the edit page's
                        // form branch reads.
                        appendString(responseText, ("<tr><td>"
                                + clientSet.getString("ClassID") + "<a href=\"Prod_ClaEdit.jsp?_durl=1&ClassID=" + clientSet.getString("ClassID") + "\" title=\"" + translateLabel(user, "Edit") + " " + translateLabel(user, user.getClassLabel()) + " with ID:" + clientSet.getString("ClassID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                                + "<td>" + ((clientSet.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                + "                   <td>" + clientSet.getString("Name") + "</td>" + "</tr>"));
                    }
                    if (sec == 2) {
                        // Unlike the popup, the XML attribute here is named ClassID rather than
                        // ID.
                        appendString(responseText, "<Result SN=\"" + recordsLen + "\" "
                                + "\tClassID=\"" + clientSet.getString("ClassID") + "\" "
                                + "\tName=\"" + clientSet.getString("Name") + "\" " + "/>\t\n");
                    }
                }
                if (sec == 1) {
                    appendString(responseText, "</tbody></table></div>");
                    appendString(responseText, buildPaginationNav(user, db, pageQueryParts, lSQLString));
                    appendString(responseText, buildTotalsHtml(user, pageQueryParts, (translateLabel(user, "Total") + " " + translateLabel(user, "Records")), formatDouble(recordsLen)));
                }

                if (sec == 2) {
                    appendString(responseText, "<Totals TotalClass=\"" + formatDouble(recordsLen) + "\"/>" + "</data>");
                }
                // The result set is closed after all output has been written.
                clientSet.close();
            }
            break;
            case 5:
            case 4: {

            }
            break;
            /*
        User wants the Search Form
             */
            default: {
                writeSearchBox(responseText, user, currentPage_, new String[]{});

                // The search fields keep the values from the request, so the form reappears with
                // the last filters applied.
                renderTextInput(responseText, user, "ClassID", isNotNullString(getParamString(request, "ClassID")) ? getSanitizedParam(request, "ClassID") : "", translateLabel(user, user.getClassLabel()) + "-ID");
                // "Any" submits an empty value, which drops the Status filter. Enabled is
                // preselected when the HideDisabledRecordsinViews setting is 1.
                writeFormGroupField(responseText, user, translateLabel(user, "Status"), ("<select class=\"form-control\" name=\"Status\"><option value=\"\">" + translateLabel(user, "Any") + "</option>" + "     <option value=\"1\" " + ((user.getSettingInt("HideDisabledRecordsinViews") == 1) ? "selected" : "") + " >" + translateLabel(user, "Enabled") + "</option>" + "     <option value=\"0\"  >" + translateLabel(user, "Disabled") + "</option>" + "</select>"));
                renderTextInput(responseText, user, "Name", isNotNullString(getParamString(request, "Name")) ? getSanitizedParam(request, "Name") : "", translateLabel(user, "Name"));
                writeFetchDataForm(responseText, user, currentPage_);
            }
            break;

        }

        // The page title joins the translated "View Item" with the user's class label, which is
        // left untranslated here.
        renderResponse(request, response, db, user, (translateLabel(user, "View Item") + " " + user.getClassLabel()), responseText, sec);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Prod_ClaView";
    }

}
