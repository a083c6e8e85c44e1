/*
 * Lists bank lodgement records and serves the search form used to filter them, all from one
 * servlet entry point. The request parameter rpMode picks the output: 1 builds an HTML table, 2
 * builds XML, 3 runs the query without writing rows, 4 and 5 write nothing, and any other value
 * shows the search form. For the listing modes, request filters are collected into a map and
 * passed to SqlQueries.bankedCashQuery, paging from createPageInfo is added, and each row is
 * rendered while per-currency amount totals are summed. Both paths fill one StringBuilder, which
 * renderResponse sends at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name= "Fin_BankedCashView", urlPatterns = {"/Fin_BankedCashView",
"/Fin_BankedCashView.jsp"})
public class BankedCashView extends BaseServlet {

   
    // Runs renderPage and the module check first, then builds the page body in textStringBuilder
    // according to rpMode, and hands it to renderResponse in every branch.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                            MySqlDatabase db,  UserContext ctx) {
        
        
        renderPage(request, response, ctx, db);

        // Module "9" is checked with the flag true; what happens when access is missing is decided
        // inside hasModuleAccess.
        hasModuleAccess(request, ctx, db, "9", true);

    // The script name is reused as the target of the search and fetch forms and as input to the
    // hidden tokens of the batch form.
    String actionURL = getScriptName(request);
    StringBuilder textStringBuilder = new StringBuilder();
    
    // Values 1 and 2 choose the result format; 3 shares their branch but every append there is
    // gated on 1 or 2, so it writes nothing. 4 and 5 fall to an empty case, and all other values
    // show the search form.
    int rpMode = getIntParam(request, "rpMode"); //1: HTML table, 2: XML data

    switch(rpMode){
            case 1:
            case 2:
            case 3:
            {

            String q;
            // The start and stop dates come from shared helpers and are later blanked if the user
            // chose to ignore dates.
            String sDate = getStartDateFilter(request, ctx);
            String eDate = getStopDateFilter(request,  ctx);
           
                          getHtmlEscapedParam(request, "Depositor");
                          getHtmlEscapedParam(request, "Notes");
           
           // Chooses which date column the range filters on. It defaults to DateDeposited, becomes
           // DateTime only for a case-insensitive "DateTime", and becomes "-1" for an exact "-1".
           // Any other value keeps DateDeposited, so the key is never blank when it reaches the
           // map.
           String IsDateDepOrRegSQLString="DateDeposited";   
           
                  if(isNotBlank(getParamString(request, "DateObject"))){ //DateTime or DateDeposited    
                      String dateObjectParam=getSanitizedParam(request, "DateObject");
                      if("DateTime".equalsIgnoreCase(dateObjectParam)) IsDateDepOrRegSQLString="DateTime";
                      else if("-1".equals(dateObjectParam)) IsDateDepOrRegSQLString="-1";
                      }       

            // "-1" means the date range is ignored
            if(IsDateDepOrRegSQLString.equalsIgnoreCase("-1")) sDate = eDate = "";
                         
                         //Below are the search fileds
                                String ID=  (isNotNullString(getParamString(request,  "ID")))?getSanitizedParam(request, "ID"):"";
                                // Each search field becomes the sanitized parameter if present, or
                                // "" otherwise. An empty value is later skipped by the isNotBlank
                                // checks, so missing fields add no filter.
                                String UserID= (isNotNullString(getParamString(request,  "UserID")))?getSanitizedParam(request, "UserID"):"";
                                String RegBy= (isNotNullString(getParamString(request,  "RegBy")))?getSanitizedParam(request, "RegBy"):"";
                                String Depositor= (isNotNullString(getParamString(request,  "Depositor")))?getSanitizedParam(request, "Depositor"):"";
                                String Currency= (isNotNullString(getParamString(request,  "Currency")))?getSanitizedParam(request, "Currency"):"";
                                String Amount= (isNotNullString(getParamString(request,  "Amount")))?getSanitizedParam(request, "Amount"):"";
                                String Notes= (isNotNullString(getParamString(request,  "Notes")))?getSanitizedParam(request, "Notes"):"";
                                String BankAccID= (isNotNullString(getParamString(request,  "BankAccID")))?getSanitizedParam(request, "BankAccID"):"";
                                String BankBranch= (isNotNullString(getParamString(request,  "BankBranch")))?getSanitizedParam(request, "BankBranch"):"";
                                String RefNo = (isNotNullString(getParamString(request,  "RefNo")))?getSanitizedParam(request, "RefNo"):"";
                                String  ApprovalStatus = (isNotNullString(getParamString(request,  "Status")))?getSanitizedParam(request, "Status"):"";
                         //**************************[START] Searh related 
                                    String LocationID=buildLocationFilter(request, ctx, db);   

                                  // Holds only the filters the user actually filled in, keyed by
                                  // the names that bankedCashQuery reads. For example, a request
                                  // with Amount=50 and Currency=2 yields {Amount=50, Currency=2,
                                  // DateObject=DateDeposited, orderby=1}, plus the date keys when
                                  // the range is set.
                                  Map<String, String> m = new HashMap<String, String>();
                                       if(isNotBlank(ID)) m.put("ID", ID);
                                       if(isNotBlank(BankAccID) ) m.put("BankAccID", BankAccID);
                                       if(isNotBlank(LocationID)) m.put("LocationID", LocationID);
                                       if(isNotBlank(Amount)) m.put("Amount", Amount);
                                       if(isNotBlank(UserID)) m.put("UserID", UserID);
                                       if(isNotBlank(RegBy)) m.put("RegBy", RegBy);
                                       if(isNotBlank(Notes)) m.put("Notes", Notes);
                                       if(isNotBlank(RefNo)) m.put("RefNo", RefNo);
                                       if(isNotBlank(BankBranch)) m.put("BankBranch", BankBranch);
                                       if(isNotBlank(Depositor)) m.put("Depositor", Depositor);
                                       
                                       // The form field is called Status, but the filter goes in
                                       // under the key Approved, taking the values 1, 0 or -1 from
                                       // the search form's select.
                                       if(isNotBlank(ApprovalStatus)) 
                                       m.put("Approved", ApprovalStatus);
                                      
                                  if(isNotBlank(Currency)) m.put("Currency", Currency+"");
                                  if(isNotBlank(sDate)) m.put("startDate", sDate);
                                       if(isNotBlank(eDate)) m.put("stopDate", eDate);
                                       if(isNotBlank(IsDateDepOrRegSQLString))  m.put("DateObject", IsDateDepOrRegSQLString);
                                       // Users without access 244 always have RegBy set to their
                                       // own ID. This replaces any RegBy the user typed, so they
                                       // see only their own records.
                                       if(!ctx.hasAccessId(244)) m.put("RegBy", ctx.getUserId()+"");
                                       
                                        m.put("orderby", "1");

                                    // createPageInfo supplies the select prefix and the limit
                                    // clause. The query without the limit is kept in q, and q2,
                                    // the limited query, is the one run and passed to the
                                    // pagination builders.
                                    QueryParts qp=createPageInfo( request, ctx);
                                    q= "SELECT "+ qp.getSelectPrefix() + SqlQueries.bankedCashQuery(ctx.getSettingTextOrZero("BankTransRevertionLimit"), m);
                                    String q2=q +" "+qp.limitClause;
                                    QueryResult rs = db.runQuery(q2);

                         //**************************[END] Searh related 


                                 int SN=0;
                         
                         // Access 204 allows cancelling other users' records. It is also sent to
                         // XML clients as 0 or 1 in CanRevertTransactions.
                         boolean CanUpdateOrCancelOther= ctx.hasAccessId(204);
                        boolean showBatchUpdateOption=false;
                         int CanUpdateOrCancelOther_inx=0;
                         if(CanUpdateOrCancelOther) CanUpdateOrCancelOther_inx=1;
                         
                         // The batch approve/cancel tools appear only when lodgements are not
                         // auto-approved and the user holds access 228.
                         boolean autoapproved=(ctx.getSettingInt("BankLodgementAutoApproved")==1);
                         if((ctx.hasAccessId(228) )&&(!autoapproved)){
                             showBatchUpdateOption=true;
                         }
                         
                         
                          // The header columns must line up with the row cells built below. The
                          // office-location column depends on getMultiOfficeLocation()==1, and the
                          // four approval columns on BankLodgementAutoApproved==0, the same tests
                          // the row uses.
                          if(rpMode==1) appendString( textStringBuilder, ("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                         +"<thead><tr>"
                                         +"<th class=\"notaggregateable\" st=\"1\">ID</th>"
                                         +"<th st=\"3\">"+translateLabel(ctx, "Date") +"</th>"
                                         +"<th class=\"aggregateable\" st=\"2\">"+translateLabel(ctx, "Amount") +"</th>"
                                         +"<th st=\"1\">"+translateLabel(ctx, "Bank Account") +" ID</th>"
                                         +"<th st=\"0\">"+translateLabel(ctx, "Bank Name")+"</th>"
                                         +"<th st=\"0\">"+translateLabel(ctx, "Bank Branch")+"</th>"
                                         +"<th st=\"0\">"+translateLabel(ctx, "Account Number") +"</th>"
                                         +"<th st=\"0\">"+translateLabel(ctx, "RefNo")+"</th>"
                                         +"<th st=\"0\">"+translateLabel(ctx, "Depositor")+"</th>"
                                         +"<th st=\"5\">"+translateLabel(ctx, ctx.getUserLabel())+" ID" +"</th>"
                                         +"<th st=\"4\">"+translateLabel(ctx, "Date/Time")+" "+translateLabel(ctx, "Registered") +"</th>"+
                                                 (((ctx.getMultiOfficeLocation()==1))?
                                                 ("<th st=\"0\">"+translateLabel(ctx, ctx.getOfficeLocationLabel())+" ID</th>"):"")
                                         +"                   <th st=\"0\">"+translateLabel(ctx, "Notes")+"</th>"
                                         +(((ctx.getSettingInt("BankLodgementAutoApproved")==0))?(
                                                  
                                            "<th st=\"0\">"+translateLabel(ctx, "Status")+"</th>"
                                         +"<th st=\"1\">"+translateLabel(ctx, "App. By") +"</th>"
                                         +"<th st=\"3\">"+translateLabel(ctx, "Date Approved")+"</th>"
                                     +  "<th st=\"0\">"+translateLabel(ctx, "Comment") +"</th>"+   
                                     ""): (""))
                                         +"</tr>"
                                         +"</thead>"
                                         +"<tbody>"
                                         ));

                        // Opens the XML root. It carries pagination data, the revert permission
                        // flag and the multi-office flag, and is closed after the totals.
                        if(rpMode==2) appendString( textStringBuilder, ("<data>"+
                                buildPaginationXml(ctx, db, qp, q2)+
                                             "<CanRevertTransactions>"+CanUpdateOrCancelOther_inx+"</CanRevertTransactions>"+
                                                     "<MO>"+ctx.getMultiOfficeLocation()+"</MO>"
                                          ));
                        
                            // Maps a currency ID to its running total, so amounts in different
                            // currencies are never added together.
                            Map<Integer, CurrencyTotals> vals=new HashMap<Integer, CurrencyTotals>();
                        
                while(rs.next()){      SN++; 
                                                // Cancel is offered only when all of these hold: the
                                                // user holds access 204, the row is Editable==1, and
                                                // either the row's location equals the user's or the
                                                // user ID is 1.
                                                boolean CanRevert=false;
                                                        if(CanUpdateOrCancelOther&&(rs.getInt("LocationID")==ctx.getLocationId()||ctx.getUserId()==1)&&(rs.getInt("Editable")==1)) CanRevert=true;
                                                        
                                                // Editing needs Editable==1 and the row registered
                                                // by the current user. Without auto-approval, any
                                                // approval state other than pending (0) also removes
                                                // it. For example, RegBy = current user, Editable=1
                                                // and Approved=1 gives no edit link.
                                                boolean canUpdate= (rs.getInt("Editable")==1)&& (rs.getInt("RegBy")==ctx.getUserId())? true:false;
                                if(!autoapproved){
                                    if(rs.getInt("Approved")!=0) canUpdate=false;
                                }
                                              
                                        
        // Builds one table row. The ID cell also carries the edit and cancel links that the flags
        // above allow. Free-text fields (branch, reference, depositor, notes) are HTML-escaped
        // before output.
        if(rpMode==1) appendString( textStringBuilder, ("<tr><td>"+rs.getString("ID")+
                ((canUpdate)?
                ("<a href=\"Fin_BankedCashEdit.jsp?_durl=1&ID="+rs.getString("ID") +"\" "+
                                
                                    " title=\"" + translateLabel(ctx, "Edit")+ " "+translateLabel(ctx, "Bank Lodgement") + " "+translateLabel(ctx,"with") +" ID:"+rs.getString("ID")+"\" "+
                                ( "            ><i class=\"taskicon fa fa-pencil\"/></a>"))
                    :("")
                ) +
                         
                ((CanRevert)?
                            ("<a href=\"Fin_BankedCashDel.jsp?_durl=1&ID="+rs.getString("ID") +"\" "+
                                    " title=\""+translateLabel(ctx, "Cancel")+" "+translateLabel(ctx, "this")+" "+translateLabel(ctx, "record")+"\" "+
                                ( "            ><i class=\"taskicon red fa fa-times \"  /></a>"))
                    :("")
                ) +
                
                   "</td>"+
                    "\t\t<td>"+ formatDateWithFallback(ctx.timeZoneOffset, rs.getString("DateDeposited"), rs.getString("DateTime_"))+"</td>\t\n"+
                    "\t\t<td>"+formatDoubleWithPrefix( rs.getDouble("Amount"), ctx.getCurrencyEntityById(rs.getInt("Currency")))+"</td>"+
                    "\t\t<td>"+rs.getString("BankAccID")+" : "+ rs.getString("AccName")+"</td>"+
                     "<td>"+rs.getString("BankName")+"</td>"+
                     "<td>"+escapeHtmlEntities(rs.getString("BankBranch"))+"</td>"+
                    "<td>"+rs.getString("AccNumber")+"</td>"+
                 "<td>"+escapeHtmlEntities(rs.getString("RefNo"))+"</td>"+
                 "<td>"+escapeHtmlEntities(rs.getString("Depositor"))+"</td>"+
                 "<td>"+rs.getString("UserID")+": "+ ctx.getStaffTitleByIndex(rs.getInt("UserID"))+"</td>"+
                 "<td>"+formatDateAmPm(ctx.timeZoneOffset, rs.getString("DateTime")+ " " +rs.getString("DateTime_") )+"</td>"+
                    ((ctx.getMultiOfficeLocation()==1)?"<td>"+rs.getString("LocationID")+"</td>" : "")+
                 "<td>"+escapeHtmlEntities(rs.getString("Notes"))+"</td>"+
                ( (ctx.getSettingInt("BankLodgementAutoApproved")==0)?("<td>"+
                 ((rs.getInt("Approved")==1)?"<i class=\"taskicon green fa fa-check \" alt=\"Approved\"/>":"")+
                 ((rs.getInt("Approved")==0)?"<i class=\"taskicon pending fa fa-exclamation-triangle\" />"+
                         ((showBatchUpdateOption)?"<input class=\"acc\" value=\""+rs.getString("ID")+"\"  cbig=\"1\" type=\"checkbox\" onchange=\"BLODGEMENTIDS_update(this.checked,this.value)\"  />":"")+ "                          </a>             "
                         :"")+
                 
                  ((rs.getInt("Approved")==-1)?"<i class=\"taskicon red fa fa-times-circle \"  />":"")+ "</td>"+

                "                   <td>"+ rs.getString("ApprovedBy")+"</td>"+
                     "<td>"+ formatDateAmPm(ctx.timeZoneOffset, rs.getString("DateApproved") )+"</td>"+
                     "<td>"+ rs.getString("Comment") +"</td>"+
                     ""):(""))+
                  "</tr>"
               ));
        
       // Emits one self-closing Result element per row, with SN as the 1-based row number on this
       // page. Editable and CanRevert carry the computed permission flags, not raw columns, and
       // Notes has " Reg. By:" plus RegBy appended.
       if(rpMode==2) appendString( textStringBuilder, ("<Result SN=\""+(SN)+"\" "+
                           "ID=\""+rs.getString("ID")+"\" "+
                           "DateDeposited=\""+ formatDateWithFallback(ctx.timeZoneOffset, rs.getString("DateDeposited"), rs.getString("DateTime_") )+"\" "+
                           "DateTime=\""+ formatDateAmPm(ctx.timeZoneOffset, rs.getString("DateTime") + " " +rs.getString("DateTime_"))+"\" "+
                           "Currency=\""+ ctx.getCurrencyEntityById(rs.getInt("Currency"))+"\" "+
                           "Amount=\""+formatDouble(rs.getDouble("Amount"))+"\" "+
                           "BankAccID=\""+ rs.getString("BankAccID")+"\" "+
                            "BankName=\""+rs.getString("BankName")+"\" "+
                            "AccName=\""+rs.getString("AccName")+"\" "+
                     "AccNumber=\""+rs.getString("AccNumber")+"\" "+
                     "AccType=\""+rs.getString("AccType")+"\" "+
                     "BankBranch=\""+escapeHtmlEntities(rs.getString("BankBranch"))+"\" "+
                     "RefNo=\""+escapeHtmlEntities(rs.getString("RefNo"))+"\" "+
                     "Depositor=\""+escapeHtmlEntities(rs.getString("Depositor"))+"\" "+
                      "UserID=\""+ rs.getString("UserID")+": "+ ctx.getStaffTitleByIndex(rs.getInt("UserID"))+"\" "+
                      "LocationID=\""+rs.getString("LocationID")+"\" "+
                      "Notes=\""+escapeHtmlEntities(rs.getString("Notes")) +" Reg. By:"+rs.getString("RegBy")+"\" "+
                      "Editable=\""+(canUpdate ? 1 : 0)+"\" "+
                      "CanRevert=\""+(CanRevert ? 1 : 0)+"\" "+
                      "Approved=\""+rs.getString("Approved")+"\" "+
                      "ApprovedBy=\""+ rs.getString("ApprovedBy")+"\" "+
                      "DateApproved=\""+ formatDateAmPm(ctx.timeZoneOffset, rs.getString("DateApproved") )+"\" "+
                      "Comment=\""+ rs.getString("Comment") +"\" "+
                "/>\t"));

              // The rate is fixed at 1.0, so each total is the plain sum of the row amounts in
              // that currency.
              float DefaultRate=1.0F;
                              int cur_id=rs.getInt("Currency");
                              
         // one running total per currency
         CurrencyTotals o=vals.get(  cur_id);
            
            // The totals entry for a currency is created the first time that currency is seen, so
            // only currencies present on the page get a total line.
            if(o==null) { 
                o=new CurrencyTotals(cur_id);       vals.put(cur_id, o);  }
            
            
            // Amounts go into slot 2 of the entry, which is the slot read back by getTotal(2) when
            // the totals are printed.
            o.add(2, rs.getDouble("Amount")*DefaultRate);  
                            
     }

        // The result set is closed before the footer is written; nothing reads rows after this
        // point.
        rs.close();

        if(rpMode==1) appendString( textStringBuilder, ("</tbody></table></div>"));
        
        
        if(rpMode==1){
                appendString( textStringBuilder, ( buildPaginationNav(ctx, db,  qp, q2)));
                  // SN counts the rows returned by the limited query, so the record total covers
                  // the current page only.
                  appendString( textStringBuilder, ( buildTotalsHtml(ctx, qp, translateLabel(ctx, "Total")+" "+translateLabel(ctx, "Records"), formatDouble(SN))));
        }
        
        if(rpMode==2) {
            appendString( textStringBuilder, ( "<Totals Currency=\"\" Name=\"Total Records\" Value=\""+  formatDouble(SN) +"\"/>"));
        }
        
        // Writes one total per currency. HashMap iteration gives no set order, so currency lines
        // may appear in any order.
        vals.forEach((k, v )->{//k: currency id; v: its totals
                if(rpMode==1) appendString( textStringBuilder, ( buildTotalsHtml(ctx,  translateLabel(ctx,  "Total"), formatDoubleWithPrefix(v.getTotal(2) , ctx.getCurrencyEntityById(v.getCurrencyId())) )));
                if(rpMode==2) appendString( textStringBuilder, ( "<Totals  " + "  Name=\"Total\"  Currency=\"" + ctx.getCurrencyEntityById(v.getCurrencyId()) + "\" "+ " Value=\""+ formatNumber(v.getTotal(2) ,2) +"\"/> \n"));
                
                v.reset();
        });
        vals.clear();
        if(rpMode==2) appendString( textStringBuilder, ("    </data>"));
        
         // The batch form is shown only in HTML mode when batch updating is allowed. It starts
         // hidden and appears once a pending row's checkbox is ticked.
         if((rpMode==1)&&(showBatchUpdateOption)){
        // The hidden field holds the selected IDs, each wrapped in commas. Ticking 5 and then 7
        // gives ",5,,7,", and unticking 5 removes ",5," to leave ",7,". An empty field hides the
        // form again.
        appendString( textStringBuilder, (""+
"<script>"+
"                     function BLODGEMENTIDS_update(isticked,val)\n"+
"                    {\n"+
"                     if(isticked) $$('BLODGEMENTIDS').value+=\",\"+val+\",\";\n"+
"                     else $$('BLODGEMENTIDS').value=$$('BLODGEMENTIDS').value.replace(\",\"+val+\",\",\"\");\n"+
"                     if($$$('BLODGEMENTIDS')==\"\") $(\"#BLODGEMENTIDS_form\").hide();\n"+
"                     else $(\"#BLODGEMENTIDS_form\").show();\n"+
"                    }\n"+
"</script>"));
        
       // Posts the selected IDs, with an action Type and an optional comment, to the batch update
       // page.
       appendString( textStringBuilder, ("<form method=\"post\" \n  "+ " id=\"BLODGEMENTIDS_form\"    action=\"Fin_BankedCash_BatchUpdate.jsp\"    rpMode=\"5\"  "+" class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">"));
        
        
         writeHiddenTokens( textStringBuilder,  actionURL, ctx);
         
          appendString( textStringBuilder, ("<hr/><input type=\"hidden\" id=\"BLODGEMENTIDS\" name=\"BLODGEMENTIDS\" style=\"display:none\" /><h3 class=\"view_totals\">"+translateLabel(ctx,"With Selected/Checked")+"</h3>"));
        
          // Option value 1 approves and -1 cancels, matching the Approved states shown in the
          // table.
          writeFormGroupField( textStringBuilder, ctx, "Approve/Cancel", ( "<select name=\"Type\" class=\"form-control\"><option value=\"1\">"+translateLabel(ctx, "Approve") +"</option>"+ "<option value=\"-1\">"+translateLabel(ctx, "Cancel")+"</option>"+   "</select>"));
         
             // The comment is capped at 150 characters by the textarea's maxlength.
             renderTextArea( textStringBuilder, ctx, "Comment", "",  translateLabel(ctx, "Write your Comment"),  null,  true, new String[]{"rows", "3",         "maxlength", "150"});
    
          appendString( textStringBuilder, (  "<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Batch Update\" /></label>  \n"+"<hr/></form>"));
    }
    break;  
            }
    case 4:
    case 5:
        
    break;
        
    default:
        
        // Auto-submit is passed as "1" only when the request already carries an autosubmit
        // parameter.
        writeSearchBox( textStringBuilder, ctx, actionURL, "autosubmit",   isNotBlank( getParamString(  request, "autosubmit")) ? "1"  : ""    );
       
        renderBlankDateRange(textStringBuilder, ctx);

             // The radio values DateDeposited, DateTime and -1 are the ones the listing branch
             // recognizes in DateObject. DateDeposited is checked by default, matching the
             // fallback there.
             writeFormGroupField( textStringBuilder, ctx, translateLabel(ctx,"Date")+" "+translateLabel(ctx,"parameter")+" "+translateLabel(ctx,"to")+" "+translateLabel(ctx,"use") ,  
                            new StringBuilder().append("<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateDeposited\"  checked    />")
                            .append(translateLabel(ctx, "Value"))
                            .append( " ").append( translateLabel(ctx, "Date"))
                            .append( "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  />")
                            .append(translateLabel(ctx, "Date")).append(" ")
                            .append(translateLabel(ctx, "Written") ).append(" \n")
                            
                            .append("&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> ")
                            .append(translateLabel(ctx, "None")).append("/").append(translateLabel(ctx, "Ignore")).append( " ").append( translateLabel(ctx, "Date"))
                            .append( " \n").toString());
             
     
     renderLocationSelect(textStringBuilder, ctx);
     // Every field is prefilled with the sanitized value from the current request, so the search
     // can be refined without retyping.
     renderTextInput( textStringBuilder, ctx,  "ID",
                      isNotNullString(getParamString(request, "ID")) ?  getSanitizedParam(request, "ID") : "", 
                      "ID");
     
     // The approval status filter appears only when lodgements need approval. Its blank "Any"
     // option adds no Approved filter in the listing branch.
     if(ctx.getSettingInt("BankLodgementAutoApproved")==0) 
        writeFormGroupField( textStringBuilder, ctx, translateLabel(ctx, "Approval Status"), ( "<select class=\"form-control\" name=\"Status\"> \t        "+
        "<option value=\"\">"+translateLabel(ctx, "Any")+"</option>"+
        "<option value=\"1\" "+
       ((isNotNullString(getParamString(request, "Status")) && ((getAbsIntParam(request, "Status")==1)))? " selected":"")    +" >"+translateLabel(ctx, "Approved")+"</option>"+
         "<option value=\"0\" "+  
        ((isNotNullString(getParamString(request, "Status")) && ((getAbsIntParam(request, "Status")==0)))? " selected":"")    +" >"+
         translateLabel(ctx, "Pending")+"</option>"+
         "<option value=\"-1\"   "+  
      ((isNotNullString(getParamString(request, "Status")) && ((getAbsIntParam(request, "Status")==-1)))? " selected":"")      +"  >"+
         translateLabel(ctx, "Canceled")+"</option>"+
     "     </select>"));
     renderTextInput( textStringBuilder, ctx,  "Depositor",
         isNotNullString(getParamString(request, "Depositor")) ?  getSanitizedParam(request, "Depositor") : "", 
           translateLabel(ctx, "Depositor") );
     renderTextInput( textStringBuilder, ctx,  "Notes",
         isNotNullString(getParamString(request, "Notes")) ?  getSanitizedParam(request, "Notes") : "", 
           translateLabel(ctx, "Notes") );
           renderOptionalCurrencySelect( textStringBuilder, ctx, isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "");
           
           renderTextInput( textStringBuilder, ctx,  "Amount",
         isNotNullString(getParamString(request, "Amount")) ?  getSanitizedParam(request, "Amount") : "", 
           translateLabel(ctx, "Amount") );
     renderPopupPicker( textStringBuilder, ctx, "bankaccountpicker", "BankAccID",
                  isNotNullString(getParamString(request, "BankAccID"))?  getSanitizedParam(request, "BankAccID"):"",
                   translateLabel(ctx, "Bank Account") + "-ID");
     
     renderTextInput( textStringBuilder, ctx,  "BankBranch",
         isNotNullString(getParamString(request, "BankBranch")) ?  getSanitizedParam(request, "BankBranch") : "", 
           translateLabel(ctx, "BankBranch") );
     
     renderTextInput( textStringBuilder, ctx,  "RefNo",
         isNotNullString(getParamString(request, "RefNo")) ?  getSanitizedParam(request, "RefNo") : "", 
           translateLabel(ctx, "Ref No") );
     // RegBy chosen here is overridden by the user's own ID when access 244 is missing.
     renderPopupPicker( textStringBuilder, ctx, "userpicker", "RegBy",
                  isNotNullString(getParamString(request, "RegBy"))?  getSanitizedParam(request, "RegBy"):"",
                   translateLabel(ctx, "Registered By") );

     // Adds the form that requests the listing data.
     writeFetchDataForm(textStringBuilder, ctx, actionURL);

            
    break;    
    }
    
  // Sends the built body in every branch, using rpMode to decide how to wrap it.
  renderResponse(request, response, db, ctx,  translateLabel(ctx,"View")+" "+translateLabel(ctx,"Bank Lodgments"),  textStringBuilder,  rpMode);

    }
    


    
    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankedCashView";
    }

}
