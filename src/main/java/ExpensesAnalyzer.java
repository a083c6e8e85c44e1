/*
 * Serves the expense analysis page. With rpMode 1, 2 or 3 it sums approved expenses for each date
 * period and emits a table. That table has either a single amount column or one column per
 * selected category or subcategory. Modes 4 and 5 leave the body empty. Any other mode renders the
 * form: date and location fields, currency fields, radio buttons that show the category or
 * subcategory pickers, and a script that draws a line chart from the resulting table. Every path
 * ends in renderResponse.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpensesAnalyzer", urlPatterns = {"/Fin_ExpensesAnalyzer","/Fin_ExpensesAnalyzer.jsp"})
public class ExpensesAnalyzer extends BaseServlet {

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
		// Modes 2 and 3 fall through into the table-building path of mode 1.
		switch(rpMode)
		{
		case 2:
		case 3:
		case 1: //build the data table
			
			String stday=getStartDateFilter(request,u);
			String endday=getStopDateFilter(request,u);
			// The currency option defaults to 2 and is replaced only when a CurrencyOption
			// parameter is present; it selects the conversion expression appended to Amount.
			int currencyOption=2;
	        if(isNotNullString(getParamString(request, "CurrencyOption")))
	        {
	            currencyOption=getCurrencyOption(request);
	        }
			
	        String vtl=getScriptName(request);
			//check if date is blank put them to now
			if(isBlank(stday))stday=getUtcDateString();
			if(isBlank(endday))endday=getUtcDateString();
			
			String dateNow=getUtcDateString();
			// The end date is clamped to today when it lies in the future.
			if(DateRangeBuilder.isBefore(dateNow, endday))
			{
			  endday=dateNow;
			}
			
			if(isNotNullString(getParamString(request, "Currency")))
			{
				getAbsIntParam(request,"Currency");
			}
			
			//location filter
			 String wrloc=buildLocationFilter(request, u, db);
			
			//get currency id
				int cur=u.getCurrencyId();
				
				//get currency ratio property
				String mycurstring=getCurrencyColumnSql(currencyOption);
				
				//optional grouping by category or subcategory
				int mode=0;
				 // These three stay null in mode 0; mode 1 needs all of them to build the group
				 // columns and the per-column filter.
				 String filter_list=null;
				 String append_list=null;
				 String append_table=null;
				 // Mode 1 is entered when a grouping value is present; it drops back to 0 below if
				 // that value is neither CategoryID nor SubCategoryID.
				 if(isNotNullString(getParamString(request,"Category_SubCategoryName")))
				 {
				 	mode=1;
				 }
				 if(mode==1)
				 {
				 	// The accepted grouping value doubles as the expenses column name in the
				 	// per-column filter, so only the two compared names lead to mode 1.
				 	append_list=getParamText(request,"Category_SubCategoryName");
				 	if(equalsIgnoreCaseNullable(append_list,"CategoryID"))
				 	{
					 	// The selected category IDs are joined with commas, passed through
					 	// sanitizeIdList, and placed inside the IN (...) lists of both lookup
					 	// queries.
					 	filter_list=sanitizeIdList(joinArray(",", getParamValues(request,"CategoryIDs[]")));
					 	// This table supplies the names used as column headings.
					 	append_table="expense_category";
					 	
					}else if(equalsIgnoreCaseNullable(append_list,"SubCategoryID"))
				 	{
					 	filter_list=sanitizeIdList(joinArray(",", getParamValues(request,"SubCategoryIDs[]")));
					 	append_table="expense_subcategory";
					}else{
						// An unknown grouping value leaves filter_list and append_table null and
						// falls back to the single amount column.
						mode=0;
					}
				 }
				 
				int dat,datcount;
			//grouping of the date range, "0" when not given
			String ts=getParamString(request,"Grouping");
			if(isBlank(ts))
			{
				ts="0";
			}
			
			//split the date range into periods
                        DateRangeBuilder datecollector=new DateRangeBuilder(stday, endday, ts, db);
                        final String[] labels = datecollector.getLabels();
                            final String[] startDates = datecollector.getStartDates();
                            final String[] endDates = datecollector.getEndDates();    
                            datecollector.clear();
                            datecollector=null;
			
			String filter;
			datcount=lengthOf(labels);
			// The default table has two columns, label and amount, with one heading row plus one
			// row per period; mode 1 replaces it.
			String[][] repdata=new String[datcount+1][2];
			// ncsites holds one key per value column, and its length drives the inner loop; one
			// slot gives mode 0 a single pass.
			String[] ncsites=new String[1];
			
			//create date label
			repdata[0][0]="Dates"; //first label is date field
			// In mode 1 the groups are counted first so the table and keys can be allocated. For
			// example, 3 selected categories over 4 periods give a 5x4 table.
			if(mode==1)
			{
				int k=-1;
				//count the selected groups to size the table
				QueryResult countrs= db.query(""
				+" select count(`ID`) as `Data`"
				+ " from `"+append_table+"`"
				+" where `ID` in ("+filter_list+")");
				countrs.next();
				int ncats=countrs.getInt("Data");
				countrs.close();
				// Reallocating drops the heading set earlier, so "Dates" is written again on the
				// next lines.
				repdata=new String[datcount+1][ncats+1];
				ncsites=new String[ncats];
				repdata[0][0]="Dates";
				QueryResult catrs= db.query(""
				+" select `ID`, `Name`"
				+ " from `"+append_table+"`"
				+" where `ID` in ("+filter_list+")");
				// k runs from 0, so the n-th returned group gets key ncsites[k] and heading column
				// k+1.
				while(catrs.next())
				{
					k++;
					//use the ID as value for the filter
					ncsites[k]=catrs.getString("ID");
					
					//row 0 col 0 is date, the group names start at col 1
					repdata[0][k+1]=catrs.getString("Name");
				}
				catrs.close();
			}
			// In mode 0 the single key only makes the loop run once; the filter adds no group
			// clause, so its value never reaches the query.
			if(mode==0) 
			{
				ncsites[0]=u.getCurrencyEntityById(cur);
				repdata[0][1]="Amount"+' '
	            		+'('+u.getCurrencyEntityById(cur)+')';
			}
			
			//prepare for loop key
			int csitecount=lengthOf(ncsites);
			//loop date
			for(dat=0;dat<datcount;dat++)
			{
				//set current row date value
				repdata[dat+1][0]=labels[dat];
				//loop through the columns
				for(int k=0;k<csitecount;k++)
				{
					//0 column refer to labels except date, so we start from 1
					filter=""
				+ (mode==0?"":(" and `"+append_list+"`='"+ncsites[k]+"'"))
            
        		+ " and `DateTime` BETWEEN '"+startDates[dat]+"'"
        		+ " and '"+endDates[dat]+"'";
					
					//location filter
					if(isNotBlank(wrloc))
                                            {
                                                // The location filter compares LocationID with the
                                                // string built by buildLocationFilter.
                                                filter+=" and   `LocationID` = '"+wrloc+"'";
                                            }
                                        
					// Only approved expenses are summed; ifnull makes a period with no rows give 0
					// instead of NULL.
					QueryResult rsat= db.query(""
					+" select ifnull(sum( `Amount`"+mycurstring+") ,0) AS `Amount`"
					+ " FROM `expensies` where `Approved`=1  "+filter+"");
					// The aggregate always returns one row, so next() is not checked.
					rsat.next();
					
					repdata[dat+1][k+1]=formatNumber(rsat.getDouble("Amount"),2);
					rsat.close();
				}
			}
			
			//put table to output after processing
	appendTable(body,removeZeroRows(repdata));
		
			break;
		// Modes 4 and 5 output an empty body.
		case 5:
			break;
			case 4:
			break;
		
		default: //display only
			
                    // The callback points at the drawchart function defined in the script below.
                    writeSearchBox(body, u, sn, new String[]{"callback","pU.ps."+sn+".drawchart"});
                    
                    // Unlike the blank range on the other analyzer page, renderDateRange receives
                    // the request.
                    renderDateRange(request, body, u);
                    
                    renderLocationSelect(body, u);
                    appendCurrencyFields(body, u, sn);
			
			// The three radio values match the strings tested in the table path, and each onclick
			// shows only the matching picker block.
			writeFormGroupField(body,u,translateLabel(u,"Group By"),
			 "<span><input rbig=\"1\" type=\"radio\" name=\"Category_SubCategoryName\" value=\"\" checked=\"checked\" onclick=\"$('#"+sn+"SubCategoryGrouping').hide('slow');$('#"+sn+"CategoryGrouping').hide('slow')\" />"+translateLabel(u,"None")+"</span>"
			 	+"&nbsp;&nbsp;&nbsp;&nbsp;"
			 	+"<span><input rbig=\"1\" type=\"radio\" name=\"Category_SubCategoryName\" value=\"CategoryID\" onclick=\"$('#"+sn+"SubCategoryGrouping').hide('slow');$('#"+sn+"CategoryGrouping').show('slow')\" />"+translateLabel(u,"Category")+"</span>"
				+"&nbsp;&nbsp;&nbsp;&nbsp;"
				+"<span><input rbig=\"1\" type=\"radio\" name=\"Category_SubCategoryName\" value=\"SubCategoryID\" onclick=\"$('#"+sn+"CategoryGrouping').hide('slow'); $('#"+sn+"SubCategoryGrouping').show('slow')\"  />"+translateLabel(u,"SubCategory")+"</span>"
			);
				     
			//---define category fields, hide by default
		appendString(body,"          <div id=\""+sn+"CategoryGrouping\"  style=\"display:none;\">");
		//---category field
		writeFormGroupField(body,u,translateLabel(u,"Select Categories"),
		      "<select class=\"form-control select2\" name=\"CategoryIDs[]\" id=\""+sn+"CategoryID2\" multiple=\"multiple\" size=\"10\"></select>"
                      + ""
                      + "<script> pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1','"+sn+"CategoryID2')</script>");
		// This closes the category block and opens the subcategory block, hidden at first. Inside
		// it, the category select has no name, so it only reloads the subcategory list and is not
		// submitted.
		appendString(body,"          </div>     \n"
				+"<div id=\""+sn+"SubCategoryGrouping\" style=\"display:none;\">");
		//---category field
		//filter sub sections by categories
		
		writeFormGroupField(body,u,translateLabel(u,"Category"),
		"<select class=\"form-control\" id=\""+sn+"CategoryID\"\n"
   		+"onchange=\"pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID='+this.value,'"+sn+"SubCategoryID');\"\n"
   		+ " ></select>"
   		+"<script> pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1','"+sn+"CategoryID')</script>");
   		
		//---subcategory field
		writeFormGroupField(body,u,translateLabel(u,"Select SubCategories"),
		     "<select class=\" form-control select2\" name=\"SubCategoryIDs[]\" id=\""+sn+"SubCategoryID\" multiple=\"multiple\" size=\"10\" ></select>");
			
		// This closes the subcategory block opened above.
		appendString(body,"</div>");
                        
		// The Aggregate By select posts Grouping, which becomes the period split passed to
		// DateRangeBuilder.
		writeFormGroupField(body,u,translateLabel(u,"Aggregate By"),
			"<select class=\"form-control\" name=\"Grouping\" id=\""+sn+"Grouping\">"
			 
                            + ""+buildFrequencyOptions(u)+""
                            + "</select>");
                        
                        writeFetchDataForm(body, u, sn);
                        
                        //append chart scripts
                        appendString(body,""
                            		+ "                     \n"
                            		+"     <script> "
			                                + "\t\t\t\t   pU.ps."+sn+".drawchart=function()\n"
			                                + "\t{\t\t\t\n"
                                                        + "\t//alert('Draw chart caled');\n"
                                                        + "\t//return;\n"
                                                        + "\tvar titleY='Amount';\n"
                                                        + "\tif($$$('"+sn+"CurrencyID')!=\"\") titleY+=' Spent ('+getelementattr($$('"+sn+"CurrencyID'),'valuename')+')';\n"
                                                        + "var par=$('#"+sn+"charttarget');\n"
                                                        + "var ctable=$('#"+sn+"datatarget');\n"
			+ "ctable.prepend('                      <h3 class=\"name underline\">"+translateLabel(u,"Chart Table")+"</h3>  ');\n"
			+ "var ccc='.mdicell-body';"
			+ "if(pU.isbhtml) ccc='.content';"
			+ "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
			+ " if(w<700) w=700;"
			+ "var h=500;"
			+ " drawLineChart(\n"				
			+ "\t\t\t\t$('table',$('#"+sn+"datatarget')).eq(0)\n"
			+ "\t\t\t\t,par.attr('id')\n"
			+ "\t\t\t\t,w\n"
			+ "\t\t\t\t,h\n"
			+ "\t\t\t\n"
			+ "\t\t\t\t,titleY\n"
			+ "\t\t\t\t,'Date'\n"
			+ "\t\t\t\t,'Expense Analyzer'\n"
			+ "\t\t\t\t\n"
			+ "\t\t\t\t);\n"
			+ "\t\t}\n"
			+ "</script>    \n");
			
			break;	//end for repmode0
		}

		// The title is localised and rpMode is forwarded along with the built body.
		renderResponse(request, response,db,u,translateLabel(u,"Expense Analyzer"), body,rpMode);	
	
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_ExpensesAnalyzer";
    }
}
