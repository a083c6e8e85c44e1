import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ProdParticipants_Reg", urlPatterns = {"/ProdParticipants_Reg", "/ProdParticipants_Reg.jsp"})
public class ProdParticipantsRegServlet extends BankedCashServlet {

	//ProdParticipants_Reg.jsp
	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext user) {

		setupPage(request, response, user, db);
		this.checkPermission(request, user, db, "238", true);

		String formUrl = this.getPageUrl(request);
		String sql = "";
		StringBuilder contentHTML = new StringBuilder();

		int rpMode = this.getIntParam(request, "rpMode");
		switch (rpMode) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5: //Process the submitted data
				try {
					this.validateRequest(request, db, user);

					String SUIDS = this.getStringParam(request, "SIIDS");
					String StaffIDS = this.getStringParam(request, "StaffIDS");

					if (StaffIDS.isEmpty() || SUIDS.isEmpty()) {
						throw new Exception("Form not filled completely");
					}

					String[] SUIDs = this.normalizeValues(",", splitValues(SUIDS, ','));
					String[] StaffIDs = this.normalizeValues(",", splitValues(StaffIDS, ','));

					if (StaffIDs.length == 0 || SUIDs.length == 0) {
						throw new Exception("No record provided");
					}

					int addCount = 0;

					for (String suidstr : SUIDs) {
						int SUID = this.toInt(suidstr);
						if (SUID > 0) {
							for (String staffid : StaffIDs) {

								sql = "INSERT INTO `prodparticipans` set  `StockIntakeID`='" + SUID + "'" + ",`StaffID`='" + escapeSql(staffid) + "'"
										+ ",`RegisterdBy`=" + user.getUserId();

								db.execute(sql);
								addCount++;
							}
						}
					}

					if (addCount == 0) {
						throw new Exception("No record was saved, check the data provided");
					}

					this.commitTransaction(request, db, user);
					String logMsg = this.translate(user, "Registered") + " "
							+ this.translate(user, "Production") + " "
							+ this.translate(user, "Participants") + " "
							+ this.translate(user, "for") + " " + this.translate(user, "Stock") + "-"
							+ this.translate(user, "Intake") + ":" + SUIDS;
					this.addMessage(request, user, db, logMsg);

					user.setNotice("Specified Production Participants for Stock-Intakes:" + SUIDS + " Registered");

				} catch (SQLException e) {
					this.logError(db.getLastQuery(), e, user, this.getServletName());
				} catch (Exception e) {
					user.setError(e.getMessage());
				}

				this.writeFooter(contentHTML, user, null);

				break;
			default: //Present input form
				this.writeHiddenFields(contentHTML, user, formUrl, "rpMode", "4");
				//pick a stock intake
				String siid = "";
				if (this.isPresent(this.getParam(request, "SIIDS"))) {
					siid = this.getParamValue(request, "SIIDS");
				}
				this.renderTextInput(contentHTML, user, "SIIDS", siid, this.translateLabel(user, "Production Stock-Intake") + " " + "ID(s)");
				this.renderMultiSelectPicker(contentHTML, user, "staffpicker", "StaffIDS", "", this.translateLabel(user, "Participated Staff"), true);

				this.writeNavigation(contentHTML, user, formUrl);
				break;
		}

		this.writePage(request, response, db, user,
				this.translateLabel(user, "Register Production Participants"), contentHTML, rpMode);
	}

	// Escapes a value for use inside a single-quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page ProdParticipants_Reg";
	}
}
