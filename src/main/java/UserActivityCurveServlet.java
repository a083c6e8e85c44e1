import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserActivityCurve", urlPatterns = { "/Admin_UserActivityCurve", "/Admin_UserActivityCurve.jsp" })
public class UserActivityCurveServlet extends BaseServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
		renderPage(request, response, userContext, db);
		hasModuleAccess(request, userContext, db, "74", true);
		String FRMNAME = getScriptName(request);
		StringBuilder oreter = new StringBuilder();
		int RPMODE = getIntParam(request, "rpMode");

		switch (RPMODE) {
		case 4:	case 5: {
			
			break;
		}
		case 1:case 2:	case 3: {
			String UserID = getParamString(request, "UserID");
			// escape backslashes and quotes so the ID stays inside its SQL string literal
			if (UserID != null) {
				UserID = UserID.replace("\\", "\\\\").replace("'", "\\'");
			}
			String FALDT = "";
			String TADDT = "";
			FALDT = getStartDateFilter(request, userContext);
			TADDT = getStopDateFilter(request, userContext);
			if (isBlank(FALDT)) {
				FALDT = "UTC_DATE()";
			}
			if (isBlank(TADDT)) {
				TADDT = "UTC_DATE()";
			}
			QueryResult rst;
			appendString(oreter,
					"<table class=\"table table-condensed table-striped table-hover\" id=\""
							+ FRMNAME + "charttable" + "\">" + "<thead>" + "<tr>"
							+ "    <th>" + translateLabel(userContext, "Date") + "</th>" + "    <th>"
							+ translateLabel(userContext, "Total Events") + "</th>" + "</tr>"
							+ "</thead>" + "<tbody>");
			if (isBlank(getParamString(request, "Grouping"))) {
				String FALDTSTRING = "'" + FALDT + "'";
				if (FALDT.equalsIgnoreCase("UTC_DATE()")) {
					FALDTSTRING = FALDT;
				}
				String TADDTSTRING = "'" + TADDT + "'";
				if (TADDT.equalsIgnoreCase("UTC_DATE()")) {
					TADDTSTRING = TADDT;
				}
				String WILLBETWEEMDATES = " and `UserID`='" + UserID + "' and `DateTime` BETWEEN "
						+ FALDTSTRING + " and " + TADDTSTRING;
				rst = db.query("\t\t\t select  count(*) AS `Events`, Date( `DateTime` ) AS `Date` FROM `act_log` where 1 >0 "
								+ WILLBETWEEMDATES + "" + " GROUP BY Date( `DateTime` )"
								+ " ORDER BY `Date` ASC\t ");
				while (rst.next()) {
					if (rst.getInt("Events") == 0) {
						continue;
					}
					appendString(oreter, "<tr><td>" + rst.getString("Date") + "</td><td>"
							+ rst.getString("Events") + "</td></tr>");
				}
				rst.close();
			} else {
				String START_DATE = FALDT;
				String STOP_DATE = TADDT;
				String GROUPING = getParamString(request, "Grouping");
				DateRangeBuilder drCal = new DateRangeBuilder(START_DATE,
						STOP_DATE, GROUPING, db);
				String[] str = drCal.getLabels();
				String[] start = drCal.getStartDates();
				String[] stop = drCal.getEndDates();
				drCal.clear();
				rst = null;
				int nel = lengthOf(str);
				String WILLBETWEEMDATES;
				for (int gcr = 0; gcr < nel; gcr++) {
					WILLBETWEEMDATES = " and `UserID`='" + UserID + "' and `DateTime` BETWEEN '" + start[gcr] + "'" + 
					" and '" + stop[gcr] + "'";
					rst = db.query(" select count( * ) AS `Events` FROM `act_log` where 1 >0 "
									+ WILLBETWEEMDATES);
					rst.next();
					if (rst.getInt("Events") == 0) {
						continue;
					}
					appendString(oreter,"<tr><td>" + str[gcr] + "</td><td>" + rst.getString("Events") + "</td></tr>");
					rst.close();// close a query
				}
			}
			appendString(oreter,"</tbody></table>");
			break;
		}
		default: {
			writeSearchBox(oreter, userContext, FRMNAME, new String[]{"callback", "pU.ps." + FRMNAME + ".drawchart"});
			renderPopupPicker(oreter, userContext, "userpicker", "UserID",isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request,"UserID") : "",translateLabel(userContext, userContext.getUserLabel()) + "-ID", new String[0]);
			renderBlankDateRange(oreter, userContext);
			writeFormGroupField(oreter, userContext, translateLabel(userContext, "Aggregate By"),"<select class=\"form-control\" name=\"Grouping\" id=\"" + FRMNAME + "Grouping\">" + buildFrequencyOptions(userContext)+ "</select>");
			writeFetchDataForm(oreter, userContext, FRMNAME);
			appendString(oreter,	
			"                  <script> \t\t\t\t   pU.ps."+FRMNAME+".drawchart=function()\n"
					+"\t{\t\t\t"	
					+"\n"
					+ "\t//alert('Draw chart caled');"+"\n"
					+ "\tvar titleY='Events';"+"\n"
					+ "\t"+"\n"
					+ "var par=$('#"+FRMNAME+"charttarget');"+"\n"
					+ "var ctable=$('#"+FRMNAME+"datatarget');"+"\n"
					+ "ctable.prepend('                      <h3 class=\"name underline\">" + translateLabel(userContext, "Chart Table") + "</h3>  ');"+"\n"
					+"var ccc='.mdicell-body';"+
					"if(pU.isbhtml) ccc='.content';"+
					"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"+" if(w<700) w=700;"
					+"var h=500;"
					+"  drawAreaChart(" +"\n"
					+"\t\t\t\t$('table',$('#"+FRMNAME+"datatarget')).eq(0)"+"\n"
					+"\t\t\t\t,par.attr('id')"+"\n"
					+"\t\t\t\t,w"+"\n"
					+"\t\t\t\t,h"+"\n"
					+"\t\t\t\t,titleY"+"\n"
					+"\t\t\t\t,'Date'"+"\n"
					+"\t\t\t\t,'User Actvity Curve'"+"\n"
					
					+"\t\t\t\t"+"\n"
					+"\t\t\t\t);"+"\n"
					+"\t\t}"+"\n"
					+"</script> \n");
			
			
			break;
		}
		}
		renderResponse(request, response, db, userContext, userContext.getUserLabel() + "s " + translateLabel(userContext, "Activity Curve"), oreter, RPMODE);
	}

	

	@Override
	public String getServletInfo() {
		return "Servlet/Page Admin_UserActivityCurve";
	}
}
