/*
 * Returns the expense category list for other pages to embed. With rpMode 1 it writes HTML option
 * elements headed by an empty Select choice; with rpMode 2 it writes an XML data block of Result
 * elements followed by a Totals count. The row whose ID matches the selected parameter, ignoring
 * case, is marked selected. Unless notpop is given, only enabled categories are listed and the
 * response gets thirty-minute cache headers.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpensesCategorygetter", urlPatterns = { "/Fin_ExpensesCategorygetter",
		"/Fin_ExpensesCategorygetter.jsp" })
public class ExpensesCategoryGetter extends BaseServlet{

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext userContext) throws java.io.IOException {

        renderPage(request, response, userContext, db,5);
        String scriptname = getScriptName(request);
        StringBuilder rp = new StringBuilder();

        int rpMode = getIntParam(request, "rpMode");

        switch ( rpMode) {
            case 1:
            case 2:
            case 3:
                scriptname = getScriptName(request);
                String selected = getSanitizedParam(request, "selected");
                QueryParts pi=createPageInfo(request, userContext);
                String sql="SELECT " + pi.getSelectPrefix() + "* FROM `expense_category` ";
                // A blank or absent notpop limits the list to rows with Status 1; any non-blank
                // notpop also returns disabled categories.
                if (!isNotBlank(getParamString(request, "notpop"))) {
                    sql += " where `Status`=1";
                }

                QueryResult rs = db.query(sql);
                int rescounter = 0;
                if (rpMode == 1) {
                    appendString(rp, "<option value=\"\">" + translateLabel(userContext, "Select") + "</option>");
                }
                if (rpMode == 2) {
                    appendString(rp, "<data>" );
                }
                while (rs.next()) {
                	
                    rescounter++;

                    // Compares the ID text ignoring case, so selected=7 marks the row whose ID is
                    // 7.
                    int isSelected = equalsIgnoreCaseNullable(rs.getString("ID"), selected) ? 1 : 0;

                    if (rpMode == 1) {
                        appendString(rp, "<option value=\"" + rs.getString("ID") + "\" " + (isSelected == 1 ? "selected" : "") + ">" + rs.getString("Name") + "</option>");
                    }
                    if (rpMode == 2) {
                        appendString(rp,
                        		new StringBuilder().append("<Result SN=\"").append(rescounter).append("\" ").append("ID=\"").append(rs.getString("ID")).append("\" ").append("Name=\"").append(rs.getString("Name")).append("\" ").append("Status=\"").append(rs.getString("Status")).append("\" ").append("scriptname=\"").append(scriptname).append("\" ").append("Selected=\"").append(isSelected).append("\" ").append("/>\t").toString());
                    }
                }
                if (rpMode == 2) {
                	// Totals carries how many Result rows were written, formatted through
                	// formatDouble.
                	appendString(rp, new StringBuilder().append("<Totals Categories=\"").append(formatDouble(rescounter)).append("\"/>").append("       </data>").toString());
                }
                rs.close();
                break;
            default:
                break;
        }

        setHtmlHeaders(response);
        // Only the enabled-only list is marked cacheable; a notpop request returns disabled rows
        // as well and skips the cache headers.
        if( isBlank(getParamString(request, "notpop")))
            setCacheThirtyMinutes(response);
        printObject(response.getWriter(), rp);

    }

	@Override
	public String getServletInfo() {
        return "Servlet/Page " + "Fin_ExpensesCategorygetter";
    }
}
