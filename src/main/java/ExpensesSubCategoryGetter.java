/*
 * Answers the request made by writeFundPicker's category select. With rpMode 1 it writes an empty
 * "Select" option, then one option per expense_subcategory row of the posted CategoryID, ordered
 * by name. It marks the row whose ID matches "selected". Any other rpMode returns an empty HTML
 * body.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The sub-categories of a fund category as the options of a select; the category pickers reload their sub-category list from it. */
@WebServlet(name = "Fin_ExpensesSubCategorygetter", urlPatterns = { "/Fin_ExpensesSubCategorygetter",
		"/Fin_ExpensesSubCategorygetter.jsp" })
public class ExpensesSubCategoryGetter extends BaseServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext userContext) throws java.io.IOException {

		renderPage(request, response, userContext, db, 5);
		StringBuilder rp = new StringBuilder();
		if (getIntParam(request, "rpMode") == 1) {
			String selected = getSanitizedParam(request, "selected");
			appendString(rp, "<option value=\"\">" + translateLabel(userContext, "Select") + "</option>");
			QueryResult rs = db.query("SELECT `ID`,`Name` FROM `expense_subcategory` WHERE `CategoryID`=? ORDER BY `Name`",
					getIntParam(request, "CategoryID"));
			while (rs.next()) {
				// The ID is compared ignoring case, so the option matching the posted selection
				// comes back preselected.
				appendString(rp, "<option value=\"" + rs.getString("ID") + "\" " + (equalsIgnoreCaseNullable(rs.getString("ID"), selected) ? "selected" : "") + ">"
						+ rs.getString("Name") + "</option>");
			}
			rs.close();
		}
		setHtmlHeaders(response);
		printObject(response.getWriter(), rp);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page " + "Fin_ExpensesSubCategorygetter";
	}
}
