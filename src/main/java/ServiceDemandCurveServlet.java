/*
 * Builds a two-column table of summed quantity by date for the chosen ServiceID, or, in any other
 * mode, the form and script that chart it as an area chart. In modes 1 to 3, a blank Grouping runs
 * one query grouped by `DateTime`. A non-blank Grouping instead splits the range with
 * DateRangeBuilder and runs one sum query per period. Both paths write rows into the same table
 * and leave out rows whose quantity is 0. Blank dates carry the text UTC_DATE() until the
 * ungrouped branch swaps it for a date string.
 */
import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_ServDemandCurve", urlPatterns = { "/Admin_ServDemandCurve", "/Admin_ServDemandCurve.jsp" })
public class ServiceDemandCurveServlet extends BankedCashServlet {

    
   
   
   @Override
public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dbtr, UserContext user)
      {	
	   
           

        renderPage(request,response,user,dbtr);
        int accessid=65;
 hasModuleAccess(request,user,dbtr, accessid+"",true);		
		//Page details for menu
		String rpMenuPage=getScriptName(request);
        StringBuilder out=new StringBuilder();
        
        QueryResult rw;
        

        int rpMode=(getIntParam(request,"rpMode"));
         switch(rpMode)
		 {
		case 5:case 4:
			
			
			
	break;
			case 1:case 2:case 3:
                
                // Unlike the comparison report, ServiceID is passed whole as a single filter value
                // rather than split into separate ids.
                String xproductidtxt=getParamString(request,"ServiceID");
                
                String slocationid=buildLocationFilter(request,user,dbtr);
                String startDate=getStartDateFilter(request,user);
		String stopDate=getStopDateFilter(request,user);
                // Blank dates hold the marker text UTC_DATE(). Only the ungrouped branch replaces
                // it with a date string; the grouped branch hands it to DateRangeBuilder
                // unchanged.
                if(isBlank(startDate)) startDate="UTC_DATE()";
                if(isBlank(stopDate)) stopDate="UTC_DATE()";
                if( isNotNullString(getParamString(request,"Currency")))
                {getAbsIntParam(request,"Currency");}
                        

              // The table and its header are opened before either branch, and both branches add
              // only body rows, which are closed after the branch.
              appendString(out,"<table class=\"table table-condensed table-striped table-hover\" id=\""+rpMenuPage+"charttable\">"
                        + "<thead>"
                        + "<tr>"
                        + "    <th>"+translateLabel(user,"Date")+"</th>"
                        + "    <th>"+translateLabel(user,user.getInvoiceLabel())+" Qty"+"</th>"
                        + "</tr>"
                        + "</thead>"
                        +"<tbody>"
                        );
                 
		// A blank Grouping selects the single grouped query; any other value selects per-period
		// queries, with no default value applied.
		if(isBlank(getParamString(request,"Grouping")))
                {
                  String xx_date0=startDate;
                  String xx_date1=stopDate;

                         // The marker check ignores case, so "utc_date()" is replaced too.
                         if(equalsIgnoreCaseNullable(xx_date0,"UTC_DATE()"))
                         {xx_date0=getUtcDateString();}
                         if(equalsIgnoreCaseNullable(xx_date1,"UTC_DATE()"))
                         {xx_date1=getUtcDateString();}

                           
                           HashMap<String,String> wfilters1=new HashMap<String,String>();
                        if(isNotBlank(slocationid))wfilters1.put("LocationID",slocationid);
                        // The filter map is built once for the whole range here, rather than once
                        // per period.
                        wfilters1.put("ServiceID",xproductidtxt);
                        wfilters1.put("startDate",xx_date0);
                        wfilters1.put("stopDate",xx_date1);
                        wfilters1.put("DateObject","DateTime");
                        
                          // The builder's text is followed by " where 1 >0", then rows are grouped
                          // by `DateTime` and sorted ascending; the Date column shows the date
                          // part of `DateTime`.
                          rw=dbtr.executeQuery("select " 
                                + " Date( `DateTime` ) AS `Date` ,"
                                + " "
                                + " ifnull(sum( `Qty` ),0) AS `Qty` , "
                                + SqlQueries.buildServiceItemsAmountQuery(false, false,wfilters1)
                                + " where 1 >0"
                                + " GROUP BY `DateTime`"
                                + " ORDER BY `DateTime` ASC	 "
                        );
                
                         while( rw.next() )
                         { 
                             // Dates whose summed quantity is 0 are left out of the table, and so
                             // out of the chart.
                             if(rw.getInt("Qty")==0) continue;
                             appendString(out,"<tr>"
                                            +"<td>"+rw.getString("Date")+"</td>"
                                            +"<td>"+rw.getString("Qty")+"</td>"
                                           +"</tr>");
                         }
                     rw.close();
                }
                else
                {
                    
                                String xstartDate=startDate;
		String xstopDate=stopDate;
		
		
		String xgrouping_opt=getParamString(request,"Grouping");
                
		// Here Grouping is non-blank and is passed to DateRangeBuilder together with dates that
		// may still hold the marker text.
		DateRangeBuilder xdrb=new DateRangeBuilder(xstartDate,xstopDate,xgrouping_opt,dbtr);
                    

                    
		String[] beforelabels=xdrb.getLabels();
		String[] beforestartDates=xdrb.getStartDates();
		String[] beforeendDates=xdrb.getEndDates();


            xdrb.clear();
		
               
		// The labels, start dates and end dates are read in parallel by index, so row i pairs
		// beforelabels[i] with beforestartDates[i] and beforeendDates[i].
		int ixrows=lengthOf(beforelabels);
		

                


                for(int i=0;i<ixrows;i++) 
                 {
                            
                             HashMap<String,String> wfilters1=new HashMap<String,String>();
                                if(isNotBlank(slocationid))wfilters1.put("LocationID",slocationid);
                                wfilters1.put("ServiceID",xproductidtxt);
                                wfilters1.put("startDate",beforestartDates[i]);
                                wfilters1.put("stopDate",beforeendDates[i]);
                                wfilters1.put("DateObject","DateTime");    
                            
                            
                            // One sum query runs per period; ifnull makes a period with no rows
                            // read as 0.
                            rw=dbtr.executeQuery(" select ifnull(sum( `Qty` ),0) AS `Qty` , "+SqlQueries.buildServiceItemsAmountQuery(false, false,wfilters1 ));
                            rw.next();    
                                    // Periods with zero quantity are skipped, so the table lists
                                    // only periods with demand, in period order.
                                    if(rw.getInt("Qty")==0) continue;
                                    else
                                    {
                                        appendString(out,"<tr>"
                                            +"<td>"+beforelabels[i]+"</td>"
                                            +"<td>"+ rw.getInt("Qty")+"</td>"
                                           +"</tr>");
                                    }
                                    rw.close();
                    
                    
                 }
                
                }
                

                  // Closes the body and table opened before the branch, whichever branch ran.
                  appendString(out,"</tbody></table>");
                  
         break;      
                  default: 
                      
                      // The callback points to the drawchart function defined in the script below.
                      writeSearchBox(out,user,rpMenuPage,(new String[]{"callback","pU.ps."+rpMenuPage+".drawchart"}));
	   
                            
                            // The popup picker is prefilled with the sanitized ServiceID from the
                            // request, or left empty when none was sent.
                            renderPopupPicker( out,  user,  "servicepicker",  "ServiceID",  isNotNullString(getParamString(request,"ServiceID") )?getSanitizedParam(request,"ServiceID"):"", translateLabel(user,user.getServiceLabel())+"-ID");
                             
			 
                             appendCurrencyFields(out,user,rpMenuPage);
                             
                             renderBlankDateRange(out,user);

                             writeFormGroupField(out,user,translateLabel(user,"Aggregate By"),"<select class=\"form-control\" name=\"Grouping\" id=\""+rpMenuPage+"Grouping\">"+buildFrequencyOptions(user)+"</select>");
                             
                             writeFetchDataForm(out,user,rpMenuPage);
                             
                             //chart script
                              appendString(out,"<script> "
                                      + "\t\t\t\t   pU.ps."+rpMenuPage+".drawchart=function()\n"
					+"	{			\n"						
					+"	//alert('Draw chart caled');\n"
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


					+"  drawAreaChart(\n"
					+"				$('table',$('#"+rpMenuPage+"datatarget')).eq(0)\n"
					+"				,par.attr('id')\n"
					+"				,w\n"
					+"				,h\n"
					+"				,titleY\n"
					+"				,'Date'\n"
					+"				,'"+user.getServiceLabel()+" Demand Curve'\n"
					+"				\n"
					+"				);\n"
					+"\t\t}\n"
                                        + "</script> \n");
                              
                             
                             
         
                 break;
         }//end switch
		
// The title is the service label followed by the translated "Demand Curve".
renderResponse( request, response, dbtr,user, user.getServiceLabel()+" "+translateLabel(user,"Demand Curve"),out,rpMode);
        
    }    
    
    
    
    
}
