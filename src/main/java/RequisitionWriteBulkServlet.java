/*
 * Handles one servlet URL that shows a bulk requisition entry form and, when posted, writes one
 * `requisition` row per entered item. `processRequest` branches on `rpMode`: modes 4 and 5 run the
 * write path, while any mode other than 1 through 5 renders the form. The form is built from
 * `renderHeaderFields`, `renderItemsTable`, `renderHiddenFields` and `renderScripts`. The browser
 * script built in `renderScripts` packs the item rows into the `ItemsData` hidden field in
 * three-line groups, and the write path splits that field back into rows. Every mode ends with
 * `renderResponse`.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registers the servlet under two URL patterns; the form built in the default branch posts to the
 * `.jsp` one.
 */
@WebServlet(name = "Fin_RequisitionWriteBulk",
        urlPatterns = {"/Fin_RequisitionWriteBulk",
            "/Fin_RequisitionWriteBulk.jsp"})
public class RequisitionWriteBulkServlet extends
        BaseServlet {

    // Fills `htmlOutBuffer` for the chosen mode, then hands it to `renderResponse` along with
    // `rpMode`; errors in the write path are stored on `userContext` rather than thrown out of
    // this method.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);

        // Checks access to module code "56", passing true as the last argument.
        hasModuleAccess(request, userContext, db, "56", true);
        final String scriptName = getScriptName(request);

        StringBuilder htmlOutBuffer=new StringBuilder();
        final int rpMode=getIntParam(request, "rpMode");
        {
                // Cases 1 to 3 add nothing to the buffer, so for them only the final
                // `renderResponse` runs with an empty body.
                switch (rpMode) {
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        break;
                    case 4:
                    // Modes 4 and 5 share this block; the form generated below always posts
                    // `rpMode` 4.
                    case 5: // execute action
                        {StringBuilder subHtmlDataBuffer =new StringBuilder();
                        try {
                            // Runs before any write, so a repeated submission is handled before
                            // the transaction begins; `logSubmission` near the end records this
                            // submission inside the same transaction.
                            checkResubmission(request, db, userContext);

                            final String sourceTable="`requisition`";
                            // Applies the entry limit check to the `requisition` table before the
                            // transaction starts.
                            enforceEntryLimit2(db, userContext, sourceTable, translateLabel(userContext, "Requisition"));    
                            
                            // A blank Requester falls back to the user's full titled name, and a
                            // blank DeptID falls back to the user's own department id.
                            String requester = getHtmlEscapedParam(request, "Requester");
                            if(isBlank(requester)){
                                requester=userContext.getFullTitledName();
                            }
                            String deptId = getHtmlEscapedParam(request, "DeptID");
                            if(isBlank(deptId)){
                                deptId=userContext.getDeptId()+"";
                            }
                            String DeadLine= getZonedDateParam(request, userContext, "DeadLine");
                            String Priority= getHtmlEscapedParam(request, "Priority");

                            // The rate is looked up once for the chosen currency and stored as
                            // `ToGCRate` on every row of the batch.
                            int currencyId=getAbsIntValue(request,"Currency");
                            float rate=userContext.getCurrencyRateById(currencyId);
                            // A missing deadline throws here, before `db.begin`, so no row is
                            // inserted.
                            if(isBlank(DeadLine))throwException(translateLabel(userContext, "DeadLine not provided"));

                            
                            String Description="";                       


                               
                            // All inserts, notifications, activity logs and the submission log run
                            // between this `begin` and the `commit` below.
                            db.begin();

                            getHtmlEscapedParam(request, "Items");
                            // ItemsData holds qty, unit price and description per item, one value per line
                            String ItemList[]=splitString("\n",trimString(getParamText(request, "ItemsData")));
                            int Len=lengthOf(ItemList);
                            // Steps through the lines in groups of three (qty, unit price,
                            // description). For example, "2\n15.5\nPens_\n1\n40\nPaper_" splits
                            // into 6 lines, so i takes 0 and 3 and two rows are written.
                            for(int i=0;i<Len;i=i+3)
                            {
                                double Qty=parseDoubleSafe( htmlEscape(ItemList[i]));
                                double UnitPrice= parseDoubleSafe( htmlEscape(ItemList[i+1]));
                                Description=htmlEscape(ItemList[i+2]);
                                // The form script appends '_' after each description, and that
                                // character is passed to `removeTrailingChar` here.
                                Description=removeTrailingChar(Description, '_');

                                // A quantity that parses to zero throws for that item, which skips
                                // the remaining items and the commit for the whole batch.
                                if(Qty==0)throwException(translateLabel(userContext, "Qty  not provided for item")+": "+Description);
                                
                                        // Text values pass through `escapeSqlLiteral`. Numeric
                                        // values (ids, qty, price, rate) are concatenated as Java
                                        // renders them; for example, a qty of 2 becomes '2.0'.
                                        // Both timestamps are set by the database in UTC.
                                        db.executeUpdate("INSERT INTO `requisition` (`ID` ,`UserID` ,`DateTime` ,`DateTime_` ,`DeadLine` ,`Priority` ,`Description` ,`Currency` ,`Qty` ,`UnitPrice` ,`LocationID`,`ToGCRate`,`Requester`,`DeptID`) VALUES (NULL , '"+ userContext.getUserId()+"', UTC_TIMESTAMP() ,UTC_TIMESTAMP() , '"+escapeSqlLiteral(DeadLine)+"', '"+escapeSqlLiteral(Priority)+"', '"+escapeSqlLiteral(Description)+"', '"+currencyId+"', '"+Qty+"', '"+UnitPrice+"', '"+userContext.getLocationId()+"',"+rate+",'"+escapeSqlLiteral(requester)+"','"+escapeSqlLiteral(deptId)+"')");
                                        // Reads the id generated by the insert just above, so it
                                        // must run before the next item's insert; the id is used
                                        // in the notification link and the activity log.
                                        int addid=db.getLastInsertId();

                                        // Send A System notification     
                                         final String  servlet_link_cmd="Fin_RequisitionViewDetails.jsp?_durl=1&ID="+addid+"";
                                         // Sends notification type 21 per item, with a link to the
                                         // details page for the new id.
                                         notifyUsers(userContext, db,
                                        21, "Registered Requisition with ID:" + addid + " Description:" + Description, "" + servlet_link_cmd,"");
                                        logActivity(request, userContext, db,  translate2(userContext,"Registered")+" "+translate2(userContext,"Requisition")+" "+translate2(userContext,"with")+" ID:"+addid);
                                    
                            }

                            logSubmission(request, db, userContext);
                             
                            // A failed commit is reported through `throwError` with the database's
                            // last error, so the success notice below is not set.
                            if (!db.commit()) 
                                throwError(db.getLastError());

                            userContext.setNotice(translateLabel(userContext, "Bulk Requisitions Registered"));
                            // On success the reply carries a `TransactionID` element holding only
                            // the user id; on any error `subHtmlDataBuffer` stays empty.
                            subHtmlDataBuffer.append("<TransactionID ");
                            subHtmlDataBuffer.append("UserID=\"" + userContext.getUserId() + "\" ");
                            
                            subHtmlDataBuffer.append(" />");
                                            
                        } catch (SQLException e) {
                            // SQL failures are logged with the database's last error and the
                            // servlet name; other exceptions put their message on `userContext` as
                            // the error.
                            logSqlError(db.getLastError(), e, userContext, getServletName());
                        } catch (Exception e) {
                            userContext.setError(e.getMessage());
                        }
                        // Runs after both success and failure, so a reply is always appended in
                        // modes 4 and 5.
                        appendReply(htmlOutBuffer,userContext, subHtmlDataBuffer.toString());}
                        break;
                    default: {

                        // Opens the entry form, posting `rpMode` 4 back to this servlet. It wires
                        // the form's reset hook and validator to the `resetform` and `Validate`
                        // functions that `renderScripts` defines under the same `scriptName`.
                        writeDataEntryForm(htmlOutBuffer,userContext,scriptName,new String[]{"rpMode","4","onpostformreset","pU.ps."+scriptName+".resetform","action","Fin_RequisitionWriteBulk.jsp","validator","pU.ps."+scriptName+".Validate"});
                            
                            // When `passwordReset` is set, the header fields and the items table
                            // go into two collapsible panels, the first expanded and the second
                            // collapsed; otherwise the same parts are written one after another
                            // with rules between them.
                            if (userContext.passwordReset) {
                                appendString(htmlOutBuffer,(new StringBuilder().
                                        append("<div class=\"panel-group\" id=\"").
                                        append(scriptName).append("accordion\" role=\"tablist\" aria-multiselectable=\"true\">").
                                        append("<div class=\"panel panel-default\">").
                                        append("    <div class=\"panel-heading\" role=\"tab\" id=\"").
                                        append(scriptName).append("headingOne\">").append("<h4 class=\"panel-title\">").
                                        append("<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptName).append("accordion\" href=\"#").append(scriptName).
                                        append("collapseOne\" aria-expanded=\"true\" aria-controls=\"").append(scriptName).
                                        append("collapseOne\">").
                                        
                                        append("          ").append(translateLabel(userContext,"Requisition Info")).append("</a>").append("</h4>").append(
                                        "    </div>").append(
                                        "    <div id=\"").append(scriptName).
                                        append("collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"").append(scriptName).
                                        append("headingOne\">").append("<div class=\"panel-body\">").append("").toString()));    
                                
                                
                                // Runs between the markup that opens and closes the first panel,
                                // so the panel HTML only stays balanced if this order is kept.
                                renderHeaderFields(request,htmlOutBuffer,userContext,db,scriptName); 
                                
                                appendString(htmlOutBuffer,(new StringBuilder()).append("</div>    ").
                                        append("</div>").append("</div>").
                                        append("<div class=\"panel panel-default\">").
                                        append("    <div class=\"panel-heading\" role=\"tab\" id=\"").append(scriptName).append("headingTwo\">").
                                        append("<h4 class=\"panel-title\">").
                                        append("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptName).append("accordion\" href=\"#").append(scriptName).
                                        append("collapseTwo\" aria-expanded=\"false\" aria-controls=\"").append(scriptName).
                                        append("collapseTwo\">").append(

                                        "          ").append(translateLabel(userContext,"Items")).append("</a>").append("</h4>").append(
                                        "    </div>").append(
                                        "    <div id=\"").append(scriptName).
                                        append("collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"").append(scriptName).
                                        append("headingTwo\">").

                                        append("<div class=\"panel-body\">").append("").toString());

                                
                                // The items table, hidden fields and total all sit inside the
                                // second panel, which the closing string below ends along with the
                                // accordion wrapper.
                                renderItemsTable(request,htmlOutBuffer,userContext,db,scriptName);
                            
                                appendString(htmlOutBuffer,"<hr class=\"clear\" width=\"100%\"/>");
                            
                                renderHiddenFields(request,htmlOutBuffer,userContext,db,scriptName);
                                 
                                appendString(htmlOutBuffer,"</div>    </div></div></div>"); 
                                
                            } else {

                                //Normal Form Render goes here
                                
                                renderHeaderFields(request,htmlOutBuffer,userContext,db,scriptName);
                            
                                appendString(htmlOutBuffer,"<hr class=\"clear\" width=\"100%\"/>");
                            
                                renderItemsTable(request,htmlOutBuffer,userContext,db,scriptName);
                                
                                appendString(htmlOutBuffer,"<hr class=\"clear\" width=\"100%\"/>");
                                
                                appendString(htmlOutBuffer,"<div class=\"col-sm-6 pull-right\" >");

                                renderHiddenFields(request,htmlOutBuffer,userContext,db,scriptName);
                            
                                appendString(htmlOutBuffer,"</div>");
                            }
                            
                            
                            // Must follow `renderItemsTable` and `renderHiddenFields`: the script
                            // looks up the table and hidden fields by ids built from `scriptName`,
                            // and it adds the first row as soon as it runs.
                            renderScripts(request,htmlOutBuffer,userContext,db,scriptName);
                            
                            writeDefaultFormControls(htmlOutBuffer,userContext,scriptName);
                        }
                }
        }
                      
        
        
        // Called for every `rpMode`, including modes 1 to 3, which leave the buffer empty.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Write Requisition "), htmlOutBuffer,rpMode);

    }
    // Escapes a value for use inside single quotes in SQL. Backslashes are doubled and single
    // quotes doubled, so O'Brien\ becomes O''Brien\\. Null is returned unchanged.
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    // Writes the deadline, priority, requester, department, currency and rate inputs whose names
    // the write path reads back.
    protected  void renderHeaderFields(HttpServletRequest request,StringBuilder htmlDataBuffer,UserContext userContext,MySqlDatabase db,String scriptName){
        
        renderDateDropdown(htmlDataBuffer,userContext, "DeadLine", "-1", "", translateLabel(userContext, "Request DeadLine"), true);
                            
        // Priority values are 1 low, 2 medium and 3 high, with medium preselected; the chosen
        // number is stored as the row's `Priority` text.
        writeFormGroupField(htmlDataBuffer, userContext, "Priority", "<select name=\"Priority\">" +
                "    <option value=\"2\" selected=\" selected\">" + translateLabel(userContext, "Medium") + "</option>" +
                "    <option value=\"1\" >" + translateLabel(userContext, "Low") + "</option>" +
                "    <option value=\"3\" >" + translateLabel(userContext, "High") + "</option>" + "    \n" + "</select>");
        
        // Prefills Requester with the user's title and first name; if the field is cleared, the
        // server falls back to the full titled name instead.
        renderTextInput(htmlDataBuffer, userContext, "Requester", userContext.getTitleAndFirstName(), translateLabel(userContext, "Requester/Beneficiary"));

        renderDeptSelect(htmlDataBuffer, userContext, userContext.getDeptId()+"",null);
        
       appendCurrencyPicker(htmlDataBuffer, userContext, scriptName);
       
       appendToGcRate(htmlDataBuffer, userContext, scriptName);
       
        
    }
    // Writes only the header row and an empty body. Rows are added by the `addcartrow` script. The
    // script reads cells by position (1 description, 2 qty, 3 unit price, 4 amount), so the column
    // order here must match it.
    protected  void renderItemsTable(HttpServletRequest request,StringBuilder htmlDataBuffer,UserContext userContext,MySqlDatabase db ,String scriptName){
        appendString(htmlDataBuffer, new StringBuilder().append("<div  class=\"scrolldiv table-responsive\">").
                append("       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"").
                append(scriptName).append("SalesDescriptions\"  >").
                append("       \t<thead>").
                append("<tr>").
                append("<th>").append(translateLabel(userContext,"S/N")).append("</th>").
                append("<th>").append(translateLabel(userContext,"Item/Description")).append("</th>").
                append("<th>").append(translateLabel(userContext,"Qty")).append("</th>").
                append("<th>").append(translateLabel(userContext,"Unit Price")).append("</th>  ").
                append("<th>").append(translateLabel(userContext,"Amount")).append("</th>").
                append("<th></th>").
                append("</tr>").
                append("</thead>").append("<tbody>").append("</tbody>").append("</table>").append("</div>").toString());
        
        
    }
    // The hidden `Items` and `ItemsData` fields are filled by `Validate` before submit; their ids
    // are prefixed with `scriptName` so the script can find them.
    protected  void renderHiddenFields(HttpServletRequest request,StringBuilder htmlDataBuffer,UserContext userContext,MySqlDatabase db,String scriptName){
        
        //hidden fields
        renderHiddenField(htmlDataBuffer, userContext, "Items", "", new String[]{"id",scriptName+"Items"});
        renderHiddenField(htmlDataBuffer, userContext, "ItemsData", "", new String[]{"id",scriptName+"ItemsData"});
      
        
        // Total is read-only and is recomputed by `calcTotal_Vat` from the rows' amount cells.
        writeDatalistFormGroup(htmlDataBuffer, userContext, "Total", "0", userContext.getCurrencyHtmlEntity(), translateLabel(userContext,"Total"),true,scriptName, new String[]{"id",scriptName+"Total","readonly","readonly"});
        
    }
    // Emits the client-side row editing and validation functions under a namespace keyed by
    // `scriptName`, then calls `addcartrow` once so the table starts with one blank row.
    protected  void renderScripts(HttpServletRequest request,StringBuilder htmlDataBuffer,UserContext userContext,MySqlDatabase db,String scriptName){

        appendString(htmlDataBuffer, "<script type=\"text/javascript\">");


        // `Validate` skips rows with an empty description and rejects rows missing qty or price.
        // It writes each remaining row as qty, filtered price and description plus '_' on three
        // lines, joined by newlines. `Items` gets the table row count minus the header. An empty
        // result or a declined confirmation stops submission.
        appendString(htmlDataBuffer,new StringBuilder("pU.ps.").append(scriptName).append(".activerow=null;\n").
                append(" pU.ps.").append(scriptName).append(".Validate=function()\n").append("{\n").
                append("\tvar items=  $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\")\n").
                append("\tvar len=items.length;\n").append("\tvar itemsdata=\"\";\n").append("\tvar i=1;\n").
                append("\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n").append("\t{\n").
                append("\t\tvar sitem=$(items[i]).children();\n").
                append("      if(sitem.eq(1).children().eq(0).val()=='') continue;\n").
                append("      if(sitem.eq(2).children().eq(0).val()=='') {sitem.eq(2).children().eq(0).focus();alert('Enter the qty');return false;}\n").
                append("      if(sitem.eq(3).children().eq(0).val()=='') {sitem.eq(3).children().eq(0).focus();alert('Enter the unit price');return false;}\n").
                append("\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n").
                append("\t\titemsdata+=\"\" + sitem.eq(2).children().eq(0).val()+\"\\n\";\n").
                append("\t\titemsdata+=\"\" + filter(sitem.eq(3).children().eq(0).val())+\"\\n\";\n").
                append("\t\titemsdata+=\"\" + sitem.eq(1).children().eq(0).val()+\"_\";\n").
                append("\t}\n").append("$$('").append(scriptName).append("Items').value=(len-1);").
                append("$$('").append(scriptName).append("ItemsData').value=itemsdata;").append("if(itemsdata=='') {alert('").
                append(translateLabel(userContext,"No item was entered")).
                append("'); return false;}").append("\tif(!confirm('").
                append(translateLabel(userContext,"About to write bulk")).append(" ")
                .append( translateLabel(userContext,"Requisition")).append(" ").
                append( translateLabel(userContext,"Transaction of Amount")).append(": '+getcomboattr($$('").
                append(scriptName).append("CurrencyID'),'valuesymbol')+' '+$$$('").append(scriptName).append("Total')").
                append("+'\\n").append(translateLabel(userContext,"SHOULD I CONTINUE")).append("?'").
                append(")) return false;\n").append("return true;").append("}\n").
                append(" pU.ps.").append(scriptName).append(".editQtyPrice=function(ele,domarkup)\n").
                append("{\n").append(" var actrowc=$(ele).parent().parent().children('td');\n").
                append(" var tqty=$(actrowc[2]).children().eq(0).val();").
                append("actrowc[4].innerHTML= getcomboattr($$('").
                append(scriptName).append("CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[3]).children().eq(0).val())) ;//Total\n").
                append("\tpU.ps.").append(scriptName).append(".calcTotal_Vat(true);\n").append("}\n").
                append(" pU.ps.").append(scriptName).append(".addcartrow=function(fromblur)\n").
                append("{\n").append("\tvar len= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\").length;\n").
                append("var textval='1';\n").
                append("if(len>1) try{textval= $(\"#").append(scriptName).
                append("SalesDescriptions\").find('tr').eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n").
                append("if( textval!=''){").append(" var cartitem='<tr class=\"item\" >';\n").
                append(" cartitem +='<td>'+len+'</td>';//S/N\n").
                append(" cartitem +='<td><input class=\"inlineeditor \" maxlength=\"200\" value=\"\"  /></td>';//Description\n").
                append(" cartitem +='<td><input class=\"inlineeditor  numeric\"  value=\"\"  onchange=\"pU.ps.").
                append(scriptName).append(".editQtyPrice(this)\"/></td>';//Qty\n").
                append(" cartitem +='<td><input class=\"inlineeditor  numeric \"  value=\"\"   onchange=\"pU.ps.").
                append(scriptName).append(".editQtyPrice(this,true)\"/></td>';//UnitPrice\n").
                append(" cartitem +='<td></td>';//Total\n").
                append(" cartitem +='<td><a  onclick=\"pU.ps.").append(scriptName).
                append(".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n").
                append(" cartitem +='</tr>';\t\n").append(" $(\"#").append(scriptName).
                append("SalesDescriptions\").append(cartitem);\n").append("cartitem=null;  \n").append(" }\n").
                append("pU.ps.").append(scriptName).append(".sortcartitem();\n").append("};\n").
                append(" pU.ps.").append(scriptName).append(".calcTotal_Vat=function(fromblur)\n").
                append("{\n").append("\tvar obj= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\")\n").
                append("\tvar len=obj.length;\n").append("\tvar i=1;").append("   var Amount=0;\n").
                append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n").append("\t{\n").
                append("\t\tAmount+=(1*filter($(obj[i]).children()[4].innerHTML));\n").append("\t}\n").
                append("  $$('").append(scriptName).append("Total').value=Amount;\n").append("$$('").
                append(scriptName).append("Total').value=format($$$('").append(scriptName).append("Total'));").
                append("pU.ps.").append(scriptName).append(".addcartrow(fromblur);").append("};\n").
                append(" pU.ps.").append(scriptName).append(".deletecartitem=function(ind)\n").
                append("{\n").append("\t$(ind).parents('tr').eq(0).remove();\n").append("\tpU.ps.").
                append(scriptName).append(".calcTotal_Vat();\n").append("\treturn false;\n").
                append("\t\n").append("};\n").append(" pU.ps.").append(scriptName).append(".resetform=function()\n").
                append("{\n").append("\t//alert('called');\n").append("\t$(\" .item\",$(\"#").
                append(scriptName).append("SalesDescriptions\")).remove();\n").append("\t$$('").
                append(scriptName).append("Total').value=\"\";\n").append("pU.ps.").append(scriptName).
                append(".addcartrow();").append("};\n").append(" pU.ps.").append(scriptName).
                append(".sortcartitem=function()\n").append("{\n").
                append("//get number of children in SaleDescriptions\n").
                append("\tvar obj= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\")\n").
                append("\tvar len=obj.length;\n").append("\tvar i=1;\n").
                append("      var $j=0;\n").append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n").
                append("\t{\n").append("\t\t$(obj[i]).children()[0].innerHTML=(i);\n").append("\t}\n").
                append("pU.ps.").append(scriptName).append(".activerow=$(obj[len-1]);").append("};\n").
                append("pU.ps.").append(scriptName).append(".addcartrow();\n").append("</script> \n").toString());
        
        
        
        
        
    }
    @Override
    public String getServletInfo() {
        // Returns a fixed description string.
        return "Servlet/Page ";
    
    }
}
