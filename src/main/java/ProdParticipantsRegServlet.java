/*
 * Registers which staff took part in production for given stock intakes, after a module access
 * check for "238". With no recognised rpMode it shows a form with an intake-ID field and a staff
 * multi-select, which posts back with rpMode 4. Modes 4 and 5 read both comma-separated lists and
 * insert one row for each intake-staff pair. The resulting notice or error is appended to the
 * content, and every mode ends in the same render call.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ProdParticipants_Reg", urlPatterns = {"/ProdParticipants_Reg", "/ProdParticipants_Reg.jsp"})
public class ProdParticipantsRegServlet extends BankedCashServlet {

	//ProdParticipants_Reg.jsp
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext user) {

		renderPage(request, response, user, db);
		this.hasModuleAccess(request, user, db, "238", true);

		String formUrl = this.getScriptName(request);
		String sql = "";
		StringBuilder contentHTML = new StringBuilder();

		// Modes 1 to 3 add nothing, so the response is rendered with empty content.
		int rpMode = this.getIntParam(request, "rpMode");
		switch (rpMode) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5: //Process the submitted data
				try {
					this.checkResubmission(request, db, user);

					String SUIDS = this.getParamString(request, "SIIDS");
					String StaffIDS = this.getParamString(request, "StaffIDS");

					if (StaffIDS.isEmpty() || SUIDS.isEmpty()) {
						throw new Exception("Form not filled completely");
					}

					String[] SUIDs = this.splitString(",", trimChar(SUIDS, ','));
					String[] StaffIDs = this.splitString(",", trimChar(StaffIDS, ','));

					if (StaffIDs.length == 0 || SUIDs.length == 0) {
						throw new Exception("No record provided");
					}

					int addCount = 0;

					// Every positive intake ID is paired with every staff ID, so intakes "7,9" and
					// staff "3,4,5" give 2 × 3 = 6 inserts. Intake entries that don't parse to a
					// positive number are skipped.
					for (String suidstr : SUIDs) {
						int SUID = this.parseIntSafe(suidstr);
						if (SUID > 0) {
							for (String staffid : StaffIDs) {

								sql = "INSERT INTO `prodparticipans` set  `StockIntakeID`='" + SUID + "'" + ",`StaffID`='" + escapeSql(staffid) + "'"
										+ ",`RegisterdBy`=" + user.getUserId();

								db.execute(sql);
								addCount++;
							}
						}
					}

					// The staff list cannot be empty here, so this only fires when no intake ID
					// was positive.
					if (addCount == 0) {
						throw new Exception("No record was saved, check the data provided");
					}

					this.logSubmission(request, db, user);
					String logMsg = this.translate2(user, "Registered") + " "
							+ this.translate2(user, "Production") + " "
							+ this.translate2(user, "Participants") + " "
							+ this.translate2(user, "for") + " " + this.translate2(user, "Stock") + "-"
							+ this.translate2(user, "Intake") + ":" + SUIDS;
					this.logActivity(request, user, db, logMsg);

					user.setNotice("Specified Production Participants for Stock-Intakes:" + SUIDS + " Registered");

				} catch (SQLException e) {
					this.logSqlError(db.getLastQuery(), e, user, this.getServletName());
				} catch (Exception e) {
					// Any other failure, including the validation exceptions above, becomes the
					// user's error message.
					user.setError(e.getMessage());
				}

				this.appendReply(contentHTML, user, null);

				break;
			default: //Present input form
				this.writeDataEntryForm(contentHTML, user, formUrl, "rpMode", "4");
				//pick a stock intake
				String siid = "";
				// A SIIDS value already in the request prefills the intake field.
				if (this.isNotBlank(this.getParam(request, "SIIDS"))) {
					siid = this.getParam(request, "SIIDS");
				}
				this.renderTextInput(contentHTML, user, "SIIDS", siid, this.translateLabel(user, "Production Stock-Intake") + " " + "ID(s)");
				this.renderMultiSelectPicker(contentHTML, user, "staffpicker", "StaffIDS", "", this.translateLabel(user, "Participated Staff"), true);

				this.writeDefaultFormControls(contentHTML, user, formUrl);
				break;
		}

		this.renderResponse(request, response, db, user,
				this.translateLabel(user, "Register Production Participants"), contentHTML, rpMode);
	}

	// Escapes a value for use inside a single-quoted SQL literal
	protected String escapeSql(String value) {
		// Backslashes are doubled before quotes are escaped, because the reverse order would
		// double the backslash added for each quote; O'Neil becomes O\'Neil.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page ProdParticipants_Reg";
	}
}
