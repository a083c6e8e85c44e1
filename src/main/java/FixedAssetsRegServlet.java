/*
 * Registers one fixed asset. The default mode renders a two-tab entry form with a browser-side
 * depreciation schedule, and modes 4 and 5 save the posted form. Saving reads and normalizes the
 * fields, then inserts the asset inside a transaction. It builds a catalog number when none was
 * typed and posts an acquisition journal. For a depreciating asset it also writes a journal and a
 * fixedassets_depre row for each schedule line that has a date and a nonzero amount. Each mode
 * ends in renderResponse. The DepreDate[] and DepAmount[] inputs produced by the page script are
 * the arrays the save path reads back.
 */
import java.sql.SQLException;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Same multipart limits as the import servlet: 10 MB per file, 50 MB per request, and a 2 MB
 * in-memory threshold. Multipart handling is needed here because the entry form can carry a photo.
 */
@MultipartConfig(maxFileSize = 1024 * 1024 * 10, maxRequestSize = 1024 * 1024 * 50, fileSizeThreshold = 1024 * 1024 * 2)
@WebServlet(urlPatterns = {"/" + "Fin_FixedAssetsReg", "/" + "Fin_FixedAssetsReg.jsp"}, name = "Fin_FixedAssetsReg")
public class FixedAssetsRegServlet extends PlaceholderServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dbObject, 
            UserContext userInfo) {
        renderPage(request, response, userInfo, dbObject);
        hasModuleAccess(request, userInfo, dbObject, "520", true);

        // The script name prefixes every element id and the pU.ps.<name> script namespace, so the
        // generated JavaScript can find this page's own inputs.
        String servletName = getScriptName(request);
        StringBuilder b = new StringBuilder();                   
        // rpMode picks the branch. Modes 1 to 3 append nothing, 4 and 5 save, and any other value
        // shows the entry form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {

            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:  {//save here
                try {
                    //first check that this process is not being resubmitted
                    checkResubmission(request, dbObject, userInfo);
                    
                    // Runs before any field is read or anything is written. If it throws, the
                    // generic catch below turns the message into the user's error.
                    enforceEntryLimit(dbObject, userInfo, "`fixedassets`", 
                                        translateLabel(userInfo, "Fixed") + " " + translateLabel(userInfo, "Asset"));
                    String LocationID=null,DeptID,CatalogNo,Vendor,AssetClass,MakeModel,ManufacturerSN,Remarks,photo;
                    String  DatePurchased;
                    double Amount,SalvageValue;
        
                    int Frequency,apprDepr,UsefullLIfeSpanYears,Method;
                    
                    // Only users holding access id 35 may choose a location from the form.
                    // Everyone else is tied to their own location.
                    if(userInfo.hasAccessId(35)) {
                        LocationID=getHtmlEscapedParam(request, "LocationID");
                    }else LocationID=userInfo.getLocationId()+"" ; 
                    // A blank choice from a permitted user also falls back to the user's own
                    // location, so LocationID is never blank in the insert.
                    if(isBlank(LocationID)) LocationID=userInfo.getLocationId()+"";
                    
                    DeptID=getHtmlEscapedParam(request, "DeptID"); 
                    // A blank department falls back to the user's department. This matters later
                    // because the catalog number looks up the department's name by this id.
                    if(isBlank(DeptID)) DeptID=userInfo.getDeptId()+""; 
                    
                    CatalogNo=getHtmlEscapedParam(request, "CatalogNo");                    
                    
                    Amount=getAbsDoubleValue(request, "Amount");
                    SalvageValue=getAbsDoubleValue(request, "SalvageValue");
                    AssetClass=getHtmlEscapedParam(request, "AssetClass");
                                        
                    MakeModel=getHtmlEscapedParam(request, "MakeModel");
                    ManufacturerSN=getHtmlEscapedParam(request, "ManufacturerSN");
                    
                    UsefullLIfeSpanYears=getAbsIntValue(request, "UsefullLIfeSpanYears");

                    Frequency=getAbsIntValue(request, "Frequency");
                    
                    Vendor=getHtmlEscapedParam(request, "Vendor");

                    Remarks=getHtmlEscapedParam(request, "Remarks");

                    // The returned name is only stored when it is non-blank (see the optional
                    // Photo clause below).
                    photo= uploadPhoto(request, userInfo, false);

                    DatePurchased=getZonedDateParam(request, userInfo,"DatePurchased"); 
                    // A missing purchase date aborts before dbObject.begin(), so nothing has been
                    // written when the message reaches the user.
                    if(isBlank(DatePurchased)) throw new Exception("Date Purchased not provided");
                    
                    apprDepr=getAbsIntValue(request, "ApprDepr");
                    
                    Method=getAbsIntValue(request, "Method");
                    
                    // An asset that does not depreciate always stores Method -1, the same value as
                    // the form's "Manual Entry" option.
                    if(apprDepr==0) Method=-1;
                    
                   
                    
                    if(isBlankObject(Amount))  throw new Exception("Cost not provided");
                    
                    // A life span of 0 is stored as 1 year.
                    if(UsefullLIfeSpanYears==0) UsefullLIfeSpanYears=1;
                    
                    // When no salvage value is given, it defaults to the full Amount.
                    if(isBlankObject(SalvageValue)) SalvageValue=Amount;
                   
                   // Starts the transaction that is committed further down. The asset insert, the
                   // catalog update, every journal and every depreciation row are committed
                   // together.
                   dbObject.begin();
                    // Uses MySQL's INSERT ... SET form. ID=NULL lets the auto-increment assign the
                    // key, Status is fixed at 1, and DateTime is taken from the server clock in
                    // UTC. Text values pass through escapeSql, while numbers are concatenated
                    // directly.
                    String query="INSERT INTO `fixedassets`  set";
                    query+=" `ID`=NULL,";
                    
                    query+=" `LocationID`='"+escapeSql(LocationID)+"',"; 
                    query+=" `DeptID`= '"+escapeSql(DeptID)+"',";
                    query+="`CatalogNo`= '"+escapeSql(CatalogNo)+"',"; 
                    query+=" `Vendor`='"+escapeSql(Vendor)+"',";
                    query+="`Amount`= '"+Amount+"',"; 
                    query+=" `SalvageValue`='"+SalvageValue+"',";
                    query+=" `AssetClass`='"+escapeSql(AssetClass)+"',"; 
                    query+=" `MakeModel`='"+escapeSql(MakeModel)+"',"; 
                    query+=" `ManufacturerSN`='"+escapeSql(ManufacturerSN)+"',"; 
                    query+="`UsefullLIfeSpanYears`= '"+UsefullLIfeSpanYears+"',"; 
                    query+="`Frequency`= '"+Frequency+"',";
                    query+="`Status`=1 , "; 
                    query+="`ApprDepr`='"+apprDepr+"' , "; 
                    query+="`Remarks`='"+escapeSql(Remarks)+"', "; 
                    query+="`Method`='"+Method+"' , "; 
                    query+="`DateTime`=UTC_TIMESTAMP(),";
                    query+="`UserID`='"+userInfo.getUserId()+"',";
                    query+="`DatePurchased`='"+escapeSql(DatePurchased)+"'";
                    // The Photo column is set only when an upload produced a file name. Otherwise
                    // the column keeps its default.
                    if(isNotBlank(photo)) query+=" ,`Photo`='"+escapeSql(photo)+"' ";
                    
                    dbObject.executeUpdate(query);
                    
                    // This id is reused for the generated catalog number, both kinds of journal,
                    // the depreciation rows, the log entry and the notice.
                    int id=dbObject.getLastInsertId();
                    
                    //generate CatalogNo here
                    if(CatalogNo.isEmpty()){
                        // The generated catalog number is company/location/department/class/id,
                        // with each name cut to at most five characters. For example, company
                        // "Riverbank", location 3, department "Finance", class "Computers" and id
                        // 42 give "River/3/Finan/Compu/42". An empty class leaves an empty
                        // segment, as in "River/3/Finan//42".
                        String tmplongcode="select `Name` from `depts` where `ID`='"+escapeSql(DeptID)+"'";
                        QueryResult tmpresult=dbObject.executeQuery(tmplongcode);
                        tmpresult.next();
                        String Deptcode=tmpresult.getString("Name");
                        if(Deptcode.length()>5) Deptcode=Deptcode.substring(0, 5);
                        tmpresult.close();
                        String catclass="";
                        if(!AssetClass.isEmpty()){
                            // A class of five or more characters is cut to its first five. A
                            // shorter class is used whole.
                            if(AssetClass.length()>=5) catclass=AssetClass.substring(0, 5);
                            else{
                                catclass=AssetClass;
                            }
                        }
                        String companyCode=userInfo.getCompanyName();
                        // Same five-character cut as the department name.
                        if(companyCode.length()>5) companyCode=companyCode.substring(0, 5);
                        String newcatalog=companyCode+"/"+LocationID+"/"+Deptcode+"/"+catclass+"/"+id;
                        dbObject.executeUpdate("update `fixedassets`  set `CatalogNo`='"+escapeSql(newcatalog)+"' where `ID`="+id);
                    }
                    
                    //make some journal for this transaction
                    AccountBasePage.createJournal(dbObject, userInfo, id, 25, Amount, DatePurchased,translate2(userInfo, "Fixed")+" "+translate2(userInfo, "Asset")+" "+translate2(userInfo, "with")+" ID:"+id);
                    
                    //depreciation
                    if(apprDepr==1){
                        // The two arrays come from the schedule table that createdates draws, one
                        // date input and one amount input per row, and they are paired by index.
                        String[] DepreDate=getParamValues(request, "DepreDate[]");
                        String[] DepAmount=getParamValues(request, "DepAmount[]");
                        if(DepreDate!=null){
                            if(DepreDate.length>0){
                               
                               for(int i=0;i<DepreDate.length;i++){
                                    String DepretDate=DepreDate[i];
                                    double DepreAmount=parseDoubleSafe(DepAmount[i]);                                  
                                    // Rows with a blank date or a zero amount are skipped. Each
                                    // remaining row gets its own journal, and that journal's id is
                                    // stored in the fixedassets_depre row to link the two.
                                    if(isNotBlank(DepretDate)){
                                        //make some journals for each amount
                                        if(DepreAmount!=0){
                                        int tjournid=AccountBasePage.createJournal(dbObject, userInfo, id, 26, DepreAmount, DepretDate,translate2(userInfo, "Depreciation")+" of "+translate2(userInfo, "Asset")+" "+translate2(userInfo, "with")+" ID:"+id);
                                        dbObject.executeUpdate("insert into `fixedassets_depre` set `AssetID`="+id+",`DepreciationDate`='"+escapeSql(DepretDate)+"'"+",`Amount`='"+DepreAmount+"'"+",`JournalID`='"+tjournid+"'");
                                        }
                                    }

                                }
                            
                            }  
                        }
                    }
                    
                        // Temporary upload files are removed before the commit.
                        deleteTempFiles(userInfo) ; //delete any files uploaded

                        
                    // A false result from commit is turned into an error through throwError,
                    // carrying the database's last error text.
                    if(!dbObject.commit()) throwError(dbObject.getLastError());
                        
                    // The log entry and the success notice are reached only after the commit
                    // succeeds.
                    logActivity(request, userInfo, dbObject, translate2(userInfo, "Registered")+" "+translate2(userInfo, "Fixed")+" "+translate2(userInfo, "Asset")+" "+translate2(userInfo, "with")+" ID:"+id );
                    userInfo.setNotice("Fixed Asset with ID: "+id + "  registered");

                    
                    deleteTempFiles(userInfo);
                    
                    
                } catch (SQLException ex) {
                    
                    // SQL failures are logged with the last query run. Any other exception's
                    // message becomes the user's error. In both cases control continues to
                    // appendReply.
                    logSqlError(dbObject.getLastQuery(), ex, userInfo, getServletName());
                }  catch (Exception ex) {
                    userInfo.setError(ex.getMessage());
                }


                //remember to append alert if the operation failed

                appendReply(b, userInfo, null);
                break;
            }
            default: //display the main page for this servlet
                // The form posts back with rpMode 4 as multipart, so the photo reaches
                // uploadPhoto. Its reset hook calls the resetform function defined in the script
                // below.
                writeDataEntryForm(b, userInfo, servletName, new String[]{"rpMode","4", "enctype", "multipart/form-data", "onpostformreset", "pU.ps." + servletName + ".resetform"});
               
               // Opens a two-tab layout. tab1 holds the descriptive fields and tab2 holds cost and
               // depreciation. The ids are prefixed with servletName.
               appendString(b,  "<div id=\"" + servletName + "tabul" + "\" class=\"nav-tabs-custom\">"+
                            "<ul  class=\"nav nav-tabs\">"+
                                "<li class=\"active\"><a href=\"#"+servletName+"tab1"+"\"  data-toggle=\"tab\" aria-expanded=\"true\" " +
                                        "class=\"noaclickevent\"><span>"+translateLabel(userInfo,"Main Info")+"</span></a></li>"+
                                "<li><a href=\"#"+servletName+"tab2"+"\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+translateLabel(userInfo,"Cost and Depreciation")+"</span></a></li> "+
                                       
                            "</ul> "+
                       "<div class=\"tab-content\">");
               appendString(b, "     <div id=\"" + servletName + "tab1" + "\" class=\"tab-pane active\">" );
                      
                renderLocationSelect(b, userInfo);
                
                renderDeptSelect(b, userInfo);    
                
                // The catalog number is optional. Leaving it empty makes the save path generate
                // one.
                renderTextInput(b, userInfo,"CatalogNo","",translateLabel(userInfo,"Catalog No")+" (eg COY/LOCA/COMP/123)");
                renderRequiredTextInput(b, userInfo,"AssetClass","",translateLabel(userInfo,"Classification(eg Computers,Buildings)"));
                
                renderRequiredTextInput(b, userInfo,"MakeModel","",translateLabel(userInfo,"Make Model")+"(e.g LG Plasma TV L23456)");
                renderTextInput(b, userInfo,"ManufacturerSN","",translateLabel(userInfo,"Manufacturer's Serial Number/Barcode"),servletName+"ManufacturerSN");
                // Enter (keyCode 13) is swallowed in the serial-number field, so pressing Enter
                // there, as a barcode reader may, does not submit the form.
                appendString(b, "<script> $('#"+servletName+"ManufacturerSN"+"').bind('keypress keydown keyup', function(e){" +
                                                " if(e.keyCode == 13) { e.preventDefault(); } });</script>");
                renderTextInput(b, userInfo,"Vendor","",translateLabel(userInfo,"Vendor/Supplier"));
               
                
                renderTextArea(b, userInfo,"Remarks","",translateLabel(userInfo,"Remarks"),null,false,new String[]{"rows","2","maxlength","150"});
                
                
                renderImageUpload(b, userInfo, "Photo", "", translateLabel(userInfo,"Picture")+" (.jpg, .gif, .png)", null, new String[]{});
                
                appendString(b, "       </div><div id=\"" + servletName + "tab2" + "\" class=\"tab-pane\">" );
                // createdates takes the schedule's start date from the form's datepicker='1'
                // input, which is expected to be this purchase date.
                renderDateDropdown(b, userInfo, "DatePurchased", "", "","Date Purchased", true);
                
                // Changing the cost redraws the depreciation schedule through createdates.
                writeDatalistFormGroup(b, userInfo,"Amount","",userInfo.getCurrencyHtmlEntity(), translateLabel(userInfo,"Acquisition Cost(Amount)"),true, servletName, new String[]{"id",servletName+"Amount","onchange",
                    "pU.ps." + servletName + ".createdates()"});
                // Choosing any value other than 0 shows the depreciation section, and choosing 0
                // hides it.
                writeFormGroupField(b, userInfo,translateLabel(userInfo,"Value Depreciates"),"     <select class=\"form-control\" name=\"ApprDepr\" onchange=\"if(this.value==0)$('#"+servletName+"depreciationinfo').hide();else $('#"+servletName+"depreciationinfo').show();\">" +
                            "<option value=\"0\">"+translateLabel(userInfo,"NO")+"</option>"+
                            "<option value=\"1\">"+translateLabel(userInfo,"YES")+"</option>"+
                            
                            "     </select>"); 
                // Hidden at first to match the default "NO". Inside this section each Depreciation
                // input calls amountchange. amountchange sets its row's Value Left to the previous
                // row's Value Left, or the Amount for the first row, minus the edited amount. It
                // then repeats on the next row, so every later balance follows an edit.
                appendString(b,   "<div id=\"" + servletName + "depreciationinfo" + "\" style=\"display:none;\">" );
                //SalvageValue
                writeDatalistFormGroup(b, userInfo,"SalvageValue","0",userInfo.getCurrencyHtmlEntity(), translateLabel(userInfo,"Salvage Value"),true, servletName, new String[]{"id",servletName+"SalvageValue","onchange",
                    "pU.ps." + servletName + ".createdates()"});
                //UsefullLIfeSpanYears
                renderLabeledInput(b, userInfo,false,translateLabel(userInfo,"Usefull Life Span in years"),2,new String[]{"name","UsefullLIfeSpanYears","type","number","id",servletName+"UsefullLIfeSpanYears","onchange",
                    "pU.ps." + servletName + ".createdates()"}); 
                
                //Frequency
                writeFormGroupField(b, userInfo,translateLabel(userInfo,"Depreciation Frequency"),
                            "     <select class=\"form-control\" name=\"Frequency\" id=\""+servletName+"Frequency"+"\" onchange=\"pU.ps."+servletName+".createdates()\">" +
                            "<option value=\"1\">"+translateLabel(userInfo,"Yearly")+"</option>"+
                            "<option value=\"12\" >"+translateLabel(userInfo,"Monthly")+"</option>"+
                            "     </select>"
                );
                //Method
                writeFormGroupField(b, userInfo,translateLabel(userInfo,"Depreciation Method"),
                            "     <select class=\"form-control\" name=\"Method\" id=\""+servletName+"Method"+"\" onchange=\"pU.ps."+servletName+".createdates()\" >" +
                            "<option value=\"-2\" >"+translateLabel(userInfo,"Select")+"</option>"+
                            "<option value=\"-1\" >"+translateLabel(userInfo,"Manual Entry")+"</option>"+
                            "<option value=\"0\" >SLN(Straight Line Depreciation)</option>"+
                            "<option value=\"2\">DDB (Double Declining Balance)</option>"+
                            "<option value=\"3\">SYD (Sum-of-years Digits Depreciation)</option>"+
                            
                            "     </select>"
                );
                
                //information on how to make changes to the depreciation schedule
                appendString(b, "<div class=\"callout callout-info\" >"

                                        +"<p>"+translateLabel(userInfo,"Below is the Depreciation Chart")+"<br/> You can make changes to the date or depreciation amount to match as needed</p>"
                                    + "</div>");
                
                
                        // createdates stops early when Method is -2, the cost is 0 or the life is
                        // 0. The number of periods is years times frequency. Each row's date is
                        // the start date plus period+1 months when monthly, or plus period+1 years
                        // otherwise. Each amount is rounded with todecimal and becomes 0 once the
                        // remaining value reaches 0. For example, straight line with cost 1000,
                        // salvage 100 and 3 yearly periods gives 300 each, leaving 700, 400 and
                        // 100. Sum-of-years digits on the same inputs gives 450, 300 and 150.
                        appendString(b, "<table id=\"" + servletName + "table1" + "\" class=\"table table-condensed table-striped table-hover\" >"+
                                        "<thead>"+
                                        "<tr>"+
                                          "<th>"+translateLabel(userInfo,"SN")+"</th>"+
                                          "<th>"+translateLabel(userInfo,"Date")+"</th>"+
                                          "<th>"+translateLabel(userInfo,"Depreciation")+"</th>"+
                                          "<th>"+translateLabel(userInfo,"Value Left")+"</th>"+
                                        "</tr>"+
                                        "</thead>"+
                                       "<tbody>" +
                                        "</tbody>" +
                                        "</table>"+
                                        
                
                                            "<script type=\"text/javascript\">"        
                                            +"  pU.ps." + servletName + ".createdates=function(){" 
                                            +  "var tabl=$('#" + servletName + "table1" + " >tbody');" +
                                                           "tabl.empty();"+
                                               " var method=$$$('"+servletName+"Method')*1;"+
                                               "if(method==-2) return;"+
                                               " var $cost=filter($$$('"+servletName+"Amount'))*1;"+
                                               " var $salvage=filter($$$('"+servletName+"SalvageValue'))*1;"+
                                               " if($cost==0) return;"+
                                               "var year=$$$('"+ servletName+ "UsefullLIfeSpanYears"+"')*1;"+
                                               " if(year==0) return;"+
                                               "var months=$$$('"+servletName+"Frequency"+"')*1;"+
                                               "var $life=year*months;" +
                                                "var StartDate=$('#" + servletName+"regeditform').find(\"input[datepicker='1']\").val();"+
                                                " var $remain=$cost;"+
                                                " var $per=0;" +
                                                "for($per=0;$per<$life;$per++)"+
                                                    "{"+
                                                    "var depre=0;"+
                                                    "var ddate=StartDate;"+
                                                    "if(months==12) ddate=pU.moment(StartDate).add($per+1,'month').format('YYYY-MM-DD');"+
                                                    " else ddate=pU.moment(StartDate).add($per+1,'year').format('YYYY-MM-DD');"+
                                                    "switch(method){" +
                                                            "case 0:"+
                                                            "       depre = ($cost - $salvage) / $life;"+
                                                            " break;"+
                                                            "case 1:"+
                                                            "       depre = pU.ps." + servletName + ".DDB($cost, $salvage, $life, $per+1,1);"  +
                                                            " break;"+
                                                            "case 2:"+
                                                            "       depre = pU.ps." + servletName + ".DDB($cost, $salvage, $life, $per+1,2);"+
                                                            " break;"+
                                                            "case 3:"+
                                                            "      depre = ( ($cost - $salvage) * ($life - ($per+1) + 1) * 2 ) / ($life * (1 + $life));"+
                                                            " break;"+
                                                            "case -1:" +
                                                            "default:"+
                                                            "break;"+
                                                       "}" +
                                                     "depre=todecimal(depre,0);"+
                                                      "if($remain==0) depre=0;" +
                                                      "$remain=$remain-depre;"+

                                                    "tabl.append(\"<tr><td>\"+($per+1)+\"</td><td><input type='date' name='DepreDate[]' value='\"+ddate+\"' /></td><td><input type='number' name='DepAmount[]' value='\"+depre+\"' onchange='pU.ps."+servletName+".amountchange(this)' /></td><td>\"+$remain+\"</td></tr>\");"+
                                                    "}"+
                                         "};\n"+
                                         "  pU.ps." + servletName + ".amountchange=function(ele){"+
                                         "         var val=filter($(ele).val());"+
                                                       "         var pare=$(ele).parent().parent();"+
                                                       "         var left=0;"+
                                                       "          if(pare.prev().length > 0) left=pare.prev().children().last().text()*1;"+
                                                        "          else left=filter($$$('"+servletName+"Amount'))*1;                                    "+
                                                        "          pare.children().last().text(left-val);"+
                                        
                                                     "         if(pare.next().length > 0) pU.ps." + servletName + ".amountchange(pare.next().children().eq(2).children().eq(0)[0]);"+
                                          "};\n"+
                                           "  pU.ps." + servletName + ".DDB=function($cost, $salvage, $life, $period,$factor){"+
                                                        "      var $x = 0;"+
                                                        "      var $n = 0;"+
                                                        "      var $xs = 0;"+
                                                        "      var $percent = $factor * ( ($cost / $life)/$cost);"+
                                                       "          while ($period > $n) {"+
                                                       "              $x = $percent * $cost;"+
                                                       "              if (($cost - $x) < $salvage) $x = $cost- $salvage;"+
                                                       "              if ($x < 0) $x = 0;"+
                                                       "              $cost -= $x;"+
                                                       "              $xs+=$x;"+
                                                       "              $n++;"+
                                                       "          }"+
                                                       "      return $x;"+
                                          "};"+
                                 " pU.ps." + servletName + ".resetform="+"function()\n"+
                                        "{\n"
                                   +
                                    "var tabl=$('#" + servletName + "table1" + " >tbody');"
                                    +  "tabl.empty();"+
                                    "$('#" + servletName + "depreciationinfo').hide();"    
                                    
                                +"};"
                                        + "</script> \n"
                                        + "</div>");
                
                // Closes tab2, the tab-content container and the outer tab container, in that
                // order.
                appendString(b,   "</div>"+ "</div>"+"</div>");
              
                writeDefaultFormControls(b, userInfo, servletName);
                break;
        } //end switch 

        
               
        // Every branch reaches this call with whatever it appended to b. For modes 1 to 3, b is
        // empty.
        renderResponse(request, response, dbObject, userInfo, translateLabel(userInfo, "Register Fixed Asset"), b, 
                rpMode);
        

    }

    // escapes backslashes and single quotes for use inside a quoted SQL literal
    protected String escapeSql(String value) {
        // Null passes through unchanged. Backslashes are doubled before quotes are escaped, so the
        // backslash added for a quote is not doubled again. For example, 12' pipe becomes 12\'
        // pipe.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserCreate";
    }
}
