/*
 * Builds a table comparing the summed quantity of several chosen services period by period, or, in
 * any other mode, the search form and chart script that request that table. In modes 1 to 3,
 * DateRangeBuilder cuts the date range into periods, the services listed in ServiceID become
 * columns, and one quantity query runs for each period and service. The filled grid is passed
 * through removeZeroRows and written to the output. The default mode writes a search form whose
 * callback draws a line chart from that table, and every mode ends in renderResponse.
 */
import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_ServDemandCompare", urlPatterns = { "/Admin_ServDemandCompare", "/Admin_ServDemandCompare.jsp" })
public class ServiceDemandCompareServlet extends BankedCashServlet {

   @Override
public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dbtr, UserContext user)
      {	
	   
           

        renderPage(request,response,user,dbtr);
        int accessid=66;
 hasModuleAccess(request,user,dbtr, accessid+"",true);		
		//Page details for menu
		String rpMenuPage=getScriptName(request);
        StringBuilder out=new StringBuilder();
        
        QueryResult rw;
        

        // rpMode picks the output: 4 and 5 add nothing, 1 to 3 build the data table, and any other
        // value writes the search form.
        int rpMode=(getIntParam(request,"rpMode"));
         switch(rpMode)
		 {
		case 5:case 4:
			
			
			
	break;
			case 1:case 2:case 3:
                
                String xproductidtxt=getParamString(request,"ServiceID");
                
                String slocationid=buildLocationFilter(request,user,dbtr);
                String startDate=getStartDateFilter(request,user);
		String stopDate=getStopDateFilter(request,user);
                // Blank dates fall back to today's UTC date string, so DateRangeBuilder is always
                // given both ends of the range.
                if(isBlank(startDate)) startDate=getUtcDateString();
                if(isBlank(stopDate)) stopDate=getUtcDateString();
                
                if( isNotNullString(getParamString(request,"Currency")))
                {getAbsIntParam(request,"Currency");}
                // A non-null LocationID parameter replaces the filter built by buildLocationFilter
                // above.
                if( isNotNullString(getParamString(request,"LocationID"))){  slocationid=(getSanitizedParam(request,"LocationID"));}
                
           // the service list goes into the SQL text, so only plain id lists are accepted
           if(isNotBlank(xproductidtxt) && xproductidtxt.matches("[0-9,\\s]+")){
                String xstartDate=startDate;
		String xstopDate=stopDate;
		
		
		String xgrouping_opt=getParamString(request,"Grouping");
                // A blank Grouping becomes "0" before it reaches DateRangeBuilder.
                if(isBlank(xgrouping_opt)) xgrouping_opt="0";
		DateRangeBuilder xdrb=new DateRangeBuilder(xstartDate,xstopDate,xgrouping_opt,dbtr);
                    

                    
		// The three arrays are used in parallel by the period index i below, and they are read
		// before clear() is called on the builder.
		String[] beforelabels=xdrb.getLabels();
		String[] beforestartDates=xdrb.getStartDates();
		String[] beforeendDates=xdrb.getEndDates();

		xdrb.clear();
                
		
               int ixrows=0;int ixcols=0;
		String xitemlabels[]=null;
                
                
                 // The id list has already passed the digits, commas and whitespace check, so it
                 // goes into the IN clause as written; this count sets the number of service
                 // columns.
                 rw=dbtr.executeQuery(" select count(`ID`) as `Data` from `services` "+ " where `ID` in ("+xproductidtxt+")");
                 rw.next();
                 ixcols=rw.getInt("Data");
                 // ixrows is the number of period labels, one table row each.
                 ixrows=lengthOf(beforelabels);
                 rw.close();
                 
                // One extra row holds the header and one extra column holds the period labels. For
                // example, 3 periods and 2 services give a 4 by 3 grid, with "Dates" at [0][0],
                // names at [0][1] and [0][2], and labels at [1][0] to [3][0].
                String datatable[][]=new String[ixrows+1][ixcols+1];
                
                xitemlabels=new String[ixcols];
                
               datatable[0][0]=("Dates");
                 // The counter starts at -1, so the first service goes into xitemlabels[0] and
                 // header column 1; ids keep result order, so column m+1 always matches
                 // xitemlabels[m].
                 int ixcols1=-1;
                  rw=dbtr.executeQuery(" select `ID`, `Name` from `services` "+ " where `ID` in ("+xproductidtxt+")");
                 while(rw.next() )
                 {
                    ixcols1++;
                    xitemlabels[ixcols1]=rw.getString("ID");
                    datatable[0][ixcols1+1]=(rw.getString("Name"));
                            
                 }
                 rw.close();
                 
              
                // One query runs per cell, so 12 periods and 5 services mean 60 queries.
                for(int i=0;i<ixrows;i++) 
                {
                    datatable[i+1][0]=(beforelabels[i]);

			for(int m=0;m<ixcols;m++)
			{		
				String tempresult="";

				//query info here
                                String witem=xitemlabels[m];
                                
                                // A new filter map is built for each cell; LocationID is set only
                                // when the filter is not blank, and DateObject is passed as
                                // "DateTime".
                                HashMap<String,String> wfilters1=new HashMap<String,String>();
                                if(isNotBlank(slocationid))wfilters1.put("LocationID",slocationid);
                                wfilters1.put("ServiceID",witem);
                                wfilters1.put("startDate",beforestartDates[i]);
                                wfilters1.put("stopDate",beforeendDates[i]);
                                wfilters1.put("DateObject","DateTime");
                                
                                
                                // ifnull turns an empty sum into 0, so a period with no matching
                                // rows still yields a number for the cell.
                                rw=dbtr.executeQuery("select ifnull(sum( `Qty` ),0) AS `Qty` , "+SqlQueries.buildServiceItemsAmountQuery(false, false,wfilters1 ));
                                
                                     rw.next();
                                    tempresult=(rw.getInt("Qty")*1)+"";
                               
                                
                                datatable[i+1][m+1]=(tempresult);
                                rw.close();

			}

		}
                
            rw.close();
            
            // The grid goes through removeZeroRows before being written as an HTML table into out.
            appendTable(out,removeZeroRows(datatable));
           }
               break;      
                  default:
                        //Default Search Box
							 writeSearchBox(out,user,rpMenuPage,(new String[]{"callback","pU.ps."+rpMenuPage+".drawchart"}));
	   
                            
                            // The multi-select supplies the ServiceID list that modes 1 to 3 read.
                            renderMultiSelectPicker( out,  user,  "servicepicker",  "ServiceID",  "", translateLabel(user,user.getServiceLabel())+"(s)", false);
                             
                             appendCurrencyFields(out,user,rpMenuPage);
                             
                             renderBlankDateRange(out,user);

                             
                             // The select is named Grouping, the parameter the data modes read.
                             writeFormGroupField(out,user,translateLabel(user,"Aggregate By"),"<select class=\"form-control\" name=\"Grouping\" id=\""+rpMenuPage+"Grouping\">"+buildFrequencyOptions(user)+"</select>");
                             
                             
                             
                             writeFetchDataForm(out,user,rpMenuPage);
                             
                             //chart script
                              appendString(out,"                  <script> "
                                      + "\t\t\t\t   pU.ps."+rpMenuPage+".drawchart=function()\n"
					+"	{			\n"						
					+"	//alert('Draw chart caled');\n"
					+"	//return;\n"
					+"	var titleY='Qty';\n"
					+"	if($$$('"+rpMenuPage+"CurrencyID')!=\"\") titleY+=' Invoiced ('+getelementattr($$('"+rpMenuPage+"CurrencyID'),'valuename')+')';\n"
					+"var par=$('#"+rpMenuPage+"charttarget');\n"
					+"var ctable=$('#"+rpMenuPage+"datatarget');\n"
					+"ctable.prepend('                      <h3 class=\"name underline\">"+translateLabel(user,"Chart Table")+"</h3>  ');\n"
					+"var ccc='.mdicell-body';"
					+"if(pU.isbhtml) ccc='.content';"
					+"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
					+" if(w<700) w=700;"

					+"var h=500;"


					+"  drawLineChart(\n"
					+"				$('table',$('#"+rpMenuPage+"datatarget')).eq(0)\n"
					+"				,par.attr('id')\n"
					+"				,w\n"
					+"				,h\n"
					+"			\n"
					+"				,titleY\n"
					+"				,'Date'\n"
					+"				,'"+user.getServiceLabel()+" Demand Comparison'\n"
					+"				\n"
					+"				);\n"
					+"\t\t}\n"
                                        + "</script>  \n");
                              
                             
                          
         
         
         }//end switch
		
// The page title is the service label with an appended "s", followed by the translated "Demand
// Comparison".
renderResponse( request, response, dbtr,user, user.getServiceLabel()+"s "+translateLabel(user,"Demand Comparison"),out,rpMode);
        
    }    
    
    
   

    
}
