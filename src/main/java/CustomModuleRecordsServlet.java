/*
 * Serves list, detail, search, add, edit and delete pages for a user-defined table whose real
 * name, description, field list and per-user rights are stored in the shareddatabase tables.
 * processRequest first finds the table row for TableID, limited to the user's location and user
 * list. It then loads the user's A, E, D and V flags and the ordered field list, and branches on
 * rpMode: 1 to 3 render one record or a filtered, paged grid, 4 and 5 apply delete, insert or
 * update, and any other value renders an edit form or the main page. All HTML is gathered in one
 * StringBuilder and handed to renderResponse at the end, so every branch only appends.
 */
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Under the servlet multipart rules, an uploaded part larger than 1024*1024*2 = 2,097,152 bytes is
 * written to disk rather than kept in memory. One file may be at most 10,485,760 bytes and the
 * whole request at most 52,428,800 bytes. The add and edit forms post as multipart/form-data so
 * that image fields can reach uploadProductImage.
 */
@MultipartConfig(fileSizeThreshold=1024*1024*2, maxFileSize=1024*1024*10, maxRequestSize=1024*1024*50)
@WebServlet (name="CustomModule_Records",
                urlPatterns={"/CustomModule_Records","/CustomModule_Records.jsp"})
public class CustomModuleRecordsServlet extends BaseServlet
{
// Handles every request for the page in one pass: it resolves the table and its rights, runs the
// branch chosen by rpMode, and finally renders whatever was appended to DisplayHTM. Exceptions
// thrown before the inner try blocks, such as a missing table, leave the method; @SneakyThrows
// lets the checked ones pass without a throws clause.
@Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user)  
    {   
        // Both calls run before any request parameter is read. The module access check receives
        // its two access ids as a single comma-separated string together with the flag true.
        renderPage(request, response, user, db);
        hasAnyModuleAccess(request, user, db, "44,55", true);  
        // k becomes the prefix of element ids and the name of the pU.ps.<k> script object that the
        // grid icons call, so it must be the same in the page and in its later requests. Hidden
        // scriptname inputs carry it back in those requests.
        String k=getScriptName(request);
        // A scratch string reused for search input values, formatted grid cells and submitted html
        // text. It is reset before each use and never carries a value from one use to the next.
        String data=""; //the requested data
        StringBuilder  DisplayHTM=new StringBuilder();
        // rpMode selects the branch of the switch below. A missing or unknown value falls to the
        // default branch, which builds the main page. The add form posts 4, the edit form posts 5,
        // and the editor loader asks for 0.
        final int rpmode=getIntParam(request,"rpMode"); //report mode

        // The \w+ pattern admits only letters, digits and underscores. For example, "crm_1"
        // replaces the default name, while "a-b" or an empty value keeps the name from
        // getScriptName. This keeps k usable inside the generated ids and JavaScript identifiers.
        if(isNotBlank(getParamString(request,"scriptname")) && getParamString(request,"scriptname").matches("\\w+"))
            k=getParamString(request,"scriptname");
        
                   
                   // TableID identifies the row of shareddatabase that describes the custom table.
                   // It is also echoed into hidden inputs and script URLs so that later requests
                   // reach the same table.
                   final String v=getSanitizedParam(request,"TableID");
               // A row matches only when LocationID equals the user's location or 0, and UserIDS
               // is null or lists the user. Wrapping UserIDS in commas makes the LIKE test match
               // whole items only: for user 12, ",3,12,5," matches but ",3,112," does not.
               QueryResult  rs =db.query("SELECT * FROM `shareddatabase` where `ID`='"+escapeSql(v)+"' and (`LocationID`="+user.getLocationId()+ " OR `LocationID`=0)"+ " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%,"+user.getUserId()+",%' )") ;
             rs.next();
         
         // The physical table name that every data query below puts between backticks. The
         // description is used in labels, log entries and the page title.
         final String tablename=rs.getString("TableName");
         final String tableDesc=rs.getString("Description");
         // A blank name stops the request here with the given message, before any flags, fields or
         // data are loaded.
         if (isBlank(tablename))
         {throw new Exception("Custom module not found or you are not allowed to access it");}
         // All four rights start at 1, meaning allowed. They are narrowed only for tables with a
         // UserIDS list and only when a matching shareddatabase_users row exists, so tables open
         // to everyone keep full per-table rights. The access ids are still checked separately at
         // each action.
         int        ADD=1; //flag in the indexes (permissions)       
         int        VIEW=1; //flag  in the indexes (permissions)
         int        EDIT=1;  //flag in the indexes (permissions)
         int        DELETE=1;  //flag in the indexes (permissions)
        
         try{
             // Only tables with a non-blank UserIDS consult the per-user rights table. For other
             // tables this block leaves all four flags at 1.
             if(isNotBlank(rs.getString("UserIDS"))){
                // The lookup uses the pair of TableID and the current user's UID. If no row is
                // found, the flags keep their default of 1.
                QueryResult rsu= db.query("select *  from `shareddatabase_users` where  `TableID`='"+escapeSql(v)+"' and `UID`="+user.getUserId());
                if (rsu.next()) {
                    // Each flag becomes 1 only when its column is exactly 1. A value of 0, 2 or
                    // any other number gives 0 and turns the matching action off in both the links
                    // and the action handlers.
                    ADD= (rsu.getInt("A") == 1)?1:0;
                    EDIT= (rsu.getInt("E") == 1)?1:0;
                    DELETE= (rsu.getInt("D") == 1)?1:0;
                    VIEW= (rsu.getInt("V") == 1)?1:0;
                }
             }
         }catch(Exception e){}

         // Fields are ordered by DisplayOrder, then DataType. ModuleFieldList numbers them from 1
         // in this order, and form names such as input_3, add_input_3 and edit_input_3 carry that
         // number. A form and its submission therefore agree only while the field list is
         // unchanged between the two requests.
         QueryResult fields_rs= db.query("select *  from `shareddatabase_fields` where  `TableID`='"+escapeSql(v)+"' order by `DisplayOrder` asc ,`DataType` asc");

         // mfl holds the label, column name, data type, list values and the searchable, editable
         // and required settings for each 1-based field index. Every loop below reads it through
         // getCount and index i.
         final ModuleFieldList mfl=new ModuleFieldList(fields_rs,user);
       
        switch(rpmode)
        {      case 1: //view a record 
               case 2: //get data            
               // Modes 1, 2 and 3 run the same code. Which output appears depends on the
               // showrecord and getdata parameters, not on the mode number, and a request carrying
               // both gets the detail table followed by the grid.
               case 3: //search for records   
     ////////////////////////////////////////////////////////////////////////////////////////////viewing
             if(isNotNullString(getParamText(request,"showrecord")) && user.hasAccessId(44) && VIEW!=0 ) 
             {                     
                 // A missing, zero or non-numeric rid gives 0, and the check below then skips the
                 // lookup, so nothing is appended.
                 int recordid=getAbsIntParam(request,"rid");
     
                     if(recordid>0)         
                     {//get data
                        String FieldVal="";
     
                         // recordid is an int, so only digits reach this statement. If no row has
                         // that ID, rs.next() is false and the detail table is not written at all.
                         rs =db.query("SELECT * FROM `"+tablename+"` where `ID`="+recordid);
                         if(rs.next()){
                             // The single record is shown as a two-column table of label and
                             // value, one row per field.
                             appendString(DisplayHTM, "<div  class=\"scrolldiv table-responsive\">"+
                                            "<table class=\"table table-condensed table-striped table-hover\" >"+
                                            "<tbody>");
                                 int max=mfl.getCount();                                
     
                                  // This loop starts at index 1, so it shows the first field as
                                  // well; the add and edit loops start at 2.
                                  for(int i=1;i<=max;i++)                                    
                                 {
                                     // The value is reset for every field, so a type that appends
                                     // nothing shows an empty cell instead of the previous field's
                                     // text.
                                     FieldVal="";                                                                               
     
                                     switch(mfl.getDataType(i))
                                     { 
                                         case 0: //amount with currency
                                             // The amount is read as a double and formatted with
                                             // the user's currency entity as prefix. A NULL column
                                             // is read through getDouble.
                                             FieldVal= formatDoubleWithPrefix(rs.getDouble(mfl.getFieldName(i)),user.getCurrencyHtmlEntity());
                                             break;
                                         case 5: //time
                                                FieldVal=formatTimeAmPm(rs.getString(mfl.getFieldName(i)));   
                                             break; 
                                         case 6: //date
                                              // The date is shifted by the user's time-zone
                                              // offset, with an empty string as the fallback text.
                                              FieldVal= formatDateWithFallback(user.timeZoneOffset,rs.getString(mfl.getFieldName(i)),"");
                                                  break;  
                                         case 7: //date and time
                                             FieldVal=formatTimeAmPmDateValue(user.timeZoneOffset,rs.getString(mfl.getFieldName(i)));   
                                             break; 
                                         case 8: //integer
                                         case 9: //decimal 
                                             // Integer and decimal fields share one branch and are
                                             // both formatted to 2 decimal places. An integer
                                             // column holding 7 is therefore shown through
                                             // formatNumber(7.0, 2).
                                             FieldVal= formatNumber(rs.getDouble(mfl.getFieldName(i)),2);
                                              break;
                                         case 12: //yes/no  
                                            // Only a stored 1 shows YES. A 0, a NULL or any other
                                            // number shows NO.
                                            if( rs.getInt(mfl.getFieldName(i))==1 ) FieldVal="YES"; else FieldVal="NO";
                                            break;
                                         case 13: //status
     
                                                 // A status of 0 shows In Progress and 1 shows
                                                 // Completed. Every other value falls to the default,
                                                 // including the -1 that the status radios store for
                                                 // not yet.
                                                 switch(rs.getInt(mfl.getFieldName(i)))
                                                 {
                                                     case 0: 
                                                         FieldVal="In Progress"; 
                                                         break;
                                                     case 1: 
                                                         FieldVal="Completed"; 
                                                         break;
                                                     default: 
                                                         FieldVal="Not Yet"; 
                                                     
                                                 }
     
                                                 break; 
                                         case 14: //photo
                                                // The column holds an image file name that is served
                                                // from res/img/items/. An empty or NULL value leaves
                                                // the cell blank instead of writing an img tag.
                                                FieldVal=nullToEmpty(rs.getString(mfl.getFieldName(i)));
                                                    
                                                if(!FieldVal.isEmpty()){
                                                FieldVal = "<img "+
                                                " class=\"img-squared DisplayImage\""+
                                                " src=\"res/img/items/"+(FieldVal) +"\" "+
                                                " alt=\"\" "+" /> ";            
                                                }
                                                break;
     
                                         case 15: //multilist                                            
                                         {
                                             // A multilist stores the indexes of the chosen labels
                                             // as a comma-separated list, and trimChar removes the
                                             // commas at both ends before splitting. For example,
                                             // with list values "Red,Green,Blue" and a stored
                                             // ",0,2,", sl becomes ["0","2"] and the field shows
                                             // "Red ,Blue".
                                             final String selectlist[]=mfl.getListValues(i).split(",");
                                             final String sl[]=trimChar(rs.getString(mfl.getFieldName(i)),',').split(",");
     
                                             FieldVal="";
     
                                                 for(int j=0;j<selectlist.length;j++)
                                                 {
                                                     // Each label is kept when its 0-based position,
                                                     // written as a string, is among the stored indexes.
                                                     // The output therefore follows the order of the list
                                                     // values, not the order in which items were picked.
                                                     if(containsObjectIn(j+"", sl))
                                                     {
                                                      if(FieldVal.isEmpty()) 
                                                      {FieldVal=selectlist[j];}
                                                      else    
                                                      {FieldVal=FieldVal+" ,"+selectlist[j];}
                                                     }
                                                 }
     
                                             break; 
                                         }
     
                                         case 17: //customer picker
     
                                             // Picker fields store the id of a row in another
                                             // table. An empty value is shown as is, and a
                                             // non-empty one is expanded into "id - name" using a
                                             // second query.
                                             FieldVal=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                             if(!FieldVal.isEmpty())
                                             {
                                             // The id is escaped and quoted. In MySQL, concat
                                             // returns NULL when any argument is NULL, so IFNULL
                                             // turns a missing FirstName into an empty string.
                                             // Title Smith with no first name then still gives
                                             // "Title Smith"; the result is shown as "id - name
                                             // (company)".
                                             QueryResult cs=db.query("select `CompanyName`,concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `CustomerName` from `customers` where `ID`='"+escapeSql(FieldVal)+"'");
                                             cs.next();
                                             FieldVal=FieldVal+" - "+cs.getString("CustomerName")+" ("+cs.getString("CompanyName")+")";
                                             }
     
                                             break;  
     
                                         case 18: //supplier picker
     
                                             FieldVal=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                             if(!FieldVal.isEmpty())
                                             {
                                             // Suppliers are shown as "id - CompanyName
                                             // (ContactName)", the reverse of the customer layout,
                                             // where the person comes first and the company is in
                                             // brackets.
                                             QueryResult cs=db.query("select `CompanyName`,`ContactName` from `suppliers` where `ID`='"+escapeSql(FieldVal)+"'");
                                             cs.next();
                                             FieldVal=FieldVal+" - "+cs.getString("CompanyName")+" ("+cs.getString("ContactName")+")";
                                             }
     
                                             break;  
     
                                         case 19: //warehouse picker
     
                                             FieldVal=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                             if(!FieldVal.isEmpty())
                                             {
                                             // Warehouses, off-locations, products, raw materials
                                             // and services all follow the same "id - Name"
                                             // pattern, each read from its own table.
                                             QueryResult cs=db.query("select `Name` from `warehouses` where `ID`='"+escapeSql(FieldVal)+"'");
                                             cs.next();
                                             FieldVal=FieldVal+" - "+cs.getString("Name");
                                             }
     
                                             break;                                                 
     
                                         case 20: //offlocation picker
     
                                             FieldVal=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                             if(!FieldVal.isEmpty())
                                             {
                                             QueryResult cs=db.query("select `Name` from `off_locations` where `ID`='"+escapeSql(FieldVal)+"'");
                                             cs.next();
                                             FieldVal=FieldVal+" - "+cs.getString("Name");
                                             }
     
                                             break; 
     
                                         case 21: //staff picker
     
                                             FieldVal=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                             if(!FieldVal.isEmpty())
                                             {
                                             // Staff names are built with the same Title, optional
                                             // FirstName and LastName concat as customers.
                                             QueryResult cs=db.query("select concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `Name` from `staff` where `ID`='"+escapeSql(FieldVal)+"'");
                                             cs.next();
                                             FieldVal=FieldVal+" - "+cs.getString("Name");
                                             }
     
                                             break;  
                                         case 22: //user picker
     
                                             FieldVal=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                             if(!FieldVal.isEmpty())
                                             {
                                             // A user picker stores a UID, not a staff ID. The
                                             // name is found by joining users to staff through
                                             // users.StaffID.
                                             QueryResult cs=db.query("select concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `Name` from `users`,`staff` where `users`.`StaffID`=`staff`.`ID` and  `UID`='"+escapeSql(FieldVal)+"'");
                                             cs.next();
                                             FieldVal=FieldVal+" - "+cs.getString("Name");
                                             }
     
                                             break;  
     
                                         case 23: //product picker
     
                                                 FieldVal=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                                 if(!FieldVal.isEmpty())
                                                 {
                                                 QueryResult cs=db.query("select `Name` from `products` where `ID`='"+escapeSql(FieldVal)+"'");
                                                 cs.next();
                                                 FieldVal=FieldVal+" - "+cs.getString("Name");
                                                 }
     
                                             break; 
     
                                         case 24: //raw material picker
     
                                                 FieldVal=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                                 if(!FieldVal.isEmpty())
                                                 {
                                                 QueryResult cs=db.query("select `Name` from `rawmaterials` where `ID`='"+escapeSql(FieldVal)+"'");
                                                 cs.next();
                                                 FieldVal=FieldVal+" - "+cs.getString("Name");
                                                 }
     
                                             break; 
     
                                         case 25: //bank account picker

                                            FieldVal=nullToEmpty(rs.getString(mfl.getFieldName(i)));

                                            if(!FieldVal.isEmpty())
                                            {
                                            // Bank accounts are shown as "id -
                                            // AccName-AccNumber-BankName", built by concat with
                                            // dash separators.
                                            QueryResult cs=db.query("select concat(`AccName`,'-',`AccNumber`,'-',`BankName`)  as `Name` from `bankacc` where `ID`='"+escapeSql(FieldVal)+"'");
                                            cs.next();
                                            FieldVal=FieldVal+" - "+cs.getString("Name");
                                            }

                                        break;

                                         case 26: //service picker
     
                                                 FieldVal=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                                 if(!FieldVal.isEmpty())
                                                 {
                                                 QueryResult cs=db.query("select `Name` from `services` where `ID`='"+escapeSql(FieldVal)+"'");
                                                 cs.next();
                                                 FieldVal=FieldVal+" - "+cs.getString("Name");
                                                 }
     
                                             break;             

                                         // HTML text is written out as stored, without escaping,
                                         // because the add and edit handlers pass it through
                                         // sanitizeRichHtml before saving.
                                         case 3: //html text, stored sanitized
                                             FieldVal=nullToEmpty(rs.getString(mfl.getFieldName(i)));
                                             break;

                                         default:             
                                             // Any type not listed above, plain text for example,
                                             // has its HTML entities escaped before it is placed
                                             // in the cell.
                                             FieldVal=escapeHtmlEntities(rs.getString(mfl.getFieldName(i)));
     
                                     }
     
                                  appendString(DisplayHTM,"<tr>"+                                                                       
                                                           "<td>"+mfl.getLabel(i)+":</td>"+
                                                           "<td>"+FieldVal+"</td>"+
                                                       "</tr>");

                                 }    
                                  // The record's result set is closed once all fields are read.
                                  // The picker queries opened inside this loop are not closed
                                  // here.
                                  rs.close();
     
                             appendString(DisplayHTM, "</tbody>"+
                                            "</table>"+
                                        "</div>");
                         }
     
                     }
                 }
                     //get data
             if(isNotNullString(getParamText(request,"getdata")) && user.hasAccessId(44) && VIEW!=0   ) 
             {
                 // The first header cell is left blank for the row's action icons. Its hideonprint
                 // class keeps it out of printed output.
                 appendString(DisplayHTM, "<div  class=\"scrolldiv table-responsive\">"+
                                            "<table  class=\"advtablesorter table table-condensed table-striped table-hover colsnotdeletable\" >"+
                                            "<thead>"+    
                                            "    <tr>"+
                         
                                            "\t    \t<th class=\"hideonprint px40\" ></th>");
                 try
                 {                   
                           // Edit and delete icons need both the matching access id and the
                           // per-table flag loaded above. Either one being off hides the icon for
                           // every row.
                           boolean CanEdit = user.hasAccessId(59) && EDIT!=0;
                           boolean CanDelete = user.hasAccessId(143) && DELETE!=0;
     
     
                             // The position in this array is the cond_ code the search form posts,
                             // from 1 for "=" to 13 for " between ". Codes 7, 9 and 11 all map to
                             // " like " and 8, 10 and 12 to " not like ". The wildcards added
                             // below make the difference: cond 9 with "abc" gives "`f`  like
                             // 'abc%'".
                             String conds[]={"","=","!=",">",">=","<","<="," like "," not like "," like "," not like "," like "," not like " ," between " };
                            //where
                                int max=mfl.getCount();
                                // Starting from "1" lets every filter begin with " and ". A search
                                // with no filled inputs then becomes "where 1" and returns every
                                // row.
                                String s="1";
     
     
                                // Each searchable field contributes at most one condition, read
                                // from the input_<col> and cond_<col> names written by the search
                                // form.
                                for(int col=1;col<=max;col++)
                                {                                
                                    // Photo fields are never filtered, and the search form renders
                                    // nothing for them either.
                                    if(mfl.isSearchable(col) && mfl.getDataType(col)!=14) {
                                        
     
                                        data= getParam(request,"input_"+col);
                                        // getAbsIntValue gives a non-negative code. An empty
                                        // selection in the condition list posts an empty string.
                                        int cond=getAbsIntValue(request,"cond_"+col);
     
                                            // A blank input skips the field even if a condition
                                            // was chosen, so only filled inputs narrow the result.
                                            if(isNotBlank(data))
     
                                        {
     
                                        switch(cond)
                                                    {
                                                        //equal to 1
                                                        //not equal to 2
                                                        //greater than 3
                                                        //greater than or equal to 4
                                                        //less than 5
                                                        //less than or equal to 6
                                                        //Abstract like 7//contains
                                                        //Abstract not like 8//does not contain
                                                        //Abstract like 9//starts with
                                                        //Abstract not like 10//does not start with
                                                        //Abstract like 11//ends with
                                                        //Abstract not like 12//does not end with
                                                        //between //13
     
                                                        //CONTAINS
                                                        case 7:
                                                        // Contains and does-not-contain wrap the text in %
                                                        // on both sides. The like or not like operator then
                                                        // comes from conds.
                                                        data="%"+data+"%";
                                                        break;
                                                        //DOES NOT CONTAIN
                                                        case 8:
                                                        data="%"+data+"%";
                                                        break;
                                                        //STARTS WITH
                                                        case 9:
                                                        // Starts-with variants add only a trailing %, so
                                                        // "abc" matches "abcdef" but not "xabc".
                                                        data=data+"%";	
                                                        break;
                                                            //DOES NOT START WITH
                                                        case 10:
                                                        data=data+"%";	
                                                        break;
                                                            //ENDS WITH
                                                        case 11:
                                                        // Ends-with variants add only a leading %, so "abc"
                                                        // matches "xabc" but not "abcx".
                                                        data="%"+data;	
                                                        break;
                                                            //DOES NOT END WITH
                                                        case 12:
                                                        data="%"+data;	
                                                        break;
     
                                                        // Codes 1 to 6 and 13 use the input unchanged, and
                                                        // the comparison operator comes from conds.
                                                        default:
                                                         //EQUAL TO,greater than,etc
     
                                                        break;
     
                                                    }
     
                                                    // For between, the upper bound is input_<col>_2, and
                                                    // it falls back to the first date when left empty.
                                                    // Adding " 23:59:59" to that bound includes the
                                                    // whole last day: a first value D with no second
                                                    // value gives "between 'D' and 'D 23:59:59'".
                                                    if(cond==13)
                                                    {
                                                        String date2= getParam(request,"input_"+col+"_2");
                                                        if(isBlank(date2))  date2=data;
     
                                                      s=s+" and `"+mfl.getFieldName(col)+"`  "			
                                                         +conds[(cond)]+" '"+escapeSql(data)+"' and '"+escapeSql(date2)+" 23:59:59'";
     
                                                    }
                                                    else
                                                    {
                                                     // Every other condition compares the column with the
                                                     // escaped value in quotes.
                                                     s=s+" and `"+mfl.getFieldName(col)+"`  "			
                                                     +conds[(cond)]+" '"+escapeSql(data)+"'";
                                                    }
     
                                        }
     
                                    } //issearchable
     
                                }//for all fields    
     
     
                                // pcmd carries the select prefix and limit clause for the current
                                // page. It is passed on to buildPaginationNav and buildTotalsHtml
                                // after the rows are written.
                                QueryParts pcmd= createPageInfo(request, user);
     
     
                                // The filter string s is used as the WHERE clause, and the limit
                                // clause is appended next so that only one page of rows is read.
                                String cmd="SELECT "+pcmd.getSelectPrefix() +"* FROM `"+tablename+"` where "+s;
      
                                  cmd=cmd+" "+pcmd.limitClause;            
     
                                rs =db.query(cmd);
     
                                // Header cells are written after the query has run but before any
                                // rows, and each gets an st attribute holding a sort hint for its
                                // data type.
                                for(int col=1;col<=max;col++)
                                {                                
                                   // "0" is the default hint. Types without a case here, text and
                                   // pickers for example, keep it.
                                   String x="0";// String for column sorting
     
                                    switch(mfl.getDataType(col))
                                     { 
                                         case 0: //amount with currency
                                             x="2";
                                             break;
                                         case 5: //time
                                             x="6";
                                             break;
                                         case 6: //date
                                             x="3";
                                             break;  
                                         case 7: //date and time
                                             x="4";
                                             break; 
                                         case 8: //integer
                                             x="1";                                          
                                             break;                                            
                                         case 9: //decimal 
                                             x="1";                                             
                                             break;
                                         case 12: //yes/no  
                                             x="0";   
                                             break;
                                         case 13: //status                                     
                                             x="0";
                                             break; 
                                         case 14: //photo
                                             x="0";
                                             break;  
                                         default:
                                             break;
                                     }
     
                                    // The field label is written as the header text. The st value
                                    // comes from the switch above.
                                    appendString(DisplayHTM,"<th st='"+x+"'>"+mfl.getLabel(col)+"</th>");
     
                                }
     
     
                             appendString(DisplayHTM,"     </tr>"+
                                            "</thead><tbody>");
     
                                // Each row renders the same number of cells as there are headers,
                                // in the same field order.
                                int cols=max;
     
                                   // Counts only the rows read on this page, because the query
                                   // carries the limit clause. The total shown below reflects this
                                   // count.
                                   int count=0;//row count              
     
                                   while (rs.next())
                                   {                    
     
                                       // Row markup uses column 1 of the result as the row's class
                                       // and as the id passed to the Details, loadeditor and
                                       // Delete functions. Those functions are defined in the
                                       // script that the default branch writes under pU.ps.<k>.
                                       count++;
                                      //add edit and delete only if permitted   
     
                                    appendString(DisplayHTM,"<tr class='"+rs.getInt(1)+"'>"+ 
                                            "<td class='hideonprint'>"+
                                            "<a onclick=\"pU.ps."+k+".Details(this,"+rs.getInt(1)+")\" "+
                                            " title=\"View Details of Record with ID:"+rs.getInt(1)+"\" "+                                              
                                            "            ><i class=\"taskicon fa fa-info-circle\"/></a>"+
     
                                    ((CanEdit)? ( "<a onclick=\"pU.ps."+k+".loadeditor(this,"+rs.getInt(1)+")\" "+
                                            " title=\"Edit record with ID:"+rs.getInt(1)+" in "+tableDesc+"\" "+
                                            "            ><i class=\"taskicon fa fa-pencil\"/></a>"):(""))+  
     
                                    ((CanDelete)? ("<a onclick=\"pU.ps."+k+".Delete(this,"+rs.getInt(1)+")\" "+
                                             " title=\"Delete this record\""+
                                             "            ><i class=\"taskicon red fa fa-times \"  /></a>"):("")) +
                                             "</td>");
     
     
                                       // Cells use the same per-type formatting as the
                                       // single-record view. The differences are icons for yes/no
                                       // and status and the ThumbImage class for photos.
                                       for(int i=1;i<=cols;i++)                                    
                                      {
                                         data="";                                                                               
     
                                                          switch(mfl.getDataType(i))
                                                         { 
                                                             case 0: //amount with currency
                                                                  data= formatDoubleWithPrefix(rs.getDouble(mfl.getFieldName(i)),user.getCurrencyHtmlEntity());
                                                                  break;
                                                             case 5: //time
     
                                                                   data=formatTimeAmPm(rs.getString(mfl.getFieldName(i)));   
                                                                 break;  
                                                             case 6: //date
                                                                  data= formatDateWithFallback(user.timeZoneOffset,rs.getString(mfl.getFieldName(i)),"");
                                                                      break;  
                                                             case 7: //date and time
     
                                                                 data=formatTimeAmPmDateValue(user.timeZoneOffset,rs.getString(mfl.getFieldName(i)));   
                                                                 break; 
                                                             case 8: //integer
                                                             case 9: //decimal                                                          
                                                                  data= formatNumber(rs.getDouble(mfl.getFieldName(i)),2);
                                                                  break;                                                     
                                                             case 12: //yes/no 
                                                                 rs.getString(mfl.getFieldName(i));
                                                                // A stored 1 shows a green check with alt 1.
                                                                // Anything else shows a red cross with alt 0.
                                                                if( rs.getInt(mfl.getFieldName(i))==1 ) data="<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"; else data="<i class=\"taskicon red fa fa-times-circle \"  alt=\"0\" />";
     
                                                                 break;                                                          
                                                             case 13: //status
                                                                 rs.getString(mfl.getFieldName(i));
                                                                     // The status icons follow the single-record rule: 0
                                                                     // is In Progress, 1 is Completed, and any other
                                                                     // value gets the Not Yet warning icon.
                                                                     switch(rs.getInt(mfl.getFieldName(i)))
                                                                     {
                                                                         case 0: 
                                                                             data="<i class=\"taskicon fa fa-gears \" title=\"In Progress\"/>";
                                                                             break;
                                                                         case 1: 
                                                                             data="<i class=\"taskicon green fa fa-check \" title=\"Completed\"/>";
                                                                             break;
                                                                         default: 
                                                                             data="<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Not Yet\"/>";                                                                         
                                                                     }
     
                                                                     break; 
                                                             case 14: //photo
                                                                    data=nullToEmpty(rs.getString(mfl.getFieldName(i)));
                                                                        
                                                                    if(!data.isEmpty()){
                                                                    // Thumbnails use the same res/img/items/ path as the
                                                                    // detail view, with the ThumbImage class instead of
                                                                    // DisplayImage.
                                                                    data = "<img "+
                                                                    " class=\"img-squared ThumbImage\""+
                                                                    " src=\"res/img/items/"+(data) +"\" "+
                                                                    " alt=\"\" "+" /> ";            
                                                                    }
                                                                    break;
     
                                                             case 15: //multilist                                            
                                                             {
                                                                 // Multilist cells decode the stored indexes exactly
                                                                 // as the detail view does, joining the chosen labels
                                                                 // with " ,".
                                                                 final String selectlist[]=mfl.getListValues(i).split(",");
                                                                 final String sl[]=trimChar(rs.getString(mfl.getFieldName(i)),',').split(",");
     
                                                                 data="";
     
                                                                     for(int j=0;j<selectlist.length;j++)
                                                                     {
                                                                         if(containsObjectIn(j+"", sl))
                                                                         {
                                                                          if(data.isEmpty()) 
                                                                          {data=selectlist[j];}
                                                                          else    
                                                                          {data=data+" ,"+selectlist[j];}
                                                                         }
                                                                     }
     
                                                                 break;     
                                                             }
     
                                                             case 17: //customer picker
     
                                                                 data=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                                                 if(!data.isEmpty())
                                                                 {
                                                                  // Each picker lookup here builds its own query
                                                                  // string in cmd, reads one row and closes the result
                                                                  // set. This is done once per picker field on every
                                                                  // row.
                                                                  cmd="select `CompanyName`,concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `CustomerName` from `customers` where `ID`='"+escapeSql(data)+"'";
                                                                  QueryResult cs=db.query(cmd);
                                                                 cs.next();
                                                                 data=data+" - "+cs.getString("CustomerName")+" ("+cs.getString("CompanyName")+")";
                                                                 cs.close();                                                                 
                                                                 }
     
                                                                 break;  
     
                                                             case 18: //supplier picker
     
                                                                 data=nullToEmpty(rs.getString(mfl.getFieldName(i)));     
                                                                 if(!data.isEmpty())
                                                                 {
                                                                 cmd="select `CompanyName`,`ContactName` from `suppliers` where `ID`='"+escapeSql(data)+"'";
                                                                  QueryResult cs=db.query(cmd);
                                                                 cs.next();
                                                                 data=data+" - "+cs.getString("CompanyName")+" ("+cs.getString("ContactName")+")";
                                                                 cs.close();                                                                 
                                                                 }
     
                                                                 break;  
     
                                                             case 19: //warehouse picker
     
                                                                 data=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                                                 if(!data.isEmpty())
                                                                 {
                                                                  cmd="select `Name` from `warehouses` where `ID`='"+escapeSql(data)+"'";
                                                                  QueryResult cs=db.query(cmd);
                                                                 cs.next();
                                                                 data=data+" - "+cs.getString("Name");
                                                                 cs.close();                                                                 
                                                                 }
     
                                                                 break;                                                 
     
                                                             case 20: //offlocation picker
     
                                                                 data=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                                                 if(!data.isEmpty())
                                                                 {   
                                                                 cmd="select `Name` from `off_locations` where `ID`='"+escapeSql(data)+"'";
                                                                  QueryResult cs=db.query(cmd);
                                                                 cs.next();
                                                                 data=data+" - "+cs.getString("Name");
                                                                 cs.close();                                                                 
                                                                 }
     
                                                                 break; 
     
                                                             case 21: //staff picker
     
                                                                 data=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                                                 if(!data.isEmpty())
                                                                 {
                                                                 cmd="select concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `Name` from `staff` where `ID`='"+escapeSql(data)+"'";
                                                                  QueryResult cs=db.query(cmd);
                                                                 cs.next();
                                                                 data=data+" - "+cs.getString("Name");
                                                                 cs.close();                                                                 
                                                                 }
     
                                                                 break;  
                                                             case 22: //user picker
     
                                                                 data=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                                                 if(!data.isEmpty())
                                                                 {
                                                                 cmd="select concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `Name` from `users`,`staff` where `users`.`StaffID`=`staff`.`ID` and  `UID`='"+escapeSql(data)+"'";
                                                                  QueryResult cs=db.query(cmd);
                                                                 cs.next();
                                                                 data=data+" - "+cs.getString("Name");
                                                                 cs.close();                                                                 
                                                                 }
     
                                                                 break;      
     
                                                             case 23: //product picker
     
                                                                 data=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                                                 if(!data.isEmpty())
                                                                 {
                                                                 cmd="select `Name` from `products` where `ID`='"+escapeSql(data)+"'";
                                                                  QueryResult cs=db.query(cmd);
                                                                 cs.next();
                                                                 data=data+" - "+cs.getString("Name");
                                                                 cs.close();                                                                 
                                                                 }
     
                                                             break; 
     
                                                            case 24: //raw material picker
     
                                                                 data=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                                                 if(!data.isEmpty())
                                                                 {
                                                                 cmd="select `Name` from `rawmaterials` where `ID`='"+escapeSql(data)+"'";
                                                                  QueryResult cs=db.query(cmd);
                                                                 cs.next();
                                                                 data=data+" - "+cs.getString("Name");
                                                                 cs.close();                                                                 
                                                                 }
     
                                                             break;   
     
                                                             case 25: //bank account picker

                                                                data=nullToEmpty(rs.getString(mfl.getFieldName(i)));

                                                                if(!data.isEmpty())
                                                                {
                                                                 cmd="select concat(`AccName`,'-',`AccNumber`,'-',`BankName`)  as `Name` from `bankacc` where `ID`='"+escapeSql(data)+"'";
                                                                 QueryResult cs=db.query(cmd);
                                                                cs.next();
                                                                data=data+" - "+cs.getString("Name");
                                                                cs.close();                                                                
                                                                }

                                                           break; 
     
                                                             case 26: //service picker
     
                                                                         data=nullToEmpty(rs.getString(mfl.getFieldName(i)));
     
                                                                         if(!data.isEmpty())
                                                                         {
                                                                         cmd="select `Name` from `services` where `ID`='"+escapeSql(data)+"'";
                                                                         QueryResult cs=db.query(cmd);
                                                                         cs.next();
                                                                         data=data+" - "+cs.getString("Name");
                                                                         cs.close();                                                                
                                                                         }
     
                                                                     break;             
     
                                                             case 3: //html text, stored sanitized
                                                                 data=nullToEmpty(rs.getString(mfl.getFieldName(i)));
                                                                 break;

                                                             default:             
                                                                 data=escapeHtmlEntities(rs.getString(mfl.getFieldName(i)));
     
                                                         }
     
                                                          // Each field adds one cell, so every row has one
                                                          // action cell plus max data cells, matching the
                                                          // header row.
                                                          appendString(DisplayHTM,"<td>"+data+"</td>");
     
                                      }
     
     
                                   }
     
                             // The grid's result set is closed once the last row has been read.
                             rs.close();
     
                             appendString(DisplayHTM,"</tbody></table></div>");  
     
                             // Pagination is built from the page info and the statement string
                             // held in cmd at this point.
                             appendString(DisplayHTM,buildPaginationNav(user, db, pcmd, cmd));
      
                             // The totals line pairs the translated label "Total Records" with the
                             // row count of this page.
                             appendString(DisplayHTM,buildTotalsHtml(user, pcmd, translateLabel(user,"Total")+" "+ translateLabel(user,"Records"), formatDouble(count)));   
     
                 }
                 catch(Exception ex)
                 {                   
                     // Any failure while building the grid is printed to standard output, and its
                     // message is stored on the user. Markup appended before the failure stays in
                     // DisplayHTM.
                     ex.printStackTrace(System.out);
     
                     user.setError( ex.getMessage() );
                 }
     
                }
     
     ///////////////////////////////////////////////////////////////////////////////////////////add edit delete ...act on any changes
             break; 
            
        // Modes 4 and 5 share this code. Each action runs only when its own flag parameter equals
        // "1" and both its access id and per-table flag allow it. The three checks are
        // independent, so one request carrying several flags runs each of them.
        case 4:  
        case 5: 
    //act on actions
        if(isNotNullString(getParamText(request,"deleterecord")) && getParamText(request,"deleterecord").equals("1") && user.hasAccessId(143) && DELETE!=0  )
        { String id="0";
        try
        {
            // The resubmission check runs before anything is changed. If it throws, the catch
            // below turns its message into the user's error and no row is deleted.
            checkResubmission(request, db, user);

            // The record id arrives as text from the delete form. Its hidden field is filled in by
            // the Delete script function before the form is submitted.
            id= getParam(request,"recordid");

            if(id.isEmpty()) throw new Exception("Record not provided");

             // The id is escaped and quoted, and "limit 1" removes at most one row.
             String sql="delete from `"+tablename+"` where `ID`='"+escapeSql(id)+"'  limit 1 ";

            // Only a result of -1 counts as failure. Any other result, including zero affected
            // rows, is logged and reported as a delete.
            if(db.executeUpdate(sql)==-1)
            {
               throw new Exception("Record could not be deleteed");
            }else{
                // The log text is assembled from individually translated words around the id and
                // the table description.
                logActivity(request, user,db,
                 translate2(user,"Deleted")+" "+translate2(user,"record")+ " "+translate2(user,"with")+" ID: "+id+" "+translate2(user,"in")+" "+translate2(user,"Custom Module")+" "+translate2(user,"table")+":"+tableDesc );

            }



            user.setNotice("Specified record with ID: "+id+" in the specified database table has been deleted");


        }catch(Exception ex)
        {
            user.setError(ex.getMessage());
        }

        // The notice or error set above is written into the page. This runs whether the delete
        // succeeded or failed.
        appendReply(DisplayHTM,user,null);    
    }

       // Adding requires access id 55 and the per-table ADD flag. The form for it is posted by the
       // add panel of the main page with rpMode 4.
       if(isNotNullString(getParamText(request,"addrecord")) && getParamText(request,"addrecord").equals("1") && user.hasAccessId(55) && ADD!=0  )
       { int mid=0;
       try
       {     checkResubmission(request, db, user);
              

                 // The entry limit is checked against the backtick-quoted table before any SQL is
                 // built. If it throws, the message becomes the user's error and nothing is
                 // inserted.
                 enforceEntryLimit(db,user,"`"+tablename+"`",tableDesc);

       
                       int max=mfl.getCount();   

                       // INSERT ... SET with `ID`=NULL leaves the key to the database. The id it
                       // assigns is read back with getLastInsertId after the insert.
                       String sql="INSERT INTO `"+tablename+"`  set `ID`=NULL ";

                           // Columns start at index 2, matching the add form, so the first field
                           // in display order is never written by this insert. Names follow
                           // add_input_<i>.
                           for(int i=2;i<=max;i++)                                    
                           {
                               String field="add_input_"+i;
                               String value="";

                            switch(mfl.getDataType(i))
                            { 
                               
                                case 0: //amount with currency
                                case 9: //decimal 
                                    // Amounts and decimals are parsed by parseDoubleStripped and
                                    // stored quoted. The inputs are not checked here for being
                                    // empty before parsing.
                                    value=parseDoubleStripped(getParam(request,field))+"";
                                     value="'"+value+"'";
                                    break;
                                case 3: //html text
                                    // HTML text is first passed through sanitizeRichHtml and then
                                    // escaped for SQL. A blank input stores NULL.
                                    data= getParamText(request,field);
                                    if(isNotBlank(data)){
                                    value="'"+(escapeSql(sanitizeRichHtml(data)))+"'";
                                    }else value=" NULL";
                                    break;
                                case 7: //date and time
                                    // getZonedDateParam converts the posted date using the user's
                                    // settings. Null or empty stores NULL.
                                    value= getZonedDateParam(request, user, field);
                                    if(value!=null && !value.isEmpty()) value ="'"+value+"'"; else value=" NULL";
                                   break;
                                case 8: //integer 
                                    // Integers go through parseIntStripped and are stored quoted.
                                    value=parseIntStripped(getParam(request,field))+"";
                                    value="'"+value+"'";
                                   break;
                               case 14: //image                                
                                // The uploaded image is saved by uploadProductImage, and its
                                // returned file name is stored. An empty name means no file, so
                                // continue leaves the column out of the statement and the database
                                // default applies.
                                String photo= uploadProductImage(request, user, field, false);
                                   if(photo.isEmpty()) continue;                                
                                   value="'"+photo+"'";
                                   break;

                                default:
                                    // All other types, including selects, multilists and pickers,
                                    // store the raw text escaped and quoted. Empty or missing
                                    // inputs store NULL.
                                    value=getParam(request,field);
                                    if(value!=null && !value.isEmpty()) value ="'"+escapeSql(value)+"'"; else value=" NULL";
                            }


                               // Each field adds ", `column`=value" after the initial `ID`=NULL,
                               // so no trailing comma has to be removed.
                               sql+=" ,`"+mfl.getFieldName(i)+"`="+value;

                           }

                          
                             if(db.executeUpdate(sql)==-1) throw new Exception("Could not save record");  

                             // The new id is used for both the activity log and the notice. It is
                             // read only after the insert has succeeded.
                             mid=db.getLastInsertId();

                            
                             logActivity(request, user,db,
                 translate2(user,"Added")+" "+translate2(user,"record")+ " "+translate2(user,"with")+" ID: "+mid+" "+translate2(user,"to")+" "+translate2(user,"Custom Module")+":"+tableDesc );

                           user.setNotice("Record with ID: "+mid+"  Added");

          
       }catch(Exception ex)
       {
           user.setError( ex.getMessage());
       }

       appendReply(DisplayHTM,user,null);    
   }





      // Editing requires access id 59 and the per-table EDIT flag. The form for it comes from the
      // geteditform request and posts rpMode 5.
      if(isNotNullString(getParamText(request,"editrecord")) && getParamText(request,"editrecord").equals("1") && user.hasAccessId(59) && EDIT!=0  )
      { int recordid;
      try
      {   
            checkResubmission(request, db, user);

            // edit_input_0 is the read-only Record ID field of the edit form. A missing, zero or
            // non-numeric value gives 0 and is rejected below.
            recordid=getAbsIntValue(request,"edit_input_0");

            if(recordid==0 )
             throw new Exception("Record ID not provided");


            String sql="";   
           
            int max=mfl.getCount();     
            // Each field appends "`column`=value ," after the set keyword, and the last comma is
            // removed once the loop ends.
            sql="update `"+tablename+"`  set  ";

            for(int i=2;i<=max;i++)                                    
            {     
                // Non-editable fields are skipped here as well as in the edit form, so their
                // stored values are left as they are.
                if(!mfl.isEditable(i)) continue;

                String field="edit_input_"+i;

                
                String value="";
               

                // Values are converted exactly as in the insert handler, field type by field type.
                switch(mfl.getDataType(i))
                { 
                    case 0: //amount with currency
                    case 9: //decimal 
                        value=parseDoubleStripped(getParam(request,field))+"";
                         value="'"+value+"'";
                        break;
                     case 3: //html text
                        data= getParamText(request,field);
                        if(isNotBlank(data)){
                        value="'"+(escapeSql(sanitizeRichHtml(data)))+"'";
                        }else value=" NULL";
                        break;
                    case 7: //date and time
                        value= getZonedDateParam(request, user, field);
                        if(value!=null && !value.isEmpty()) value ="'"+value+"'"; else value=" NULL";
                       break;
                    case 8: //integer 
                        value=parseIntStripped(getParam(request,field))+"";
                        value="'"+value+"'";
                       break;
                   case 14: //image
                    // With no new upload, continue leaves the image column out of the update, so
                    // the existing photo is kept.
                    String photo= uploadProductImage(request, user, field, false);                    
                       if(photo.isEmpty()) continue;
                       value="'"+photo+"'";
                       break;

                    default:
                        value=getParam(request,field);
                       if(value!=null && !value.isEmpty()) value ="'"+escapeSql(value)+"'"; else value=" NULL";
                }


                  // A value of NULL is written with a leading space, which gives "`c`= NULL ,".
                  sql=sql+" `"+mfl.getFieldName(i)+"`="+value+" ,";  
             
            }

            // The last comma is removed: "update `t`  set   `a`='1' , `b`='2' ," becomes the same
            // text without the final comma, and the WHERE clause is then appended.
            sql=removeTrailingChar(sql, ',');
              // recordid is an int, so the WHERE clause gets digits only. Only -1 is treated as
              // failure.
              if(db.executeUpdate(sql+" where `ID`="+recordid)==-1)
               throw new Exception("Could not save data");

                logActivity(request, user,db,
                 translate2(user,"Edited")+" "+translate2(user,"record")+ " "+translate2(user,"with")+" ID: "+recordid+" "+translate2(user,"in")+" "+translate2(user,"Custom Module")+":"+tableDesc );

              user.setNotice("Record with ID: "+recordid+"  Updated"); 

     
      }catch(Exception ex)
      {
          user.setError( ex.getMessage());
      }

      // As with delete and add, the notice or error is appended whether the update succeeded or
      // failed.
      appendReply(DisplayHTM,user,null);    
  }

 // This ends modes 4 and 5, skipping the default branch.
 break;
            
             // All other modes render either the edit form for one record, when geteditform is
             // present, or the full page with links, search, add and delete panels and the script.
             default:
     //ACTIONS
               if(isNotNullString(getParamText(request,"geteditform")))
               {
                   // The record id comes from the loadeditor script, which requests this branch
                   // with rpMode=0 and _noUI=1.
                   int ID=getAbsIntParam(request,"ID");
                   
                   QueryResult  rs1 =db.query("SELECT * FROM `"+tablename+"` where `ID`="+ID) ;
          rs1.next();

          // A missing record writes the error message and finishes the response with what has been
          // gathered in DisplayHTM so far.
          if(isNullObject( rs1.getString("ID") ) ) 
          {
              user.setError("Record  Not Found ");
              appendMessages( DisplayHTM,user);                
              rs1.close();
              finishResponse(response, DisplayHTM);
          }       


        // The edit form posts rpMode 5 as multipart/form-data so that image fields can be uploaded
        // along with the other values.
        writeDataEntryForm(DisplayHTM, user,k, "rpMode","5","enctype","multipart/form-data");
                    writeHiddenTokens(DisplayHTM,k, user);
      
            // form variables

            appendString(DisplayHTM,"                     <input type=\"hidden\" name=\"TableID\" value=\""+v+"\" />"+
                        "                      <input type=\"hidden\" name=\"editrecord\" value=\"1\" />");

        // The read-only Record ID is posted as edit_input_0 and is the only source of the id for
        // the update.
        writeFormGroupStart( DisplayHTM,user, translateLabel(user,"Record ID"));
           appendString(DisplayHTM,"<input class=\"form-control editcontrol\" value=\""+ID+"\"  name=\"edit_input_0\" type=\"text\" readonly=\"readonly\"/>");
        writeFormGroupEnd( DisplayHTM,user);

                                        
                 int max=mfl.getCount();     
                 
                  // Starts at index 2 and skips non-editable fields, the same rule the update loop
                  // uses. Every posted edit_input_<i> therefore has a column to go to.
                  for(int i=2;i<=max;i++)                                    
                 {                            
                     
                     if(!mfl.isEditable(i))continue;

                     final String label= mfl.getLabel(i);
                     final int dataType= mfl.getDataType(i);
                     final String listValues= mfl.getListValues(i);

                     String FieldVal="";                                                                               
                     
                                      switch( dataType )
                                     {       
                                         case 0: //amount with currency       
                                                // Amounts use a datalist form group with the stored
                                                // value, the currency entity and k.
                                                writeDatalistFormGroup(DisplayHTM, user, "edit_input_"+i, rs1.getString( mfl.getFieldName(i) ), user.getCurrencyHtmlEntity(), translateLabel(user,label), mfl.isRequired(i),k );
                                              break;    

                                         case 2: //regular text area   
                                            writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                                             // Plain text areas escape the stored value with
                                             // escapeHtmlNumeric so that it cannot close the
                                             // textarea early.
                                             appendString(DisplayHTM,"<textarea class=\"editcontrol form-control\"  name=\"edit_input_"+
                                             i+"\" "+
                                             ((mfl.isRequired(i))?"required":"")+
                                             " >"+escapeHtmlNumeric(rs1.getString(mfl.getFieldName(i)))+"</textarea>");
                                            writeFormGroupEnd( DisplayHTM,user);
                                             break;    

                                             
                                        case 3: //html text area   
                                            writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                                            // The htmleditable class marks the textarea holding
                                            // rich HTML. That HTML is sanitized when it is saved,
                                            // not here.
                                            appendString(DisplayHTM,"<textarea class=\"form-control htmleditable\"  name=\"edit_input_"+
                                            i+"\" "+
                                            ((mfl.isRequired(i))?"required":"")+">"+escapeHtmlNumeric(rs1.getString(mfl.getFieldName(i)))+"</textarea>");
                                           writeFormGroupEnd( DisplayHTM,user);
                                            break; 

                                            case 4: //selectlist 
                                            {
                                                writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                                                 // Select-list options use the label text as value,
                                                 // and that text is what gets stored. The stored
                                                 // value is preselected by a case-insensitive
                                                 // comparison.
                                                 final String[] selectlist=listValues.split(",");
                                                 appendString(DisplayHTM,
                                                 "<select  class=\"editcontrol form-control\" name=\"edit_input_"+i+"\" "+((mfl.isRequired(i))?"required":"")+" >");
                                                 FieldVal=rs1.getString(mfl.getFieldName(i));
                                                  for(String s: selectlist )
                                                  {
                                                      appendString(DisplayHTM,"<option value='"+s+"' "+
                                                      ((FieldVal.equalsIgnoreCase(s))?"selected":"")+
                                                      ">"+s+"</option>");
                                                     }

                                                  appendString(DisplayHTM,"</select>");
                                                writeFormGroupEnd( DisplayHTM,user);
                                                  break;
                                            }

                                         case 5: //time
                                                writeTimeField(DisplayHTM, user, "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), mfl.isRequired(i));
                                             break;  

                                          case 6: //date
                                            renderDateDropdown(DisplayHTM, user, "edit_input_"+i,rs1.getString(mfl.getFieldName(i)), "", translateLabel(user,label), mfl.isRequired(i) );
                                              break;

                                         case 7: //date and time
                                               renderDayMonthYearSelect(DisplayHTM, user, "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), mfl.isRequired(i) );
                                             break;  

                                         case 8: //integer
                                               renderIntegerInput(DisplayHTM, user, "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), mfl.isRequired(i) );
                                             break;

                                         case 9: //decimal
                                               renderDecimalInput(DisplayHTM, user, "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), mfl.isRequired(i) );
                                             break;

                                         case 10:
                                         renderEmailInput(DisplayHTM, user, "edit_input_"+i, rs1.getString( mfl.getFieldName(i) ), translateLabel(user,label), mfl.isRequired(i) );
                                             break;
                                         case 11:
                                         renderTextInput(DisplayHTM, user, "edit_input_"+i, rs1.getString( mfl.getFieldName(i) ), translateLabel(user,label), mfl.isRequired(i) );    
                                             break;

                                          case 12: //yes/no  
                                          {
                                             // The radios post 1 or 0. A stored value other than 0
                                             // or 1 leaves both unchecked.
                                             final int checkedValue=rs1.getInt(mfl.getFieldName(i));

                                                     writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                                                     appendString(DisplayHTM,"<input id=\""+k+"edit_input_t"+i+"\" name=\"edit_input_"+i+"\" rbig=\"1\" type=\"radio\" value=\"1\" "+
                                             ((checkedValue==1)?"checked":"")+
                                             "/>Yes &nbsp&nbsp&nbsp&nbsp"+
                                             "<input id=\""+k+"edit_input_f"+i+"\"  name=\"edit_input_"+i+"\" rbig=\"1\" type=\"radio\" value=\"0\" "+
                                             ((checkedValue==0)?"checked":"")+
                                             " />No ");
                                                     writeFormGroupEnd(DisplayHTM,user);

                                              break; 
                                          }

                                          case 13: //status
                                          {
                                             // The three status radios post -1, 0 and 1. The ids,
                                             // made from k, s1 to s3 and the field index, keep
                                             // them unique when several status fields share the
                                             // form.
                                             final int checkedValue=rs1.getInt(mfl.getFieldName(i));

                                                     writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                                                     appendString(DisplayHTM,"<input id=\""+k+"edit_input_s1"+i+"\" name=\"edit_input_"+i+"\" rbig=\"1\" type=\"radio\" value=\"-1\" "+
                                             ((checkedValue==-1)?"checked":"")+
                                             " />NOT-YET &nbsp&nbsp&nbsp&nbsp"+
                                             "<input id=\""+k+"edit_input_s2"+i+"\"  name=\"edit_input_"+i+"\" rbig=\"1\" type=\"radio\" value=\"0\" "+
                                             ((checkedValue==0)?"checked":"")+
                                             "/>IN-PROGRESS"+
                                             "<input id=\""+k+"edit_input_s3"+i+"\"  name=\"edit_input_"+i+"\" rbig=\"1\" type=\"radio\" value=\"1\" "+
                                             ((checkedValue==1)?"checked":"")+
                                             "/>COMPLETED");
                                                     writeFormGroupEnd(DisplayHTM,user);

                                              break; 
                                          }
                                              
                                         case 14: //image                                           
                                            // A preview path under res/img/items/ is passed only
                                            // when a file name is stored, and null otherwise.
                                            renderImageUpload(DisplayHTM, user, "edit_input_"+i,
                                            ((isNotBlank(rs1.getString(mfl.getFieldName(i))))?"res/img/items/"+rs1.getString(mfl.getFieldName(i)):null), translateLabel(user,label), null  );

                                             break; 

                                            case 15: //multilist 
                                            {
                                            writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                                                 // The hidden input carries the stored index list,
                                                 // and each checkbox edits it in the browser.
                                                 // Checking index 1 on ",0,2," appends "1," to give
                                                 // ",0,2,1,". Unchecking index 0 replaces ",0," with
                                                 // "," to give ",2,".
                                                 final String[]  mselectlist=listValues.split(",");
                                                 FieldVal=rs1.getString(mfl.getFieldName(i));
                                                String[]  masl=trimChar(FieldVal,',').split(",");
                                                // An empty stored list becomes "," so that the first
                                                // appended item is still enclosed in commas: ","
                                                // plus "1," gives ",1,".
                                                if(FieldVal.isEmpty())FieldVal=",";

                                                 appendString(DisplayHTM,
                                                 "<input type=\"hidden\" value=\""+escapeHtmlNumeric(FieldVal)+"\" name=\"edit_input_"+i+"\" "+
                                                 "id=\"edit_input_"+i+"_"+k+"\" "+
                                                 ((mfl.isRequired(i))?"required":"")+"/>");

                                                      for(int s=0;s<mselectlist.length;s++ )
                                                     {
                                                         appendString(DisplayHTM,"<input cbig=\"1\" type=\"checkbox\" value='"+s+","+"'"+
                                                         ((containsObjectIn(s+"", masl))?"checked":"")+
                                                          " onchange=\"if(this.checked) $$('edit_input_"+i+"_"+k+"').value+=this.value; else $$('edit_input_"+i+"_"+k+"').value=$$$('edit_input_"+i+"_"+k+"').replace(','+this.value,','); \""+
                                                         " /> <label class=\"control-label2\">"+mselectlist[s]+"</label><br/>");
                                                     }
                                                 writeFormGroupEnd( DisplayHTM,user); 
                                                  break;
                                            }

                                             case 17: //customer picker                                            

                                                // Pickers render their stored id through
                                                // renderPopupPicker, and each type passes its own
                                                // picker name.
                                                renderPopupPicker(DisplayHTM, user, "customerpicker", "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), true,mfl.isRequired(i),"");

                                              break; 

                                              case 18: //supplier picker                                            

                                                renderPopupPicker(DisplayHTM, user, "supplierpicker", "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), true,mfl.isRequired(i),"");
                                                
                                             break;   

                                             case 19: //warehouse picker   
                                                
                                 renderPopupPicker(DisplayHTM, user, "warehousepicker", "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), true,mfl.isRequired(i),"");

                                              break;              

                                             case 20: //offlocation picker                                        
                                                // Off-locations use their own renderer instead of
                                                // the general popup picker.
                                                renderOffLocationPicker(DisplayHTM, user, "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), mfl.isRequired(i), null);
                                              break; 

                                            case 21: //staff picker
                                              renderPopupPicker(DisplayHTM, user, "staffpicker", "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), true,mfl.isRequired(i),"");
                                              break;  

                                              case 22: //user picker
                                                renderPopupPicker(DisplayHTM, user, "userpicker", "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), true,mfl.isRequired(i),"");
                                                  break; 
                                              
                                             case 23: //product picker                                            

                                             renderPopupPicker(DisplayHTM, user, "productpicker", "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), true,mfl.isRequired(i),"");
                                                                                                                                                            
                                             break;   

                                             
                                             case 24: //raw material picker                                            

                                             renderPopupPicker(DisplayHTM, user, "rawmaterialpicker", "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), true,mfl.isRequired(i),"");
                                                                                                                                                            
                                            break;  

                                            case 25: //bank account picker                                            

                                                renderPopupPicker(DisplayHTM, user, "bankaccountpicker", "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), true,mfl.isRequired(i),"");
                                                                                                                                                                                                                        
                                            break; 

                                          case 26: //service picker                                

                                                 renderPopupPicker(DisplayHTM, user, "servicepicker", "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), true,mfl.isRequired(i),"");

                                              break;   


                                         // Any other type becomes a single-line text input, and
                                         // the required setting chooses between the two text
                                         // renderers.
                                         default:    
                                          if(mfl.isRequired(i))
                                          renderRequiredTextInput(DisplayHTM, user, "edit_input_"+i,   rs1.getString(mfl.getFieldName(i)), translateLabel(user,label), 150);
                                          else
                                             renderTextInput(DisplayHTM, user, "edit_input_"+i, rs1.getString(mfl.getFieldName(i)), translateLabel(user,label),  150);                                

                                     }
                                 


                 }
                         

             // The Save button submits the form opened by writeDataEntryForm with rpMode 5.
             appendString(DisplayHTM,"<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Save\" />"+
                                         "         </form><div>");
                                      
                                  // fields_rs is closed only in this branch. mfl already holds
                                  // everything read from it.
                                  fields_rs.close();

                          
               }
         else
         {  //undefined action so show all the action buttons and the information
            
         
              // Each link appears only when its access id and per-table flag both allow it: View
              // needs 44 and VIEW, Add needs 55 and ADD, and Import needs 144 and ADD. Import
              // opens CustomModule_ImportData.jsp for the same TableID.
              appendString(DisplayHTM,"<p class=\"hideonprint\">"+

                                ((user.hasAccessId(44) && VIEW!=0   )?
                      ( "                           <a class=\"p5 nline\"  onclick=\"$('."+k+"datasourcedivs').hide(); $('#"+k+"datasourceview').show(); \" title=\"View  Records\"><i class=\"taskicon fa fa-table\"/> View Records</a>"):(""))+

                      ((user.hasAccessId(55) && ADD!=0   )?
                      ("                           <a class=\"p5 nline\"  onclick=\"$('."+k+"datasourcedivs').hide(); $('#"+k+"datasourceadd').show();\"><i class=\"taskicon green fa  fa-plus-square\"/> Add Records</a>"):(""))+


                      ((user.hasAccessId(144) && ADD!=0   )?
                      ("<a class=\"p5 nline\" title=\"Import records into table: "+tableDesc+"\" href=\"CustomModule_ImportData.jsp?TableID="+v+"\" ><i class=\"taskicon fa fa-upload\"/> Import Records</a>"):("") )+

                        				      "</p>"
                             );

                 // The view panel is shown unless action2 is present. The add panel uses the
                 // opposite test, so on load one of them is visible.
                 appendString(DisplayHTM,"     <div id=\""+k+"datasourceview\" class=\""+k+"datasourcedivs\" "+
                                         "style=\""+(( (!isNotNullString(getParamString(request,"action2"))))?(""):("display:none"))+
                                         "\" >");


                 // The search form's hidden inputs carry scriptname, TableID and getdata=1, so a
                 // search returns to the grid branch and its input_ and cond_ names are read
                 // there.
                 writeSearchBox(DisplayHTM, user,k);
                 appendString(DisplayHTM,"                     <input type=\"hidden\" name=\"scriptname\" value=\""+k+"\" />"+
                        "                     <input type=\"hidden\" name=\"TableID\" value=\""+v+"\" />"+
                        "                      <input type=\"hidden\" name=\"getdata\" value=\"1\" />"+
                        "<input type=\"hidden\" name=\"advsearch\" value=\"1\" />"+
                        "          "   );     
     //advanced search

             final String containsCondOptions=
                     "<option value=\"\" ></option>"+
                     "             <option value=\"1\" >"+translateLabel(user,"Equal to")+"</option>"+
                     "             <option value=\"2\">"+translateLabel(user,"Not Equal to")+"</option>"+
                     "             <option value=\"3\">"+translateLabel(user,"Greater Than")+"</option>"+
                     "             <option value=\"4\">"+translateLabel(user,"Greater Than or Equal to")+"</option>"+
                     "             <option value=\"5\">"+translateLabel(user,"Less Than")+"</option>"+
                     "             <option value=\"6\">"+translateLabel(user,"Less Than or Equal to")+"</option>"+
                     "             <option value=\"7\" selected >"+translateLabel(user,"Contains")+"</option>"+
                     "             <option value=\"8\">"+translateLabel(user,"Does Not Contain")+"</option>"+
                     "             <option value=\"9\">"+translateLabel(user,"Starts With")+"</option>"+
                     "             <option value=\"10\">"+translateLabel(user,"Does Not Start With")+"</option>"+
                     "             <option value=\"11\">"+translateLabel(user,"Ends With")+"</option>"+
                     "             <option value=\"12\">"+translateLabel(user,"Does Not End With")+"</option>";

                             // Both long lists offer codes 1 to 12, which match the switch and
                             // conds array in the grid branch. The contains list preselects 7,
                             // this one preselects 1 for equal, and neither offers 13.
                             final  String equalCondOptions=
                                 "<option value=\"\" ></option>"+
                                 "             <option value=\"1\" selected >"+translateLabel(user,"Equal to")+"</option>"+
                                 "             <option value=\"2\">"+translateLabel(user,"Not Equal to")+"</option>"+
                                 "             <option value=\"3\">"+translateLabel(user,"Greater Than")+"</option>"+
                                 "             <option value=\"4\">"+translateLabel(user,"Greater Than or Equal to")+"</option>"+
                                 "             <option value=\"5\">"+translateLabel(user,"Less Than")+"</option>"+
                                 "             <option value=\"6\">"+translateLabel(user,"Less Than or Equal to")+"</option>"+
                                 "             <option value=\"7\">"+translateLabel(user,"Contains")+"</option>"+
                                 "             <option value=\"8\">"+translateLabel(user,"Does Not Contain")+"</option>"+
                                 "             <option value=\"9\">"+translateLabel(user,"Starts With")+"</option>"+
                                 "             <option value=\"10\">"+translateLabel(user,"Does Not Start With")+"</option>"+
                                 "             <option value=\"11\">"+translateLabel(user,"Ends With")+"</option>"+
                                 "             <option value=\"12\">"+translateLabel(user,"Does Not End With")+"</option>";


                                 //html option list for exact search of fields
                                 String exactCondOptions=
                                     "<option value=\"\" ></option>"+
                                     "             <option value=\"1\" selected >=</option>";

                                    	//html option list for range search of date fields

                                     String betweenCondOptions=
                                         "<option value=\"\" ></option>"+
                                         "             <option value=\"13\" selected >"+translateLabel(user,"Between")+"</option>";


                      // The exact list offers only code 1 and the between list only code 13. Both
                      // start with an empty option whose value reads back as no condition.
                      int max=mfl.getCount();

                      // Only searchable fields get a control. Each posts input_<i> and cond_<i>
                      // with the same index the grid branch reads.
                      for(int i=1;i<=max;i++)    
                          {
                              if(!mfl.isSearchable(i)) continue;
                              
                              final String FieldName=mfl.getFieldName(i);
                              final String label= mfl.getLabel(i);
                              final int dataType= mfl.getDataType(i);
                              final String listValues= mfl.getListValues(i);
                              switch( dataType )
                                         {                              
                                               case 4: //selectlist
                                               {
                                                   // Select-list search options carry the label text,
                                                   // matching how select values are stored, and are
                                                   // compared with "=".
                                                   final String[] selectlist=listValues.split(",");
    
                                                   writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));

                                                   appendString(DisplayHTM, "<div class=\" form-group editor edit_"+i+"\">"); 
                                                   appendString(DisplayHTM,
                                                   "<select style=\"width:50px\" name=\"cond_"+i+"\">"+
                                                   exactCondOptions +
                                                   "</select>"+
                                                   "<select  style=\"width:100px\"  name=\"input_"+i+"\" >"+
                                                    "<option value=''></option>");                                                
                                                     for(String s: selectlist )
                                                     {
                                                 appendString(DisplayHTM,"<option value='"+s+"'>"+s+"</option>");
                                                         }
                                                     appendString(DisplayHTM,"</select>");  
                                                     appendString(DisplayHTM,"</div>"); 
                                                     writeFormGroupEnd( DisplayHTM,user);
                                                     break;
                                               }

                                              // Dates and date-times get a between control with
                                              // two date inputs. The second one, input_<i>_2, is
                                              // the upper bound read by the grid branch.
                                              case 6: //date
                                              case 7: //date and time
                                                   //date form
                  	        		   writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));

                  	        		   appendString(DisplayHTM, "<div class=\" form-group edit_"+i+"\">"); 

                  	        		   appendString(DisplayHTM, "<select style=\"width:100px\" name=\"cond_"+i+"\">"+
                  	        		   betweenCondOptions+
                  	        		   "</select>"); 
                                    		   renderDateInput(DisplayHTM, user, "input_"+i,"","",false);

                                    		   //display between 
                                    		   appendString(DisplayHTM, "<span style='margin-left:10px;margin-right:10px;'>"+translateLabel(user,"and")+"</span>");
                                                 renderDateInput(DisplayHTM, user, "input_"+i+"_2","","",false);
                                                   
                                    		   appendString(DisplayHTM, "</div>");
                  	        		   writeFormGroupEnd( DisplayHTM, user);    
                  	        	            //end of date form
                                                   break; 

                                         // Yes/no search posts 1 or 0 with "=", matching the
                                         // radios used when saving.
                                         case 12: //yes/no 
                                                       writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                                                         appendString(DisplayHTM, "<div class=\" form-group edit_"+i+"\">"); 
                                                   appendString(DisplayHTM, "<select style=\"width:50px\" name=\"cond_"+i+"\">"+
                                                      exactCondOptions+
                                                      "</select>"+
                                                      "<select style=\"width:50px\" name=\"input_"+i+"\" >"+
                                                      "<option value=''></option>"+
                                                      "<option value='1'>"+translateLabel(user,"YES")+"</option>"+
                                               "<option value='0'>"+translateLabel(user,"NO")+"</option>"+
                                               "</select>");    
                                              appendString(DisplayHTM, "</div>");
                                              writeFormGroupEnd(DisplayHTM, user);          
                                                   break;
        
        
                                               // Status search posts -1, 0 or 1, the same values
                                               // the status radios store.
                                               case 13: //status    
        
                                         writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                                        appendString(DisplayHTM, "<div class=\" form-group edit_"+i+"\">"); 
                                                         appendString(DisplayHTM, "<select style=\"width:50px\" name=\"cond_"+i+"\">"+
                                                         exactCondOptions+
                                                         "</select>"+
                                                         "<select style=\"width:100px\"  name=\"input_"+i+"\" >"+
                                                         "<option value=''></option>"+
                                                         "<option value='-1'>"+translateLabel(user,"NOT-YET")+"</option>"+
                                                         "<option value='0'>"+translateLabel(user,"IN-PROGRESS")+"</option>"+
                                                         "<option value='1'>"+translateLabel(user,"COMPLETED")+"</option>"+
                                                 "</select>");    
                                             appendString(DisplayHTM, "</div>");                         
                                        writeFormGroupEnd( DisplayHTM,user);         
                                                      break; 
                     
                                                      // Image fields get no search control, matching the
                                                      // skip of type 14 in the grid filter.
                                                      case 14: //image   
        
                                                   break;

                                                   // Option values wrap the index in commas, so index 2
                                                   // posts ",2,". That is also the hidden field's
                                                   // content when only box 2 was checked ("," plus
                                                   // "2,"), and it is compared with "=".
                                                   case 15: //multiselect
                                                   {
                                                       final String[] selectlist=listValues.split(",");
        
                                                       writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                                                       appendString(DisplayHTM, "<div class=\" form-group editor edit_"+i+"\">"); 
                                                       appendString(DisplayHTM,
                                                       "<select style=\"width:50px\" name=\"cond_"+i+"\">"+
                                                       exactCondOptions+
                                                       "</select>"+
                                                       "<select  style=\"width:100px\"  name=\"input_"+i+"\" >"+
                                                        "<option value=''></option>");
                                                      for(int s=0;s<selectlist.length;s++ )
                                                     {
                                                appendString(DisplayHTM,"<option value='"+","+s+","+"'>"+selectlist[s]+"</option>");
                                                         }
                                                     appendString(DisplayHTM,"</select>"); 
                                                     appendString(DisplayHTM,"</div>"); 
                                                     writeFormGroupEnd( DisplayHTM,user);
                                                     break;
                                                   }  

                                                case 17: //customer picker                                         
                                                 // For pickers the condition select is placed inside
                                                 // the label, using the list with Equal to
                                                 // preselected.
                                                 renderPopupPickerWithoutValue(DisplayHTM, user, "customerpicker", "input_"+i, translateLabel(user,label)+" <select style=\"width:100px\" name=\"cond_"+i+"\">"+equalCondOptions+"</select>");
                                                 break; 

                                                 case 18: //supplier picker                                         
                                                 renderPopupPickerWithoutValue(DisplayHTM, user, "supplierpicker", "input_"+i, translateLabel(user,label)+" <select style=\"width:100px\" name=\"cond_"+i+"\">"+equalCondOptions+"</select>");
                                                      break; 

                                                      case 19: //warehouse picker   
                                                 renderPopupPickerWithoutValue(DisplayHTM, user, "warehousepicker", "input_"+i, translateLabel(user,label)+" <select style=\"width:100px\" name=\"cond_"+i+"\">"+equalCondOptions+"</select>");
                                                 break;                

                                                      case 20: //offlocation picker
                                                 renderOffLocationPicker(DisplayHTM, user, "input_"+i, "", translateLabel(user,label)+" <select style=\"width:100px\" name=\"cond_"+i+"\">"+equalCondOptions+"</select>", false, null);
                                                 break;

                                         case 21: //staff picker                                         
                                             renderPopupPickerWithoutValue(DisplayHTM, user, "staffpicker", "input_"+i, translateLabel(user,label)+" <select style=\"width:100px\" name=\"cond_"+i+"\">"+equalCondOptions+"</select>");
                                            break;  

                                            case 22: //user picker                                         
                                            renderPopupPickerWithoutValue(DisplayHTM, user, "userpicker", "input_"+i, translateLabel(user,label)+" <select style=\"width:100px\" name=\"cond_"+i+"\">"+equalCondOptions+"</select>");
                                             break;  

                                            case 23: //product picker                                         
                                            renderPopupPickerWithoutValue(DisplayHTM, user, "productpicker", "input_"+i, translateLabel(user,label)+" <select style=\"width:100px\" name=\"cond_"+i+"\">"+equalCondOptions+"</select>");
                                             break;  

                                            case 24: //raw material picker                                         
                                            renderPopupPickerWithoutValue(DisplayHTM, user, "rawmaterialpicker", "input_"+i, translateLabel(user,label)+" <select style=\"width:100px\" name=\"cond_"+i+"\">"+equalCondOptions+"</select>");
                                             break;  

                                            case 25: //bank account picker                                         
                                            renderPopupPickerWithoutValue(DisplayHTM, user, "bankaccountpicker", "input_"+i, translateLabel(user,label)+" <select style=\"width:100px\" name=\"cond_"+i+"\">"+equalCondOptions+"</select>");
                                             break;  

                                             case 26: //service picker                                         
                                            // The service picker uses the list with Contains
                                            // preselected, unlike the other pickers.
                                            renderPopupPickerWithoutValue(DisplayHTM, user, "servicepicker", "input_"+i, translateLabel(user,label)+" <select style=\"width:100px\" name=\"cond_"+i+"\">"+containsCondOptions+"</select>");
                                                break;  

                                                        // Any other searchable type gets a free text input
                                                        // with the contains-first condition list.
                                                        default:
                                                     //reg text field

                                                    writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));

                                                    appendString(DisplayHTM, "<div class=\" form-group edit_"+i+"\">"); 
                                                    appendString(DisplayHTM, "<select style=\"width:100px\" name=\"cond_"+i+"\">"
                                                    +containsCondOptions  
                                                    +"</select>"+
                                                   //their word
                                                    "<input  name=\"input_"+i+"\" type=\"text\" />");    

                                                    appendString(DisplayHTM, "</div>");
                                                     writeFormGroupEnd( DisplayHTM,user);//end modal group  
                                                     break;
                                        }//end switch
                                        
                                            
                   }//for all fields  

            					     // Closes the search form opened by writeSearchBox.
            					     writeFetchDataForm(DisplayHTM, user, k);
                 

            // Closes the view panel and opens the add panel, which is visible only when action2 is
            // present and ADD is allowed.
            appendString(DisplayHTM,"    </div>"+ 

                                     "    <div id=\""+k+"datasourceadd\" class=\""+k+"datasourcedivs hideonprint\" "+
                                     "style=\""+((isNotNullString(getParamString(request,"action2")) && ADD!=0   )?(""):("display:none"))+
                                     "\">");

     //ADD

            writeDataEntryForm(DisplayHTM,user,k,"rpMode","4","enctype","multipart/form-data");


            // The add form posts rpMode 4 with addrecord=1, which routes it to the insert handler.
            appendString(DisplayHTM,"                     <input type=\"hidden\" name=\"scriptname\" value=\""+k+"\" />"+
                        "                     <input type=\"hidden\" name=\"TableID\" value=\""+v+"\" />"+
                        "                      <input type=\"hidden\" name=\"addrecord\" value=\"1\" />"+"         ");

         // The ID is shown as read-only text and not posted under an add_input_ name, because the
         // insert lets the database assign it.
         renderReadonlyInput( DisplayHTM,user,"ID","AUTO ASSIGNED","ID");

                 // Starts at index 2 like the insert loop. Unlike the edit loop, every field is
                 // offered whether or not it is marked editable.
                 for(int i=2;i<=max;i++)
                 {
                     final String label= mfl.getLabel(i);
                     final int dataType= mfl.getDataType(i);
                     final String listValues= mfl.getListValues(i);
                     switch( dataType )
                    { 
                        case 0: //amount with currency      
                        // Each add control mirrors its edit counterpart with an empty starting
                        // value and the add_input_ prefix.
                        writeDatalistFormGroup(DisplayHTM, user, "add_input_"+i,  "", user.getCurrencyHtmlEntity(), translateLabel(user,label), mfl.isRequired(i),k );
                            break;                                         

                      case 2: //regular text area   
                      
                        writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                            appendString(DisplayHTM,"<textarea class=\"form-control\"  name=\"add_input_"+
                            i+"\" "+
                            ((mfl.isRequired(i))?"required":"")+"></textarea>");
                           writeFormGroupEnd( DisplayHTM,user);
                            break;  
                            
                            case 3: //html text area   
                            
                              writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                              appendString(DisplayHTM,"<textarea class=\"form-control htmleditable\"  name=\"add_input_"+
                              i+"\" "+
                              ((mfl.isRequired(i))?"required":"")+"></textarea>");
                             writeFormGroupEnd( DisplayHTM,user);
                              break;    

                        case 4: //selectlist 
                        {
                            writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
               
                             // Select-list options carry the label text as value, the same form
                             // the edit form preselects and the search compares.
                             final String[] selectlist=listValues.split(",");
                             
                             appendString(DisplayHTM,
                             "<select class=\"form-control\"  name=\"add_input_"+i+"\" "+
                             ((mfl.isRequired(i))?"required":"")+">");
                              for(String s: selectlist )
                              {
                                  appendString(DisplayHTM,"<option value='"+s+"'>"+s+"</option>");
                                 }
                              appendString(DisplayHTM,"</select>");
                            writeFormGroupEnd( DisplayHTM,user);
                              break;
                        }

                    case 5: //time
                            writeTimeField(DisplayHTM, user, "add_input_"+i, "", translateLabel(user,label), mfl.isRequired(i));

                        break;  

                        case 6: //date
                            
                            renderDateDropdown(DisplayHTM, user, "add_input_"+i,  "", "", translateLabel(user,label), mfl.isRequired(i) );
                            break;

                        case 7: //date and time
                            renderDayMonthYearSelect(DisplayHTM, user, "add_input_"+i, "", translateLabel(user,label), mfl.isRequired(i) );                            
                            break;

                        case 8: //integer 
                            renderIntegerInput(DisplayHTM, user, "add_input_"+i, "", translateLabel(user,label),   mfl.isRequired(i) );
                             break;

                        case 9: //decimal 
                            renderDecimalInput(DisplayHTM, user, "add_input_"+i, "", translateLabel(user,label),   mfl.isRequired(i) );
                             break;

                         case 10:
                         renderEmailInput(DisplayHTM, user, "add_input_"+i, "", translateLabel(user,label), mfl.isRequired(i) );
                             break;

                        case 11:
                        renderTextInput(DisplayHTM, user, "add_input_"+i, "", translateLabel(user,label), mfl.isRequired(i) );    
                            break;

                        case 12: //yes/no 
                            writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                            // Yes/no starts on No (0), so an untouched field stores 0.
                            appendString(DisplayHTM, "<input  name=\"add_input_"+i+"\" rbig=\"1\" type=\"radio\" value=\"1\"/>"+translateLabel(user,"Yes")+" &nbsp&nbsp&nbsp&nbsp "+
                            "<input  name=\"add_input_"+i+"\" rbig=\"1\" type=\"radio\" checked value=\"0\"/>"+translateLabel(user,"No"));
                            writeFormGroupEnd( DisplayHTM,user);
                            break;
                         
                         case 13: //status
                            writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                          appendString(DisplayHTM,
                         "<input  name=\"add_input_"+i+"\" rbig=\"1\" type=\"radio\" value=\"-1\"/>"+translateLabel(user,"NOT-YET")+" &nbsp&nbsp&nbsp&nbsp "+
                         "<input  name=\"add_input_"+i+"\" rbig=\"1\" type=\"radio\" checked value=\"0\"/>"+translateLabel(user,"IN-PROGRESS")+" &nbsp&nbsp&nbsp&nbsp "+
                         "<input  name=\"add_input_"+i+"\" rbig=\"1\" type=\"radio\" checked value=\"1\"/>"+translateLabel(user,"COMPLETED") );
                          writeFormGroupEnd( DisplayHTM,user);
                          break; 
                             
                        case 14: //image                                         
                            // With no stored file there is no preview, so null is passed instead
                            // of a path.
                            renderImageUpload(DisplayHTM, user, "add_input_"+i,    null,translateLabel(user,label), null);
                            break;

                        case 15: //multilist 
                        {
                             writeFormGroupStart( DisplayHTM,user, translateLabel(user,label));
                             // The hidden value starts as "," so that checked boxes append "s,"
                             // and build a list such as ",0,2,", which the display code trims and
                             // splits.
                             final String[] mselectlist=listValues.split(",");
                             appendString(DisplayHTM,
                             "<input type=\"hidden\" value=\",\" name=\"add_input_"+i+"\" "+
                             "id=\"add_input_"+i+"_"+k+"\" "+
                             ((mfl.isRequired(i))?"required":"")+"/>");

                              for(int s=0;s<mselectlist.length;s++ )
                             {
                                 appendString(DisplayHTM,"<input cbig=\"1\" type=\"checkbox\" value='"+s+","+"'"+
                                 " onchange=\"if(this.checked) $$('add_input_"+i+"_"+k+"').value+=this.value; else $$('add_input_"+i+"_"+k+"').value=$$$('add_input_"+i+"_"+k+"').replace(','+this.value,','); \""+
                                 " /> <label class=\"control-label2\">"+mselectlist[s]+"</label><br/>");
                             }

                              writeFormGroupEnd( DisplayHTM,user); 
                              break;
                        }

                            case 17: //customer picker               

                            // Pickers start empty. The popup fills add_input_<i> with the chosen
                            // id, which the insert stores as text.
                            renderPopupPicker(DisplayHTM, user, "customerpicker", "add_input_"+i, "", translateLabel(user,label), true,mfl.isRequired(i),"");
                                                                        
                            break; 
                            
                            case 18: //supplier picker               
                            
                            renderPopupPicker(DisplayHTM, user, "supplierpicker", "add_input_"+i, "", translateLabel(user,label), true,mfl.isRequired(i),"");
                                                                        
                            break; 

                            case 19: //warehouse picker                                

                            renderPopupPicker(DisplayHTM, user, "warehousepicker", "add_input_"+i, "", translateLabel(user,label), true,mfl.isRequired(i),"");
                                                                    
                             break;                    

                            case 20: //offlocation picker   
                            renderOffLocationPicker(DisplayHTM, user, "add_input_"+i, "", translateLabel(user,label),mfl.isRequired(i),null);
                             break;   

                        case 21: //staff picker
                              renderPopupPicker(DisplayHTM, user, "staffpicker", "add_input_"+i, "", translateLabel(user,label), true,mfl.isRequired(i),"");
                             
                              break;  
                              case 22: //user picker
                              renderPopupPicker(DisplayHTM, user, "userpicker", "add_input_"+i, "", translateLabel(user,label), true,mfl.isRequired(i),"");
                                 break;  
                           
                             case 23: //product picker                                

                             renderPopupPicker(DisplayHTM, user, "productpicker", "add_input_"+i, "", translateLabel(user,label), true,mfl.isRequired(i),"");
                                                                                                                                                                
                             break;  

                             case 24: //raw material picker                                

                             renderPopupPicker(DisplayHTM, user, "rawmaterialpicker", "add_input_"+i, "", translateLabel(user,label), true,mfl.isRequired(i),"");
                                                                                                                                                                                                     
                             break; 

                             case 25: //bank account picker                                

                             renderPopupPicker(DisplayHTM, user, "bankaccountpicker", "add_input_"+i, "", translateLabel(user,label), true,mfl.isRequired(i),"");
                                         
                             break; 

                             case 26: //service picker                                

                                renderPopupPicker(DisplayHTM, user, "servicepicker", "add_input_"+i, "", translateLabel(user,label), true,mfl.isRequired(i),"");
                                                                    
                             break;   

                             // Any other type gets a single-line text input, and the required
                             // setting chooses the renderer.
                             default:

                             if(!mfl.isRequired(i))
                                renderTextInput(DisplayHTM, user, "add_input_"+i, "", translateLabel(user,label),  150);
                             else
                              renderRequiredTextInput(DisplayHTM, user, "add_input_"+i, "", translateLabel(user,label), 150);
                    }
                 }
             
            //end add, then the editor and the specified record options
            appendString(DisplayHTM, "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Add\" />"+
                              "         </form>"+
                              "</div>"+
                              "</div>"+
                              "    <div id=\""+k+"datasourceedit\" class=\""+k+"datasourcedivs hideonprint\" "+
                                               "style=\"\">"+
                                                    "</div>"+
                              "<div id=\""+k+"datasourcedeleterecord\" class=\""+k+"datasourcedivs\" "+
                                           "style=\"display:none\">"+  
            "<form  id=\""+k+"datasourcedeleterecordform\"   rpMode=\"5\"  method=\"post\" "+ 
                        " action=\"CustomModule_Records.jsp\" >"+
                            "");

              // After the tokens, the delete form and a script are written. Delete confirms,
              // removes the grid row, sets recordid and submits with deleterecord=1. Details loads
              // the showrecord view with rpMode=1. loadeditor empties and shows the edit panel,
              // removes the row and fetches geteditform with rpMode=0 into it.
              writeHiddenTokens(DisplayHTM,k, user);
            appendString(DisplayHTM,"                     <input type=\"hidden\" name=\"scriptname\" value=\""+k+"\" />"+
                                "                     <input type=\"hidden\" name=\"TableID\" value=\""+v+"\" />"+
                        "                      <input type=\"hidden\" name=\"deleterecord\" value=\"1\" />"+
                        "                      \t<h3>"+translateLabel(user,"Delete specied record")+"</h3>"+
                        "<p>"+translateLabel(user,"NOTE: this action cannot be reverted")+"</p>"+

                        "<label>"+translateLabel(user,"Record")+": <input type=\"text\" name=\"recordid\" value=\"\" id=\""+k+"deleterecordid\"  /></label>"+
                                         "          "+
                                          "      "+
                                    "          "+
                    "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Delete Record\" />"+
                             "         "+
                            "</form>"+
                            "</div>"  +                                

                                "       <script> "+
            " pU.ps."+k+".cleardataview=function()\n"+
        "{\n"+
        "$('#"+k+"datatarget').empty();\n"+
        "}\n"+
            //Details
            " pU.ps."+k+".Details=function(obj,id)\n"+
        "{\n"+
        "   pU.load_atag_url('CustomModule_Records.jsp?rid='+id+'&TableID="+v+"&showrecord=1&rpMode=1','"+
        translateLabel(user,"Details of Record with")+" ID:'+id+' in "+tableDesc+"');"+
        "}\n"+
            //Delete
            " pU.ps."+k+".Delete=function(obj,id)\n"+
        "{\n"+
        "if(!confirm('are you sure you want to delete specified record with id: '+id)) return false;\n"+
        "$(obj).parent().parent().remove();\n"+
        "$$('"+k+"deleterecordid').value=id;\n"+
        "$('#"+k+"datasourcedeleterecordform').submit();\n"+
        "}\n"+

            //editorfinished
            " pU.ps."+k+".editorfinished=function()\n"+
        "{\n"+
        "alert('editor finished');"+
        "}\n"+

             //editor
             " pU.ps."+k+".loadeditor=function(obj,id)\n"+
        "{\n"+

         "$('#"+k+"datasourceedit').empty();"+
         "$('."+k+"datasourcedivs').hide(); $('#"+k+"datasourceedit').show();"+

         "$(obj).parent().parent().remove();\n"+
        "   pU.geturldata('CustomModule_Records.jsp?geteditform=1&ID='+id+'&TableID="+v+"&rpMode=0&_noUI=1',"+
        "'"+k+"datasourceedit');"+
        "}\n"+
                                    "</script> ");


                  //end options

         }
       //end switch show
       break;
       }

         // Rendering happens once, after every branch, using the translated table description as
         // the title and the same rpmode to decide how DisplayHTM is delivered.
         renderResponse(request, response, db, user,  translateLabel(user,tableDesc), DisplayHTM, rpmode);        

    }

    // Returns a fixed description string for the servlet.
    @Override
    public String getServletInfo()
    {
        return "Servlet/Page CustomModule_Records";
    }
}
