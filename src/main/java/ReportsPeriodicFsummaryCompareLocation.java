/*
 * Builds a table comparing financial totals across office locations, plus a chart drawn from it.
 * The default mode renders a filter form (currency, date range) and a client-side script that
 * charts the returned table. Modes 1 to 3 compute the table: one column per active location,
 * thirteen transaction-type rows, and a Totals column. Each cell is a SUM query filtered by date
 * range, optional currency and location. When no currency is chosen, amounts are multiplied by
 * ToGCRate so that different currencies can be summed together.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Reports_PeriodicFsummaryCompareLocation", urlPatterns = {"/Reports_PeriodicFsummaryCompareLocation", "/Reports_PeriodicFsummaryCompareLocation.jsp"})
public class ReportsPeriodicFsummaryCompareLocation extends BaseServlet{

	@Override
	public void processRequest(HttpServletRequest request,HttpServletResponse response, MySqlDatabase db, UserContext userCtx) {
		renderPage(request,response,userCtx,db);
		hasModuleAccess(request,userCtx,db,"52",true);	
		String primaryDomain=getScriptName(request);
		StringBuilder builder=new StringBuilder();
		int reportMode=getIntParam(request,"rpMode");
		switch(reportMode){
		case 1:
		case 2:
		case 3:
			// Missing start or stop dates default to the current UTC date, so an empty filter
			// reports today only.
			String startDate=getStartDateFilter(request,userCtx);
			String stopDate=getStopDateFilter(request,userCtx);
			String currentUTCDate=getUtcDateString(); //GMT date
			if(isBlank(startDate))
				startDate=currentUTCDate;
			if(isBlank(stopDate))
				stopDate=currentUTCDate;
			
			// A stop date later than today is pulled back to today.
			if(DateRangeBuilder.isBefore(currentUTCDate,stopDate))
				stopDate=currentUTCDate;
			String currency="";
			// The currency filter is read only for multi-currency setups. Otherwise it stays empty
			// and the converted totals are used.
			if(userCtx.isMultiCurrency()){
				currency=getSanitizedParam(request, "Currency");
			}
			String fieldSuffix="";
			// With no currency chosen, every summed amount is multiplied by its row's ToGCRate.
			// With a currency chosen, raw amounts are summed and a Currency filter is added later.
			if(isBlank(currency)){
				fieldSuffix="*`ToGCRate`";
            }
			
			
			// Only locations with Status 1 and a positive ID become columns.
			String sql= " select `ID`, `Name`  from `off_locations` where `Status`=1 and `ID`>0";
			QueryResult rs=db.executeQuery(sql);
			
			// The table has 14 rows (a header plus 13 types) and dataSize+2 columns (label, one
			// per location, Totals). For example, 3 locations give a 14 by 5 array.
			final int dataSize=rs.getRowCount();
			// Must stay equal to the number of labelled rows plus the header, because the query
			// switch covers cases 1 to 13.
			final int rowSize=14;
			String[][] table=new String[rowSize][dataSize+2];
			String[] locations=new String[dataSize];
			// Holds raw per-row totals. Index 0, the header row, is never used.
			double[] lrowsum=new double[rowSize];
			
			// Starting at -1 puts the first location at index 0 in locations and in column 1 of
			// the table.
			int counter=-1;
			while(rs.next()){
				counter++;
				locations[counter]=rs.getString("ID");
				table[0][counter+1]=rs.getString("Name");
			}
			rs.close();
			
			table[0][0]="";
			table[0][dataSize+1]="Totals";
			
			table[1][0]=userCtx.getQuotationLabel();
			table[2][0]=userCtx.getInvoiceLabel();
			table[3][0]=translateLabel(userCtx,"Receipts");
			table[4][0]=translateLabel(userCtx,"Cash Received");
			table[5][0]=translateLabel(userCtx,"Paid To Bank");
			table[6][0]=translateLabel(userCtx,"Credit "+userCtx.getFundNoteLabel()+"s");
			table[7][0]=translateLabel(userCtx,"Debit "+userCtx.getFundNoteLabel()+"s");
			table[8][0]=translateLabel(userCtx,"Expenses (Cash)");
			table[9][0]=translateLabel(userCtx,"Expenses (Bank)");
			table[10][0]=translateLabel(userCtx,"Bank Lodg.");
			table[11][0]=translateLabel(userCtx,"Bank Withd.");
			table[12][0]=translateLabel(userCtx,"PV Cash");
			table[13][0]=translateLabel(userCtx,"PV Bank");
			
			
			for(int nxrow=1;nxrow<rowSize;nxrow++){
				sql="";
				
				// Each row picks its own table, filter and date column. Cash and bank splits use
				// PaymentMode, FundFrom or Mode: payment vouchers with Mode 0 count as cash and
				// any other Mode as bank. MySQL BETWEEN includes both end dates.
				switch(nxrow){
				case 1:
					sql=   " select ifnull(sum((`Total`+`Vat`)"+fieldSuffix+"),0) AS `Amount` FROM `invoicep` where  `DateTime` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				case 2:
					sql=   " select ifnull(sum((`Total`+`Vat`)"+fieldSuffix+"),0) AS `Amount` FROM `invoice` where  `DateTime` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				case 3:
					sql=   " select ifnull(sum(`Amount`"+fieldSuffix+"),0) AS `Amount` FROM `receipts` where  `DateTime` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				case 4:
					sql=   " select ifnull(sum(`Amount`"+fieldSuffix+"),0) AS `Amount` FROM `receipts` where `PaymentMode`='0' and  `DateTime` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				case 5:
					sql=   " select ifnull(sum(`Amount`"+fieldSuffix+"),0) AS `Amount` FROM `receipts` where `PaymentMode`='1' and  `DateTime` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				case 6:
					sql=   " select ifnull(sum(`Amount`"+fieldSuffix+"),0) AS `Amount` FROM `journals` where `Type`='1' and  `DateTime` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				case 7:
					sql=   " select ifnull(sum(`Amount`"+fieldSuffix+"),0) AS `Amount` FROM `journals` where `Type`='0' and  `DateTime` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				case 8:
					sql=   " select ifnull(sum(`Amount`"+fieldSuffix+"),0) AS `Amount` FROM `expensies` where `Approved`=1 and `FundFrom`=0 and  `DateTime` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				case 9:
					sql=   " select ifnull(sum(`Amount`"+fieldSuffix+"),0) AS `Amount` FROM `expensies` where `Approved`=1 and `FundFrom`=1 and  `DateTime` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				case 10:
					sql=   " select ifnull(sum(`Amount`"+fieldSuffix+"),0) AS `Amount` FROM `bankedcash` where `Approved`=1 and `FundSource`='0' and  `DateDeposited` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				case 11:
					sql=   " select ifnull(sum(`Amount`"+fieldSuffix+"),0) AS `Amount` FROM `bankwithdraws` where  `DateWithDrawn` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				case 12:
					sql=   " select ifnull(sum(`Amount`"+fieldSuffix+"),0) AS `Amount` FROM `pvoucher` where `Approved`=1 and `Mode`='0' and  `Date` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				case 13:
					sql=   " select ifnull(sum(`Amount`"+fieldSuffix+"),0) AS `Amount` FROM `pvoucher` where `Approved`=1 and `Mode`!='0' and  `Date` BETWEEN '"+startDate+"'  and '"+stopDate+"' ";
					break;
				}
				// Every query above ends in a WHERE condition, so the currency clause can be
				// appended with "and".
				if(!currency.isEmpty()){
					sql+=" and `Currency`= '"+currency+"'";
				}
				
				// One query runs per location per row, so 4 locations mean 52 queries.
				for(int p=0;p<dataSize;p++)  {
					rs=db.executeQuery(sql+" and `LocationID`='"+locations[p]+"'");
					rs.next();
					// The cell holds the formatted text, while the raw double is added to the row
					// sum, so totals are never parsed back from strings.
					table[nxrow][p+1]=formatDoubleWithPrefix(rs.getDouble("Amount"),userCtx.getCurrencyHtmlEntityByText(currency));
					lrowsum[nxrow]+=rs.getDouble("Amount");
					rs.close();
				}
			}
			// Fills the Totals column from the raw sums, using the same currency prefix as the
			// cells.
			for(int row=1;row<rowSize;row++){	
				table[row][dataSize+1]=formatDoubleWithPrefix(lrowsum[row],userCtx.getCurrencyHtmlEntityByText(currency));
			}
			
			appendString(builder,buildHtmlTable(table));
			break;
		case 4:
		case 5:
			break;
		default:
			// The search box callback names the drawchart function defined in the script below, so
			// the chart is drawn once results arrive.
			writeSearchBox(builder,userCtx,primaryDomain,new String[]{"callback","pU.ps."+primaryDomain+".drawchart"});
			if(userCtx.isMultiCurrency()){
				renderCurrencySelect(builder,userCtx,"","",false,translateLabel(userCtx,"Transacted Currency"),null,primaryDomain+"CurrencyID");
			}else{
				appendCurrencyFields(builder,userCtx,primaryDomain);
			}
			renderBlankDateRange(builder,userCtx);
			writeChartDataTargets(builder,userCtx,primaryDomain);
			// The chart's Y title becomes "Amount" plus the selected currency's name, if any.
			// Width is 96% of the enclosing container, at least 700 pixels, and height is fixed at
			// 500. drawTFSChart reads the first table in the data target.
			appendString(builder,"\n     <script> "
					+ "\t\t\t\t   "
					+ "pU.ps."+primaryDomain+".drawchart=function()\n"
					+ "\t{\t\t\t\n"
					+ "var \ttitleY='Amount';\n"
					+ "\tif($$$('"+primaryDomain+"CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('"+primaryDomain+"CurrencyID'),'valuename')+')';\n"
					+ "\t\n"
					+ "var par=$('#"+primaryDomain+"charttarget');\n"
					+ "var ctable=$('#"+primaryDomain+"datatarget');\n"
					+ "ctable.prepend('" + 
					"                      <h3 class=\"name underline\">"+userCtx.getOfficeLocationLabel()+" "+translateLabel(userCtx,"Financial Summary Comparison")+"</h3>  ');\n"
					+ "var ccc='.mdicell-body';"
					+ "if(pU.isbhtml) ccc='.content';"
					+ "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
					+ " if(w<700) w=700;"
					+ "var h=500;"
					+ " drawTFSChart(\n"
					+ "\t\t\t\t$('table',$('#"+primaryDomain+"datatarget')).eq(0)\n"
					+ "\t\t\t\t,par.attr('id')\n"
					+ "\t\t\t\t,w\n"
					+ "\t\t\t\t,h\n"
					+ "\t\t\t\t,titleY\n"
					+ "\t\t\t\t,'Transaction Type'\n"
					+ "\t\t\t\t,'"+userCtx.getOfficeLocationLabel()+" Financial Summary Comparison'\n"
					+ "\t\t\t\t\n"
					+ "\t\t\t\t);\n"
					
					+ "\t\t}\n"
					+"</script>  \n");
			break;
				
		}
		renderResponse(request,response,db,userCtx,userCtx.getOfficeLocationLabel()+" "+translateLabel(userCtx,"Financial Summary Comparison"),builder,reportMode);
	}
	
	@Override
	public String getServletInfo() {
		return "Servlet/Page Reports_PeriodicFsummaryCompareLocation";
	}

}
