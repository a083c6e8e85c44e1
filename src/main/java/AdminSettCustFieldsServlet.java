/*
 * Lets an administrator add, change, delete and reorder the extra data columns of the
 * `customers_cust` table, while keeping one descriptive row per column in `customers_cust_fields`.
 * Without an action mode, the servlet writes an HTML page with two forms and inline JavaScript.
 * That script calls back to this same URL with rpMode=5 and a flag parameter. In mode 4 or 5, each
 * flag that is present selects one branch: deletefield, addfieldstotable, edittablefields,
 * efp/editfieldorder, or getfields. Each branch changes the schema first and the metadata table
 * second. Every non-throwing path passes the buffer g to renderResponse at the end.
 */
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path map here, so the forms, $.ajax calls and $.post calls in
 * the generated script, which all target Admin_Sett_CustFields.jsp, reach this servlet.
 */
@WebServlet(name ="Admin_Sett_CustFields", urlPatterns = {"/Admin_Sett_CustFields", "/Admin_Sett_CustFields.jsp"})
public class AdminSettCustFieldsServlet extends BaseServlet {

	// Dispatches on rpMode: 1 to 3 add nothing, 4 and 5 run the requested actions, and any other
	// value renders the editor page. Output collects in g and is handed to renderResponse together
	// with the mode.
	@Override
	public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext ctx) {
		this.renderPage(request, response, ctx, db);
		// The module check runs before any mode-specific work, so no query or page text is
		// produced ahead of it.
		this.hasModuleAccess(request, ctx, db, "181", true);
		// The prefix is prepended to every generated DOM id and JavaScript function name, so the
		// page's handlers and elements share one namespace.
		String prefix = this.getScriptName(request);
		final StringBuilder g = new StringBuilder();
		// The add and edit forms declare rpMode="4", while the script's own calls send rpMode=5.
		// Both values fall into the same branch below.
		int mode = this.getIntParam(request, "rpMode");


		final String resp_tagname = "reply";
		// This label appears only in activity log messages. The SQL always targets custCode and
		// _fields.
		final String table = ctx.getCustomerLabel() + " Add Fields";
		final String custCode = "customers_cust";
		// Rows in this metadata table are keyed by `FieldName`, which matches the column name in
		// custCode. The delete, edit and order branches all look rows up by that value.
		final String _fields = custCode + "_fields";

		switch(mode)
		{
		// Modes 1 to 3 leave g empty, so renderResponse receives an empty buffer.
		case 1: 
		case 2: 
		case 3: 
			break;
		case 4: 
		case 5: 
			// The flag checks are independent ifs, not else-ifs. A request carrying several flags
			// runs each matching branch in this order: delete, add, edit, order, getfields.
			if (isNotNullString(this.getParamString(request, "deletefield"))) 
			{

				String reply = "";
				try
				{
					// A blank name reaches the generic catch below through throwException, which
					// produces a Status="0" reply carrying the exception message.
					String field = this.getSanitizedParam(request, "Field");
					if(isBlank(field))
					{
						throwException("No Field  Provided");
					}	
					// The column is dropped before its metadata row is deleted. If the DROP throws
					// SQLException, the DELETE never runs and reply stays empty, so the client's
					// deldatasourcefield finds no reply element and shows its server-access error.
					db.executeUpdate("ALTER TABLE `" + custCode + "` DROP " + quoteIdentifier(field));
					db.executeUpdate("DELETE FROM `" + _fields + "` WHERE `FieldName` = " + quoteLiteral(field) + " ");

					logActivity(request, ctx, db, translate2(ctx, "Removed") + " " + translate2(ctx, "Field") + " " + field + " " + translate2(ctx, "from") + ":" + table);
					ctx.setNotice("Specified Field  Deleted");
					// deldatasourcefield reads the Status attribute of the first reply element.
					// Any value other than "1" shows the Error attribute, and -1 also locks the
					// screen.
					reply = "<" + resp_tagname + " ";
					reply += "Status=\"1\" ";
					reply += "Msg=\"Specified Field  Deleted\" ";
					reply += " />";
				}
				catch(SQLException sqe)
				{

					this.logSqlError(db.getLastQuery(), sqe, ctx, this.getServletName());
				}
				catch(Exception e)
				{
					reply = "<" + resp_tagname + " ";
					reply += "Status=\"0\" ";
					// The exception message fills both Error and Msg. The client displays only
					// Error.
					reply += "Error=\"" + e.getMessage() + "\" ";
					reply += "Msg=\"" + e.getMessage() + "\" ";
					reply += " />";

				}
				this.appendString(g, reply);

				this.finishResponse(response, g);
			}
			if (isNotNullString(this.getParamString(request, "addfieldstotable"))) 
			{
				try
				{

					// These are parallel arrays indexed by the same i. Every array must have at
					// least as many entries as fields, since the loop length comes from fields
					// alone.
					final String[] fields = this.getParamValues(request, "field[]");
					final String[] types = this.getParamValues(request, "field_type[]");
					final String[] lengths = this.getParamValues(request, "length[]");
					final String[] searchables = this.getParamValues(request, "ShowSearch[]");
					final String[] showViews = this.getParamValues(request, "ShowView[]");
					final String[] showQuickForms = this.getParamValues(request, "ShowQuickForm[]");
					final String[] showOnPrintOuts = this.getParamValues(request, "ShowOnPrintOut[]");
					final String[] listValueS = this.getParamValues(request, "ListValues[]");
					// An empty or absent field[] list goes to the else branch, which reports "No
					// Additional Fields Provided" through ctx.
					int num=this.lengthOf(fields);
					if(num> 0)
					{
						String query = "";
						// All new columns are added by one ALTER TABLE with comma-separated ADD
						// clauses, and all metadata rows by one multi-row INSERT. The trailing
						// comma of each is stripped after the loop.
						query = "  ALTER TABLE `" + custCode + "` ";
						String query2 = "INSERT INTO `" + _fields + "` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ShowQuickForm`,`ShowOnPrintOut`,`ListValues`) VALUES ";
						for(int i=0;i<num;i++)
						{
							final String fieldName = htmlEscape(fields[i]);
							// Any entry named ID in any letter case is skipped in both statements,
							// since that column is not user-defined.
							if(equalsIgnoreCaseNullable(toUpper(fieldName), "ID"))
							{
								// if it is the id field b-pass it as it is not required to be added
								continue;
							}
							final String fieldTitle = replaceIn("_", " ", fieldName);
							// Type must be letters only and length digits with optional
							// surrounding spaces. A value like "INT UNSIGNED" or "3,2" throws
							// IllegalArgumentException here, before any statement runs, so no
							// column from the batch is added.
							final String fieldType = checkSqlToken(htmlEscape(types[i]), "[A-Za-z]*");
							final String length = checkSqlToken(htmlEscape(lengths[i]), "\\s*\\d*\\s*");
							String theType = "";
							// The type maps to a SQL definition. DECIMAL becomes fixed 14,2 and
							// ignores the length. BOOL and THREESTATES become TINYINT(1) with
							// defaults 0 and -1. LIST becomes VARCHAR of the given length. Any
							// other type passes through, e.g. VARCHAR with "30" gives "VARCHAR(30)
							// NULL", and DATE with a blank length gives "DATE NULL".
							if(equalsIgnoreCaseNullable(fieldType, "DECIMAL"))
							{
								theType = " DECIMAL(14,2) NOT NULL DEFAULT '0'";
							}
							else if(equalsIgnoreCaseNullable(fieldType, "BOOL"))
							{
								theType = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
							}
							else if(equalsIgnoreCaseNullable(fieldType, "THREESTATES"))
							{
								theType = " TINYINT( 1 ) NOT NULL DEFAULT -1";
							}
							else if(equalsIgnoreCaseNullable(fieldType, "LIST"))
							{
								// The client's defaultdatatpe fills 30 into the length box when
								// LIST or VARCHAR is picked and the box is empty.
								theType = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
							}
							else
							{
								if(isNotBlank(length))
								{
									theType = (fieldType + "(" + length + ") NULL");
								}
								else
								{
									theType = (fieldType + " NULL");
								}
							}
							// quoteIdentifier wraps the name in backticks, e.g. Shoe_Size becomes
							// `Shoe_Size`.
							query += "ADD " + quoteIdentifier(fieldName) + " " + theType + " ,";
							String ShowSearch = htmlEscape(searchables[i]);
							String ShowView = htmlEscape(showViews[i]);
							String ShowQuickForm = htmlEscape(showQuickForms[i]);
							String ShowOnPrintOut = htmlEscape(showOnPrintOuts[i]);
							String ListValues = htmlEscape(listValueS[i]);
							// A blank display flag is stored as "0".
							ShowSearch = isBlank(ShowSearch) ? "0" : ShowSearch;
							ShowView = isBlank(ShowView) ? "0" : ShowView;
							ShowQuickForm = isBlank(ShowQuickForm) ? "0" : ShowQuickForm;
							ShowOnPrintOut = isBlank(ShowOnPrintOut) ? "0" : ShowOnPrintOut;
							// The metadata keeps the type name as picked in the form (e.g. LIST or
							// BOOL), not the mapped SQL definition. getfields later reads this
							// name back.
							String type2 =htmlEscape(types[i]);
							// A blank length is written as an unquoted SQL NULL. Otherwise the
							// digits are inserted as a bare number.
							String leng1 = isBlank(length)  ? "NULL" : length;
							query2 += "('" + fieldTitle + "','" + fieldName + "', '" + type2 + "', " + leng1 + ", '" + ShowSearch + "', '" + ShowView + "','" + ShowQuickForm + "','" + ShowOnPrintOut + "', '" + ListValues + "') ,";
						}
						query = this.removeTrailingChar(query, ',');
						query2 = this.removeTrailingChar(query2, ',');
						// The ALTER runs first. If it throws SQLException, the INSERT is skipped
						// and the error is logged. A zero row count from the INSERT is reported as
						// a failure.
						db.executeUpdate(query);
						int result = db.executeUpdate(query2);
						if(result == 0)
						{
							throwException("Could Not Alter Table Reason: ");
						}
						logActivity(request, ctx, db, translate2(ctx, "Added") + " " + translate2(ctx, "Fields")+ " " + translate2(ctx, "to") + ":" + table);
						ctx.setNotice("Specified Fields added");
					}
					else
					{
						throwException("No Additional Fields Provided");
					}
				}
				catch(SQLException sqe)
				{
					this.logSqlError(db.getLastQuery(), sqe, ctx, this.getServletName());
				}				
				catch(Exception e)
				{
					ctx.setError(e.getMessage());	
				}
				// The outcome travels through the notice or error set on ctx above. appendReply
				// receives the buffer and that context.
				this.appendReply(g, ctx, null);
			}
			if (isNotNullString(this.getParamString(request, "edittablefields"))) 
			{
				try
				{
					String query="";
					// oldfield[] carries each column's current name. editdatasourcefield fills it
					// and field[] with the same value, so an unchanged name yields CHANGE `X` `X`.
					final String[] oldfields=this.getParamValues(request, "oldfield[]");
					final String[] fields=this.getParamValues(request, "field[]");
					final String[] types = this.getParamValues(request, "field_type[]");
					final String[] lengths = this.getParamValues(request, "length[]");
					final String[] listValueS = this.getParamValues(request, "ListValues[]");
					int num=this.lengthOf(fields);
					if(num>0)
					{
						// The chained assignment gives query and query2 the same ALTER TABLE
						// prefix. query2 is overwritten in the second loop before it is used.
						String query2 = 
								query="                ALTER TABLE `" + custCode + "` ";
						for(int i=0;i<num;i++)
						{
							final String fieldName = htmlEscape(fields[i]);
							if(equalsIgnoreCaseNullable(toUpper(fieldName), "ID"))
							{
								continue;
							}
							final String oldfieldName = htmlEscape(oldfields[i]);
							// The same letter and digit checks apply here. A failing row throws
							// before the ALTER runs, so no column is changed.
							final String fieldType = checkSqlToken(htmlEscape(types[i]), "[A-Za-z]*");
							final String length = checkSqlToken(htmlEscape(lengths[i]), "\\s*\\d*\\s*");
							String theType = "";
							if(equalsIgnoreCaseNullable(fieldType, "DECIMAL"))
							{
								theType = " DECIMAL(14,2) NOT NULL DEFAULT '0'";
							}
							else if(equalsIgnoreCaseNullable(fieldType, "BOOL"))
							{
								theType = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
							}
							else if(equalsIgnoreCaseNullable(fieldType, "THREESTATES"))
							{
								theType = " TINYINT( 1 ) NOT NULL DEFAULT -1";
							}
							else if(equalsIgnoreCaseNullable(fieldType, "LIST"))
							{
								theType = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
							}
							else
							{
								if(isNotBlank(length))
								{
									theType = (fieldType + "(" + length + ") NULL");
								}
								else
								{
									theType = (fieldType + " NULL");
								}
							}
							// CHANGE renames and retypes in one clause. For example, oldfield
							// Color, field Colour, type VARCHAR and length 20 give "CHANGE `Color`
							// `Colour` VARCHAR(20) NULL".
							query += "CHANGE " + quoteIdentifier(oldfieldName) + " " + quoteIdentifier(htmlEscape(fieldName)) + " " + theType + " ,";
						}
						query = this.removeTrailingChar(query, ',');

						// The schema is altered before the metadata loop. A SQLException here
						// skips every metadata update, so both tables keep their old names.
						db.executeUpdate(query);
						// now we should update the coloum names
						for(int i=0;i<num;i++)
						{
							final String fieldName = htmlEscape(fields[i]);
							if(equalsIgnoreCaseNullable(toUpper(fieldName), "ID"))
							{
								continue;
							}
							final String oldfieldName = htmlEscape(oldfields[i]);
							final String fieldTitle = replaceIn("_", " ", fieldName);
							final String type2 = htmlEscape(types[i]);
							final String length2 = checkSqlToken(htmlEscape(lengths[i]), "\\s*\\d*\\s*");
							final String ListValues = htmlEscape(listValueS[i]);
							final String leng1 = isBlank(length2) ? "NULL" : length2;

							// Each row is found by its old name, so a rename moves its metadata
							// with it. The display flags and DisplayOrder are left as they were.
							query2= "UPDATE `" + _fields + "` SET " +
									"`FieldLabel` = '" + fieldTitle + "',"+
									"`FieldName` = '" + fieldName + "',"+
									"`DataType` = '" + type2 + "',"+
									"`Length` = " + leng1 + ","+
									"`ListValues` = '" + ListValues + "'"+
									" where `FieldName` = '" + oldfieldName + "'  ";
							db.executeUpdate(query2);
						}
						logActivity(request, ctx, db, translate2(ctx, "Updated") + " " + translate2(ctx, "Fields") + " " + translate2(ctx, "in") + ":" + table );
						ctx.setNotice("Specified Fields updated");
					}
					else
					{
						throwException("Fields not provided");
					}
				}
				catch(SQLException sqe)
				{

					this.logSqlError(db.getLastQuery(), sqe, ctx, this.getServletName());
				}				
				catch(Exception e)
				{
					ctx.setError(e.getMessage());	
				}
				this.appendReply(g, ctx, null);
			}
			// Updates a single column of one metadata row. fu names the column, and the generated
			// checkboxes and order box send ShowSearch, ShowView, ShowQuickForm, ShowOnPrintOut or
			// DisplayOrder. For example, fu=ShowSearch, fieldname=Shoe and val=0 gives UPDATE
			// `customers_cust_fields` SET `ShowSearch` = '0' where `FieldName` = 'Shoe'.
			if ((isNotNullString(this.getParamString(request, "efp"))) 	|| (isNotNullString(this.getParamString(request, "editfieldorder")))) 
			{

				try
				{

					String field = this.getCleanParam(request, "fieldname");

					String field_update = this.getCleanParam(request, "fu");
					String val = this.getCleanParam(request, "val");
					// The value is taken from val, or from order when val is blank.
					if(isBlank(val)) val = this.getCleanParam(request, "order");
					// A request whose fieldname equals its fu, ignoring case, is rejected before
					// any SQL is built.
					if(field.equalsIgnoreCase(field_update))
					{
						throw new Exception("Wrong data entry");
					}
					String query2= "UPDATE `" + _fields + "` SET " +
							quoteIdentifier(field_update) + " = " + quoteLiteral(val) +
							" where `FieldName` = " + quoteLiteral(field) + "  ";
					db.executeUpdate(query2);


				}
				catch(SQLException sqe)
				{

					this.logSqlError(db.getLastQuery(), sqe, ctx, this.getServletName());
				}				
				catch(Exception e)
				{
					ctx.setError(e.getMessage());	
				}
				this.appendReply(g, ctx, null);
			}			
			// Returns the HTML table of existing fields, in DisplayOrder order. loadtablestructure
			// loads this fragment into the exisitngfields container.
			if (isNotNullString(this.getParamString(request, "getfields"))) 
			{		

				if (isNotNullString(this.getParamString(request, "scriptname"))) 
				{
					// scriptname overrides the prefix, so the generated onclick handlers call the
					// functions defined by the page that requested the table.
					prefix = this.getSanitizedParam(request, "scriptname");
				}
				QueryResult results;
				String fieldsTable = "";
				final String theQuery = "SELECT * FROM `" + _fields + "` order by `DisplayOrder` asc";
				try
				{
					results = db.executeQuery(theQuery);

					fieldsTable += "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >" + "<thead><tr><th></th>"
					+ "             <th>" + translateLabel(ctx, "Field Name") + "</th>" + "    <th>" + translateLabel(ctx, "Data Type") + "</th>" + "    <th>"
					+ translateLabel(ctx, "Length") + "</th>" + "<th>" + translateLabel(ctx, "List Values") + "</th>" + "       <th title=\"Show In Search Forms\">"
					+ translateLabel(ctx, "In Search") + "</th>" + "<th title=\"Show When View the table data\">" + translateLabel(ctx, "In Views") + "</th>" + "            \n"
					+ "<th title=\"Show In Quick Registration Form\">" + translateLabel(ctx, "In Quick Form") + "</th>" + "<th title=\"Show On Transaction Printouts\">"
					+ translateLabel(ctx, "On Print Outs") + "</th>" + "<th>" +  translateLabel(ctx,"Display Order") + "</th>"

					+ "</tr>" + "             </thead>" + "<tbody>";

					while(results.next())
					{

						String dataType ="";
						int dataLength =-1;
						String lisString = "";
						dataType = results.getString("DataType");
						dataLength = results.getInt("Length");
						// The length text is shown only when the stored length is positive.
						// Otherwise the cell and the length passed to the edit and delete handlers
						// stay empty.
						if (dataLength > 0)
						{
							lisString=results.getString("Length");
						}
						// The stored type is normalised for display. BOOL also clears the length.
						// VARCHAR becomes STRING, which editdatasourcefield maps back to VARCHAR
						// to select the dropdown option. real becomes DECIMAL.
						if(equalsIgnoreCaseNullable(toUpper(dataType), "BOOL"))
						{
							dataType = "bool";
							lisString = "";
						}			
						if(equalsIgnoreCaseNullable(dataType, "VARCHAR"))
						{
							dataType = "STRING";
						}			
						if(equalsIgnoreCaseNullable(dataType, "real"))
						{
							dataType = "DECIMAL";
						}		

						// The edit link removes its row and opens the edit form with name, type,
						// length and list values. The delete link asks for confirmation and posts
						// deletefield. Each checkbox and the order box send an efp request when
						// changed.
						fieldsTable += "<tr><td><a onclick=\"$(this).parent().parent().remove(); " + prefix + "editdatasourcefield('"
								+ escapeSingleQuotes(results.getString("FieldName")) + "','" + toUpper(dataType) + "','" + lisString + "','" + escapeSingleQuotes(results.getString("ListValues")) + "');"
								+ "\" title=\"Edit Field: " + results.getString("FieldName") + "\">" + "<i class=\"taskicon fa fa-pencil\"/>" + "</a>"
								+ "<a onclick=\"" + prefix + "deldatasourcefield('" + escapeSingleQuotes(results.getString("FieldName"))
								+ "','" + toUpper(dataType) + "','" + lisString + "');" + "\" title=\"Delete Field: "
								+ results.getString("FieldName") + "\">" + "<i class=\"taskicon red fa fa-times \"  />"
								+ "</a>" + "</td>"

								+ "<td>" + results.getString("FieldName") + "</td>" + "<td>" + toUpper(dataType) + "</td>"
								+ "<td>" + lisString + "</td>" + "<td>" + results.getString("ListValues") + "</td>" + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + escapeSingleQuotes(results.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + (results.getInt("ShowSearch") == 1 ? " checked " : "")+ " /></td>"
								+ "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + escapeSingleQuotes(results.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + (results.getInt("ShowView") == 1 ? " checked " : "")+ " /></td>"
								+ "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=ShowQuickForm&rpMode=5&fieldname=" + escapeSingleQuotes(results.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + (results.getInt("ShowQuickForm") == 1 ? " checked " : "")+ " /></td>"
								+ "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname=" + escapeSingleQuotes(results.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + (results.getInt("ShowOnPrintOut") == 1 ? " checked " : "")+ " /></td>"
								+ "<td><input type=\"text\"  value=\"" + results.getString("DisplayOrder") + "\" onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + escapeSingleQuotes(results.getString("FieldName")) + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
								+ "</tr>";


					}
					// The closing tags and the table are appended only after every row is read. On
					// an exception, nothing from this branch reaches g, and the message goes to
					// ctx.
					this.appendString(g, fieldsTable + "</tbody></table></div>");
				}
				catch(Exception ce)
				{
					ctx.setError(ce.getMessage());
				}


			}

			break;

		default: 

			// The input names here (field[], field_type[], length[], ListValues[], ShowSearch[]
			// and the like, plus oldfield[] in the edit rows) must match the getParamValues names
			// above. The hidden addfieldstotable or edittablefields input selects the branch on
			// submit.
			this.appendString(g, "<div id=\"" + prefix + "datasourceedit\" class=\"datasourcedivs\" >"
					+ "<h3>" + translateLabel(ctx, "Existing Fields") + "</h3>" 
					+ " \t<div id=\"" + prefix + "exisitngfields\" >"
					+ "</div>"
					+ "<form id=\"" + prefix + "editid\"  "
					+ " rpMode=\"4\"  id=\"" + prefix + "regeditform\" resetHandler=\"" + prefix + "createreset2\" " + " action=\"Admin_Sett_CustFields.jsp\" method=\"post\" class=\"hideonprint \" >"
					+ "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
					+ "<input name=\"Table\" type=\"hidden\" id=\"" + prefix + "tablenameedit\" value=\"Table\" />"
					+ "<input id=\"" + prefix + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"

					+ "<label class='right'>"+translateLabel(ctx, "Additional Fields ")+"<a  onclick=\"$('#" + prefix + "tablefields2').append('<tr>" 
					+ " <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + prefix + "checkexistingfields(this)\\' /></td>" 
					+ " <td>'+" + prefix + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\'  class=\\'datatypelenghtinput\\'  /></td>" 
					+ "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\'  size=\\'4\\' class=\\'listvaluesinput\\'  /></td>  <td>" + renderCheckbox("ShowSearch[]") 
					+ "</td><td>" + renderCheckbox("ShowView[]") + "</td><td>" + renderCheckbox("ShowQuickForm[]") 
					+ "</td><td>" + renderCheckbox("ShowOnPrintOut[]") + "</td> <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'>"
					+ "<i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ Add field</a></label>"

					+ "\t<div >"
					+ "<table class=\"table table-condensed table-striped\" >" 
					+ "<thead>" 
					+ "<tr>" 
					+ "<th>"+translateLabel(ctx, "Field Name")+"</th>" 
					+ "<th>"+translateLabel(ctx, "Data Type")+"</th>" 
					+ "<th>"+translateLabel(ctx, "Length")+"</th>" 
					+ "<th>"+translateLabel(ctx, "List Values")+"</th>" 
					+ "<th title=\"Show In Search Forms\">"+translateLabel(ctx, "In Search")+"</th>" 
					+ "<th title=\"Show When View the table data\">"+translateLabel(ctx, "In Views")+"</th>" 
					+ "<th title=\"Show In Quick Reqgistration Form\">"+translateLabel(ctx, "In Quick Form")+"</th>" 
					+ "<th title=\"Show On Transaction Printouts\">"+translateLabel(ctx, "On Print Outs")+"</th>" 
					+ "<th></th>" 
					+ "</tr>" 
					+ "</thead>" 
					+ "<tbody  id=\"" + prefix + "tablefields2\">" 
					+ "</tbody>" 
					+ "</table>" 
					+ "</div>"
					+ "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"

					+ "</form>"
					+ "<form style=\" display: none;\" id=\"" + prefix + "editfiled\"  "
					+ " rpMode=\"4\"  id=\"" + prefix + "regeditform\" resetHandler=\"" + prefix + "createreset3\" " + " action=\"Admin_Sett_CustFields.jsp\" method=\"post\" class=\"hideonprint \" >"
					+ "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
					+ "<input name=\"Table\" type=\"hidden\" id=\"" + prefix + "tablenameedit3\" value=\"\" />"
					+ "<input id=\"" + prefix + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"


					+ "\t<div >"
					+ "<table class=\"table table-condensed table-striped\" >" 
					+ "<thead>" 
					+ "<tr>"
					+ "<th>"+translateLabel(ctx, "Field Name")+"</th>" 
					+ "<th>"+translateLabel(ctx, "Data Type")+"</th>" 
					+ "<th>"+translateLabel(ctx, "Length")+"</th>" 
					+ "<th>"+translateLabel(ctx, "List Values")+"</th>"
					+ "</tr>" 
					+ "</thead>" 
					+ "<tbody  id=\"" + prefix + "tablefields3\">" 
					+ "</tbody>" 
					+ "</table>" 
					+ "</div>"
					+ "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>"
					+ "</form>"
					+ "</div>"
					+ "     \n"
					+ "   \n"
					+ "   \n"
					+ "<script> ");

			// Emits the existingfields array that checkexistingfields consults, right after the
			// opening script tag.
			this.appendExistingFieldNames(g, prefix, db);

			// checkexistingfields clears a new name already present in that array, comparing in
			// upper case. Otherwise it normalises the name with ATOZatoz_0to9. defaultdatatpe
			// unlocks the length cell for DECIMAL, VARCHAR and LIST, and the list-values cell for
			// LIST only. The reset handlers empty the form rows and reload the field table.
			this.appendString(g, "\tvar " + prefix + "type='<select class=\"valid\" required onchange=\""+prefix+"defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> <option value=\"\">" + translateLabel(ctx, "Select")
					+ "</option>"
					+ "<optgroup label=\"DATE and TIME\">"
					+ "<option value=\"DATE\">" + translateLabel(ctx, "Date") + "</option>"
					+ "<option value=\"DATETIME\">" + translateLabel(ctx, "DateTime") + "</option>"
					+ "</optgroup>"
					+ "<optgroup label=\"TEXT/STRING\">"
					+ "<option value=\"VARCHAR\" default=\"30\">" + translateLabel(ctx, "Text") + "</option>"
					+ "<option value=\"TEXT\">" + translateLabel(ctx, "Large Text") + "</option>"
					+ "<option value=\"LIST\" default=\"30\">" + translateLabel(ctx, "List") + "</option>"
					+ "</optgroup>"
					+ "<optgroup label=\"NUMERIC\">"
					+ "<option value=\"INT\">" + translateLabel(ctx, "Integer") + "</option>"
					+ "<option value=\"DECIMAL\">" + translateLabel(ctx, "Decimal") + "</option>"
					+ "</optgroup>"
					+ "<optgroup label=\"BOOLEAN\">"
					+ "<option value=\"BOOL\">Boolean(YES/NO)</option>"
					+ "<option value=\"THREESTATES\">" + translateLabel(ctx, "Three States") + "</option>"
					+ "</optgroup>"
					+ "</select>';\n"
					+ "function " + prefix + "checkexistingfields(caller)\n"
					+ "{\n"
					+ "  if($.inArray($(caller).val().toUpperCase(), "
					+ prefix + "existingfields)!=-1)\n"
					+ "      {\n"
					+ " alert(\"Field \"+$(caller).val()+\" already exist in   " 
					+ ctx.getCustomerLabel() + " Main Table\")\n"
					+ " $(caller).val('');\n"
					+ "      }\n"
					+ "    else\n"
					+ "{\n"
					+ "   var sdata=$(caller).val();\n"
					+ "sdata=sdata.ATOZatoz_0to9()\n"
					+ "   $(caller).val(sdata);\n"
					+ "  // alert(sdata);\n"
					+ "}\n"
					+ "    \n"
					+ "}\n"
					+ "    "
					+ prefix+"lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
					+ "\tfunction "+prefix+"defaultdatatpe(obj)\n"
					+ "\t {\n"
					+ "\t//get the child\n"
					+ "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
					+ "\tif(data && data!='undefined'); else data=\"\";\n"	  
					+ "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
					+ " if(data=='' ) leninput.val(data);\n"
					+ " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
					+ "var  labea=$(obj.options[obj.selectedIndex]).attr('value');"
					+ " if($.inArray(labea, "+prefix+"lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
					+ " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
					+ "   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
					+ "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
					+ "\t // alert(data);\n"
					+ "\t }\n"
					+ "\t\n"
					+ "function " + prefix + "createreset2()\n"
					+ "\t {\n"
					+ "$('#" + prefix + "tablefields2').empty();\n"
					+ " " + prefix + "loadtablestructure();\n"
					+ "\t }\n"
					+ "function " + prefix + "createreset3()\n"
					+ "\t {\n"
					+ "$('#" + prefix + "tablefields3').empty();\n"
					+ " " + prefix + "loadtablestructure();\n"
					+ "$('#" + prefix + "editid').show();\n"
					+ "  //show edit form\n"
					+ " $('#" + prefix + "editfiled').hide();\n"
					+ "\t }\n"
					+ "function " + prefix + "loadtablestructure()\n"
					+ "     {\n" + "pU.geturl('Admin_Sett_CustFields.jsp?getfields=1&rpMode=5&scriptname=" + prefix + "'"
					+ "     ,'" + prefix + "exisitngfields');\n" + "     }\n"
					+ "function " + prefix + "editdatasourcefield(field,type,len,listvalues)\n"
					+ "{//hide adfield form\n" + "$('#" + prefix + "editid').hide();\n"
					+ "  //show edit form\n" + " $('#" + prefix + "editfiled').show();\n"
					+ " //$(this).parent().parent().remove();\n" + "  //update form\n"
					+ "   //\"" + prefix + "tablenameedit3\"\n" + "    // \"" + prefix + "Description3\"\n"
					+ "    tablrow=$('<tr>"
					+ " <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'"
					+ prefix + "checkexistingfields(this)\\' /></td>"
					+ " <td>'+"
					+ prefix + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' class=\\'datatypelenghtinput\\'  /></td>"
					+ "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\'  size=\\'4\\' class=\\'listvaluesinput\\'  /></td>"
					+ "  </tr>');\n"
					+ "$('#"
					+ prefix
					+ "tablefields3').append(tablrow);\n"
					+ "  //inputs=$('input','#"
					+ prefix
					+ "tablefields3');\n"
					+ "  inputs=$('input',tablrow);\n"
					+ " // alert(inputs.size());\n"
					+ "  $(inputs[0]).val(field);\n"
					+ "  $(inputs[1]).val(field);\n"
					+ "  $(inputs[2]).val(len);\n"
					+ "  $(inputs[3]).val(listvalues);\n"
					+ "  // inputs=$('select','#"
					+ prefix
					+ "tablefields3').eq(0);\n"
					+ "   inputs=$('select',tablrow).eq(0);\n"
					+ "   if(type=='STRING') type='VARCHAR';\n"
					+ "   inputs.val(type);\n"
					+ "   inputs.change();\n"
					+ "}\n"
					+ "   function "
					+ prefix
					+ "deldatasourcefield(field,type,len)\n"
					+ "   {\n"
					+ " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
					+ " {\n" 
					+ "var obj={\n"
					+ "\t\tField:field,\n"
					+ "save:1,\n"
					+ "deletefield:'1',\n"
					+ "rpMode:'5'\n"
					+ "}\n"
					+ "$.post('Admin_Sett_CustFields.jsp', obj,\n" 
					+ "function(data)\n"
					+ "{\n"
					+ "     //enable buttons controls\n"
					+ "     //alert(data);\n"
					+ "     var root = data.getElementsByTagName('reply').item(0);\n"
					+ "     //OrgDetails\n"
					+ "     if(root!=null)\n"
					+ "     {\n"
					+ "     status=root.getAttribute('Status');\n"
					+ "     if(status!=\"1\")\n"
					+ "     {\n"
					+ "                          pU.showErrorAlert(root.getAttribute('Error'));\n"
					+ "                          if(status==-1) pU.showScreenLoginLock();\n"
					+ "             return;\n"
					+ "     }\n"
					+ "     alert('Specified Coloum  Deleted');\n"
					+ "     "+prefix+"loadtablestructure();\n"
					+ "     }\n"
					+ "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
					+ "  },\"xml\"\n"
					+ ");\n"
					+ " }\n"
					+ "   }\n"
					+ "   \n"
					+ "      "
					+ prefix
					+ "loadtablestructure();\n"
					+ "</script>");
			break;

		}

		this.renderResponse(request, response, db, ctx, translateLabel(ctx, "Manage")+" " + ctx.getCustomerLabel () +" " +translateLabel(ctx, "Additional Information Fields"), g, mode);
	}
	// Writes JavaScript that pushes '__ID' and then every column name of `customers`, in upper
	// case, onto existingfields. The names come from result-set metadata, which describes the
	// columns even when the one-row LIMIT returns no rows. Metadata columns are numbered from 1,
	// hence the loop bounds. Any failure is rethrown unchecked.
	public void appendExistingFieldNames(final StringBuilder g, final String prefix, final MySqlDatabase db)
{

		String table="`customers`";

		

		try
		{
			// we add all the loaded data in the array
			
			this.appendString(g, "    var " + prefix + "existingfields=[];\n" + "  " + prefix
					+ "existingfields.push('__ID');//ID\n" + "   \n");

			// we execute the query and count how many 'fields' do we have
			final QueryResult results = db.executeQuery("SELECT * FROM "+table+" limit 0,1");
			final ResultSetMetaData metaData = results.getMetaData();
			int count = metaData.getColumnCount();
			for (int i = 1; i <= count; i++)
			{

				String name = metaData.getColumnName(i);
				this.appendString(g, prefix + "existingfields.push('" + name.toUpperCase() + "');\n");
			}

		}
		catch (Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}	
	/**
	 * Method getServletInfo
	 * 
	 * @see javax.servlet.Servlet#getServletInfo()
	 * @return String
	 */
	@Override
	public String getServletInfo()
	{
		return "Servlet/Page Admin_Sett_Pref";
	}

	// Wraps a name in backticks and doubles any backtick inside it, e.g. a`b becomes `a``b`. A
	// null name becomes `null`.
	private static String quoteIdentifier(final String name)
	{
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}

	// Quotes a value as a SQL string, doubling backslashes first and then single quotes. For
	// example, O'Brien becomes 'O''Brien', and a\ becomes 'a\\'.
	private static String quoteLiteral(final String value)
	{
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}

	// String.matches requires the whole value to match, so "[A-Za-z]*" accepts "VARCHAR" or "" but
	// rejects "INT(3)". Null is returned unchecked.
	private static String checkSqlToken(final String value, final String pattern)
	{
		if (value != null && !value.matches(pattern))
		{
			throw new IllegalArgumentException("Invalid field definition");
		}
		return value;
	}

	// The unchecked cast to the type variable is erased at runtime, so the original throwable,
	// checked or not, is thrown unchanged. The RuntimeException return type only lets callers
	// write throw rethrowUnchecked(t). The method never returns normally.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable throwable) throws T
	{
		throw (T) throwable;
	}
}
