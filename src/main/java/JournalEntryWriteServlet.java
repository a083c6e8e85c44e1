/*
 * Serves the journal entry page, choosing its work from the rpMode request parameter: modes 1 to 3
 * add nothing to the page, modes 4 and 5 validate and save a posted entry, and any other value
 * builds the entry form and its script. The form posts parallel arrays accid[], accidtype[], DR[]
 * and CR[] with one element per table row. The save path checks that debits and credits balance
 * against the stated amount before it opens a transaction. Inside the transaction it inserts one
 * account_journal header, takes its new ID and inserts one ledger line per row, then commits.
 * Every branch ends in the same renderResponse call.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The form action posts to the .jsp pattern, so both URL patterns must keep pointing at this
 * servlet.
 */
@WebServlet(name = "Account_Journal_Write", urlPatterns = {"/Account_Journal_Write", "/Account_Journal_Write.jsp"})
public class JournalEntryWriteServlet extends AccountBasePage {

    /**
     * Renders the journal entry form, or saves a posted journal entry together
     * with its debit and credit lines.
     */
    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext user) {
        // These two calls run before the mode switch, so every branch passes through them, the
        // save path included; module code "515" and the flag true are passed exactly as written.
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "515", true);
        // scriptName namespaces the element ids and the pU.ps.<scriptName> script object, so the
        // table id, the amount field id and the generated functions all refer to each other
        // through this one value.
        final String scriptName = getScriptName(request);
        final StringBuilder builder = new StringBuilder();
        // The form posts rpMode 4 (see the writeDataEntryForm arguments below), which sends a
        // submit to the save branch.
        final int rpMode = this.getIntParam(request, "rpMode");
        // Modes 1 to 3 leave builder empty, so renderResponse receives no body content for them.
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                break;
            }
            case 4:
            case 5: {
                try {
                    // Configuration and the entry-limit check run inside the try, so a failure in
                    // either becomes the user's error message and nothing is written, because
                    // db.begin comes later.
                    loadConfiguration(request, db, user);
                    this.enforceEntryLimit(db, user,"`account_journal`",translateLabel(user,"Journal Entry"));
                    final String valueDate = this.getZonedDateParam(request, user, "ValueDate");
                    final String description = getHtmlEscapedParam(request, "Description");
                    // This value must equal the credit total exactly, or the save is rejected
                    // below.
                    final double itemValue = getAbsDoubleValue(request, "TransactionAmount");
                    // Element t of all four arrays belongs to the same form row, because every row
                    // the script adds carries one input of each name.
                    final String[] accountids = this.getParamValues(request, "accid[]");
                    final String[] accountidtypes = this.getParamValues(request, "accidtype[]");
                    final String[] itemsDR = this.getParamValues(request, "DR[]");
                    final String[] itemsCR = this.getParamValues(request, "CR[]");
                    int itemid = 0;
                    int accountid;
                    int accountidtype;
                    int ledgertype;
                    int ledgertypesub;
                    // When no accid[] values are posted, nothing is saved and no error is set; the
                    // branch falls straight through to appendReply.
                    if (accountids != null && accountids.length > 0) {
                        // debits and credits must balance and add up to the transaction amount
                        double totalDR = 0;
                        double totalCR = 0;
                        // A row counts toward the debit total when its DR cell is filled, and
                        // toward credit only otherwise. Example: rows DR 100, CR 100 and the
                        // trailing blank row give length 3, t runs 0..1, and both totals are 100.
                        for (int t = 0; t < accountids.length - 1; t++) {
                            if (isNotBlank(itemsDR[t])) {
                                totalDR += parseDoubleSafe(itemsDR[t]);
                            } else if (isNotBlank(itemsCR[t])) {
                                totalCR += parseDoubleSafe(itemsCR[t]);
                            }
                        }
                        // These four checks repeat the client-side Validate alerts in the same
                        // order, so the server reports the same message even when the script is
                        // bypassed. Example: amount 250, debits 150 and 100, one credit of 250
                        // passes every check.
                        if (totalDR == 0) {
                            throw new Exception("Total Debit amount is 0");
                        }
                        if (totalCR == 0) {
                            throw new Exception("Total Credit amount is 0");
                        }
                        // Totals are compared with exact double equality.
                        if (totalCR != totalDR) {
                            throw new Exception("Total Debit amount must be the same as total Credit amount");
                        }
                        if (totalCR != itemValue) {
                            throw new Exception("Total Debit amount is different from specified transaction amount");
                        }
                        // Every total check finishes before the transaction opens, so a rejected
                        // total never starts one.
                        db.begin();
                        // The header ID comes from the database function
                        // seq_next_val('account_journal'). Description and value date go through
                        // escapeSql because they are embedded in quoted literals, while the amount
                        // is appended as a number.
                        db.executeUpdate(
                                new StringBuilder()
                                .append("insert into `account_journal` set `ID`=seq_next_val('account_journal')")
                                .append(",`TransactionAmount`='").append(itemValue).append("'")
                                .append(",`Description`='").append(escapeSql(description)).append("'")
                                .append(",`ValueDate`='").append(escapeSql(valueDate)).append("'")
                                .append(",`DateTimeEntry`=UTC_TIMESTAMP()").toString());
                        // itemid links every ledger line inserted below to this header, and it is
                        // also quoted in the activity log.
                        itemid = db.getLastSequenceInsertId();
                        // the last posted row is the empty row the form always keeps at the end
                        for (int t = 0; t < accountids.length - 1; t++) {
                            // parseIntSafe yielding 0 is treated as no account selected, which
                            // aborts the whole entry with "Invalid account-id".
                            accountid = parseIntSafe(accountids[t]);
                            accountidtype = parseIntSafe(accountidtypes[t]);
                            if (accountid == 0) {
                                throw new Exception("Invalid account-id");
                            }
                            double amount = 0;
                            // ledgertype stays -1 when accountidtype is none of the listed values,
                            // and it is passed to insertJournalEntry as is.
                            ledgertype = -1;
                            ledgertypesub = -1;
                            // the ledger side depends on the account base type and on the column filled in
                            if (isNotBlank(itemsDR[t])) {
                                // A debit maps types 1, 5 and 7 to ledgertype 1 and types 2, 3, 4
                                // and 6 to 0, and a credit reverses the mapping. ledgertypesub
                                // records the column: 0 for DR, 1 for CR. Example: a type 5 row
                                // with DR 100 gives ledgertype 1, sub 0, amount 100.
                                switch (accountidtype) {
                                    case 1:
                                    case 5:
                                    case 7:
                                        ledgertype = 1;
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 6:
                                        ledgertype = 0;
                                        break;
                                }

                                ledgertypesub = 0;
                                amount = parseDoubleSafe(itemsDR[t]);


                            } else if (isNotBlank(itemsCR[t])) {
                                switch (accountidtype) {
                                    case 1:
                                    case 5:
                                    case 7:
                                        ledgertype = 0;
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 6:
                                        ledgertype = 1;
                                        break;
                                }

                                ledgertypesub = 1;
                                amount = parseDoubleSafe(itemsCR[t]);

                            }
                            // A row with neither column filled, or with a value that parses to 0,
                            // aborts the entry with "Invalid Amount".
                            if (amount == 0) {
                                throw new Exception("Invalid Amount");
                            }
                            // Each line carries the header id and the header's value date, and it
                            // is written inside the open transaction.
                            this.insertJournalEntry(db, user, itemid, accountid, ledgertype, ledgertypesub, amount, valueDate);
                        }
                        // The submission is logged before commit, so it is part of the same
                        // transaction.
                        this.logSubmission(request, db, user);
                        // The boolean returned by commit is checked, and on false the database's
                        // last error is handed to throwError.
                        if (!db.commit()) {
                            throwError(db.getLastError());
                        }
                        // The activity log and the notice come after the commit check and include
                        // the ID of the new header.
                        this.logActivity(request, user, db, translate2(user, "Made") + " " + translate2(user, "Journal Entry") + " " + translate2(user, "with") + " ID:"+itemid);
                        user.setNotice(new StringBuilder().append(this.translateLabel(user, "Specified")).append(" ").append(" ").append(this.translateLabel(user, "Journal Entry")).append(" ").append(this.translateLabel(user, "saved")).toString());
                    }

                } catch (SQLException e) {
                    // SQL failures are logged together with the last query and the servlet name.
                    // Every other exception, including the validation messages thrown above,
                    // becomes the user's error text.
                    logSqlError(db.getLastQuery(), e, user, this.getServletName());
                } catch (Exception e) {
                    user.setError(e.getMessage());
                }
                // Runs on success and failure alike, so a save request always gets a reply built
                // from the notice or error stored on user.
                this.appendReply(builder, user, null);
                break;
            }
            default: {
                // Besides rpMode 4, the option pairs name pU.ps.<scriptName>.resetform as the
                // post-reset hook and pU.ps.<scriptName>.Validate as the submit validator, both
                // defined in the script below.
                writeDataEntryForm(builder, user, scriptName, new String[]{"rpMode", "4", "onpostformreset", "pU.ps."+scriptName+".resetform", "action", "Account_Journal_Write.jsp", "validator", "pU.ps."+scriptName+".Validate"});
                // Field names ValueDate, Description and TransactionAmount must match the
                // parameters read in the save branch. The amount field's id, scriptName +
                // "TransactionAmount", is what Validate reads.
                this.renderDateDropdown(builder, user, "ValueDate", "", "", this.translateLabel(user, "Transaction Date"), true);
                this.renderTextArea(builder, user, "Description", "", this.translateLabel(user, "Description"), null, true, new String[]{"rows", "2", "maxlength", "150"});
                this.writeDatalistFormGroup(builder, user, "TransactionAmount", "", user.getCurrencyHtmlEntity(), this.translateLabel(user, "Transaction Amount"), true, scriptName, new String[]{"id", scriptName + "TransactionAmount"});
                // The table starts with only the header row, and the script appends item rows to
                // it. Each row has these cells: S/N, account picker, code, DR input, CR input,
                // delete link, hidden row counter, hidden accid[] and hidden accidtype[].
                // updatecart fills the eighth and ninth cells, which the server reads back.
                this.appendString(builder, new StringBuilder()
                        .append("    <hr class=\"clear\" width=\"100%\" /><h3>").append(this.translateLabel(user, "Specify accounts to be  debited or credited")).append("</h3>")
                        .append("<div  class=\"scrolldiv table-responsive\" >")
                        .append("     <table  class=\"table table-condensed table-striped \"  id=\"").append(scriptName).append("SalesItems\"  >")
                        .append("     \t<tbody>")
                        .append("<tr>")
                        .append("<th>").append(this.translateLabel(user, "S/N")).append("</th>")
                        .append("<th>").append(this.translateLabel(user, "Account")).append("</th>  ")                        
                        .append("<th>").append(this.translateLabel(user, "Code")).append("</th>")
                        .append("<th>").append(this.translateLabel(user, "Debit")).append(" ").append(this.translateLabel(user, "Amount")).append("</th>")
                        .append("<th>").append(this.translateLabel(user, "Credit")).append(" ").append(this.translateLabel(user, "Amount")).append("</th>")
                        .append("<th></th>")
                        .append("</tr>")
                        .append("</tbody>").append("</table>").append("</div>")
                        .append("</div>").toString());
            
                this.writeDefaultFormControls(builder, user, scriptName);
                // Validate sums the DR and CR inputs and applies the server's four checks,
                // returning false to block the submit. Editing DR clears the row's CR and the
                // reverse. calcTotal_Vat only calls addcartrow, which appends a blank row only
                // when the last row's code cell is non-empty, keeping one empty row at the end.
                // updatecart copies the picked account's name, code, id and type into the active
                // row, refusing a code-id pair already used as a row class. sortcartitem renumbers
                // S/N from 1, skipping the header. resetform removes all item rows and adds one
                // blank row. The final calcTotal_Vat call creates the first row.
                this.appendString(builder, new StringBuilder().append("<script type=\"text/javascript\">")
                        .append("if(!pU[\"accountpicker\"])        {        pU.create_accountpicker();\n        }")
                        .append("pU.ps.").append(scriptName).append(".activerow=null;\n")                       
                        .append("pU.ps.").append(scriptName).append(".Validate=function()\n")
                        .append("{\n")
                        .append("      var T_DR=0;")
                        .append("      var T_CR=0;")
                        .append("\tvar obj= $(\"#").append(scriptName).append("SalesItems\").find(\"input.DR\")\n")
                        .append("\tvar len=obj.length;\n")
                        .append("\tvar i=0;")
                        .append("\tfor(i=0;i<len;i++)")
                        .append("\t{\n")
                        .append(" var val=obj.eq(i).val();")
                        .append("          if(val!='') T_DR=T_DR + filter(val)*1;")
                        .append("\t}\n")
                        .append("\t obj= $(\"#").append(scriptName).append("SalesItems\").find(\"input.CR\")\n")
                        .append("\t len=obj.length;\n")
                        .append("\tfor(i=0;i<len;i++)")
                        .append("\t{\n")
                        .append(" var val=obj.eq(i).val();")
                        .append("        if(val!='')  T_CR=T_CR + filter(val)*1;")
                        .append("\t}\n")
                        .append("if(T_DR==0){alert('Total Debit amount is 0'); return false;}")
                        .append("if(T_CR==0){alert('Total Credit amount is 0'); return false;}")
                        .append("if(T_CR!=T_DR){alert('Total Debit amount must be the same as total Credit amount'); return false;}")
                        .append("var tAmount=1*filter($('#").append(scriptName).append("TransactionAmount').val());")
                        .append("if(T_CR!=tAmount){alert('Total Debit amount is different from specified transaction amount'); return false;}")
                        
                        .append("return true;")                        
                        .append("}\n")
                        .append(" pU.ps.").append(scriptName).append(".editQtyPrice=function(ele)\n")
                        .append("{\n")
                        .append("$(ele).parent().next().children().eq(0).val('');")
                    
                        .append("\tpU.ps.").append(scriptName).append(".calcTotal_Vat(true);\n")
                        .append("}\n")
                        .append(" pU.ps.").append(scriptName).append(".editQtyPrice2=function(ele)\n")
                        .append("{\n")
                        .append("$(ele).parent().prev().children().eq(0).val('');")
                       
                        .append("\tpU.ps.").append(scriptName).append(".calcTotal_Vat(true);\n")
                        .append("}\n")                        
                        .append("pU.ps.").append(scriptName).append(".showItemSelector=function(td)\n")
                        .append("{\n")
                        .append("pU.ps.").append(scriptName).append(".activerow=$(td).parent();")
                        .append("pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(1).val('').keyup();")
                        .append("pU.accountpicker.setCurrentinstance_Show($(td).children('input').eq(0));")       
                        .append("pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(1).focus();")
                        .append("};\n")
                        .append(" pU.ps.").append(scriptName).append(".updatecart=function(active_element,tr_)\n")
                        .append("{\n")
                        .append("var tr=$(tr_);")
                        .append("\t//update object\n")
                        .append("var actrowc=pU.ps.").append(scriptName).append(".activerow.children('td');\n")
                        .append("var  datarowc=tr.children('td');\n")
                        .append("var ident=datarowc[2].innerHTML+'-'+datarowc[0].innerHTML;")  
                        .append("if($('#").append(scriptName).append("SalesItems tr.'+ident).length>0){alert('an entry already exist with the specified account'); return ;}")
                        .append("actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;")                         
                        .append("actrowc[2].innerHTML=datarowc[2].innerHTML;\n")                        
                        .append("actrowc.eq(7).children().eq(0).val(datarowc[0].innerHTML);")  
                        .append("actrowc.eq(8).children().eq(0).val(datarowc[4].innerHTML);") 
                        .append(" pU.ps.").append(scriptName).append(".activerow.addClass(ident);")
                        .append("actrowc=datarowc=null;\n")
                        .append("\tpU.ps.").append(scriptName).append(".calcTotal_Vat();\n")
                        .append("}\n")
                        .append(" pU.ps.").append(scriptName).append(".addcartrow=function(fromblur)\n")
                        .append("{\n")
                        .append("\tvar len= $(\"#").append(scriptName).append("SalesItems\").find(\"tr\").length;\n")                                                                        
                        .append("var textval='1';\n")
                        .append("if(len>1) try{textval= $(\"#").append(scriptName).append("SalesItems\").find(\"tr\").eq(len-1).children('td').eq(2).text();}catch(exception){}\n")
                        .append("if( textval!=''){")
                        
                        .append("\t\n")
                        .append("var rowlen=0;")
                        .append("try{rowlen=1*$(\"#").append(scriptName).append("SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n")
                        .append("rowlen+=1;")
                        .append("\t\n")
                        .append("\t//construct object\n")
                        .append("var cartitemid='").append(scriptName).append("item_'+rowlen;")
                        .append("var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n")
                        .append("cartitem +='<td>'+len+'</td>';//S/N\n")
                        .append("cartitem +='<td class=\"link\" onclick=\"pU.ps.").append(scriptName).append(".showItemSelector(this)\"><input  class=\"hidden-accessible\"  popupcallback=\"pU.ps.").append(scriptName).append(".updatecart\"/><span>").append(this.translateLabel(user, "Click to select account")).append("</span></td>';//Product Name\n")                        
                        .append("cartitem +='<td class=\" \" ></td>';//code\n")   
                        .append("cartitem +='<td class=\" \" ><input class=\"inlineeditor2 DR\" name=\"DR[]\"  onchange=\"pU.ps.").append(scriptName).append(".editQtyPrice(this)\" /></td>';//DR\n")
                        .append("cartitem +='<td><input class=\"inlineeditor2 CR\"  name=\"CR[]\" onchange=\"pU.ps.").append(scriptName).append(".editQtyPrice2(this)\" /></td>';//CR\n")                   
                        .append("cartitem +='<td><a  onclick=\"pU.ps.").append(scriptName).append(".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n")
                        .append("cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n")
                        .append("cartitem +='<td class=\"hide\"><input name=\"accid[]\" value=\"\" /></td>';//accountid\n")
                        .append("cartitem +='<td class=\"hide\"><input name=\"accidtype[]\" value=\"\" /></td>';//accountidbasetype\n")
                        .append("cartitem +='</tr>';\t\n").append("\t//inject into table object\n")
                        .append("\t$(\"#").append(scriptName).append("SalesItems\").append(cartitem);\n")
                        .append("cartitem=null;  \n")
                        .append("}\n")
                        .append("\tpU.ps.").append(scriptName).append(".sortcartitem();\n")
                        .append("}\n")
                       
                        .append(" pU.ps.").append(scriptName).append(".calcTotal_Vat=function(fromblur)\n")
                        .append("{\n")
                        .append("pU.ps.").append(scriptName).append(".addcartrow(fromblur);\n")
                        .append("}\n")
                        .append(" pU.ps.").append(scriptName).append(".deletecartitem=function(ind)\n")
                        .append("{\n")
                        .append("\t//delete item from table \n")
                        .append("\t$(\"#").append(scriptName).append("item_\"+ind).remove();\n")
                        .append("\t\n")                        
                        .append("\tpU.ps.").append(scriptName).append(".calcTotal_Vat();\n")
                        .append("\treturn false;\n")
                        .append("\t\n")
                        .append("}\n")                         
                        
                        .append(" pU.ps.").append(scriptName).append(".sortcartitem=function()\n")
                        .append("{\n")
                        .append("//get number of children in SaleItems\n")
                        .append("\tvar obj= $(\"#").append(scriptName).append("SalesItems\").find(\"tr\")\n")
                        .append("\tvar len=obj.length;\n")
                        .append("\tvar i=1;\n")
                           .append("   var $j=0;\n")
                        .append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
                        .append("\t{\n")
                        .append("\t\t$(obj[i]).children()[0].innerHTML=(i);\n")
                        .append("\t}\n")
                        .append("pU.ps.").append(scriptName).append(".activerow=$(obj[len-1]);")
                        .append("}\n")                        
                        .append(" pU.ps.").append(scriptName).append(".resetform=function()\n")
                        .append("{\n")
                        .append("\t$(\" .item\",$(\"#").append(scriptName).append("SalesItems\")).remove();\n")
                        .append("pU.ps.").append(scriptName).append(".addcartrow();")
                        .append("};\n")
                        .append("pU.ps.").append(scriptName).append(".calcTotal_Vat();\n")
                        .append("\t\t\t\t  </script> \n")
                        .toString());
                break;
            }
        }

        // Runs for every mode with the translated page title, the builder and rpMode.
        this.renderResponse(request, response, db, user, this.translateLabel(user, "Post Journal Entry"), builder, rpMode);
    }

    /**
     * Escapes a value for use inside a single-quoted SQL string literal.
     */
    protected String escapeSql(final String value) {
        // A null value is returned unchanged.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and single quotes are doubled. Example: a\'b becomes a\\''b,
        // which reads back inside a quoted literal as the original text.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Account_Journal_Write";
    }
}
