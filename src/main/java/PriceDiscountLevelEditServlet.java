/*
 * Creates or edits a price discount level, a named row in customer_dlevel that holds a percentage.
 * In modes 4 and 5 it saves the level. With a positive ID it first writes the new percentage onto
 * every customer on that level, then updates the level. With ID 0 it inserts a new level and reads
 * back the generated id. The default mode shows the entry form, pre-filled from the existing row
 * when an ID is given, and modes 1 to 3 add nothing before the response wrapper.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "PriceDiscountLevel_Edit", urlPatterns = { "/PriceDiscountLevel_Edit",
		"/PriceDiscountLevel_Edit.jsp" })
public class PriceDiscountLevelEditServlet extends BankedCashServlet {

	@Override
	public void processRequest(HttpServletRequest request,
			HttpServletResponse response, MySqlDatabase db, UserContext user) {
		renderPage(request, response, user, db);
		hasModuleAccess(request, user, db,
				"209", true);
		final String scriptName = getScriptName(request);
		StringBuilder sb = new StringBuilder();
		int rpMode = getIntParam(request, "rpMode");

		switch (rpMode) {
		case 1:
		case 2:
		case 3:
			break;
		case 4:
		case 5: // Save
			try {
				// Resubmission is checked before any write. logSubmission runs only after the
				// writes succeed, so a failed save never reaches it.
				checkResubmission(request, db, user);
				int id = getAbsIntValue(request, "ID");
				String percentDiscount = getHtmlEscapedParam(request,	"PercentDiscount");
				String name=getHtmlEscapedParam(request, "Name");
				String query;
				// Only customers whose PriceDiscountLevel equals this id get the new
				// PriceDiscountPercent, and this happens before the level row itself changes.
				if (id > 0) {// Update
					 db.executeUpdate("update `customers` set "
						+ "`PriceDiscountPercent`='"+percentDiscount+"' "
						+ "where `PriceDiscountLevel`="+id);//Update users having specified reduction level
					query = "" + "update `customer_dlevel`  "
							+ "set" + "`Name`='"+name+"',"
							+ "`PercentDiscount`='"+percentDiscount+"' " + " where `ID`=" + id + "";
				} else {// Insert Mode
					query = "" + "insert into `customer_dlevel`  "
							+ "set" + "`PercentDiscount`='"+percentDiscount+"' ,"
							+ "`Name`='"+name+"' ";
				} // end else ... if
				db.executeUpdate(query);
				// A new level has id 0 until the insert, so the generated key is fetched for the
				// activity log and the notice.
				if (id == 0) {
					id = db.getLastInsertId();
				}
				logSubmission(request, db, user);

				logActivity(
						request,
						user,
						db,
						this.translate2(user, "Updated") +" "
								+ this.translate2(user, user.getCustomerLabel()) + " "+this.translate2(user, "Price")+" "
								+this.translate2(user, "Level Reduction")+" "
								+ this.translate2(user, "with") +" ID: "
								+ id
						);
				user.setNotice("Specified  " + user.getCustomerLabel() + " Price Level Reduction with ID: "
						+ id + " updated");
			} catch (SQLException ex) {
				logSqlError(db.getLastQuery(), ex, user, getServletName());
			} catch (Exception exp) {
				user.setError(exp.getMessage());
			} // end catch()
			appendReply(sb, user, null);
			break;
		default: // Show Form
			// A missing or zero ID leaves locationsv null, which gives a blank form for a new
			// level.
			int id = getAbsIntParam(request, "ID");
			QueryResult locationsv = null;
			if (id > 0) {
				locationsv = db
						.executeQuery("SELECT * FROM `customer_dlevel` where  `ID`="
								+ id);
				locationsv.next();
				// The row counts as missing when its ID reads blank after next().
				if (isBlank(locationsv.getString("ID"))) {
					user.setError("Record not found");
					appendMessages(sb, user);
					locationsv.close();
					finishResponse(response, sb);
				}
			}

			// The form posts with rpMode 5, which sends the submission to the save branch.
			writeDataEntryForm(sb, user, scriptName, new String[] {
					"rpMode", "5" });

			renderReadonlyInput(sb, user, "ID",
					(locationsv != null ? locationsv.getString("ID") : ""),
					" ID",
					(scriptName + "_ID")
					);
			

			renderRequiredTextInput(sb, user, "Name",
					(locationsv != null ? locationsv.getString("Name") : ""), 
					translateLabel(user,"Name"));
			
			
			
			// An existing percentage is shown through formatDouble; a new level starts empty.
			writeDatalistFormGroup(sb, user, "PercentDiscount",
					(locationsv != null ? formatDouble(locationsv
							.getDouble("PercentDiscount")) : ""), "%",
					this.translateLabel(user, "Percent Reduction"), true,
					scriptName,
					new String[] {});
			
			//Default form controls
			writeDefaultFormControls(sb,user,scriptName);
			
			// The result is closed only after every field has read from it.
			if (locationsv != null) {
				locationsv.close();
			}

			break;
		} // end switch(rpMode)

		renderResponse(request, response, db, user, this.translateLabel(user, "Edit")+" "
				+ user.getCustomerLabel() + " "+this.translateLabel(user, "Price Level Reduction"), sb,
				rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page PriceDiscountLevel_Edit";
	}
}
