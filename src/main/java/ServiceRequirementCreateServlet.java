/*
 * Saves a service's material requirements and serves the form that edits them. processRequest
 * branches on rpMode. Modes 4 and 5 read the posted service ID, base quantity and ItemsData, which
 * holds alternating material-ID and quantity lines. They join these into two parallel
 * comma-separated strings and write them with one insert-or-update statement. Modes 1 to 3 add
 * nothing, and any other mode renders the entry form. The form's script builds ItemsData from the
 * table rows, so the script's Validate and the save loop must agree on that line format. Both
 * paths fill one StringBuilder that renderResponse sends with the mode.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The form written in the default branch posts to the .jsp pattern, and the view servlet's edit
 * links use it too, so both patterns must stay mapped here.
 */
@WebServlet(name = "ServiceReq_Create", urlPatterns = { "/ServiceReq_Create",
		"/ServiceReq_Create.jsp" })
public class ServiceRequirementCreateServlet extends BankedCashServlet {

	@Override
	public void processRequest(HttpServletRequest req,
			HttpServletResponse response,MySqlDatabase db, UserContext _userctx) {
		// Rendering setup and the check on module 236 both run before any parameter is read,
		// whatever the mode.
		this.renderPage(req, response, _userctx, db);
		this.hasModuleAccess(req, _userctx, db, "236", true);

		QueryResult rs;
		
		String SQL = "";

		String pageName = this.getScriptName(req);

		StringBuilder sb = new StringBuilder();
		// The entry form posts rpMode=4 (see writeDataEntryForm below), so a form submission lands
		// in the save branch.
		int mode = this.getIntParam(req, "rpMode");

		switch (mode) {
		case 1:
		case 2:
		case 3:
			break;
		case 4:
		// Save branch: checkResubmission runs before any write, and logSubmission runs only after
		// the row is saved.
		case 5: {
			try {
				this.checkResubmission(req, db, _userctx);
				String ServiceID = this.getParam(req, "ServiceID");
				String BaseQty = this.getParam(req, "BaseQty");
				if (isBlank(ServiceID)) {
					this.throwError(this.translateLabel(_userctx, _userctx.getServiceLabel() + " not Selected"));
				}
				// A base quantity that is blank or parses to 0 stops the save before any item is
				// read.
				if (isBlank(BaseQty) || this.parseIntSafe(BaseQty) == 0) {
					this.throwError(this.translateLabel(_userctx, "Base Quantity not Provided"));
				}

				String RIDs = "";
				String RQtys = "";
				this.getParam(req, "Items");
				// items data holds alternating lines of raw material id and quantity
				String[] itemsArr = this.splitString("\n",
						this.trimString(this.getParam(req, "ItemsData")));
				// The loop steps by two: index i is a material ID and i+1 is its quantity. For
				// example, "7\n2.5\n9\n1" gives RIDs ",7,9" and RQtys ",2.5,1.0". The quantity is
				// appended as a double, so "1" is stored as "1.0".
				int len = this.lengthOf(itemsArr);
				for (int i = 0; i < len; i += 2) {
					String rawMaterialId = this.htmlEscape(itemsArr[i]);
					double qty = this.parseDoubleSafe(this.htmlEscape(itemsArr[i + 1]));
					// A quantity that parses to 0.0 stops the save, and the message names the
					// offending material ID.
					if (qty == 0.0) {
						this.throwError(this.translateLabel(_userctx, "Qty  not provided for  "
								+ _userctx.getMaterialLabel() + " ") + " ID: " + rawMaterialId);
					}
					RQtys = RQtys + "," + qty;
					RIDs = RIDs + "," + rawMaterialId;
				}
				// Each pass adds a leading comma, so trimming it gives "7,9" and "2.5,1.0" for the
				// example above.
				RIDs = this.trimChar(RIDs, ',');
				RQtys = this.trimChar(RQtys, ',');
				// A blank RIDs means no ID/quantity pair was read, and the save is refused.
				if (isBlank(RIDs)) {
					this.throwError(this.translateLabel(_userctx, "No " + _userctx.getMaterialLabel() + " Provided"));
				}

				// On a duplicate key, only BaseQty, RIDs and RQtys are rewritten. UserID and
				// DateTime keep the values from the first insert.
				SQL = "INSERT INTO `servicerequirements` set `ServiceID`= ? "
						+ ",`BaseQty`= ? "
						+ ",RIDs= ? "
						+ ",RQtys= ? "
						+ ",`UserID`= ? "
						+ ",`DateTime`=UTC_TIMESTAMP() "
						+ " ON DUPLICATE KEY UPDATE "
						+ "`BaseQty`= ? "
						+ ",RIDs= ? "
						+ ",RQtys= ? ";
				int saved;
				// try-with-resources closes the statement even when executeUpdate throws.
				// Parameters 6 to 8 repeat 2 to 4 for the update clause.
				try (PreparedStatement ps = db.getConnection().prepareStatement(SQL)) {
					ps.setString(1, ServiceID);
					ps.setString(2, BaseQty);
					ps.setString(3, RIDs);
					ps.setString(4, RQtys);
					ps.setString(5, String.valueOf(_userctx.getUserId()));
					ps.setString(6, BaseQty);
					ps.setString(7, RIDs);
					ps.setString(8, RQtys);
					saved = ps.executeUpdate();
				}
				// Zero affected rows is reported as a failed save.
				if (saved == 0) {
					this.throwError(this.translateLabel(_userctx, _userctx.getServiceLabel() + " "
							+ _userctx.getMaterialLabel() + " requirement Record could not be saved"));
				}
				this.logSubmission(req, db, _userctx);

				this.logActivity(req, _userctx, db,
						this.translate2(_userctx, "Registered") + " "
								+ this.translate2(_userctx, _userctx.getServiceLabel() + " " + _userctx.getMaterialLabel())
								+ " " + this.translate2(_userctx, "Requirement") + " "
								+ this.translate2(_userctx, "for") + " "
								+ this.translate2(_userctx, _userctx.getServiceLabel()) + " ID:" + ServiceID);
				// The notice set on the user context is what appendReply below sends back on
				// success.
				_userctx.setNotice(this.translateLabel(_userctx, _userctx.getServiceLabel() + " "
						+ _userctx.getMaterialLabel() + " Requirement for " + _userctx.getServiceLabel() + "")
						+ " ID:" + ServiceID + " " + this.translateLabel(_userctx, "registered"));
			} catch (SQLException e) {
				// Database failures are logged with the last query. Any other exception's message
				// becomes the user's error.
				this.logSqlError(db.getLastQuery(), e, _userctx, getServletName());
			} catch (Exception e) {
				_userctx.setError(e.getMessage());
			}
			// The reply is appended after either outcome and carries whichever notice or error was
			// set above.
			this.appendReply(sb, _userctx, null);
			break;
		}
		default:

			// Display the interface
			if (_userctx.hasAccessId(241)) {
				// The form options tie the posted mode to 4, the reset hook to resetform and the
				// validator to Validate. Both functions are defined in the script emitted further
				// down.
				this.writeDataEntryForm(sb, _userctx, pageName, new String[] {
						"rpMode", "4", "onpostformreset",
						"pU.ps." + pageName + ".resetform", "action",
						"ServiceReq_Create.jsp", "validator",
						"pU.ps." + pageName + ".Validate" });
			}

			// Place any fetched parameters into variables
			String submode = "";
			String ServiceID = "";
			String Name, BaseQty;

			// When a ServiceID is passed, for example from the view servlet's edit link, the
			// service is fixed and shown read-only with its name. Otherwise a popup picker is
			// rendered instead.
			if (isNotBlank(this.getParamString(req, "ServiceID"))) {
				ServiceID = this.getSanitizedParam(req, "ServiceID");

				// service is given, so the existing record is shown for editing
				SQL = "select `Name` from `services` where `ID`='" + ServiceID + "'";
				QueryResult dbData = db.query(SQL);
				dbData.next();
				Name = dbData.getString("Name");

				// The read-only input keeps the element id pageName+"ServiceID", which the
				// script's updatecart and resetform read.
				this.renderReadonlyInput(sb, _userctx, "ServiceID", ServiceID,
						this.translateLabel(_userctx, _userctx.getServiceLabel()) + "-ID",
						pageName + "ServiceID");
				this.renderReadonlyInput(sb, _userctx, "", Name,
						this.translateLabel(_userctx, _userctx.getServiceLabel()) + " Name");
			} else {

				// show combo
				this.renderPopupPicker(sb, _userctx, "servicepicker", "ServiceID",
						ServiceID, this.translateLabel(_userctx, _userctx.getServiceLabel()) + "-ID",
						true, true, submode, new String[] { "id", pageName + "ServiceID" });

			}

			// Base quantity defaults to "1" unless the request supplies one.
			BaseQty = "1";
			if (isNotBlank(this.getParamString(req, "BaseQty"))) {
				BaseQty = this.getSanitizedParam(req, "BaseQty") + "";
			}

			this.renderDecimalInput(sb, _userctx, "BaseQty", BaseQty,
					this.translateLabel(_userctx, "Base  Quantity"), pageName + "BaseQty",
					true);

			// -------------------ITEMS-------------------------------------------------------------------------------------
			this.renderHiddenField(sb, _userctx, "Items", "", new String[] { "id",
					pageName + "Items" });
			// ItemsData starts empty and is filled only by the browser-side Validate just before
			// submit.
			this.renderHiddenField(sb, _userctx, "ItemsData", "", new String[] {
					"id", pageName + "ItemsData" });

			// RIDS is the browser-side set of chosen material IDs, keyed "_"+ID. It is reset on
			// every render, and the preloaded rows below add their IDs to it.
			this.appendString(sb, " <script> pU.ps." + pageName + ".RIDS={};\n</script>");

			// The table id pageName+"SalesItems" is what every script function looks up. Its
			// header row is row 0, which the script loops skip.
			this.appendString(sb, "     \n"
					+ "<hr class=\"clear\" width=\"100%\" /><div " + " class=\"scrolldiv table-responsive \"> "
					+ "      <table  class=\"table table-condensed table-striped\" "
					+ " id=\"" + pageName + "SalesItems\"  >"
					+ "       \t<tbody>" + "<tr>" + "<th>"
					+ this.translateLabel(_userctx, "S/N") + "</th>" + "<th>"
					+ this.translateLabel(_userctx, _userctx.getMaterialLabel()) + "</th>" + "<th>"
					+ this.translateLabel(_userctx, "Qty") + "</th>" + "<th>"
					+ this.translateLabel(_userctx, "Unit Measure") + "</th>" + "<th></th>"
					+ "</tr>");

			String RIDs, RQtys;
			String[] idsArr;
			String[] qtysArr;

			// For an existing service, the stored requirement is preloaded as rows the user can
			// edit.
			if (isNotBlank(ServiceID)) {
				// get all raw mat ids
				SQL = "select * from `servicerequirements` where `ServiceID`= '"
						+ ServiceID + "' ";
				rs = db.query(SQL);
				if (rs.next()) {
					RIDs = rs.getString("RIDs");
					RQtys = rs.getString("RQtys");
					// RIDs and RQtys are parallel lists matched by position. For example, "7,9"
					// and "2.5,1.0" give the map {7→2.5, 9→1.0}, so each quantity follows its ID
					// whatever order the materials come back in.
					idsArr = this.splitString(",", RIDs);
					qtysArr = this.splitString(",", RQtys);
					int i = 0;
					int len = this.lengthOf(idsArr);
					Map<String, String> QIDs = new HashMap<>();
					for (int j = 0; j < len; ++j) {
						QIDs.put(idsArr[j], qtysArr[j]);
					}
					// One "?" is built per ID so the IDs are bound as parameters. Rows return in
					// database order, so S/N counts returned rows rather than stored positions.
					SQL = "select * from `rawmaterials` where `ID` in (" + String.join(",", Collections.nCopies(len, "?"))
							+ ")";
					QueryResult rs1 = db.query(SQL, (Object[]) idsArr);
					while (rs1.next()) {
						++i;
						// Each preloaded row has seven cells. In order: S/N, picker cell, quantity
						// input, unit, delete link, hidden material ID and hidden row counter.
						// addcartrow builds the same layout, and Validate and addcartrow read
						// cells 5 and 6.
						this.appendString(
								sb,
								"<script> pU.ps."
										+ pageName
										+ ".RIDS['_"
										+ rs1.getString("ID")
										+ "']=1;</script>"
										+ "<tr class=\"item\" id=\""
										+ pageName
										+ "item_"
										+ i
										+ "\">"
										+ "<td>"
										+ i
										+ "</td>"
										+ "<td class=\"link \"  "
										+ "onclick=\"pU.ps."
										+ pageName
										+ ".showItemSelector(this)\"> "
										+ "<input class=\"hidden-accessible\"  popupcallback=\"pU.ps."
										+ pageName
										+ ".updatecart\"/>"
										+ "<span>"
										+ rs1.getString("Name")
										+ "</span></td>"
										+ "<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\""
										+ QIDs.get(rs1.getString("ID"))
										+ "\" "
										+ " errmsg=\"Enter the Qty\"/></td>"
										+ "<td>"
										+ ((isNotBlank(rs1
												.getString("Measure"))) ? " "
												+ rs1.getString("Measure") : "")
										+ "</td>"
										+ "<td><a  onclick=\"pU.ps."
										+ pageName
										+ ".deletecartitem("
										+ i
										+ ")\">"
										+ "<i class=\"taskicon red fa fa-times \"  /></a></td>"
										+ "<td class=\"hide\">"
										+ rs1.getString("ID")
										+ "</td>"
										+ "<td class=\"hide\">"
										+ i
										+ "</td>"
										+ "</tr>	\n");
					}
				}
			}
			this.appendString(sb, "</tbody></table></div>");

			// don't write stuff or validators if nodataauth
			if (_userctx.hasAccessId(241)) {

				// The script is emitted only for users with access ID 241, the same check that
				// guards the data-entry form.
				this.appendString(sb, "\n<script type=\"text/javascript\">");


				// Validate turns each row whose hidden ID cell is non-empty into "id\nqty" lines,
				// the format the save loop splits. It asks for confirmation before submitting.
				// Picking a material fills the active row and calls calcTotal_Vat, which calls
				// addcartrow. addcartrow appends a blank row only when the last row already has an
				// ID. The new row's counter is the last counter plus 1, so with counters 1, 2 and
				// 3 and row 2 deleted, the next row is item_4. sortcartitem then renumbers S/N to
				// 1..3.
				this.appendString(sb, "if(!pU[\"rawmaterialpicker\"])"
						+ "        {"
						+ "        pU.create_rawmaterialpicker();\n"
						+ "        }"
						+ "pU.ps."
						+ pageName
						+ ".activerow=null;\n"

						+ " pU.ps."
						+ pageName
						+ ".Validate=function()\n"
						+ "{\n"
						+ "	\n"
						+ "	var items=  $(\"#"
						+ pageName
						+ "SalesItems\").find(\"tr\")\n"
						+ "	var len=items.length;\n"
						+ "	var itemsdata=\"\";\n"
						+ "	var i=1;\n"
						+ "	for(i=1;i<len;i++)//i=1 because of the table header it self\n"
						+ "	{\n"
						+ "		var sitem=$(items[i]).children();\n"

						+ "      if(sitem[5].innerHTML=='') continue;\n"

						+ "		if(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
						+ "		itemsdata+=\"\" + sitem[5].innerHTML+\"\\n\";\n" // mat iD
						+ "		itemsdata+=\"\" + $(sitem[2]).children().eq(0).val() +\"\";\n" // qty
						+ "	}\n" + "$$('" + pageName
						+ "Items').value=(len-1);" // items Counts
						+ "$$('" + pageName + "ItemsData').value=itemsdata;"
						+ "if(itemsdata=='') {alert('"
						+ this.translateLabel(_userctx, "the cart is empty") + "');"
						+ " return false;}"
						+ " var itemdesc=  $('#" + pageName
						+ "regeditform').find('.popuppickerdesc.updated').text();"
						+ "	if(!confirm('"
						+ this.translateLabel(_userctx, "About to register  requirements for " + _userctx.getServiceLabel()) + ": '+itemdesc)"
						+ ") return false;\n" + "return true;"
						+ "	\n" + "}\n"

						// -------Item selection control-------------
						+ "pU.ps."
						+ pageName
						+ ".showItemSelector=function(td)\n" + "{\n" + "pU.ps."
						+ pageName + ".activerow=$(td).parent();"
				+ "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();" // desc
				+ "pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
				+ "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();"
				+ "};\n"

				+ " pU.ps."
				+ pageName
				+ ".updatecart=function(active_element,tr_)\n"
				+ "{\n"
				+ "var tr=$(tr_);"
				+ "	if ($$$('"
				+ pageName
				+ "ServiceID')==\"\") {alert('"
				+ this.translateLabel(_userctx, "Select " + _userctx.getServiceLabel()) + "'); return;}\n"
				+ "	//update object\n"
				+ " var actrowc=pU.ps."
				+ pageName
				+ ".activerow.children('td');\n"
				+ " var datarowc=tr.children('td');\n"
				+ " var RID='_'+datarowc[1].innerHTML;"

				+ "if(pU.ps."
				+ pageName
				+ ".RIDS[RID]){ alert('"
				+ this.translateLabel(_userctx, "Selected item is in the list already") + "'); return;}"
				+ "pU.ps." + pageName + ".RIDS[RID]=1;\n"

				+ " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
				+ "$(actrowc[2]).children().eq(0).attr('required','required');\n"
				+ " actrowc[3].innerHTML=datarowc[4].innerHTML;//Unit of Measure\n"
				+ " actrowc[5].innerHTML=datarowc[0].innerHTML;//RawMaterialID\n"
				+ "actrowc=datarowc=null;\n" + "	pU.ps." + pageName
				+ ".calcTotal_Vat();\n" + "}\n" + " //alert('')\n"

				+ " pU.ps."
				+ pageName
				+ ".addcartrow=function(fromblur)\n"
				+ "{\n"

				+ "	var len= $(\"#"
				+ pageName
				+ "SalesItems\").find(\"tr\").length;\n"

				+ "var textval='1';\n"
				+ "if(len>1) try{textval= $(\"#"
				+ pageName
				+ "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
				+ "if( textval!=''){"
				+ "	\n"
				+ " var rowlen=0;"

				+ " try{rowlen=1*$(\"#"
				+ pageName
				+ "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n"
				+ "   rowlen+=1;"

				+ "	\n"

				+ "	//construct object\n"
				+ " var cartitemid='"
				+ pageName
				+ "item_'+rowlen;"

				+ " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"

				+ " cartitem +='<td>'+len+'</td>';//S/N\n"
				+ " cartitem +='<td class=\"link \"  "
				+ "onclick=\"pU.ps."
				+ pageName
				+ ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."
				+ pageName
				+ ".updatecart\"/><span>"
				+ this.translateLabel(_userctx, "Click to select an item") + "</span></td>';//Description\n"
				+ " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" errmsg=\"Enter the quantity required\" value=\"1\" /></td>';//Qty\n"
				+ " cartitem +='<td></td>';//Unit of measure\n"
				+ " cartitem +='<td><a  onclick=\"pU.ps." + pageName
				+ ".deletecartitem('+rowlen+')\">"
				+ "<i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
				+ " cartitem +='<td class=\"hide\"></td>';//RawMaterialID\n"
				+ " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
				+ " cartitem +='</tr>';	\n"

				+ "	//inject into table object\n"
				+ "	$(\"#"
				+ pageName
				+ "SalesItems\").append(cartitem);\n"
				+ "cartitem=null;  \n" + " }\n" + "	pU.ps." + pageName
				+ ".sortcartitem();\n" + "}\n"

				+ " pU.ps."
				+ pageName
				+ ".calcTotal_Vat=function(fromblur)\n"
				+ "{\n"
				+

				"pU.ps."
				+ pageName
				+ ".addcartrow(fromblur);"

				+ "}\n" + " pU.ps."
				+ pageName
				+ ".deletecartitem=function(ind)\n"
				+ "{\n"
				+

				"	//delete item from table \n"
				+ "	$(\"#"
				+ pageName
				+ "item_\"+ind).remove();\n"
				+ "	\n"
				+ "	pU.ps."
				+ pageName
				+ ".calcTotal_Vat();\n"
				+ "	return false;\n" + "	\n" + "}\n"

				+ " pU.ps."
				+ pageName
				+ ".resetform=function()\n"
				+

				"{\n"
				+ "	//alert('called');\n"
				+ "      pU.ps." + pageName + ".RIDS={};\n"

				+ "	$(\" .item\",$(\"#"
				+ pageName
				+ "SalesItems\")).remove();\n"
				+ "	$$('"
				+ pageName
				+ "BaseQty').value=\"\";\n"
				+ "	$$('"
				+ pageName
				+ "ServiceID').value=\"\";\n"
				+

				"pU.ps." + pageName + ".addcartrow();" + "}\n" + " pU.ps."
				+ pageName + ".sortcartitem=function()\n" + "{\n"
				+ "//get number of children in SaleItems\n"
				+ "	var obj= $(\"#" + pageName + "SalesItems\").find(\"tr\")\n"
				+ "	var len=obj.length;\n" + "	var i=1;\n"
				+ "	for(i=1;i<len;i++)//i=1 because of the tble header it self\n"
				+ "	{\n" + "		$(obj[i]).children()[0].innerHTML=(i);\n"
				+ "	}\n" + "}\n" + "pU.ps." + pageName + ".addcartrow();\n"

				+ "				  </script> \n"

			);

			// The default form controls are added only inside the access-241 branch, together with
			// the script.
			this.writeDefaultFormControls(sb, _userctx, pageName);

			}

			this.appendString(sb, "</div>");
			break;
		}

		// The page title is built from the user's service and material labels, whichever mode ran.
		String pagetitle = this.translateLabel(_userctx, "Manage") + " " + _userctx.getServiceLabel() + " "
				+ _userctx.getMaterialLabel() + " " + this.translateLabel(_userctx, "Requirements");

		// The mode is passed on so renderResponse can shape the output for the branch that ran.
		this.renderResponse(req, response, db, _userctx, pagetitle, sb, mode);
	}

	/* Get Servlet Info */
	@Override
	public String getServletInfo() {
		// Returns the fixed page description for this servlet.
		return "Servlet/Page ServiceReq_Create";
	}
}
