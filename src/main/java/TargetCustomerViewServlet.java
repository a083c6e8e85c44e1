/*
 * Reports, for one chosen month, how far each customer with sales targets has got towards them,
 * day by day and week by week. For any rpMode outside 1 to 5 the default branch writes a search
 * form (month, year, date column, comparison source, customers), and modes 1 to 3 read those
 * fields back to build the report. The month runs from its first day to its last day, or to
 * today's UTC date if that is earlier, and DateRangeBuilder splits that span into parallel start
 * and end arrays. For each customer one query sums the whole month and one more query per period
 * sums that slot, grouped seven at a time with a percentage column after each group.
 */
import java.sql.SQLException;
import java.util.Calendar;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Target_Customer_View", urlPatterns = {"/Target_Customer_View", "/Target_Customer_View.jsp"})
public class TargetCustomerViewServlet extends BankedCashServlet {

	 @Override
	 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
		 renderPage(request,response,ctx,db);
		 hasModuleAccess(request,ctx,db,"115",true);
	 	
		
		 String scriptName=getScriptName(request);

		 QueryResult rs;
		 StringBuilder sb=new StringBuilder();

		 int rpMode = getIntParam(request, "rpMode");
		 switch (rpMode) {

			 case 1:
			 case 2:
			 case 3:
					try{
					String year=getSanitizedParam(request,"Year");
					String month=getSanitizedParam(request,"Month");
					// Year and Month are joined as given, so the search form's two-digit month
					// values are what produce a string in year-month-01 form.
					String tentative1stDOM=year+"-"+month+"-01";
					String from=tentative1stDOM;
					String realLastDOM=DateRangeBuilder.lastDayOf(tentative1stDOM,db);
					String pseudoCurrentDate=getUtcDateString();
					//stop at the current date when it falls before the month's last day
					if(DateRangeBuilder.isBefore(pseudoCurrentDate, realLastDOM)){
						realLastDOM=pseudoCurrentDate;
					}
					String to=realLastDOM;
					String Currency=getCurrencyColumnSql(1);
					String CustomerID=getParamString(request,"CustomerID"),DateObject="DateTime";
					if(isNotBlank(getParamString(request,"DateObject"))){
						// Only the column names DateTime and DateTimeWritten can reach the SQL
						// below. Any other value falls back to DateTime, and a blank parameter
						// keeps the DateTime default.
						DateObject="DateTimeWritten".equals(getParamString(request,"DateObject"))?"DateTimeWritten":"DateTime";
					}//end if DateObject is filled
					if(isNotNullString(getParamString(request,"Currency"))){
						getAbsIntParam(request, "Currency");
					}
					int CompareBy=getAbsIntParam(request, "CompareBy");
					// A CompareBy of 0 is treated as 1 (invoices); 2 sums `receipts` and 3 sums
					// `invoicep`, matching the options of the search form.
					if(CompareBy==0){
						CompareBy=1;//invoices
					}
					ctx.getCurrencyId();
					// The four arrays are read as parallel, with index i describing the same
					// period in each. They are taken out before clear() is called.
					DateRangeBuilder srdf=new DateRangeBuilder(from,to,"0",db);
					String[] dbValues=srdf.getValues();
					String[] printables=srdf.getLabels();
					String[] arrFrom=srdf.getStartDates();
					String[] arrTo=srdf.getEndDates();
					srdf.clear();
					QueryResult cn=null;
					int size=lengthOf(printables);
					appendString(sb,"<div  class=\"scrolldiv table-responsive\"><table class='table table-condensed table-striped table-hover'><thead><tr><th>ID</th><th>"+translateLabel(ctx,"Name")+"</th>");
				     
					appendString(sb,"<th title='"+translateLabel(ctx,"Monthly Target")+"'>"+translateLabel(ctx,"MT")+"</th>");
					appendString(sb,"<th title='"+translateLabel(ctx,"Monthly Achieved")+"'>"+translateLabel(ctx,"MA")+"</th>");
					appendString(sb,"<th title='"+translateLabel(ctx,"Percent achieved for the month")+"'>%</th>");
					appendString(sb,"<th title='"+translateLabel(ctx,"Monthly Bal To Go")+"'>"+translateLabel(ctx,"MBG")+"</th>");
					appendString(sb,"<th title='"+translateLabel(ctx,"Weekly Target")+"'>"+translateLabel(ctx,"WT")+"</th>");
					appendString(sb,"<th title='"+translateLabel(ctx,"Daily Target")+"'>"+translateLabel(ctx,"DT")+"</th>");
					
					int wi=0;
				    
				    // tw counts full groups of seven, and the group after them gets the leftover
				    // columns. For 31 slots tw=4, so weeks 1–4 span 7 and week 5 spans 31-28=3.
				    // For 28 slots the loop stops at week 4, so no short week appears.
				    int tw=(size/7);
					for(int i=0;i<size;i+=7){
						wi++;
						int colspan=7;
						if(wi==(tw+1)){
							colspan=size-(7*tw);
						}
						appendString(sb,"<th colspan='"+colspan+"' class='center'>"+translateLabel(ctx,"Week")+" "+wi+"</th><th title='"+translateLabel(ctx,"Percent achieved for week")+" "+wi+"'>%</th>");
					}
					// The blank cell spans the eight leading columns: ID, Name, MT, MA, %, MBG, WT
					// and DT.
					appendString(sb,"</tr><tr><th colspan='8'></th>");
					for(int i=0;i<size;i++){
							// Each slot header is the first three characters of the builder's
							// value followed by characters 8 and 9 of its label.
							appendString(sb,"<th>"+dbValues[i].substring(0,3)+" "+printables[i].substring(8,10)+"</th>");
							// An extra empty header follows every seventh slot and the last slot,
							// lining up with the weekly % columns in the row above and in the
							// body.
							if(((i+1)%7==0&&i>0)||i==(size-1)){
								appendString(sb,"<th></th>");
							}//eif 7
					}
				    appendString(sb,"</tr></thead><tbody>");
				    String customerIdList=toQuotedList(CustomerID);
				    // With no customer selected the IN clause is dropped, and every customer with
				    // targets is listed.
				    String sq=" select `ID`,`Title`,`FirstName`,`LastName`,`CompanyName`,`SalesTargets` from `customers` where `SalesTargets` is not null and `SalesTargets`!=''"+(isNotBlank(customerIdList)?" and `ID` in ("+customerIdList+")":""); 
					rs=db.executeQuery(sq);
					int daily=0,weekly=0,monthly=0;
					while(rs.next()){
						String ID=rs.getString("ID");
					    String[] row=rs.getString("SalesTargets").split(",");//Daily,Weekly,Monthly
					    daily=parseIntSafe(row[0]);
					    weekly=parseIntSafe(row[1]);
					    monthly=parseIntSafe(row[2]);
					    double percentm=0;
					    double nwt=0;
					    String name=rs.getString("CompanyName");
					    // A blank company name falls back to the person's title and names,
					    // trimmed.
					    if(isBlank(name)){
					    	name=trimString(rs.getString("Title")+" "+rs.getString("FirstName")+" "+rs.getString("LastName"));
					    }
						appendString(sb,"<tr><td>"+ID+"</td>");
						appendString(sb,"<td>"+name+"</td>");
						appendString(sb,"<td>"+formatAmountDigits(row[2],2)+"</td>");                                                                  
						// The same customer and date-column filter is used for the whole-month sum
						// here and, with per-slot bounds, for the sums in the loop below.
						String sqs=" and `CustomerID`='"+ID+"' and `"+DateObject+"` BETWEEN '"+from+"'  and '"+to+"'";
						
						switch(CompareBy){
							// sq is reused for the amount query; the customer listing already ran,
							// so rs is unaffected.
							case 1:sq=" select ifnull(sum((`Total`+`Vat`)"+Currency+"),0) AS `Amount` FROM `invoice` where 1 >0 "+sqs; break;
							case 2:sq=" select ifnull(sum(`Amount`"+Currency+"),0) AS `Amount` FROM `receipts` where 1 >0 "+sqs; break;
							case 3:sq=" select ifnull(sum((`Total`+`Vat`)"+Currency+"),0) AS `Amount` FROM `invoicep` where 1 >0 "+sqs; break;
						}
						QueryResult amountRs=db.executeQuery(sq);
						amountRs.next();//one fact returned
							double monthm=amountRs.getDouble("Amount");
							// Worked example: a monthly target of 1000 with 250 achieved shows 250
							// in red, 25 as the percentage and 750 to go. Achieving 1200 turns the
							// cell green and holds the balance at 0.
							double monthRemaining=monthly-monthm;
							if(monthRemaining<0){
								monthRemaining=0;
							}
							String color="red";
							if(monthm>=monthly){
								color="green";
							}
							appendString(sb,"<td class='"+color+"'>"+formatNumber(monthm, 2)+"</td>");
							percentm=((((monthm)/(monthly))*100));
							appendString(sb,"<td>"+formatNumber(percentm, 0)+"</td>");
							
							appendString(sb,"<td>"+formatNumber(monthRemaining, 2)+"</td>");
							appendString(sb,"<td>"+formatAmountDigits(row[1],2)+"</td>");
							appendString(sb,"<td>"+formatAmountDigits(row[0],2)+"</td>");
						for(int i=0;i<size;i++){
								String sqss=" and `CustomerID`='"+ID+"' and `"+DateObject+"` BETWEEN '"+arrFrom[i]+"'  and '"+arrTo[i]+"'";
								switch(CompareBy){
									case 1:sq=" select ifnull(sum((`Total`+`Vat`)"+Currency+"),0) AS `Amount` FROM `invoice` where 1 >0 "+sqss; break;
									case 2:sq=" select ifnull(sum(`Amount`"+Currency+"),0) AS `Amount` FROM `receipts` where 1 >0 "+sqss; break;
									case 3:sq=" select ifnull(sum((`Total`+`Vat`)"+Currency+"),0) AS `Amount` FROM `invoicep` where 1 >0 "+sqss; break;
								}
								cn=db.executeQuery(sq);
								cn.next();
								 
								String color2="red";
								double tm=cn.getDouble("Amount");
								// A slot with no amount gets no colour, a slot reaching the daily
								// target is green, and any other non-zero slot is red.
								if(tm==0){
									color2="";
								}else if(tm>=daily){
									color2="green";
								}
								appendString(sb,"<td class='"+color2+"'>"+formatNumber(tm, 2)+"</td>");
								// nwt collects the current week's sums. At each week end it is
								// shown as a percentage of the weekly target and then reset, so
								// 350 against a target of 700 shows 50.
								nwt+=tm;
								if(((i+1)%7==0&&i>0)||i==(size-1)){
									appendString(sb,"<td>"+formatNumber((((nwt)/(weekly))*100), 0)+"</td>");
									nwt=0;
								}//eif 6
								cn.close();
								
							}
						appendString(sb,"</tr>");
						  
					}//wend customers looper
					
					appendString(sb,"</tbody></table>");
					
					appendString(sb,"</div>");
					}
					catch(Exception e){ctx.setError(e.getMessage());
					e.printStackTrace(System.out);}
					break;

			case 4:
			case 5:
					 
					break;

			default://Search Interface Displays

					writeSearchBox(sb,ctx,scriptName,new String[]{});
					writeDefaultFormControls(sb,ctx,scriptName);
					// Calendar.MONTH is zero-based, so month 0 preselects option "01" and 11
					// preselects "12".
					int month=Calendar.getInstance().get(Calendar.MONTH);
				    int year=Calendar.getInstance().get(Calendar.YEAR);
				    writeFormGroupField(sb,ctx,translateLabel(ctx,"Month/Year"),
				    "<select name=\"Month\" >"
				    +"<option value=\"01\" "+(month==0? "selected":"")+">"+translateLabel(ctx,"Jan")+"</option>" 
				    +"<option value=\"02\" "+(month==1? "selected":"")+">"+translateLabel(ctx,"Feb")+"</option>"
				    +"<option value=\"03\" "+(month==2? "selected":"")+">"+translateLabel(ctx,"Mar")+"</option>"
				    +"<option value=\"04\" "+(month==3? "selected":"")+">"+translateLabel(ctx,"Apr")+"</option>"
				    +"<option value=\"05\" "+(month==4? "selected":"")+">"+translateLabel(ctx,"May")+"</option>"
				    +"<option value=\"06\" "+(month==5? "selected":"")+">"+translateLabel(ctx,"Jun")+"</option>"
				    +"<option value=\"07\" "+(month==6? "selected":"")+">"+translateLabel(ctx,"Jul")+"</option>"
				    +"<option value=\"08\" "+(month==7? "selected":"")+">"+translateLabel(ctx,"Aug")+"</option>"
				    +"<option value=\"09\" "+(month==8? "selected":"")+">"+translateLabel(ctx,"Sep")+"</option>"
				    +"<option value=\"10\" "+(month==9? "selected":"")+">"+translateLabel(ctx,"Oct")+"</option>"
				    +"<option value=\"11\" "+(month==10? "selected":"")+">"+translateLabel(ctx,"Nov")+"</option>"
				    +"<option value=\"12\" "+(month==11? "selected":"")+">"+translateLabel(ctx,"Dec")+"</option>"+
				    "</select>"
				    +"<input type=\"number\" name=\"Year\" step=\"1\" value=\""+year+"\" max=\""+year+"\" />"
				    );
				    writeFormGroupField(sb, ctx,translateLabel(ctx,"Date")+" "+translateLabel(ctx,"parameter")+" "+translateLabel(ctx,"to")+" "+translateLabel(ctx,"use"),
			    	"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+translateLabel(ctx,"Value")+" "+translateLabel(ctx,"Date")+"  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+translateLabel(ctx,"Date")+" "+translateLabel(ctx,"Written")+" \n"
				    );
				    writeFormGroupField(sb, ctx,translateLabel(ctx,"Compare Using"),
					    		"<select name=\"CompareBy\" id=\""+scriptName+"CompareBy\" label=\""+ctx.getInvoiceLabel()+" Amount\">"+
								"<option value=\"1\">"+ctx.getInvoiceLabel()+" Amount</option>"+
								"<option value=\"2\">"+translateLabel(ctx,"Payment Received")+"</option>"+
							"<option value=\"3\">"+ctx.getQuotationLabel()+" Amount</option>"+
							"</select>");
					 // Selected customers are posted as CustomerID, which the report branch reads
					 // through toQuotedList.
					 renderMultiSelectPicker(sb,ctx,"customerpicker","CustomerID","",
								translateLabel(ctx,"Prefered")+" "+translateLabel(ctx,ctx.getCustomerLabel())+"s",false,new String[]{});
					writeFetchDataForm(sb, ctx,scriptName);
					
					break;
		 }
		 renderResponse(request,response,db,ctx,translateLabel(ctx,"View")+" "+ctx.getCustomerLabel()+" "+translateLabel(ctx,"Sales Targets"),sb,rpMode);
		
	 } 
	  

	// Turns a comma-separated string into single-quoted SQL literals. A null input gives an empty
	// string; parts are trimmed, empty parts are skipped, and backslashes and single quotes are
	// doubled inside each literal. For example, " 5, ,o'k" gives '5','o''k'. An input with no
	// non-empty parts gives "", which makes the caller drop its IN clause.
	private static String toQuotedList(String csv) {
		StringBuilder out = new StringBuilder();
		if (csv == null) {
			return "";
		}
		for (String part : csv.split(",")) {
			String v = part.trim();
			if (v.isEmpty()) {
				continue;
			}
			if (out.length() > 0) {
				out.append(',');
			}
			out.append('\'').append(v.replace("\\", "\\\\").replace("'", "''")).append('\'');
		}
		return out.toString();
	}

	@Override
	public String getServletInfo() {
        return "Servlet/Page Target_Customer_View";
    }
    
}
