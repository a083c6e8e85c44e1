/*
 * Serves a bulk editor for stock selling prices and picks its action from the rpMode request
 * parameter. Any other mode builds a form with a warehouse picker and two tabs. The first tab
 * changes every stock item in a warehouse by a percentage or a fixed amount, optionally narrowed
 * by category and class. The second tab shows a per-item price table, fetched from this servlet in
 * mode 1 and optionally filled in the browser from a CSV file. The form posts in mode 4, which
 * writes the `stocks` table and logs the change, and every branch appends to one StringBuilder
 * that renderResponse sends at the end.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers on both paths, and the warehouse picker's callback built in the default
 * branch fetches the .jsp path with rpMode=1.
 */
@WebServlet(name = "StockPriceEditBulk", urlPatterns = { "/StockPriceEditBulk", "/StockPriceEditBulk.jsp" })
public class StockPriceEditBulkServlet extends BankedCashServlet {

    // Runs the module access checks first, then fills pagedata according to rpMode and always
    // finishes with renderResponse, so every mode returns through the same page wrapper.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {     
        renderPage(request, response, userContext, database);
        // Requires access to module 113 and, on the next line, access to at least one of modules
        // 102 or 103.
        hasModuleAccess(request, userContext, database, "113", true);
        hasAnyModuleAccess(request, userContext, database, ("102,103"), true);
        // Every element id and every pU.ps script function written below is prefixed with this
        // name, so mode 1 must receive the same value back as scriptname to produce matching ids.
        String pagename = getScriptName(request);
        String primaryquery = "";
        QueryResult rs=null;  
        int records = 0;
        StringBuilder pagedata = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");       
        switch(rpMode)
        {
            case 1:
            case 2:
            case 3:                       
                // Keeps only word characters and $, because the value is placed into an HTML
                // attribute name and a jQuery selector; for example "stock-page" becomes
                // "stockpage".
                String postresultid = getParam(request, "scriptname").replaceAll("[^\\w$]", "");   
                int locationid = getAbsIntValue(request,"WareHouseID");               
                // The location list built for access id 102 is added to the query only when it is
                // non-blank.
                String locationidsavailable = buildLocationFilter(request, userContext, database, "102");                                 
                Map QueryParams = new HashMap();
                if (isNotBlank(locationidsavailable))
                    QueryParams.put("LocationID", locationidsavailable);
                // All filter values are passed as strings; SqlQueries.buildStockQuery decides what
                // each key means.
                QueryParams.put("WareHouseID", locationid+"");
                QueryParams.put("WareHouseEnabled", "1");  
                QueryParams.put("Status",  "1");                 
                QueryParams.put("UnitsInStock", "0");
                QueryParams.put("orderby",  "1"); 
                // The builder returns the query without its SELECT keyword, so it is prefixed
                // here, as it is in mode 4.
                rs = database.executeQuery("SELECT " + SqlQueries.buildStockQuery(QueryParams));
                // The five header cells line up with the five cells written for each row in the
                // loop below.
                appendString(pagedata, "<div class=\"callout callout-info\"><p>" + translateLabel(userContext, "Only enter new price for the stock items you want to change")+"</p>" +
                               "</div>" +
                               "<div  class=\"scrolldiv table-responsive\">" +
                               "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >" +
                               "<thead>" +
                               "<tr>" +
                               "<th>" + translateLabel(userContext, "Stock") + " ID</th>" +
                               "<th>" + translateLabel(userContext, userContext.getProductLabel()) + "</th>" +
                               "<th>" + translateLabel(userContext, "Qty") + "</th>" +
                               "<th>" + translateLabel(userContext, "Selling Price") + "</th>" +
                               "<th>" + translateLabel(userContext, "New Price") + "</th>" +
                               "</tr>" +
                               "</thead>" +
                               "<tbody>");               
                // Each row posts a hidden SUID[] and a NewPrice[] input in the same order, so
                // index k in mode 4 pairs a stock id with its price. The attribute named
                // "stockid"+postresultid with value "S"+ID lets the CSV loader find a row's input;
                // for example scriptname "sp" and ID 42 give stockidsp='S42'.
                while(rs.next())
                {                    
                    appendString(pagedata, "<tr><td>" + rs.getString("ID") + "<input name='SUID[]' value='" + rs.getString("ID") + "' type='hidden'></td>" +
                                   "<td>" + rs.getString("Product") + "</td>" +
                                   "<td>" + formatAmountUnit(rs.getDouble("UnitsInStock"), rs.getString("Measure")) + "</td>" +
                                   "<td>" + formatDoubleWithPrefix(rs.getDouble("SellingPrice"), userContext.getCurrencyEntityById(rs.getInt("Currency"))) + "</td>" +
                                   "<td><input stockid"+postresultid+"='S" + rs.getString("ID") + "' name='NewPrice[]' class=\"inlineeditor inlineeditor2 priceentry\" ></td>" +
                                   "</tr>");
                }                
                appendString(pagedata, "</tbody></table></div>"); 
                rs.close();
                // The CSV upload block starts hidden in the form and is shown only once a stock
                // table has loaded.
                appendString(pagedata, "<script> $('#"+postresultid+"csvfileinputlabel').show();" + "</script>");
                break;                                
            // Modes 4 and 5 run the same code; the form itself posts rpMode 4.
            case 4:
            case 5:  //change by percentage/fixed amount when PercentAction and Percent are given, else per stock item
                try
                {
                    loadConfiguration(request, database, userContext);
                    locationid = getAbsIntValue(request,"WareHouseID");                      
                    // A missing warehouse is rejected, and the message reaches the user through
                    // the catch block below.
                    if(locationid == 0)
                        throw new Exception("No " + userContext.getWareHouseLabel() + " Specified");
                    // The bulk branch is taken only when both fields are non-blank; clicking the
                    // Specific Stock Items tab clears PercentAction, so a post from that tab goes
                    // to the per-item branch.
                    if((isNotBlank(getParam(request,"PercentAction")) && isNotBlank(getParam(request,"Percent"))))//person has selected the option to do by bulk percentage 
                    {
                        int percentaction = getAbsIntValue(request,"PercentAction");
                        int percentvalue = getAbsIntValue(request,"Percent");         

                        // Either value being zero aborts, for example PercentAction 1 with Percent
                        // 0.
                        if(percentaction == 0 || percentvalue == 0)
                            throw new Exception("Percentage value/Fixed Amount not specified");
                         // Reuses the map declared in the mode 1 branch, since both branches share
                         // the switch's scope. Users without access id 102 are limited to their
                         // own location.
                         QueryParams = new HashMap();
                         QueryParams.put("WareHouseID", locationid+"");                       
                         if (!userContext.hasAccessId(102))
                            QueryParams.put("LocationID", ""+userContext.getLocationId());
                         primaryquery = "SELECT " + SqlQueries.buildWarehouseSelect(QueryParams); //check the location exists and u are allowed access
                         rs = database.executeQuery(primaryquery);
                         // The warehouse must exist and be visible to the user; a missing row or a
                         // blank ID both give the same error.
                         if(!rs.next())
                             throw new Exception(userContext.getWareHouseLabel()+" Specified was not found");
                         if(isBlank(rs.getString("ID")))
                         throw new Exception(userContext.getWareHouseLabel()+" Specified was not found");
                         // ok if category was used  to narrow down the search
                         String categoryid = "";
                         String classid = "";
                         // Category and class are read only when the UseProductsAttributes setting
                         // is 1; otherwise they stay empty and the whole warehouse is updated.
                         if (userContext.getSettingInt("UseProductsAttributes") == 1)
                         {
                            categoryid = getHtmlEscapedParam(request, "CategoryID");
                            classid = getHtmlEscapedParam(request, "ClassID");
                         }    
                         String ca = "";
                         String setclause = "";
                         // Worked example with a SellingPrice of 200 and Percent 10: action 1
                         // gives 200 + (10/100)*200 = 220, action 2 gives 180, action 3 gives 210
                         // and action 4 gives 190. The text in ca goes into both the activity log
                         // and the notice.
                         switch (percentaction)
                         {
                              case 1:
                              setclause = " `stocks`.`SellingPrice` = `stocks`.`SellingPrice` + ((" + percentvalue + "/100)*`stocks`.`SellingPrice`) ";
                              ca = "Increased by " + percentvalue + "%";
                              break;
                              case 2:
                              setclause = " `stocks`.`SellingPrice` = `stocks`.`SellingPrice` - ((" + percentvalue + "/100)*`stocks`.`SellingPrice`) ";
                              ca = "Decreased by " + percentvalue + "%";
                              break;
                              case 3:
                              setclause = " `stocks`.`SellingPrice` = `stocks`.`SellingPrice` + " + percentvalue + " ";
                              ca = "Increased by " + percentvalue + "";
                              break;
                              case 4:
                              setclause = " `stocks`.`SellingPrice` = `stocks`.`SellingPrice` - " + percentvalue + " ";
                              ca = "Decreased by " + percentvalue + "";
                              break;
                         }
                         // With no category and no class, every stock row whose WID is the
                         // warehouse is changed.
                         if (!isNotBlank(categoryid) && !isNotBlank(classid) )
                         {
                            primaryquery = "UPDATE `stocks` SET " + setclause + " WHERE `WID` =" + locationid + " ";                                                    
                            database.execute(primaryquery);
                         }
                         else 
                         {
                            // The multi-table UPDATE joins stocks to products, categories and
                            // class, so only stock rows whose product matches the chosen category
                            // and/or class are changed.
                            primaryquery ="UPDATE `stocks`,`products`,`categories`,`class` SET " + setclause + " WHERE `stocks`.`PID` = `products`.`ID` ";
                            primaryquery += " and  `products`.`CategoryID` = `categories`.`CategoryID`";                                        
                            primaryquery += " and `products`.`ClassID` = `class`.`ClassID`";
                            primaryquery += "and `WID` =" + locationid + " ";
                            // only digits and commas may go into the id lists
                            if (isNotBlank(categoryid))
                                primaryquery += " and `categories`.`CategoryID` in (0," + categoryid.replaceAll("[^0-9,]", "") +")";
                            if (isNotBlank(classid))
                                primaryquery += " and `class`.`ClassID` in (0," + classid.replaceAll("[^0-9,]", "") +")";                            
                            database.execute(primaryquery);
                         }                         
                         // The log entry and the user notice both name the warehouse id and the
                         // action text built in the switch.
                         logActivity(request, userContext, database, ca + translate2(userContext, "Selling") + " " + translate2(userContext, "Price") + " " + "of all stock in " + userContext.getWareHouseLabel() +  " " + locationid);                           
                         userContext.setNotice(translateLabel(userContext, "Selling") + " " + translateLabel(userContext, "Price") + " " + "of all stock in " + userContext.getWareHouseLabel() +  " " + locationid + " " + ca);
                       }
                       else//doing by stock to change
                       {                           
                           // records2 counts the rows that were actually updated, while records is
                           // reused to hold the current stock id.
                           int records2 = 0;
                           String[] suid = getParamValues(request, "SUID[]");                           
                           String[] newprices = getParamValues(request, "NewPrice[]");
                           // A post with no SUID[] values fails with "No stock record provided".
                           if(suid != null && suid.length > 0)
                           {
                               // All per-item updates run in one transaction, which is committed
                               // only after at least one row has changed.
                               database.begin();
                               for(int k = 0; k < suid.length; k++)
                               {                                     
                                   records = parseIntSafe(suid[k]);
                                   // Blank prices are skipped. The form's Validate function also
                                   // removes rows with an empty price before posting, so normally
                                   // only filled rows arrive here.
                                   if(!isBlank(newprices[k]))
                                   {                                         
                                       double pricepersponse = parseDoubleSafe(newprices[k]);
                                       // A stock id of 0 or a price that is not above zero is
                                       // skipped; for example a price of 0 or -5 leaves that row
                                       // unchanged.
                                       if(records != 0 && pricepersponse > 0) 
                                       {   
                                            // Looks the stock item up with the same location limit
                                            // as the bulk branch; a blank ID skips the item
                                            // without counting it, so items outside the user's
                                            // location are left alone.
                                            Map QueryParams4 = new HashMap();
                                            QueryParams4.put("StockID", records+"");                      
                                            if (!userContext.hasAccessId(102))
                                                QueryParams4.put("LocationID", ""+userContext.getLocationId());
                                            primaryquery = "SELECT " + SqlQueries.buildStockQuery(QueryParams4); 
                                            rs = database.executeQuery(primaryquery);
                                            rs.next(); 
                                            if(isBlank(rs.getString("ID")))
                                                continue;                                              
                                            // The price is written as the double's string form;
                                            // for example 12.5 gives SellingPrice = 12.5.
                                            primaryquery = "UPDATE `stocks` SET `SellingPrice` = "+pricepersponse+" ";
                                            primaryquery += " WHERE `ID` =" + records + " ";   
                                            database.execute(primaryquery);
                                            records2++;
                                            logActivity(request, userContext, database, translate2(userContext, "Changed") + " " + translate2(userContext, "Selling") + " " + translate2(userContext, "Price") + " " + translate2(userContext, "of") + " " + translate2(userContext, "Stock") + " ID: " + records + " " + translate2(userContext, "to") + " :" + pricepersponse);                    
                                        }                                   
                                    }                              
                                }     
                                // When every entry was skipped the exception is thrown before
                                // commit, and the user sees this message.
                                if(records2 == 0)
                                {
                                  throw new Exception("No stock price was changed check your entries");
                                }   
                                // The submission is logged before the commit, and a failed commit
                                // raises the database's last error.
                                logSubmission(request, database, userContext);
                                if(!database.commit())
                                    throwError(database.getLastError());
                                userContext.setNotice("Bulk Stock Price Change Done "+"");
                           }  
                           else
                               throw new Exception("No stock record provided");                         
                       }                      
                    }
                    catch(SQLException e)
                    {
                        logSqlError(database.getLastError(), e, userContext, getServletName());
                    }
                    catch(Exception e)
                    {
                        userContext.setError(e.getMessage());
                        debugLog(userContext, (Object) primaryquery);
                    }
                    // Runs on success and on error, so the notice or the error set above is sent
                    // back in the same reply.
                    appendReply(pagedata, userContext, null);
                break;
            // Builds the form. It posts with rpMode 4 and names the reset and validate functions
            // that the script further down defines.
            default:
                   writeDataEntryForm(pagedata, userContext, pagename,new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + pagename + ".resetform", 
                             "validator", "pU.ps." + pagename + ".Validate"});
                   // When a warehouse is chosen, the callback shows a loading message and loads
                   // the mode 1 table for that warehouse into the stockrecords div, passing
                   // pagename as scriptname so the ids match.
                   renderPopupPicker(pagedata, userContext, "warehousepicker", "WareHouseID", "", translateLabel(userContext, userContext.getWareHouseLabel()), true, true,"", new String[] {"onchangecallback", "$('#" + pagename + "stockrecords').html('...Loading stock records in specified " + userContext.getWareHouseLabel() + "');pU.geturldata('StockPriceEditBulk.jsp?rpMode=1&scriptname=" + pagename + "&WareHouseID='+$$$('" + pagename + "WareHouseID'),'" + pagename + "stockrecords');", "id", pagename + "WareHouseID"});                   
                   appendString(pagedata, "<hr class=\"clear\" width=\"100%\" />");                
                   // Tab 1 holds the bulk controls and tab 2 the per-item table. Clicking the tab
                   // 2 label clears PercentAction, which makes mode 4 take the per-item branch.
                   appendString(pagedata, "<div id=\"" + pagename + "tabul\" class=\"nav-tabs-custom\">" +
                                  "<ul  class=\"nav nav-tabs\">" +
                                  "<li  class=\"active\"><a href=\"#" + pagename + "tab1\" data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + translateLabel(userContext, "All Stock Items") + "</span></a></li> " +
                                  "<li ><a href=\"#" + pagename + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span onclick=\"$$('" + pagename + "PercentAction').value=''\">" + translateLabel(userContext, "Specific Stock Items") + "</span></a></li> " +
                                  "</ul> " +
                                  "<div class=\"tab-content\">" +
                                  "");
                   appendString(pagedata, "     <div id=\"" + pagename + "tab1\" class=\"tab-pane active\">");
                   // The option values 1 to 4 match the cases of the percentaction switch in mode
                   // 4, and the blank first option leaves the bulk branch unused.
                   writeFormGroupField(pagedata, userContext, translateLabel(userContext, "Action"), "<select class=\"form-control\"  name=\"PercentAction\" id=\"" + pagename + "PercentAction\" >" +
                   "<option value=\"\" selected>" + translateLabel(userContext, "Select") + "</option>" +
                   "<option value=\"1\" >" + translateLabel(userContext, "Increase Selling Price By Percentage") + "</option>" +
                   "<option value=\"2\">" + translateLabel(userContext, "Decrease Selling Price By Percentage") + "</option>" +
                   "<option value=\"3\" >" + translateLabel(userContext, "Increase Selling Price By Fixed Amount") + "</option>" +
                   "<option value=\"4\">" + translateLabel(userContext, "Decrease Selling Price By Fixed Amount") + "</option>" +
                   "     </select>");
                   // One field holds both the percentage and the fixed amount; mode 4 reads it as
                   // an integer through getAbsIntValue.
                   renderTextInput(pagedata, userContext, "Percent", "", "Percentage/Fixed Amount");
                   // The pickers appear under the same setting check that mode 4 uses before it
                   // reads CategoryID and ClassID.
                   if (userContext.getSettingInt("UseProductsAttributes") == 1)
                   {                        
                        appendString(pagedata, "<div class=\"callout callout-info\"><p>" + translateLabel(userContext, "You can narrow the stock-items to be updated  by specifying " + userContext.getCategoryLabel() + " and/or " + userContext.getClassLabel())+"</p>" +
                                       "</div>");
                        writeProductCategoryPicker(pagedata, pagename, userContext, true, true);
                        writeProductClassPicker(pagedata, pagename, userContext, true, true);
                   }
                   // The stockrecords div stays empty until the warehouse picker loads the mode 1
                   // table into it.
                   appendString(pagedata, "</div><div id=\"" + pagename + "tab2\" class=\"tab-pane\">" +
                                  "<div id=\"" + pagename + "stockrecords\"> " +
                                  "</div>");                                     
                   // Hidden until the mode 1 response runs its script that shows this block.
                   appendString(pagedata, "<div id=\"" + pagename + "csvfileinputlabel\" class=\"p10 m10\" style=\"display:none;\">");
                   appendString(pagedata, "<div class=\"form-group no-margin-bottom\">" + translateLabel(userContext, "Load Stock Prices from a CSV( Stock-ID, Price ) file") + "</div>");
                   appendString(pagedata, "<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\""+ pagename + "csvfileinput\" />" +
                                  "</div>");
                   appendString(pagedata, "</div>");
                   appendString(pagedata, "</div></div></div>");
                   // Validate removes table rows whose price input is empty, and resetform empties
                   // the table and hides the CSV block. The loader splits the file on newlines and
                   // commas and, using JavaScript string replace, removes the first space and
                   // first quote of each of the first two fields. A line "42, 19.99" puts 19.99
                   // into the input marked S42, but only if the id is above 0 and the price is at
                   // least 0. Errors on a row are ignored. Without File API support the CSV block
                   // is removed.
                   appendString(pagedata, "<script> \t  " + 
                                           "pU.ps." + pagename + ".Validate=function()\n" +
                                           "{\n"+
                                           "$('#" + pagename + "stockrecords table.advtablesorter input.priceentry').each(function(){if($(this).val()=='')$(this).parent().parent().remove()});\n" +
                                           " return true;"+
                                           "};\n"+    
                                           " pU.ps." + pagename + ".resetform=function()\n" +
                                           "{\n" +
                                           "\t$(\"#" + pagename + "stockrecords\").empty();\n" +
                                           "\t$(\"#" + pagename + "csvfileinputlabel\").hide();\n" +
                                           "};\n" +
                                           "   pU.ps." + pagename + ".readSingleFile=function(evt) {\n" +
                                           "    //Retrieve the first (and only!) File from the FileList object\n" +
                                           "    var f = evt.target.files[0]; \n" +
                                           "\tif (!f) {\n" +
                                           "        alert(\"Failed to load file\");\n" +
                                           "    } " +
                                           "else \n" +
                                           "   {\n" +
                                           "      var r = new FileReader();\n" +
                                           "      r.onload = function(e) { \n" +
                                           "\t      var contents = e.target.result;\n" +
                                           "pU.ps." + pagename + ".loadstockfromstockidcsv(contents);\n" +
                                           "      }\n" +
                                           "     r.readAsText(f);\n" +
                                           "    } \n" +
                                           "  };\n" +
                                           " pU.ps." + pagename + ".loadstockfromstockidcsv=function(csvdata)" +
                                           "{\n" +
                                           "var   datarow=csvdata.split('\\n');\n" +
                                           "var  tlen=datarow.length;\n" +
                                           " var i=0;\n" +
                                           "for(i=0;i<tlen;i++)\n" +
                                           "{\n" +
                                           "   try{\n" +
                                           "if (datarow[i]=='') continue;" +
                                           "      var datac=datarow[i].split(',');\n" +
                                           "datac[0]=datac[0].replace(' ','');\n" +
                                           "datac[0]=datac[0].replace('\"','');\n" +
                                           "datac[1]=datac[1].replace(' ','');\n" +
                                           "datac[1]=datac[1].replace('\"','');\n" +
                                           "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>=0)" +
                                           "{" +
                                           "var ele=$('input[stockid"+pagename+"=S'+datac[0]+']').eq(0)[0];" +
                                           "if(ele){" +
                                           "ele.value=datac[1];" +
                                           "}" + 
                                           "}" +
                                           "  }catch(exception){\n" +
                                           "   }\n" +
                                           "}\n" +
                                           "};\n" +
                                           "// Check for the various File API support.\n" +
                                           "if (window.File && window.FileReader && window.FileList && window.Blob) {\n" +
                                           "\t    document.getElementById('" + pagename + "csvfileinput').addEventListener('change', pU.ps." + pagename + ".readSingleFile, false);\n" +
                                           "} else {\n" +
                                           "$('#" + pagename + "csvfileinputlabel').remove();" + 
                                           "};\n" +
                                           "</script>");
                   writeDefaultFormControls(pagedata, userContext, pagename);
              break;
           }
           // Every mode, including errors from mode 4, sends its pagedata through this one call
           // under the same page title.
           renderResponse(request, response, database, userContext, translateLabel(userContext, "Do Bulk Stock Price Edit"), pagedata, rpMode);        
    }
    
    // Returns a fixed description string for the servlet.
    @Override
    public String getServletInfo()
    {
        return "Servlet/Page StockPriceEditBulk";
    }
}
