import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tells a registration form, as the name field loses focus, whether a product (e=1), service (e=2) or raw
 * material (e=3) of the name n is already registered; the answer goes beside the name field.
 */
@WebServlet(name = "checkentitynameexists", urlPatterns = { "/checkentitynameexists", "/checkentitynameexists.jsp" })
public class CheckEntityNameExistsServlet extends BaseServlet {

	private static final String[] TABLES = { "products", "services", "rawmaterials" };

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext userContext) throws java.io.IOException {

		renderPage(request, response, userContext, db, 5);
		StringBuilder rp = new StringBuilder();
		int e = getIntParam(request, "e");
		String name = trimString(getParamString(request, "n"));
		// Any other e, or a blank name, gets an empty body rather than an error.
		if (e >= 1 && e <= TABLES.length && isNotBlank(name)) {
			// The table name comes only from TABLES, never from the request, and the name is bound
			// as a parameter. With LIMIT 1, only the first ID found is shown when there are
			// duplicates.
			QueryResult rs = db.query("SELECT `ID` FROM `" + TABLES[e - 1] + "` WHERE `Name`=? LIMIT 1", name);
			if (rs.next()) {
				appendString(rp, "<span class=\"red\"><i class=\"fa fa-warning\"></i> " + translateLabel(userContext, "Name already exists") + " (ID: " + rs.getString("ID") + ")</span>");
			} else {
				appendString(rp, "<span class=\"green\"><i class=\"fa fa-check\"></i> " + translateLabel(userContext, "Name is available") + "</span>");
			}
			rs.close();
		}
		setHtmlHeaders(response);
		printObject(response.getWriter(), rp);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page " + "checkentitynameexists";
	}
}
