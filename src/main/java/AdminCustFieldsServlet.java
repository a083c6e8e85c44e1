/*
 * Serves an admin page for managing extra user-defined columns on the rawmaterials_cust table, and
 * keeps each column's definition row in rawmaterials_cust_fields in step with that table's schema.
 * processRequest dispatches on rpMode. The default mode renders an add form, an edit form and
 * inline JavaScript. Modes 4 and 5 handle form posts and AJAX calls, chosen by flag parameters, to
 * drop, add, rename or retype columns, to set display flags, and to return the current field list
 * as an HTML table. Each schema change runs its ALTER TABLE first and then writes the matching
 * definition rows. The static helpers quote identifiers and literals and check types and lengths
 * before they are joined into SQL, and writeExistingFieldNames gives the client-side duplicate
 * check the main table's column names.
 */
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both the plain name and the .jsp form are mapped, because the generated forms, AJAX calls and
 * checkbox handlers all target Admin_Sett_CustFields8.jsp.
 */
@WebServlet(name = "Admin_Sett_CustFields8", urlPatterns = {"/Admin_Sett_CustFields8", "/Admin_Sett_CustFields8.jsp"})
public class AdminCustFieldsServlet  extends BaseServlet{
  
    // Called by the base servlet with an open database and the user context. Output is gathered in
    // a local buffer and handed to renderResponse at the end, whichever mode ran.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                               MySqlDatabase db, UserContext session)
            
         {
        renderPage(request,response,session,db);
        
        // The module-access check runs with code "170" and a true flag before any mode is
        // dispatched.
        hasModuleAccess(request,session,db,"170",true);
        // scriptname prefixes every generated element id and JavaScript function, so several
        // copies of this page's script can share one document without name clashes.
        String scriptname=getScriptName(request);
        StringBuilder buffer=new StringBuilder();
        // Forms post with rpMode 4 and the AJAX calls use 5. Both reach the same handlers, so the
        // two values act alike here.
        int mode=getIntParam(request,"rpMode");
        // Moduletitle is used only to label activity-log entries.
        String Moduletitle=session.getMaterialLabel()+" Add Fields";
        // tablename is the table whose schema is altered, and Fieldcustomtable holds one
        // definition row per custom column, keyed by FieldName.
        String tablename="rawmaterials_cust";
        String Fieldcustomtable="rawmaterials_cust_fields";
       
        switch(mode)
        {
            // Modes 1 to 3 do nothing in the switch and fall through to renderResponse with an
            // empty buffer.
            case 1:
            case 2:
            case 3:

            break;
            case 4:
            case 5:
                
                // The flag checks below are independent ifs, not else-ifs, so a request that
                // carries more than one flag runs each matching handler in turn.
                if( isNotNullString(getParamString(request,"deletefield") ))
                {
                   String result=""; try{
                        
                        // A blank name is rejected before any SQL is built, so DROP never runs
                        // with an empty identifier.
                        String fieldname= getSanitizedParam(request, "Field");
                        if(isBlank(fieldname))
                                throwException("No Field  Provided");
                       // Dropping the column in the table
                         String sql="ALTER TABLE `"+tablename+"` DROP "+quoteIdentifier(fieldname);
                         // The column is dropped before its definition row is deleted. If the DROP
                         // throws SQLException, the DELETE is skipped and the definition row
                         // stays.
                         db.executeUpdate(sql);
                         
                        // Deleting it from the custom field definitions
                        sql="DELETE FROM `"+Fieldcustomtable+"` WHERE `FieldName` = "+quoteLiteral(fieldname)+" ";
                        // Deletion matches on FieldName, so every definition row with this name is
                        // removed.
                        db.executeUpdate(sql);
                         
                         //logging 
                        logActivity(request,session,db, translate2(session,"Removed") +" "+translate2(session,"Field") +" "+fieldname +" "+ translate2(session,"from") +":" +Moduletitle);
                        
                        session.setNotice("Specified Field  Deleted");
                        
                        // The reply is a single XML element. The client script reads its Status
                        // attribute and treats "1" as success, otherwise it shows the Error
                        // attribute.
                        result= "<reply ";
                        result+= "Status=\"1\" ";
                        result+="Msg=\"Specified Field  Deleted\" ";
                        result+=" />";
                    }catch(SQLException err)
                    {
                        // On SQLException the failing query is logged and result stays empty, so
                        // an empty string is appended to the buffer.
                        logSqlError(db.getLastQuery(),err,session,this.getServletName());
                    }catch(Exception err)
                    {
                        // Any other failure, including the blank-name check, becomes Status="0"
                        // with the exception message in both Error and Msg.
                        result= "<reply ";
                        result+= "Status=\"0\" ";
                        result+="Error=\"" +err.getMessage() +"\" ";
                        result+="Msg=\"" +err.getMessage() +"\" ";
                        result+=" />";
                    }
                   appendString(buffer, result);
                  
                   // finishResponse is given the buffer holding just the XML reply, because the
                   // client's $.post expects an XML document.
                   finishResponse( response,buffer);}
                
                if( isNotNullString(getParamString(request,"addfieldstotable") ))
                {
                    try{
                        // These request arrays are read in parallel by index, so row i of each
                        // belongs to the same new column. Field decides the count, and the other
                        // arrays are indexed up to its length.
                        String []Field= getParamValues(request, "field[]");
                        String []Field_type= getParamValues(request, "field_type[]");
                        String []Length= getParamValues(request, "length[]");
                        String []ShowSearch= getParamValues(request, "ShowSearch[]");
                        String []ShowView= getParamValues(request, "ShowView[]");
                        String []ShowOnPrintOut= getParamValues(request, "ShowOnPrintOut[]");
 
                        String []ListValues= getParamValues(request, "ListValues[]");
                        
                        // lengthOf gives the number of submitted field names, and zero or fewer
                        // rejects the request before any SQL runs.
                        int max=lengthOf(Field);
                        
                        if(max<=0) throwException("No Additional Fields Provided");
                        
                        // One ALTER TABLE with a comma-separated ADD clause per column, and one
                        // multi-row INSERT for the definitions, are built in the same loop and run
                        // once each.
                        String sql=  "  ALTER TABLE `"+  tablename+  "` ";
                        String insertquery="INSERT INTO `"+Fieldcustomtable+"` "
                                + "(`FieldLabel` "
                                + ",`FieldName` "
                                + ",`DataType` "
                                + ",`Length` "  
                                + ",`ShowSearch` "
                                + ",`ShowView`"
                                + ",`ShowOnPrintOut`"
                                + ",`ListValues`) VALUES ";
                        // A row named ID in any letter case is skipped in both statements, so it
                        // never gets a column or a definition row.
                        for(int i=0; i<max; i++)
                        {
                           String fname= htmlEscape(Field[ i]);
                           // the ID column is reserved
                           if(equalsIgnoreCaseNullable(toUpper(fname), "ID" ))
                            continue;
                          
                           String label=replaceIn("_"," ",fname);
                           // sqlTypeName and sqlLength throw IllegalArgumentException on a bad
                           // value. That ends the whole request in the generic catch before either
                           // statement runs, so no column from this batch is added.
                           String type=sqlTypeName(htmlEscape(Field_type[i]));
                           String length=sqlLength(htmlEscape(Length[i]));
                           String fieldtype;
                           // Maps the submitted type to a column definition. DECIMAL becomes
                           // DECIMAL(14,2) and BOOL a 0-default TINYINT(1). THREESTATES is a
                           // TINYINT(1) with default -1, and LIST is a VARCHAR of the given
                           // length. Any other letters-only type is used as is, with the length in
                           // brackets when given. Example: name "grade", VARCHAR, length "30"
                           // gives ADD `grade` VARCHAR(30) NULL.
                           if(equalsIgnoreCaseNullable(type, "DECIMAL" ) )
                                  fieldtype= " DECIMAL(14,2) NOT NULL DEFAULT '0'";
                           else   if(equalsIgnoreCaseNullable(type, "BOOL" ) )
                                  fieldtype= " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                           else   if(equalsIgnoreCaseNullable(type, "THREESTATES" ) )
                                  fieldtype= " TINYINT( 1 ) NOT NULL DEFAULT -1";
                           else   if(equalsIgnoreCaseNullable(type, "LIST" ) )
                                  fieldtype= " VARCHAR( "+length+") NOT NULL DEFAULT ''";
                           else if (isNotBlank(length))
                               fieldtype=type+"("+length+") NULL";
                           else fieldtype=type+" NULL";
                           // Each clause ends with a comma, and the comma after the last clause is
                           // stripped by removeTrailingChar once the loop ends.
                           sql+=  "ADD "+quoteIdentifier(fname)+" " +fieldtype+" ,";
                           
                            String shw= htmlEscape(ShowSearch[i]),
                            shwvw= htmlEscape(ShowView[i]),
                            shwpo= htmlEscape(ShowOnPrintOut[i]),
                            listvalues= htmlEscape(ListValues[i]);
                            
                            // Unchecked checkboxes arrive blank and are stored as "0", so each
                            // display flag is "0" or whatever value the box posted.
                            if(isBlank(shw))shw="0";
                            if(isBlank(shwvw))shwvw="0";
                            if(isBlank(shwpo))shwpo="0";
                            
                            // The definition row keeps the type as submitted, such as LIST or
                            // THREESTATES, not the SQL type built above. The listing later shows
                            // it from this stored value.
                            String ty=htmlEscape(Field_type[i]);
                            // length has already passed sqlLength, so here it is digits or blank.
                            // It goes into the INSERT unquoted, as a number or as NULL.
                            if(isBlank(length)) length="NULL";
                            
                            insertquery+="("+ quoteLiteral(label)+","+ 
                                    quoteLiteral(fname)+", "
                                    + quoteLiteral(ty)+", "+ 
                                    length+
                                    ", "+quoteLiteral(shw)+", "+quoteLiteral(shwvw)+","+quoteLiteral(shwpo)+", "+quoteLiteral(listvalues)+") ,";

                        }
                        sql=  removeTrailingChar(sql, ',');
                        insertquery=removeTrailingChar(insertquery, ',');
                         
                        // The ALTER runs before the INSERT, so definition rows are written only
                        // after their columns exist. A SQLException from the ALTER skips the
                        // INSERT.
                        db.executeUpdate(sql);
                        
                        // An INSERT that reports zero affected rows is turned into an error, and
                        // the success notice and log entry are skipped.
                        if (db.executeUpdate(insertquery) == 0) throwException("Could Not Alter Table Reason: ");
                        //logging 
                        logActivity(request,session,db, translate2(session,"Added") +" "+  translate2(session,"Fields") +" "+translate2(session,"to") +":"+Moduletitle);
                        
                        session.setNotice("Specified Fields added");
                        
                    }catch(SQLException err)
                    {
                        logSqlError(db.getLastQuery(),err,session,this.getServletName());
                    }catch(Exception err)
                    {
                        // Validation and other non-SQL failures are reported through the session
                        // error, which appendReply then sees.
                        session.setError(err.getMessage());
                    }
                    // appendReply runs after the session notice or error has been set for this
                    // action.
                    appendReply(buffer, session, null);
                }
                
                if( isNotNullString(getParamString(request,"edittablefields") ))
                {
                    try{
                        String result="";
                       // oldfield[i] holds the current column name and field[i] the new one. The
                       // edit form fills both with the same value, so an unchanged name produces a
                       // CHANGE to the same name.
                       String []oldfield= getParamValues(request, "oldfield[]");
                        String []Field= getParamValues(request, "field[]");
                        
                        String []Field_type= getParamValues(request, "field_type[]");
                        String []Length= getParamValues(request, "length[]");
                        String []ListValues= getParamValues(request, "ListValues[]");
                        
                        int max=lengthOf(Field);
                        
                        if(max<=0) throwException("Fields not provided");
                        
                        // One ALTER TABLE is built with a CHANGE clause per row. CHANGE renames
                        // the column and also redefines its type, using the same type mapping as
                        // the add handler.
                        String sql=  "                ALTER TABLE `"+  tablename+  "` ";
                        for(int i=0; i<max; i++)
                        {
                           String fname= htmlEscape(Field[ i]);
                           // the ID column is reserved
                           if(equalsIgnoreCaseNullable(toUpper(fname), "ID" ))
                            continue;
                          
                           String ogfield= htmlEscape(oldfield[ i]);
                           // As in the add handler, a bad type or length throws here before the
                           // ALTER runs, so no column in the batch is changed.
                           String type=sqlTypeName(htmlEscape(Field_type[i]));
                           String length=sqlLength(htmlEscape(Length[i]));
                           String fieldtype;
                           if(equalsIgnoreCaseNullable(type, "DECIMAL" ) )
                               fieldtype= " DECIMAL(14,2) NOT NULL DEFAULT '0'";
                           else   if(equalsIgnoreCaseNullable(type, "BOOL" ) )
                               fieldtype= " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                           else   if(equalsIgnoreCaseNullable(type, "THREESTATES" ) )
                               fieldtype= " TINYINT( 1 ) NOT NULL DEFAULT -1";
                           else   if(equalsIgnoreCaseNullable(type, "LIST" ) )
                                  fieldtype= " VARCHAR( "+length+") NOT NULL DEFAULT ''";
                           else if (isNotBlank(length))
                               fieldtype=type+"("+length+") NULL";
                           else fieldtype=type+" NULL";
                           sql+=  "CHANGE "+quoteIdentifier(ogfield)+" "+quoteIdentifier(htmlEscape(fname))+" " +fieldtype+" ,";
                         
                        }
                        sql=  removeTrailingChar(sql, ',');
                      
                        // The schema change runs first. If it throws SQLException, the definition
                        // updates below are skipped and the old rows stay as they are.
                        db.executeUpdate(sql);
                        
                        //Update the custom fields table
                        for(int i=0; i<max; i++)
                        {
                           String fname= htmlEscape(Field[ i]);
                           if(equalsIgnoreCaseNullable(toUpper(fname), "ID" ))
                            continue;
                          
                           String ogfield= htmlEscape(oldfield[ i]);
                           String label=replaceIn("_"," ",fname);
                           // The raw submitted type is stored, as in the add handler. Length[i]
                           // already passed sqlLength in the first pass, so it goes in unquoted as
                           // digits or NULL.
                           String type=htmlEscape(Field_type[i]);
                           String length=htmlEscape(Length[i]);
                           String listvalues=htmlEscape(ListValues[i]);
                           
                           if(isBlank(length)) length="NULL";
                           
                           // Display flags and DisplayOrder are not in this UPDATE, so a rename or
                           // retype keeps them.
                           db.executeUpdate( "UPDATE `"+  Fieldcustomtable+  "` SET "
                           + "`FieldLabel` = "+ quoteLiteral(label)+","
                            + "`FieldName` = "+ quoteLiteral(fname)+","
                            +"`DataType` = "+ quoteLiteral(type)+","
                            +"`Length` = "+ length+","
                            +"`ListValues` = "+quoteLiteral(listvalues)
                                   + " where `FieldName` = "+quoteLiteral(ogfield)+"  ");
   
                        }
                        logActivity(request,session,db, translate2(session,"Updated") +" "+ translate2(session,"Fields") +" "+translate2(session,"in") +":"+Moduletitle);
                        
                        session.setNotice("Specified Fields updated");
                        
                    }catch(SQLException err)
                    {
                        logSqlError(db.getLastQuery(),err,session,this.getServletName());
                    }catch(Exception err)
                    {
                        session.setError(err.getMessage());
                    }
                   
                    appendReply(buffer, session, null);
                }
                
                // Handles the single-attribute updates sent by the listing's checkboxes and order
                // boxes. Either flag name selects this handler.
                if( isNotNullString(getParamString(request,"efp") )
                    || isNotNullString(getParamString(request,"editfieldorder") ))
                    
                {
                    // The names are crossed: fu holds the target row's FieldName, from
                    // "fieldname", and field holds the column to set, from "fu". Example:
                    // fu=ShowSearch, fieldname=Grade, val=1 gives SET `ShowSearch` = '1' where
                    // `FieldName` = 'Grade'.
                    try{String fu=getCleanParam(request,"fieldname"),
                        field=getCleanParam(request,"fu"),
                         val=getCleanParam(request,"val");
                        // When val is blank, the value is read from "order" instead.
                        if(isBlank(val))val=getCleanParam(request,"order");

                        // The request is refused when the row name and the target column name are
                        // equal, ignoring case.
                        if(fu.equalsIgnoreCase(field)) throw new Exception("Wrong data entry");

                        db.executeUpdate("UPDATE `"+  Fieldcustomtable+  "` SET "
                            + quoteIdentifier(field)+" = "+ quoteLiteral(val)
                            + " where `FieldName` = "+quoteLiteral(fu)+"  ");
                        
                    }catch(SQLException err)
                    {
                        logSqlError(db.getLastQuery(),err,session,this.getServletName());
                    }catch(Exception err)
                    {
                        session.setError(err.getMessage());
                    }
                   
                    appendReply(buffer, session, null);
                }
                
                // Returns just the HTML table of current definitions, and loadtablestructure loads
                // it into the existing-fields div. An optional scriptname parameter makes the
                // inline handlers call that page's prefixed functions.
                if( isNotNullString(getParamString(request,"getfields") ))
                {
                    if(isNotNullString(getParamString(request,"scriptname")))
                        scriptname=getSanitizedParam(request, "scriptname");

                    String res="";
                  
                    try{
                        
                        // Rows are listed by DisplayOrder ascending, which is the value the order
                        // boxes in this table edit.
                        String query= "SELECT * FROM `"+Fieldcustomtable + "` order by `DisplayOrder` asc";
                        
                         QueryResult rs = db.executeQuery(query);
              
                       res+="<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >";

                        res+="<thead><tr><th></th>             <th>"+ translateLabel(session,"Field Name") +"</th>"+
                                "    <th>"+ translateLabel(session,"Data Type") +"</th>"+
                                "    <th>"+ translateLabel(session,"Length") +"</th>"+
                                "<th>"+ translateLabel(session,"List Values") +"</th>"
                                + "       <th title=\"Show In Search Forms\">"+ translateLabel(session,"In Search") +"</th>"
                                + "<th title=\"Show When View the table data\">"+ translateLabel(session,"In Views") +"</th>"
                                + "<th title=\"Show On Transaction Printouts\">"+ translateLabel(session,"On Print Outs") +"</th>"
                                + "<th>"+ translateLabel(session,"Display Order") +"</th>"
                                +"</tr>"
                                + "             </thead>"
                                + "<tbody>";
                        
                        // Each definition row becomes one table row. It has edit and delete links,
                        // the name, type, length and list values, three flag checkboxes and an
                        // order box.
                        while(rs.next())
                        {
                            String len="";
                            String type=rs.getString("DataType");
                            // Length is shown only when positive, so a NULL or zero length shows
                            // blank.
                            if(rs.getInt("Length")>0) len=rs.getString("Length");
                            
                            // BOOL is shown as BOOL with no length, VARCHAR as STRING and real as
                            // DECIMAL. The value passed to the edit handler is upper-cased, and
                            // that handler maps STRING back to VARCHAR before it selects the
                            // option.
                            if(equalsIgnoreCaseNullable(toUpper(type),"BOOL" ) )
                            {
                                type="bool";
                                len="";
                            }
                            
                            if(equalsIgnoreCaseNullable(type,"VARCHAR" ) ) type="STRING";
                            if(equalsIgnoreCaseNullable(type,"real" ) ) type="DECIMAL";
                            
                            // The edit link removes its own listing row, then opens the edit form
                            // filled with this row's name, type, length and list values.
                            res+="<tr>"
                                    
                                    + "<td><a onclick=\"$(this).parent().parent().remove(); "+scriptname+"editdatasourcefield('"+rs.getString("FieldName")+"','"+ toUpper(type)+"','"+len+"','"+rs.getString("ListValues")+"');\" title=\"Edit Field: "+rs.getString("FieldName")+"\">"
                            + "<i class=\"taskicon fa fa-pencil\"/>"
                            
                            + "</a>"
                            + "<a onclick=\""+scriptname+"deldatasourcefield('"+rs.getString("FieldName")+"','"+ toUpper(type)+"','"+len+"');\" title=\"Delete Field: "+rs.getString("FieldName")+"\">"
                            + "<i class=\"taskicon red fa fa-times \"  />"
                           
                            + "</a></td>"
                                    
                                    + "<td>"+rs.getString("FieldName") +"</td>"
                                    + "<td>"+toUpper(type) +"</td>"
                                    + "<td>"+len +"</td>"
                                     + "<td>"+rs.getString("ListValues") +"</td>"
                            + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields8.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname="
                                    +rs.getString("FieldName") +"&val='+(this.checked?1:0))\" "+(rs.getInt("ShowSearch")==1?" checked ":"")+" /></td>"
                            + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields8.jsp?efp=1&fu=ShowView&rpMode=5&fieldname="
                                    +rs.getString("FieldName") +"&val='+(this.checked?1:0))\" "+(rs.getInt("ShowView")==1?" checked ":"")+" /></td>"
                           
                             + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields8.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname="
                                    +rs.getString("FieldName") +"&val='+(this.checked?1:0))\" "+(rs.getInt("ShowOnPrintOut")==1?" checked ":"")+" /></td>"
                            + "<td><input type=\"text\"  value=\""+rs.getString("DisplayOrder")
                                    +"\" onchange=\"$.ajax('Admin_Sett_CustFields8.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname="
                                    +rs.getString("FieldName") +"&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                                   
                                    + "</tr>"
                                    
                                    ;

                        }
                        // Errors while building the table go to the session error, and only the
                        // HTML built so far is not appended.
                        res+="</tbody></table></div>";
                        
                        appendString(buffer,res);
                        
                    }catch(Exception err){session.setError(err.getMessage());}
                }
               
                break;
                // Default mode renders the page shell. The existing-fields div is filled on load
                // by loadtablestructure, the add form builds rows on the client, and a hidden edit
                // form is shown by editdatasourcefield.
                default: 
                    
                String res="";

                appendString(buffer, res);
                
                res="<div id=\""+scriptname+"datasourceedit\" class=\"datasourcedivs\" >";
               
                    res+="<h3>"+ translateLabel(session,"Existing Fields") +"</h3>";
                    res+=" \t<div id=\""+scriptname+"exisitngfields\" >";

                    res+="</div>";
                    
                    //Additional Fields
                    res+="<form id=\""+scriptname+"editid\" "
                   +"  rpMode=\"4\" "
                            + "id=\""+scriptname+"regeditform\" "
                            + "resetHandler=\""+scriptname+"createreset2\" "
                            + " action=\"Admin_Sett_CustFields8.jsp\" method=\"post\" class=\"hideonprint \" >";
                    
                    res+="<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />";
                    res+="<input name=\"Table\" type=\"hidden\" id=\""+scriptname+"tablenameedit\" value=\"Table\" />";
                    res+="<input id=\""+scriptname+"Description\" value=\"\" name=\"Description\" type=\"hidden\" />";
                    
                    //Heading
                    res+="<label class='right'>"
                             +  translateLabel(session,"Additional Fields ")
                            + "<a  onclick=\"$('#"+scriptname+"tablefields2').append('<tr> <td><input maxlength=\\'60\\' "
                            + "name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' "
                            + "onchange=\\'"+scriptname+"checkexistingfields(this)\\' /></td> <td>'+"+scriptname+"type+'</td>"
                            + "<td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\'  "
                            + "class=\\'datatypelenghtinput\\'  /></td>"
                            + "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>"
                            + "  <td>"+renderCheckbox("ShowSearch[]")+"</td><td>"+renderCheckbox("ShowView[]")+"</td>"
                            + "<td>"+renderCheckbox("ShowOnPrintOut[]")+"</td>"
                            + "  <td><span class=\\'link underline redcolor\\' "
                            + "onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> "
                            + "</tr>')\">+ Add field</a></label>";
                   
                    res+="\t<div >"
                    
                            + "<table class=\"table table-condensed table-striped\" >"

                            + "<thead>"
                            
                            + "<tr>"
                            + "<th>"+ translateLabel(session,"Field Name")+"</th>"
                            + "<th>"+ translateLabel(session,"Data Type")+"</th>"
                            + "<th>"+ translateLabel(session,"Length")+"</th>"
                            + "<th>"+ translateLabel(session,"List Values")+"</th>"
                            + "<th title=\"Show In Search Forms\">"+ translateLabel(session,"In Search")+"</th>"
                            + "<th title=\"Show When View the table data\">"+ translateLabel(session,"In Views")+"</th>"
                            + "<th title=\"Show On Transaction Printouts\">"+ translateLabel(session,"On Print Outs")+"</th>"
                            + "<th></th>"
                            + "</tr>"
                            + "</thead>"
                            
                            + "<tbody  id=\""+scriptname+"tablefields2\">"
                            
                            + "</tbody>"
                            + "</table>"
                            + "</div>";
                            
                    res+="<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>";
                            
                    res+=""
                            + "</form>";
                
                // Edit field form
                    res+="<form style=\" display: none;\" id=\""+scriptname+"editfiled\" "
                            + "  rpMode=\"4\" "
                            + " id=\""+scriptname+"regeditform\" "
                                            + "resetHandler=\""+scriptname+"createreset3\" "
                                            + " action=\"Admin_Sett_CustFields8.jsp\" method=\"post\" class=\"hideonprint \" >";
                   res+="<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />";
                    res+="<input name=\"Table\" type=\"hidden\" id=\""+scriptname+"tablenameedit3\" value=\"\" />";
                    res+="<input id=\""+scriptname+"Description3\" value=\"\" name=\"Description\" type=\"hidden\" />";
          
                    res+="\t<div >"
                    
                            + "<table class=\"table table-condensed table-striped\" >"

                            + "<thead>"
                            
                            + "<tr>"
                            + "<th>"+ translateLabel(session,"Field Name")+"</th>"
                            + "<th>"+ translateLabel(session,"Data Type")+"</th>"
                            + "<th>"+ translateLabel(session,"Length")+"</th>"
                            + "<th>"+ translateLabel(session,"List Values")+"</th>"
                           
                            + "</tr>"
                            + "</thead>"
                            
                            + "<tbody  id=\""+scriptname+"tablefields3\">"
                            
                            + "</tbody>"
                            + "</table>"
                            + "</div>";
                            
                    res+="<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>";
                            
                    res+=""
                            + "</form>";
                
                res+="</div>";

                res+="     \n";

                res+="   \n";

                res+=(   ""
                        +"   \n");
                // The script tag is opened and the buffer flushed before writeExistingFieldNames
                // runs, because that method writes its JavaScript array lines straight into the
                // buffer. They must land inside this script element, ahead of the code in res that
                // uses the array.
                res+=  "<script> ";
                
                appendString(buffer,res);

                res="";
                writeExistingFieldNames(buffer, scriptname,db);
                
                // The select markup kept in this JavaScript variable is copied into every new add
                // and edit row. Option values are the type names that sqlTypeName accepts. VARCHAR
                // and LIST carry a default length of 30, which defaultdatatpe reads.
                res+="\tvar "+scriptname+"type='<select class=\"valid\" required onchange=\""+scriptname +"defaultdatatpe(this)\" "
                        + "errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> "
                        + "<option value=\"\">"+  translateLabel(session,"Select") +"</option>"
                        
                        + "<optgroup label=\"DATE and TIME\">"
                        + "<option value=\"DATE\">"+  translateLabel(session,"Date") +"</option>"
                        + "<option value=\"DATETIME\">"+  translateLabel(session,"DateTime") +"</option>"
                        + "</optgroup>"
                        
                        + "<optgroup label=\"TEXT/STRING\">"
                        + "<option value=\"VARCHAR\" default=\"30\">"+  translateLabel(session,"Text") +"</option>"
                        + "<option value=\"TEXT\">"+  translateLabel(session,"Large Text") +"</option>"
                        + "<option value=\"LIST\" default=\"30\">"+  translateLabel(session,"List") +"</option>"
                        + "</optgroup>"
                        
                         + "<optgroup label=\"NUMERIC\">"
                        + "<option value=\"INT\">"+  translateLabel(session,"Integer") +"</option>"
                        + "<option value=\"DECIMAL\">"+  translateLabel(session,"Decimal") +"</option>"
                        + "</optgroup>"
                        
                        + "<optgroup label=\"BOOLEAN\">"
                        + "<option value=\"BOOL\">Boolean(YES/NO)</option>"
                        + "<option value=\"THREESTATES\">"+  translateLabel(session,"Three States") +"</option>"
                        + "</optgroup>"
                        
                        +"</select>';\n";
                
                // The check compares the upper-cased input with the existing-fields array. It
                // alerts and clears the input on a match, so a new field cannot reuse a main-table
                // column name or __ID. Otherwise the value is passed through ATOZatoz_0to9 and
                // written back.
                res+="function "+scriptname+"checkexistingfields(caller)"
                                +"\n{\n"
                + "  if($.inArray($(caller).val().toUpperCase(), "+scriptname+"existingfields)!=-1)"
                                +  "\n      {\n"
                                + " alert(\"Field \"+$(caller).val()+\" already exist in  "
                        + " "+session.getMaterialLabel() +" Main Table\")\n"
                                + " $(caller).val('');\n"
                               +  "      }\n"
                                + "    else\n"
                               
                                +"{\n"
                                + "   var sdata=$(caller).val();\n"
                                + "sdata=sdata.ATOZatoz_0to9()\n"
                                + "   $(caller).val(sdata);\n"
                                +"  // alert(sdata);\n"
                                + "}\n"
                
                + "    \n"
                
                + "}\n"
                + "    "+scriptname+"lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n";
       
                // On a type change, the length input gets the option's default when it is empty
                // and is cleared when the option has no default. The length cell is then locked or
                // unlocked from the type list above, and the list-values cell is editable only for
                // LIST.
                res+= "\tfunction " +scriptname +"defaultdatatpe(obj)\n"
                                        
                       + "\t {\n"
                                        + "\t//get the child\n"
                                         + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
                        + "\tif(data && data!='undefined'); else data=\"\";\n"
                                           + "  var leninput=$(obj).parent().parent().children('.datatypelenght')"
                                            + ".eq(0).children('.datatypelenghtinput');\n"
                                            
                                            + " if(data=='' ) leninput.val(data);\n"
                                            + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                                            
                                            + " var labea=$(obj.options[obj.selectedIndex]).attr('value');"
                                            + " if($.inArray(labea, "+scriptname+"lenghtfiled)!=-1) "
                                              + "$(obj).parent().parent().children('td')"
                                            + ".eq(2).children('input').removeAttr('readonly');"
                                            + " else $(obj).parent().parent().children('td')"
                                            + ".eq(2).children('input').attr('readonly','readonly');"
                                    
                                            + "   if(labea=='LIST') $(obj).parent().parent().children('td')"
                                            + ".eq(3).children('input').removeAttr('readonly');"
                                            + "   else $(obj).parent().parent().children('td')"
                                                    + ".eq(3).children('input').attr('readonly','readonly');"
                                               
                                           + "\t // alert(data);\n"

                              +"\t }\n"
                                      + "\t\n"
                                      
              + "function "+scriptname +"createreset2()\n"
                      + "\t {\n"
                                      + "$('#"+ scriptname+"tablefields2').empty();\n"
                                 + " "+scriptname+"loadtablestructure();\n"
                              +"\t }\n"
                                      +"function "+scriptname +"createreset3()\n"
                      + "\t {\n"
                          + "$('#"+ scriptname+"tablefields3').empty();\n"
                                 + " "+scriptname+"loadtablestructure();\n"
                                      
                          + "$('#"+ scriptname+"editid').show();\n"
                            + "  //show edit form\n"
                           + " $('#"+ scriptname+"editfiled').hide();\n"
                                      
                              +"\t }\n"
                                      
              + "function "+scriptname +"loadtablestructure()\n"
                                     
                      +"     {\n"
           + "pU.geturl('Admin_Sett_CustFields8.jsp?getfields=1&rpMode=5&scriptname="+scriptname+"'"
                       
                       +"     ,'"+scriptname+"exisitngfields');\n"
                        
                      + "     }\n"
           + "function "+scriptname +"editdatasourcefield(field,type,len,listvalues)\n"
                        + "{"
                        +"//hide adfield form\n"
                        + "$('#"+scriptname+"editid').hide();\n"
                           + "  //show edit form\n"
                          + " $('#"+ scriptname+"editfiled').show();\n"
                       + " //$(this).parent().parent().remove();\n"
                           + "  //update form\n"
                     + "   //\""+scriptname +"tablenameedit3\"\n"
                    + "    // \""+scriptname +"Description3\"\n"
                       + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' "
                       + "/><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  "
                       + "type=\\'text\\' maxlength=\\'60\\' onchange=\\'"+scriptname+"checkexistingfields(this)\\' /></td> "
                       + "<td>'+"+scriptname+"type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' "
                        + "size=\\'4\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'>"
                            + "<input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  "
                            + "</tr>');\n"
                            + "$('#"+scriptname+"tablefields3').append(tablrow);\n"
                    + "  //inputs=$('input','#"+scriptname+"tablefields3');\n"
                    + "  inputs=$('input',tablrow);\n"
                     + " // alert(inputs.size());\n"
                     + "  $(inputs[0]).val(field);\n"
                     + "  $(inputs[1]).val(field);\n"
                     + "  $(inputs[2]).val(len);\n"
                        + "  $(inputs[3]).val(listvalues);\n"
                    + "  // inputs=$('select','#"+scriptname+"tablefields3').eq(0);\n"
                    + "   inputs=$('select',tablrow).eq(0);\n"
                     + "   if(type=='STRING') type='VARCHAR';\n"
                     + "   inputs.val(type);\n"
                      + "   inputs.change();\n"
                        + "}\n"
                        + "   function "+scriptname +"deldatasourcefield(field,type,len)\n"
        + "   {\n"
                            + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? "
                            + "\\nthis will delete the entire data in that coloum for all records in the table'))\n"
                            + " {\n"
                                       + "var obj={\n"
                                    + "\t\tField:field,\n"
                                     + "save:1,\n"
                    + "deletefield:'1',\n"
              + "rpMode:'5'\n"
                    + "}\n"
                        + "$.post('Admin_Sett_CustFields8.jsp', obj,\n"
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
                                     + "  pU.showErrorAlert(root.getAttribute('Error'));\n"
                                                  +  "                          if(status==-1) pU.showScreenLoginLock();\n"
                                                 + "             return;\n"
                                     + "     }\n"
                                     + "     alert('Specified Coloum  Deleted');\n"
                                         +"     "+ scriptname+"loadtablestructure();\n"
                                     + "     }\n"
                                     + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
                                  + "  },\"xml\"\n"
                               +");\n"
                            + " }\n"
                                + "   }\n"
                    + "   \n"
                    + "      "+scriptname +"loadtablestructure();\n"
                           
                        + "</script>";
                
                appendString(buffer,res);
                
                break;

        }

                 // Runs after every mode, with a translated page title, the collected buffer and
                 // the mode.
                 renderResponse(  request,  response,  db,session,translateLabel(session,"Manage") +" "+  session.getMaterialLabel() + " " + translateLabel(session,"Additional Information Fields") ,buffer,mode);
    }
    
    // @SneakyThrows lets SQLException from the query and metadata calls leave this method without
    // a throws clause.
    @SneakyThrows
    public void writeExistingFieldNames(StringBuilder buffer, String scriptname
            ,MySqlDatabase d)
    {
            // The names come from the main rawmaterials table, not the custom table. The client
            // check therefore stops new fields from copying a main-table column.
            String tablename="`rawmaterials`";
            // Array with the existing column names
                appendString(buffer, "    var "+scriptname+"existingfields=[];\n"
                + "  "+scriptname+"existingfields.push('__ID');//ID\n"
                + "   \n");

                // Populate the array with the existing columns

                QueryResult rs=d.executeQuery("SELECT * FROM " + tablename + " limit 0,1");
                
                ResultSetMetaData MD=rs.getMetaData();
                // get number of columns
                int numberOfColumns = MD.getColumnCount();

                // JDBC metadata columns are numbered from 1, so the loop runs 1 through
                // numberOfColumns inclusive. Names are upper-cased to match the upper-cased lookup
                // in checkexistingfields.
                for (int i = 1; i <= numberOfColumns; i++){
                    
                     String colname = MD.getColumnName(i);
                      appendString(buffer, scriptname+"existingfields.push('"+colname.toUpperCase()+"');\n");

                }
    }

    // Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
    // String.valueOf turns null into the text null.
    private static String quoteIdentifier(String name)
    {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    // Wraps a value in single quotes. Backslashes are doubled first, then quotes, so O'Neil
    // becomes 'O''Neil'. String.valueOf turns null into the text null.
    private static String quoteLiteral(String value)
    {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    // Accepts only letters once surrounding spaces are ignored, such as VARCHAR or DECIMAL. The
    // untrimmed input is returned. Null, digits or brackets such as "DECIMAL(10,2)" throw
    // IllegalArgumentException.
    private static String sqlTypeName(String type)
    {
        if (type == null || !type.trim().matches("[A-Za-z]+"))
            throw new IllegalArgumentException("Invalid Data Type");
        return type;
    }

    // Null or blank passes through unchanged, which means no length. Any other value must be
    // digits only once trimmed, so "30" passes and "14,2" throws IllegalArgumentException.
    private static String sqlLength(String length)
    {
        if (length != null && !length.trim().isEmpty() && !length.trim().matches("[0-9]+"))
            throw new IllegalArgumentException("Invalid Length");
        return length;
    }

    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Fixed description string reported through the servlet API.
        return "Servlet/Page Admin_Sett_CustFields8";
    }

}
