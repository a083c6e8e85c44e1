/*
 * Serves the discount analysis page. With rpMode 1, 2 or 3 it splits the requested date range into
 * periods and, for each period, sums invoice discounts through the chosen currency column. It also
 * gives each period's discount as a percent of the gross amount and emits the result as a table.
 * Modes 4 and 5 leave the body empty. Any other mode renders the search form and a script that
 * draws a line chart from the first table in the data target element. Every path ends in
 * renderResponse, with the mode passed along.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_DiscountAnalyzer", urlPatterns = {"/Fin_DiscountAnalyzer","/Fin_DiscountAnalyzer.jsp"})
public class DiscountAnalyzer extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,MySqlDatabase db,UserContext u)
    {
       renderPage(request, response, u, db);
       
       //set page access level
       hasModuleAccess(request, u, db, "146",true);
       
       
       //get script name used as prefix in input/selector
       String sn=getScriptName(request);
        //body of the page, this string will be output to browser at end
		StringBuilder body=new StringBuilder();		
		
		//get rpmode to decide what to do
		int rpMode=getIntParam(request,"rpMode");
		// Modes 2 and 3 fall through to mode 1, so all three build the same table.
		switch(rpMode)
		{
		case 2:
		case 3:
		case 1: //build the data table
			
			String stday=getStartDateFilter(request,u);
			String endday=getStopDateFilter(request,u);
			// The currency option stays 2 unless a CurrencyOption parameter is present; that
			// option picks the SQL column expression used to convert amounts.
			int currencyOption=2;
	        if(isNotNullString(getParamString(request, "CurrencyOption")))
	        {
	            currencyOption=getCurrencyOption(request);
	        }
			
	        String vtl=getScriptName(request);
			// A blank start or end date becomes the current UTC date, so with no dates given the
			// range covers just today.
			if(isBlank(stday))stday=getUtcDateString();
			if(isBlank(endday))endday=getUtcDateString();
			String dateNow=getUtcDateString();
			// An end date later than today is clamped to today, so periods never reach into the
			// future.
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
			 String[][] repdata;
			//get currency id
				int cur=u.getCurrencyId();
				
				//get currency ratio property
				String mycurstring=getCurrencyColumnSql(currencyOption);
				
				int dat,datcount;
			//grouping of the date range, "0" when not given
			String ts=getParamString(request,"Grouping");
			// A missing Grouping value becomes "0" before it is handed to DateRangeBuilder as the
			// way to split the range.
			if(isBlank(ts))
			{
				ts="0";
			}
			
			//split the date range into periods
                        DateRangeBuilder datecollector=new DateRangeBuilder(stday, endday, ts, db);
                        // The three arrays are read out before clear() is called, because the
                        // builder is released right after.
                        final String[] labels = datecollector.getLabels();
                            final String[] startDates = datecollector.getStartDates();
                            final String[] endDates = datecollector.getEndDates();    
                            datecollector.clear();
                            datecollector=null;
			
			// The table has one heading row plus one row per period, with three columns: label,
			// discount and percent. For example, 4 periods give a 5x3 table.
			datcount=lengthOf(labels);
			repdata=new String[datcount+1][3];
			
			//create date label
			repdata[0][0]="Dates"; //first label is date field
			// The discount heading shows the currency entity for the user's currency id.
			repdata[0][1]="Discounts"+' '
            		+'('+u.getCurrencyEntityById(cur)+')';
			repdata[0][2]="%";
			//loop date
			for(dat=0;dat<datcount;dat++)
			{
				//set current row date value
				repdata[dat+1][0]=labels[dat];
				
				{
					// The filter starts with " and" because it is appended after "where 1 >0",
					// which always holds.
					String filter=""
        		+ " and `DateTime` BETWEEN '"+startDates[dat]+"'"
        		+ " and '"+endDates[dat]+"'";
					//location filter
					if(isNotBlank(wrloc))
                                            {
                                                filter+="" +" and   `LocationID` = '"+wrloc+"'";
                                            }
					//discounts and their share of the full invoice amount
					QueryResult rsat= db.query(""
					+ " select "
					+ " ifnull(sum( (`Discount`)"+mycurstring+"),0) AS `Discounts`"
                                        +", ifnull(sum( (`Total`+`Vat`+`Discount`)"+mycurstring+"),1) AS `AllTotal`"
					+ " FROM `invoice` where 1 >0 "+filter+"");
					// An aggregate query without GROUP BY returns exactly one row, so next() is
					// called without checking its result.
					rsat.next();
					repdata[dat+1][1]=formatNumber(rsat.getDouble("Discounts"),2);
                                        // Percent is Discount / (Total+Vat+Discount) * 100. For
                                        // example, Discount 10, Total 80 and Vat 10 give
                                        // 10/100*100 = 10.00. AllTotal falls back to 1 when no
                                        // rows match, so an empty period yields 0 rather than a
                                        // division by zero.
                                        repdata[dat+1][2]=formatNumber(rsat.getDouble("Discounts")/rsat.getDouble("AllTotal")*100,2);
					rsat.close();
				}
			}
			
			//put table to output after processing
	appendTable(body,removeZeroRows(repdata));
		
			break;
		// Modes 4 and 5 add nothing to the body.
		case 5:
			break;
			case 4:
			break;
		
		default: //display only
			
                    // The callback names pU.ps.<sn>.drawchart, the function defined by the script
                    // appended below, so submitting the search can trigger the chart.
                    writeSearchBox(body, u, sn, new String[]{"callback","pU.ps."+sn+".drawchart"});
                    renderBlankDateRange(body, u);
                    
                    renderLocationSelect(body, u);
                    //location support
                    appendCurrencyFields(body, u, sn);
                    
			// The Grouping select posts the value read back as ts in the table modes.
			writeFormGroupField(body,u,translateLabel(u,"Aggregate By"),
			"<select class=\"form-control\" name=\"Grouping\" id=\""+sn+"Grouping\">"
                                    + ""+buildFrequencyOptions(u)+""
                            + "</select>");
                        
                        writeFetchDataForm(body, u, sn);
                        
                        //append chart scripts
                        appendString(body,""
                            		+"     <script> "
			                                + "\t\t\t\t   pU.ps."+sn+".drawchart=function()\n"
			                                + "\t{\t\t\t\n"
                                                        + "\t//alert('Draw chart caled');\n"
                                                        + "\t//return;\n"
                                                        + "\ttitleY='Discounts';\n"
                                                        
                                                        + "\tif($$$('"+sn+"CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('"+sn+"CurrencyID'),'valuename')+')';\n"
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
			+ "\t\t\t\t,'Discounts Analyzer'\n"
			+ "\t\t\t\t\n"
			+ "\t\t\t\t);\n"
			+ "\t\t}\n"
			+ "</script>    \n");
			
			break;	//end for repmode0
		}

		// The page title is localised and rpMode is passed on, so the response can tell table
		// output apart from the form page.
		renderResponse(request, response,db,u,"Discounts "+translateLabel(u,"Analysis"), body,rpMode);	
	
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_DiscountAnalyzer";
    }
}
