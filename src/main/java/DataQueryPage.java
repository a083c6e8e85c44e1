/*
 * Lets a user build an ad-hoc report in an HTML form, stores that report as a compact JSON
 * description, turns the JSON into a MySQL SELECT over a derived table, and prints the rows as an
 * HTML table with totals. processRequest hands control to runAction, which picks one path from the
 * numeric "action" parameter: 0 or any unknown value draws the builder form, 1 turns the posted
 * form into JSON and then SQL and runs it, 2 saves the JSON to the customquery table, 3 shows the
 * JSON, 4 runs a stored or posted JSON, and 5 and 6 publish SQL and fields as request attributes.
 * Every field is referred to by its index in the list getFieldList returns, so the form option
 * values, the saved JSON and the SQL builder all depend on that list keeping its order. All HTML
 * is appended to one StringBuilder, which processRequest finally passes to renderResponse.
 */
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Page servlet with no fields of its own; all state moves through method arguments, request
 * parameters and request attributes, while parameter parsing, escaping, formatting and
 * appendString come from BaseServlet.
 */
public class DataQueryPage extends BaseServlet {

    public DataQueryPage() {
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext cu)  {
      // The page and the access check for module code "507" are invoked before any action runs, in
      // this order.
      this.renderPage(request, response, cu, db);
      this.hasModuleAccess(request, cu, db, "507", true);
      // The script name becomes the prefix for element ids and generated JavaScript function
      // names; runAction may replace it with the posted "scriptname" value.
      String modulecode = this.getScriptName(request);
       StringBuilder p = new StringBuilder();
        // rpMode is read only here and is passed unchanged to renderResponse.
        int reqType=this.getIntParam(request, "rpMode");
       
       String result="";

       // runAction gets data source 0, empty custom module path and name, and a null core SQL,
       // which getFieldList and getExtraSql in this class do not read. Any exception, including a
       // JSON parse error rethrown by @SneakyThrows, is printed and leaves result as "", so
       // renderResponse still runs with whatever HTML was appended before the failure.
       try{  result=runAction(request, response, p, db, cu,0, "",  "", modulecode,null);  } catch(Exception e){System.out.println(e.getMessage());e.printStackTrace(System.out);}
      // The value passed as the result is the report description that runAction returns, not the
      // generated HTML, which travels in p.
      this.renderResponse(request, response, db, cu, result,  p, reqType) ;
    }
    /**
     * Resolves which report to work on, then dispatches on "action". Values are layered: a stored
     * row found through qid0 supplies query JSON, type and description first, and any posted
     * xmldata, Type or Description then override them. Both SQL lists are created empty here and
     * filled by buildSelectSql. The description is returned so the caller can hand it to
     * renderResponse.
     */
    public String runAction(HttpServletRequest request, HttpServletResponse response,StringBuilder sb,  MySqlDatabase db, UserContext cu,
           int dataSource,
               String customDefaultModulePath,String customDefaultModuleName,
               String modulecode
                ,String coresql
               ) {
    // A posted scriptname wins over the caller's module code, so a form submitted from the builder
    // keeps the same id prefix the builder used; the builder writes this hidden field itself.
    if (this.isNotBlank(this.getParamText(request, "scriptname"))) {
            modulecode = this.getParamText(request, "scriptname");

        } 
        
        // Without an "action" parameter the action stays 0, which selects the builder form.
        int qid=0; int type=0; String description=""; String xmldata=""; int action=0; if (this.isNotNullString(this.getParamString(request, "action")))  action=this.getIntParam(request, "action");
        // qid0 is the hidden field in the builder form, which saveQuery rewrites through script
        // after an insert so later saves update the same row.
        if (this.isNotNullString(this.getParamString(request, "qid0"))) qid=this.getAbsIntParam(request, "qid0");
      
       
        
        // The lookup is filtered by the current user id as well as the row id, so only rows owned
        // by that user are read.
        if (qid>0){
            QueryResult  q =db.query("select * from `customquery` where `UID`="+cu.getUserId()+" and `ID`="+qid);
            q.next();
            xmldata=q.getString("Query"); type=q.getInt( "Type"); description=q.getString("Description");
            q.close();
        } 
        // These overrides run after the stored row is read; reversing the order would let the
        // saved values hide what the user just posted.
        if (this.isNotNullString(this.getParamString(request, "xmldata"))) xmldata=this.getParamString(request, "xmldata");
        if (this.isNotNullString(this.getParamString(request, "Type"))) type=this.getAbsIntParam(request, "Type");
        if (this.isNotNullString(this.getParamString(request, "Description"))) description=this.getSanitizedParam(request, "Description");
        String sql;       
        // fieldlist collects one ColumnDef per chosen plain column in selection order, and
        // customfieldlist one per computed column; buildSelectSql fills both through its
        // arguments.
        List<ColumnDef> fieldlist=new  ArrayList<>();
        ArrayList< ColumnDef> customfieldlist=new  ArrayList<>();
        switch( action){
            
            // Builds SQL from xmldata without running it and publishes the SQL as "CoreSQL" and
            // the merged column list as "Fields" on the request, instead of writing HTML.
            case 6:
                 sql=this.buildSelectSql(request, sb, db, cu, xmldata,  customfieldlist,fieldlist, coresql);
                 fieldlist.addAll(customfieldlist);
                request.setAttribute("Fields", fieldlist); request.setAttribute("CoreSQL", sql);
                break;
            // Publishes the base data set only: the SQL from getExtraSql and the full field list,
            // with no user selection, conditions or ordering applied.
            case 5:
                
                 request.setAttribute("CoreSQL", getExtraSql(request, sb, db, cu, coresql) );         
                 request.setAttribute("Fields",getFieldList(db, cu, coresql ) );
                break;
            // Runs xmldata, taken from the stored row or from a posted value; an empty SQL string,
            // produced when no plain or computed column is chosen, leaves the output empty.
            case 4:
                 sql=this.buildSelectSql(request, sb, db, cu, xmldata,  customfieldlist,fieldlist, coresql);
                 if (!sql.isEmpty())
                 this.renderResults(request, sb, db, cu, modulecode, sql,customfieldlist, coresql);
                 
                break;
            // Shows the JSON built from the current form rather than SQL, so the user sees the
            // same text that Save would store.
            case 3:
                 this.renderQueryCode(request, sb, db, cu, modulecode,  this.buildFormJson(request, sb, db, cu, modulecode));
                break;
            // customDefaultModulePath is stored as the ModulePath column of a new row; qid decides
            // between update and insert inside saveQuery.
            case 2:
                this.saveQuery(request, sb, db, cu,modulecode,dataSource,customDefaultModulePath, qid, type, description, this.buildFormJson(request, sb, db, cu, modulecode));
                break;
            // The form arrays are first packed into JSON and then compiled by the same builder as
            // a stored query, so Run and Save use one format.
            case 1:
                 String json=this.buildFormJson(request, sb, db, cu, modulecode);
                 if (!json.isEmpty())
                 sql=this.buildSelectSql(request, sb, db, cu, json,  customfieldlist,fieldlist, coresql);
                 else  sql="";
                if (!sql.isEmpty())  this.renderResults(request, sb, db, cu, modulecode, sql,customfieldlist, coresql);
                break;
            // Also reached for any action outside 1 to 6; the form is pre-filled from xmldata,
            // which may come from the stored row or the request.
            case 0:
            default: this.renderBuilder(request, sb, db, cu, modulecode,dataSource,customDefaultModulePath,customDefaultModuleName,
                    qid, type, description, xmldata, coresql);
                
           
                
        }
            
       // The description after overrides is returned in every branch, including when the branch
       // wrote nothing.
       return description;
    }
   
    /**
     * Packs the builder's parallel form arrays into JSON with five keys: "f" for displayed fields
     * with their function code, "fc" for computed fields, "c" for conditions, "o" for sort entries
     * and "g" for group-by entries. Arrays from one form row share the same position, so each loop
     * reads every array at one index. Example: F[] = {"", "1"} and FF[] = {"0", "9"} give
     * "f":[{"n":"1","f":"9"}], meaning field index 1 with SUM. Every value is a string because it
     * comes from request parameters.
     */
    public String buildFormJson(HttpServletRequest request, StringBuilder sb, MySqlDatabase db, UserContext cu, String modulecode) {
        // Each array stays null when its parameter is absent, and its section then becomes an
        // empty JSON array.
        String[] f = null; if (this.isNotNull(this.getParamValues(request, "F[]")))   f = this.getParamValues(request, "F[]");
        String[] ff = null; if (this.isNotNull(this.getParamValues(request, "FF[]")))   ff = this.getParamValues(request, "FF[]");
        String[]fcn=null; if (this.isNotNull(this.getParamValues(request, "FCN[]")))   fcn= this.getParamValues(request, "FCN[]");
        String[]fcf1=null; if (this.isNotNull(this.getParamValues(request, "FCF1[]")))   fcf1= this.getParamValues(request, "FCF1[]");
        String[]fcf2=null; if (this.isNotNull(this.getParamValues(request, "FCF2[]")))   fcf2= this.getParamValues(request, "FCF2[]");
        String[]fcf3=null; if (this.isNotNull(this.getParamValues(request, "FCF3[]")))   fcf3= this.getParamValues(request, "FCF3[]");
        String[]fco1=null; if (this.isNotNull(this.getParamValues(request, "FCO1[]")))   fco1= this.getParamValues(request, "FCO1[]");
        String[]fco2=null; if (this.isNotNull(this.getParamValues(request, "FCO2[]")))   fco2= this.getParamValues(request, "FCO2[]");
        String[]cl=null; if (this.isNotNull(this.getParamValues(request, "CL[]")))   cl= this.getParamValues(request, "CL[]");
        String[]cf=null; if (this.isNotNull(this.getParamValues(request, "CF[]")))   cf= this.getParamValues(request, "CF[]");
        String[]co=null; if (this.isNotNull(this.getParamValues(request, "CO[]")))   co= this.getParamValues(request, "CO[]");
        String[]cv=null; if (this.isNotNull(this.getParamValues(request, "CV[]")))   cv= this.getParamValues(request, "CV[]");
        String[]cvf=null; if (this.isNotNull(this.getParamValues(request, "CVF[]")))   cvf= this.getParamValues(request, "CVF[]");
        String[]cfv=null; if (this.isNotNull(this.getParamValues(request, "CFV[]")))   cfv= this.getParamValues(request, "CFV[]");
        String[]sf=null; if (this.isNotNull(this.getParamValues(request, "SF[]")))   sf= this.getParamValues(request, "SF[]");
        String[]sm=null; if (this.isNotNull(this.getParamValues(request, "SM[]")))   sm= this.getParamValues(request, "SM[]");
        String[]gf=null; if (this.isNotNull(this.getParamValues(request, "GF[]")))   gf= this.getParamValues(request, "GF[]");

        JSONObject jquery = new JSONObject();
        JSONArray jarr = new JSONArray();

        JSONObject jitem;
        int i = -1;
        if (f != null)
            if (f.length > 0) {
                i = -1;
                // F[] has one entry per field row and is empty for unchecked rows; those are
                // skipped, but i still advances so FF[i] stays on the same row as the field.
                for (String sf1 : f) {
                    i++;
                    if (!sf1.isEmpty()) {
                       jitem = new JSONObject();
                        jitem.put("n", sf1);
                        jitem.put("f", ff[i]);
                        jarr.add(jitem);
                    }
                }
            }
        jquery.put("f", jarr);

        jarr = new JSONArray();
        if (fcn != null)
            if (fcn.length > 0) {
                i = -1;
                // Computed-field rows are never skipped, even with a blank name, and FCF1 through
                // FCO2 are read at the same index, so these six arrays must be as long as FCN[];
                // each builder row posts one input of each.
                for (String sf1 : fcn) {
                    i++;
                   jitem= new JSONObject();
                    jitem.put("n", sf1);
                    jitem.put("f1", fcf1[i]);
                    jitem.put("f2", fcf2[i]);
                    jitem.put("f3", fcf3[i]);
                    jitem.put("o1", fco1[i]);
                    jitem.put("o2", fco2[i]);
                    jarr.add(jitem);
                }
            }
        jquery.put("fc", jarr);

        jarr = new JSONArray();
        if (cf != null)
            if (cf.length > 0) {
                i = -1;
                // The loop runs over CF[], and CL, CO, CV, CVF and CFV are read at the same index;
                // CV[] stays aligned even after a row's value input is swapped, because both input
                // variants carry that name.
                for (String sf1 : cf) {
                    i++;
                    
                    jitem= new JSONObject();
                    jitem.put("j", cl[i]);
                    jitem.put("f", cf[i]);
                    jitem.put("o", co[i]);
                    jitem.put("v", cv[i]);
                    jitem.put("vf", cvf[i]);
                    jitem.put("fv", cfv[i]);
                    jarr.add(jitem);
                }
            }
        jquery.put("c", jarr);

        jarr = new JSONArray();
        if (sf != null)
            if (sf.length > 0) {
                i = -1;
                // SM[] holds the direction code for the sort field at the same index: 1 ascending,
                // 2 descending.
                for (String sf1 : sf) {
                    i++;
                    
                    jitem= new JSONObject();
                    jitem.put("f", sf1);
                    jitem.put("s", sm[i]);

                    jarr.add(jitem);
                }
            }
        jquery.put("o", jarr);

        jarr = new JSONArray();
        if (gf != null)
            if (gf.length > 0) {
                i = -1;
                // Group-by entries carry only a field index.
                for (String sf1 : gf) {
                    
                    jitem= new JSONObject();
                    jitem.put("f", sf1);
                    jarr.add(jitem);
                }
            }
        jquery.put("g", jarr);
        // The keys stay strings in the output, which renderBuilder depends on when it compares "n"
        // with the row index written as a string.
        return jquery.toJSONString();
    }

    @SneakyThrows
    public String buildSelectSql(HttpServletRequest request, StringBuilder sb, MySqlDatabase db, UserContext cu, String xmldata, List<ColumnDef>  customfieldlist, List<ColumnDef> fieldlist, String coresql) {
        // Date periods are loaded lazily, at most once per call, and only when a condition uses a
        // week, month, quarter or year range.
        DateRanges lp=null;

       
       // This list is the index base for every "n", "f", "f1", "f2", "f3" and "fv" value in the
       // JSON.
       List<ColumnDef> fldlist = this.getFieldList(db, cu, coresql);
        String pref = "select ";
        String ret = "";
        JSONObject jitem;
        JSONArray node0;
        int op;
        String k;
        ColumnDef jnode;
        Object otherField = null;
        String jstr;
        String compareValue;
        JSONParser par = new JSONParser();
        JSONObject result = (JSONObject) par.parse(xmldata);
        JSONArray jarr = null;
        if (result != null)
            jarr = (JSONArray) result.get("f");

        if (jarr != null) {
            Iterator it = jarr.iterator();
            while (it.hasNext()) {
                jitem = (JSONObject) it.next();
                // "n" is parsed as an index into fldlist, and the ColumnDef found is recorded in
                // fieldlist in the order the JSON lists it.
                jnode = fldlist.get(this.parseIntSafe(jitem.get("n") + ""));
                fieldlist.add(jnode);
                k = "`" + jnode.name + "`";
                // Codes follow functionOptions: 1 to 3 text, 4 to 7 numeric, 8 to 12 aggregate; 13
                // and 14 are accepted here as well. Any other code, such as 0, leaves the bare
                // column. Each wrapped column is aliased back to its own name so renderResults can
                // find its ColumnDef by result column name; for example, code 9 on Title gives
                // "SUM(`Title`)  as `Title`".
                switch (this.parseIntSafe(jitem.get("f") + "")) {
                    case 1:
                        k = "LENGTH(" + k + ")  as " + k;
                        break;
                    case 2:
                        k = "LOWER(" + k + ")  as " + k;
                        break;
                    case 3:
                        k = "UPPER(" + k + ")  as " + k;
                        break;
                    case 4:
                        k = "ABS(" + k + ")  as " + k;
                        break;
                    case 5:
                        k = "CEIL(" + k + ")  as " + k;
                        break;
                    case 6:
                        k = "FLOOR(" + k + ")  as " + k;
                        break;
                    case 7:
                        k = "ROUND(" + k + ")  as " + k;
                        break;
                    case 8:
                        k = "COUNT(" + k + ")  as " + k;
                        break;
                    case 9:
                        k = "SUM(" + k + ")  as " + k;
                        break;
                    case 10:
                        k = "AVG(" + k + ")  as " + k;
                        break;
                    case 11:
                        k = "MAX(" + k + ")  as " + k;
                        break;
                    case 12:
                        k = "MIN(" + k + ")  as " + k;
                        break;
                    case 13:
                        k = "STDDEV_POP(" + k + ")  as " + k;
                        break;
                    case 14:
                        k = "STDDEV_SAMP(" + k + ")  as " + k;
                        break;
                }
                // Every item ends with a comma, and the trailing one is stripped once the list is
                // complete.
                ret += (k) + ",";
            }
        }

        jarr = null;
        if (result != null) jarr = (JSONArray) result.get("fc");

        if (jarr != null) {
            Iterator it = jarr.iterator();
            String f, f2,f3, fname;
            while (it.hasNext()) {
                k = "";
                jitem = (JSONObject) it.next();

                // f1 and f2 must name fields; f3 is optional and is left out when the posted value
                // is an empty string.
                fname=jitem.get("n").toString();
                f = "`" + fldlist.get(this.parseIntSafe(jitem.get("f1") + "")).name + "`";

                f2 = "`" + fldlist.get(this.parseIntSafe(jitem.get("f2") + "")).name + "`";
                f3="";if(!jitem.get("f3").toString().isEmpty()) f3 = "`" + fldlist.get(this.parseIntSafe(jitem.get("f3") + "")).name + "`";
                // Doubling backticks keeps the user's name inside one quoted identifier; for
                // example a`b becomes `a``b`.
                String quotedName = fname.replace("`", "``");

                // o1 codes 0 to 3 give +, -, * and /, code 4 concatenates, and 5 or any other
                // parsed value concatenates with a space between the two values.
                int opn=this.parseIntSafe(jitem.get("o1") + "");
                switch (opn) {
                    case 0:
                        k = f + "+ " + f2;
                        break;
                    case 1:
                        k = f + "- " + f2;
                        break;
                    case 2:
                        k = f + "* " + f2;
                        break;
                    case 3:
                        k = f + "/ " + f2;
                        break;
                    case 4:
                        k = "concat("+f+","+f2+")";
                        break;
                    case 5:
                    default:
                        k = "concat("+f+",' ',"+f2+")";
                        break;
                }
                
                // opn2 stays -1 when there is no third field; the type check below depends on
                // that.
                int opn2=-1;
                if(!f3.isEmpty()){
                opn2=this.parseIntSafe(jitem.get("o2") + "");
                switch (opn2) {
                     case 0:
                        // The first expression is wrapped in parentheses so it is evaluated before
                        // the second operator; f1=A, o1=0, f2=B, o2=2, f3=C gives "(`A`+ `B`) *
                        // `C` as `name`".
                        k ="("+k+") + "+ f3;
                        break;
                    case 1:
                        k = "("+k+") - " + f3;
                        break;
                    case 2:
                        k = "("+k+") * " + f3;
                        break;
                    case 3:
                        k = "("+k+") / " + f3;
                        break;
                    case 4:
                        k = "concat("+k+","+f3+")";
                        break;
                    case 5:
                    default:
                        k = "concat("+k+",' ',"+f3+")";
                        break;
                }
                }
                k+=" as `"+quotedName+"`";
                ret += k + ",";
                // A computed column is text ("T") unless o1 is arithmetic (0 to 3) and o2 is not a
                // join (4 or 5). For example, o1=2 with no third field (opn2 -1) gives "NS", while
                // o1=0 with o2=4 stays "T". "NS" makes renderResults right-align the column as
                // numeric and print a sum for it.
                String dt="T";
                switch(opn2){//if string concat
                    case 4://join
                    case 5://join w space
                        break;
                    default://arithmetic on the first two fields gives a numeric column
                        switch(opn){
                            case 0:
                            case 1: 
                            case 2:
                            case 3: dt="NS";
                        }
                       
                }
                 // The computed column's name serves as both identifier and label, matching the
                 // alias written into the SQL, so indexOfField can find it among the result
                 // columns.
                 customfieldlist.add(new ColumnDef(fname, fname,dt));
            }
        }
        // Nothing to select means no query; callers test for "" before running anything.
        if (ret.isEmpty()) return "";
        ret = pref + this.removeTrailingChar(ret, ',');
        // The column names in fldlist are read from the derived table CORESQL, whose body comes
        // from getExtraSql.
        ret += " from (" + getExtraSql(request, sb, db, cu, coresql) + ") as `CORESQL`";

        // "where 1" lets each condition begin with its own connector without a special case for
        // the first one.
        ret += " where 1";
        node0 = null;
        if (result != null) node0 = (JSONArray) result.get("c");

        if (node0 != null) {
            Iterator it = node0.iterator();
            // Indexed by the operator code "o", matching the builder's CO[] option values 1 to 17.
            // Entries 0 and 13 are empty: 13 (length equals) writes its own SQL. The three like
            // and not like pairs differ only in where the wildcards go, which is decided below.
            String[] ops ={
            "",
            "=",
            "!=",
            ">",
            ">=",
            "<",
            "<=",
            " like ",
            " not like ",
            " like ",
            " not like ",
            " like ",
            " not like ",
            "",
            " in ",
            " not in ",
            " between ",
            " not between ",


        };
            while (it.hasNext()) {
                k = "";
                jitem = (JSONObject) it.next();

                // Connector code 1 writes " and " and 2 writes " or "; any other value adds no
                // connector before the condition.
                op = this.parseIntSafe(jitem.get("j") + "");
                switch (op) {
                    case 1:
                        k += " and ";
                        break;
                    case 2:
                        k += " or ";
                        break;

                }
                jstr = fldlist.get(this.parseIntSafe(jitem.get("f") + "")).name;
                op = this.parseIntSafe(jitem.get("o") + "");

                // "fv" is the Value-Field choice: empty means compare against a typed or period
                // value, otherwise against the column at that index.
                otherField = jitem.get("fv");
                boolean nm=false;
                if (otherField == null ||   otherField.toString().isEmpty()) nm=true;
                if(nm){//compare against a typed or selected value, not another field
                    
                    // The same "v" is used three ways: escaped as a literal, parsed as a count for
                    // relative date offsets, and split as a list for operators 14 and 15.
                    compareValue = escapeSql(jitem.get("v") + "");
                    int vf = this.parseIntSafe(jitem.get("vf") + "");
                    int amount = this.parseIntSafe(jitem.get("v") + "");
                    // Wildcards are added after escaping: 7 and 8 give %v%, 9 and 10 give v%, 11
                    // and 12 give %v. For 14 and 15 the raw value is rebuilt as a quoted list, for
                    // example "a, b" becomes ('a','b').
                    switch(op){
                        case 7://contain
                        case 8:
                            compareValue = "%" + compareValue + "%";
                            break;
                        case 9://start with
                        case 10:
                            compareValue = "" + compareValue + "%";
                            break;
                         case 11://end with
                        case 12:
                            compareValue = "%" + compareValue ;
                            break;
                            
                        case 14:
                        case 15:
                            compareValue = "(" + quoteValueList(jitem.get("v") + "") + ")";
                            break;
                        
                            
                    }
                    
                    // vf 0 means a plain value, and the other codes are the date choices in the
                    // builder's CVF[] select, which it shows only for fields of type D or DT.
                    switch (vf) {
                        case 0://simple values
                            switch (op) {
                                case 13://length equals
                                    // The value is written in quotes; MySQL converts it when
                                    // comparing it with the numeric LENGTH result.
                                    k += " LENGTH(`" + jstr + "`) = '" + compareValue + "'";
                                    break;
                                case 14:
                                case 15:
                                    k += " `" + jstr + "` " + (ops[op]) + compareValue;
                                    break;
                                 case 16:
                                case 17:
                                    // Expects "low,high" and uses the first two parts; for example
                                    // "10,20" with code 16 gives `F`  between '10' and '20'.
                                    // Without a comma, no comparison is written for this
                                    // condition.
                                    if(compareValue.contains(",")){
                                        String arr[]=compareValue.split(",");
                                     String lower=arr[0]; String upper=arr[1];
                                     k += " `" + jstr + "` " + (ops[op]) + "'"+lower+"'" + " and "+ "'"+upper+"'" ;
                                    }
                                    break;
                                default:
                                    k += " `" + jstr + "` " + (ops[op]) + "'" + compareValue + "'";
                            }
                            break;

                        case 1://current date values
                           // Uses the chosen operator against today's UTC date, for example
                           // operator 4 gives `F` >= UTC_DATE().
                           k += " `" + jstr + "` " + ops[op]+" UTC_DATE() ";
                            break;

                        case 2://this week values
                          // Period codes 2 to 5 and 14 to 17 ignore the chosen operator and always
                          // use an inclusive between over the loaded bounds.
                          if (lp==null) lp=DateRangeBuilder.loadPeriods(db);
                           k += " `" + jstr + "` between '"+lp.weekStartDate+"' and '"+lp.weekStopDate+"'";
                            break;
                        case 3://this month values
                            if (lp==null) lp=DateRangeBuilder.loadPeriods(db);
                           k += " `" + jstr + "` between '"+lp.monthStartDate+"' and '"+lp.monthStopDate+"'";
                            break;
                            case 4://this quarter values
                           if (lp==null) lp=DateRangeBuilder.loadPeriods(db);
                           k += " `" + jstr + "` between '"+lp.quarterStartDate+"' and '"+lp.quarterStopDate+"'";
                            break;
                            case 5://this year values
                           if (lp==null) lp=DateRangeBuilder.loadPeriods(db);
                           k += " `" + jstr + "` between '"+lp.yearStartDate+"' and '"+lp.yearStopDate+"'";
                            break;
                            case 14://last week values
                           if (lp==null) lp=DateRangeBuilder.loadPeriods(db);
                           k += " `" + jstr + "` between '"+lp.lastWeekStartDate+"' and '"+lp.lastWeekStopDate+"'";
                            break;
                            case 15://last month values
                           if (lp==null) lp=DateRangeBuilder.loadPeriods(db);
                           k += " `" + jstr + "` between '"+lp.lastMonthStartDate+"' and '"+lp.lastMonthStopDate+"'";
                            break;
                            case 16://last quarter values
                           if (lp==null) lp=DateRangeBuilder.loadPeriods(db);
                           k += " `" + jstr + "` between '"+lp.lastQuarterStartDate+"' and '"+lp.lastQuarterStopDate+"'";
                            break;
                            case 17://last year values
                           if (lp==null) lp=DateRangeBuilder.loadPeriods(db);
                           k += " `" + jstr + "` between '"+lp.lastYearStartDate+"' and '"+lp.lastYearStopDate+"'";
                            break;
                        case 6://n hrs ago
                            // Codes 6 to 13 keep the chosen operator and shift from now by the "v"
                            // count: hours from UTC_TIMESTAMP(), days, months and years from
                            // UTC_DATE(). For example, code 7, v "3" and operator 5 give `F` <
                            // DATE_SUB(UTC_DATE(), INTERVAL 3 DAY).
                            k += " `" + jstr + "` " + ops[op] + "DATE_SUB(UTC_TIMESTAMP(), INTERVAL " + amount + " HOUR)";
                            break;
                        case 7://n days ago
                            k += " `" + jstr + "` " + ops[op] + "DATE_SUB(UTC_DATE(), INTERVAL " + amount + " DAY)";
                            break;
                        case 8://n months ago
                            k += " `" + jstr + "` " + ops[op] + "DATE_SUB(UTC_DATE(), INTERVAL " + amount + " MONTH)";
                            break;
                        case 9://n years ago
                            k += " `" + jstr + "` " + ops[op] + "DATE_SUB(UTC_DATE(), INTERVAL " + amount + " YEAR)";
                            break;

                        case 10://n hrs ahead
                            k += " `" + jstr + "` " + ops[op] + "DATE_ADD(UTC_TIMESTAMP(), INTERVAL " + amount + " HOUR)";
                            break;
                        case 11://n days ahead
                            k += " `" + jstr + "` " + ops[op] + "DATE_ADD(UTC_DATE(), INTERVAL " + amount + " DAY)";
                            break;
                        case 12://n months ahead
                            k += " `" + jstr + "` " + ops[op] + "DATE_ADD(UTC_DATE(), INTERVAL " + amount + " MONTH)";
                            break;
                        case 13://n years ahead
                            k += " `" + jstr + "` " + ops[op] + "DATE_ADD(UTC_DATE(), INTERVAL " + amount + " YEAR)";
                            break;


                    }
                } else {
                    // Column-to-column comparison: operator 3 with fields A and B gives `A` > `B`;
                    // like operators get no wildcards on this path.
                    k += " `" + jstr + "` " + (ops[op]) + "`" + fldlist.get(this.parseIntSafe(otherField + "")).name + "`";
                }

                // Each condition is appended as-is after "where 1", so the order of conditions in
                // the JSON is the order of evaluation text.
                ret += k;
            }
        }
        k = "";
        node0 = null;
        // Group-by columns are joined with commas; an empty list adds no GROUP BY clause.
        if (result != null) node0 = (JSONArray) result.get("g");

        if (node0 != null) {
            Iterator it = node0.iterator();
            while (it.hasNext()) {
                jitem = (JSONObject) it.next();
                jstr = " `" + fldlist.get(this.parseIntSafe(jitem.get("f") + "")).name + "` ";


                k += jstr + ",";
            }
        }
        if (!k.isEmpty())
            ret += " GROUP by " + this.removeTrailingChar(k, ',');

        k = "";
        node0 = null;
        // Sort code 1 adds ASC and 2 adds DESC; any other code leaves MySQL's default direction.
        if (result != null) node0 = (JSONArray) result.get("o");

        if (node0 != null) {
            Iterator it = node0.iterator();
            while (it.hasNext()) {
                jitem = (JSONObject) it.next();
                jstr = " `" + fldlist.get(this.parseIntSafe(jitem.get("f") + "")).name + "` ";
                switch (this.parseIntSafe(jitem.get("s") + "")) {
                    case 1:
                        jstr += " ASC ";
                        break;
                    case 2:
                        jstr += " DESC ";
                        break;
                }

                k += jstr + ",";
            }
        }
        if (!k.isEmpty())
            ret += " order by " + this.removeTrailingChar(k, ',');
        return ret;
    }

    /**
     * Runs the SQL and writes a table with a leading S/N counter column, one header per result
     * column, formatted cells and, after the table, the record count and a sum for each "NS"
     * column. Result columns are matched to ColumnDefs by name, so this relies on buildSelectSql
     * aliasing every column to a field name or computed-field name.
     */
    @SneakyThrows
    public void renderResults(HttpServletRequest request, StringBuilder sb, MySqlDatabase db, UserContext cu, String modulecode,
            String sql, List<ColumnDef> customfieldlist, String coresql) {
            if (sql.isEmpty()) {
                cu.setError("Query Code Is Invalid");
               this.appendMessages(sb, cu);
            }
            QueryResult q = db.query(sql);
            // The full field list plus the computed columns is the lookup set, because result
            // columns may be any base field or any computed alias.
            List<ColumnDef> fldlist = this.getFieldList(db, cu, coresql);
            fldlist.addAll(customfieldlist);
           this.appendString(sb, "<div  class=\"scrolldiv table-responsive\">" + 
                "<table class=\"advtablesorter table table-condensed table-striped table-hover\"   >"
                + "<thead><tr>"
                + "<th class=\"notaggregateable\" st=\"1\">S/N</th>");
            ResultSetMetaData mt = q.getMetaData();
            // One running total per result column, indexed by column number minus one.
            double tots[] = new double[mt.getColumnCount()];
            int c = 0;
            int i;
            for (c = 1; c <= mt.getColumnCount(); c++) {
                tots[c - 1] = 0;
                // Lookup is case-insensitive by name through indexOfField.
                i = this.indexOfField(mt.getColumnName(c),
                        fldlist);
                ColumnDef f = fldlist.get(i);
                String fname = f.label;
                String ftyp = f.type;
                // Header attributes by type code: st is 0 for B, C and T, 1 for N, 2 for NF and
                // NS, 3 for D, 4 for DT; NS also gets the class aggregateable and DT gets aggdate.
                this.appendString( sb, "<th class=\"" + (ftyp.equalsIgnoreCase("DT") ? " aggdate " : "") + (ftyp.equalsIgnoreCase("NS") ? " aggregateable " : "") + "\" " + " st=\"" + (ftyp.equalsIgnoreCase("B") ? "0" : "") + (ftyp.equalsIgnoreCase("C") ? "0" : "") + (ftyp.equalsIgnoreCase("T") ? "0" : "") + (ftyp.equalsIgnoreCase("D") ? "3" : "") + (ftyp.equalsIgnoreCase("DT") ? "4" : "") + (ftyp.equalsIgnoreCase("N") ? "1" : "") + (ftyp.equalsIgnoreCase("NF") ? "2" : "") + (ftyp.equalsIgnoreCase("NS") ? "2" : "") + "\"" + ">" + fname + "</th>");

            }
            this.appendString(sb, "</tr></thead><tbody>");
            int cnt = 0, i2;
            String key;
            // cnt numbers the rows from 1 and later serves as the record total.
            while (q.next()) {
                cnt++;
                this.appendString(sb, "<tr>");
                this.appendString(sb, "<td>" + cnt + "</td>");
                for (c = 1; c <= mt.getColumnCount(); c++) {

                    i = this.indexOfField(mt.getColumnName(c),
                            fldlist);
                    String ftyp = fldlist.get(i).type;
                    key = q.getString(c);
                    // Boolean columns show a check icon only for the value 1 and a cross for any
                    // other value, keeping the raw text in the alt attribute.
                    if (ftyp.equalsIgnoreCase("B")) {
                        i2 = q.getInt(c);
                        if (i2 == 1) {
                            key = "<i class=\"taskicon green fa fa-check \" alt=\"" + key + "\"/>";
                        } else {
                            key = "<i class=\"taskicon red fa fa-times-circle \" alt=\"" + key + "\" />";
                        }
                    }
                    // Dates and date-times are formatted with the user's time zone offset; NF and
                    // NS numbers get two decimal digits.
                    if (ftyp.equalsIgnoreCase("D")) {
                        key = this.formatDateWithFallback(cu.timeZoneOffset, key, "");
                    }
                    if (ftyp.equalsIgnoreCase("DT")) {
                        key = this.formatDateAmPm(cu.timeZoneOffset, key);
                    }
                    if (ftyp.equalsIgnoreCase("NF")) {
                        key = this.formatAmountDigits(key, 2);
                    }
                    if (ftyp.equalsIgnoreCase("NS")) {
                        key = this.formatAmountDigits(key, 2);
                    }
                    this.appendString(sb, "<td>" + key + "</td>");
                    // The total adds the raw column value read as a double, not the formatted text
                    // that was just shown.
                    if (ftyp.equalsIgnoreCase("NS")) {
                        tots[c - 1] += q.getDouble(c);
                    }
                }
                this.appendString(sb, "</tr>");

            }
            this.appendString(sb, "</tbody></table></div>");
            // The record count is shown only when at least one row came back.
            if (cnt > 0) {
                this.appendString(sb, "<h3  class=\"redcolor view_totals\">Total Records: " + this.formatDouble(cnt) + "</h3>");
            }
            // One "Sum" line per NS column, in column order; for example, rows with 2.5 and 4 give
            // formatNumber(6.5, 2) beside that column's label.
            for (c = 1; c <= mt.getColumnCount(); c++) {
                i = this.indexOfField(mt.getColumnName(c),
                        fldlist);
                ColumnDef f = fldlist.get(i);
                if (!f.type.equalsIgnoreCase("NS")) {
                    continue;
                }
                this.appendString( sb, "<h3  class=\"redcolor view_totals\">Sum (" + f.label + "): " + this.formatNumber(tots[c - 1], 2) + "</h3>");
            }

    }

    /**
     * Shows the query text passed in, which runAction builds as the form's JSON, inside a six-row
     * textarea under a translated heading.
     */
    public void renderQueryCode(HttpServletRequest request, StringBuilder sb, MySqlDatabase db, UserContext cu, String modulecode, 
            String query) {
       
           this.appendString(sb, "<h5>" + this.translateLabel(cu, "Query Code") + ": </h5>"
                + "<textarea rows=\"6\" style=\"width:80%;\">"
                + query + "</textarea>");
    }
    /**
     * Stores the JSON description in customquery and returns the row id: the given qid after an
     * update, or the new id after an insert. An empty query records an error and returns qid
     * unchanged. On success a notice is added with a script that writes the id into the form, so
     * the next Save updates this row instead of inserting another.
     */
    public int saveQuery(HttpServletRequest request, 
        StringBuilder sb,  MySqlDatabase db, UserContext cu,
          String modulecode,int dataSource, String appkey,
            int qid, int type, String descripton, String query) {


        if (query.isEmpty()) {
            cu.setError("Query Code Is Invalid");
            this.appendMessages(sb, cu);
            return qid;
        }
        // An update changes only Type, Description and Query and matches on the user id as well,
        // so rows owned by other users are not changed; DS and ModulePath keep their stored
        // values.
        if (qid > 0) {
            db.execute("update `customquery` set"
                    + "`Type` =" + type + ","
                    + "`Description` ='" + descripton + "' "
                    + ",`Query` ='" + this.escapeSql(query) + "'"
                    + " where ID=" + qid + " and `UID`=" + cu.getUserId());
        } else {
            // A new row takes its owner from the current user, along with the data source and
            // module path passed in by the caller.
            db.execute("insert into `customquery` set"
                    + "`ID` =NULL, "
                    + "`UID` =" + cu.getUserId() + ", "
                    + "`DS` =" + dataSource+", "
                     + "`ModulePath` ='" + appkey+"', "
                    + "`Type` =" + type + ","
                    + "`Description` ='" + descripton + "' "
                    + ",`Query` ='" + this.escapeSql(query) + "'");
            // The id of the row just inserted replaces qid, so the notice and the return value
            // carry the new id.
            qid = db.getLastInsertId();
        }
       
        // Targets the ids modulecode+"qid0" and modulecode+"qid01"; the first is the hidden qid0
        // input that renderBuilder writes.
        cu.setNotice("Query Saved"+" <script> $('#" + modulecode + "qid0').val("+qid+");"
                + "$('#" + modulecode + "qid01').val("+qid+");</script>");
        this.appendMessages(sb, cu);
        return qid;

    }

   
    /**
     * Builds the FF[] select for one field row; option values 1 to 12 are the function codes
     * buildSelectSql applies, 0 means no function, and the option equal to selected is marked
     * selected.
     */
    public String functionOptions(int selected, UserContext cu) {
        return "<select name=\"FF[]\" style=\"width:100px;margin:0;padding:0;border:0;\" ><option value=\"0\" "
                + (selected == 0 ? "selected" : "") + "> </option>"
                + "<optgroup label=\"TEXT FUNCTIONS\">"
                + "<option value=\"1\" " + (selected == 1 ? "selected" : "") + ">" + this.translateLabel(cu, "LENGTH") + "</option>"
                + "<option value=\"2\" " + (selected == 2 ? "selected" : "") + ">" + this.translateLabel(cu, "LOWERCASE") + "</option>"
                + "<option value=\"3\" " + (selected == 3 ? "selected" : "") + ">" + this.translateLabel(cu, "UPPERCASE") + "</option>"
                + "</optgroup>"
                + "<optgroup label=\"NUMERICAL FUNCTIONS\">"
                + "<option value=\"4\" " + (selected == 4 ? "selected" : "") + ">" + this.translateLabel(cu, "ABSOLUTE VALUE") + "</option>"
                + "<option value=\"5\" " + (selected == 5 ? "selected" : "") + ">" + this.translateLabel(cu, "CEILING VALUE") + "</option>"
                + "<option value=\"6\" " + (selected == 6 ? "selected" : "") + ">" + this.translateLabel(cu, "FLOOR VALUE") + "</option>"
                + "<option value=\"7\" " + (selected == 7 ? "selected" : "") + ">" + this.translateLabel(cu, "ROUND UP") + "</option>"
                + "</optgroup>"
                + "<optgroup label=\"STATISTICAL FUNCTIONS\">"
                + "<option value=\"8\" " + (selected == 8 ? "selected" : "") + ">" + this.translateLabel(cu, "COUNT") + "</option>"
                + "<option value=\"9\" " + (selected == 9 ? "selected" : "") + ">" + this.translateLabel(cu, "SUM") + "</option>"
                + "<option value=\"10\" " + (selected == 10 ? "selected" : "") + ">" + this.translateLabel(cu, "AVERAGE") + "</option>"
                + "<option value=\"11\" " + (selected == 11 ? "selected" : "") + ">" + this.translateLabel(cu, "MAXIMUM") + "</option>"
                + "<option value=\"12\" " + (selected == 12 ? "selected" : "") + ">" + this.translateLabel(cu, "MINIMUM") + "</option>"
                + "</optgroup>"
                + "</select> ";
    }

    /**
     * Writes the query builder form and the script that drives it. Field choices are option lists
     * whose values are indexes into getFieldList and whose dt attribute holds the type code. A
     * saved description is restored by checking field rows server-side and by emitting JavaScript
     * calls in document.ready that recreate its computed-field, condition, group and sort rows.
     * The form posts back to this page with the hidden action field set by the Run, Save or Show
     * Query Code buttons.
     */
    @SneakyThrows
    public void renderBuilder(HttpServletRequest request, StringBuilder sb, MySqlDatabase db, UserContext cu, String modulecode, 
             int dataSource, String appkey,String moduleCode,
            int qid, int type, String descripton, String xmldata, String coresql) {
        this.appendMessages(sb, cu);
        JSONParser par = new JSONParser();
        JSONObject result = null;
        // An empty description gives a blank form; otherwise it is parsed once and read section by
        // section below.
        if (!xmldata.isEmpty())
            result = (JSONObject) par.parse(xmldata);
        List<ColumnDef> fldlist =this.getFieldList(db, cu, coresql);
        int m = fldlist.size();
        String ref = "";

        for (int i = 0; i < m; i++) {
            // Option value is the field index and dt carries the type code that the client-side
            // checkdatatype function reads.
            ref += "<option value=\"" + i + "\" dt=\"" + (fldlist.get(i).type) + "\">" + (fldlist.get(i).label) + "</option>";

        }

        // The leading "Select" option has an empty value; every other option is a field index.
        String opts = "<option value=\"\">" + this.translateLabel(cu, "Select") + "</option>" + ref;

        // The hidden qid0 and scriptname inputs carry the stored row id and this id prefix back to
        // runAction on submit.
        this.appendString(sb, "          <div class=\"box box-widget searchdivs hideonprint\" id=\""+modulecode+"searchid\" >"
                + "<div class=\"box-header with-border\">"
                + "<h3 class=\"box-title\"> </h3>"
                + "<div class=\"box-tools pull-right\">"
                + "<button data-widget=\"collapse\" class=\"btn btn-box-tool searchcolapser\" type=\"button\">"
                + this.translateLabel(cu, "SHOW/HIDE  QUERY BUILDER") + "<i class=\"fa fa-minus\"></i>"
                + "</button>"
                + "</div>"
                + "</div>"
                + "<div class=\"box-body\" >"
                + "<form     method=\"post\" class=\"left datasearchform\"  action=\"" + this.getFileName(this.getFullRequestUri(request)) + "\" "
                + "target=\"#" + modulecode + "queryresultcontents\" rpMode=\"4\"  id=\"" + modulecode + "regeditform\"  >"
                + "<input type=\"hidden\" name=\"qid0\" id=\"" + modulecode + "qid0\" value=\"" + qid + "\" />"
                + "<input type=\"hidden\" name=\"scriptname\"  value=\"" + modulecode + "\" />"
                + "<p>" + this.translateLabel(cu, "Report Type") + ": <select name=\"Type\">"
                + "<option value=\"0\" " + (type == 0 ? "selected" : "") + ">" + this.translateLabel(cu, "General View") + "</option>"
                + "<option value=\"1\" " + (type == 1 ? "selected" : "") + ">" + this.translateLabel(cu, "Dash Board Gadget") + "</option>"
               
                + "</select></p>"
                + "<p>" + this.translateLabel(cu, "Report Description") + ": <input name=\"Description\" "
                + "class=\"valid\" errmsg=\"Enter a Description for this Query\" size=\"40\" maxlength=\"100\" value=\"" + descripton + "\"/></p>"
                + "<h5 class=\"name underline\">Fields To Display: (check the fields you want)</h5>"
                + "<table id=\"" + modulecode + "fieldtable\" class=\"table table-condensed table-striped\">"
                + "<thead><tr>"
                + "<th></th>"
                + "<th>" + this.translateLabel(cu, "Field Name") + "</th>"
                + "<th>" + this.translateLabel(cu, "Optional Function") + "</th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>");
        
        int i, j;
        JSONArray node0 = null;
        if (result != null) node0 = (JSONArray) result.get("f");

        // One row per base field: the row is checked when the saved "f" section names its index,
        // and j takes that entry's function code for the FF[] select.
        for (i = 0; i < m; i++) {
            String checkedAttr = "";
            String selectedAttr = "";
            j = 0;
            if (node0 != null) {
                 Iterator it = node0.iterator();
                // take each value from the json array separately
                while (it.hasNext()) {
                    JSONObject ar = (JSONObject) it.next();
                    // "n" is compared with the index written as a string, which matches the string
                    // values that buildFormJson stores.
                    if (ar.get("n").equals(i + "")) {
                        checkedAttr = "checked";
                        selectedAttr = "selected";
                        if (ar.containsKey("f"))
                            j = this.parseIntSafe(ar.get("f").toString());
                    }
                }
            }
            // The checkbox copies its value into the hidden F[] select, or clears it, so unchecked
            // rows post an empty F[] entry and F[] stays row-aligned with FF[]. Row class p plus
            // the index lets moveColumn find this row later.
            this.appendString(sb, "<tr class=\"p" + i + "\">"
                    + "<td><input onchange=\"if(this.checked) $(this).next().val(this.value); else $(this).next().val(''); \" cbig=\"1\" type=\"checkbox\"  "
                    + "value=\"" + i + "\" " + checkedAttr + "/>"
                    + "<select name=\"F[]\" style=\"display:none;\"><option value=\"\">" + this.translateLabel(cu, "NO") + "</option>"
                    + "<option  value=\"" + i + "\" " + selectedAttr + ">" + this.translateLabel(cu, "YES") + "</option></td>"
                    + "<td title1=\"Drag me UP or DOWN to change my position\" >" + fldlist.get(i).label + "</td>"
                    + "<td>" + functionOptions(j, cu) + "</td>"
                    + "</tr>");
        }      
        this.appendString(sb, "</tbody></table>"
                + "<h5 class=\"name underline\">" + this.translateLabel(cu, "Custom Fields") + ": "
                + "<a onclick=\"" + modulecode + "addcustomfield(); return false;\" class=\"noaclickevent\"> + Add Custom Field</a></h5>"
                + "<table class=\"table table-condensed table-striped\">"
                + "<thead>"
                + "<tr>"
                + "<th>" + this.translateLabel(cu, "Field Name") + "</th>"
                + "<th>" + this.translateLabel(cu, "Source Field 1") + "</th>"
                + "<th>" + this.translateLabel(cu, "Operator") + "</th>"
                + "<th>" + this.translateLabel(cu, "Source Field 2") + "</th>"
                + "<th>" + this.translateLabel(cu, "Operator") + "</th>"
                + "<th>" + this.translateLabel(cu, "Source Field 3") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody id=\"" + modulecode + "customfielddiv\">"
                + "</tbody>"
                + "</table>"
                + "<h5 class=\"name underline\">" + this.translateLabel(cu, "Data Retrieval Conditions") + ": "
                + "<a onclick=\"" + modulecode + "addcondition(); return false;\" class=\"noaclickevent\"> + Add Condition</a></h5>"
                + "<table class=\"table table-condensed table-striped\">"
                + "<thead>"
                + "<tr>"
                + "<th>" + this.translateLabel(cu, "Logic") + "</th>"
                + "<th>" + this.translateLabel(cu, "Field") + "</th>"
                + "<th>" + this.translateLabel(cu, "Operator") + "</th>"
                + "<th>" + this.translateLabel(cu, "Value") + "</th>"
                + "<th>" + this.translateLabel(cu, "Value-Field") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody id=\"" + modulecode + "conditiondiv\">"
                + "</tbody>"
                + "</table>"
                + "<h5 class=\"name underline\">" + this.translateLabel(cu, "Fields To Group By") + ": "
                + "<a onclick=\"" + modulecode + "addgroupby(); return false;\" class=\"noaclickevent\" > + Add Field</a></h5>"
                + "<div id=\"" + modulecode + "groupbydiv\">"
                + "</div>"
                + "<h5 class=\"name underline\">" + this.translateLabel(cu, "Fields To Sort By") + ": "
                + "<a onclick=\"" + modulecode + "addsortby(); return false;\" class=\"noaclickevent\" > + Add Field</a></h5>"
                + "<div id=\"" + modulecode + "sortbydiv\">"
                + "</div>");

        // Row template for a computed field; attributes use double quotes only, because the
        // template is later placed inside a single-quoted string in the script.
        String field = "<tr><td><input name=\"FCN[]\" type=\"text\"  style=\"width:100px;margin:0;padding:0;\"/></td> "
                + "<td><select name=\"FCF1[]\" style=\"width:100px;margin:0;padding:0;border:0;\" >" + opts + "</select></td>"
                + "<td><select name=\"FCO1[]\"  style=\"width:50px;margin:0;padding:0;border:0;\" >"
                + "<option value=\"\"></option>"
                + "<option value=\"0\">+</option>"
                + "<option value=\"1\">-</option>"
                + "<option value=\"2\">*</option>"
                + "<option value=\"3\">/</option>"
                + "<option value=\"4\">" + this.translateLabel(cu, "Join") + "</option>"
                + "<option value=\"5\">" + this.translateLabel(cu, "Join With Space") + "</option>"
                + "</select> </td>"
                + "<td><select name=\"FCF2[]\" style=\"width:100px;margin:0;padding:0;border:0;\" >" + opts + "</select></td>"
                + "<td><select name=\"FCO2[]\"  style=\"width:50px;margin:0;padding:0;border:0;\" >"
                + "<option value=\"\"></option>"
                + "<option value=\"0\">+</option>"
                + "<option value=\"1\">-</option>"
                + "<option value=\"2\">*</option>"
                + "<option value=\"3\">/</option>"
                + "<option value=\"4\">" + this.translateLabel(cu, "Join") + "</option>"
                + "<option value=\"5\">" + this.translateLabel(cu, "Join With Space") + "</option>"
                + "</select></td> "
                + "<td><select name=\"FCF3[]\" style=\"width:100px;margin:0;padding:0;border:0;\" >" + opts + "</select></td>"
                + "<td><a onclick=\"$(this).parent().parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></td>"
                + "</tr>";

        // Both value variants are named CV[], so swapping one for the other keeps CV[] aligned
        // with the other condition arrays.
        String valfld = "<input name=\"CV[]\" style=\"width:80px;margin:0;padding:0;\" onchange=\"" + modulecode + "cvchange(this)\" />";
        String boolField = "<select name=\"CV[]\" style=\"width:50px;margin:0;padding:0;border:0;\" onchange=\"" + modulecode + "cvchange(this)\" >"
                + "<option value=\"\"></option>"
                + "<option value=\"1\">" + this.translateLabel(cu, "YES/ENABLED") + "</option>"
                + "<option value=\"0\">" + this.translateLabel(cu, "NO/DISABLED") + "</option>"
                + "</select>";
        // Row template for a condition: CO[] values match the ops table in buildSelectSql, the
        // hidden CVF[] select holds the date codes, and CFV[] lists the fields for comparing one
        // column with another.
        String condition = "<tr><td><select name=\"CL[]\" style=\"width:50px;margin:0;padding:0;border:0;\">"
                + "<option value=\"1\">" + this.translateLabel(cu, "AND") + "</option>"
                + "<option value=\"2\">" + this.translateLabel(cu, "OR") + "</option>"
                + "</select></td> "
                + "<td><select name=\"CF[]\" style=\"width:100px;margin:0;padding:0;border:0;\" onchange=\"" + modulecode + "checkdatatype(this)\">"
                + "" + opts + "</select></td>"
                + "<td><select  style=\"width:50px;margin:0;padding:0;border:0;\" name=\"CO[]\">"
                + "<option value=\"1\">" + this.translateLabel(cu, "Equal to") + "</option>"
                + "<option value=\"2\">" + this.translateLabel(cu, "Not Equal to") + "</option>"
                + "<option value=\"3\">" + this.translateLabel(cu, "Greater Than") + "</option>"
                + "<option value=\"4\">" + this.translateLabel(cu, "Greater Than or Equal to") + "</option>"
                + "<option value=\"5\">" + this.translateLabel(cu, "Less Than") + "</option>"
                + "<option value=\"6\">" + this.translateLabel(cu, "Less Than or Equal to") + "</option>"
                + "<option value=\"7\">" + this.translateLabel(cu, "Contains") + "</option>"
                + "<option value=\"8\">" + this.translateLabel(cu, "Does Not Contain") + "</option>"+
                  "<option value=\"9\">" + this.translateLabel(cu, "Starts With") + "</option>"
                + "<option value=\"10\">" + this.translateLabel(cu, "Does Not Start With") + "</option>"+
          "<option value=\"11\">" + this.translateLabel(cu, "Ends With") + "</option>"
                + "<option value=\"12\">" + this.translateLabel(cu, "Does Not End With") + "</option>"+
                  "<option value=\"13\">" + this.translateLabel(cu, "Length Equals To") + "</option>"
                + "<option value=\"14\">" + this.translateLabel(cu, "Among") + "</option>"
                + "<option value=\"15\">" + this.translateLabel(cu, "Not Among") + "</option>"
                
                + "<option value=\"16\">" + this.translateLabel(cu, "Between") + "</option>"
                + "<option value=\"17\">" + this.translateLabel(cu, "Not Between") + "</option>"
                
                
                
                
                + "</select> </td>"
                + "<td>" + valfld + ""
                + "<select name=\"CVF[]\" style=\"width:100px;margin:0;padding:0;border:0;display:none;\">"
                + "<option value=\"0\"></option>"
                + "<option value=\"1\">" + this.translateLabel(cu, "TODAY") + "</option>"
                + "<option value=\"2\">" + this.translateLabel(cu, "THIS WEEK") + "</option>"
                + "<option value=\"3\">" + this.translateLabel(cu, "THIS MONTH") + "</option>"
                + "<option value=\"4\">" + this.translateLabel(cu, "THIS QUARTER") + "</option>"
                + "<option value=\"5\">" + this.translateLabel(cu, "THIS YEAR") + "</option>"
                + "<option value=\"14\">" + this.translateLabel(cu, "LAST WEEK") + "</option>"
                + "<option value=\"15\">" + this.translateLabel(cu, "LAST MONTH") + "</option>"
                + "<option value=\"16\">" + this.translateLabel(cu, "LAST QUARTER") + "</option>"
                + "<option value=\"17\">" + this.translateLabel(cu, "LAST YEAR") + "</option>"
                + "<option value=\"6\">" + this.translateLabel(cu, "HOUR(S) AGO") + "</option>"
                + "<option value=\"7\">" + this.translateLabel(cu, "DAY(S) AGO") + "</option>"
                + "<option value=\"8\">" + this.translateLabel(cu, "MONTH(S) AGO") + "</option>"
                + "<option value=\"9\">" + this.translateLabel(cu, "YEAR(S) AGO") + "</option>"
                + "<option value=\"10\">" + this.translateLabel(cu, "HOUR(S) AHEAD") + "</option>"
                + "<option value=\"11\">" + this.translateLabel(cu, "DAY(S) AHEAD") + "</option>"
                + "<option value=\"12\">" + this.translateLabel(cu, "MONTH(S) AHEAD") + "</option>"
                + "<option value=\"13\">" + this.translateLabel(cu, "YEAR(S) AHEAD") + "</option>"
                
                + "</select></td> "
                + "<td><select name=\"CFV[]\" style=\"width:100px;margin:0;padding:0;border:0;\" onchange=\"" + modulecode + "cfvchange(this)\"><option value=\"\"></option>"
                + ref + "</select></td>"
                + "<td><a onclick=\"$(this).parent().parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></td>"
                + "</tr>";
        // Sort row template; SF[] uses field indexes and SM[] the direction codes.
        String sortby = "<p><select name=\"SF[]\">" + opts + "</select> "
                + "<select name=\"SM[]\">"
                + "<option value=\"1\">" + this.translateLabel(cu, "Ascending Order") + "</option>"
                + "<option value=\"2\">" + this.translateLabel(cu, "Descending Order") + "</option>"
                + "</select> "
                + "<a onclick=\"$(this).parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></p>";
        // Group-by row template, a single field select.
        String groupby = "<p><select name=\"GF[]\">" + opts + "</select>  "
                + "<a onclick=\"$(this).parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></p>";
       
        
        // The generated functions keep each condition to one value source: choosing a Value-Field
        // clears the typed value and resets the date code to 0, and typing a value clears the
        // Value-Field. checkdatatype swaps in a yes/no select for B fields and shows the date
        // select for D and DT fields. The functions ending in 2 add a row and set its values, and
        // moveColumn moves a field row to a given position.
        this.appendString(sb, "<script> "
                + "function " + modulecode + "cfvchange(caller){$(caller).parent().prev().children().eq(0).val('');$(caller).parent().prev().children().eq(1).val('0');}\n"
                + "function " + modulecode + "cvchange(caller){$(caller).parent().next().children().val('')}\n"
                + "function " + modulecode + "addcustomfield(){ var ret=$('" + field + "');$('#" + modulecode + "customfielddiv').append(ret);  return ret;  }\n"
                + "function " + modulecode + "addcondition(){ var ret=$('" + condition + "');$('#" + modulecode + "conditiondiv').append(ret);  return ret;  }\n"
                + "function " + modulecode + "addsortby(){var ret=$('" + sortby + "'); $('#" + modulecode + "sortbydiv').append(ret);  return ret;   }\n"
                + "function " + modulecode + "addgroupby(){var ret=$('" + groupby + "'); $('#" + modulecode + "groupbydiv').append(ret);  return ret;   }\n"
                + "function " + modulecode + "checkdatatype(caller) {"
                + " var dt=getcomboattr(caller,'dt'); "
                + "var comb=$(caller);"
                + "var valuin=comb.parent().next().next().children().eq(0);"
                + "var dval=valuin.val();"
                + "if (dt=='B') valuin.replaceWith('" + boolField + "');"
                + "else valuin.replaceWith('" + valfld + "'); "
                + "valuin=comb.parent().next().next().children().eq(0);"
                + "valuin.val(dval);"
                + "if(dt=='D'|| dt=='DT') comb.parent().next().next().children().eq(1).show(); "
                + "else comb.parent().next().next().children().eq(1).hide();"
                + "}\n"
                
                + "function " + modulecode + "addsortby2(sf,sm){"
                + "var ret=" + modulecode + "addsortby(); "
                + "ret.children().eq(0).val(sf);"
                + "ret.children().eq(1).val(sm);"
                + "}\n"
                + "function " + modulecode + "addgroupby2(gf){"
                + "var ret=" + modulecode + "addgroupby(); "
                + "ret.children().eq(0).val(gf);"
                + "}\n"
                + "function " + modulecode + "addcondition2(j,f,o,v,vf,fv){"
                + "var ret=" + modulecode + "addcondition(); "
                + "ret.children().eq(0).children().eq(0).val(j);"
                + "ret.children().eq(1).children().eq(0).val(f);"
                + "ret.children().eq(2).children().eq(0).val(o);"
                + "ret.children().eq(3).children().eq(0).val(v);"
                + "if(vf>0) ret.children().eq(3).children().eq(1).show().val(vf);"
                + "ret.children().eq(4).children().eq(0).val(fv);"
                + "}\n"
                + "function " + modulecode + "addcustomfield2(n,f1,o1,f2,o2,f3){"
                + "var ret=" + modulecode + "addcustomfield(); "
                + "ret.children().eq(0).children().eq(0).val(n);"
                + "ret.children().eq(1).children().eq(0).val(f1);"
                + "ret.children().eq(2).children().eq(0).val(o1);"
                + "ret.children().eq(3).children().eq(0).val(f2);"
                + "ret.children().eq(4).children().eq(0).val(o2);"
                + "ret.children().eq(5).children().eq(0).val(f3);"
                + "}\n"
                + "function " + modulecode + "moveColumn (rown, to) {"
                + "var row = $( '#" + modulecode + "fieldtable tbody tr.p'+rown).eq(0);"
                + "var rowIndex = row.index();"
                + "if(rowIndex==to) return;"
                + "var row2 = $( '#" + modulecode + "fieldtable tbody tr').eq(to);"
                + "if(row==row2) return;"
                + "if(to>rowIndex) row2.after(row);"
                + "else row2.before(row);"
                + "}        "
                + "$(document).ready(function(){ ");
      
        // Recreates each saved computed field through addcustomfield2, with its values
        // quote-escaped for the single-quoted script arguments.
        node0=null;
         if (result != null)  node0 = (JSONArray) result.get("fc");
        //generate template custom fields
        if (node0 != null) {
           
            Iterator it = node0.iterator();
            // take each value from the json array separately
            while (it.hasNext()) {
                 JSONObject ar = (JSONObject) it.next();
                this.appendString(sb, "" + modulecode + "addcustomfield2('" + cu.escapeQuotes(ar.get("n") + "") + "','" + cu.escapeQuotes(ar.get("f1") + "") + "','" + cu.escapeQuotes(ar.get("o1") + "") + "',"
                        + "'" + cu.escapeQuotes(ar.get("f2") + "") + "','" + cu.escapeQuotes(ar.get("o2") + "") + "','" + cu.escapeQuotes(ar.get("f3") + "") + "')\n");
            }
        }
        node0=null;
        if (result != null) node0 = (JSONArray) result.get("c");
        //generate template conditions
        if (node0 != null) {
            Iterator it = node0.iterator();
            // take each value from the json array separately
            while (it.hasNext()) {
                JSONObject ar = (JSONObject) it.next();

               // j, f, o and vf are written as bare script arguments, while v and fv are quoted
               // and escaped; addcondition2 shows the date select only when vf is above 0.
               this.appendString(sb, "" + modulecode + "addcondition2(" + ar.get("j") + "," + ar.get("f") + "," + ar.get("o") + ",'" + cu.escapeQuotes(ar.get("v") + "") + "',"
                        + ar.get("vf") + ",'" + cu.escapeQuotes(ar.get("fv") + "") + "')\n");
            }
        }
         node0=null;
        if (result != null) node0 = (JSONArray) result.get("g");
        //generate template group by
        if (node0 != null) {
            Iterator it = node0.iterator();
            // take each value from the json array separately
            while (it.hasNext()) {
                JSONObject ar = (JSONObject) it.next();
                // Each saved group-by index becomes one addgroupby2 call, which selects that
                // option in a new row.
                this.appendString(sb, "" + modulecode + "addgroupby2(" + ar.get("f") + ")\n");
            }
        }
        node0=null;
         if (result != null)  node0 = (JSONArray) result.get("o");
        //generate template order by
        if (node0 != null) {
           
            Iterator it = node0.iterator();
            // take each value from the json array separately
            while (it.hasNext()) {
               JSONObject ar = (JSONObject) it.next();

               // Each saved sort entry becomes an addsortby2 call with its field index and
               // direction.
               this.appendString(sb, "" + modulecode + "addsortby2(" + ar.get("f") + "," + ar.get("s") + ")\n");
            }
        }

        // Moving field n to position count puts checked rows first, in saved order; since F[]
        // posts in row order, a later Run or Save keeps that column order in the SELECT.
        node0=null;
         if (result != null)   node0 = (JSONArray) result.get("f");
        //move the selected fields into their saved order
        if (node0 != null) {
            
            Iterator it = node0.iterator();
            int count=-1;
            // take each value from the json array separately
            while (it.hasNext()) {
                 JSONObject ar = (JSONObject) it.next();
                count++;

               this.appendString(sb, "" + modulecode + "moveColumn(" + ar.get("n") + ", " + count + ");\n");

            }
        }
        // With a "runnow" parameter the page clicks Run 1500 ms after load and scrolls to the
        // results area. The hidden action field starts at 0, and each submit button writes 1, 2 or
        // 3 into it before posting.
        this.appendString(sb, ""
                + (this.isNotNullString(this.getParamString(request, "runnow"))
                ? "setTimeout(function(){$('#" + modulecode + "runbutton').click();}, 1500 );"
                + "$$('" + modulecode + "queryresultcontents').scrollIntoView(false);"
                : "")
                + "});"
                + "</script>"
                + "<div class=\"box-footer pull-right\"> \n"
                + "<input type=\"hidden\" name=\"action\" id=\"" + modulecode + "action\" value=\"0\" />"
                + "<input type=\"submit\" name=\"action2\" onclick=\"$('#" + modulecode + "action').val('1')\" "
                + " class=\"btn btn-primary\" value=\"Run\" id=\"" + modulecode + "runbutton\" />"
                + "<input type=\"submit\" name=\"action2\"  onclick=\"$('#" + modulecode + "action').val('2')\" "
                + "class=\"btn btn-primary\" value=\"Save\" />"
                + "<input type=\"submit\" name=\"action2\"  onclick=\"$('#" + modulecode + "action').val('3')\" "
                + "class=\"btn btn-primary\" value=\"Show Query Code\" />"
                + "</div>"
                + "</form>"
                + "</div>"
                + "</div>"
                + "<hr/>"
                + "     <div id=\"" + modulecode + "queryresultcontents\" class=\"datatarget\" ></div>");
    }

    
     /**
      * Returns an empty string in this class; buildSelectSql wraps its result as the derived table
      * CORESQL, and action 5 publishes it as "CoreSQL".
      */
     public  String getExtraSql(HttpServletRequest request, StringBuilder sb, MySqlDatabase db, UserContext cu, String coresql) {
       return "";
    }
    
    /**
     * Fixed list of two entries, Title with type code T and Sex with type code C; a field's
     * position here is the number stored in saved queries, so inserting or reordering entries
     * changes what stored queries select.
     */
    public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext cu, String coresql) {
        List<ColumnDef> ret = new ArrayList<ColumnDef>();
        ret.add(new ColumnDef("Title", "Title", "T"));
        ret.add(new ColumnDef("Sex", "Sex/Gender", "C"));

        return ret;
    }
    /**
     * Splits on commas, trims and escapes each item and quotes it; for example "x, y ,z" gives
     * 'x','y','z'. An empty input gives one empty quoted item.
     */
    private String quoteValueList(String values) {
        StringBuilder out = new StringBuilder();
        for (String item : values.split(",")) {
            if (out.length() > 0) out.append(",");
            out.append("'").append(escapeSql(item.trim())).append("'");
        }
        return out.toString();
    }
    /**
     * Returns the position of the first entry whose name matches ignoring case, or -1 when none
     * matches.
     */
    public int indexOfField( String  name     ,List<ColumnDef> list ){
        ColumnDef f;int l=list.size();
        for(int i=0;i<l;i++){
            f=list.get(i);
            if (f.name.equalsIgnoreCase(name)) return i;
        }

        return -1;
    }
     @Override
    public String getServletInfo() {
        return "Servlet/Page DataQueryBase";
    }

}
