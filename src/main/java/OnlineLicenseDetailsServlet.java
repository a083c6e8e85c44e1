/*
 * Shows the licence of the registered client whose ID is the _OID server property: company,
 * allowed and registered user counts, package and, for paid accounts, billing cycle, creation and
 * renewal dates. Below the table it adds renewal or upgrade buttons whose links carry the client
 * id and an MD5 check value. Only user id 1 on the web passes the access check, and _noUI=1
 * returns the bare HTML fragment instead of a full page.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="OnlineLicenseDetails", urlPatterns={"/OnlineLicenseDetails","/OnlineLicenseDetails.jsp"})
public class OnlineLicenseDetailsServlet   extends BaseServlet {
	
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response,MySqlDatabase  cMysqlDb,UserContext userContext)   {
		try{
			renderPage(request, response, userContext, cMysqlDb);
			if(!isWeb || userContext.getUserId()!=1  ){  throw new Exception(translateLabel(userContext,"Usage not allowed"));    }
			StringBuilder cTxt=new StringBuilder();
			int noUI=	getIntParam(request, "_noUI"); 
			
			// Counts every row of `users`; the count is shown as registered users next to the
			// allowed count.
			String mSQL = " select count(*) as `data` from `users` ";
			QueryResult itest =  cMysqlDb.query(mSQL);
			itest.next();
			int totalUsers=itest.getInt("data");
			itest.close();
			
			mSQL="select * from `erprev_posrev`.`clients2` where  `ID`=" + userContext.serverConfig.getProperty("_OID") ;
			QueryResult rs = cMysqlDb.query(mSQL);
			rs.next();
			
			String mAppKeyLevel="";
			// AppKeyLevel 0 to 3 map to Ultimate, Premium, Standard and Basic; any other value
			// leaves the package cell empty.
			switch(rs.getInt("AppKeyLevel")){
			case 0:mAppKeyLevel="Ultimate";
			break;
			case 1:mAppKeyLevel="Premium";
			break;
			case 2:mAppKeyLevel="Standard";
			break;
			case 3:mAppKeyLevel="Basic";
			break;
			}
			
			String mBillingCycle="";
			// Billingcycle 1 is yearly, 2 monthly and 3 quarterly; other values show blank.
			switch(rs.getInt("Billingcycle")){
			case 1:mBillingCycle="Yearly";
			break;
			case 2:mBillingCycle="Monthly";
			break;
			case 3:mBillingCycle="Quarterly";
			break;
			}
			
			appendString(cTxt,"<table class=\"table table-condensed table-striped\">");
			appendString(cTxt,"<tr><td>"+translateLabel(userContext, "Licensed to")+":</td><td>"+rs.getString("CompanyName")+"</td></tr>");
			appendString(cTxt,"<tr><td>"+translateLabel(userContext, "System users allowed")+":</td><td>"+rs.getString("Users")+"</td></tr>");
			appendString(cTxt,"<tr><td>"+translateLabel(userContext, "System users registered")+":</td><td>"+totalUsers+"</td></tr>");
			appendString(cTxt,"<tr><td>"+translateLabel(userContext, "Package")+":</td><td>"+mAppKeyLevel+"</td></tr>");
			// Billing cycle, creation date and renewal date rows appear only when IsFree is 0.
			if(rs.getInt("IsFree")==0 ){
				appendString(cTxt,"<tr><td>"+translateLabel(userContext, "Billing Cycle")+":</td><td>"+mBillingCycle+"</td></tr>");
				appendString(cTxt,"<tr><td>"+translateLabel(userContext, "Account creation date")+":</td><td>"+formatDateAmPm(userContext.timeZoneOffset,rs.getString("DateReg"))+"</td></tr>");
				appendString(cTxt,"<tr><td>"+translateLabel(userContext, "Renewal due Date")+":</td><td>"+toDisplayDate(rs.getString("LicenseExpires"))+"</td></tr>");
			}
			appendString(cTxt,"</table>");
			
			
			appendString(cTxt,"<p class='text-center'>");
			
			// The check value is the MD5 hex of "APP_ONLINE-<client id>-<DateRegLong>", passed as
			// ch alongside the client id as c.
			String md5str= md5Hex("APP_ONLINE-"+userContext.getClientId()+"-"+rs.getString("DateRegLong"));
			// Free accounts get only the migrate button (a=1). Paid ones get renew (a=2), add
			// users (a=3) except on Basic, and upgrade (a=4) to the next higher package; Ultimate
			// (level 0) has no upgrade case.
			if(rs.getInt("IsFree")==1){
				appendString(cTxt,"<a class='btn btn-success ml10' href='https://vendor.example/renew?a=1&c="+userContext.getClientId()+"&ch="+md5str+"' target='_blank'>"+translateLabel(userContext, "Migrate to Paid Account")+"</a>");
			}else{
				appendString(cTxt,"<a class='btn btn-primary ml10' href='https://vendor.example/renew?a=2&c="+userContext.getClientId()+"&ch="+md5str+"' target='_blank'>"+translateLabel(userContext, "Renew Current Subscription")+"</a>");
				if(rs.getInt("AppKeyLevel")!=3 ){
					appendString(cTxt,"<a class='btn btn-success ml10' href='https://vendor.example/renew?a=3&c="+userContext.getClientId()+"&ch="+md5str+"' target='_blank'>"+translateLabel(userContext, "Add more System Users")+"</a>");
				}
				switch(rs.getInt("AppKeyLevel")){
				case 1:mAppKeyLevel="Premium";
					appendString(cTxt,"<a class='btn btn-success ml10' href='https://vendor.example/renew?a=4&c="+userContext.getClientId()+"&ch="+md5str+"' target='_blank'>"+translateLabel(userContext, "Upgrade Account to Ultimate-Package")+"</a>");
				break;
				case 2:mAppKeyLevel="Standard";
				appendString(cTxt,"<a class='btn btn-success ml10' href='https://vendor.example/renew?a=4&c="+userContext.getClientId()+"&ch="+md5str+"' target='_blank'>"+translateLabel(userContext, "Upgrade Account to Premium-Package")+"</a>");
				break;
				case 3:mAppKeyLevel="Basic";
					appendString(cTxt,"<a class='btn btn-success ml10' href='https://vendor.example/renew?a=4&c="+userContext.getClientId()+"&ch="+md5str+"' target='_blank'>"+translateLabel(userContext, "Upgrade Account to Standard or Premium-Package")+"</a>");
				break;
				}
			}
			appendString(cTxt,"</p>");
			closeQuery(rs);
			// With _noUI=1 the fragment is written alone with HTML headers and a thirty-minute
			// cache; otherwise it is wrapped in the standard page titled Software License Details.
			if(noUI==1){
				setHtmlHeaders(response);
				setCacheThirtyMinutes(response);
				printObject(response.getWriter(), cTxt);
			}else{
				renderPageContent(request, response, cMysqlDb, userContext, translateLabel(userContext,"Software License Details"), cTxt);
			}
			 
		}catch(    Exception   e   ){
				throw sneakyThrow(e);
		}
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page getClientRes";
	}

	//Rethrows any exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call, so checked exceptions pass through
		// unchanged and undeclared.
		throw (T) thrown;
	}

}
