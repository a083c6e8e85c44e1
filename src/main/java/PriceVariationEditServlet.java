/*
 * Shows and saves a service's selling price variations, which are kept in the `PriceVariations`
 * column of `services` as comma-separated name:rate pairs. `processRequest` branches on rpMode.
 * Modes 4 and 5 store the posted string, modes 1 to 3 do nothing, and any other mode renders the
 * service's ID, name and price plus an editable variation table when the
 * AllowSellingPriceVariation setting is 1. The embedded script keeps a hidden `PriceVariations`
 * input in step with the table rows, and the form posts rpMode 5 so a submit comes back to the
 * save branch. Every mode ends in `renderResponse`.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_ServPriceVariationEdit", urlPatterns = { "/Admin_ServPriceVariationEdit",
		"/Admin_ServPriceVariationEdit.jsp" })
public class PriceVariationEditServlet extends BankedCashServlet {

	@Override
	public void processRequest(HttpServletRequest pg, HttpServletResponse indataout, MySqlDatabase MyConn,
			UserContext userContext) {
		renderPage(pg, indataout, userContext, MyConn);
		hasModuleAccess(pg, userContext, MyConn, "1", true);

		// The target service comes from ID, falling back to SUID when ID is blank; both the UPDATE
		// and the form query use this one value.
		String Myid = getSanitizedParam(pg, "ID");
		if (isBlank(Myid))
			Myid = getHtmlEscapedParam(pg, "SUID");
		String myURL = getScriptName(pg);

		StringBuilder indata = new StringBuilder();

		// The form written in the default branch carries rpMode 5, so a submit from that page
		// reaches the save case.
		int rpMode = getIntParam(pg, "rpMode");
		switch (rpMode) {
		case 1:
		case 2:
		case 3:
			break;
		case 4:
		case 5: { // save
			// When the setting is not exactly 1, the break skips both the update and
			// `appendReply`, so nothing is stored.
			if (userContext.getSettingInt("AllowSellingPriceVariation") != 1)
				break; // exit the case
			// save2 is the hidden input the form sets to 1; a request without it falls through to
			// the break with no update.
			String savethis = getParamString(pg, "save2");
			if (!isNotNullString(savethis)) {
				break; // exit the case
			}
			try {
				{

					String PriceVariations = getHtmlEscapedParam(pg, "PriceVariations");
					// The page script prefixes every pair with a comma, as in ",Bulk:-5,VIP:10%",
					// so the value goes through `trimChar` for ':' and then ',' before being
					// stored.
					PriceVariations = trimChar(PriceVariations, ':');
					PriceVariations = trimChar(PriceVariations, ',');
					try (PreparedStatement ps = MyConn.getConnection().prepareStatement(
							"UPDATE `services` SET  `PriceVariations` =? WHERE `ID` =?")) {
						ps.setString(1, PriceVariations);
						// The ID is bound as a string parameter, so a non-numeric ID simply
						// matches no row.
						ps.setString(2, Myid);
						ps.executeUpdate();
					}

					logActivity(pg, userContext, MyConn,
							translate2(userContext, "Edited") + " " + translate2(userContext, "selling") + " "
									+ translate2(userContext, "price") + " "
									+ translate2(userContext, "variations") + " "
									+ translate2(userContext, "for") + " " + userContext.getServiceLabel() + " "
									+ translate2(userContext, "with") + " ID:" + Myid);

					userContext.setNotice(translateLabel(userContext, "selling price variations rate saved"));
				}
			} catch (SQLException sqle) {
				// SQL failures are logged with the last query, while any other exception's message
				// becomes the user-facing error; `appendReply` runs after either outcome.
				logSqlError(MyConn.getLastQuery(), sqle, userContext, getServletName());

			} catch (Exception ex) {
				userContext.setError(ex.getMessage());
			}
			appendReply(indata, userContext, null);
		}

			break;
		default: { // show form
			writeDataEntryForm(indata, userContext, myURL, new String[] { "rpMode", "5", "action","Admin_ServPriceVariationEdit.jsp"});
			// This query is built by concatenation, so the ID goes through `numericId`, which
			// yields either a plain integer or the literal NULL.
			QueryResult rptResults2 = MyConn.executeQuery("select * from `services` where `ID`=" + numericId(Myid));
			rptResults2.next();
			appendString(indata, "       <table  class=\"table table-condensed table-striped\"   >");
			appendString(indata, "<tr><td>ID:</td><td>" + rptResults2.getString("ID") + "</td></tr>");
			appendString(indata,
					"<tr><td>" + translateLabel(userContext, "Name") + ":</td><td>" + rptResults2.getString("Name") + "</td></tr>");
			appendString(indata, "<tr><td>" + translateLabel(userContext, "Price") + ":</td><td>" + userContext.getCurrencyHtmlEntity() +" "
					+ formatNumber(rptResults2.getDouble("Price"), 2) + "</td></tr>");
			appendString(indata, "</table>");
			// Without the setting, only the ID/name/price summary is shown, with no editor or
			// script.
			if (userContext.getSettingInt("AllowSellingPriceVariation") == 1) {
				String PriceVariations = rptResults2.getString("PriceVariations");

				appendString(indata,
						"<hr class=\"clear\" width=\"100%\" /><h3 class=\"underline\">" + translateLabel(userContext, "Add/Remove  Price Variation") + "</h3>"
								+ "<div  class=\"scrolldiv table-responsive\" >"
								+ "       <table  class=\"table table-condensed table-striped\"  id=\"" + myURL
								+ "SalesItems\"  >" + "       \t<tbody>" + "<tr>" + "<th>" + translateLabel(userContext, "S/N") + "</th>" + "<th>"
								+ translateLabel(userContext, "Name") + "</th>  " + "<th>" + translateLabel(userContext, "Reduction( + - % )") + "</th>"
								+ "<th>" + translateLabel(userContext, "Price") + "</th>" + "<th></th>" + "</tr>");

				if (isNotBlank(PriceVariations)) { // comma separated name:rate pairs

					// Each segment is split on ':' into a name and a rate; a segment without a
					// colon produces no row.
					String[] Tstring = PriceVariations.split(",");
					int TCarts = lengthOf(Tstring);
					String[] TCartsT = null;
					// u rises for every segment, including skipped ones, so the S/N and the row id
					// follow segment position; the page script renumbers S/N after load.
					int u = 0;
					for (int i = 0; i < TCarts; i++) {
						u += 1;
						TCartsT = Tstring[i].split(":");
						if (TCartsT.length == 1) { // means nothing, just continue

						} else {
							// The new-price column is price plus the rate: a rate containing '%'
							// adds price*rate/100, otherwise the rate is added directly, e.g.
							// price 200 with rate "-15" shows 185.
							appendString(indata, "<tr class=\"item\" id=\"" + myURL + "item_" + u + "\">"
									+ "<td>" + u + "</td>"// S/N
									+ "<td><input class=\"inlineeditor2 \" value=\"" + TCartsT[0]
											+ "\" maxlength=\"10\" onchange=\"pU.ps." + myURL
											+ ".calcTotal_Vat(true)\"  /></td>"// ITEM
											// NAME
									+ "<td><span>" + formatDouble(rptResults2.getDouble("Price"))
											+ "</span><input class=\"inlineeditor2 \" value=\"" + TCartsT[1]
											+ "\" onchange=\"pU.ps." + myURL + ".editQtyPrice(this)\"  /></td>"// Rate
									+ "<td><input class=\"inlineeditor2  \" value=\""
									+ formatNumberZero(rptResults2.getDouble("Price")
											+ (TCartsT[1].contains("%")
													? rptResults2.getDouble("Price") * parseDoubleSafe(TCartsT[1]) / 100
													: parseDoubleSafe(TCartsT[1])),
											userContext.autoPriceDecimalPlaces) + "\" onchange=\"pU.ps." + myURL
									+ ".editQtyPrice2(this)\" /></td>"// New
									// Price
									+ "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + myURL
									+ ".deletecartitem(" + u
									+ ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>" + "<td class=\"hide\">"
									+ u + "</td>"// i for porper row numbering
									+ "</tr>");
						}

					}

				} // if not blank prices

				appendString(indata, "</tbody></table></div>");
				// The hidden `PriceVariations` starts with the stored value, and ID ties the post
				// to this service; the script's initial `calcTotal_Vat` call then replaces the
				// value with the string rebuilt from the rows.
				appendString(indata, "<input type=\"hidden\" name=\"ID\" value=\"" + Myid + "\" />"
						+ "<input type=\"hidden\" name=\"PID\" value=\"" + rptResults2.getString("PID") + "\" />"
						+ "<input id=\"" + myURL + "PriceVariations\" name=\"PriceVariations\" type=\"hidden\" value=\""
						+ PriceVariations + "\" />" + "<input name=\"save2\" id=\"" + myURL
						+ "saveoption\" type=\"hidden\" value=\"1\" />"

				);

				// The submit button sets the saveoption field (save2) to 1 before posting the
				// form.
				writeFormFooter(indata, userContext, myURL,
						"<input form=\"" + myURL + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('"
								+ myURL + "saveoption').value='1'\"  type=\"submit\" value=\""
								+ translateLabel(userContext, "Save  price-variations") + "\" />");
				// `DefaultPrice` is the stored price. `editQtyPrice` turns a rate into a new price
				// with the same formula as the server. `editQtyPrice2` goes the other way as a
				// percentage, e.g. default 200 and new price 180 give -10%. Both return early when
				// `DefaultPrice` is zero or below, which avoids dividing by it, or when the name
				// is empty. `calcTotal_Vat` rebuilds the hidden value as ",name:rate" for each
				// named row, then calls `addcartrow`.
				appendString(indata, "<script type=\"text/javascript\"> pU.ps." + myURL + ".DefaultPrice="
						+ rptResults2.getString("Price") + ";\n" + " pU.ps." + myURL + ".editQtyPrice=function(ele)\n"
						+ "{\n" + "if(pU.ps." + myURL + ".DefaultPrice<=0) return;\n"
						+ " var actrowc=$(ele).parent().parent().children('td');\n"
						+ " var name=$(actrowc[1]).children().eq(0).val().ATOZatoz_0to9();\n"
						+ " if(name=='') return;"
						+ " var rate=$(actrowc[2]).children().eq(1).val();\n"
						+ " var newprice= pU.ps." + myURL + ".DefaultPrice +   (rate.indexOf('%')>-1?(filter2(rate)/100)*pU.ps." + myURL
						+ ".DefaultPrice :filter2(rate))  ;\n"
						+ " newprice=todecimal(newprice, " + userContext.autoPriceDecimalPlaces + ");\n"
						+ "  $(actrowc[3]).children().eq(0).val(newprice);\n"
						+ "\tpU.ps." + myURL + ".calcTotal_Vat(true);\n" + "}\n"
						+ " pU.ps." + myURL + ".editQtyPrice2=function(ele)\n" + "{\n" + "if(pU.ps." + myURL
						+ ".DefaultPrice<=0) return;\n"
						+ " var actrowc=$(ele).parent().parent().children('td');\n"
						+ " var name=$(actrowc[1]).children().eq(0).val().ATOZatoz_0to9();\n"
						+ " if(name=='') return;" + " var tprice=filter($(actrowc[3]).children().eq(0).val());\n"
						+ " var newrate= ((tprice-pU.ps." + myURL + ".DefaultPrice)/pU.ps." + myURL
						+ ".DefaultPrice)*100;\n" + " newrate=todecimal(newrate, 2);\n"
						+ "  $(actrowc[2]).children().eq(1).val(newrate+'%');\n"
						+ "\tpU.ps." + myURL + ".calcTotal_Vat(true);\n" + "}\n"
						+ " pU.ps." + myURL + ".addcartrow=function(fromblur)\n"
						+ "{\n" + "\tvar len= $(\"#" + myURL + "SalesItems\").find(\"tr\").length;\n"
						+ "var textval='1';\n"
						+ "if(len>1) try{textval= 1*$(\"#" + myURL + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n"
						+ "if( textval!=0){" + "\t\n"
						+ " var rowlen=0;" + " try{rowlen=1*$(\"#" + myURL
						+ "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
						+ "  rowlen+=1;"
						+ "\t\n" + "\t//construct object\n" + " var cartitemid='" + myURL + "item_'+rowlen;"
						+ " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
						+ " cartitem +='<td>'+len+'</td>';//S/N\n"
						+ " cartitem +='<td><input class=\"inlineeditor2 \" value=\"\" maxlength=\"10\" onchange=\"pU.ps." + myURL + ".calcTotal_Vat(true)\"  /></td>';//Name\n"
						+ " cartitem +='<td class=\" \" ><span>'+pU.ps." + myURL + ".DefaultPrice+'</span><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + myURL + ".editQtyPrice(this)\" /></td>';//Rate\n"
						+ " cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + myURL + ".editQtyPrice2(this)\" /></td>';//New Price\n"
						+ " cartitem +='<td><a  onclick=\"pU.ps." + myURL + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
						+ " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
						+ " cartitem +='</tr>';\t\n" + "\t//inject into table object\n"
						+ "\t$(\"#" + myURL + "SalesItems\").append(cartitem);\n"
						+ "cartitem=null;  \n" + " }\n"
						+ "\tpU.ps." + myURL + ".sortcartitem();\n" + "}\n"
						+ " pU.ps." + myURL + ".calcTotal_Vat=function(fromblur)\n" + "{\n"
						+ "\tvar obj= $(\"#" + myURL + "SalesItems\").find(\"tr\")\n"
						+ "\tvar len=obj.length;\n" + "\tvar i=1;" + "     var Amount='';\n"
						+ "\tobj= $(\"#" + myURL + "SalesItems\").find(\"tr\")\n"
						+ "\tlen=obj.length;\n" + "\ti=1;"
						+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n"
						+ " var chil=$(obj[i]).children();\n"
						+ "   var valo=$(chil[1]).children().eq(0).val().ATOZatoz_0to9();\n"
						+ "   var valo2=$(chil[2]).children().eq(1).val();\n" + "     valo2=filter3(valo2);\n "
						+ "\t\tif(valo!='') Amount+=','+valo+':'+valo2;\n" + "\t}\n"
						+ "$$('" + myURL + "PriceVariations').value=Amount;" + "pU.ps." + myURL
						+ ".addcartrow(fromblur);\n"
						+ "}\n" + " pU.ps." + myURL + ".deletecartitem=function(ind)\n" + "{\n"
						+ "\t//delete item from table \n" + "\t$(\"#" + myURL + "item_\"+ind).remove();\n"
						+ "\t\n" + "\tpU.ps." + myURL + ".calcTotal_Vat();\n"
						+ "\treturn false;\n" + "\t\n" + "}\n" + " pU.ps." + myURL
						+ ".sortcartitem=function()\n" + "{\n" + "\tvar obj= $(\"#" + myURL
						+ "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n"
						+ "\tvar i=1;\n"
						+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n"
						+ "\t\t$(obj[i]).children()[0].innerHTML=(i);\n" + "\t}\n" + "}\n" + "pU.ps." + myURL
						+ ".calcTotal_Vat();\n" + "\t\t\t\t  </script> \n");
			} // if allowed

			// The result set is closed only on this display path; the save branch uses
			// try-with-resources for its statement.
			appendString(indata, "</div>");
			rptResults2.close();

		}
			break;

		} // switcher
		// Runs after every branch, including modes 1 to 3, which render an empty body under this
		// title.
		renderResponse(pg, indataout, MyConn, userContext,
				userContext.getServiceLabel() + translateLabel(userContext, " Specific  Price Variations"), indata, rpMode);
	}// end process

	// After trimming, only an optional minus sign followed by digits is accepted, e.g. " 42 "
	// gives "42", while null, blank or "4a" gives NULL, so `ID`=NULL matches no row.
	private static String numericId(String id) {
		String value = id == null ? "" : id.trim();
		return value.matches("-?\\d+") ? value : "NULL";
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Prod_View";
	}

}// end class
