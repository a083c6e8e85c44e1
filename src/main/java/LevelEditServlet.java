/*
 * Serves an admin page that edits one row of the level table and saves it back. Any rpMode other
 * than 1 to 5 shows the form: it loads the level by its ID parameter and renders its fields plus a
 * table of every payroll item, checking those listed in the level's stored PayrollItems and
 * filling in their stored values. The form posts rpMode 5. Modes 4 and 5 read the fields back,
 * store the checked item IDs and their values as two parallel comma lists, and can copy the
 * salaries to staff on that level. Whatever the branch wrote to the buffer then goes to
 * renderResponse together with the mode.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_LevelEdit", urlPatterns = {
		"/Admin_LevelEdit", "/Admin_LevelEdit.jsp"
})
public class LevelEditServlet extends BaseServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext context) {

		final String pageTitle = "Edit Level";
		final String linkId = "29";
		renderPage(request, response, context, database);
		hasModuleAccess(request, context, database, linkId, true);
		final String scriptName = getScriptName(request);

		StringBuilder out = new StringBuilder();
		// Modes 4 and 5 save, modes 1 to 3 add nothing to the buffer, and every other value shows
		// the form.
		int mode = getIntParam(request, "rpMode");
		switch (mode) {
		case 5:
		case 4:// Save
			String rowId, description = "", grade = "",updateStaff="";
			double gross = 0, basic = 0;
			try {

				setupRequestDefaults(request, database, context);
				// toIdValue throws NumberFormatException when LID is blank or not a whole number.
				// The generic catch turns that into the error notice, so nothing is written.
				rowId = toIdValue(getHtmlEscapedParam(request, "LID"));
				description = getHtmlEscapedParam(request, "Description");
				grade = getHtmlEscapedParam(request, "Grade");
				gross = getAbsDoubleValue(request, "GrossAnnualSalary");
				basic = getAbsDoubleValue(request, "BasicSalary");
				String[] itemIds = getParamValues(request, "PayrollItems[]");
				String allItems = "";
				if (itemIds != null && itemIds.length > 0) {
					for (int i = 0; i < itemIds.length; i++) {
						// Each checked item ID is normalised the same way, so one non-numeric
						// entry aborts the whole save. The cleaned IDs become the comma list
						// stored in PayrollItems.
						itemIds[i] = toIdValue(itemIds[i]);
					}
					allItems = joinArray(",", itemIds);
				}
				String allValues = "";
				if (itemIds != null && itemIds.length > 0) {
					// Values are read from the field named after each item ID plus _V, in the same
					// order as the IDs. A blank value is stored as 0, which keeps both lists the
					// same length. Example: checked items 3 and 7 with values blank and 12.5 give
					// PayrollItems 3,7 and PayrollValues 0,12.5.
					for (String itemId1 : itemIds) {
						String itemValue = getHtmlEscapedParam(request, itemId1+"_V");
						if(itemValue.isEmpty()){itemValue="0";}
						if (allValues.isEmpty()) {
							allValues = itemValue;
						} else {
							
							allValues += "," + itemValue;
						}
					}
				}
				
				updateStaff=getHtmlEscapedParam(request, "UpdateStaff");
				// An absent or blank checkbox value counts as no staff update.
				if(isBlank(updateStaff)){
					updateStaff="0";
				}
				// This check runs after all parsing but before any query, so an empty description
				// only produces an error notice.
				if (isBlank(description)) {
					throw new Exception("Description  not provided");
				}

				// The three text values are bound as parameters after undoing single-quote
				// escaping. The salaries, the ID list and the row ID are built into the statement
				// text.
				int number = database.update("update  `level` set "
					+ " `Description`=?" + ",`Grade`=?" + ",`GrossAnnualSalary`='"
					+ gross + "'" + ",`BasicSalary`='" + basic + "'" + ",`PayrollItems`='" + allItems + "'" 
					+ ",`PayrollValues`=?" 
					+ " where `ID`=" + rowId, unescapeSingleQuotes(description), unescapeSingleQuotes(grade), unescapeSingleQuotes(allValues));
		// Optionally copy the new salaries to all staff on this level
		if( equalsIgnoreCaseNullable(updateStaff,"1") && number>0){
			// Runs only when the box was ticked and the level update returned a count above zero.
			database.executeUpdate("update `staff` set"
					+" `GrossAnnualSalary`='"+gross+"',`BasicSalary`='"+basic+"'"
							+" where `Level`="+rowId);
		}
				
				logSubmission(request, database, context);

				logActivity(request, context, database, translate2(context, "Updated") + " " + translate2(context, "Level") + " "
						+ translate2(context, "with") + " ID:" + rowId);

				context.setNotice("Level with ID: '" + rowId + "'  Updated");

			} catch (SQLException s) {
				// The failing query is logged. No success notice is set, because the exception
				// skips those lines.
				logSqlError(database.getLastQuery(), s, context, this.getServletName());

			} catch (Exception e) {
				context.setError(e.getMessage());

			}

			// The reply carries whichever notice or error the context now holds.
			appendReply(out, context, null);

			break;

		case 3:
		case 2:
		case 1:
			break;

		default: // Form
			// Here an invalid ID is not caught, so the NumberFormatException propagates out of
			// processRequest.
			rowId = toIdValue(getSanitizedParam(request, "ID"));

			QueryResult rst = database.executeQuery("SELECT * FROM `level` where `ID`=" + rowId);
			rst.next();

			// The hidden rpMode of 5 routes the submitted form to the save branch.
			writeDataEntryForm(out, context, scriptName, new String[] {
					"rpMode", "5"
			});

			renderReadonlyInput(out, context, "LID", rst.getString("ID"), "Level ID");

			renderTextInput(out, context, "Description", rst.getString("Description"),
					translateLabel(context, "Description"));
			renderTextInput(out, context, "Grade", rst.getString("Grade"), translateLabel(context, "Grade"));
			writeDatalistFormGroup(out, context, "GrossAnnualSalary", rst.getString("GrossAnnualSalary"),
					context.getCurrencyHtmlEntity(), translateLabel(context, "Gross Annual Salary"), false, scriptName,
					new String[] {});
			writeDatalistFormGroup(out, context, "BasicSalary", rst.getString("BasicSalary"), context.getCurrencyHtmlEntity(),
					translateLabel(context, "Basic Periodic Salary"), false, scriptName, new String[] {});
			
			renderCheckboxWithScript(out, context, "UpdateStaff", "1","0",true,
					translateLabel(context, "Update the Gross-Annual-Salary and Basic-Periodic-Salary  of all")
							+ " " + context.getStaffLabel() + "(s) "
							+ translateLabel(context, "that are  mapped to this level"),null,new String[]{});

			// A PayrollMode setting of 1 hides the heading and table with display:none. Browsers
			// still submit hidden inputs, so the item checkboxes and values are still posted.
			appendString(
					out,
					"<h3 class=\"redcolor left underline\" style=\""
							+ (context.getSettingInt("PayrollMode") == 1 ? "display:none" : "") + "\">"
							+ translateLabel(context, "PayRoll Items") + "</h3>"
							+ "<div class=\"scrolldiv\" style=\""
							+ (context.getSettingInt("PayrollMode") == 1 ? "display:none" : "") + "\">" + "      \n"
							+ "<table id=\"" + scriptName
							+ "itemtable\" class=\"table table-condensed table-striped\"  >"
							+ "       <thead>" + "<tr>" + "<th>ID</th>" + "<th>" + translateLabel(context, "Type")
							+ "</th>" + "<th>" + translateLabel(context, "Mode") + "</th>" + "<th>"
							+ translateLabel(context, "Amount or Percent") + "</th>" + "<th>"
							+ translateLabel(context, "Name") + "</th>" + "<th>" + translateLabel(context, "Description")
							+ "</th>" + "</tr>" + "</thead>" + "<tbody>");

			QueryResult rst2 = database.executeQuery("SELECT * FROM `payrollitems` ");
		int counter = 0;
			int bgColor = 0;
			// The stored lists are split into parallel arrays. avalues stays null when
			// PayrollValues is blank, so checked items then show an empty value.
			String[] aitems = rst.getString("PayrollItems").split(",");
			String[] avalues = null;
					if(isNotBlank(rst.getString("PayrollValues"))){
						avalues=rst.getString("PayrollValues").split(",");
					}
			
			
			while (rst2.next()) {
				
				if (bgColor == 1) {
					
					bgColor = 0;
				} else {
					bgColor = 1;
				}
				counter++;
				String checked="";
				String rateValue="";
				// Item 1 defaults to 0, and its value input is hidden below. A stored value for it
				// still replaces that default.
				if(rst2.getInt("ID")==1){
					rateValue="0";
				}
				
				if(containsObjectIn(rst2.getString("ID"), aitems)){
					checked="checked='checked'";
					if(avalues!=null && avalues.length>0){
					// The value is picked by the position the item ID holds in the stored ID list.
					// This matches the save branch, which writes both lists in the same order.
					rateValue=avalues[indexOfObject(aitems, rst2.getString("ID"))];
					}
				}
				
				appendString(
						out,
						"<tr><td><input cbig=\"1\" type=\"checkbox\" name=\"PayrollItems[]\" value=\""
								+ rst2.getString("ID") + "\" " + checked + " />" + rst2.getString("ID")
								+ "</td>" + "<td value=\"" + rst2.getInt("Type") + "\">"
								+ (rst2.getInt("Type") == -1 ? "Tax/ Deductions" : (rst2.getInt("Type") == 1
										? "Allowances/ Additions" : "Neutral"))
								+ "</td>" + "<td value=\"" + rst2.getInt("Mode") + "\">"
								+ (rst2.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount") + "</td>"
								+ "<td><input class='numeric' style=\""+(rst2.getInt("ID")==1?"display:none":"")+"\" size='5' name=\""+ rst2.getString("ID")
								+ "_V\" value=\""+rateValue+"\" /></td>" + "<td>" + rst2.getString("Name") + "</td>"
								+ "<td>" + rst2.getString("Description") + "</td>" + "</tr>");

			}
			rst.close();
			appendString(out, "</tbody></table>      \n" + "</div>");
			writeDefaultFormControls(out, context, scriptName);

			rst.close();

			break;

		}
		renderResponse(request, response, database, context, translateLabel(context, pageTitle), out, mode);

	}

	// Trims the text, parses it as a long and returns its decimal form, so " 0042 " becomes 42.
	// Null becomes an empty string, so parseLong throws NumberFormatException, the same as for any
	// non-numeric text.
	private static String toIdValue(String value) {
		return String.valueOf(Long.parseLong(value == null ? "" : value.trim()));
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page " + "Admin_LevelEdit";
	}

}
