/*
 * Lets a user build, run, save and show a query that joins several datasources. runAction takes
 * the datasource id list from a saved query row or from the request and keeps only the datasources
 * this user may use. It then includes each datasource's page with action=5 to collect that
 * datasource's core SQL and field list, and branches on the action parameter. buildFormJson packs
 * the posted form arrays into a JSON document with the keys f, fc, j, c, o and g. buildSelectSql
 * turns that JSON into one SELECT over the datasource subqueries, which are aliased datasource1,
 * datasource2 and so on. Every field reference is an index into the combined field list, so the
 * order in which datasources and their fields are gathered must not change between drawing the
 * form and building the SQL.
 */
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Both the plain path and the .jsp-suffixed path map to this one servlet.
 */
@WebServlet(name="DataQueryBaseM",urlPatterns={"/DataQueryBaseM","/DataQueryBaseM.jsp"})  
public class DataQueryBase extends DataQueryPage { 
	
@Override
public String getServletInfo() { 
	return "Servlet/Page DataQueryBase";}// end getServletInfo()
	
	
	// Runs once per request and returns the description text dhtml. @SneakyThrows lets checked
	// exceptions such as SQLException leave the method without being declared.
	@Override
	@SneakyThrows
	public String runAction(HttpServletRequest request,HttpServletResponse response,StringBuilder out,MySqlDatabase dbc,UserContext uc,int  action, String orderby,String ordertype,String scriptname,String crpath){
	
		// scriptname prefixes every element id and every client function name that
		// renderQueryBuilder writes, so a posted value replaces the one passed in.
		if (isNotBlank(getHtmlEscapedParam(request,"scriptname"))) scriptname=getHtmlEscapedParam(request,"scriptname");
    
		QueryResult rs;
		// ttype is the report type (0 general view, 1 dashboard gadget, as offered in the form).
		// funcid is the saved query id, actionid picks the branch below, dhtml is the description,
		// query is the JSON text and dids is the comma list of datasource ids.
		int ttype=0, funcid=0, actionid=0; String dhtml="",query="",sqldata="",dids="";
	  	
	  	// With no action parameter actionid stays 0, and the switch falls to the default branch,
	  	// which draws the builder.
	  	if (isNotNullString(getParamString(request,"action"))) actionid=getAbsIntValue(request,"action");
    // Read before the saved row is loaded, so a saved query's own DSIDS replaces it when qid1 is
    // given.
    if (isNotNullString(getParamString(request,"DSIDS"))) dids=getSanitizedParam(request,"DSIDS");
    if (isNotNullString(getParamString(request,"qid1"))) funcid=getAbsIntParam(request,"qid1");
    	// The saved row is looked up by both the current user's id and the query id, so another
    	// user's query is not matched.
    	if (funcid>0){
    		 rs= dbc.executeQuery("select * from `customquery_m` where `UID`="+uc.getUserId()+" and `ID`="+funcid);
    		 rs.next();dids=rs.getString("DSIDS");query=rs.getString("Query");
    		 ttype=rs.getInt("Type");
    		 dhtml=rs.getString("Description");rs.close();rs=null;}
      
      
      // These request values are read after the saved row on purpose, so a posted form overrides
      // what was stored; xmldata carries the JSON query text.
      if (isNotNullString(getParamString(request,"xmldata"))) query=getParamString(request,"xmldata");
      if (isNotNullString(getParamString(request,"Type"))) ttype=getAbsIntParam(request,"Type");
      if (isNotNullString(getParamString(request,"Description"))) dhtml=getSanitizedParam(request,"Description");
      // Without datasource ids there is nothing to build, so only the description is returned.
      if (dids.isEmpty()) return dhtml;
      
      
      
      //ids starting with 0 are shared databases, the rest are custom query datasources
      String[] sds1= dids.split(",");String sharedDbIds="";String dataSourceIds="";
      // Ids beginning with "0" go to the shared list and all others to the custom list. For
      // example "03,7,012" gives sharedDbIds "03,012" and dataSourceIds "7".
      for(int i=0;i<sds1.length;i++){  if (sds1[i].startsWith("0")) sharedDbIds+=sds1[i]+","; else dataSourceIds+=sds1[i]+",";}
      sharedDbIds=removeTrailingChar(sharedDbIds,',');
      dataSourceIds=removeTrailingChar(dataSourceIds,',');
      
      // dtcounter numbers the datasources in the order they are accepted. ddids, dpath and dshtml
      // grow together, so entry i of each describes the same datasource.
      int dtcounter=0;String dpath="";String ddids="";String dshtml="";//the allowed datasource ids, page paths and titles
	  	// Shared databases are used only with access id 44. They must match the user's location or
	  	// location 0, and either have no user list or list this user.
	  	if (!sharedDbIds.isEmpty() && uc.hasAccessId(44)){//Shareddatabase
    	sqldata="SELECT * FROM `shareddatabase` where ";
	  	sqldata+=" `ID` in ("+sharedDbIds+") ";
	  	sqldata+=" and (`LocationID`="+uc.getLocationId()+" OR `LocationID`=0)";
	  	// Commas are wrapped around the stored list so that only whole ids match. With UserIDS
	  	// "3,15", ",3,15," matches ",15," but not ",5,".
	  	sqldata+=" and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%,"+uc.getUserId()+",%' )";
      rs= dbc.executeQuery(sqldata);while(rs.next()){
    	dtcounter++;
    	
    	// The "0" prefix is added back so this id is still recognised as shared when the page
    	// paths are built below.
    	ddids+="0"+rs.getString("ID")+",";
    	// The shared path already carries a query string (?SDID=), which is why the include below
    	// joins action=5 with "&".
    	dpath+="CustomModule_Records_Query?SDID="+rs.getString("ID")+",";
    	dshtml+="<h3 class='name'>datasource"+dtcounter+": "+rs.getString("Description")+"</h3>";
    	
	 }
   }//end if has access id
    
    if (!dataSourceIds.isEmpty()){//Cdatasource
    	// The user's access string goes through replaceIn with ':' and ',' before it is compared
    	// with each row's MID list.
    	String ac=replaceIn(":",",",uc.getAccess());
    	// Custom datasources are read from the admin database named on the user context and come
    	// back in ascending ID order, not in the order they were requested.
    	sqldata="SELECT * FROM `"+uc.adminDbName+"`.`cquery_datasource` where `ID` in ("+dataSourceIds+")";
    	sqldata+="   order by `ID` ASC  ";
    	rs= dbc.executeQuery(sqldata);while(rs.next()){
    		  // A row whose MID list shares no entry with the user's access is skipped and does
    		  // not advance dtcounter.
    		  if ( !anyInCommaList(rs.getString("MID"),ac)) continue;//user is not allowed to use this
    		dtcounter++;ddids+=rs.getString("ID")+",";
    		dpath+=rs.getString("ModulePath")+",";
    		String dpath2=uc.replaceSpanElements(rs.getString("Description"));
    		dshtml+="<h3 class='name'>datasource"+dtcounter+": "+dpath2+"</h3>";
    	}rs.close();rs=null;
    	// The regex matches a backslash followed by a quote and replaces the pair with a bare
    	// quote, in the headings of both kinds of datasource.
    	dshtml=dshtml.replaceAll("\\\\'","'");
    	
    }//Cdatasource
  	
    //prepare the datasource identifiers,paths and html for rendering
    ddids=removeTrailingChar(ddids,',');
    // Splitting an empty string would give one empty element and trigger an include of "/", so
    // empty lists become zero-length arrays.
    dpath=removeTrailingChar(dpath,',');
    String[] ddidss=ddids.isEmpty()?new String[0]:ddids.split(",");String[] dpaths=dpath.isEmpty()?new String[0]:dpath.split(",");
    
    //include each datasource page with action=5 to get its core sql and fields
    String cons[]=new String[dpaths.length];
    // datas is the concatenation of every datasource's fields; a field's position in this list is
    // the number used in the JSON and in the form options.
    List<ColumnDef> datas=new ArrayList<ColumnDef>();
		 for(int i=0;i<dpaths.length;i++){
		  	CapturingResponse wrapper=new CapturingResponse(response);
		  	// The datasource page is included with action=5 through a CapturingResponse wrapped
		  	// around the real response. For shared id 03 the target is
		  	// "/CustomModule_Records_Query?SDID=3&action=5"; custom paths get "?action=5".
		  	includePage(request,wrapper,dbc,"/"+dpaths[i]+(ddidss[i].startsWith("0")?"&":"?")+"action=5");//to get core sql
		  	//get the core sql for each table;
		  	cons[i]=(String)request.getAttribute("CoreSQL");
		 	List<ColumnDef> datas2=(List<ColumnDef>) request.getAttribute("Fields");
		 	int cnt=datas2.size();
		 	// Each column is tagged "datasource"+(i+1), the same alias buildSelectSql gives the
		 	// matching subquery in the FROM clause. The ColumnDef objects taken from the attribute
		 	// are changed in place.
		 	for(int k=0;k<cnt;k++){ColumnDef  col= datas2.get(k);col.source="datasource"+(i+1); datas.add(col); }
		}//end for each datatables in the report

		// fields receives the selected source fields and fcvalue the calculated fields;
		// buildSelectSql fills both.
		List<ColumnDef> fields=new ArrayList<ColumnDef>();
		ArrayList<ColumnDef> fcvalue=new ArrayList<ColumnDef>();
		String sql="";//sql is needed outside
			// Actions 5 and 6 publish CoreSQL and Fields as request attributes instead of writing
			// output, the same contract this method reads from each datasource.
			switch (actionid){
  	
		// Fields becomes the selected source fields followed by the calculated ones, in SELECT
		// order.
		case 6://build the query and return it with all fields, custom fields included
			sql=buildSelectSql( request,out, dbc,uc,query,datas,fcvalue,fields,cons);
			fields.addAll(fcvalue);
			request.setAttribute("Fields",fields);
			request.setAttribute("CoreSQL",sql);
			break;
  		
  		// Fields here is the full list of source fields, not the selection.
  		case 5://build the query and return it with the source fields
  			sql=buildSelectSql( request,out, dbc,uc,query,datas,fcvalue,fields,cons);
			request.setAttribute("CoreSQL",sql);
			request.setAttribute("Fields",datas);
  			break;
  	// Runs the query taken from the saved row or from xmldata and shows its rows. SQL errors are
  	// not caught in this branch.
  	case 4://build the query and show its result
		sql=buildSelectSql( request,out, dbc,uc,query,datas,fcvalue,fields,cons);
		if (!sql.isEmpty()) renderResultTable(request,out, dbc,uc, scriptname, sql,datas,fcvalue);
		
			break;
		// Hands the JSON built from the posted form to renderQueryCode.
		case 3:
			sql=buildFormJson(request,out, dbc,uc, scriptname);
					renderQueryCode( request,out, dbc,uc, scriptname, sql);
					break;
			
			case 2:
				// Saves the posted form as JSON. ddids holds only the datasources the user was
				// allowed, not the raw DSIDS value.
				query=buildFormJson(request,out, dbc, uc, scriptname);
				
				saveQuery( request,out, dbc, uc, scriptname,  ddids, funcid,ttype, dhtml,  query);
				break;
  		case 1:
	  // The Run button: the form is turned into JSON, then into SQL, then executed, and SQL errors
	  // are reported through uc.setError.
	  sql=buildFormJson(request,out, dbc,uc, scriptname); 
			
	
	    		// buildFormJson always returns a JSON object text, which is never empty; the empty
	    		// check that matters comes after buildSelectSql, which returns "" when nothing was
	    		// selected.
	    		if (!sql.isEmpty()){
	    		 	sql=buildSelectSql( request,out, dbc,uc,sql,datas,fcvalue,fields,cons);
	    			
		}
	  try{if (!sql.isEmpty()) renderResultTable(request,out, dbc,uc, scriptname, sql,datas,fcvalue);
    }catch(  SQLException e){uc.setError("Query Exception:"+e.getMessage());appendMessages(out,uc);}
		break;
    default:
    // Action 0 or any unknown action draws the builder form.
    renderQueryBuilder(request,out, dbc,uc, scriptname, ddids,orderby,ordertype,  funcid,ttype,dhtml,query, datas,dshtml);
    break;
  	}//end switch

	return dhtml;
	
	
  }//end 
  
  //FUNC BUILDFORMJSON
  @Override
  public String buildFormJson(HttpServletRequest request,StringBuilder out,MySqlDatabase dbc,UserContext uc,String scriptname){
   // Each of these arrays holds one column of a repeated form row, and entries at the same index
   // belong to the same row.
   String[] F=null;String[] FF=null;String[] FCN=null;String[] FCF1=null;String[] FCF2=null;String[] FCF3=null;String[] FCO1=null;String[] FCO2=null;
   String[] JL=null;String[] JR=null;String[] CL=null;String[] CF=null;String[] CO=null;String[] CV=null;
   	String[] CVF=null;
	String[] CFV=null;
   	String[] SF=null;String[] SM=null;String[] GF=null;
   	//CONVERT TO JSON
   	if (isNotNull(getParamValues(request,"F[]"))) F=getParamValues(request,"F[]");
   	if (isNotNull(getParamValues(request,"FF[]"))) FF=getParamValues(request,"FF[]");
   	if (isNotNull(getParamValues(request,"FCN[]"))) FCN=getParamValues(request,"FCN[]");
   	if (isNotNull(getParamValues(request,"FCF1[]"))) FCF1=getParamValues(request,"FCF1[]");
   	if (isNotNull(getParamValues(request,"FCF2[]"))) FCF2=getParamValues(request,"FCF2[]");
   	if (isNotNull(getParamValues(request,"FCF3[]"))) FCF3=getParamValues(request,"FCF3[]");
   	if (isNotNull(getParamValues(request,"FCO1[]"))) FCO1=getParamValues(request,"FCO1[]");
   	if (isNotNull(getParamValues(request,"FCO2[]"))) FCO2=getParamValues(request,"FCO2[]");
   	if (isNotNull(getParamValues(request,"JL[]"))) JL=getParamValues(request,"JL[]");
   	if (isNotNull(getParamValues(request,"JR[]"))) JR=getParamValues(request,"JR[]");
   	if (isNotNull(getParamValues(request,"CL[]"))) CL=getParamValues(request,"CL[]");
   	if (isNotNull(getParamValues(request,"CF[]"))) CF=getParamValues(request,"CF[]");
   	if (isNotNull(getParamValues(request,"CO[]"))) CO=getParamValues(request,"CO[]");
   	if (isNotNull(getParamValues(request,"CV[]"))) CV=getParamValues(request,"CV[]");
   	if (isNotNull(getParamValues(request,"CVF[]"))) CVF=getParamValues(request,"CVF[]");
   	if (isNotNull(getParamValues(request,"CFV[]"))) CFV=getParamValues(request,"CFV[]");
   	if (isNotNull(getParamValues(request,"SF[]"))) SF=getParamValues(request,"SF[]");
   	if (isNotNull(getParamValues(request,"SM[]"))) SM=getParamValues(request,"SM[]");
   	if (isNotNull(getParamValues(request,"GF[]"))) GF=getParamValues(request,"GF[]");
   	
   	JSONObject jsonfull = new JSONObject();
   	//list of fields selected
   	JSONArray listf= new JSONArray();
   	
  	// An unchecked field row posts "" in F[], and such rows are skipped. FF is read at the same
  	// index, so both arrays need one entry per field row. For example F ["","3"] with FF ["0","9"]
  	// gives [{"n":"3","f":"9"}].
  	if (F!=null && F.length>0) for(int i=0,len=F.length;i<len;i++){if(F[i].isEmpty()) continue;
    JSONObject obj = new JSONObject(); 
    obj.put("n",F[i]);
    obj.put("f",FF[i]);
     listf.add(obj);
    	}
   	jsonfull.put("f",listf);//array list of fields
   	
   	//list of custom fields selected
   	JSONArray listfc= new JSONArray();//list of custom fields
    // Custom field rows are not filtered, and the five companion arrays are read at index i, so
    // each must be at least as long as FCN.
    if (FCN!=null && FCN.length>0) for(int i=0,len=FCN.length;i<len;i++){
    	JSONObject obj = new JSONObject();
    	obj.put("n",FCN[i]);
        obj.put("f1",FCF1[i]);
         obj.put("f2",FCF2[i]);
          obj.put("f3",FCF3[i]);
          obj.put("o1",FCO1[i]);
           obj.put("o2",FCO2[i]);
         listfc.add(obj);
    	}
    jsonfull.put("fc",listfc);
   	
   	//list of join conditions
   	JSONArray listj= new JSONArray();
    // A join row with no left field is left out.
    if (JL!=null && JL.length>0) for(int i=0,len=JL.length;i<len;i++){if(JL[i].isEmpty()) continue;
    	 JSONObject obj = new JSONObject();
    	 obj.put("l",JL[i]);
         obj.put("r",JR[i]);
         listj.add(obj);
        	}
    jsonfull.put("j",listj);
    
    
    //list of retrieval conditions
    JSONArray listc= new JSONArray();
    // The CF length drives the loop; CL, CO, CV, CVF and CFV are read at the same index. The value
    // input and the yes/no select are both named CV[], so they stay aligned.
    if (CF!=null && CF.length>0) for(int i=0,len=CF.length;i<len;i++){
    	JSONObject obj = new JSONObject();
    	obj.put("j",CL[i]);
        obj.put("f",CF[i]);
         obj.put("o",CO[i]);
          obj.put("v",CV[i]);
          obj.put("vf",CVF[i]);
           obj.put("fv",CFV[i]);
          listc.add(obj);
        	}
    jsonfull.put("c",listc);
    
    // SM[i] gives the direction for sort field SF[i].
    JSONArray listo= new JSONArray();//list of sort fields
    if (SF!=null && SF.length>0) for(int i=0,len=SF.length;i<len;i++){
    	JSONObject obj = new JSONObject();
    	obj.put("f",SF[i]);
        obj.put("s",SM[i]);
    listo.add(obj);
        	}
    jsonfull.put("o",listo);
    
    
    //group
    JSONArray listg= new JSONArray();//list of group fields
    if (GF!=null && GF.length>0) for(int i=0,len=GF.length;i<len;i++){
    	JSONObject obj = new JSONObject();
    	obj.put("f",GF[i]);
    listg.add(obj);
        	}
    jsonfull.put("g",listg);
    
    // The short keys are the ones buildSelectSql and renderQueryBuilder read back.
    return jsonfull.toJSONString();
  }//end function buildFormJson
  
  //FUNC BUILDSELECTSQL
  @SneakyThrows
  public String buildSelectSql(HttpServletRequest request,StringBuilder out,MySqlDatabase dbc,UserContext uc,String sqlData,List<ColumnDef> sdatas,List<ColumnDef> fcvalue,List<ColumnDef> fields,String sds[] ){
   // Builds the query in order: SELECT list, FROM over the core SQL subqueries, WHERE 1 plus joins
   // and conditions, GROUP BY, then ORDER BY. The fields and fcvalue lists are filled along the
   // way. dt is loaded at most once, and only when a condition uses a named period.
   DateRanges dt=null;String fval="";ColumnDef field;ColumnDef field2;
   String selectq="select ";//select var
   String fieldlist="";//selected fields and calculated fields
   String fieldq="";
   String constq="";
   JSONObject jsonObject=null;
   // Invalid JSON makes the parser throw, and @SneakyThrows passes that exception on unchecked.
   Object obj = (new JSONParser()).parse(sqlData);
   jsonObject = (JSONObject) obj;
	
   JSONArray arr = null; 
   String b="";
   
   if (jsonObject !=null)  arr=(JSONArray) jsonObject.get("f"); 

   if (arr!=null)  for(Iterator it = arr.iterator(); it.hasNext();){
       //fields
	   JSONObject v = (JSONObject)it.next();
	 
	   // n indexes sdatas, and selected fields are added to fields in JSON order, which is also
	   // the order of the SELECT columns.
	   field=sdatas.get(parseIntSafe(v.get("n")+""));fields.add(field);
	   // For source datasource2, name Price and f=9 the result is "SUM(`datasource2`.`Price`)  as
	   // `Price`".
	   b=("`"+field.source+"`.");fieldq=("`"+field.name+"`");
	   // A function code outside 0 to 14 leaves only the bare backquoted name, without the
	   // datasource prefix or an alias.
	   switch(parseIntSafe(v.get("f")+"")){
	   case 0:   fieldq=  b+fieldq+" as "+fieldq;break;
	   case 1:  fieldq= "LENGTH("+b+fieldq+")  as "+fieldq; break;
	   case 2:  fieldq= "LOWER("+b+fieldq+")  as "+fieldq; break;
 	   case 3:fieldq= "UPPER("+b+fieldq+")  as "+fieldq; break;
	   case 4:  fieldq= "ABS("+b+fieldq+")  as "+fieldq; break;
	   case 5:fieldq= "CEIL("+b+fieldq+")  as "+fieldq; break;
	   case 6:fieldq= "FLOOR("+b+fieldq+")  as "+fieldq; break;
	   case 7:fieldq= "ROUND("+b+fieldq+")  as "+fieldq; break;
	   
	    case 8:fieldq= "COUNT("+b+fieldq+")  as "+fieldq; break;
		case 9:fieldq= "SUM("+b+fieldq+")  as "+fieldq; break;
		case 10:fieldq= "AVG("+b+fieldq+")  as "+fieldq; break;
		case 11:fieldq= "MAX("+b+fieldq+")  as "+fieldq; break;
		case 12:fieldq= "MIN("+b+fieldq+")  as "+fieldq; break;
		
		case 13:fieldq= "STDDEV_POP("+b+fieldq+")  as "+fieldq; break;
		case 14:fieldq= "STDDEV_SAMP("+b+fieldq+")  as "+fieldq; break;
	   
	   }
	   
	   fieldlist+=fieldq+",";
	   
   }//end fields
   
   
   //iterate calculated fields FC
   JSONArray arr2 = null;
   if (jsonObject !=null)  arr2=(JSONArray) jsonObject.get("fc"); 

	
   // Each calculated field combines two required source fields and an optional third field, using
   // the operator codes from the custom field row.
   if (arr2!=null) {Iterator it2 = arr2.iterator(); while(it2.hasNext()){//calculated values
	   String b2="";fieldq="";//	Field 1	op    	Field 2	op	Field 3
	   JSONObject v2 = (JSONObject)it2.next();
       String n=v2.get("n").toString();
       field=sdatas.get(parseIntSafe(v2.get("f1")+""));b=("`"+field.source+"`.");b+=("`"+field.name+"`");
       field2=sdatas.get(parseIntSafe(v2.get("f2")+""));b2=("`"+field2.source+"`.");b2+=("`"+field2.name+"`");
       String b3="";
       // An empty f3 leaves b3 empty, and the second operator is then ignored.
       if (!v2.get("f3").toString().isEmpty()) {field=sdatas.get(parseIntSafe(v2.get("f3")+""));b3=("`"+field.source+"`.");b3+=("`"+field.name+"`");}
      
       
	   // Codes 0 to 3 give arithmetic and 4 gives concat; any other code gives concat with a
	   // space. With Qty, Price and o1=2 the result is "`datasource1`.`Qty`*
	   // `datasource1`.`Price`".
	   switch(parseIntSafe(v2.get("o1")+"")){//operation value
	   case 0: 	fieldq=b+"+ "+b2; break;
	   case 1:fieldq=b+"- "+b2;  break;
 	   case 2: fieldq=b+"* "+b2;  break;
	   case 3: fieldq=b+"/ "+b2; break;
	   case 4:  fieldq= "concat("+b+","+b2+")";break;
	   default:  fieldq ="concat("+b+",' ',"+b2+")" ; break;
 	   }//end o1
       // op2 stays -1 when there is no third field, and the type switch below then follows o1.
       int op2=-1;
	       if (!b3.isEmpty()) {op2=parseIntSafe(v2.get("o2")+"");
	       switch(op2){//operation value
	       // The first result is put in parentheses so the second operator applies to all of it:
	       // o1=0 with o2=2 gives "(a+ b) * c".
	       case 0: 	fieldq="("+fieldq+") + "+b3;break;
	       case 1:fieldq="("+fieldq+") - "+b3; break;
	       case 2: fieldq="("+fieldq+") * "+b3;break;
	       case 3: fieldq="("+fieldq+") / "+b3;break;
	       case 4:  fieldq= "concat("+fieldq+","+b3+")";break;
	       default:  fieldq ="concat("+fieldq+",' ',"+b3+")" ; break;
    	   }//end o2
       }//is not empty
	   	// The alias is the name typed by the user, and the result table finds the column by that
	   	// name.
	   	fieldq+=" as `"+n+"`" ; 
	    fieldlist+=fieldq+",";
	   
	    // The type is T whenever op2 is 4 or 5. Otherwise it follows o1 alone: NS for codes 0 to 3
	    // and T for anything else. So o1=4 with o2=0 is still T.
	    String ftype="T";
	     switch(op2){//operation value
	   case 4://joined strings 
	   case 5: 
		   ftype="T"; break;
 	   default: 	 
		   switch(parseIntSafe(v2.get("o1")+"")){//operation value
		   case 0: case 1:case 2: case 3:	 ftype="NS"; break;
	 	   default: ftype="T";break;
	 	   }//end o1
	   }//end op2
	   
	    // Registered with the alias as both of its first two arguments and with the computed type,
	    // so renderResultTable can match the returned column name.
	    fcvalue.add(new ColumnDef(n, n,ftype));
	   }
   }//fc
   
   // A query with no plain field and no calculated field is given up as "", and callers then skip
   // running it.
   if (fieldlist.isEmpty()) return ""; else selectq+=removeTrailingChar(fieldlist,',');
   selectq+=" from ";
   // Each core SQL is wrapped as a derived table. Two sources give " (sql1) as `datasource1`,
   // (sql2) as `datasource2`", and the join conditions filter that cross product.
   for(int i=0;i<sds.length;i++){selectq+=" ("+sds[i]+") as `datasource"+(i+1)+"`";if (i<sds.length-1) selectq+=",";}
   // "where 1" lets every join and condition that follows begin with " and" or " or".
   constq=selectq+" where 1";

   //iterate through the join conditions
   JSONArray arr3 = null;
   if (jsonObject !=null)  arr3=(JSONArray) jsonObject.get("j"); 

   // Each join row adds " and left=right", with both sides qualified by their datasource alias.
   if (arr3!=null) {Iterator it3 = arr3.iterator(); while(it3.hasNext()){
   JSONObject v3 = (JSONObject)it3.next(); 
   String fieldcondition="`"+sdatas.get(parseIntSafe(v3.get("l")+"")).name+"`";
   String b3="`"+sdatas.get(parseIntSafe(v3.get("l")+"")).source+"`.";
   
   String fieldcondition2="`"+sdatas.get(parseIntSafe(v3.get("r")+"")).name+"`";
   String b4="`"+sdatas.get(parseIntSafe(v3.get("r")+"")).source+"`.";
   
   constq+=" and "+b3+fieldcondition+"="+b4+fieldcondition2+"";

   
   } }
   //iterate select conditions
   JSONArray arr4 = null;
   if (jsonObject !=null)  arr4=(JSONArray) jsonObject.get("c"); 

   
   if (arr4 !=null) {Iterator it4 =arr4.iterator(); while(it4.hasNext()){
   JSONObject v4 = (JSONObject)it4.next(); 
   fval="";
   // Logic 1 starts the condition with " and" and 2 with " or". Any other value adds no connector,
   // and the CL select offers only 1 and 2.
   switch(parseIntSafe(v4.get("j")+"")){
   case 1:fval+=" and ";break;
   case 2:fval+=" or ";break;
   }
   
   String fieldcondition="`"+sdatas.get(parseIntSafe(v4.get("f")+"")).name+"`";
   String b4="`"+sdatas.get(parseIntSafe(v4.get("f")+"")).source+"`.";
   
   // ops is indexed by the CO codes 1 to 17, so condop must lie between 0 and 17. Codes 0 and 13
   // map to "", and code 13 is written as LENGTH below.
   int condop=parseIntSafe(v4.get("o")+"");String ops[]={"","=","!=",">",">=","<","<="," like "," not like "," like "," not like "," like "," not like ","" ," in "," not in "," between "," not between "};
   Object obj2=v4.get("fv"); 
   String fieldcondition3="";
   // A chosen comparison field takes priority, and v and vf are then ignored. Example:
   // "`datasource1`.`Total` > `datasource2`.`Limit`".
   if ( obj2!=null && !obj2.toString().isEmpty()){ //compare against another field
   String fieldcondition2="`"+sdatas.get(parseIntSafe(obj2+"")).name+"`";
   fieldcondition3="`"+sdatas.get(parseIntSafe(obj2+"")).source+"`.";
   fval+=b4+fieldcondition+" "+ops[condop]+" "+fieldcondition3+fieldcondition2+"";}
   else{
   
   // Codes 6 to 13 count hours, days, months or years inside an INTERVAL, so their value is
   // reduced to an integer by parseIntSafe.
   String fr2=htmlEscape(v4.get("v")+"");
   int condvf=parseIntSafe(v4.get("vf")+"");
   if (condvf>=6 && condvf<=13) fr2=parseIntSafe(fr2)+"";
    switch (condop){
   // Contains gives "%v%", starts-with gives "v%" and ends-with gives "%v". Among with "a, b ,c"
   // gives "('a','b','c')".
   case 7: fr2="%"+fr2+"%";break;case 8: fr2="%"+fr2+"%";break;case 9: fr2=fr2+"%";break;case 10: fr2=fr2+"%";break;
   case 11: fr2="%"+fr2;break;case 12: fr2="%"+fr2;break;case 14: case 15:  fr2="('"+fr2.trim().replaceAll("\\s*,\\s*","','")+"')";break;
   }//end condop
    //condition values date set or even raw values
   switch (condvf){
   // Code 0 compares with the raw value as a quoted literal. Among and Not Among use the list
   // already put in parentheses. Between needs "low,high": "10,20" gives between '10' and '20',
   // and a value without a comma adds no comparison.
   case 0:
	   switch (condop){
	   case 13: fval+=" LENGTH("+b4+fieldcondition+") = '"+fr2+"'" ;break;
	   case 14: case 15: fval+=" "+b4+fieldcondition+" "+ops[condop]+fr2;break;
	   case 16: case 17: 
	   if(fr2.contains(",")) {
		   String lower=fr2.split(",")[0];
			String upper=fr2.split(",")[1];
			fval+=" "+b4+fieldcondition+" "+ops[condop]+"'"+lower+"' and '"+upper+"'";
	   }//end sss contains;
	   break;
	   default:fval+=" "+b4+fieldcondition+" "+ops[condop]+"'"+fr2+"'" ;break;}
	   break;
   // Code 1 compares the field with the current UTC date.
   case 1: fval+=" "+b4+fieldcondition+" "+ops[condop]+" UTC_DATE() " ;break;
   // Codes 6 and 10 count hours from UTC_TIMESTAMP(); codes 7 to 9 and 11 to 13 count from
   // UTC_DATE().
   case 10: fval+=" "+b4+fieldcondition+" "+ops[condop]+"DATE_ADD(UTC_TIMESTAMP(), INTERVAL "+fr2+" HOUR)" ;break;
   // The named periods (2 to 5 and 14 to 17) ignore the chosen operator and always write a between
   // over the dates loaded once into dt.
   case 2:if (dt==null) dt= DateRangeBuilder.loadPeriods(dbc);
			fval+=" "+b4+fieldcondition+" between '"+dt.weekStartDate+"' and '"+dt.weekStopDate+"'";break;
   case 3:if (dt==null) dt= DateRangeBuilder.loadPeriods(dbc);
   			fval+=" "+b4+fieldcondition+" between '"+dt.monthStartDate+"' and '"+dt.monthStopDate+"'";break;
   case 4:if (dt==null) dt= DateRangeBuilder.loadPeriods(dbc);
	   		fval+=" "+b4+fieldcondition+" between '"+dt.quarterStartDate+"' and '"+dt.quarterStopDate+"'";break;
   case 5:if (dt==null) dt= DateRangeBuilder.loadPeriods(dbc);
   			fval+=" "+b4+fieldcondition+" between '"+dt.yearStartDate+"' and '"+dt.yearStopDate+"'";break;
   case 6:fval+=" "+b4+fieldcondition+" "+ops[condop]+"DATE_SUB(UTC_TIMESTAMP(), INTERVAL "+fr2+" HOUR)" ;break;
   // With vf=7, fr2 "3" and operator code 4 the result is " `ds`.`d` >=DATE_SUB(UTC_DATE(),
   // INTERVAL 3 DAY)".
   case 7: fval+=" "+b4+fieldcondition+" "+ops[condop]+"DATE_SUB(UTC_DATE(), INTERVAL "+fr2+" DAY)" ;break;
   case 8: fval+=" "+b4+fieldcondition+" "+ops[condop]+"DATE_SUB(UTC_DATE(), INTERVAL "+fr2+" MONTH)" ;break;
   case 9: fval+=" "+b4+fieldcondition+" "+ops[condop]+"DATE_SUB(UTC_DATE(), INTERVAL "+fr2+" YEAR)" ;break;
   
   case 11: fval+=" "+b4+fieldcondition+" "+ops[condop]+"DATE_ADD(UTC_DATE(), INTERVAL "+fr2+" DAY)" ;break;
   case 12: fval+=" "+b4+fieldcondition+" "+ops[condop]+"DATE_ADD(UTC_DATE(), INTERVAL "+fr2+" MONTH)" ;break;
   case 13: fval+=" "+b4+fieldcondition+" "+ops[condop]+"DATE_ADD(UTC_DATE(), INTERVAL "+fr2+" YEAR)" ;break;
   
   case 14:if (dt==null) dt= DateRangeBuilder.loadPeriods(dbc);
		fval+=" "+b4+fieldcondition+" between '"+dt.lastWeekStartDate+"' and '"+dt.lastWeekStopDate+"'";break;
   case 15:if (dt==null) dt= DateRangeBuilder.loadPeriods(dbc);
	   fval+=" "+b4+fieldcondition+" between '"+dt.lastMonthStartDate+"' and '"+dt.lastMonthStopDate+"'";break;
   case 16:if (dt==null) dt= DateRangeBuilder.loadPeriods(dbc);
			fval+=" "+b4+fieldcondition+" between '"+dt.lastQuarterStartDate+"' and '"+dt.lastQuarterStopDate+"'";break;
   case 17:if (dt==null) dt= DateRangeBuilder.loadPeriods(dbc);
		fval+=" "+b4+fieldcondition+" between '"+dt.lastYearStartDate+"' and '"+dt.lastYearStopDate+"'";break;
   }//end condvf

   }
   // Conditions are added in JSON order with no grouping, so "where 1 and A or B" follows plain
   // SQL precedence.
   constq+=fval;
   }//end cycle
	   }
   

   //iterate group by fields
   JSONArray arr7 = null;
   if (jsonObject !=null)  arr7=(JSONArray) jsonObject.get("g");
   fieldq="";
   
   // Group fields are added before the sort fields because GROUP BY must come before ORDER BY in
   // the statement.
   if (arr7!=null) {Iterator it7 = arr7.iterator();while(it7.hasNext()){
   JSONObject v7 = (JSONObject)it7.next(); 
   String groupf=" `"+sdatas.get(parseIntSafe(v7.get("f")+"")).name+"` ";
   b="`"+sdatas.get(parseIntSafe(v7.get("f")+"")).source+"`.";
   fieldq+=b+groupf+",";
   
}//GS
if (!fieldq.isEmpty()) constq+=" GROUP by "+removeTrailingChar(fieldq,',');
   }//end group




//iterate sort fields
  JSONArray arr6 = null;
  if (jsonObject !=null)  arr6=(JSONArray) jsonObject.get("o");
  fieldq="";
  
if (arr6!=null) {Iterator it6 = arr6.iterator();while(it6.hasNext()){
  JSONObject v6 = (JSONObject)it6.next(); 
  String sortf=" `"+sdatas.get(parseIntSafe(v6.get("f")+"")).name+"` ";
  b="`"+sdatas.get(parseIntSafe(v6.get("f")+"")).source+"`.";
   // Mode 1 adds ASC and mode 2 adds DESC; any other mode leaves the database default.
   switch(parseIntSafe(v6.get("s")+"")){
   case 1: sortf+=" ASC "; break;
 case 2: sortf+=" DESC "; break;
   default: break;
   }//end sort mode
  fieldq+=b+sortf+",";
  
}//OS
if (!fieldq.isEmpty()) constq+=" order by "+removeTrailingChar(fieldq,',');
  }//end order

  
  
  return constq;
	
  }//end build sql
  
  
  
//FUNC RENDERTABLE
  public void renderResultTable(HttpServletRequest request,StringBuilder out,MySqlDatabase dbc,UserContext uc,String scriptname,String sqldata,List<ColumnDef> datas,List<ColumnDef> calcvals) throws SQLException {	if (sqldata.isEmpty()) {uc.setError("Query Code Is Invalid");appendMessages(out,uc);}
  // calcvals is appended to the caller's datas list so calculated columns can be found by name
  // along with the source fields.
  QueryResult rs=dbc.executeQuery(sqldata); datas.addAll(calcvals);
  appendString(out,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\"  width=\"100%\"  ><thead><tr><th class=\"notaggregateable\" st=\"1\">S/N</th>");
  ResultSetMetaData meta;
   // ty keeps one running total per result column; only NS columns add to it.
   meta= rs.getMetaData();int col = meta.getColumnCount();double[] ty=new double[col];
    // Each result column finds its ColumnDef through indexOfField by column name. The type decides
    // the header: NS gets class aggregateable and st 2, DT gets aggdate and st 4, N gets st 1.
    for (int i=1;i<=col;i++){ty[i-1]=0;ColumnDef col1=datas.get(indexOfField(meta.getColumnName(i),datas)); String field=col1.label;String class1=col1.type;
     appendString(out,"<th class=\""+(class1.equalsIgnoreCase("DT")?" aggdate ":"")+((class1.equalsIgnoreCase("NS"))?" aggregateable ":"")+"\" "+" st=\""+(class1.equalsIgnoreCase("B")?"0":"")+(class1.equalsIgnoreCase("C")?"0":"")+(class1.equalsIgnoreCase("T")?"0":"")+(class1.equalsIgnoreCase("D")?"3":"")+(class1.equalsIgnoreCase("DT")?"4":"")+(class1.equalsIgnoreCase("N")?"1":"")+(class1.equalsIgnoreCase("NF")?"2":"")+(class1.equalsIgnoreCase("NS")?"2":"")+"\""+">"+field+"</th>");
    } appendString(out,"</tr></thead><tbody>");int no=0;                    
    // Rows are numbered from 1 in the S/N column.
    while (rs.next()){
     no++;appendString(out,"<tr>");appendString(out,"<td>"+no+"</td>");
     for (int i=1;i<=col;i++){ColumnDef col1=datas.get(indexOfField(meta.getColumnName(i),datas)); String type=col1.type;
      String Field=rs.getString(i);
      // For a B column the value 1 shows a check icon and any other value shows a cross, with the
      // raw value kept in alt.
      if (type.equalsIgnoreCase("B")){if(rs.getInt(i)==1) Field="<i class=\"taskicon green fa fa-check \" alt=\""+Field+"\"/>"; else  Field="<i class=\"taskicon red fa fa-times-circle \" alt=\""+Field+"\" />";}
      if (type.equalsIgnoreCase("D")) Field=formatDateWithFallback(uc.timeZoneOffset,Field,"");
      if (type.equalsIgnoreCase("DT")) Field=formatDateAmPm(uc.timeZoneOffset,Field);
      if (type.equalsIgnoreCase("NF")) Field=formatAmountDigits(Field,2);
      if (type.equalsIgnoreCase("NS")) Field=formatAmountDigits(Field,2);appendString(out,"<td>"+Field+"</td>");
      // The total adds the raw double from the result set, not the formatted text.
      if (type.equalsIgnoreCase("NS")) ty[i-1]+=rs.getDouble(i);
     }appendString(out,"</tr>");
    }//end while for data;
   // The record count is printed only when at least one row came back.
   appendString(out,"</tbody></table></div>");if (no>0) appendString(out,"<h3  class=\"redcolor view_totals\">Total Records: "+formatDouble(no)+"</h3>");
   int x0=0;
   while (x0<col){x0=x0+1;ColumnDef col1=datas.get(indexOfField(meta.getColumnName(x0),datas)); String type=col1.type;
   if (type.equalsIgnoreCase("NS")) appendString(out,"<h3  class=\"redcolor view_totals\">Sum ("+col1.label+"): "+formatNumber((ty[x0-1]),2)+"</h3>");
   }
  
  }//end function renderResultTable
  
//FUNC SAVEQUERY
  public int saveQuery(HttpServletRequest request,StringBuilder out,MySqlDatabase dbc,UserContext uc,String scriptname,String dids, int funcid, int ttype,String dhtml, String query  ){
   // An empty query is reported as invalid and leaves funcid unchanged.
   if(query.isEmpty()) {uc.setError("Query Code Is Invalid");appendMessages(out,uc);return funcid;}
	  int insertId=0;
	   if (funcid>0){//
		   // An update is limited to the current user's row and rewrites Type, Description and
		   // Query; the stored DSIDS stays as it was.
		   dbc.execute("update `customquery_m` set`Type` ="+ttype+",`Description` ='"+sqlStringLiteral(dhtml)+"' "+",`Query` ='"+sqlStringLiteral(query)+"'"+" where ID="+funcid+" and `UID`="+uc.getUserId());
	   }else{
		   // A new row takes the permitted datasource ids, and passing ID NULL lets the database
		   // assign the id.
		   dbc.execute("insert into `customquery_m` set`ID` =NULL, `UID` ="+uc.getUserId()+", `DSIDS` ='"+sqlStringLiteral(dids)+"'"+", `Type` ="+ttype+",`Description` ='"+sqlStringLiteral(dhtml)+"' "+",`Query` ='"+sqlStringLiteral(query)+"'");
		   insertId=dbc.getLastInsertId();
		   // The new id is returned, and the notice below uses it.
		   funcid=insertId;
	   }
	   
	   // The notice carries a script that writes the id into this builder's qid1 and qid11
	   // elements, so the next Save updates this row instead of inserting a new one.
	   uc.setNotice("Query Saved <script> $('#"+scriptname+"qid1').val("+funcid+");$('#"+scriptname+"qid11').val("+funcid+");</script>"); 
	  
	  appendMessages(out,uc);
	  return funcid;
  }//end function saveQuery
  
  //escapes a value for use inside a single-quoted MySQL string literal
  private static String sqlStringLiteral(String s){
	  // null is returned unchanged.
	  if (s==null) return s;
	  // Backslashes are doubled before quotes are escaped; in the other order the backslash added
	  // for a quote would be doubled too. Example: a'b\ becomes a\'b\\.
	  return s.replace("\\","\\\\").replace("'","\\'");
  }
  
  
  //FUNC RENDERQBUILDER
  @SneakyThrows
  public void renderQueryBuilder(HttpServletRequest request,StringBuilder out,MySqlDatabase dbc,UserContext uc,String scriptname,String dids,String orderby,String ordertype, int funcid, int ttype,String dhtml, String query,List<ColumnDef> datas,String dhtml2){
   // Pending messages are written before the builder itself.
   appendMessages(out,uc);
    Object obj=null;JSONArray listf = null; JSONArray listc = null; JSONArray listj = null; JSONArray listcondition = null; JSONArray listord = null;JSONArray listg = null;
   // A stored JSON query is parsed once here, and later steps use it to pre-check fields and
   // replay the saved rows.
   if (!query.isEmpty()) {
	   obj = (new JSONParser()).parse(query);
   
  }
	
   // Option values are indexes into datas, and the dt attribute carries the field type that
   // checkdatatype reads on the client.
   int col=datas.size();String fieldoptions="";for(int i=0;i<col;i++){
  fieldoptions+="<option value=\""+(i)+"\" dt=\""+datas.get(i).type+"\">"+datas.get(i).source+"."+datas.get(i).label+"</option>";
   }
   // selectoptions puts a blank entry first, so a new row starts with no field chosen.
   String selectoptions="<option value=\"\">"+translateLabel(uc,"Select")+"</option>"+fieldoptions;
    appendString(out,"          <div class=\"box box-widget searchdivs hideonprint\" id=\""+scriptname+"searchid\" >"+"<div class=\"box-header with-border\">"+"<h3 class=\"box-title\"> </h3>"+"<div class=\"box-tools pull-right\">"+"<button data-widget=\"collapse\" class=\"btn btn-box-tool searchcolapser\" type=\"button\">"+translateLabel(uc,"SHOW/HIDE  QUERY BUILDER")+"<i class=\"fa fa-minus\"></i>"+"</button>"+"</div>"+"</div>"+"<div class=\"box-body\" >");
	// The hidden qid1, DSIDS and scriptname fields post back the same saved id, datasources and
	// prefix that this request used.
	appendString(out,"<form     method=\"post\" class=\"left datasearchform\"  action=\""+getFileName(getRequestUri(request))+"\" target=\"#"+scriptname+"queryresultcontents\" rpMode=\"4\"  id=\""+scriptname+"regeditform\" >"+"<input type=\"hidden\" name=\"qid1\" id=\""+scriptname+"qid1\" value=\""+funcid+"\" />"+"<input type=\"hidden\" name=\"DSIDS\" id=\""+scriptname+"DSIDS1\" value=\""+dids+"\" />"+"<input type=\"hidden\" name=\"scriptname\"  value=\""+scriptname+"\" />");
	appendString(out,"<p>"+translateLabel(uc,"Report Type")+": <select name=\"Type\"><option value=\"0\" "+((ttype==0)?"selected":"")+">"+translateLabel(uc,"General View")+"</option><option value=\"1\" "+((ttype==1)?"selected":"")+">"+translateLabel(uc,"Dash Board Gadget")+"</option></select></p>");
	appendString(out,"<p>"+translateLabel(uc,"Report Description")+": <input name=\"Description\" class=\"valid\" errmsg=\"Enter a Description for this Query\" size=\"40\" maxlength=\"100\" value=\""+dhtml+"\"/></p>");
	appendString(out,dhtml2);
						appendString(out,"<h5 class=\"name underline\">Fields To Display: (check the fields you want)</h5>");
	appendString(out,"<table id=\""+scriptname+"fieldtable\" class=\"table table-condensed table-striped\">"+   "<thead><tr>"          +    "<th></th>" +       "<th>"+translateLabel(uc,"Data Source")+"</th>" +   "<th>"+translateLabel(uc,"Field Name")+"</th>"+   "<th>"+translateLabel(uc,"Optional Function")+"</th>"+  "</tr>"  +"</thead>"   +   "<tbody>");
	  //mark the fields selected in the saved query
   if (obj != null && listf==null) { JSONObject jsonObject=(JSONObject) obj;   listf=(JSONArray) jsonObject.get("f");}
   int g=0;
   
   for(int i=0;i<col;i++){
    // Saved indexes are compared as strings, because the form posts them that way. A matching row
    // is checked and its function code comes from f.
    int selectedFunction=0;String selectedAttr="";String checkedAttr="";if (listf!=null) for(Iterator it = listf.iterator(); it.hasNext();){JSONObject n = (JSONObject)it.next();if(n.get("n").equals(i+""))  {checkedAttr="checked";selectedAttr="selected";
     if (n.containsKey("f")){ selectedFunction=parseIntSafe(n.get("f").toString());}
     }}
    // Each field row posts one F[] value: the hidden select takes the row index when the box is
    // checked and "" when it is not, and buildFormJson drops "".
    appendString(out,"<tr class=\"p"+i+"\">"+
    "<td><input onchange=\"if(this.checked) $(this).next().val(this.value); else $(this).next().val(''); \" cbig=\"1\" type=\"checkbox\"  value=\""+i+"\" "+checkedAttr+"/>"+"<select name=\"F[]\" style=\"display:none;\"><option value=\"\">"+translateLabel(uc,"NO")+"</option><option  value=\""+i+"\" "+selectedAttr+">"+translateLabel(uc,"YES")+"</option></td>"+
    "<td title1=\"Drag me UP or DOWN to change my position\" >"+datas.get(i).source+"</td>"+
    "<td title1=\"Drag me UP or DOWN to change my position\" >"+datas.get(i).label+"</td>"+
    "<td>"+functionOptions(selectedFunction,uc)+"</td>"+    
    "</tr>");
    
   }//FIELDS
   appendString(out,"</tbody></table>"+   "<h5 class=\"name underline\">"+translateLabel(uc,"Custom Fields")+": <a onclick=\""+scriptname+"addcustomfield(); return false;\" class=\"noaclickevent\"> + Add Custom Field</a></h5>"+   "<table class=\"table table-condensed table-striped\"><thead>"+
    "<tr>"+
     "<th>"+translateLabel(uc,"Field Name")+"</th>"+"<th>"+translateLabel(uc,"Source Field 1")+"</th>"+"<th>"+translateLabel(uc,"Operator")+"</th>"+"<th>"+translateLabel(uc,"Source Field 2")+"</th>"+"<th>"+translateLabel(uc,"Operator")+"</th>"+"<th>"+translateLabel(uc,"Source Field 3")+"</th>"+
     "<th></th>"+
    "</tr>"+  "</thead>"+ "<tbody id=\""+scriptname+"customfielddiv\">");
     
    
    //row templates used by the client side builder functions
    String row="<tr><td><input name=\"FCN[]\" type=\"text\"  style=\"width:100px;margin:0;padding:0;\"/></td> <td><select name=\"FCF1[]\" style=\"width:100px;margin:0;padding:0;border:0;\" >"+selectoptions+"</select></td>"+
   "<td><select name=\"FCO1[]\"  style=\"width:50px;margin:0;padding:0;border:0;\" ><option value=\"\"></option><option value=\"0\">+</option><option value=\"1\">-</option><option value=\"2\">*</option><option value=\"3\">/</option><option value=\"4\">"+translateLabel(uc,"Join")+"</option><option value=\"5\">"+translateLabel(uc,"Join With Space")+"</option></select> </td>"+
   "<td><select name=\"FCF2[]\" style=\"width:100px;margin:0;padding:0;border:0;\" >"+selectoptions+"</select></td>"+
   "<td><select name=\"FCO2[]\"  style=\"width:50px;margin:0;padding:0;border:0;\" ><option value=\"\"></option><option value=\"0\">+</option><option value=\"1\">-</option><option value=\"2\">*</option><option value=\"3\">/</option><option value=\"4\">"+translateLabel(uc,"Join")+"</option><option value=\"5\">"+translateLabel(uc,"Join With Space")+"</option></select></td> "+
   "<td><select name=\"FCF3[]\" style=\"width:100px;margin:0;padding:0;border:0;\" >"+selectoptions+"</select></td>"+
   
   "<td><a onclick=\"$(this).parent().parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></td>"+
    "</tr>";
    // Text input for a condition value. Editing it clears the value-field choice in the next cell.
    String row2="<input name=\"CV[]\" style=\"width:80px;margin:0;padding:0;\" onchange=\""+scriptname+"cvchange(this)\" />";
     // Replaces the text input for B fields, and posts 1 or 0 under the same CV[] name.
     String row3="<select name=\"CV[]\" style=\"width:50px;margin:0;padding:0;border:0;\" onchange=\""+scriptname+"cvchange(this)\"><option value=\"\"></option><option value=\"1\">"+translateLabel(uc,"YES/ENABLED")+"</option><option value=\"0\">"+translateLabel(uc,"NO/DISABLED")+"</option></select>";
    // Template for one condition row. The CO option values equal the ops indexes in
    // buildSelectSql, and the CVF options are the period codes handled there.
    String row4="<tr><td><select name=\"CL[]\" style=\"width:50px;margin:0;padding:0;border:0;\"><option value=\"1\">"+translateLabel(uc,"AND")+"</option>"+
    "<option value=\"2\">"+translateLabel(uc,"OR")+"</option></select></td> "+ 
    "<td><select name=\"CF[]\" style=\"width:100px;margin:0;padding:0;border:0;\" onchange=\""+scriptname+"checkdatatype(this)\">"+selectoptions+"</select></td>"+
   
   "<td><select  style=\"width:50px;margin:0;padding:0;border:0;\" name=\"CO[]\">"+
    "<option value=\"1\">"+translateLabel(uc,"Equal to")+"</option>"+
    "<option value=\"2\">"+translateLabel(uc,"Not Equal to")+"</option>"+
    "<option value=\"3\">"+translateLabel(uc,"Greater Than")+"</option>"+
    "<option value=\"4\">"+translateLabel(uc,"Greater Than or Equal to")+"</option>"+
    "<option value=\"5\">"+translateLabel(uc,"Less Than")+"</option>"+
    "<option value=\"6\">"+translateLabel(uc,"Less Than or Equal to")+"</option>"+
    "<option value=\"7\">"+translateLabel(uc,"Contains")+"</option>"+
    "<option value=\"8\">"+translateLabel(uc,"Does Not Contain")+"</option>"+
    "<option value=\"9\">"+translateLabel(uc,"Starts With")+"</option>"+
    "<option value=\"10\">"+translateLabel(uc,"Does Not Start With")+"</option>"+
    "<option value=\"11\">"+translateLabel(uc,"Ends With")+"</option>"+
    "<option value=\"12\">"+translateLabel(uc,"Does Not End With")+"</option>"+
    "<option value=\"13\">"+translateLabel(uc,"Length Equals To")+"</option>"+
    "<option value=\"14\">"+translateLabel(uc,"Among")+"</option>"+
    "<option value=\"15\">"+translateLabel(uc,"Not Among")+"</option>"+
    "<option value=\"16\">"+translateLabel(uc,"Between")+"</option>"+
    "<option value=\"17\">"+translateLabel(uc,"Not Between")+"</option>"+
    "</select> </td>"+
   "<td>"+row2+""+"<select name=\"CVF[]\" style=\"width:100px;margin:0;padding:0;border:0;display:none;\">"+
   
   "<option value=\"0\"></option>"+
   "<option value=\"1\">"+translateLabel(uc,"TODAY")+"</option>"+
   "<option value=\"2\">"+translateLabel(uc,"THIS WEEK")+"</option>"+
   "<option value=\"3\">"+translateLabel(uc,"THIS MONTH")+"</option>"+
   "<option value=\"4\">"+translateLabel(uc,"THIS QUARTER")+"</option>"+
   "<option value=\"5\">"+translateLabel(uc,"THIS YEAR")+"</option>"+
   
   "<option value=\"14\">"+translateLabel(uc,"LAST WEEK")+"</option>"+
   "<option value=\"15\">"+translateLabel(uc,"LAST MONTH")+"</option>"+
   "<option value=\"16\">"+translateLabel(uc,"LAST QUARTER")+"</option>"+
   "<option value=\"17\">"+translateLabel(uc,"LAST YEAR")+"</option>"+
   
   "<option value=\"6\">"+translateLabel(uc,"HOUR(S) AGO")+"</option>"+
   "<option value=\"7\">"+translateLabel(uc,"DAY(S) AGO")+"</option>"+
   "<option value=\"8\">"+translateLabel(uc,"MONTH(S) AGO")+"</option>"+
   "<option value=\"9\">"+translateLabel(uc,"YEAR(S) AGO")+"</option>"+
   
   "<option value=\"10\">"+translateLabel(uc,"HOUR(S) AHEAD")+"</option>"+
   "<option value=\"11\">"+translateLabel(uc,"DAY(S) AHEAD")+"</option>"+
   "<option value=\"12\">"+translateLabel(uc,"MONTH(S) AHEAD")+"</option>"+
   "<option value=\"13\">"+translateLabel(uc,"YEAR(S) AHEAD")+"</option>"+
   
   "</select></td> "+
   "<td><select name=\"CFV[]\" style=\"width:100px;margin:0;padding:0;border:0;\" onchange=\""+scriptname+"cfvchange(this)\">"+"<option value=\"\"></option>"+fieldoptions+"</select></td>"+
   
   "<td><a onclick=\"$(this).parent().parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></td>"+
    "</tr>";
    
    // Templates for join, sort and group rows; the add functions below insert them.
    String joinrow="<p><select name=\"JL[]\">"+selectoptions+"</select> = <select name=\"JR[]\">"+selectoptions+"</select>  <a onclick=\"$(this).parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></p>";
    String sortrow="<p><select name=\"SF[]\">"+selectoptions+"</select> <select name=\"SM[]\"><option value=\"1\">"+translateLabel(uc,"Ascending Order")+"</option><option value=\"2\">"+translateLabel(uc,"Descending Order")+"</option></select> <a onclick=\"$(this).parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></p>";
    String grouprow="<p><select name=\"GF[]\">"+selectoptions+"</select>  <a onclick=\"$(this).parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></p>";
    // The join, condition, group and sort areas start empty and are filled by the client
    // functions, either by the user or from the saved query.
    appendString(out,"</tbody>"+ "</table>"+   "<h5 class=\"name underline\">"+translateLabel(uc,"Datasource Join Condition")+": <a onclick=\""+scriptname+"addjoinby(); return false;\" class=\"noaclickevent\" > + Add Join Fields</a></h5>"+   "<div id=\""+scriptname+"joinbydiv\">" + "</div>"+    "<h5 class=\"name underline\">"+translateLabel(uc,"Data Retrieval Conditions")+": <a onclick=\""+scriptname+"addcondition(); return false;\" class=\"noaclickevent\"> + Add Condition</a></h5>"+   "<table class=\"table table-condensed table-striped\"><thead>"+
     "<tr>"+
      "<th>"+translateLabel(uc,"Logic")+"</th>"+"<th>"+translateLabel(uc,"Field")+"</th>"+"<th>"+translateLabel(uc,"Operator")+"</th>"+"<th>"+translateLabel(uc,"Value")+"</th>"+"<th>"+translateLabel(uc,"Value-Field")+"</th>"+
      "<th></th>"+
     "</tr>"+  "</thead>"+ "<tbody id=\""+scriptname+"conditiondiv\">"+
    "</tbody>"+ "</table>"+   "<h5 class=\"name underline\">"+translateLabel(uc,"Fields To Group By")+": <a onclick=\""+scriptname+"addgroupby(); return false;\" class=\"noaclickevent\" > + Add Field</a></h5>"+   "<div id=\""+scriptname+"groupbydiv\">" + "</div>"+   "<h5 class=\"name underline\">"+translateLabel(uc,"Fields To Sort By")+": <a onclick=\""+scriptname+"addsortby(); return false;\" class=\"noaclickevent\" > + Add Field</a></h5>"+   "<div id=\""+scriptname+"sortbydiv\">" + "</div>");
    // These client functions are embedded in single-quoted JavaScript literals. cfvchange clears
    // the value and resets vf to 0 when a comparison field is chosen. checkdatatype swaps in the
    // yes/no select for B fields and shows the period select only for D and DT fields.
    appendString(out,"<script> function "+scriptname+"cfvchange(caller){$(caller).parent().prev().children().eq(0).val('');$(caller).parent().prev().children().eq(1).val('0');}\n"+"function "+scriptname+"cvchange(caller){$(caller).parent().next().children().val('')}\n"+"function "+scriptname+"addcustomfield(){ var ret=$('"+row+"');$('#"+scriptname+"customfielddiv').append(ret);  return ret;  }\n"+"function "+scriptname+"addcondition(){ var ret=$('"+row4+"');$('#"+scriptname+"conditiondiv').append(ret);  return ret;  }\n"+"function "+scriptname+"addjoinby(){var ret=$('"+joinrow+"'); $('#"+scriptname+"joinbydiv').append(ret);  return ret;   }\n"+"function "+scriptname+"addsortby(){var ret=$('"+sortrow+"'); $('#"+scriptname+"sortbydiv').append(ret);  return ret;   }\n"+"function "+scriptname+"addgroupby(){var ret=$('"+grouprow+"'); $('#"+scriptname+"groupbydiv').append(ret);  return ret;   }\n"+
		    "function "+scriptname+"checkdatatype(caller) {"
   	  
		   +" var dt=getcomboattr(caller,'dt'); "
		   +"var comb=$(caller);"
		   +"var valuin=comb.parent().next().next().children().eq(0);"
		   +"var dval=valuin.val();"
		   +"if (dt=='B') valuin.replaceWith('"+row3+"');"
		   +"else valuin.replaceWith('"+row2+"'); "
		   +"valuin=comb.parent().next().next().children().eq(0);"
		   +"valuin.val(dval);"
		   +"if(dt=='D'|| dt=='DT') comb.parent().next().next().children().eq(1).show(); "
		   +"else comb.parent().next().next().children().eq(1).hide();"
			+"}\n");
			
   // Each *2 helper adds a row and then fills its controls; the child indexes follow the cell
   // order of the templates.
   appendString(out,"function "+scriptname+"addsortby2(sf,sm){"+
			   "var ret="+scriptname+"addsortby(); "+
			   "ret.children().eq(0).val(sf);"+
			   "ret.children().eq(1).val(sm);"+
		   "}\n");

		   
appendString(out,"function "+scriptname+"addjoinby2(jl,jr){"+
			   "var ret="+scriptname+"addjoinby(); "+
			   "ret.children().eq(0).val(jl);"+
			   "ret.children().eq(1).val(jr);"+
		   "}\n");



appendString(out,"function "+scriptname+"addgroupby2(gf){"+
			   "var ret="+scriptname+"addgroupby(); "+
			   "ret.children().eq(0).val(gf);"+
		   "}\n");


// The period select is shown only when a saved vf greater than 0 is restored.
appendString(out,"function "+scriptname+"addcondition2(j,f,o,v,vf,fv){"+
			   "var ret="+scriptname+"addcondition(); "+
			   "ret.children().eq(0).children().eq(0).val(j);"+
			   "ret.children().eq(1).children().eq(0).val(f);"+
			   "ret.children().eq(2).children().eq(0).val(o);"+
		   "ret.children().eq(3).children().eq(0).val(v);"+
			   
	   "if(vf>0) ret.children().eq(3).children().eq(1).show().val(vf);"+
	   "ret.children().eq(4).children().eq(0).val(fv);"+
		   "}\n");
		   
appendString(out,"function "+scriptname+"addcustomfield2(n,f1,o1,f2,o2,f3){"+
			   "var ret="+scriptname+"addcustomfield(); "+
			   "ret.children().eq(0).children().eq(0).val(n);"+
			   "ret.children().eq(1).children().eq(0).val(f1);"+
			   "ret.children().eq(2).children().eq(0).val(o1);"+
			   "ret.children().eq(3).children().eq(0).val(f2);"+
			   "ret.children().eq(4).children().eq(0).val(o2);"+
			   "ret.children().eq(5).children().eq(0).val(f3);"+
		   "}\n");

	//move a field row to its selected position
	appendString(out,"function "+scriptname+"moveColumn (rown, to) {"+
	   "var row = $( '#"+scriptname+"fieldtable tbody tr.p'+rown).eq(0);"+
		"var rowIndex = row.index();"+ 
		"if(rowIndex==to) return;"+	
	   "var row2 = $( '#"+scriptname+"fieldtable tbody tr').eq(to);"+ 
	    "if(row==row2) return;"+
		"if(to>rowIndex) row2.after(row);"+
	   "else row2.before(row);"+
	 "}        ");
   
   // When the page loads, the saved JSON is replayed to rebuild the custom field, condition,
   // group, sort and join rows, and the field rows are reordered.
   appendString(out,"$(document).ready(function(){ ");
   if (obj != null) {//have data
   // Each list is read from the parsed object only if it is still null.
   if (listf==null){JSONObject jsonObject=(JSONObject) obj;   listf=(JSONArray) jsonObject.get("f");}
   if (listc==null) { JSONObject jsonObject=(JSONObject) obj;listc=(JSONArray) jsonObject.get("fc");}
   if (listj==null){ JSONObject jsonObject=(JSONObject) obj; listj=(JSONArray) jsonObject.get("j");}
   if (listcondition==null){ JSONObject jsonObject=(JSONObject) obj; listcondition=(JSONArray) jsonObject.get("c");}
   if (listg==null){ JSONObject jsonObject=(JSONObject) obj; listg=(JSONArray) jsonObject.get("g");}
   if (listord==null){ JSONObject jsonObject=(JSONObject) obj; listord=(JSONArray) jsonObject.get("o");}
 
 if (listc!=null) for(Iterator it=listc.iterator();it.hasNext();){
	 JSONObject u=(JSONObject) it.next();
	 // JSONValue.toJSONString turns each saved value into a JavaScript literal, so text is quoted
	 // and escaped.
	 appendString(out,scriptname+"addcustomfield2("+JSONValue.toJSONString(u.get("n"))+","+JSONValue.toJSONString(u.get("f1"))+","+JSONValue.toJSONString(u.get("o1"))+","+JSONValue.toJSONString(u.get("f2"))+","+JSONValue.toJSONString(u.get("o2"))+","+JSONValue.toJSONString(u.get("f3"))+")\n");
  }  
  
  if (listcondition!=null) for(Iterator it=listcondition.iterator();it.hasNext();){
	 JSONObject u=(JSONObject) it.next();
	 appendString(out,""+scriptname+"addcondition2("+JSONValue.toJSONString(u.get("j"))+","+JSONValue.toJSONString(u.get("f"))+","+JSONValue.toJSONString(u.get("o"))+","+JSONValue.toJSONString(u.get("v"))+","+JSONValue.toJSONString(u.get("vf"))+","+JSONValue.toJSONString(u.get("fv"))+")\n");
  
  }
  if (listg !=null) for(Iterator it=listg.iterator();it.hasNext();){
	 JSONObject u=(JSONObject) it.next();
	 appendString(out,""+scriptname+"addgroupby2("+u.get("f")+")\n");
  }
 if (listord !=null) for(Iterator it=listord.iterator();it.hasNext();){
	 JSONObject h=(JSONObject) it.next();
	 appendString(out,""+scriptname+"addsortby2("+h.get("f")+","+h.get("s")+")\n");
  }
 if (listj !=null) for(Iterator it=listj.iterator();it.hasNext();){
	JSONObject y=(JSONObject) it.next();
	appendString(out,""+scriptname+"addjoinby2("+y.get("l")+","+y.get("r")+")\n");
   }
  //move columns to correct indexes now 
  int moveindex=-1;
  // Each selected field is moved to the position it held in the saved list. Since posted F[] order
  // follows row order, dragging rows sets the SELECT column order.
  if (listf!=null)for(Iterator it=listf.iterator();it.hasNext();){
 	JSONObject y=(JSONObject) it.next();moveindex++;
	appendString(out,""+scriptname+"moveColumn("+y.get("n")+", "+moveindex+");\n");
   }
  
  }
  // A runnow parameter clicks Run after 1.5 seconds and scrolls the result area into view.
  appendString(out,""+(isNotNullString(getParamString(request,"runnow"))?"setTimeout(function(){$('#"+scriptname+"runbutton').click();}, 1500 );$$('"+scriptname+"queryresultcontents').scrollIntoView(false);":"")+"});"+"</script>");     
// The hidden action starts at 0, and each button sets it before submitting: 1 for Run, 2 for Save
// and 3 for Show Query Code, matching the branches of runAction.
appendString(out,"<div   >"+"<input type=\"hidden\" name=\"action\" id=\""+scriptname+"action\" value=\"0\" />"+"<input type=\"submit\" name=\"action2\" onclick=\"$('#"+scriptname+"action').val('1')\"  class=\"btn btn-primary\" value=\"Run\" id=\""+scriptname+"runbutton\"/>"+"<input type=\"submit\" name=\"action2\"  onclick=\"$('#"+scriptname+"action').val('2')\" class=\"btn btn-primary\" value=\"Save\" />"+"<input type=\"submit\" name=\"action2\"  onclick=\"$('#"+scriptname+"action').val('3')\" class=\"btn btn-primary\" value=\"Show Query Code\" />"+"</div>"+"</form>"+"</div>"+"</div>"+ "<hr/>"+   "     <div id=\""+scriptname+"queryresultcontents\" class=\"datatarget\" ></div>");

}//END FUNCTION RENDERQBUILDER

}// end Servlet
