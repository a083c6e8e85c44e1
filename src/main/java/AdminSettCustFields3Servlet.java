/*
 * Manages custom columns on the invoice_cust table and the matching metadata rows in
 * invoice_cust_fields, one metadata row per custom column. A request with rpMode 4 or 5 runs
 * whichever action flags it carries: delete, add, rename or retype, set one display flag, or list
 * existing fields. Any other mode outside 1 to 3 builds the admin page, with forms and inline
 * JavaScript that post those flags back to this servlet. Each path appends its output to one
 * StringBuilder, and the notice or error it leaves on the UserContext is what appendReply later
 * reports. renderResponse sends the result at the end.
 */
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns map here, and the generated JavaScript posts to the ".jsp" form of the path.
 */
@WebServlet(name = "Admin_Sett_CustFields3", urlPatterns = {
    "/Admin_Sett_CustFields3",
    "/Admin_Sett_CustFields3.jsp"
})
public class AdminSettCustFields3Servlet extends BaseServlet {
    // Data types accepted for new or changed columns, checked by checkedType after trimming and
    // upper-casing. These are the same values the generated data type select offers.
    private static final Set<String> FIELD_TYPES = new HashSet<>(Arrays.asList(
            "DATE", "DATETIME", "VARCHAR", "TEXT", "LIST", "INT", "DECIMAL", "BOOL", "THREESTATES"));
    // The only column names the efp/editfieldorder action may write. The chosen name is placed
    // directly inside backticks in the UPDATE, so it must come from this set. Each name matches an
    // "fu" value that the generated checkboxes and order inputs send.
    private static final Set<String> EDITABLE_COLUMNS = new HashSet<>(Arrays.asList(
            "ShowSearch", "ShowView", "ShowWrite", "EditOnPrintPage", "PrintableOnPrintPage", "DisplayPosition", "DisplayOrder"));

    // Runs page setup and the access check, then either handles the action flags (modes 4 and 5)
    // or emits the admin page (the default case). Every case then falls through to the single
    // renderResponse call after the switch.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
        renderPage(request, response, ctx, db);
        // Module access is checked with id "183" before any action in the switch runs.
        hasModuleAccess(request, ctx, db, "183", true);

        // Prefix for every generated element id and JavaScript function name, so the callbacks
        // emitted below can find their own elements. The getfields action may replace it with the
        // "scriptname" parameter.
        String prefix = getScriptName(request);
        StringBuilder builder = new StringBuilder();
        // Selects the branch. Modes 1 to 3 add nothing to the body, 4 and 5 run the action blocks,
        // and any other value renders the full page.
        int rpMode = getIntParam(request, "rpMode");
        String title = ctx.getInvoiceLabel() + " Add Fields";
        // The data table whose columns are added, changed and dropped. Column names stored in
        // structuretable must track the columns in this table.
        String tablename = "invoice_cust";
        String structuretable = "invoice_cust_fields";

        switch(rpMode)
        {
             case 1:
             case 2:
             case 3:
                break;
             // Modes 4 and 5 share one path. Each action flag is tested on its own, so a request
             // carrying several flags runs several blocks in this order, each appending to the
             // same builder.
             case 4:
              case 5:
                 // Delete action, sent by the page's deldatasourcefield function with Field,
                 // deletefield=1 and rpMode=5.
                 if(isNotNullString(getParamString(request, "deletefield")))
                  {
                     // Starts empty. If a SQLException is caught, it stays empty and nothing
                     // visible is appended.
                     String reply = "";
                      try{
                          String Field  = getSanitizedParam(request, "Field" ); 
                     if(isBlank(Field))throwException("No Field  Provided");
                     // The column is dropped before its metadata row is deleted. If the DROP
                     // throws, the DELETE is skipped, so the metadata row is kept for a column
                     // that still exists.
                     String sql= "ALTER TABLE `"+tablename+"` DROP `"+quoteName(Field)+"`";
                     db.executeUpdate(sql);
                     db.executeUpdate("DELETE FROM `"+structuretable+"` WHERE `FieldName` = '"+quoteValue(Field)+"' ");
                     logActivity(request, ctx, db, translate2(ctx , "Removed")+" "+ translate2(ctx , "Field")+" "+Field+" "+ translate2(ctx , "from")+":"+title);
                     ctx.setNotice("Specified Field  Deleted");

                     // The client parses this element. Status "1" means success, and any other
                     // value makes it show the Error attribute.
                     reply="<reply ";
                     reply+="Status=\""+1+"\" ";
                     reply+="Msg=\"Specified Field  Deleted\" ";
                     reply+=" />";
                      }catch(SQLException e)
                      {
                             // SQL failures are only logged here. No reply element is built, so
                             // the client finds no reply root and shows its generic server error.
                             logSqlError(db.getLastError(), e, ctx , getServletName());
                       }
                    catch(Exception e)
                 {
                 // Any other failure, including the blank-Field check, yields Status 0. The
                 // exception message is placed in both Error and Msg.
                 reply="<reply ";
                 reply+="Status=\""+0+"\" ";
                 reply+="Error=\""+e.getMessage()+"\" ";
                 reply+="Msg=\""+e.getMessage()+"\" ";
                 reply+=" />";
                            }

                          appendString(builder,reply);
                          // The delete reply is finished here, before the later blocks run and
                          // before renderResponse is called.
                          finishResponse(response, builder);                           
                }
                 // Add action, posted by the add form (hidden addfieldstotable=1). Every column
                 // from the submitted rows goes into one ALTER TABLE, and every metadata row goes
                 // into one multi-row INSERT.
                 if(isNotNullString(getParamString(request, "addfieldstotable")))
                 {
                        try{
                            // These arrays are read in parallel at the same index i. Each one must
                            // have at least as many entries as field[], or the loop throws and the
                            // error reaches ctx.setError.
                            String[] field = getParamValues(request, "field[]");
                            String[] field_type = getParamValues(request, "field_type[]");
                            String[] length = getParamValues(request, "length[]");
                            String[] ShowSearch = getParamValues(request, "ShowSearch[]");
                            String[] ShowView = getParamValues(request, "ShowView[]");
                            String[] ListValues = getParamValues(request, "ListValues[]");
                            String[] ShowWrite = getParamValues(request, "ShowWrite[]");
                            String[] EditOnPrintPage = getParamValues(request, "EditOnPrintPage[]");
                            String[] PrintableOnPrintPage = getParamValues(request, "PrintableOnPrintPage[]");
                            String[] DisplayPosition = getParamValues(request, "DisplayPosition[]");



                           // With no field[] entries, the else branch throws "No Additional Fields
                           // Provided" and no SQL runs.
                           int I=lengthOf(field);
                          if(I>0){
                           // Built up as "ALTER TABLE `invoice_cust` ADD `a` ... ,ADD `b` ... ,".
                           // The trailing comma is stripped after the loop.
                           String FIELDS_STR="  ALTER TABLE `"+tablename+"` ";
                           String STRUCT_DATA="INSERT INTO `"+structuretable+"` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ListValues`,`ShowWrite` ,`EditOnPrintPage`,`PrintableOnPrintPage`,`DisplayPosition`) VALUES ";
                           for(int i=0;i<I;i++)
                           {
                              field[i]=htmlEscape(field[i]);
                              // the ID column is managed by the table itself
                              if(equalsIgnoreCaseNullable(toUpper(field[i]), "ID"))continue;
                              // The label is derived from the name by turning underscores into
                              // spaces, e.g. "Due_Date" becomes "Due Date".
                              String FIELD_LABEL=replaceIn("_"," ",field[i]);
                              // An unknown type or a non-numeric length throws here. Both
                              // statements only run after the loop, so one bad row aborts the
                              // whole batch before the database is touched.
                              field_type[i]=checkedType(htmlEscape(field_type[i]));
                              length[i]=checkedLength(htmlEscape(length[i]));
                              String definition;
                              // The type picks the column definition. DECIMAL is always (14,2) and
                              // ignores the length. BOOL and THREESTATES are TINYINT(1) with
                              // defaults 0 and -1. LIST is a VARCHAR of the given length. Other
                              // types use "TYPE(len) NULL", or "TYPE NULL" when the length is
                              // blank, e.g. VARCHAR with 30 gives "VARCHAR(30) NULL".
                              if(equalsIgnoreCaseNullable(field_type[i], "DECIMAL"))definition=" DECIMAL(14,2) NOT NULL DEFAULT '0'";
                            else if(equalsIgnoreCaseNullable(field_type[i], "BOOL"))definition=" TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            else if(equalsIgnoreCaseNullable(field_type[i], "THREESTATES"))definition=" TINYINT( 1 ) NOT NULL DEFAULT -1";
                            else if(equalsIgnoreCaseNullable(field_type[i], "LIST"))definition=" VARCHAR( "+length[i]+") NOT NULL DEFAULT ''";
                            else if(isNotBlank(length[i]))definition=field_type[i]+"("+length[i]+") NULL";
                            else definition=field_type[i]+" NULL";
                            FIELDS_STR+="ADD `"+quoteName(field[i])+"` "+definition+" ,";
                            ShowSearch[i]=htmlEscape(ShowSearch[i]);
                            ShowView[i]=htmlEscape(ShowView[i]);
                            ListValues[i]=htmlEscape(ListValues[i]);
                            ShowWrite[i]=htmlEscape(ShowWrite[i]);
                            EditOnPrintPage[i]=htmlEscape(EditOnPrintPage [i]);
                            PrintableOnPrintPage[i]=htmlEscape(PrintableOnPrintPage[i]);
                            DisplayPosition[i]=htmlEscape(DisplayPosition[i]);
                            // Unset flags are stored as "0" rather than blank.
                            if(isBlank(ShowSearch[i]))ShowSearch[i]="0";
                            if(isBlank(ShowView[i]))ShowView[i]="0";
                            if(isBlank(ShowWrite[i]))ShowWrite[i]="0";
                            if(isBlank(EditOnPrintPage[i]))EditOnPrintPage[i]="0";
                            if(isBlank(PrintableOnPrintPage[i]))PrintableOnPrintPage[i]="0";
                            if(isBlank(DisplayPosition[i]))DisplayPosition[i]="0";
                            // A blank length becomes the SQL keyword NULL and is written unquoted.
                            // Any other length is digits only after checkedLength, so it is also
                            // written unquoted.
                            if(isBlank(length[i]))length[i]="NULL";
                            // Appends one "( ... ) ," tuple per field, in the same column order as
                            // the INSERT header.
                            STRUCT_DATA+="('"+quoteValue(FIELD_LABEL)+"','"+quoteValue(field[i])+"', '"+quoteValue(field_type[i])+"', "+length[i]+", '"+quoteValue(ShowSearch[i])+"', '"+quoteValue(ShowView[i])+"', '"+quoteValue(ListValues[i])+"','"+quoteValue(ShowWrite[i])+"' ,'"+quoteValue(EditOnPrintPage[i])+"','"+quoteValue(PrintableOnPrintPage[i])+"','"+quoteValue(DisplayPosition[i])+"') ,";
                 }
                     FIELDS_STR=removeTrailingChar(FIELDS_STR, ',');
                     STRUCT_DATA=removeTrailingChar(STRUCT_DATA, ',');
                     // The ALTER runs before the INSERT. If the INSERT affects zero rows and
                     // throws, the new columns are already in place.
                     db.executeUpdate(FIELDS_STR);
                     if(db.executeUpdate(STRUCT_DATA)==0)throwException("Could Not Alter Table Reason: " );
                     logActivity(request, ctx, db, translate2(ctx , "Added") + " "+ translate2(ctx , "Fields")+" "+ translate2(ctx , "to")+":"+title);
                     ctx.setNotice("Specified Fields added");
                 }else throwException("No Additional Fields Provided");

                           }catch(SQLException e)
                      {
                             logSqlError(db.getLastError(), e, ctx , getServletName());
                       }
                 catch(Exception e)
                 {
                     ctx.setError(e.getMessage());
                 }
                     // Reports the notice or error left on ctx for this action.
                     appendReply(builder, ctx,null);
                 }
                 // Edit action from the hidden edit form. A first pass validates every row and
                 // builds one ALTER TABLE with CHANGE clauses. Only after that ALTER succeeds does
                 // a second pass update each metadata row.
                 if(isNotNullString(getParamString(request, "edittablefields")) )
                 {
                     try{
                         String query = "";
                            String[] oldfield = getParamValues(request, "oldfield[]");
                            String[] field = getParamValues(request, "field[]");
                            String[] field_type = getParamValues(request, "field_type[]");
                            String[] length = getParamValues(request, "length[]");
                            String[] ListValues = getParamValues(request, "ListValues[]");
                           int I=lengthOf(field);
                          if(I>0){
                           query="                ALTER TABLE `"+tablename+"` ";

                           for(int i=0;i<I;i++){
                               String name=htmlEscape(field[i]);
                               if(equalsIgnoreCaseNullable(toUpper(name), "ID"))continue;
                               // oldfield[] carries the current column name at the same index as
                               // the new name in field[]. The page fills both with the same value,
                               // so an unchanged name keeps the column name.
                               String oldname=htmlEscape(oldfield [i]);
                               String type=checkedType(htmlEscape(field_type[i]));
                               // Validated here. An invalid type or length throws before any
                               // statement runs.
                               String len=checkedLength(htmlEscape(length[i]));
                               String definition;
                               if(equalsIgnoreCaseNullable(type, "DECIMAL"))definition=" DECIMAL(14,2) NOT NULL DEFAULT '0'";
                            else if(equalsIgnoreCaseNullable(type, "BOOL"))definition=" TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            else if(equalsIgnoreCaseNullable(type, "THREESTATES"))definition=" TINYINT( 1 ) NOT NULL DEFAULT -1";
                            else if(equalsIgnoreCaseNullable(type, "LIST"))definition=" VARCHAR( "+len+") NOT NULL DEFAULT ''";
                            else if(isNotBlank(len))definition=type+"("+len+") NULL";
                            else definition=type+" NULL";
                            // CHANGE renames and redefines in one clause, e.g. old "Due" and new
                            // "DueDate" of type DATE give "CHANGE `Due` `DueDate` DATE NULL".
                            query+="CHANGE `"+quoteName(oldname)+"` `"+quoteName(htmlEscape(name))+"` "+definition+" ,";
                           }
                           query=removeTrailingChar(query, ',');

                     // If the ALTER throws a SQLException, the metadata loop below never runs, so
                     // metadata still describes the old columns.
                     db.executeUpdate(query);
                     // Second pass over the same rows. Types and lengths are not rechecked here,
                     // because every non-ID row already passed checkedType and checkedLength in
                     // the first loop.
                     for(int i=0;i<I;i++){
                              field[i]=htmlEscape(field[i]);
                              if(equalsIgnoreCaseNullable(toUpper(field[i]), "ID"))continue;
                               oldfield[i]=htmlEscape(oldfield [i]);
                              String FIELD_LABEL=replaceIn("_"," ",field[i]);
                              field_type[i]=htmlEscape(field_type[i]);
                              length[i]=htmlEscape(length[i]);
                              ListValues[i]=htmlEscape(ListValues[i]);
                            if(isBlank(length[i]))length[i]="NULL";
                            query="UPDATE `"+structuretable+"` SET ";
                            query+="`FieldLabel` = '"+quoteValue(FIELD_LABEL)+"',";
                            query+="`FieldName` = '"+quoteValue(field[i])+"',";
                            query+="`DataType` = '"+quoteValue(field_type[i])+"',";
                            query+="`Length` = "+length[i]+",";
                            query+="`ListValues` = '"+quoteValue(ListValues[i])+"'";
                            // Matched on the old name so that a renamed field's row is found and
                            // given its new name.
                            query+=" where `FieldName` = '"+quoteValue(oldfield[i])+"'  ";
                            db.executeUpdate(query);
                 }
                     logActivity(request, ctx, db, translate2(ctx , "Updated") + " "+ translate2(ctx , "Fields")+" "+ translate2(ctx , "in")+":"+title);
                     ctx.setNotice("Specified Fields updated");
                 }else throwException("Fields not provided");

                           }catch(SQLException e)
                      {
                             logSqlError(db.getLastError(), e, ctx , getServletName());
                       }
                 catch(Exception e)
                 {
                     ctx.setError(e.getMessage());
                 }
                     appendReply(builder, ctx,null);
                 }
                    // Single-cell update sent by the checkboxes and the order box in the listed
                    // fields table. fu names the column, fieldname the row and val the new value.
                    if(isNotNullString(getParamString(request, "efp")) || isNotNullString(getParamString(request, "editfieldorder")) )
                 {
                     try
                     {
                         String fieldname = getCleanParam(request, "fieldname");
                         String fu = getCleanParam(request, "fu");
                         String val = getCleanParam(request, "val");
                        // When val is blank, the value is taken from the "order" parameter
                        // instead.
                        if(isBlank( val))val = getCleanParam(request, "order");
                        if(fieldname.equalsIgnoreCase(fu))throw new Exception("Wrong data entry");
                        // Rejects any column name outside EDITABLE_COLUMNS before fu is placed
                        // into the SQL as an identifier.
                        if(!EDITABLE_COLUMNS.contains(fu))throw new Exception("Wrong data entry");
                        String  query="UPDATE `"+structuretable+"` SET ";
                        query+="`"+fu+"` = '"+quoteValue(val)+"'";
                        query+=" where `FieldName` = '"+quoteValue(fieldname)+"'  ";
                        db.executeUpdate(query);
                     }catch(SQLException e)
                     {
                         logSqlError(db.getLastError(), e, ctx , getServletName());
                     }catch(Exception e)
                     {
                         ctx.setError(e.getMessage());
                     }
                     appendReply(builder, ctx,null);
                 }
                   // Returns the existing fields table as an HTML fragment. The page's
                   // loadtablestructure loads it into the exisitngfields div.
                   if(isNotNullString(getParamString(request, "getfields")))
                   {
                       // A scriptname parameter replaces prefix, so the onclick handlers in the
                       // rows call the functions defined by the requesting page.
                       if(isNotNullString(getParamString(request, "scriptname")))
                       prefix=getSanitizedParam(request, "scriptname"); 
                    try
                    {
                         // Rows are listed in DisplayOrder, the value edited through the text
                         // inputs below.
                         QueryResult res = db.executeQuery("SELECT * FROM `"+structuretable+"` order by `DisplayOrder` asc");
                        String Message=  "<div class=\"scrolldiv table-responsive\">"
                                + "<table class=\"table table-condensed table-striped table-hover\" >"
                                + "<thead><tr><th></th> "
                                + "            <th>"+translateLabel(ctx , "Field Name")+"</th>"
                                + "    <th>"+translateLabel(ctx , "Data Type")+"</th>"
                                + "    <th>"+translateLabel(ctx , "Length")+"</th>"
                                + "<th>"+translateLabel(ctx , "List Values")+"</th>"
                                + "       <th title=\"Show In Search Forms\">"+translateLabel(ctx , "In Search")+"</th>"
                                + "<th title=\"Show When View the table data\">"+translateLabel(ctx , "In Views")+"</th>"
                                + "            \n"
                                + "<th title=\"Show In During Invoice Writing\">"+translateLabel(ctx , "Show Write")+"</th>"
                                + "<th title=\"Editable On Invoice Print Page\">"+translateLabel(ctx , "Edit On Print Page")+"</th>"
                                + "<th title=\"Printable On Invoice Print Page\">"+translateLabel(ctx , "Printable")+"</th>"
                                + "<th title=\"Display Position  On Invoice Print Page\">"+translateLabel(ctx , "Display at Top")+"</th>"
                        + "<th>"+translateLabel(ctx , "Display Order")+"</th>"
                                + "</tr>"
                                + "             </thead>"
                                + "<tbody>";

                         while(res.next())
                         {
                             // Display type names are normalised. BOOL (any case) becomes "bool"
                             // with its length cleared, VARCHAR shows as STRING and real as
                             // DECIMAL, and all are upper-cased when written out.
                             String dt=res.getString("DataType");
                             String length="";
                              // A length is shown only when the stored Length is above zero, so
                              // NULL or 0 shows as blank.
                              if(res.getInt("Length")>0)length=res.getString("Length");
                             if(equalsIgnoreCaseNullable(toUpper(dt), "BOOL"))
                              { dt="bool";
                                 length="";
                              }
                             if(equalsIgnoreCaseNullable(dt, "VARCHAR"))dt="STRING";
                             if(equalsIgnoreCaseNullable(dt, "real"))dt="DECIMAL";
                       // The edit link removes its own row and opens the edit form through
                       // editdatasourcefield, which maps STRING back to VARCHAR. The delete link
                       // asks for confirmation through deldatasourcefield. Each checkbox sends efp
                       // with its column as fu and val 1 or 0. The DisplayOrder box sends its
                       // typed value.
                       Message+="<tr><td><a onclick=\"$(this).parent().parent().remove(); "+prefix+"editdatasourcefield('"+res.getString("FieldName")+"','"+toUpper(dt)+"','"+length+"','"+res.getString("ListValues")+"');\" title=\"Edit Field: "+res.getString("FieldName")+"\">"
                               + "<i class=\"taskicon fa fa-pencil\"/>"
                               + "</a>"
                               + "<a onclick=\""+prefix+"deldatasourcefield('"+res.getString("FieldName")+"','"+toUpper(dt)+"','"+length+"');\" title=\"Delete Field: "+res.getString("FieldName")+"\">"
                               + "<i class=\"taskicon red fa fa-times \"  />"
                               + "</a>"
                               + "</td>"
                               + "<td>"+res.getString("FieldName")+"</td>"
                                + "<td>"+toUpper(dt)+"</td>"
                                + "<td>"+length+"</td>"
                                + "<td>"+res.getString("ListValues")+"</td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname="+res.getString("FieldName")+"&val='+(this.checked?1:0))\" "+(res.getInt("ShowSearch")==1?" checked ":"")+" /></td>"
                               + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=ShowView&rpMode=5&fieldname="+res.getString("FieldName")+"&val='+(this.checked?1:0))\" "+(res.getInt("ShowView")==1?" checked ":"")+" /></td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=ShowWrite&rpMode=5&fieldname="+res.getString("FieldName")+"&val='+(this.checked?1:0))\" "+(res.getInt("ShowWrite")==1?" checked ":"")+" /></td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=EditOnPrintPage&rpMode=5&fieldname="+res.getString("FieldName")+"&val='+(this.checked?1:0))\" "+(res.getInt("EditOnPrintPage")==1?" checked ":"")+" /></td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=PrintableOnPrintPage&rpMode=5&fieldname="+res.getString("FieldName")+"&val='+(this.checked?1:0))\" "+(res.getInt("PrintableOnPrintPage")==1?" checked ":"")+" /></td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=DisplayPosition&rpMode=5&fieldname="+res.getString("FieldName")+"&val='+(this.checked?1:0))\" "+(res.getInt("DisplayPosition")==1?" checked ":"")+" /></td>"
                        + "<td><input type=\"text\"  value=\""+res.getString("DisplayOrder")+"\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname="+res.getString("FieldName")+"&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                                + "</tr>";
                         }
                           Message+="</tbody></table></div>";
                           appendString( builder, Message);

                    }catch(Exception e)
                    {
                        // Any failure here, SQL included, only sets the ctx error. No reply is
                        // appended in this block.
                        ctx.setError(e.getMessage());
                    }
                 }

                break;
             // Full page. It has the add form posting addfieldstotable, a hidden edit form posting
             // edittablefields, an empty exisitngfields div that loadtablestructure fills, and the
             // script.
             default:
              appendString( builder, "");
        
                // The "Add field" link appends a row template whose input names (field[],
                // field_type[] through prefix+"type", length[], ListValues[] and the flag
                // checkboxes) match the arrays the add action reads.
                appendString(builder,"<div id=\""+prefix+"datasourceedit\" class=\"datasourcedivs\" >"
                        + "<h3>"+translateLabel(ctx , "Existing Fields")+"</h3>"
                        + " \t<div id=\""+prefix+"exisitngfields\" >"
                        + "</div>"
                        + "<form "
                         + "id=\""+prefix+"editid\"  "
                        + " rpMode=\"4\" id=\""+prefix+"regeditform\" resetHandler=\""+prefix+"createreset2\"  action=\"Admin_Sett_CustFields3.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\""+prefix+"tablenameedit\" value=\"Table\" />"
                        + "<input id=\""+prefix+"Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                         + "<label class='right'>"+translateLabel(ctx , "Additional Fields")+" <a "
                        + " onclick=\"$('#"+prefix+"tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'"+prefix+"checkexistingfields(this)\\' /></td> <td>'+"+prefix+"type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\'  class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> <td>"+renderCheckbox("ShowSearch[]")+"</td><td>"+renderCheckbox("ShowView[]")+"</td><td>"+renderCheckbox("ShowWrite[]")+"</td><td>"+renderCheckbox("EditOnPrintPage[]")+"</td><td>"+renderCheckbox("PrintableOnPrintPage[]")+"</td><td>"+renderCheckbox("DisplayPosition[]")+"</td> <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ "+translateLabel(ctx , "Add field")+"</a></label>"
                        + "\t<div >"
                       + "<table class=\"table table-condensed table-striped\" >"
                       + "<thead>"
                       + "<tr>"
                       + "<th>"+translateLabel(ctx , "Field Name")+"</th>"
                       + "<th>"+translateLabel(ctx , "Data Type")+"</th>"
                       + "<th>"+translateLabel(ctx , "Length")+"</th>"
                       + "<th>"+translateLabel(ctx , "List Values")+"</th>"
                       + "<th title=\"Show In Search Forms\">"+translateLabel(ctx , "In Search")+"</th>"
                       + "<th title=\"Show When View the table data\">"+translateLabel(ctx , "In Views")+"</th>"
                       + "<th title=\"Show In During Invoice Writing\">"+translateLabel(ctx , "Show Write")+"</th>"
                       + "<th title=\"Editable On Invoice Print Page\">"+translateLabel(ctx , "Edit On Print Page")+"</th>"
                       + "<th title=\"Printable On Invoice Print Page\">"+translateLabel(ctx , "Printable")+"</th>"
                       + "<th title=\"Display Position  On Invoice Print Page\">"+translateLabel(ctx , "Display at Top")+"</th>"
                       + "<th></th>"
                       + "</tr>"
                       + "</thead>"
                       + "<tbody  id=\""+prefix+"tablefields2\">"
                                + "</tbody>"
                                + "</table>"
                                + "</div>"
                                + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
                                + "</form>"
                                + "<form style=\" display: none;\" id=\""+prefix+"editfiled\"   rpMode=\"4\"  id=\""+prefix+"regeditform\" resetHandler=\""+prefix+"createreset3\"  action=\"Admin_Sett_CustFields3.jsp\" method=\"post\" class=\"hideonprint \" >"
                                + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                                + "<input name=\"Table\" type=\"hidden\" id=\""+prefix+"tablenameedit3\" value=\"\" />"
                                + "<input id=\""+prefix+"Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"

                                + "\t<div >"
                               + "<table class=\"table table-condensed table-striped\" >"
                               + "<thead>"
                               + "<tr>"
                               + "<th>"+translateLabel(ctx , "Field Name")+"</th>"
                               + "<th>"+translateLabel(ctx , "Data Type")+"</th>"
                               + "<th>"+translateLabel(ctx , "Length")+"</th>"
                               + "<th>"+translateLabel(ctx , "List Values")+"</th>"
                               + "</tr>"
                               + "</thead>"
                               + "<tbody  id=\""+prefix+"tablefields3\">"
                                        + "</tbody>"
                                        + "</table>"
                                        + "</div>"
                                        + "<label > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></label>"
                                        + "</form>"
                                        + "</div>"
                                        + "     \n"
                                        + "   \n"
                                        + "   \n"
                                        + "<script> ");
                                 // Emits the existingfields array first, inside the opened script
                                 // tag, so checkexistingfields can test new names against it.
                                 writeExistingFieldsScript( builder,  prefix, db);
                                 // The select's option values match FIELD_TYPES. VARCHAR and LIST
                                 // carry a default length of 30, which defaultdatatpe copies into
                                 // an empty length box. The length box is editable only for
                                 // DECIMAL, VARCHAR and LIST, and the list values box only for
                                 // LIST. The reset handlers clear their form and reload the table.
                                 // editdatasourcefield fills oldfield[] and field[] with the same
                                 // name. deldatasourcefield posts the delete action and reads the
                                 // reply's Status. The final statement loads the table when the
                                 // page opens.
                                 appendString(builder,"\tvar "+prefix+"type='<select class=\"valid\" required  onchange=\""+prefix+"defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> <option value=\"\">"+translateLabel(ctx , "Select")+"</option><optgroup label=\"DATE and TIME\"><option value=\"DATE\">"+translateLabel(ctx , "Date")+"</option><option value=\"DATETIME\">"+translateLabel(ctx , "DateTime")+"</option></optgroup><optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">"+translateLabel(ctx , "Text")+"</option><option value=\"TEXT\">"+translateLabel(ctx , "Large Text")+"</option><option value=\"LIST\" default=\"30\">"+translateLabel(ctx , "List")+"</option></optgroup><optgroup label=\"NUMERIC\"><option value=\"INT\">"+translateLabel(ctx , "Integer")+"</option><option value=\"DECIMAL\">"+translateLabel(ctx , "Decimal")+"</option></optgroup><optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">"+translateLabel(ctx , "Three States")+"</option></optgroup></select>';\n"
                                + "function "+prefix+"checkexistingfields(caller)\n"
                              + "{\n"
                                + "  if($.inArray($(caller).val().toUpperCase(), "+prefix+"existingfields)!=-1)\n"
                                + "      {\n"
                                + " alert(\"Field \"+$(caller).val()+\" already exist in   "+ctx.getInvoiceLabel()+" Main Table\")\n"
                                +" $(caller).val('');\n"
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
                               + "    "+prefix+"lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
                                + "\tfunction "+prefix+"defaultdatatpe(obj)\n"
                              + "\t {\n"
                                + "\t//get the child\n"
                                + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
                                + "\tif(data && data!='undefined'); else data=\"\";\n"
                                + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
                                + " if(data=='' ) leninput.val(data);\n"
                                + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                                + " var labea=$(obj.options[obj.selectedIndex]).attr('value');"
                                + " if($.inArray(labea, "+prefix+"lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
                                + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                                + "   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
                                + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
                                + "\t // alert(data);\n"
                               + "\t }\n"
                                + "\t\n"
                                + "function "+prefix+"createreset2()\n"
                                + "\t {\n"
                                + "$('#"+prefix+"tablefields2').empty();\n"
                                + " "+prefix+"loadtablestructure();\n"
                                + "\t }\n"

                                + "function "+prefix+"createreset3()\n"
                                + "\t {\n"
                                + "$('#"+prefix+"tablefields3').empty();\n"
                                + " "+prefix+"loadtablestructure();\n"
                                + "$('#"+prefix+"editid').show();\n"
                                + "  //show edit form\n"
                                + " $('#"+prefix+"editfiled').hide();\n"
                                + "\t }\n"


                                + "function "+prefix+"loadtablestructure()\n"
                                + "     {\n"
                               + "pU.geturl('Admin_Sett_CustFields3.jsp?getfields=1&rpMode=5"
                                + "&scriptname="+prefix+"'"
                                + "     ,'"+prefix+"exisitngfields');\n"
                                + "     }\n"
                                + "function "+prefix+"editdatasourcefield(field,type,len,listvalues)\n"
                               + "{//hide adfield form\n"
                                + "$('#"+prefix+"editid').hide();\n"
                                + "  //show edit form\n"
                                + " $('#"+prefix+"editfiled').show();\n"
                                + " //$(this).parent().parent().remove();\n"
                                + "  //update form\n"
                                + "   //\""+prefix+"tablenameedit3\"\n"
                                + "    // \""+prefix+"Description3\"\n"
                                + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'"+prefix+"checkexistingfields(this)\\' /></td> <td>'+"+prefix+"type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> </tr>');\n"
                                + "$('#"+prefix+"tablefields3').append(tablrow);\n"
                                + "  //inputs=$('input','#"+prefix+"tablefields3');\n"
                                + "  inputs=$('input',tablrow);\n"
                                +" // alert(inputs.size());\n"
                                + "  $(inputs[0]).val(field);\n"
                                + "  $(inputs[1]).val(field);\n"
                                + "  $(inputs[2]).val(len);\n"
                                + "  $(inputs[3]).val(listvalues);\n"
                                + "  // inputs=$('select','#"+prefix+"tablefields3').eq(0);\n"
                                + "   inputs=$('select',tablrow).eq(0);\n"
                                + "   if(type=='STRING') type='VARCHAR';\n"
                                + "   inputs.val(type);\n"
                                + "   inputs.change();\n"
                              + "}\n"
                                + "   function "+prefix+"deldatasourcefield(field,type,len)\n"
                                + "   {\n"
                                + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
                                + " {\n"
                                 + "var obj={\n"
                                + "\t\tField:field,\n"
                                + "save:1,\n"
                                + "deletefield:'1',\n"
                              + "rpMode:'5'\n"
                                + "}\n"
                                + "$.post('Admin_Sett_CustFields3.jsp', obj,\n"
                                + "function(data)\n"
                                + "{\n"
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
                                + "      "+prefix+"loadtablestructure();\n"

                                + "</script>");
                                 break;
                         
                    }
 // Runs for every mode, sending the builder with a title built from the invoice label.
 renderResponse( request, response, db, ctx,translateLabel(ctx , "Manage")+" "+ctx.getInvoiceLabel()+" "+translateLabel(ctx , "Additional Information Fields"), builder, rpMode);
     } 

    // Writes JavaScript that lists the upper-cased column names of the invoice table, plus "__ID".
    // The page uses this list to refuse new field names that already exist there.
    @SneakyThrows
    public void writeExistingFieldsScript(StringBuilder builder, String prefix, MySqlDatabase db) {
        String path = "`invoice`";
        appendString(builder,"    var "+prefix+"existingfields=[];\n"
                + "  "+prefix+"existingfields.push('__ID');//ID\n"
                + "   \n");
                // Only the result set metadata is read, so a single row is fetched at most. Column
                // names come from the metadata even when the table has no rows.
                String query="SELECT * FROM "+path+" limit 0,1";
                 ResultSetMetaData metaData = db.executeQuery(query).getMetaData();
                // JDBC column indexes start at 1, so the loop runs from 1 to columnCount
                // inclusive.
                int columnCount = metaData.getColumnCount();

        // Register the upper-cased name of each existing column
        for (int i = 1; i <= columnCount; i++) {
            String columnName = metaData.getColumnName(i);
         appendString(builder,prefix+"existingfields.push('"+columnName.toUpperCase()+"');\n");
        }
    }

    // Throws on null or on a type outside FIELD_TYPES. The match ignores case and surrounding
    // spaces, but the value is returned unchanged, e.g. " varchar " passes and comes back with its
    // spaces.
    private static String checkedType(String type) throws Exception {
        if (type == null || !FIELD_TYPES.contains(type.trim().toUpperCase())) throw new Exception("Invalid Data Type");
        return type;
    }

    // Allows null, empty, whitespace or digits with optional surrounding whitespace. "30" and " 30
    // " pass, while "14,2" or "-1" throw "Invalid Length".
    private static String checkedLength(String len) throws Exception {
        if (len != null && !len.matches("\\s*\\d*\\s*")) throw new Exception("Invalid Length");
        return len;
    }

    // Makes a value fit inside a single-quoted SQL literal by doubling backslashes and then single
    // quotes. For example, O'Brien becomes O''Brien and a\b becomes a\\b. Null is returned as
    // null.
    private static String quoteValue(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // Makes a name fit inside backticks by doubling each backtick, e.g. a`b becomes a``b. Null is
    // returned as null.
    private static String quoteName(String name) {
        return name == null ? null : name.replace("`", "``");
    }

    /** 
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_Sett_CustFields3";
    }

}
