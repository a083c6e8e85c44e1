/*
 * Manages extra admin-defined columns on the `products_cust` table and keeps one metadata row per
 * column in `products_cust_fields`. processRequest reads rpMode. Modes 4 and 5 run whichever
 * action blocks have their trigger parameter set (delete, add, edit, single-attribute update,
 * field listing), and each block appends its reply to the shared StringBuilder. Modes 1–3 add
 * nothing, and every other mode builds the admin page: an add form, a hidden edit form and inline
 * JavaScript whose forms and AJAX calls come back to this servlet in modes 4 and 5. renderResponse
 * then sends sb in every mode, and the static helpers escape literals, check input against
 * patterns and rethrow checked exceptions.
 */
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns are needed because the generated forms and AJAX calls target
 * Admin_Sett_CustFields7.jsp, not the bare servlet path.
 */
@WebServlet(name = "Admin_Sett_CustFields7", urlPatterns = {"/Admin_Sett_CustFields7", "/Admin_Sett_CustFields7.jsp"})
public class CustFieldsServlet extends BaseServlet{

// The action blocks inside the mode 4/5 case are independent ifs, not else-ifs, so one request
// carrying several trigger parameters runs each matching block in turn against the same sb.
@Override
public void processRequest(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response,MySqlDatabase db,UserContext userContext)
{
                renderPage(request,response,userContext,db);
                //1. init var
				hasModuleAccess(request,userContext,db,"170",true);
                String scriptname=getScriptName(request);
				StringBuilder sb=new StringBuilder();
				// The generated page sends rpMode 4 (the forms) or 5 (the AJAX calls) so that
				// those requests reach the action handlers below; any value outside 1–5 builds the
				// page.
				int rpMode=getIntParam(request,"rpMode");
				String fullmodulename=userContext.getProductLabel()+" Add Fields";
				// maintabledb holds the real custom columns, while fieldsastabledb holds their
				// descriptions keyed by FieldName; each action changes both so the two stay in
				// step.
				String  maintabledb="products_cust";
				String  fieldsastabledb="products_cust_fields";
				switch(rpMode)
				{
				// Modes 1–3 leave sb empty, so renderResponse gets no content from this servlet.
				case 1:
				case 2:
				case 3:
					break;
				case 4:
				case 5:
				{//new or edit
					 // Delete action, posted by the page's deldatasourcefield script, which
					 // expects an XML reply element carrying a Status attribute.
					 if(isNotNullString(getParamString(request,"deletefield")))
				          {
                                                        String replyData="";
				          try{
				                       String Field=getSanitizedParam(request,"Field");
				                       if(isBlank(Field)) throwException("No Field  Provided");
				                       
				                       // The column is dropped before its metadata row is deleted,
				                       // so a failing DROP raises SQLException and leaves the
				                       // metadata row in place.
				                       db.executeUpdate( "ALTER TABLE `"+maintabledb+"` DROP `"+Field+"`");
				                       db.executeUpdate( "DELETE FROM `"+fieldsastabledb+"` WHERE `FieldName` = '"+Field+"' ");
                                     logActivity(request,userContext,db, translate2(userContext,"Removed")+" "+
                                        translate2(userContext,"Field")+" "+Field+" "+translate2(userContext,"from")+":"+fullmodulename);
				                       userContext.setNotice("Specified Field  Deleted");
				                       //report
				            replyData="<reply ";
				            replyData=replyData+"Status=\"1\" ";
				            replyData=replyData+"Msg=\"Specified Field  Deleted\" ";
				            replyData=replyData+" />";
				          }catch(SQLException SQE){ logSqlError(db.getLastQuery(), SQE,userContext,getServletName());}				         
				          catch(Exception CE){replyData="<reply "; replyData=replyData+"Status=\"0\" ";replyData=replyData+"Error=\""+CE.getMessage()+"\" ";replyData=replyData+"Msg=\""+CE.getMessage()+"\" ";replyData=replyData+" />"; }         		    
				          appendString(sb, replyData);
				          finishResponse(response, sb);
				         }//delete Field
                                         
                                         // Add action, posted by the add form; it builds one ALTER
                                         // with an ADD clause per row and one multi-row INSERT for
                                         // the metadata.
                                         if(isNotNullString(getParamString(request,"addfieldstotable")))
				          {
				          try{
				        	 
				        	  // The request arrays are read position by position alongside
				        	  // field[], whose length alone sets the loop count.
				        	  String [] Field_Names=getParamValues(request,"field[]");
				        	  String [] Field_Labels=getParamValues(request,"field_type[]");
				        	  String [] Lenghts=getParamValues(request,"length[]");
				        	  String [] ShowSearchs=getParamValues(request,"ShowSearch[]");
				        	  String [] ShowViews=getParamValues(request,"ShowView[]");
				        	  String [] ShowOnPrintOuts=getParamValues(request,"ShowOnPrintOut[]");				        	  
				        	  String [] ListValuesArr=getParamValues(request,"ListValues[]");
				        	  int fielddcounts=lengthOf(Field_Names);
				        	   
				        	   if(fielddcounts>0)
				        	   {//fields found
				        		  String alterquery="  ALTER TABLE `"+maintabledb+"` ";
				        		  String insertquery="INSERT INTO `"+fieldsastabledb+
				        		  "` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,"+
				        		  "`ShowOnPrintOut`,`ListValues`) VALUES ";
				        		  
				        		  for(int f=0;f<fielddcounts;f++)
				        		   {//loop fileds
				        			   String fname=htmlEscape(Field_Names[f]);
				        			   // A row named ID in any letter case is skipped so the key
				        			   // column is never added.
				        			   if(equalsIgnoreCaseNullable(toUpper(fname), "ID")) continue;
				        			   // The label is the name with underscores turned into
				        			   // spaces, e.g. "Serial_No" becomes "Serial No".
				        			   String fname_lbl=replaceIn("_", " ", fname);
				        			   String fieldType=htmlEscape(Field_Labels[f]);				        			   
				        			   String defaultflen=htmlEscape(Lenghts[f]);
				        			   // Every row is checked before any SQL runs, because the
				        			   // queries execute only after the loop; one bad row aborts
				        			   // the whole batch with "Wrong data entry". The length
				        			   // pattern allows an empty value, but names and types must
				        			   // not be empty.
				        			   if(!fits(fname,"[A-Za-z0-9_]+") || !fits(fieldType,"[A-Za-z]+") || !fits(defaultflen,"[0-9]*")) throwException("Wrong data entry");
				        			   // column definition by data type
				        			   String columnDef="";
				        			   
				        			   // DECIMAL, BOOL and THREESTATES get fixed definitions and
				        			   // ignore the length. LIST becomes VARCHAR of the given
				        			   // length. Any other type uses the length when given, so
				        			   // VARCHAR with 30 gives "VARCHAR(30) NULL" and INT with no
				        			   // length gives "INT NULL".
				        			   if(equalsIgnoreCaseNullable(fieldType, "DECIMAL")) 
				        				   columnDef=" DECIMAL(14,2) NOT NULL DEFAULT '0'";
				        			   else
											   if(equalsIgnoreCaseNullable(fieldType, "BOOL")) 
												   columnDef=" TINYINT( 1 ) NOT NULL DEFAULT '0'";
												else
												   if(equalsIgnoreCaseNullable(fieldType, "THREESTATES")) 
												   columnDef=" TINYINT( 1 ) NOT NULL DEFAULT -1";
												else
												   if(equalsIgnoreCaseNullable(fieldType, "LIST")) 
												   columnDef=" VARCHAR( "+defaultflen+") NOT NULL DEFAULT ''";
												   else
													   if(isNotBlank(defaultflen)) columnDef=fieldType+"("+defaultflen+") NULL"; else
														   columnDef=fieldType+" NULL";
				        			   
				        			   // Each clause ends with a comma, e.g. "ADD `Color`
				        			   // VARCHAR(30) NULL ,", and the final comma is removed after
				        			   // the loop.
				        			   alterquery+="ADD `"+fname+"` "+columnDef+" ,";
				        			   String showsearch=htmlEscape(ShowSearchs[f]);
				        			   String showview=htmlEscape(ShowViews[f]);
				        			   String showonprintout=htmlEscape(ShowOnPrintOuts[f]);
				        			   String ListValues=htmlEscape(ListValuesArr[f]);
          		        			 // A blank flag is stored as "0", meaning not shown.
          		        			 if(isBlank(showsearch) ) showsearch="0";
          		        			if(isBlank(showview) ) showview="0";
          		        			if(isBlank(showonprintout) ) showonprintout="0";
				        			   String fieldsype_again=htmlEscape( Field_Labels[f]);
				        			   // Done after columnDef is built so the unquoted SQL NULL
				        			   // goes only into the INSERT, never into the column
				        			   // definition.
				        			   if(isBlank(defaultflen)) defaultflen="NULL";
				        			   insertquery+="('"+fname_lbl+"','"+fname+"', '"+fieldsype_again+"', "+defaultflen+", '"+showsearch+"', '"+showview+"','"+
				        			   showonprintout+"', '"+ListValues+"') ,";
				        			   
				        		   }
				        		   alterquery= removeTrailingChar(alterquery, ',');
				        		   insertquery= removeTrailingChar(insertquery, ',');
				        		   // The columns are added first; the metadata insert follows, and
				        		   // an insert reporting zero rows is turned into an error
				        		   // message.
				        		   db.executeUpdate(alterquery);
				        		   if(db.executeUpdate(insertquery)==0)
				        			 throwException("Could Not Alter Table Reason: ");
                  logActivity(request,userContext,db, translate2(userContext,"Added")+" "+translate2(userContext,"Fields")+" "+translate2(userContext,"to")+":"+fullmodulename);
								userContext.setNotice( "Specified Fields added");
				        	   }else
				        		   throwException("No Additional Fields Provided");
				        	   
					      }catch(SQLException SQE){logSqlError(db.getLastQuery(), SQE, userContext, getServletName());}
				          catch(Exception CE){userContext.setError(CE.getMessage()); }				         
				   // The reply is built from the notice or error just set on userContext.
				   appendReply(sb, userContext,null);		   
				          
				         }//added fields
				         
                                   // Edit action, posted by the edit form that editdatasourcefield
                                   // fills in.
                                   if(isNotNullString(getParamString(request,"edittablefields")))
				          {
				          try{
				        	 
				        	  // oldfield[] holds each column's current name in a hidden input, at
				        	  // the same index as its new name in field[].
				        	  String [] oldfieldname=getParamValues(request,"oldfield[]");
				        	  String [] Field_Names=getParamValues(request,"field[]");
				        	  String [] Field_Labels=getParamValues(request,"field_type[]");
				        	  String [] Lenghts=getParamValues(request,"length[]");
				        	  String [] ListValues=getParamValues(request,"ListValues[]");
                                   int fielddcounts=lengthOf(Field_Names);
				        	   if(fielddcounts>0)
				        	   {//fields found
				        		  String alterquery="                ALTER TABLE `"+maintabledb+"` ";
				        		  for(int f=0;f<fielddcounts;f++)
				        		   {//loop fileds
				        			   String fname=htmlEscape( Field_Names[f]);
				        			   if(equalsIgnoreCaseNullable(toUpper(fname), "ID")) continue;
				        			   String oldfield=htmlEscape(oldfieldname[f]);
				        			   String fieldType=htmlEscape(Field_Labels[f]);
				        			   String defaultflen=htmlEscape(Lenghts[f]);
				        			   // Both the old and the new name must be plain identifiers,
				        			   // since both are placed inside backticks.
				        			   if(!fits(fname,"[A-Za-z0-9_]+") || !fits(oldfield,"[A-Za-z0-9_]+") || !fits(fieldType,"[A-Za-z]+") || !fits(defaultflen,"[0-9]*")) throwException("Wrong data entry");
				        			   String columnDef="";				        			   
				        			   if(equalsIgnoreCaseNullable(fieldType, "DECIMAL")) 
				        				   columnDef=" DECIMAL(14,2) NOT NULL DEFAULT '0'";
				        			   else
											   if(equalsIgnoreCaseNullable(fieldType, "BOOL")) 
												   columnDef=" TINYINT( 1 ) NOT NULL DEFAULT '0'";
												else
												   if(equalsIgnoreCaseNullable(fieldType, "THREESTATES")) 
												   columnDef=" TINYINT( 1 ) NOT NULL DEFAULT -1";
												else
												   if(equalsIgnoreCaseNullable(fieldType, "LIST")) 
												   columnDef=" VARCHAR( "+defaultflen+") NOT NULL DEFAULT ''";
												   else
													   if(isNotBlank(defaultflen)) columnDef=fieldType+"("+defaultflen+") NULL"; else
														   columnDef=fieldType+" NULL";				        			   
				        			   // One CHANGE clause both renames and retypes a column, e.g.
				        			   // "CHANGE `Color` `Colour` VARCHAR(40) NULL ,".
				        			   alterquery+="CHANGE `"+oldfield+"` `"+htmlEscape(fname)+"` "+columnDef+" ,";
				        		   }
				        		  alterquery= removeTrailingChar(alterquery, ',');				        		  
				        		   // The columns change before the metadata; each metadata row is
				        		   // found by its old name, so a rename rewrites FieldName in the
				        		   // matching row.
				        		   db.executeUpdate(alterquery);				        		    
				        		   //update al details
				        		   for(int f=0;f<fielddcounts;f++)
				        		   {//loop fileds
				        			   String fname=htmlEscape( Field_Names[f]);
				        			   if(equalsIgnoreCaseNullable(toUpper(fname), "ID")) continue;
				        			   String oldfield=htmlEscape(oldfieldname[f]);
				        			   String fname_lbl=replaceIn("_", " ", fname);
				        			   String fieldType=htmlEscape(Field_Labels[f]);				        			   
				        			   String defaultflen=htmlEscape(Lenghts[f]);
				        			   String listvalues=htmlEscape(ListValues[f]);				        			   
				        			   // Blank lengths are written as unquoted NULL, as in the add
				        			   // action.
				        			   if(isBlank(defaultflen)) defaultflen="NULL";				        			    
				        			   db.executeUpdate("UPDATE `"+fieldsastabledb+"` SET "+
				        			   "`FieldLabel` = '"+fname_lbl+"',"+
				        			   "`FieldName` = '"+fname+"',"+
				        			   "`DataType` = '"+fieldType+"',"+
				        			   "`Length` = "+defaultflen+","+
				        			   "`ListValues` = '"+listvalues+"'"+
				        			   " where `FieldName` = '"+oldfield+"'  ");				        		   							    				        			     
				        		   }
				        		   
				        		   logActivity(request,userContext,db, translate2(userContext,"Updated")+" "+translate2(userContext,"Fields")+" "+translate2(userContext,"in")+":"+fullmodulename);
								   userContext.setNotice( "Specified Fields updated");
				        	   }else
				        		   throwException("Fields not provided");
				        	   
					      }catch(SQLException SQE){logSqlError(db.getLastQuery(), SQE, userContext, getServletName());}
				          catch(Exception CE){userContext.setError(CE.getMessage());}				         
				          appendReply(sb, userContext,null);					          
				         }
                                   //efp
                                     if(isNotNullString(getParamString(request,"efp")) || isNotNullString(getParamString(request,"editfieldorder")))
                                     {
                                        try{
                                               String fname=getParamText(request,"fieldname");
                                               String update=getParamText(request,"fu");
                                               String value=getParamText(request,"val");
                                               // When val is blank, the value comes from the order
                                               // parameter instead.
                                               if(isBlank(value))   value=getParamText(request,"order");
                                               // A field name equal to the column being set is
                                               // rejected.
                                               if(fname.equalsIgnoreCase(update))
                                                   throw new Exception("Wrong data entry");
                                               // fu is inserted as a column identifier, so only
                                               // letters, digits and underscores are accepted. The
                                               // value and the field name go through
                                               // escapeSqlLiteral instead.
                                               if(update==null || !update.matches("[A-Za-z0-9_]+"))
                                                   throw new Exception("Wrong data entry");
                                                //update al details
                                                    db.executeUpdate("UPDATE `"+fieldsastabledb+"` SET "+
                                                    "`"+update+"` = '"+escapeSqlLiteral(value)+"'"+
                                                    " where `FieldName` = '"+escapeSqlLiteral(fname)+"'  ");	
					      }catch(SQLException SQE){logSqlError(db.getLastQuery(), SQE, userContext, getServletName());}
				          catch(Exception CE){userContext.setError(CE.getMessage());}				         
				          appendReply(sb, userContext,null);					          
				         }//efp

					// Field listing, loaded by loadtablestructure into the existing-fields div; it
					// returns an HTML table, not XML.
					if(isNotNullString(getParamString(request,"getfields")))
					{//custom fields
						// The caller's prefix replaces the default so the generated onclick
						// handlers call the page's own prefixed functions.
						if(isNotNullString(getParamString(request,"scriptname"))) scriptname=getSanitizedParam(request,"scriptname");
						String tableHtml="";
						try
						{
							// Rows come out in DisplayOrder, the value that the order inputs edit.
							QueryResult datarows=db.executeQuery( "SELECT * FROM `"+fieldsastabledb+"` order by `DisplayOrder` asc");
							tableHtml+="<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr><th></th>             <th>"+translateLabel(userContext,"Field Name")+"</th>"+
							"    <th>"+translateLabel(userContext,"Data Type")+"</th>"+
							"    <th>"+translateLabel(userContext,"Length")+"</th>"+
							"<th>"+translateLabel(userContext,"List Values")+"</th>"+
							"       <th title=\"Show In Search Forms\">"+translateLabel(userContext,"In Search")+"</th>"+
							"<th title=\"Show When View the table data\">"+translateLabel(userContext,"In Views")+"</th>"+
							"<th title=\"Show On Transaction Printouts\">"+translateLabel(userContext,"On Print Outs")+"</th>"+
							"<th>"+translateLabel(userContext,"Display Order")+"</th>"+
							"</tr>"+
							"             </thead>"+
							"<tbody>";
							while(datarows.next())
							{
							String fieldLength="";
							String ftype=datarows.getString("DataType");
                                                       // Lengths of zero or less are shown as blank.
                                                       if(datarows.getInt("Length")>0)  
                                                       fieldLength=datarows.getString("Length");
                                                       // Type names are normalised for display and for the
                                                       // edit form: BOOL has its length cleared, VARCHAR
                                                       // shows as STRING and real as DECIMAL;
                                                       // editdatasourcefield turns STRING back into
                                                       // VARCHAR.
                                                       if(equalsIgnoreCaseNullable(toUpper(ftype), "BOOL")) 
                                                       {ftype="bool";fieldLength="";}
                                                       if(equalsIgnoreCaseNullable(ftype, "VARCHAR"))  ftype="STRING";
                                                       if(equalsIgnoreCaseNullable(ftype, "real"))  ftype="DECIMAL";							
								// The edit link removes its own row and opens the edit form with
								// this field's name, type, length and list values; the delete link
								// calls the confirm-and-post script.
								tableHtml+="<tr><td>"+
								"<a onclick=\"$(this).parent().parent().remove(); "+scriptname+"editdatasourcefield('"
								+htmlEscape(datarows.getString("FieldName"))+"','"+
								toUpper(ftype)+"','"+fieldLength+"','"+htmlEscape(datarows.getString("ListValues"))+"');\" "+
								"title=\"Edit Field: "+escapeHtmlEntities(datarows.getString("FieldName"))+"\">"+
								"<i class=\"taskicon fa fa-pencil\"/>"+"</a>"+
								"<a onclick=\""+scriptname+"deldatasourcefield('"+htmlEscape(datarows.getString("FieldName"))+"','"+
								toUpper(ftype)+"','"+fieldLength+"');\" "+
								"title=\"Delete Field: "+escapeHtmlEntities(datarows.getString("FieldName"))+"\">"+
								"<i class=\"taskicon red fa fa-times \"  />"+"</a>"+
                                                                "</td>"+
								"<td>"+escapeHtmlEntities(datarows.getString("FieldName"))+
								"</td>"+
								"<td>"+toUpper(ftype)+
								"</td>"+
								"<td>"+fieldLength+
								"</td>"+
								"<td>"+escapeHtmlEntities(datarows.getString("ListValues"))+
								"</td>"+
								"<td>"+"<input cbig=\"1\" type=\"checkbox\" value=\"1\" "+
								"onchange=\"$.ajax('Admin_Sett_CustFields7.jsp?efp=1&fu=ShowSearch&rpMode=5"+
								"&fieldname="+urlEncode(datarows.getString("FieldName"))+"&val='+(this.checked?1:0))\" "+
								(datarows.getInt("ShowSearch")==1?" checked ":"")+" />"+
								"</td>"+
								"<td>"+"<input cbig=\"1\" type=\"checkbox\" value=\"1\" "+
								"onchange=\"$.ajax('Admin_Sett_CustFields7.jsp?efp=1&fu=ShowView&rpMode=5"+
								"&fieldname="+urlEncode(datarows.getString("FieldName"))+"&val='+(this.checked?1:0))\" "+
								(datarows.getInt("ShowView")==1?" checked ":"")+" />"+
								"</td>"+
								"<td>"+"<input cbig=\"1\" type=\"checkbox\" value=\"1\" "+
								"onchange=\"$.ajax('Admin_Sett_CustFields7.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5"+
								"&fieldname="+urlEncode(datarows.getString("FieldName"))
                                                                +"&val='+(this.checked?1:0))\" "+
								(datarows.getInt("ShowOnPrintOut")==1?" checked ":"")+" />"+
								"</td>"+
								"<td>"
								+"<input type=\"text\"  value=\""+datarows.getString("DisplayOrder")+
								"\" onchange=\"$.ajax('Admin_Sett_CustFields7.jsp?efp=1&fu=DisplayOrder&rpMode=5"+
								"&fieldname="+urlEncode(datarows.getString("FieldName"))+
								"&val='+this.value)\"  size=\"2\" maxlength=\"2\" "+
                                                                "/>"+
								"</td>"+
								"</tr>";
							}//while
							// The table is closed only after all rows are appended; if the query
							// fails, the error is recorded and nothing is appended.
							appendString(sb, tableHtml+"</tbody></table></div>");
						}catch(Exception CE){userContext.setError(CE.getMessage());}
					}//custom fields
                break;                                    
		   }//new or edit
				// Page build for every mode other than 1–5: an add form, an edit form hidden until
				// a field is chosen, and the script they use.
				default:
				     {//ADD
				     appendString(sb, "");
				     	// The add form carries the addfieldstotable flag; its "+ Add field" link
				     	// appends a row with inputs named exactly as the add action reads them.
				     	appendString(sb, "<div id=\""+scriptname+
				    	 "datasourceedit\" class=\"datasourcedivs\" >"+
					    	 "<h3>"+  translateLabel(userContext,"Existing Fields")   +"</h3>"+
					    	 " \t<div id=\""+scriptname+"exisitngfields\" >"+
				              //start of fields
				        "</div><form id=\""+scriptname+"editid\"   rpMode=\"4\" "+ "id=\""+scriptname+"regeditform\" "+
				            "resetHandler=\""+scriptname+"createreset2\"  action=\"Admin_Sett_CustFields7.jsp\" method=\"post\" "+
				            "class=\"hideonprint \" >"+
				            "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"+
				            "<input name=\"Table\" type=\"hidden\" id=\""+scriptname+"tablenameedit\" value=\"Table\" />"+
                           //description               
                          "<input id=\""+scriptname+"Description\" value=\"\" name=\"Description\" type=\"hidden\" />"+
                               "<label class='right'>"+translateLabel(userContext,"Additional Fields ")+"<a "+
				            " onclick=\"$('#"+scriptname+
				            "tablefields2').append('<tr> <td><input maxlength=\\'60\\' "+
				            "name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\' "+
				            " type=\\'text\\' onchange=\\'"+scriptname+
				            "checkexistingfields(this)\\' /></td> <td>'+"+scriptname+"type+'</td>"+
				            "<td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' "+
				            " class=\\'datatypelenghtinput\\'  /></td>"+
				            "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\' "+
				            " class=\\'listvaluesinput\\'  /></td> "+
				            " <td>"+renderCheckbox("ShowSearch[]")+"</td><td>"+
				            renderCheckbox("ShowView[]")+"</td><td>"+
				            renderCheckbox("ShowOnPrintOut[]")+"</td> "+
				            " <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'>"+
				            "<i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ Add field</a></label>"
				            +
				            
			       "\t<div >"+
			       "<table class=\"table table-condensed table-striped\" >"+
			"<thead>"+
			"<tr>"+
			"<th>"+ translateLabel(userContext,"Field Name")  +"</th>"+
			"<th>"+ translateLabel(userContext,"Data Type") +"</th>"+
			"<th>"+  translateLabel(userContext,"Length")+"</th>"+
                        "<th>"+  translateLabel(userContext,"List Values")+"</th>" +
                        "<th title=\"Show In Search Forms\">"+translateLabel(userContext,"In Search")+"</th>"+
			"<th title=\"Show When View the table data\">"+translateLabel(userContext,"In Views")+"</th>"+
			"<th title=\"Show On Transaction Printouts\">"+translateLabel(userContext,"On Print Outs")+"</th>"+
                         "<th></th>" +
			"</tr>"+
			"</thead>"+
			"<tbody  id=\""+scriptname+"tablefields2\">"+
			
			"</tbody>" +
			"</table>" +
                        "</div>"+
				    "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"+
				       "</form>"+
                    
               
                   "<form style=\" display: none;\" id=\""+scriptname+"editfiled\"   rpMode=\"4\"  "+ "id=\""+scriptname+"regeditform\" "+
				            "resetHandler=\""+scriptname+"createreset3\"  action=\"Admin_Sett_CustFields7.jsp\" method=\"post\" "+
				            "class=\"hideonprint \" >"+
				            "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"+
				            "<input name=\"Table\" type=\"hidden\" id=\""+scriptname+"tablenameedit3\" value=\"\" />"+
                           //description               
                          "<input id=\""+scriptname+"Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"+
				            
			       "\t<div >"+
			       "<table class=\"table table-condensed table-striped\" >"+
			"<thead>"+
			"<tr>"+
                   "<th>"+ translateLabel(userContext,"Field Name")  +"</th>"+
			"<th>"+ translateLabel(userContext,"Data Type") +"</th>"+
			"<th>"+  translateLabel(userContext,"Length")+"</th>"+
                        "<th>"+  translateLabel(userContext,"List Values")+"</th>" +
			"</tr>"+
			"</thead>"+
			"<tbody  id=\""+scriptname+"tablefields3\">"+
			
			"</tbody>" +
			"</table>" +
                        "</div>"+
				    "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>"+
				       "</form>"
				            
                                    +"</div>"+
				 "     \n"+
				 "   \n"+
				 "   \n"+
				 "<script> ");
				  // Emitted inside the script before the functions that read the existing-fields
				  // array.
				  appendExistingFieldNames(sb,scriptname,db);
				  // The type select's default attribute (30 for VARCHAR and LIST) pre-fills an
				  // empty length. defaultdatatpe enables the length input only for DECIMAL,
				  // VARCHAR and LIST, and the list-values input only for LIST. editdatasourcefield
				  // writes the same name into the hidden oldfield and the visible field inputs, so
				  // a rename is detected on the server. deldatasourcefield treats Status -1 as a
				  // lost session, and the last line loads the listing when the page opens.
				  appendString(sb, 
                                  	"\tvar "+scriptname+"type='<select class=\"valid\" required "+
            		"onchange=\""+scriptname+"defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> <option value=\"\">"+
            		translateLabel(userContext,"Select")+"</option><optgroup label=\"DATE and TIME\">"+
            		"<option value=\"DATE\">"+translateLabel(userContext,"Date")+"</option>"+
            		"<option value=\"DATETIME\">"+translateLabel(userContext,"DateTime")+"</option>"+
            "</optgroup><optgroup label=\"TEXT/STRING\">"+
            "<option value=\"VARCHAR\" default=\"30\">"+translateLabel(userContext,"Text")+"</option>"+
            "<option value=\"TEXT\">"+translateLabel(userContext,"Large Text")+"</option>" +
                        "<option value=\"LIST\" default=\"30\">"+translateLabel(userContext,"List")+"</option>"+
            "</optgroup><optgroup label=\"NUMERIC\">"+
            "<option value=\"INT\">"+translateLabel(userContext,"Integer")+"</option>"+
            "<option value=\"DECIMAL\">"+translateLabel(userContext,"Decimal")+"</option>"+
            "</optgroup><optgroup label=\"BOOLEAN\">"+
            "<option value=\"BOOL\">Boolean(YES/NO)</option>"+
            "<option value=\"THREESTATES\">"+translateLabel(userContext,"Three States")+"</option>"+
            "</optgroup>" +  "</select>"+  "';\n"+
"function "+scriptname+"checkexistingfields(caller)\n"+
"{\n"+
"  if($.inArray($(caller).val().toUpperCase(), "+scriptname+"existingfields)!=-1)\n"+
        "      {\n"+
        " alert(\"Field \"+$(caller).val()+\" already exist in   "+userContext.getProductLabel()+" Main Table\")\n"+
        " $(caller).val('');\n"+
        "      }\n"+
        "    else\n"+
        "{\n"+
        "   var sdata=$(caller).val();\n"+
        "sdata=sdata.ATOZatoz_0to9()\n"+
        "   $(caller).val(sdata);\n"+
        "  // alert(sdata);\n"+
        "}\n"+
        "    \n"+
        "}\n"+
"    "+scriptname+"lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"+
        "\tfunction "+scriptname+"defaultdatatpe(obj)\n"+
        "\t {\n"+
        "\t//get the child\n"+
        "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"+
        "\tif(data && data!='undefined'); else data=\"\";\n"+
        "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"+
        " if(data=='' ) leninput.val(data);\n"+
        " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"+ 
        " var labea=$(obj.options[obj.selectedIndex]).attr('value');"+
        " if($.inArray(labea, "+scriptname+"lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"+
               " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"+
          "   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"+
        "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"+
        "\t // alert(data);\n"+
        "\t }\n"+
        "\t\n"+
        "function "+scriptname+"createreset2()\n"+
        "\t {\n"+
        "$('#"+scriptname+"tablefields2').empty();\n"+
        " "+scriptname+"loadtablestructure();\n"+
        "\t }\n"+
       "function "+scriptname+"createreset3()\n"+
        "\t {\n"+
        "$('#"+scriptname+"tablefields3').empty();\n"+
        " "+scriptname+"loadtablestructure();\n"+
        //show add form
        "$('#"+scriptname+"editid').show();\n"+
        "  //show edit form\n"+
        " $('#"+scriptname+"editfiled').hide();\n"+
       "\t }\n"+
        "function "+scriptname+"loadtablestructure()\n"+
        "     {\n"+
        "pU.geturl('Admin_Sett_CustFields7.jsp?getfields=1&rpMode=5&scriptname="+scriptname+"'"+
 "     ,'"+scriptname+"exisitngfields');\n"+
        "     }\n"+
"function "+scriptname+"editdatasourcefield(field,type,len,listvalues)\n"+
"{//hide adfield form\n"+
"$('#"+scriptname+"editid').hide();\n"+
"  //show edit form\n"+
" $('#"+scriptname+"editfiled').show();\n"+
" //$(this).parent().parent().remove();\n"+
"  //update form\n"+
"   //\""+scriptname+"tablenameedit3\"\n"+
"    // \""+scriptname+"Description3\"\n"+
        "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' />"+
        "<input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\' "+
        " type=\\'text\\' maxlength=\\'60\\' onchange=\\'"+scriptname+
            "checkexistingfields(this)\\' /></td> <td>'+"+scriptname+"type+'</td>"+
            "<td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' "+
            "class=\\'datatypelenghtinput\\'  /></td>"+
            "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\' "+
            " class=\\'listvaluesinput\\'  /></td> "+
            " </tr>');\n"+
            "$('#"+scriptname+"tablefields3').append(tablrow);\n"+
        "  //inputs=$('input','#"+scriptname+"tablefields3');\n"+
        "  inputs=$('input',tablrow);\n"+
        " // alert(inputs.size());\n"+
        "  $(inputs[0]).val(field);\n"+
        "  $(inputs[1]).val(field);\n"+
        "  $(inputs[2]).val(len);\n"+
                "  $(inputs[3]).val(listvalues);\n"+
   "  // inputs=$('select','#"+scriptname+"tablefields3').eq(0);\n"+
   "   inputs=$('select',tablrow).eq(0);\n"+
        "   if(type=='STRING') type='VARCHAR';\n"+
        "   inputs.val(type);\n"+
        "   inputs.change();\n"+
"}\n"+
           "   function "+scriptname+"deldatasourcefield(field,type,len)\n"+
    
           "   {\n"+
           " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"+
           " {\n"+
          "var obj={\n"+
                        "\t\tField:field,\n"+
                        "save:1,\n"+
				"deletefield:'1',\n"+
				"rpMode:'5'\n"+
		"}\n"+
		"$.post('Admin_Sett_CustFields7.jsp', obj,\n"+
		"function(data)\n"+
                        "{\n"+
		"     //alert(data);\n"+
		"     var root = data.getElementsByTagName('reply').item(0);\n"+
		"     //OrgDetails\n"+
		"     if(root!=null)\n"+
		"     {\n"+
		"     status=root.getAttribute('Status');\n"+
                "     if(status!=\"1\")\n"+
                "     {\n"+
				"  pU.showErrorAlert(root.getAttribute('Error'));\n"+
				"                          if(status==-1) pU.showScreenLoginLock();\n"+
				"             return;\n"+  
                "     }\n"+
				"     alert('Specified Coloum  Deleted');\n"+
		"     "+scriptname+"loadtablestructure();\n"+
		"     }\n"+
                "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"+
		"  },\"xml\"\n"+
		");\n"+
                " }\n"+
            "   }\n"+
"   \n"+
		"      "+scriptname+"loadtablestructure();\n"+
        "</script>");            
                break;
				     }//ADD
				}
			   
		   // The title is built from translated labels around the product label, and sb is passed
		   // for every mode.
		   renderResponse(request,response,db,userContext,translateLabel(userContext,"Manage")+" "+
		    userContext.getProductLabel()+" "+
		    translateLabel(userContext,"Additional Information Fields"),sb,rpMode);
		   
}
                
                //function to load fields from db eg product table 
                public void appendExistingFieldNames(StringBuilder sb,String scriptname,MySqlDatabase db)
                {
                    // Builds the client list that checkexistingfields tests new names against.
                    try
                    {
                         String dbname="`products`";
                       appendString(sb,
                           "    var "+scriptname+"existingfields=[];\n"+
                           "  "+scriptname+"existingfields.push('__ID');//ID\n"+
                           "   \n");
                        // The query is used only for its result metadata, which lists the columns
                        // of `products` even when no row comes back.
                        QueryResult  rst = db.executeQuery("SELECT * FROM "+dbname+" limit 0,1");
                         ResultSetMetaData md = rst.getMetaData();
                         int columns = md.getColumnCount();
                         String fieldname="";
                        for (int i=1; i<=columns; ++i)
                         {
                             fieldname=md.getColumnName(i);
                             // Names are uppercased because the client compares them with the
                             // uppercased input value.
                             appendString(sb, scriptname+"existingfields.push('"+(fieldname.toUpperCase())+"');\n");
                         }//for loop for columns
                         
                    
                    }catch(Throwable CE){throw rethrowUnchecked(CE);}
                }//
            /**
         * Returns a short description of the servlet.
         * @return a String containing servlet description
         */
        @Override
        public String getServletInfo() {return "Servlet/Page Admin_Sett_CustFields7";}

        // escapes a value for use inside a quoted MySQL string literal
        private static String escapeSqlLiteral(String value) {
            // Null becomes an empty string, so a null value is written as ''.
            if (value == null) return "";
            StringBuilder out = new StringBuilder(value.length() + 8);
            // Each character is handled once, so the doubled backslashes are never escaped again;
            // e.g. O'Brien becomes O''Brien.
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '\\': out.append("\\\\"); break;
                    case '\'': out.append("''"); break;
                    case '\0': out.append("\\0"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\u001a': out.append("\\Z"); break;
                    default: out.append(c);
                }
            }
            return out.toString();
        }

        // true when the value (null taken as empty) matches the pattern
        private static boolean fits(String value, String pattern) {
            // A null value is tested as empty, so "[0-9]*" accepts a missing length while a "+"
            // pattern rejects it.
            return (value == null ? "" : value).matches(pattern);
        }

        // rethrows any exception, checked ones included, without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // The cast is unchecked and erased at runtime, so the original exception is thrown as
            // it is. The RuntimeException return type lets callers write "throw
            // rethrowUnchecked(e)".
            throw (T) thrown;
        }
          
    }//class defination
