/*
 * Serves a raw-material intake report: modes 1 to 3 query purchased quantity and average converted
 * unit price for a material over a date range and render them as an HTML table, and the default
 * mode renders the search form plus a script that draws an area chart from that table. Each
 * request first calls renderPage and the module access check, then a switch on rpMode fills one
 * StringBuilder, which renderResponse sends with a translated title and the mode. Rows are either
 * one per purchase date or one per period from DateRangeBuilder, depending on whether Grouping was
 * sent. Modes 4 and 5 send an empty body.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="RawM_StockIntakeCurve",urlPatterns={"/RawM_StockIntakeCurve","/RawM_StockIntakeCurve.jsp"})
public class RawMaterialIntakeCurveServlet extends BaseServlet {

  @Override
  public void processRequest(HttpServletRequest request,HttpServletResponse response,MySqlDatabase d,UserContext userContext){
   

	  renderPage( request, response,userContext,d);

       hasAnyModuleAccess(request,userContext,d,"124,126,125,127", true);


	  String scriptName = getScriptName(request);
	  StringBuilder b=new StringBuilder();
	  // rpMode picks the output: 1 to 3 build the data table, 4 and 5 add nothing, and any other
	  // value renders the search form and chart script.
	  int tableID=getIntParam(request,"rpMode");
      
	  switch (tableID) {

	  case 1:
	  case 2:
	  case 3:
		  
   		  String rid=isNotNullString(getParamString(request,"RawMaterialID")) ? getSanitizedParam(request,"RawMaterialID") : "";
   		 String scLocationsF  =buildLocationFilter(request, userContext, d, "124,126");

		  String startDate=getStartDateFilter(request,userContext);
		  String stopDate=getStopDateFilter(request,userContext);
		  int i=0;


		  // A blank date becomes the SQL expression UTC_DATE(), so an unset range means today.
		  if(isBlank(startDate))  startDate="UTC_DATE()";
		  if(isBlank(stopDate))  stopDate="UTC_DATE()";
	       if(isNotNullString(getParamString(request,"Currency"))){
		   getAbsIntParam(request,"Currency");


	      }

		  appendString(b, "<table class=\"table table-condensed table-striped table-hover\" id=\""+scriptName+"charttable\">"+
				  "<thead>"+
			  	  "<tr>"+
				  "    <th>"+
			  		translateLabel(userContext, "Date")+"</th>"+
					"    <th>"+
					(translateLabel(userContext, "Qty")) +"</th>"+
					"    <th>"+
					(translateLabel(userContext, "Price") +"("+userContext.getCurrencyHtmlEntity()+")</th>" )+
					"</tr>"+
					"</thead>"+
					"<tbody>");

               // With no Grouping, one query groups by DatePurchased. With a Grouping, the range
               // is split into labelled periods and one query runs per period.
               if(isBlank(getParamString(request,"Grouping"))){

    		 // The filter map needs a literal date, so the UTC_DATE() placeholder is swapped for
    		 // the current UTC date string here.
    		 String sd1=equalsIgnoreCaseNullable(startDate, "UTC_DATE()")?getUtcDateString():startDate;

    		 String ed1=equalsIgnoreCaseNullable(stopDate, "UTC_DATE()")?getUtcDateString():stopDate;
				 Map<String,String> filters = new HashMap<String,String>();

    			if(isNotBlank(scLocationsF)) filters.put("LocationID", scLocationsF);

    		filters.put("RawMaterialID", rid);

 			   filters.put("startDate", sd1);
						  		filters.put("stopDate", ed1);

						  		filters.put("DateObject", "DatePurchased");

								 // Price is the average of UnitCostPrice times ToGCRate, so it is
								 // in the converted currency. ifnull makes a date with no summed
								 // quantity read 0 rather than null.
								 QueryResult rs=d.executeQuery( " select "+
			  			" `DatePurchased`  AS `Date` , "+
                       " ifnull(sum( `Qty` ),0) AS `Qty` ,"+
                " avg( `UnitCostPrice`*`ToGCRate` ) AS `Price` "+

				SqlQueries.buildRawMaterialIntakeQuery(false, "0", filters)+" where 1 >0 "+

				" GROUP BY `DatePurchased`"+

				" ORDER BY `DatePurchased` ASC\t ");

						while(rs.next()){
						// Dates whose summed quantity reads 0 are left out of the table, and so
						// out of the chart.
						if(rs.getInt("Qty")==0) continue;

				appendString(b, "<tr><td>"+rs.getString("Date")+"</td><td>"+rs.getString("Qty")+"</td>"+
							"<td>"+rs.getString("Price")+"</td></tr>");
        		   }
						rs.close();
			}else{


						// In grouped mode the dates go to DateRangeBuilder as they are, so a blank
						// date arrives as the text UTC_DATE().
						String sd1=startDate;
			    		String ed1=stopDate;
						String Grouping=getParamString(request,"Grouping");
						DateRangeBuilder builder=new DateRangeBuilder(sd1,ed1,Grouping,d);
						String[] lvs=builder.getLabels();
						String[] sds=builder.getStartDates();
						String[] eds=builder.getEndDates();
			    		// The three arrays are parallel: for period k, lvs[k] is the row label and
			    		// sds[k] to eds[k] is the range queried. They are read out before the
			    		// builder is cleared.
			    		builder.clear();
			    		builder=null;
			    		int size=lengthOf(lvs) ;

			    		for (int k = 0; k <size; k++) {

							Map<String,String> filters = new HashMap<String,String>();

   						if(isNotBlank(scLocationsF)) filters.put("LocationID", scLocationsF);

   						filters.put("RawMaterialID", rid);

 			   filters.put("startDate", sds[k]);

						  		filters.put("stopDate", eds[k]);

						  		filters.put("DateObject", "DatePurchased");
			    			QueryResult rs=d.executeQuery("select ifnull(sum( `Qty` ),0) AS `Qty`  "+
                       ",  avg( `UnitCostPrice`*`ToGCRate` ) AS `Price` "+
            				SqlQueries.buildRawMaterialIntakeQuery(false, "0", filters));

							// Only the first row of each period query is read. The table gets a
							// row for that period only when its summed quantity is not 0.
							rs.next();
										if(rs.getInt("Qty")!=0)

								appendString(b, "<tr><td>"+lvs[k]+"</td>"+
										"<td>"+rs.getInt("Qty")+"</td>"+
										"<td>"+rs.getString("Price")+"</td></tr>");
											rs.close();
							}

						}

				appendString(b,"</tbody></table>");

			break;

case 4:
case 5:
break;

default:

	// The search form's callback is pU.ps.<scriptName>.drawchart, which the script appended below
	// defines.
	writeSearchBox(b,userContext,scriptName,"callback","pU.ps."+scriptName+".drawchart");



			 renderPopupPicker(b, userContext, "rawmaterialpicker", "RawMaterialID", isNotNullString(getParamString(request,"RawMaterialID")) ? getSanitizedParam(request,"RawMaterialID") : "", translateLabel(userContext, userContext.getMaterialLabel())+"-ID");

			 renderLocationSelect(b, userContext,"124,126");

			 appendCurrencyFields(b, userContext,scriptName);
			 renderBlankDateRange(b, userContext);








	writeFormGroupField(b, userContext , translateLabel(userContext, "Aggregate By"),  "<select class=\"form-control\" name=\"Grouping\" id=\""+scriptName+"Grouping\">"+
			buildFrequencyOptions(userContext) + "</select>");

	writeFetchDataForm(b,userContext,scriptName);


		// drawchart takes the first table inside the <scriptName>datatarget element (the table
		// from modes 1 to 3). It sets width to 96% of the enclosing container, with a minimum of
		// 700, and height to 500, then draws Qty against Date.
		appendString(b, "                  <script> \t\t\t\t"+
				 "   pU.ps."+scriptName+".drawchart=function()\n"+
			   "\t{\t\t\t\n"+
		       "\t//alert('Draw chart caled');\n"+
		       "\tvar titleY='Qty';\n"+
		       "var par=$('#"+scriptName+"charttarget');\n"+
		       "var ctable=$('#"+scriptName+"datatarget');\n"+
		       "ctable.prepend('<h3 class=\"name underline\">"+translateLabel(userContext, "Chart Table")+"</h3>  ');\n"+
		   ("var ccc='.mdicell-body';")+
		   ("if(pU.isbhtml) ccc='.content';")+
		       "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"+
		       " if(w<700) w=700;"+
		       "var h=500;"+
		   		"  drawAreaChart(\n"+

				"\t\t\t\t$('table',$('#"+scriptName+"datatarget')).eq(0)\n"+
					"\t\t\t\t,par.attr('id')\n"+
						"\t\t\t\t,w\n"+
							"\t\t\t\t,h\n"+
								"\t\t\t\t,titleY\n"+
								"\t\t\t\t,'Date'\n"+
								"\t\t\t\t,'"+translateLabel(userContext, userContext.getMaterialLabel())+" Intake Analysis'\n"+
								"\t\t\t\t\n"+
								"\t\t\t\t);\n"+
								"\t\t}\n"+"</script> \n");
			 break;
		}

		  
		  // The title is the translated material label followed by "Intake Analysis". The mode is
		  // passed along with the body.
		  renderResponse(request,response,d, userContext, 
				  translateLabel(userContext,  userContext.getMaterialLabel())+ " "+translateLabel(userContext,"Intake Analysis"),
    	           b,  tableID  );
    
  }	  

  
	
	@Override
	public String getServletInfo() {

		return "Servlet/Page RawM_StockIntakeCurve";

	}

}
