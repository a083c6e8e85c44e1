/*
 * Imports CSV data into a database table in two posted steps, and only for user id 1. Posting the
 * upload form with action 1 stages every non-empty CSV record as TEXT columns in a randomly named
 * table, keeps its name in the session attribute tempimporttable, previews it and renders a
 * mapping form. Posting the mapping with action 2 copies the mapped columns row by row into the
 * table named by the db_import_targettable setting, then drops the staging table. Field lists,
 * form fragments and per-row hooks are public methods that subclasses can override.
 */
import com.csvreader.CsvReader;

import java.io.File;
import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Uploads above 2 MB are written to disk instead of memory; one file may be at most 10 MB and the
 * whole request 50 MB.
 */
@MultipartConfig(
    fileSizeThreshold = 1024 * 1024 * 2, // 2 MB
    maxFileSize = 1024 * 1024 * 10,      // 10 MB
    maxRequestSize = 1024 * 1024 * 50   // 50 MB
)
@WebServlet(name = "DataImportBase", urlPatterns = {
    "/DataImportBase",
    "/DataImportBase.jsp"
    
})
public class DataImportServlet extends BaseServlet {
    // The step's HTML is built first and the three import settings are cleared only afterwards, so
    // they must be set before each request and are gone after it.
    @Override
    public void processRequest(HttpServletRequest request, 
            HttpServletResponse response, MySqlDatabase mdb, UserContext ctx) {
        renderPage(request, response, ctx, mdb);
        StringBuilder sbd=new StringBuilder();
        renderStep(request,response, sbd, mdb,ctx);
        int rpMode=getIntParam(request,"rpMode");
        renderResponse(request,response,mdb,ctx,translateLabel(ctx,"Import Data into")  + ctx.getSettingText("db_import_desc") + " Database", sbd, rpMode,false);
        ctx.removeSetting("db_import_targettable");
        ctx.removeSetting("db_import_targettable2");
        ctx.removeSetting("db_import_desc");
    }
    // Any user whose id is not 1 ends the request through throwFinished before any step runs.
    public void checkPrerequisites(UserContext ctx){
        if(ctx.getUserId()!=1){throwFinished();}
    }
    // Chooses the step from the action parameter: 1 stages an upload, 2 imports the mapping and
    // then shows a fresh upload form, anything else shows the upload form.
    public void renderStep(HttpServletRequest request,HttpServletResponse response, StringBuilder sbd,MySqlDatabase mdb, UserContext ctx) {
        checkPrerequisites(ctx);
       enforceEntryLimit(mdb,ctx, ctx.getSettingText("db_import_targettable"), ctx.getSettingText("db_import_desc"));
       int i=0;
       if(isNotNullString(getParamString(request, "action"))){ i=getAbsIntValue(request, "action");}
        switch(i){
            case 1:{
                processUpload(request,sbd, mdb, ctx);
                break;
            }
            case 2:{
                importMappedColumns(request, response, sbd, mdb, ctx);
                renderUploadForm(request,sbd, mdb, ctx);
                break;
            }
            default:{
               renderUploadForm(request,sbd, mdb, ctx);
               break;
            }
        }
    }
    // Empty hooks for subclasses; the suffix is written right after the form's opening tag and
    // hidden action input, so its output lands inside the upload form.
    public void writeFormPrefix(HttpServletRequest request,StringBuilder sbd,MySqlDatabase mdb, UserContext ctx){
        
    }
    public void writeFormSuffix(HttpServletRequest request,StringBuilder sbd,MySqlDatabase mdb, UserContext ctx){
        
    }
    // Renders a numbered table of the getDefaultFields entries, then a multipart form posting
    // action 1 with a file_csv input and a rowheader checkbox of value 1.
    public void renderUploadForm(HttpServletRequest request,StringBuilder sbd, MySqlDatabase mdb, UserContext ctx) {
        appendMessages(sbd, ctx);
        String pusherID=getScriptName(request);
        writeFormPrefix(request,sbd, mdb, ctx);
        appendString(sbd, "<h3>" + translateLabel(ctx,"Below are the fields/columns the file can have.") + "</h3>"
                + "<table class=\"table table-condensed table-striped\">\n" 
                + "<thead>" + "<tr>" + "<th>" + translateLabel(ctx,"Column") + "</th> <th>" + translateLabel(ctx,"Field/Column Name") + "</th> "
                + "<th>" + translateLabel(ctx,"Data Type") + "</th> <th>" + translateLabel(ctx,"Required") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
        ArrayList<ImportField> fl = getDefaultFields(mdb, ctx);
        
        int i = 0;
        int k=0;
        int fieldCount=fl.size();
        String w="";
        String t="";
        int z=0;
        for(i=0;i<fieldCount;i++){
            k++;
            w= fl.get(i).label;
            t= fl.get(i).type;
            boolean q= fl.get(i).required;
            appendString(sbd, "<tr><td>" + k + "</td><td>" + w + "</td><td>" + t + "</td><td>" + (q ? "YES" : "") + "</td></tr>");
        }
        appendString(sbd, "</tbody></table>");
        appendString(sbd, "<h3 class=\"underline\">" + "Import Data into " + ctx.getSettingText("db_import_desc") + "</h3>" + "<div  class=\"datasourcedivs\" >"
                + "<form class=\"dataentryform form-horizontal\"    enctype=\"multipart/form-data\"  method=\"post\"   action=\""+getFileName(getRequestUri(request))+"\" rpMode=\"4\"  id=\"" + pusherID + "regeditform\" targetcontainer=\"1\" >"
                + "    <input type=\"hidden\" name=\"action\" value=\"1\" />");
        writeFormSuffix(request,sbd, mdb, ctx);
        writeFileInput(sbd, ctx, "file_csv", "You can upload CSV files only");
        renderCheckboxWithScript(sbd, ctx, "rowheader", "1", "", false, translateLabel(ctx,"Use first row as header"), null, new String[0]);
        appendString(sbd, "<input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />" 
                + "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Upload Data\" /></form></div>");
    }
    
    // Any exception here, including those from throwError, is caught below, turned into the
    // context error and followed by the upload form again.
    public void processUpload(HttpServletRequest request,StringBuilder sbd, MySqlDatabase mdb, UserContext ctx) {
        try{
            String[] f=null;
            // f[0] is the uploaded file's name, used for the extension check; f[1] is the path the
            // reader opens and that is deleted afterwards.
            f=getUploadedFile(request,ctx, "file_csv");
            if(f==null){throwError("No CSV or Excel  File Uploaded");}
            String k=f[0];
            // The text from three characters before the end must equal csv ignoring case, so
            // report.CSV passes and report.xlsx fails.
            String j=substringFrom(k,stringLength(k)-3);
            if(!(j.equalsIgnoreCase("csv"))){throwError("The file is not a CSV file: " + k);}
            CsvReader cdest = new CsvReader(f[1],',');// reads your desired file.
            int hd=0;
            // Only a rowheader value of 1 turns on header mode; an unchecked box leaves hd at 0.
            if(isNotBlank(getParamString(request,"rowheader"))){hd=getAbsIntParam(request,"rowheader");}
            int i=0;
            int j2=0;
            int k2=0;
            int l2=0;
            String tempTable="";
            String st="";
            // The first record is read before the loop; its column count fixes how many columns
            // every later record is stored with.
            cdest.readRecord();
            String[] h=cdest.getValues();
            if(h==null){
                throwError("Could not process data");
            }
            // The clone keeps the raw first-record values while h is overwritten with column
            // names, so without a header the first record is still inserted as data.
            String[] h2=h.clone();
            i=cdest.getColumnCount();
            if(i>0){
                int g=0;
                for(g=0;g<i;g++){
                    if(hd==1){
                        // After keepAlnumSpace filters the header, each space becomes an
                        // underscore, so First Name becomes First_Name.
                        h[g]=replaceIn(" ","_", keepAlnumSpace(h[g]));
                    }else{
                        // Without a header columns are named by position: three columns give
                        // Column_1, Column_2 and Column_3.
                        h[g]="Column_"+(g+1);
                    }
                }
                // with a header row the first record holds column names, not data
                if(hd==1){
                  h2=null;
                }
                // A staging table left from an earlier upload in this session is dropped first, so
                // the session points at one staging table at a time.
                HttpSession session=request.getSession(true);
                if(isNotNull(session.getAttribute("tempimporttable"))){
                    mdb.executeUpdate(" drop table "+session.getAttribute("tempimporttable"));
                    session.removeAttribute("tempimporttable");
                }
                
                // stage the uploaded rows in a temporary table until the columns are mapped
                tempTable="`temp_"+randomString()+"`";
                // Each CSV column becomes a nullable TEXT column beside an auto-increment __ID
                // key; a CSV column also named __ID makes creation fail.
                st="create table "+(tempTable)+""
                        + "(" +"`__ID` INT NOT NULL AUTO_INCREMENT ,";
                     int z=0;
                     for(z=0;z<i;z++){
                         st+=" `"+h[z]+"` TEXT NULL ,";
                     }
                st+="PRIMARY KEY ( `__ID` )) ENGINE=InnoDB";
                int created=mdb.execute(st);    
                if(created<=-1){throwError("Could not create temp table ensure that the file does not have any coloumn like __ID ");}
                
                // The name, backticks included, is stored so the import step and the next upload
                // can find and drop this table.
                session.setAttribute("tempimporttable", tempTable);
                String lp="";
                // lp is the backtick-quoted column list shared by every insert, e.g. `Name`, `Age`
                // for two columns.
                for(z=0;z<i;z++){
                         String colName=h[z];
                         if(z==0){
                             lp+="`"+colName+"`";
                         }else if(z>0){
                             lp+=", `"+colName+"`";
                         }
                }
                int colCount=i;
                String[] ca=h;
                // Each pass inserts the record held in h2, then reads the next; the loop ends when
                // no further record is read. In header mode h2 is null on the first pass, so the
                // header record is never inserted.
                while(true){
                     if(h2!=null){
                         String csv="";
                         String c2="";
                         // l2 stays 0, so every column is written; short records are padded with
                         // empty strings up to colCount and extra cells are dropped.
                         for(z=l2;z<colCount;z++){
                             String vt="";
                             // Values are HTML-escaped before storage, so the staged text and
                             // anything copied from it hold the escaped form.
                             vt=htmlEscape(z<h2.length?h2[z]:"");
                             if(z==l2){
                                 csv+=quoteSqlString(vt);
                             }else{
                                 csv+=", "+quoteSqlString(vt);
                             }
                             c2+=(vt);
                         }
                         // c2 joins all cells, so a record whose cells are all empty or whitespace
                         // is not staged.
                         if(!c2.trim().isEmpty()){
                         int x=mdb.executeUpdate("INSERT INTO "+(tempTable)+"("+lp+") VALUES ("+csv+")");
                         // j2 counts only inserts reporting an affected row and is the total shown
                         // to the user.
                         if(x>0){j2++;}
                         
                      }}
                     ++k2; 
                     h2=null;
                     if(cdest.readRecord()){
                        h2= cdest.getValues();
                     }
                     if(h2==null){
                         break;
                     }
                }
                cdest.close();
                new File(f[1]).delete();
                appendString(sbd, ("<br/>Total records of : "+j2+" from the uploaded data has been " + " imported into a temp location "));
                appendString(sbd, ("<br/> Displaying the first five rows of your uploaded data:"));
                QueryResult mdba=mdb.executeQuery("select * from  "+tempTable+" limit 5");
                appendString(sbd, ("<table class=\"table table-condensed table-striped\" ><thead><tr><th>"+translateLabel(ctx,"SN")+"</th>"));
                z=0;
                for(z=0;z<i;z++){
                    appendString(sbd, (("<th>"+ca[z]+"</th>")));
                }
                appendString(sbd, ("</tr></thead><tbody>"));
                 z=0;
                while(mdba.next()){
                        if(z==0){
                            z=1;
                        }else{
                            z=0;
                        }
                        appendString(sbd, ("<tr>" +"  <td>"+mdba.getString("__ID")+"</td>"));
                       int pn=0;
                        for(pn=0;pn<i;pn++){
                            appendString(sbd, ("<td>"+mdba.getString(ca[pn])+"</td>"));
                        }
                        appendString(sbd, ("</tr>"));
                }
                 appendString(sbd, ("</tbody></table>"+"<br/>"));
                 clearMessages(ctx);
                 renderMappingForm(request,sbd, mdb, ctx, i,ca);
                
                
            }else{
                throwError("Could not process data");
             }
        }catch(Exception ex){
	    clearMessages(ctx);
            ctx.setError(ex.getMessage());
            renderUploadForm(request,sbd, mdb, ctx);
        }
    }
    // Empty hooks written inside the mapping form, before and after the mapping table, given the
    // staged column count and names.
    public void writeMappingPrefix(HttpServletRequest request,StringBuilder sbd, MySqlDatabase mdb, UserContext ctx, int FieldCount,String[]fields){
        
    }
    public void writeMappingSuffix(HttpServletRequest request,StringBuilder sbd, MySqlDatabase mdb, UserContext ctx, int FieldCount,String[]fields){
        
    }
    // One select per getDefaultFields entry, named by its key, each offering a blank option plus
    // every staged column, in a form posting action 2.
    public void renderMappingForm(HttpServletRequest request,StringBuilder sbd, MySqlDatabase mdb, UserContext ctx,int FieldCount,String[]fields) {
       
        String pusherID=getScriptName(request);
        
        ArrayList<ImportField> fl=getDefaultFields(mdb, ctx);
        String opn="<option value=''>"+translateLabel(ctx,"Select a field or live blank to ignore")+"</option>";
                int i;int j;
                for(i=0;i<FieldCount;i++){
                  opn+="<option value='"+fields[i]+"'>"+fields[i]+"</option>";
                }
                // The closing select tag is part of the shared option string, so appending opn
                // after each opening select tag closes that select.
                opn+="</select>";
        appendString(sbd, ("<div  class=\"datasourcedivs\" >"
                + "<form     method=\"post\"   action=\""+getFileName(getRequestUri(request))+"\" rpMode=\"4\"  id=\""+pusherID+"regeditform\" targetcontainer=\"1\" >"
                + "    <input type=\"hidden\" name=\"action\" value=\"2\" />"));
        writeMappingPrefix(request,sbd, mdb, ctx, FieldCount, fields);
           appendString(sbd, "<h3>" + 
            translateLabel(ctx,"Map the columns of the uploaded data to the equivalent field") + "</h3>");
           appendString(sbd, "<table class=\"table table-condensed table-striped\"><thead><tr><th>" + translateLabel(ctx,"Field") + "</th>" + "<th>" + translateLabel(ctx,"Target Field") + "</th></tr></thead><tbody>");
           j=fl.size();
           String z="";
           String x="";
           for(i=0;i<j;i++){
               z= fl.get(i).label;
               x= fl.get(i).type;
               appendString(sbd, "<tr><td>" + z + "( " + x + ")" + "    =>" + "</td><td><select name='" + fl.get(i).key + "'>" + opn + "</td></tr>");
           }
           appendString(sbd, "</tbody></table>");
           writeMappingSuffix(request,sbd, mdb, ctx, FieldCount, fields);
           appendString(sbd, ("<input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />" + "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Import Into DataBase\" /></form></div>"));
            
    }
    // Subclass hooks: onRowImported runs after each counted primary insert with the new id and
    // staged row, and shouldImportRow can veto a staged row; by default every row is imported.
    public void onRowImported(HttpServletRequest request,MySqlDatabase mdb, UserContext ctx, int key, QueryResult mdba){}
    public boolean shouldImportRow(HttpServletRequest request,MySqlDatabase mdb, UserContext ctx, QueryResult mdba){
        return true;
    }
    // Fields left blank are left out of the insert; if none are mapped nothing is inserted and an
    // error is set. The staging table is dropped and its session attribute removed after either
    // branch.
    public void importMappedColumns(HttpServletRequest request,HttpServletResponse response,StringBuilder sbd, MySqlDatabase mdb, UserContext ctx) {
        ArrayList<ImportField> fl=getDefaultFields(mdb, ctx);
          int i=0; int j=0; int l=0;
          String rnk="";
           ArrayList<String>  rno=new ArrayList<>();
           String rn="";
           String wn="";
          j=fl.size();
           for(i=0;i<j;i++){
            rnk= fl.get(i).key;
            String tp="";
            String other="";
               // A field counts as mapped only if its parameter is present and not blank after
               // trimming.
               if(isNotNullString(getParamString(request,(rnk)))&&(!trimString(getParamString(request,(rnk))).equals(""))){
                   String s1="`"+rnk+"`";
                   String s2=quoteSqlIdentifier(getParamString(request,(rnk)));
                   rno.add(getParamString(request,(rnk)));
                  // rn (target columns), wn (quoted source columns) and rno (raw source names)
                  // grow in the same order; Col_Name mapped to First_Name and Col_Age to Age give
                  // rn `Col_Name`,`Col_Age` and wn `First_Name`,`Age`.
                  if(isBlank(rn)){rn=s1;}else{rn+=","+s1;}
                  if(isBlank(wn)){wn=s2;}else{wn+=","+s2;}
                   
               }
           }
          HttpSession session=request.getSession(true);
           if(isNotBlank(rn)){
               int h=0;
               QueryResult mdba=mdb.executeQuery("select "+wn+" from "+session.getAttribute("tempimporttable"));
              String insertSql="";
                while(mdba.next()){
                        if(!shouldImportRow(request, mdb, ctx, mdba)){continue;}
                        String fi="insert into  " + ctx.getSettingText("db_import_targettable") + "(" + rn + ") values (";
                        l=0;
                        for(l=0;l<rno.size();l++){
                            // Each value is read by its raw source name and quoted as a string
                            // literal; the trailing comma is then stripped and the parenthesis
                            // closed.
                            String dw=mdba.getString(rno.get(l));
                            fi+=quoteSqlString(dw)+",";
                        }
                        insertSql=removeTrailingChar(fi,',');
                       int insertedRows=mdb.execute(insertSql+")");
                       if(insertedRows>0){
                           h++;
                            onRowImported(request, mdb, ctx, mdb.getLastInsertId(), mdba);
                       }
                }
                mdba.close();mdba=null;
               // Zero inserted rows, even with rows staged, is reported as an error.
               if(h>0){
                   ctx.setNotice("Total records of "+h+" imported.");
               }else{
                   ctx.setError("Data importation failed. Please check the data again to be sure the content corresponds to the datatypes of the field(s) specified.");
               }   
           }else{
               ctx.setError("You did not specify any Field to Import from<br/> Data Import Ignored");
           }
           
           mdb.execute(" drop table "+session.getAttribute("tempimporttable"));
           session.removeAttribute("tempimporttable");
           
       }
    // Like importMappedColumns, but getImportFields mappings go to the db_import_targettable table
    // and getSecondaryFields mappings to a db_import_targettable2 row whose __ID is the new
    // primary id.
    public void importWithSecondaryTable(HttpServletRequest request,HttpServletResponse response,StringBuilder sbd, MySqlDatabase mdb, UserContext ctx) {
        ArrayList<ImportField> fl=getImportFields(mdb, ctx);
          HttpSession session=request.getSession(true);
         
        int i=0; int j=0; int l=0;
        String rnk="";
         ArrayList<String>  rno=new ArrayList<>();
         ArrayList<String>  rno2=new ArrayList<>();
         String rn="";
         String wn="";
         String rn2="";
         String wn2="";
         j=fl.size();
        for(i=0;i<j;i++){
            rnk= fl.get(i).key;
            String tp="";
            String other="";
            if(isNotNullString(getParamString(request,(rnk)))&&(!trimString(getParamString(request,(rnk))).equals(""))){
                String s1="`"+rnk+"`";
                String s2=quoteSqlIdentifier(getParamString(request,(rnk)));
                rno.add(getParamString(request,(rnk)));
               if(isBlank(rn)){rn=s1;}else{rn+=","+s1;}
               if(isBlank(wn2)){wn2=s2;}else{wn2+=","+s2;}
            }
        }
        ArrayList<ImportField> fl2=getSecondaryFields(mdb, ctx);
        j=fl2.size();
        for(i=0;i<j;i++){
            rnk= fl2.get(i).key;
            String tp="";
            String other="";
            if(isNotNullString(getParamString(request,(rnk)))&&(!trimString(getParamString(request,(rnk))).equals(""))){
                String s1="`"+rnk+"`";
                String s2=quoteSqlIdentifier(getParamString(request,(rnk)));
                rno2.add(getParamString(request,(rnk)));
               if(isBlank(rn2)){rn2=s1;}else{rn2+=","+s1;}
               if(isBlank(wn)){wn=s2;}else{wn+=","+s2;}
            }
        }
        int h=0;
        if(isNotBlank(rn)){
            
           // All staged columns are selected, so primary and secondary source names are both read
           // from the same row.
           QueryResult mdba=mdb.executeQuery("select * from "+session.getAttribute("tempimporttable"));
          String insertSql="";
            while(mdba.next()){
                    if(!shouldImportRow(request, mdb, ctx, mdba)){continue;}
                    String fi="insert into  " + ctx.getSettingText("db_import_targettable") + "(" + rn + ") values(";
                    l=0;
                    for(l=0;l<rno.size();l++){
                        String dw=mdba.getString(rno.get(l));
                        fi+=quoteSqlString(dw)+",";
                    }
                  
                    insertSql=removeTrailingChar(fi,',');
                   int insertedRows=mdb.execute(insertSql+")");
                   if(insertedRows>0){
                        int newId=mdb.getLastInsertId();
                        // The secondary row is written only when the primary insert yields a
                        // positive id, after onRowImported has run.
                        if(newId>0){
                           onRowImported(request, mdb, ctx, newId, mdba);
                            // the secondary table row is keyed by the id of the new primary row
                            String fi2;
                            // With no secondary mappings, as with the default empty
                            // getSecondaryFields, the secondary row holds only __ID.
                            if(isBlank(rn2)){
                               // insert ignore means an existing secondary row with this __ID
                               // gives zero affected rows, so that record is not counted.
                               fi2="insert ignore into  " + ctx.getSettingText("db_import_targettable2") + " set `__ID`="+newId+"";
                            }else{
                               fi2="insert ignore into  " + ctx.getSettingText("db_import_targettable2") + "(`__ID`,"+rn2 + ") values("+newId+",";
                               l=0;
                               for(l=0;l<rno2.size();l++){
                                  fi2+=quoteSqlString(mdba.getString(rno2.get(l)))+",";
                               }
                               insertSql=fi2;
                               fi2=removeTrailingChar(insertSql,',');
                               fi2+=")";   
                            }
                           int insertedRows2=mdb.execute(fi2);
                           // A record counts only when both its primary and secondary inserts
                           // affect a row.
                           if(insertedRows2>0){
                               h++;
                           }
                        }
                   }
                   
            }
            mdba.close();mdba=null;
           if(h>0){
               ctx.setNotice("Total records of "+h+" imported.");
           }else{
               ctx.setError("Data importation failed. Please check the data again to be sure the content corresponds to the datatypes of the field(s) specified.");
           }   
       }else{
           ctx.setError("<br/>"+translateLabel(ctx,"You did not specify any Field to Import from")+"<br/> Data Import Ignored");
       }
        mdb.execute(" drop table "+session.getAttribute("tempimporttable"));
           session.removeAttribute("tempimporttable");
    }
    // Default field set for the upload table, mapping form and import: Col_Name as Text and
    // Col_Age as Number, neither required.
    public ArrayList<ImportField> getDefaultFields(MySqlDatabase mdb, UserContext ctx){
        ArrayList<ImportField> fl=new ArrayList<>();
        fl.add(new ImportField(this, "Col_Name","Name","Text"));
        fl.add(new ImportField(this, "Col_Age","Age","Number"));
        return fl;
    }
    public ArrayList<ImportField> getSecondaryFields(MySqlDatabase mdb, UserContext ctx){
        return new ArrayList<>();
    }
    public ArrayList<ImportField> getImportFields(MySqlDatabase mdb, UserContext ctx){
        return getDefaultFields(mdb, ctx);
    }
     @Override
    public String getServletInfo() {
        return "Servlet/Page DataImportBase";
    }
    // Backslashes and single quotes are doubled inside single quotes, so O'Brien becomes
    // 'O''Brien'; String.valueOf turns null into the text null, stored as such.
    private static String quoteSqlString(String value){
        String v=String.valueOf(value);
        return "'"+v.replace("\\","\\\\").replace("'","''")+"'";
    }
    // Doubles any backtick inside the name, so a`b becomes `a``b`.
    private static String quoteSqlIdentifier(String name){
        return "`"+String.valueOf(name).replace("`","``")+"`";
    }
        
        
}
