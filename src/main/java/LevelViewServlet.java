/*
 * Serves an admin page that lists `level` records, either as a filter form or as search results.
 * The integer parameter rpMode picks the output: modes 1 to 3 build one filtered, paged SQL query
 * from the ID, Description and Grade parameters. Mode 1 writes an HTML table and mode 2 writes XML
 * `<Result>` rows. Modes 4 and 5 add nothing, and any other value writes the filter form. Every
 * path ends by handing the buffer and the mode to renderResponse.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_LevelView", urlPatterns = {
		"/Admin_LevelView", "/Admin_LevelView.jsp"
})
public class LevelViewServlet extends BaseServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext context) {

		final String pageTitle = "Level";
		final String linkId = "30";
		renderPage(request, response, context, database);
		// The access check runs after renderPage and before any output is built, using the linkId
		// above with its flag set to true.
		hasModuleAccess(request, context, database, linkId, true);

		final String scriptName = getScriptName(request);

		StringBuilder out = new StringBuilder();
		int mode = getIntParam(request, "rpMode");
		switch (mode) {
		// Modes 4 and 5 leave out empty, so renderResponse receives no body content.
		case 4:
		case 5:
			break;
		// Mode 3 runs the same query and closes the result but appends nothing, because every
		// writer below tests for mode 1 or 2.
		case 3:
		case 2:
		case 1:// Preview

			// A filter whose parameter is absent becomes "", so the blank check below drops its
			// condition.
			String id = isNotNullString(getParamString(request, "ID"))
					? getSanitizedParam(request, "ID")
					: "";

			String description = isNotNullString(getParamString(request, "Description"))
					? getSanitizedParam(request, "Description")
					: "";

			String grade = isNotNullString(getParamString(request, "Grade"))
					? getSanitizedParam(request, "Grade")
					: "";

			QueryParts q = this.createPageInfo(request, context);

			// The constant-true `1>0` lets each optional filter begin with " and". For example,
			// Grade "B" alone gives `where 1>0 and `Grade` LIKE '%B%'`.
			String sql = "SELECT " + q.getSelectPrefix() + "* FROM `level` where   1>0";
			if (isNotBlank(id)) {
				sql += " and   `ID` = '" + id + "' ";
			}
			if (isNotBlank(description)) {
				sql += " and   `Description` LIKE '%" + description + "%' ";
			}
			if (isNotBlank(grade)) {
				sql += " and   `Grade` LIKE '%" + grade + "%' ";
			}
			sql += " order by `ID` DESC";
			// The select prefix and limit clause both come from createPageInfo, so the query
			// returns only the current page.
			sql = sql + " " + q.limitClause;

			QueryResult rst = database.executeQuery(sql);
			// Because of the limit, counter counts only the rows on this page. It supplies both
			// the SN numbers and the totals.
			int counter = 0;
			if (mode == 1) {
				appendString(
						out,
						"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
								+ "<thead><tr>"
								+ "<th st=\"1\">ID</th>" 
								+ "<th st=\"0\">" + translateLabel(context, "Description") + "</th>"
								+ "<th st=\"0\">" + translateLabel(context, "Grade") + "</th>"
								+ "             <th st=\"2\">" + translateLabel(context, "Gross Annual Salary") + "</th>"
								+ "<th st=\"2\">" + translateLabel(context, "Basic Salary") + "</th>"
								+ "</tr>" 
								+ "</thead>" 
								+ "<tbody>");

			}
			if (mode == 2) {
				appendString(out, "<data>" + buildPaginationXml(context, database, q, sql));
			}

			while (rst.next()) {

				counter++;
				if (mode == 1) {

					appendString(
							out,
							"<tr>"
									+ "<td>"
									+ rst.getString("ID")
									+ "<a href=\"Admin_LevelEdit.jsp?_durl=1&ID=" + rst.getString("ID") + "\" "
									+ "title=\"" + translateLabel(context, "Edit") + " "
									+ translateLabel(context, "Level") + " with ID:"
									+ rst.getString("ID")
									+ "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
									+ "\t\t\t\t<td>" + rst.getString("Description") + "</td>"
									+ "\t\t\t\t<td>" + rst.getString("Grade") + "</td>" 
									+ "<td>"+ context.getCurrencyHtmlEntity()+" "+formatNumber(rst.getDouble("GrossAnnualSalary"),2)+"</td>"
									
									+"<td>"+ context.getCurrencyHtmlEntity()+" "+formatNumber(rst.getDouble("BasicSalary"),2)+"</td>"
									+ "             "
									+ "</tr>");
				}
				// SN starts at 1, since counter is incremented before the row is written.
				if (mode == 2) {
					appendString(
							out,
							"<Result SN=\"" + counter + "\" "					
									+ "\tID=\""
									+ rst.getString("ID")
									+ "\" "
									+ "\tDescription=\""
									+ rst.getString("Description")
									+ "\" "
									+ "\tGrade=\""
									+ rst.getString("Grade")
									+ "\" "
									+ "\tGrossAnnualSalary=\""
									+ context.getCurrencyHtmlEntity()+" "+formatNumber(rst.getDouble("GrossAnnualSalary"),2)
									+ "\" "
									+ "\tBasicSalary=\""
									+ context.getCurrencyHtmlEntity()+" "+formatNumber(rst.getDouble("BasicSalary"),2)
									+ "\" "
									+ "/>\t\n");
				}

			}
			if (mode == 1) {
				appendString(out, "</tbody></table></div>");
				appendString(out, buildPaginationNav(context, database, q, sql));
				appendString(
						out,
						buildTotalsHtml(context, q, translateLabel(context, "Total") + " "
								+ translateLabel(context, "Records"), doubleToString((double) counter)));

			}

			if (mode == 2) {
				appendString(out, "<Totals TotalLevels=\"" + doubleToString((double) counter) + "\"/>" + "</data>");
			}

			// Modes 1 to 3 all reach this close before leaving the switch.
			rst.close();
			break;

		default:
			// Filter Form
			writeSearchBox(out, context, scriptName, new String[] {});

			// Each input is pre-filled with its current parameter value, so a previous search
			// stays visible.
			renderTextInput(out, context, "ID", isNotNullString(getParamString(request, "ID"))
					? getSanitizedParam(request, "ID")
					: "", translateLabel(context, "Level") + "-ID");
			renderTextInput(out, context, "Description", isNotNullString(getParamString(request, "Description"))
					? getSanitizedParam(request, "Description")
					: "", translateLabel(context, "Description"));
			renderTextInput(out, context, "Grade", isNotNullString(getParamString(request, "Grade"))
					? getSanitizedParam(request, "Grade")
					: "", translateLabel(context, "Grade"));
			this.writeFetchDataForm(out, context, scriptName);

			break;
		}
		// This runs for every mode, with the translated title, the buffer and the original mode
		// value.
		renderResponse(request, response, database, context, translateLabel(context, "View " + pageTitle), out, mode);

	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page " + "Admin_LevelView";
	}

}
