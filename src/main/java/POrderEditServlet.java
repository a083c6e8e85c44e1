/*
 * Edits an existing purchase order. The order is loaded only if it matches the requested ID, the
 * editable and edit-limit conditions and, when present, the user's location; otherwise processing
 * stops. With rpMode 4 or 5, the posted form is saved in one transaction: the porder_b header is
 * updated, then all porder_items rows are deleted and reinserted from the hidden ItemsData field.
 * With other modes except 1 to 3, an edit form is rendered from the shared order QueryResult by
 * the render helpers, followed by a client script. That script keeps the items table, recomputes
 * totals and, on Validate, serializes the rows into ItemsData for the save path.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns reach this servlet, and the form rendered below posts back to the .jsp
 * pattern.
 */
@WebServlet(name = "POrder_Edit", urlPatterns = {
	"/POrder_Edit", "/POrder_Edit.jsp"
})
public class POrderEditServlet extends BankedCashServlet {
	// Every mode first checks access and loads the order, then branches on rpMode, and always ends
	// with renderResponse. Modes 1 to 3 add nothing to contents.
	@Override
	@SneakyThrows
	public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext user) {
		// renderPage runs before the module access check and before any parameter is read.
		renderPage(request, response, user, db);
		hasModuleAccess(request, user, db, "156", true);
		String prefix = this.getScriptName(request);
		StringBuilder contents = new StringBuilder();
		int mode = this.getIntParam(request, "rpMode");
		// The record reference may arrive as ID or, failing that, as POrderID. Blank in both
		// throws before any query runs.
		String id = this.getParam(request, "ID");
		if (this.isBlank(id)) {
			id = this.getParam(request, "POrderID");
		}
		if (this.isBlank(id)) {
			throw new Exception("Record " + " reference not provided");
		}
		// The location filter narrows the lookup only when isValidId accepts it; otherwise orders
		// are matched by ID and editability alone.
		String ufilter = this.buildLocationFilter(request, user, db);
		Map<String, String> filters = new HashMap<String, String>();
		// Only the ID comes from the request, and it passes through escapeSql before entering the
		// filter map used to build the SQL text.
		filters.put("ID", this.escapeSql(id));
		filters.put("Editable", "1");
		if (this.isValidId(ufilter)) {
			filters.put("LocationID", ufilter);
		}
		// The query is built from the StockIntakeEditLimit setting plus the filters. An order
		// outside the limit, or not matching Editable or LocationID, yields no row and throws
		// below.
		QueryResult rs_pos = db.executeQuery("SELECT " + SqlQueries.purchaseOrderQuery(user.getSettingTextOrZero("StockIntakeEditLimit"), filters));
		if (!rs_pos.next()) {
			throw new Exception("Record " + " not found or no longer editable");
		}
		// Modes 4 and 5 save. Any value other than 1 to 5 falls to the default branch, which
		// renders the form.
		switch (mode) {
			case 1 :
			case 2 :
			case 3 :
				break;
			case 4 :
			case 5 :
				StringBuilder notifyScript = new StringBuilder();
				try {
					// The resubmission check comes before reading or validating any field, so a
					// repeated post is rejected before the transaction starts.
					this.checkResubmission(request, db, user);
					String supplier = this.getParam(request, "SupplierID");
					String date = this.getZonedDateParam(request, user, "DateofOrder");
					int currencyId = this.getIntParam(request, "Currency");
					if (this.isBlankObject(currencyId)) {
						throw new Exception(this.translateLabel(user,"Transaction currency  not provided"));
					}
					// Total comes from the read-only Total field, which the client script fills
					// with the sum of the row amounts, and it is stored as the order's Amount.
					double amount = this.getDoubleParam(request, "Total");
					String remark = this.getParam(request, "ANotes");
					if (this.isBlankObject(this.getDoubleParam(request, "ToGCRate"))) {
						this.throwError(this.translateLabel(user,"Conversion rate from Transaction's Currency to") + " " + this.translateLabel(user,user.getOfficeLocationLabel()) + " " + this.translateLabel(user,"Currency  not provided"));
					}
					if (this.isBlank(supplier)) {
						this.throwError(this.translateLabel(user,"Supplier not selected"));
					}
					if (this.isBlank(date)) {
						this.throwError(this.translateLabel(user,"Date Purchased not provided"));
					}
					// Everything from here to commit runs in one transaction: header update,
					// deletion of all item rows, then reinsertion from ItemsData.
					db.begin();
					String update = "update `porder_b` set `SupplierID`=?,`DateofOrder`=?,`Currency`=?,`Amount`=?,`ANotes`=? where `ID`=?";
					try (PreparedStatement ps = db.getConnection().prepareStatement(update)) {
						ps.setString(1, supplier);
						ps.setString(2, date);
						ps.setInt(3, currencyId);
						ps.setDouble(4, amount);
						// An empty notes field is stored as SQL NULL rather than an empty string.
						ps.setString(5, remark.isEmpty() ? null : remark);
						ps.setString(6, id);
						ps.executeUpdate();
					}
					// Existing lines are removed wholesale, because ItemsData carries the full
					// current cart. Rows deleted in the browser vanish, and kept rows come back
					// with new ID_ values.
					try (PreparedStatement ps = db.getConnection().prepareStatement("delete from `porder_items` where `POrderID`=?")) {
						ps.setString(1, id);
						ps.executeUpdate();
					}
					this.getParam(request, "Items");
					String txt = this.trimString(this.getParam(request, "ItemsData"));
					// ItemsData is newline-separated, with five entries per item. For example,
					// "12\n1\n3\n4.50\n_" gives ItemID 12, type 1 (product), qty 3, unit price
					// 4.50 and name "_".
					String[] flds = this.splitString("\n", txt);
					int fieldCount = this.lengthOf(flds);
					int i = 0;
					// each item is sent as five lines: ItemID, ItemType, Qty, UnitCostPrice, Item name
					for (int fi = 0; fi < fieldCount; fi += 5) {
						int itemID = this.parseIntSafe(this.unescapeSingleQuotes(flds[fi]));
						int itype = this.parseIntSafe(this.unescapeSingleQuotes(flds[(fi + 1)]));
						double qty = this.parseDoubleSafe(this.unescapeSingleQuotes(flds[(fi + 2)]));
						double uprice = this.parseDoubleSafe(this.unescapeSingleQuotes(flds[(fi + 3)]));
						// The client script appends "_" to every item's fifth entry, after the
						// name for custom items (ItemID 0). A catalogued item therefore sends just
						// "_", and a custom one "Bolts_"; the trailing underscore is removed next.
						String item = this.unescapeSingleQuotes(flds[(fi + 4)]);
						item = this.removeTrailingChar(item, '_');
						// A zero quantity is reported with the item's ID through throwError,
						// before the commit further down.
						if (qty == 0) {
							this.throwError(this.translateLabel(user,"Qty  not provided for Item") + ": " + itemID);
						}
						update = "INSERT INTO `porder_items` (`ID_` ,`POrderID`,`ItemType`,`ItemID`,`Item`,`Qty` ,`UnitCostPrice` )";
						// The row key ID_ is produced inside the SQL by
						// seq_next_val('porder_items'), not by Java code.
						update += "VALUES (seq_next_val('porder_items') ,?,?,?,?,?,?)";
						try (PreparedStatement ps = db.getConnection().prepareStatement(update)) {
							ps.setString(1, id);
							ps.setInt(2, itype);
							ps.setInt(3, itemID);
							ps.setString(4, item);
							ps.setDouble(5, qty);
							ps.setDouble(6, uprice);
							ps.executeUpdate();
						}
					}
					// Submission logging runs after all inserts and before commit.
					this.logSubmission(request, db, user);
					// A false commit result is turned into an error using the database's last
					// error text.
					if (!db.commit()) {
						this.throwError(db.getLastError());
					}
					this.logActivity(request, user, db, this.translateLabel(user,"Updated") + " " + this.translateLabel(user,"Purchase Order") + " " + this.translateLabel(user,"with") + " ID" + ":" + id);
					user.setNotice(this.translateLabel(user,"Updated Purchase Order with ID" ) +":"+ id);
					// Built only after a successful commit, this produces, for order 42,
					// <TransactionID UserID="…" tdesc="Purchase Order - 42" val="42"  />. Its val
					// and tdesc attributes line up with the two parameters of the callprint script
					// function.
					notifyScript.append("<");
					notifyScript.append("TransactionID ");
					notifyScript.append("UserID=\"" + user.getUserId() + "\" ");
					notifyScript.append("tdesc=\"" + ("Purchase Order" + " - ") + id + "\" ");
					notifyScript.append("val=\"" + id + "\" ");
					notifyScript.append(" />");
				} catch (SQLException e) {
					// SQL failures are logged with the last query, and other exceptions become the
					// user's error message. Either way notifyScript stays empty, so appendReply
					// below receives "".
					this.logSqlError(db.getLastQuery(), e, user, this.getServletName());
				} catch (Exception e) {
					user.setError(e.getMessage());
				} 
				this.appendReply(contents, user, notifyScript.toString());
				break;
			default: {
				// The form posts rpMode 5, so submitting it enters the save branch. The reset,
				// validator and print hooks name functions that renderScript defines under
				// pU.ps.<prefix>.
				this.writeDataEntryForm(contents, user, prefix, new String[] {
					"rpMode", "5", 
					"onpostformreset", "pU.ps." + prefix + ".resetform", 
					"action", "POrder_Edit.jsp", 
					"validator", "pU.ps." + prefix + ".Validate",
					"printpophandler", "pU.ps." + prefix + ".callprint"
				});
				this.renderReadonlyInput(contents, user, "ID", rs_pos.getString("ID"), "ID");
				// The passwordReset flag selects the layout. When set, the sections sit in a
				// three-panel collapsible accordion with totals before notes; otherwise they are
				// laid out flat, with notes and totals side by side.
				if (user.passwordReset) {
					this.appendString(contents, ("<div class=\"panel-group\" id=\"" + prefix + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">") + ("<div class=\"panel panel-default\">") + ("    <div class=\"panel-heading\" role=\"tab\" id=\"" + prefix + "headingOne\">") + ("<h4 class=\"panel-title\">") + ("<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + prefix + "accordion\" href=\"#" + prefix + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + prefix + "collapseOne\">") + ("          " + (this.translateLabel(user,"Supply Info") + "</a>")) + ("</h4>") + ("    </div>") + ("    <div id=\"" + prefix + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + prefix + "headingOne\">") + ("<div class=\"panel-body\">") + "");
					this.renderSupplyInfo(request, contents, user, db, prefix, rs_pos);
					this.appendString(contents, ("</div>    </div></div><div class=\"panel panel-default\">    <div class=\"panel-heading\" role=\"tab\" id=\"" + prefix + "headingTwo\">") + ("<h4 class=\"panel-title\">") + ("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + prefix + "accordion\" href=\"#" + prefix + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + prefix + "collapseTwo\">") + ("          " + (this.translateLabel(user,"Items in cart") + "</a>")) + ("</h4>") + ("    </div>") + ("    <div id=\"" + prefix + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + prefix + "headingTwo\">") + ("<div class=\"panel-body\">") + "");
					this.renderItemsTable(request, contents, user, db, prefix, rs_pos);
					this.appendString(contents, "<hr class=\"clear\" width=\"100%\"/>");
					this.appendString(contents, ("</div>    </div></div><div class=\"panel panel-default\" >    <div class=\"panel-heading\" role=\"tab\" id=\"" + prefix + "headingThree\">") + ("<h4 class=\"panel-title\">") + ("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + prefix + "accordion\" href=\"#" + prefix + "collapseThree\" aria-expanded=\"false\" aria-controls=\"" + prefix + "collapseThree\">") + ("          " + (this.translateLabel(user,"Totals and Payment Info") + "</a>")) + ("</h4>") + ("    </div>") + ("    <div id=\"" + prefix + "collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + prefix + "headingThree\">") + ("<div class=\"panel-body padding-lr-20\">") + "");
					this.renderTotals(request, contents, user, db, prefix, rs_pos);
					this.renderNotes(request, contents, user, db, prefix, rs_pos);
					this.appendString(contents, "</div>    </div></div></div>");
				} else {
					this.renderSupplyInfo(request, contents, user, db, prefix, rs_pos);
					this.appendString(contents, "<hr class=\"clear\" width=\"100%\"/>");
					this.renderItemsTable(request, contents, user, db, prefix, rs_pos);
					this.appendString(contents, "<hr class=\"clear\" width=\"100%\"/>");
					this.appendString(contents, "<div class=\"col-sm-6 padding-lr-20\" >");
					this.renderNotes(request, contents, user, db, prefix, rs_pos);
					this.appendString(contents, "</div>");
					this.appendString(contents, "<div class=\"col-sm-6 padding-lr-20\" >");
					this.renderTotals(request, contents, user, db, prefix, rs_pos);
					this.appendString(contents, "</div>");
				}
				// The order QueryResult is closed only after every render helper has read from it,
				// so helpers that use rs_pos must be called before this line.
				rs_pos.close();
				// The script must follow the items table, because its final addcartrow call looks
				// up the table by its prefixed ID.
				this.renderScript(request, contents, user, db, prefix);
				this.writeDefaultFormControls(contents, user, prefix);
				break;
			}
		}
		this.renderResponse(request, response, db, user, this.translateLabel(user,"Edit Purchase Order "), contents, mode);
	}
	// Fills the supply fields from the loaded order. The date shows DateofOrder, with
	// DateRegistered_ passed as the fallback, and the time is taken from DateRegistered_. The
	// supplier picker displays the company name and address HTML-escaped, followed by the currency
	// picker and conversion rate.
	protected void renderSupplyInfo(final HttpServletRequest request, final StringBuilder contents, final UserContext user, final MySqlDatabase db, final String prefix, QueryResult rs_pos) {
		this.renderDateDropdown(contents, user, "DateofOrder", this.formatDateWithFallback(user.timeZoneOffset, rs_pos.getString("DateofOrder"), rs_pos.getString("DateRegistered_")), this.formatTimeWithPattern(user.timeZoneOffset, rs_pos.getString("DateRegistered_")), this.translateLabel(user,"Date"), true);
		this.renderPopupPicker(contents, user, "supplierpicker", "SupplierID", rs_pos.getString("SupplierID"), user.getSupplierLabel(), this.escapeHtmlEntities(rs_pos.getString("CompanyName") + " " + rs_pos.getString("Address")), new String[]
					{
							"id", prefix + "SupplierID"
					});
		this.appendCurrencyPicker(contents, user, prefix, rs_pos.getInt("Currency"));
		this.appendToGcRate(contents, user, prefix, rs_pos.getString("ToGCRate"));
	}
	// Renders the stored order lines as the same editable cart rows the client script creates. The
	// cell order is: 0 S/N, 1 material name, 2 product name, 3 qty input plus UOM, 4 unit price
	// input, 5 amount, 6 delete link, 7 hidden ItemID, 8 hidden ItemType. Validate, editQtyPrice
	// and updatecart address cells by these indices.
	protected void renderItemsTable(final HttpServletRequest request, final StringBuilder contents, final UserContext user, final MySqlDatabase db, final String prefix, QueryResult rs_pos) {
		String title;
		String qty;
		this.appendString(contents, "<div  class=\"scrolldiv table-responsive\">       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + prefix + "SalesItems\"  >" + "       \t<thead>" + "<tr>" + "<th>" + this.translateLabel(user,"S/N") + "</th>" + "<th class='" + (user.getUseRawMaterials() == 0 ? "hide" : "") + "' >" + this.translateLabel(user,user.getMaterialLabel()) + "</th>  " // Item
					+ "<th class='" + (user.getRenderType() == 0 ? "hide" : "") + "' >" + this.translateLabel(user,user.getProductLabel()) + "</th>  " // Item
					+ "<th>" + this.translateLabel(user,"Qty") + "</th>" + "<th>" + this.translateLabel(user,"Unit Price") + "</th>  " + "<th>" + this.translateLabel(user,"Amount") + "</th>" + "<th></th>" + "</tr>" + "</thead>" + "<tbody>");
		QueryResult rs = db.executeQuery("select * from `porder_items` where `POrderID`=" + rs_pos.getString("ID"));
		int sn = 0;
		while (rs.next()) {
			sn++;
			// title fills the material column and qty the product column. Both start as the stored
			// Item text, which is all a custom line (ItemID 0) has.
			title = rs.getString("Item");
			qty = rs.getString("Item");
			String uom = rs.getString("UOM");
			// A positive ItemID refers to a catalogue entry. Type 2 takes its name and measure
			// from rawmaterials, and any other type from products.
			if (rs.getInt("ItemID") > 0) {
				if (rs.getInt("ItemType") == 2) {
					QueryResult temp = db.executeQuery("select `Name`,`Measure` from `rawmaterials` where `ID`=" + rs.getString("ItemID"));
					temp.next();
					title = temp.getString("Name");
					uom = temp.getString("Measure");
					temp.close();
				} else {
					QueryResult temp = db.executeQuery("select `Name`,`Measure` from `products` where `ID`=" + rs.getString("ItemID"));
					temp.next();
					qty = temp.getString("Name");
					uom = temp.getString("Measure");
					temp.close();
				}
			}
			// The amount cell is unit price times quantity, for example 4.50 × 3 = 13.50,
			// formatted with the order currency's prefix. Cells 7 and 8 carry ItemID and ItemType
			// so that Validate can send them back.
			this.appendString(contents, "<tr class=\"item\" >" + "<td>" + sn + "</td>" + "<td class=\"" + (user.getUseRawMaterials() == 0 ? "hide" : "") + "\">" + this.escapeHtmlEntities(title) + "</td>" + "<td class=\"" + (user.getRenderType() == 0 ? "hide" : "") + "\">" + this.escapeHtmlEntities(qty) + "</td>" + "<td><input class=\"inlineeditor  numeric\"  value=\"" + this.formatNumber(rs.getDouble("Qty"), 2) + "\"" + "  onchange=\"pU.ps." + prefix + ".editQtyPrice(this)\"/>" + "<span>" + this.escapeHtmlEntities(uom) + "</span>" + "</td>" + "<td><input class=\"inlineeditor  numeric \"  value=\"" + this.formatNumber(rs.getDouble("UnitCostPrice"), 2) + "\"" + "   onchange=\"pU.ps." + prefix + ".editQtyPrice(this,true)\"/>" + "</td>" + "<td>" + this.formatDoubleWithPrefix(rs.getDouble("UnitCostPrice") * rs.getDouble("Qty"), user.getCurrencyEntityById(rs_pos.getInt("Currency"))) + "</td>" + "<td><a  onclick=\"pU.ps." + prefix + ".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>" + "<td class=\"hide\">" + rs.getString("ItemID") + "</td>"
						+ "<td class=\"hide\">" + rs.getString("ItemType") + "</td>"
						+ "</tr>");
		}
		rs.close();
		this.appendString(contents, "</tbody></table></div>");
	}
	// Notes text area limited to 250 characters, pre-filled with the order's ANotes. The
	// placeholder outlines terms, payments, delivery and other notes.
	protected void renderNotes(final HttpServletRequest request, final StringBuilder contents, final UserContext user, final MySqlDatabase db, final String prefix, QueryResult rs_pos) {
		this.renderTextArea(contents, user, "ANotes", rs_pos.getString("ANotes"), this.translateLabel(user,"Notes"), null, false, new String[]
					{
							"maxlength", "250", "rows", "5", "id", prefix + "ANotes",
							"placeholder", "Terms and Condition: " + "   Payments: " + "   Delivery: " + "   Others: "
					});
	}
	// Items and ItemsData start empty. Validate fills them just before submit with the row count
	// and the serialized lines that the save branch parses.
	protected void renderTotals(final HttpServletRequest request, final StringBuilder contents, final UserContext user, final MySqlDatabase db, final String prefix, QueryResult rs_pos) {
		this.renderHiddenField(contents, user, "Items", "", new String[]
					{
							"id", prefix + "Items"
					});
		this.renderHiddenField(contents, user, "ItemsData", "", new String[]
					{
							"id", prefix + "ItemsData"
					});
		// Total is read-only and shows the stored Amount. calcTotal_Vat overwrites it with the sum
		// of the row amount cells whenever rows change.
		this.writeDatalistFormGroup(contents, user, "Total", this.formatDouble(rs_pos.getDouble("Amount")), user.getCurrencyEntityById(rs_pos.getInt("Currency")), this.translateLabel(user,"Total"), true, prefix, new String[]
					{
							"id", prefix + "Total",
							"readonly", "readonly"
					});
	}
	// Emits the cart script, with all functions namespaced under pU.ps.<prefix> so they match the
	// hooks named in the form definition. Product and raw-material pickers are created only when
	// the matching column is enabled.
	protected void renderScript(final HttpServletRequest request, final StringBuilder contents, final UserContext user, final MySqlDatabase db, final String prefix) {
		// addcartrow appends a blank row only when the last row's ItemID cell (7) is non-empty, or
		// when only the header exists. calcTotal_Vat calls it after every recalculation, so the
		// table always ends with one empty row. Validate skips that row because its cell 7 is
		// blank. sortcartitem renumbers the rows and makes the last one the active row.
		this.appendString(contents, "<script type=\"text/javascript\">");
		// For each row with an ItemID, Validate requires qty and price and appends ItemID, type,
		// qty, filtered price and, only for ItemID '0', the name, then "_". Items get a newline
		// between them. Items receives the row count minus the header. updatecart converts the
		// picker's price by the selected currency's togcrate; for example, 100 with a rate of 4
		// becomes 25.
		this.appendString(contents, ""
				+ (user.getRenderType() != 0 ? ("if(!pU[\"productpicker\"])" + "        {" + "        pU.create_productpicker();\n        }") : "") // productpicker
				+ (user.getUseRawMaterials() != 0 ? ("if(!pU[\"rawmaterialpicker\"])" + "        {" + "        pU.create_rawmaterialpicker();\n        }") : "") // rawmaterialpicker
				+ "pU.ps." + prefix + ".activerow=null;\n" + "pU.ps." + prefix + ".showItemSelector=function(td,type)\n" + "{\n" + "    if(type==1){"
				+ "pU.ps." + prefix + ".activerow=$(td).parent();" + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();" + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));" + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();" + "            }" + "    else{"
				+ "pU.ps." + prefix + ".activerow=$(td).parent();" + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();" + "pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));" + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();" + "    }" + "};\n" + " pU.ps." + prefix + ".Validate=function()\n" + "{\n" + "\tif ($$$('" + prefix + "SupplierID')==\"\" ) {alert('" + this.translateLabel(user,"Select the") + " " + this.translateLabel(user,user.getSupplierLabel()) + "');return false;}\n" // Supplier validation
				+ "\tvar items=  $(\"#" + prefix + "SalesItems\").find(\"tr\")\n" + "\tvar len=items.length;\n" + "\tvar itemsdata=\"\";\n" + "\tvar i=1;\n" + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n" + "\t{\n" + "\t\tvar sitem=$(items[i]).children();\n" + "      if(sitem.eq(7).text()=='') continue;\n" + "      if(sitem.eq(3).children().eq(0).val()=='') {sitem.eq(3).children().eq(0).focus();alert('Enter the qty');return false;}\n" + "      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the unit price');return false;}\n" + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n" + "\t\titemsdata+=\"\" + sitem.eq(7).text() +\"\\n\";\n" + "\t\titemsdata+=\"\" + sitem.eq(8).text() +\"\\n\";\n" + "\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).val()+\"\\n\";\n" + "\t\titemsdata+=\"\" + filter(sitem.eq(4).children().eq(0).val())+\"\\n\";\n" + "      if(sitem.eq(7).text()=='0')" // if custom add item name
				+ "\t\titemsdata+=\"\" + sitem.eq(1).text();\n" + "\t\titemsdata+=\"_\";\n" + "\t}\n" + "$$('" + prefix + "Items').value=(len-1);" + "$$('" + prefix + "ItemsData').value=itemsdata;" + "if(itemsdata=='') {alert('" + this.translateLabel(user,"No item was entered") + "'); return false;}" // Notify when no item was entered
				+ "\tif(!confirm('" + this.translateLabel(user,"About to save") + " " + this.translateLabel(user,"Purchase Order") + " " + this.translateLabel(user,"Transaction of Amount") + ": '+getcomboattr($$('" + prefix + "CurrencyID'),'valuesymbol')+' '+$$$('" + prefix + "Total')" + "+'\\n " + this.translateLabel(user,"To") + " " + this.translateLabel(user,user.getSupplierLabel()) + ":\\n ID: '" + "+$$$('" + prefix + "SupplierID')+'\\n'" + "+$('#" + prefix + "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'\\n" + this.translateLabel(user,"SHOULD I CONTINUE") + "?'" + ")) return false;\n" + "return true;" + "}\n" + " pU.ps." + prefix + ".callprint=function(POrderID,tdesc)\n" + "{\n" + "loadPrintPop(\"POrder_Printer.jsp?ID=\"+POrderID,\"" + this.translateLabel(user,"Print") + " " + this.translateLabel(user,"Purchase Order") + " - \"+POrderID);\n" + "}\n" + " pU.ps." + prefix + ".editQtyPrice=function(ele,domarkup)\n" + "{\n" + " var actrowc=$(ele).parent().parent().children('td');\n" + " var tqty=$(actrowc[3]).children().eq(0).val();" + "actrowc[5].innerHTML= getcomboattr($$('" + prefix + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n" + "\tpU.ps." + prefix + ".calcTotal_Vat(true);\n" + "}\n" + " pU.ps." + prefix + ".updatecart=function(active_element,tr_)\n" + "{\n" + "var tr=$(tr_);" + "var type_=$(active_element).attr('pstype');" + "\t//update object\n" + "var actrowc=pU.ps." + prefix + ".activerow.children('td');\n" + "var  datarowc=tr.children('td');\n"
				+ "actrowc.eq(1).children().eq(1)[0].innerHTML=(type_=='2'?datarowc[1].innerHTML:'');        " // MAttername
				+ "actrowc.eq(2).children().eq(1)[0].innerHTML=(type_=='1'?datarowc[1].innerHTML:'');        " // product
				+ "actrowc.eq(3).children().eq(1)[0].innerHTML=datarowc[4].innerHTML;        " // UOM
				+ "actrowc.eq(4).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getcomboattr($$('" + prefix + "CurrencyID'),'togcrate')));//UnitCostPrice\n" + "actrowc[7].innerHTML=datarowc[0].innerHTML;\n" + "actrowc[8].innerHTML=type_;\n"
						+ "$(actrowc[3]).children().eq(0).attr('required','required');\n" + "$(actrowc[4]).children().eq(0).attr('required','required');\n" + "actrowc=datarowc=null;\n" + "\tpU.ps." + prefix + ".calcTotal_Vat();\n" + "}\n" + " pU.ps." + prefix + ".addcartrow=function(fromblur)\n" + "{\n" + "\tvar len= $(\"#" + prefix + "SalesItems\").find(\"tr\").length;\n" + "var textval='1';\n"
						+ "if(len>1) try{textval= $(\"#" + prefix + "SalesItems\").find('tr').eq(len-1).children('td').eq(7).text();}catch(exception){}\n" + "if( textval!=''){" + " var cartitem='<tr class=\"item\" >';\n" + " cartitem +='<td>'+len+'</td>';//S/N\n" + "cartitem +='<td class=\"link " + (user.getUseRawMaterials() == 0 ? "hide" : "") + "\" onclick=\"pU.ps." + prefix + ".showItemSelector(this,2)\" ><input pstype=\"2\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + prefix + ".updatecart\"/><span>" + this.translateLabel(user,"Click to select") + " " + user.getMaterialLabel() + " " + this.translateLabel(user,"item") + "</span></td>';//MAterial Name\n"// has rawm
						+ "cartitem +='<td class=\"link " + (user.getRenderType() == 0 ? "hide" : "") + "\" onclick=\"pU.ps." + prefix + ".showItemSelector(this,1)\"><input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + prefix + ".updatecart\"/><span>" + this.translateLabel(user,"Click to select") + " " + user.getProductLabel() + " " + this.translateLabel(user,"item") + "</span></td>';//Product Name\n"// hasproduct
						+ " cartitem +='<td><input class=\"inlineeditor2  numeric\"  value=\"\"  onchange=\"pU.ps." + prefix + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n" + " cartitem +='<td><input class=\"inlineeditor  numeric \"  value=\"\"   onchange=\"pU.ps." + prefix + ".editQtyPrice(this,true)\"/></td>';//UnitCostPrice\n"
						+ " cartitem +='<td></td>';//Total\n" + " cartitem +='<td><a  onclick=\"pU.ps." + prefix + ".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n" + " cartitem +='<td class=\"hide\"></td>';//ItemID\n" + "cartitem +='<td class=\"hide\"></td>';//type:2=m or 1=p\n" + " cartitem +='</tr>';\t\n" + " $(\"#" + prefix + "SalesItems\").append(cartitem);\n" + "cartitem=null;  \n" + " }\n" + "pU.ps." + prefix + ".sortcartitem();\n" + "};\n" + " pU.ps." + prefix + ".calcTotal_Vat=function(fromblur)\n"
						+ "{\n" + "\tvar obj= $(\"#" + prefix + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n" + "\tvar i=1;" + "   var Amount=0;\n" + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n" + "\t\tAmount+=(1*filter($(obj[i]).children()[5].innerHTML));\n" + "\t}\n" + "  $$('" + prefix + "Total').value=Amount;\n" + "$$('" + prefix + "Total').value=format($$$('" + prefix + "Total'));" + "pU.ps." + prefix + ".addcartrow(fromblur);" + "};\n" + " pU.ps." + prefix + ".deletecartitem=function(ind)\n" + "{\n" + "\t$(ind).parents('tr').eq(0).remove();\n" + "\tpU.ps." + prefix + ".calcTotal_Vat();\n" + "\treturn false;\n" + "\t\n" + "};\n" + " pU.ps." + prefix + ".resetform=function()\n" + "{\n" + "\t//alert('called');\n" + "\t$(\" .item\",$(\"#" + prefix + "SalesItems\")).remove();\n" + "\t$$('" + prefix + "Total').value=\"\";\n" + "   $$('" + prefix + "ANotes').value='';\n" + "pU.ps." + prefix + ".addcartrow();" + "  if($$('" + prefix + "SupplierID'))    $$('" + prefix + "SupplierID').value=''; \n" + "};\n" + " pU.ps." + prefix + ".sortcartitem=function()\n" + "{\n" + "//get number of children in SaleItems\n" + "\tvar obj= $(\"#" + prefix + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n" + "\tvar i=1;\n" + "      var $j=0;\n" + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n" + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n" + "\t}\n" + "pU.ps." + prefix + ".activerow=$(obj[len-1]);" + "};\n" + "pU.ps." + prefix + ".addcartrow();\n" + "</script> \n");
	}
	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_JournalWrite";
	}
}
