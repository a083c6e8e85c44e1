/*
 * Serves a per-user activity chart. Without a report mode it builds a search form (user picker,
 * date range and aggregation select) and a script that draws an area chart from a table. In modes
 * 1 to 3 it counts `act_log` rows for one user and writes them as a two-column date/count table.
 * With no Grouping value the counts come from one query grouped by calendar day. With a Grouping
 * value, DateRangeBuilder splits the range into labelled periods and one count query runs per
 * period. All output collects in a StringBuilder that renderResponse sends at the end.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserActivityCurve", urlPatterns = { "/Admin_UserActivityCurve", "/Admin_UserActivityCurve.jsp" })
public class UserActivityCurveServlet extends BaseServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
		renderPage(request, response, userContext, db);
		hasModuleAccess(request, userContext, db, "74", true);
		// FRMNAME prefixes the table id, the chart and data targets and the script namespace, so
		// the form, the table and drawchart refer to the same elements.
		String FRMNAME = getScriptName(request);
		StringBuilder out = new StringBuilder();
		int RPMODE = getIntParam(request, "rpMode");

		switch (RPMODE) {
		// Modes 4 and 5 add no body, so renderResponse still runs but with an empty builder.
		case 4:	case 5: {
			
			break;
		}
		case 1:case 2:	case 3: {
			String UserID = getParamString(request, "UserID");
			// escape backslashes and quotes so the ID stays inside its SQL string literal
			if (UserID != null) {
				UserID = UserID.replace("\\", "\\\\").replace("'", "\\'");
			}
			String startDate = "";
			String stopDate = "";
			startDate = getStartDateFilter(request, userContext);
			stopDate = getStopDateFilter(request, userContext);
			// A blank filter becomes the MySQL function UTC_DATE(), so with both filters blank the
			// range covers only the current UTC date.
			if (isBlank(startDate)) {
				startDate = "UTC_DATE()";
			}
			if (isBlank(stopDate)) {
				stopDate = "UTC_DATE()";
			}
			QueryResult rst;
			appendString(out,
					"<table class=\"table table-condensed table-striped table-hover\" id=\""
							+ FRMNAME + "charttable" + "\">" + "<thead>" + "<tr>"
							+ "    <th>" + translateLabel(userContext, "Date") + "</th>" + "    <th>"
							+ translateLabel(userContext, "Total Events") + "</th>" + "</tr>"
							+ "</thead>" + "<tbody>");
			if (isBlank(getParamString(request, "Grouping"))) {
				// Literal dates are quoted, but the UTC_DATE() placeholder stays bare so MySQL
				// evaluates it; e.g. start "X" with a blank stop gives BETWEEN 'X' and UTC_DATE().
				String startDateSql = "'" + startDate + "'";
				if (startDate.equalsIgnoreCase("UTC_DATE()")) {
					startDateSql = startDate;
				}
				String stopDateSql = "'" + stopDate + "'";
				if (stopDate.equalsIgnoreCase("UTC_DATE()")) {
					stopDateSql = stopDate;
				}
				String dateCondition = " and `UserID`='" + UserID + "' and `DateTime` BETWEEN "
						+ startDateSql + " and " + stopDateSql;
				rst = db.query("\t\t\t select  count(*) AS `Events`, Date( `DateTime` ) AS `Date` FROM `act_log` where 1 >0 "
								+ dateCondition + "" + " GROUP BY Date( `DateTime` )"
								+ " ORDER BY `Date` ASC\t ");
				// Rows with a zero count are skipped, so days without events get no table row.
				while (rst.next()) {
					if (rst.getInt("Events") == 0) {
						continue;
					}
					appendString(out, "<tr><td>" + rst.getString("Date") + "</td><td>"
							+ rst.getString("Events") + "</td></tr>");
				}
				rst.close();
			} else {
				String START_DATE = startDate;
				String STOP_DATE = stopDate;
				String GROUPING = getParamString(request, "Grouping");
				// In this branch the start and stop strings go to DateRangeBuilder unchanged,
				// including a bare UTC_DATE() placeholder.
				DateRangeBuilder drCal = new DateRangeBuilder(START_DATE,
						STOP_DATE, GROUPING, db);
				String[] str = drCal.getLabels();
				String[] start = drCal.getStartDates();
				String[] stop = drCal.getEndDates();
				drCal.clear();
				rst = null;
				int labelCount = lengthOf(str);
				String dateCondition;
				// Labels, start dates and end dates share index i, so the three arrays are read as
				// parallel; the loop length comes from the labels alone.
				for (int i = 0; i < labelCount; i++) {
					dateCondition = " and `UserID`='" + UserID + "' and `DateTime` BETWEEN '" + start[i] + "'" + 
					" and '" + stop[i] + "'";
					rst = db.query(" select count( * ) AS `Events` FROM `act_log` where 1 >0 "
									+ dateCondition);
					// A COUNT(*) without GROUP BY returns one row, so next() is called once
					// without a check; periods with zero events leave no row.
					rst.next();
					if (rst.getInt("Events") == 0) {
						continue;
					}
					appendString(out,"<tr><td>" + str[i] + "</td><td>" + rst.getString("Events") + "</td></tr>");
					rst.close();// close a query
				}
			}
			appendString(out,"</tbody></table>");
			break;
		}
		default: {
			// The search box gets the drawchart name as its callback, and the script below defines
			// that function under the same FRMNAME.
			writeSearchBox(out, userContext, FRMNAME, new String[]{"callback", "pU.ps." + FRMNAME + ".drawchart"});
			// The user picker is prefilled with the sanitized UserID when the request carries one,
			// and left empty otherwise.
			renderPopupPicker(out, userContext, "userpicker", "UserID",isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request,"UserID") : "",translateLabel(userContext, userContext.getUserLabel()) + "-ID", new String[0]);
			renderBlankDateRange(out, userContext);
			writeFormGroupField(out, userContext, translateLabel(userContext, "Aggregate By"),"<select class=\"form-control\" name=\"Grouping\" id=\"" + FRMNAME + "Grouping\">" + buildFrequencyOptions(userContext)+ "</select>");
			writeFetchDataForm(out, userContext, FRMNAME);
			// The chart width is 96% of the enclosing panel but at least 700 pixels, and the
			// height is 500; e.g. a 600px panel gives 576, which is raised to 700.
			appendString(out,	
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
		renderResponse(request, response, db, userContext, userContext.getUserLabel() + "s " + translateLabel(userContext, "Activity Curve"), out, RPMODE);
	}

	

	@Override
	public String getServletInfo() {
		return "Servlet/Page Admin_UserActivityCurve";
	}
}
