/*
 * Records raw-material usage. With no recognised rpMode it builds a data-entry form and a
 * generated JavaScript cart; with rpMode 4 or 5 it reads the posted cart and writes usage records
 * in one database transaction. The browser-side Validate function flattens each filled cart row
 * into ItemsData as three newline-separated lines, which the server splits back into triples. The
 * server then creates one intake header and one consumption record per item, optionally adds a
 * journal entry per item, commits, and replies with a fragment carrying the header ID and
 * refreshed stock levels. Every mode ends in renderResponse.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path reach this servlet, and the generated form posts back to
 * the .jsp one.
 */
@WebServlet(name = "RawM_StockUsageReg", urlPatterns = {"/RawM_StockUsageReg", "/RawM_StockUsageReg.jsp"})
public class RawMaterialUsageServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "128", true);
        // The script name prefixes every element id on the page and names the pU.ps.<formId>
        // object that all the generated script functions hang from.
        String formId = getScriptName(request);
        StringBuilder body = new StringBuilder();
        // The form's own rpMode field is set to "4" further down, so a normal submit enters the
        // saving branch, while a plain page load falls to the default branch.
        int id = getIntParam(request, "rpMode");
        switch (id) {
            // Modes 1 to 3 add nothing to the body and go straight to renderResponse.
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                StringBuilder res = new StringBuilder();
                try {
                    // The resubmission check runs before anything is written, and logSubmission
                    // later records this post inside the same transaction.
                    checkResubmission(request, db, user);
                    // The limit check covers the `rawmaterialsused_b` table; anything it throws
                    // skips all writes and ends in the catch, which stores the message as the
                    // user's error.
                    enforceEntryLimit2(db, user, "`rawmaterialsused_b`", translateLabel(user, user.getMaterialLabel()) + " " + translateLabel(user, "Usage"));
                    String titem = getHtmlEscapedParam(request, "Items");
                    String itemData = trimString(getParamText(request, "ItemsData"));
                    String adate = getZonedDateTimeParam(request, user, "DateTime");
                    String anote = getHtmlEscapedParam(request, "ANotes");
                    String refno = getHtmlEscapedParam(request, "BatchRefNo");
                    int productionRequirements = 0;
                    // An empty reference gets a generated one: the current day in the user's
                    // offset as yyyyMMdd plus a slash, a slice of the current seconds counter,
                    // another slash and the user id.
                    if (isBlank(refno)) {
                        refno = formatWithPattern(user.timeZoneOffset, "yyyyMMdd/") + substringRange(nowSeconds() + "", 6, 10) + "/" + user.getUserId();
                    }
                    // ForProduction is honoured only for users who produce products and only when
                    // the field is present; its absolute value, when nonzero, suppresses the
                    // per-item journal entries below.
                    if (user.getProduceProducts() == 1 && isNotNullString(getParamText(request, "ForProduction"))) {
                        productionRequirements = getAbsIntValue(request, "ForProduction");
                    }
                    // Each cart row arrives as three lines: stock ID, the quantity typed in the
                    // row, then description text. The arrays hold length/3 entries, and the loop
                    // needs i+2 < length, so leftover lines are dropped. For example, 7 lines give
                    // i=0 and i=3, which is 2 entries, and the seventh line is ignored. With fewer
                    // than three lines the arrays are empty and no item is written.
                    String[] str = splitString("\n", itemData);
                    int items_len = lengthOf(str);
                    String[] item = new String[items_len / 3], amt = new String[items_len / 3], qty = new String[items_len / 3];
                    // ind starts at -1 and is incremented before use, so the first triple lands at
                    // index 0.
                    int ind = -1;
                    for (int i = 0; i + 2 < items_len; i += 3) {
                        ind++;
                        item[ind] = htmlEscape(str[i]);
                        amt[ind] = htmlEscape(str[i + 1]);
                        qty[ind] = htmlEscape(str[i + 2]);
                    }
                    // The intake header, every item and the submission log belong to this
                    // transaction, and only the commit below makes them final.
                    db.begin();
                    // The returned header ID is the parent of each consumption record and is sent
                    // back as val in the reply.
                    int did = writeStockIntake(db, user, refno, adate, anote);
                    // gtot is handed to consumeRawMaterial and read for the journal amount. It is
                    // reset to 0 at the end of each pass, so each journal gets that item's figure
                    // rather than a running total.
                    Accumulator gtot = new Accumulator();
                    // tid gathers the consumption IDs comma-joined: 17 on the first pass, then
                    // "17,18".
                    String tid = null;
                    for (int i = 0, len = lengthOf(item); i < len; i++) {
                        // The second line of each triple, the quantity typed in the cart, reaches
                        // this call as amt and is parsed as a double. The third line, the
                        // description, is passed as qty.
                        int currenttid = consumeRawMaterial(db, user, gtot, did, item[i], "", parseDoubleSafe(amt[i]), qty[i]);
                        if (tid == null) {
                            tid = currenttid + "";
                        } else {
                            tid += "," + currenttid;
                        }
                        // Journals are written only for usage not flagged for production. The
                        // description embeds the consumption ID and the reference number, and the
                        // date part of the submitted date/time is used.
                        if (productionRequirements == 0) {
                            AccountBasePage.createJournal(db, user, currenttid, 18, gtot.getValue(), getDatePart(adate), translate2(user, user.getMaterialLabel()) + " " + translate2(user, "Usage") + " with ID:" + (currenttid) + " ref no:" + refno);
                        }
                        gtot.setValue(0);
                    }

                    // Logging the submission before the commit ties the resubmission record to the
                    // same commit as the data.
                    logSubmission(request, db, user);
                    // commit reports failure by returning false. The database's last error text
                    // then goes to throwError, and anything thrown lands in the catch, skipping
                    // the notices and reply.
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }
                    // The activity log, the user notifications and the on-screen notice all happen
                    // only after a successful commit, and all carry the reference number.
                    logActivity(request, user, db,
                            translate2(user, "Registered") + " " + translate2(user, user.getMaterialLabel()) + " " + translate2(user, "usage") + " " + translate2(user, "with") + " " + translate2(user, "Batch/Ref-No") + ":" + refno);
                    notifyUsers(user, db, 30, translate2(user, "Registered") + " " + translate2(user, user.getMaterialLabel()) + " " + translate2(user, "usage") + " " + translate2(user, "with") + " " + translate2(user, "Batch/Ref-No") + ":" + refno);
                    user.setNotice(translateLabel(user, user.getMaterialLabel()) + " " + translateLabel(user, "Usage Batch/Ref-No") + ": '" + refno + "'  " + translateLabel(user, "registered"));
                    // The reply looks like <TransactionID BatchRefNo="ref" tdesc="label Usage -
                    // ref" val="headerID" />, followed by one URS element per stock row.
                    res.append("<TransactionID ");
                    res.append("BatchRefNo=\"" + refno + "\" ");
                    res.append("tdesc=\"" + user.getMaterialLabel() + " Usage" + " - " + refno + "\" ");
                    res.append("val=\"" + did + "\" ");
                    res.append(" />");
                    // LastUpdate comes from the client and, with the user's location, scopes the
                    // stock query. The query builder returns the text after SELECT.
                    String lastupdate = getSanitizedParam(request, "LastUpdate");
                    Map<String, String> options = new HashMap<String, String>();
                    options.put("LastUpdate", lastupdate);
                    options.put("LocationID", user.getLocationId() + "");
                    String sq = SqlQueries.buildRawMaterialStockQuery(options);
                    QueryResult qur = db.runQuery("SELECT " + sq);
                    // Each stock row becomes <URS I="id" Q="units"/>, with units passed through
                    // formatNumber with 2 as its second argument.
                    while (qur.next()) {
                        res.append("<URS I=\"" + qur.getString("ID") + "\" " + "Q=\"" + formatNumber(qur.getDouble("UnitsInStock"), 2) + "\" " + "/>");
                    }
                    qur.close();
                } catch (Exception e) {
                    user.setError(e.getMessage());
                }
                // appendReply runs on success and on failure alike, and res is empty if the
                // failure came before the commit.
                appendReply(body, user, res.toString());
                break;
            default:
                // The form settings name the generated script functions defined below: Validate
                // before submit, resetform after a reset, callprint for printing. rpMode 4 makes
                // the submit take the saving branch.
                writeDataEntryForm(body, user, formId, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + formId + ".resetform", "action", "RawM_StockUsageReg.jsp", "validator", "pU.ps." + formId + ".Validate", "printpophandler", "pU.ps." + formId + ".callprint"});
                // The checkbox appears under the same condition the server checks before reading
                // ForProduction.
                if (user.getProduceProducts() == 1) {
                    renderCheckboxWithScript(body, user, "ForProduction", "1", "0", true, translateLabel(user, "Used for " + user.getProductLabel() + "'s Production"), null, new String[]{});
                }

                // Defaults to the current time in the user's offset, at minute precision.
                renderDateTime(body, user, "DateTime", formatDateMinutes(user.timeZoneOffset), translateLabel(user, "Date/Time Used"), true);
                renderTextInput(body, user, "BatchRefNo", "", translateLabel(user, "Batch / Reference No"), formId + "BatchRefNo");
                renderTextArea(body, user, "ANotes", "", translateLabel(user, "Remarks"), null, false, new String[]{"maxlength", "250", "rows", "1", "id", formId + "ANotes"});
                // The cart table starts with only a header row. Rows are added by addcartrow, and
                // each carries four extra hidden cells (stock ID, units in stock, row counter,
                // updated flag) after the seven visible columns.
                appendString(body, ("<hr class=\"clear\" width=\"100%\" /><div  class=\"scrolldiv table-responsive\"> " + "      <table  class=\"table table-condensed table-striped\"  id=\"" + formId + "SalesItems\"  >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + (translateLabel(user, "S/N")) + "</th>"
                        + "<th>" + (translateLabel(user, "Description")) + "</th>"
                        + "<th>" + (translateLabel(user, "Notes")) + "</th>"
                        + "<th>" + (translateLabel(user, "Qty")) + "</th>"
                        + "<th>" + (translateLabel(user, "Cost Price")) + "</th>  "
                        + "<th>" + (translateLabel(user, "Amount")) + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<hr class=\"clear\" width=\"100%\" />"));

                // Validate fills Items with the row count and ItemsData with the newline-separated
                // triples just before submit.
                renderHiddenField(body, user, "Items", "", new String[]{"id", formId + "Items"});//total items in sales list
                renderHiddenField(body, user, "ItemsData", "", new String[]{"id", formId + "ItemsData"});

                appendString(body, "<div class=\"col-sm-6 padding-lr-20\" >");
                appendString(body, ("<div class=\"form-group no-margin-bottom\">" + (translateLabel(user, "Value of " + user.getMaterialLabel() + " Used")) + "</div>"));
                appendString(body, "<div class=\"form-group\">");
                // The read-only total is recalculated by calcTotal_Vat whenever a row's quantity
                // changes.
                renderCurrencyInput(body, user, "TotalValue", "0", user.getCurrencyHtmlEntity(), true, formId, new String[]{"id", formId + "Total", "readonly", "readonly"});
                appendString(body, "</div>");
                appendString(body, "</div>");
                // The production-requirement picker appears only for users who produce products.
                if (user.getProduceProducts() == 1) {
                    appendString(body, "<div class=\"col-sm-6 padding-lr-20\" >");
                    appendString(body, ("<div class=\"form-group no-margin-bottom \">" + (translateLabel(user, "Production Requirement Entries")) + ":</div>"));

                    writeFormGroupStart(body, user, translateLabel(user, user.getProductLabel()));
                    // Choosing a product copies that option's baseqty attribute into the quantity
                    // box.
                    appendString(body, ("<select class=\"form-control\" id=\"" + formId + "ProductionRequirement\" onchange=\"$$('" + formId + "QtyP').value=this.options[this.selectedIndex].attributes['baseqty'].value\" >"
                            + "<option value='' baseqty=''></option>"));

                    // Each requirement row is joined to its product. The option attributes carry
                    // ProductID, name, measure, base quantity, and the comma lists RIDs and RQtys
                    // that addprodrequrement reads.
                    QueryResult ds = db.runQuery("SELECT `prodrequirements`.*,`products`.`Name`,`products`.`Measure` FROM `prodrequirements`,`products` where   `products`.`ID`=`prodrequirements`.`ProductID` ");
                    while (ds.next()) {
                        appendString(body, "<option value='" + ds.getString("ProductID") + "'" + "name='" + ds.getString("Name") + "'" + "measure='" + ds.getString("Measure") + "'" + "baseqty='" + ds.getString("BaseQty") + "'" + "rids='" + ds.getString("RIDs") + "'" + "rqtys='" + ds.getString("RQtys") + "'" + " >" + ds.getString("Name") + ds.getString("Measure") + "</option>");
                    }
                    ds.close();
                    appendString(body, "</select>");
                    writeFormGroupEnd(body, user);

                    writeFormGroupStart(body, user, translateLabel(user, "Quantity"));
                    // The Add button scales the chosen requirement by the typed quantity and fills
                    // cart rows from it.
                    appendString(body, "<div class=\"input-group\" >"
                            + "     <input size=\"3\"   type=\"text\" id=\"" + formId + "QtyP\"    />"
                            + " <input type=\"button\"  class=\"btn btn-default ml10\" value=\"" + (translateLabel(user, "Add")) + "\" onclick=\"pU.ps." + formId + ".addprodrequrement(); return false;\"  />"
                            + "</div>");
                    writeFormGroupEnd(body, user);
                    appendString(body, "</div>");
                }

                writeDefaultFormControls(body, user, formId);
                StringBuilder out = new StringBuilder();
                // The popup picker is created once per page lifetime. The guard skips creation
                // when pU already holds it, and it loads its rows from RawM_UsageItemsPop.jsp.
                out.append("<script type=\"text/javascript\">if(!pU[\"rawmaterialusagepoppicker\"])        {        pU.createPopupPicker('rawmaterialusagepoppicker','rawmaterialusagepop','RawM_UsageItemsPop.jsp',3,0,null);        }pU.ps." + formId + ".activerow=null;\n");
                // Validate skips the header row and any row whose hidden stock ID cell (index 7)
                // is empty. For example, stock 5, quantity 2, description "Bolt / Store" and note
                // "x" add "5\n2\nBolt / Store x".
                out.append(" pU.ps." + formId + ".Validate=function()\n");
                out.append("{\n");
                out.append("\t\n");
                out.append("\tvar items=  $(\"#" + formId + "SalesItems\").find(\"tr\")\n");
                out.append("\tvar len=items.length;\n");
                out.append("\tvar itemsdata=\"\";\n");
                out.append("\tvar i=1;\n");
                out.append("\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n");
                out.append("\t{\n");
                out.append("\t\tvar sitem=$(items[i]).children();\n");
                out.append("      if(sitem[7].innerHTML=='') continue;\n");
                out.append("\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n");
                out.append("\t\titemsdata+=\"\" + sitem[7].innerHTML+\"\\n\";\n"); //StockID
                out.append("\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n");//qty
                out.append("\t        itemsdata+=\"\" + sitem.eq(1).children().eq(1)[0].innerHTML +\" \"+$(sitem[2]).children().eq(0).val() + \"\";\n");//Description
                out.append("\t}\n");
                // Items is set to every non-header row, the empty trailing row included.
                out.append("$$('" + formId + "Items').value=(len-1);");
                out.append("$$('" + formId + "ItemsData').value=itemsdata;");
                // An empty cart blocks the submit with an alert, and otherwise the user must
                // confirm before the form posts.
                out.append("if(itemsdata=='') {alert('" + (translateLabel(user, "the cart is empty")) + "'); return false;}");
                out.append("if(!confirm('" + (translateLabel(user, "About to execute " + user.getMaterialLabel() + " Usage Entry")) + "\\n " + (translateLabel(user, "SHOULD I CONTINUE")) + "?')) return false;\n");
                out.append("return true;");
                out.append("\t\n");
                out.append("}\n");

                // The print handler opens the usage printer page for the given batch, unless
                // pU.isbhtml is set.
                out.append(" pU.ps." + formId + ".callprint=function(BatchID,tdesc)\n");
                out.append("{\n");
                out.append("\tif(!pU.isbhtml) pU.load_atag_url(\"RawM_StockUsagePrinter.jsp?BatchID=\"+BatchID,tdesc);\n");
                out.append("}\n");

                // editQtyPrice sets the row total to quantity times cost price. For a row filled
                // from the picker (cell 10 is '1'), it warns when the quantity exceeds the units
                // in stock in cell 8, but the warning does not stop the entry. It then recomputes
                // the grand total.
                out.append(" pU.ps." + formId + ".editQtyPrice=function(ele)\n");
                out.append("{\n");
                out.append(" var  actrowc=$(ele).parent().parent().children('td');\n");
                out.append(" var tqty=$(actrowc[3]).children().eq(0).val();");
                out.append("   actrowc[5].innerHTML= format( tqty*filter(actrowc[4].innerHTML)) ;//Total\n");
                out.append(" if(actrowc[10].innerHTML=='1' &&  tqty > (actrowc[8].innerHTML*1)){ alert('" + (translateLabel(user, "Units In Stock")) + ": '+actrowc[8].innerHTML+' " + (translateLabel(user, "of stock item")) + ": '+unescape(actrowc.eq(1).children().eq(1).text())+' \\n" + (translateLabel(user, "is lesser than the specified  Qty")) + ": '+tqty+'\\n " + (translateLabel(user, "This transaction may not execute")) + "!'); }\n");
                out.append("\tpU.ps." + formId + ".calcTotal_Vat(true);\n");
                out.append("};\n");

                // Sums the total cell (index 5) of every data row into the read-only Total field,
                // then reformats it.
                out.append(" pU.ps." + formId + ".calcTotal_Vat=function(fromblur)\n");
                out.append("{\n");
                out.append("\tvar obj= $(\"#" + formId + "SalesItems\").find(\"tr\")\n");
                out.append("\tvar len=obj.length;\n");
                out.append("\tvar i=1;");
                out.append(" var Amount=0;\n");
                out.append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n");
                out.append("\t{\n");
                out.append("\t\tAmount+=(1*filter($(obj[i]).children()[5].innerHTML));\n");
                out.append("\t}\n");
                out.append("  $$('" + formId + "Total').value=Amount;\n");
                out.append("$$('" + formId + "Total').value=format($$$('" + formId + "Total'));");
                out.append("};\n");

                // Marks the clicked row as active, clears and focuses the picker's second filter,
                // and opens the picker on the row's hidden input. That input's popupcallback,
                // updatecart, receives the chosen picker row.
                out.append("pU.ps." + formId + ".showItemSelector=function(td)\n");
                out.append("{\n");
                out.append("pU.ps." + formId + ".activerow=$(td).parent();");
                out.append("pU.rawmaterialusagepoppicker.dpDiv.find('.stock_rawpoptable input.filter').eq(1).val('').keyup();");
                out.append("pU.rawmaterialusagepoppicker.setCurrentinstance_Show($(td).children('input').eq(0));");
                out.append("pU.rawmaterialusagepoppicker.dpDiv.find('.stock_rawpoptable input.filter').eq(1).focus();");
                out.append("};\n");


                // For each required raw material, the quantity is scaled by typed qty / baseqty.
                // For example, a base of 10, a typed 25 and a requirement of 4 give 10.00. The
                // amount goes into the active row. The picker row with class RID__<id> is found;
                // when there are several, the first with a non-empty third cell is chosen.
                // updatecart then fills the row and appends a new active row, and editQtyPrice
                // runs on the filled row. The Notes field gets "For: 25kg of Bread", or that text
                // appended after a comma.
                out.append(" pU.ps." + formId + ".addprodrequrement=function()");
                out.append("{\n");
                out.append("    var sele=$$('" + formId + "ProductionRequirement'); ");
                out.append("   var qty=$$$('" + formId + "QtyP'); ");
                out.append(" if(sele.value=='' || qty=='' || qty==0) return false;");
                out.append("var name= sele.options[sele.selectedIndex].attributes['name'].value;");
                out.append("var measure= sele.options[sele.selectedIndex].attributes['measure'].value;");
                out.append("var baseqty= sele.options[sele.selectedIndex].attributes['baseqty'].value;");
                out.append("var rids= sele.options[sele.selectedIndex].attributes['rids'].value;");
                out.append("var rqtys= sele.options[sele.selectedIndex].attributes['rqtys'].value;");
                out.append("       var rids_=rids.split(',');\n");
                out.append("       var rqtys_=rqtys.split(',');\n");
                out.append("       var $len=rids_.length;\n");
                out.append("       var $i;\n");
                out.append("      var ratio=qty/baseqty;\n");
                out.append("      for($i=0;$i<$len;$i++)\n");
                out.append("      {\n");
                out.append(" var aqty_ele=pU.ps." + formId + ".activerow.children('td').eq(3).children().eq(0);");
                out.append("aqty_ele.val(todecimal(ratio*rqtys_[$i],2));");
                out.append("          var item=$('tr.RID__'+rids_[$i],$('#rawmaterialusagepopcontents'));");
                out.append("if(item.length>0) ");
                out.append("{");
                out.append("var ind=0;");
                out.append(" if(item.length>1){");
                out.append("for(var j=0;j<item.length;j++) if(item.eq(j).children('td').eq(2).text()!=='') {ind=j;break;}");
                out.append("}");
                out.append("pU.ps." + formId + ".updatecart(null,item.eq(ind));");
                out.append("pU.ps." + formId + ".editQtyPrice(aqty_ele);");

                out.append("} ");
                out.append("      }\n");
                out.append("if($$$('" + formId + "ANotes')=='') $$('" + formId + "ANotes').value='For: '+qty+measure+' of '+name; ");
                out.append(" else $$('" + formId + "ANotes').value+=', '+qty+measure+' of '+name; ");
                out.append(" return false;");
                out.append("}\n");


                // Copies the chosen picker row into the active row. Cells 0 to 5 of the picker row
                // supply stock ID, description, units in stock, warehouse, the text shown beside
                // the quantity, and cost price. The row is flagged as updated in cell 10 so
                // editQtyPrice checks stock, and then a fresh blank row is appended.
                out.append(" pU.ps." + formId + ".updatecart=function(active_element,tr_)\n");
                out.append("{\n");
                out.append("var tr=$(tr_);");
                out.append("\t//update object\n");
                out.append(" var actrowc=pU.ps." + formId + ".activerow.children('td');\n");
                out.append(" var datarowc=tr.children('td');\n");
                out.append("$(actrowc[3]).children().eq(0).attr('required','required');\n");
                out.append("$(actrowc[3]).children().eq(1).text(datarowc[4].innerHTML);");
                out.append(" actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML+' / '+datarowc[3].innerHTML;//Description/Warehouse\n");
                out.append(" actrowc[4].innerHTML=datarowc[5].innerHTML;//Cost Price\n");
                out.append(" actrowc[7].innerHTML=datarowc[0].innerHTML;//Service/StockID\n");
                out.append("");
                out.append(" actrowc[8].innerHTML=datarowc[2].innerHTML;//UnistInStock\n");
                out.append(" actrowc[10].innerHTML=1;//updated\n");
                out.append("actrowc=datarowc=null;\n");
                out.append("pU.ps." + formId + ".addcartrow();");
                out.append("}\n");

                // A new row is added only when the last row already has a stock ID, or when only
                // the header exists (textval stays '1'). Its id uses the last row's hidden counter
                // plus one, so ids stay unique after deletions. For example, rows 1, 2 and 3 with
                // 2 deleted give the next row 4.
                out.append(" pU.ps." + formId + ".addcartrow=function()\n");
                out.append("{\n");
                out.append("\t//alert('add cartrow called');\n");
                out.append("\tvar len= $(\"#" + formId + "SalesItems\").find(\"tr\").length;\n");
                out.append("var textval='1';\n");
                out.append("if(len>1) try{textval= $(\"#" + formId + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(7).text();}catch(exception){}\n");
                out.append("if( textval!=''){");
                out.append("\t\n");
                out.append(" var rowlen=0;");
                out.append(" try{rowlen=1*$(\"#" + formId + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n");
                out.append("  rowlen+=1;");
                out.append("\t\n");
                out.append("\t//construct object\n");
                out.append(" var cartitemid='" + formId + "item_'+rowlen;");
                out.append(" var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n");
                out.append(" cartitem +='<td>'+len+'</td>';//S/N\n");
                out.append(" cartitem +='<td class=\"link \" onclick=\"pU.ps." + formId + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + formId + ".updatecart\"/><span>" + (translateLabel(user, "Click to select an item")) + "</span></td>';//Description\n");
                out.append(" cartitem +='<td class=\" \" ><input class=\"inlineeditor\" maxlength=\"50\" /></td>';//Notes\n");
                out.append(" cartitem +='<td class=\" \" ><input class=\"inlineeditor2\" value=\"\" errmsg=\"Enter the quantity\" onchange=\"pU.ps." + formId + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n");
                out.append(" cartitem +='<td></td>';//UnitCostPrice\n");
                out.append(" cartitem +='<td></td>';//Total\n");
                out.append(" cartitem +='<td><a  onclick=\"pU.ps." + formId + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n");
                out.append(" cartitem +='<td class=\"hide\"></td>';//Service/StockID\n");
                out.append(" cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n");
                out.append(" cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n");
                out.append(" cartitem +='<td class=\"hide\">0</td>';//empty record\n");
                out.append(" cartitem +='</tr>';\t\n");
                out.append("\t//inject into table object\n");
                out.append("\t$(\"#" + formId + "SalesItems\").append(cartitem);\n");
                out.append("cartitem=null;  \n");
                out.append(" }\n");
                out.append("\tpU.ps." + formId + ".sortcartitem();\n");
                out.append("}\n");

                // Removes the row by its counter id, then calls addcartrow, which renumbers the
                // rows and keeps a blank row at the end.
                out.append(" pU.ps." + formId + ".deletecartitem=function(ind)\n");
                out.append("{\n");
                out.append("\t//delete item from table \n");
                out.append("\t$(\"#" + formId + "item_\"+ind).remove();\n");
                out.append("\t\n");
                out.append("pU.ps." + formId + ".addcartrow();\n");
                out.append("\treturn false;\n");
                out.append("\t\n");
                out.append("}\n");

                // Clears the reference and notes, drops every cart row, and starts again with one
                // blank row.
                out.append(" pU.ps." + formId + ".resetform=function()\n");
                out.append("{\n");
                out.append("\t//alert('called');\n");
                out.append("   $$('" + formId + "BatchRefNo').value='';\n");
                out.append("   $$('" + formId + "ANotes').value='';\n");
                out.append("\t$(\" .item\",$(\"#" + formId + "SalesItems\")).remove();\n");
                out.append("pU.ps." + formId + ".addcartrow();");
                out.append("}\n");


                // Renumbers the visible S/N cells from 1 in table order and makes the last row
                // active, which is the row the picker fills next.
                out.append(" pU.ps." + formId + ".sortcartitem=function()\n");
                out.append("{\n");
                out.append("//get number of children in SaleItems\n");
                out.append("\tvar obj= $(\"#" + formId + "SalesItems\").find(\"tr\")\n");
                out.append("\tvar len=obj.length;\n");
                out.append("\tvar i=1;\n");
                out.append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n");
                out.append("\t{\n");
                out.append("\t\t$(obj[i]).children()[0].innerHTML=(i);\n");
                out.append("\t}\n");
                out.append("pU.ps." + formId + ".activerow=$(obj[len-1]);");
                out.append("}\n");
                // With only the header present, this first call creates the initial blank row.
                out.append("pU.ps." + formId + ".addcartrow();\n");
                out.append("\t\t\t\t  </script> \n");
                appendString(body, out.toString());

                break;
        }
        // The mode id is passed along with the body, which is empty for modes 1 to 3.
        renderResponse(request, response, db, user, translateLabel(user, "Register " + user.getMaterialLabel() + "s Usage"), body, id);
    }

    // Returns the fixed identification string for this page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockUsageReg";
    }
}
