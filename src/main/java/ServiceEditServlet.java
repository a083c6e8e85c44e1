/*
 * Edits one service record: the default mode reads the row by ID and writes a multipart form
 * prefilled with its values, and modes 4 and 5 save that form back. Saving checks for resubmission
 * and normalises each field. It then builds an UPDATE on `services` and, when custom fields are
 * present, a second UPDATE on `services_cust` keyed by `__ID`. Finally it logs the submission and
 * activity and sets a notice. Any failure becomes a logged SQL error or a user error message, the
 * reply is written either way, and modes 1 to 3 output nothing before renderResponse.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@MultipartConfig(fileSizeThreshold=1024*1024*2,	// 2MB 
                 maxFileSize=1024*1024*10,      // 10MB
                 maxRequestSize=1024*1024*50)   // 50MB
@WebServlet(name = "Admin_ServEdit", urlPatterns = { "/Admin_ServEdit", "/Admin_ServEdit.jsp" })
public class ServiceEditServlet extends ProductPickers 
{
    
// The form written in the default mode posts rpMode 5, so loading and saving are two separate
// requests to this method.
@Override    
public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dbase, UserContext user)
        {
           
           renderPage(request,response,user,dbase);
           int accessid=1;
		hasModuleAccess(request,user,dbase, accessid+"",true);
        //Page details for menu
                String rpMenuPage=getScriptName(request);
                StringBuilder out = new StringBuilder();
               
        int rpMode= getIntParam(request,"rpMode");
         switch(rpMode)
		 {
                case 1:
                    case 3:case 2:
                      break;
            case 4:
            case 5:
               {
			       
 
                            
                            try{
				// Resubmission is checked before any parameter is read or any update runs.
				checkResubmission(request,dbase,user);

                                //get parameters from form
                                String serviceId=integerText(getHtmlEscapedParam(request,"ID"));
                                
                                String name= getHtmlEscapedParam(request,"Name");

                                
                                String description= getHtmlEscapedParam(request,"Description");

                                double price=getAbsDoubleValue(request,"Price");
                                
                                
                                
                                // Location is "0" when the account is not multi-office or when the
                                // built filter is blank; "-1" is passed to buildLocationFilter,
                                // the same value the form's location select receives.
                                String sOfficeLocationId="";

                                if(user.isMultiOfficeLocation())
                                {

                                       sOfficeLocationId=buildLocationFilter(request,user,dbase,"-1");

                                }
                                if(isBlank(sOfficeLocationId)) sOfficeLocationId="0";
                                
                                String status;
                                // Status defaults to "0" when the parameter is null, and Taxable
                                // defaults to "1"; when present, both must parse as integers.
                                if(isNotNullString( getParamText(request,"Status")))
                                    status=integerText(getHtmlEscapedParam(request,"Status"));
                                else status="0";
                                
                                 String taxable;
                                if(isNotNullString( getParamText(request,"Taxable")))
                                taxable=integerText(getHtmlEscapedParam(request,"Taxable"));
                                else  taxable="1";
                                
                                // Category "1" and an empty image are kept unless the
                                // UseProductsAttributes setting is 1, in which case both come from
                                // the form and the upload.
                                String categoryId="1";
                                String thumbImage="";
                                if( user.getSettingInt("UseProductsAttributes")==1)
                                {
                                    categoryId=integerText(getHtmlEscapedParam(request,"CategoryID"));
                                    thumbImage=(uploadProductImage(request,user,"ThumbImage", false));
                                }
                                 
                                  // A blank name stops the save with a translated message before
                                  // the UPDATE is built.
                                  if(isBlank(name))
                                    throw new Exception(translateLabel(user,user.getServiceLabel())+" "+translateLabel(user,"Name not provided"));
                                    
                                 String querystring="";
                                 
                                  // Status and Taxable go in unquoted because integerText has
                                  // reduced them to integers. Text fields are HTML-escaped and
                                  // quoted, and Price is written as Java's double text, such as
                                  // '12.5'.
                                  querystring+=("update  `services` set "+" `Status`="+status+"");
                                  querystring+=(",`Taxable`="+taxable+" ");
                                    querystring+=(",`Name`='"+name+"' "); 
				querystring+=(",`Description`='"+description+"' ");
                                
                                querystring+=(",`Price`='"+price+"' ");
                                
                                querystring+=(",`LocationID`='"+sOfficeLocationId+"'");
				
                                
                               if( user.getSettingInt("UseProductsAttributes")==1)
                               { querystring+=(",`CategoryID`="+categoryId+"");
                                 // ThumbImage is set only when an upload produced a name, so
                                 // saving without a new image keeps the stored one.
                                 if(isNotBlank(thumbImage))
                                querystring+=(",`ThumbImage`='"+thumbImage+"'");
                               }
                               
                                querystring+=(" WHERE `ID`="+serviceId);
                                
                                
                            dbase.executeUpdate(querystring);
                                
                            String querystring3="" ;
                             String querystring4 = "" ;
                              //custom fields
                            querystring3="update `services_cust`  set ";
                            // The returned text is the SET list for `services_cust`; the second
                            // update runs only when it is non-empty, since an UPDATE with nothing
                            // to set is not valid SQL.
                            String customFields=buildCustomFieldFilters("services",-2,null,request,out,user,dbase);
                            querystring4 = querystring3+customFields;
                            querystring=querystring4 +" where `__ID`="+serviceId;
                           if(!customFields.equalsIgnoreCase("")){
                                                 dbase.executeUpdate(querystring);
                                                 }
                                                
                            
                           
				// The submission is logged only after both updates succeed, because any exception
				// jumps straight to the catch blocks.
				logSubmission(request,dbase,user);
                                logActivity(request,user,dbase, translate2(user,"Updated")+" "+ translate2(user,user.getServiceLabel())+" "+translate2(user,"with")+" ID:"+serviceId);
                                 user.setNotice(translateLabel(user,"Edited")+" "+translateLabel(user,user.getServiceLabel())+" "+translateLabel(user,"with")+" ID: "+serviceId+" "+translateLabel(user,"Saved"));
                                 deleteTempFiles(user);	
                                 

                            
                            }catch(SQLException e) {logSqlError(dbase.getLastQuery(),e,user,getServletName());}
                            catch(Exception e) {
                                // SQL failures are logged with the last query text; any other
                                // exception, including a blank name or an unparsable number,
                                // becomes the user's error message.
                                user.setError(e.getMessage());
                            }	                 
				// The reply is written after either outcome of the save.
				appendReply(out,user,null);   
                  }
                  break;
                    
              default:
                      {
                         
                           
                                // Here the ID is sanitized but not parsed, and the row from
                                // buildServiceQuery is read with a single next() call.
                                String serviceId=getSanitizedParam(request,"ID");
                                Map<String,String> wfilters1 =new HashMap<String,String>();
                                wfilters1.put("ID", serviceId);
                                 QueryResult tres=dbase.executeQuery("SELECT "+SqlQueries.buildServiceQuery(wfilters1));
                                 tres.next();
                                 
                          // The multipart enctype lets the ThumbImage file reach
                          // uploadProductImage, and rpMode 5 sends the post to the save case.
                          writeDataEntryForm(out,user,rpMenuPage,(new String[]{"rpMode","5","enctype","multipart/form-data"}));
                          
                         	 
                          renderReadonlyInput(out,user,"ID",tres.getString("ID"),"ID");
			 // Status is given the values "1" and "0", matching the integer parsing on save.
			 renderCheckboxWithScript(out,user,"Status", "1","0",tres.getInt("Status")==1,translateLabel(user,"Status(enable/disable)"),null);
                            
			 renderRequiredTextInput(out,user,"Name", tres.getString("Name"),translateLabel(user,user.getServiceLabel())+" "+translateLabel(user,"Name"),150);
                          
                         writeDatalistFormGroup(out,user,"Price",tres.getString("Price"),user.getCurrencyHtmlEntity(),translateLabel(user,"Price") ,true,null);
                         	
                         renderTextArea( out, user, "Description",tres.getString("Description"),translateLabel(user,"Description"), null,false,"rows","3");
                         
                         
                          // Taxable is shown only when TaxEnabled is 1; when the parameter is
                          // absent, the save falls back to "1".
                          if(user.getSettingInt("TaxEnabled")==1)
		renderCheckboxWithScript(out,user,"Taxable", "1","0",  tres.getInt("Taxable")==1,translateLabel(user,"Taxable"),null);
                     if( user.getSettingInt("UseProductsAttributes")==1)
                   {
                         
                          renderCategoryPicker(out,user,dbase,rpMenuPage,tres.getString("CategoryID"));
                          
                         // An existing thumbnail is shown from res/img/items/, and null is passed
                         // when the row has none.
                         renderImageUpload(out,user,"ThumbImage",isNotBlank(tres.getString("ThumbImage"))?("res/img/items/"+tres.getString("ThumbImage")):null,translateLabel(user,"Thumbnail Image")+" (.jpg, .gif, .png)",null);
                         
                     
                   }                 
                        
                                
                                      
                          appendCustomFields("services",0,tres,request,out,user,dbase);
 
                     if(user.isMultiOfficeLocation())
                     {   appendString(out,"<div class=\"callout callout-info\"><p>"+translateLabel(user,"If the "+user.getServiceLabel()+" is for a particular "+user.getOfficeLocationLabel()+" then specify the "+user.getOfficeLocationLabel()+"")+"</p>"
                     +"</div>");
 
                      // The "-1" passed here is the same value the save side passes to
                      // buildLocationFilter.
                      renderLocationSelect(out,user,tres.getString("LocationID"),"-1");
                     }
                     
                          
                           writeDefaultFormControls(out,user,rpMenuPage);
                          tres.close();
                      }
                      break;                    
        }//end switch
		

renderResponse( request, response, dbase,user, translateLabel(user,"Edit")+" "+user.getServiceLabel(),out,rpMode);
        
        }

// Trims the text and parses it as a long, returning its decimal form: " 42 " gives "42" and "007"
// gives "7". Null, blank or non-numeric text throws NumberFormatException, so every value returned
// is a plain integer.
private static String integerText(String value)
        {
            return String.valueOf(Long.parseLong(value == null ? "" : value.trim()));
        }
         

}
