import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpensesAnalytics", urlPatterns = {"/Fin_ExpensesAnalytics","/Fin_ExpensesAnalytics.jsp"})
public class ExpensesAnalytics extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,MySqlDatabase db,UserContext u)
    {
       renderPage(request, response, u, db);
       
       //set page access level
       hasModuleAccess(request, u, db, "69",true);
       
       
       //get script name used as prefix in input/selector
       String sn=getScriptName(request);
        //body of the page, this string will be output to browser at end
		StringBuilder body=new StringBuilder();		
		
		//get rpmode to decide what to do
		int rpMode=getIntParam(request,"rpMode");
		switch(rpMode)
		{
		case 2:
		case 3:
		case 1: //build the data table
			
			String stday=getStartDateFilter(request,u);
			String endday=getStopDateFilter(request,u);
			
				String dateNow=getUtcDateString();
			// Both bounds are capped at today.
			if(DateRangeBuilder.isBefore(dateNow, stday))
			{
			  stday=dateNow;
			}
			if(DateRangeBuilder.isBefore(dateNow, endday))
			{
			  endday=dateNow;
			}
			
			//location filter
			 String wrloc=buildLocationFilter(request, u, db);
			 
			 //table of category rows per location, last row is the total, plus 1 extra row for the heading
			 //each location takes an amount and a percent column, plus a total pair when there are several locations
			 
			 //flag not to add extra total column if there is only one location
			 boolean mTotal=true;
			 String[][] dtable=null;
			 QueryResult rl=db.query(""
				+ " select `ID`, `Name`"
				+ "  from `off_locations` where `Status`=1 and `ID`>0 "+(isNotBlank(wrloc)?" and `ID`="+wrloc:""));
			 int cols_loc=rl.getRowCount();
			 int cols;
			 // Each location takes an amount and percent column pair. With several locations an
			 // extra "All/Global" pair is added. For example, 3 locations give cols=8 and a 1
			 // location gives cols=2, plus column 0 for the category name.
			 if(cols_loc==1)
			 {
			 	  mTotal=false;
			 	  cols=(cols_loc)*2;
			 }else{
			 	  cols=(cols_loc+1)*2;
			 }
			 
			 //filter
			 
			 //category list
			 QueryResult cl=db.query(""
			 	+" select `ID`, `Name`"
			 	+ "  from `expense_category` where `Status`=1");
			 int rows_cat=cl.getRowCount();
			 // Rows are the heading, one per category, then the TOTAL row.
			 dtable=new String[rows_cat+1+1][cols+1];
			 dtable[0][0]="";
			 dtable[rows_cat+1][0]="TOTAL";
			 int mlocid=-1;
			 int mcatid;
			 // rl is rewound here and again inside the category loop because it is walked once per
			 // category.
			 rl.beforeFirst();
			 while(rl.next())
			 {
			 	mlocid++;
			 	// Location i uses column 2i+1 for its amount and 2i+2 for its percent.
			 	dtable[0][2*mlocid+1]=rl.getString("Name");
			 	dtable[0][2*mlocid+2]="";
			 }
			 //heading of the total column
			 if(mTotal)
			 {
			 	mlocid++;
			 	dtable[0][2*mlocid+1]="All/Global";
			 	dtable[0][2*mlocid+2]="";
			 }
			 int mar=-1;
			 cl.beforeFirst();
			 while(cl.next())
			 {
			 	mar++;
			 	dtable[mar+1][0]=cl.getString("Name");
			 	mcatid=cl.getInt("ID");
			 	mlocid=-1;
			 	rl.beforeFirst();
				while(rl.next())
				{
			 		mlocid++;
			 		 // One query per category and location, with each amount converted by ToGCRate
			 		 // and only approved expenses counted.
			 		 QueryResult catloc= db.query(""
			 		+"select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses` "					
					+ " from `expensies` where `DateTime` BETWEEN '"+escapeSqlText(stday)+"'" 
					+ " and '"+escapeSqlText(endday)+"'"
					+" and `LocationID`='"+rl.getInt("ID")+"'"
					+" and `CategoryID`='"+mcatid+"'"
					+" and `Approved`=1");
					 catloc.next();
					 dtable[mar+1][2*mlocid+1]=catloc.getDouble("OpeExpenses")+"";
					 catloc.close();
				}
		
			 }
			 //close result sets
			 cl.close();
			 rl.close();
			 
			 //next, calculate row location total
			 //and put them in last summary row
			 double sumd;
			 // Sums each amount column over the category rows into the TOTAL row, including the
			 // All/Global column when present.
			 for(int y=1;y<cols;y=y+2)
			 {
				 sumd=0;
				 for(int x=1;x<rows_cat+1;x++)
				 {
					 sumd+=parseDoubleSafe(dtable[x][y]);
				 }
				 dtable[rows_cat+1][y]=sumd+"";
			 }
			 //calculate col row total
			 if(mTotal)
			 {
				 // The location amounts of each row, TOTAL included, go into column cols-1. The
				 // inner bound cols-1 keeps that column out of its own sum.
				 for(int x=1;x<rows_cat+2;x++)
				 {
					 sumd=0;
					 for(int y=1;y<cols-1;y=y+2)
					 {
						 sumd+=parseDoubleSafe(dtable[x][y]);
					 }
					 dtable[x][cols-1]=sumd+"";
				 }
				 
			 }
			 //calculate percent of each category
			 double oldsum;
			 // Percent column y is relative to the TOTAL of amount column y-1. For example, 25 of
			 // 200 gives 12.5. A zero total leaves the cell blank instead of dividing by zero.
			 for(int y=2;y<cols+2;y=y+2)
			 {
			 	//use the total of cat as base
			 	oldsum=parseDoubleSafe(dtable[rows_cat+1][y-1]);
			 	for(int x=1;x<rows_cat+1;x++)
			 	{
			 		if(oldsum==0)
			 		{
			 			dtable[x][y]="";
			 		}else{
			 			dtable[x][y]=parseDoubleSafe(dtable[x][y-1])/oldsum*100+"";
			 		}
			 	}
		 	}
			 //add formatting for all cells
			for(int x=1;x<rows_cat+2;x++)
			{
				for(int y=1;y<cols;y=y+2)
				{
					 dtable[x][y]=formatAmountPrefix(dtable[x][y],u.getCurrencyHtmlEntity());
				}
				for(int y=2;y<cols+2;y=y+2)
				{
					 dtable[x][y]=formatStringWithUnit(dtable[x][y],"%");
			 	}
		 }
			 
			 //done, now put it in body
			appendTableFull(body,removeZeroRows(dtable),false,true,true,1);
		
			break;
		case 5:
			break;
			case 4:
			break;
		
		default: //display only
                    
                    writeSearchBox(body, u, sn, new String[]{"callback","pU.ps."+sn+".drawchart"});
                    
                    renderLocationSelect(body, u);
                    renderBlankDateRange(body, u);
                    writeFetchDataForm(body, u, sn);
                    
                    //append chart scripts
                    appendString(body,""
                            	+ "                       <script>   pU.ps."+sn+".drawchart=function()\n"
			                                + "\t{"
                     + "var par=$('#"+sn+"charttarget');\n"
                     + "var ccc='.mdicell-body';"
			+ "if(pU.isbhtml) ccc='.content';"
			+ "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
			+ " if(w<700) w=700;"
			+ "var h=500;"
			+ "par.empty();\n"
			+ "var st= $('table',$('#"+sn+"datatarget')).eq(0)[0];\n"
			
			+" var rowcount=st.rows.length;\n"
			+" var colcount=st.rows[0].cells.length;\n"
			+ " for (var j = 1; j < colcount; j=j+2) {\n"
			+"    var locname=st.rows[0].cells[j].innerHTML;\n"
			+"    var newTable = '<table><thead><tr><th>Category</th><th>'+locname+'</th></tr></thead><tbody>'; \n"
			+"     for (var i = 2; i < rowcount-1; i++) {\n"
			+"        var cells = st.rows[i].cells;\n"
			+"       newTable += '<tr><td>' + cells[0].innerHTML + '</td><td>' + filter(cells[j].innerHTML) + '</td></tr>'; \n"

			+"   }\n"
			+"   newTable+='</tbody></table>';\n"
			+"   var locid=pU.hashCode(locname);\n"
			+"par.append('<div id=\""+sn+"chart_'+locid+'\"></div>');\n"
			+"drawPieChart($(newTable),'"+sn+"chart_'+locid,w,h,'Expense Chart for '+locname);"
			+"}\n"
			+ "\t}"
			+ "</script>    \n");
			
			break;	//end for repmode0
		}

		renderResponse(request, response,db,u,translateLabel(u,"Expense Analytics"), body,rpMode);	
	
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_ExpensesAnalytics";
    }

    // Doubles backslashes and single quotes for use inside a single-quoted SQL literal, so O'Brien
    // becomes O''Brien. A null input is returned as null.
    private static String escapeSqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
