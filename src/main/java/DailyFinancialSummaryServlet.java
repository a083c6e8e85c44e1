/*
 * Serves the daily financial summary page: a filter form, the summary table produced by
 * dispatching to Dash_DFinSummary.jsp, a chart area and a details holder. Report modes 1 to 5 skip
 * all of this and pass an empty buffer to renderResponse. Scripts tie the parts together. Fetch
 * Data submits the form toward the data target, and Show Chart draws from the first table there.
 * Get Details posts the form values to the details servlet and inserts its reply.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Reports_DailyFsummary", urlPatterns = { "/Reports_DailyFsummary", "/Reports_DailyFsummary.jsp" })
public class DailyFinancialSummaryServlet extends BaseServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext user) {

		renderPage(request, response, user, db);

		// Passes true here, where the details servlet passes false for the same modules.
		hasAnyModuleAccess(request, user, db, "51,52", true);

		String scriptName = getScriptName(request);
		StringBuilder sb = new StringBuilder();
		int rpMode = getIntParam(request, "rpMode");

		switch (rpMode) {
		// report modes 1-5 render no page content here
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			break;
		default:

			// startDetails hides the Get Details button and shows it again in the post's success
			// callback after inserting the reply. startDate and stopDate both take the value of
			// the first datepicker input in the form. t, _noUI, ht, sd, hts and tsort are sent as
			// fixed flags.
			appendString(sb, "<script type=\"text/javascript\">"
					+ "      pU.ps." + scriptName + ".startDetails=function()"
					+ "\t{\n"
					+ "\t$('#" + scriptName + "detailb').hide();\n"
					+ "\t$('#" + scriptName + "detailsholder').removeClass('hide');\n"
					+ "\t\n"
					+ "\t//alert(sDate+ \" \"+eDate);\n"
					+ "\t\n"
					+ "\t\n"
					+ "\t\tvar\tobj={\t\t\t\n"
					+ "                  startDate:$('#" + scriptName + "form1').find(\"input[datepicker='1']\").val(),"
					+ "\n"
					+ "                  stopDate:$('#" + scriptName + "form1').find(\"input[datepicker='1']\").val(),"
					+ "\n"
					+ "       UserID:$$$('" + scriptName + "UserID'),"
					+ "\n"
					+ "t:1,"
					+ "\n"
					+ "_noUI:1,"
					+ "\n"
					+ "ht:true,\n"
					+ "\t\t\t\t\tsd:true,\n"
					+ "\t\t\t\t\thts:true,\n"
					+ "\t\t\t\t\ttsort:true,\n"
					+ "\t\t\t\t\tLocationID:$('#" + scriptName + "form1').find(\".LocationID\").val(),"
					+ "\n"
					+ "     \n"
					+ "\t\t\t};\n"
					+ "\t \n"
					+ "\t \n"
					+ "  $.post(\"Reports_DailyFsummaryDetails.jsp\", obj,\n"
					+ "\t\tfunction(data){\n"
					+ "\t\t\t//alert(data);\n"
					+ "\t\t\t$('#" + scriptName + "detailsholder').html(data)[0].scrollIntoView(true);\n"
					+ "\t\t\tpU.init_form_url(\"#" + scriptName + "detailsholder\");\n"
					+ "                       $('#" + scriptName + "detailb').show();\n"
					+ "\t\t\t\t\t\t\n"
					+ "\t\t},'html'  );\n"
					+ "\t\n"
					+ "\t}\n"
					+ "\t\n"
					+ "</script>");

			appendString(sb, "<div >");

			// The form's target names the datatarget div opened below, which also holds the
			// embedded summary output.
			appendString(sb, "<form  class=\"datasearchform form-horizontal\" "
					+ "id=\"" + scriptName + "form1\" "
					+ "method=\"post\" "
					+ "target=\"#" + scriptName + "datatarget\"  "
					+ "action=\"" + "Dash_DFinSummary.jsp" + "\"  >");

			// The date selector is rendered only for users with access id 52.
			if (user.hasAccessId(52)) {
				renderDateDropdown(sb, user, "Date", translateLabel(user, "Select Date"));
			}
			renderLocationSelect(sb, user);

			// Preselects the request's sanitized UserID when present and gives the picker the id
			// scriptName+'UserID', which startDetails reads through $$$.
			renderPopupPicker(sb, user, "userpicker", "UserID",
					isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "",
					translateLabel(user, user.getUserLabel()), new String[] { "id", scriptName + "UserID", });

			appendString(sb,
					"                                 <input  type=\"hidden\" name=\"ht\" value=\"1\"/>     "
							+ "<input  type=\"hidden\" name=\"t\" value=\"1\"/>     "
							+ "<input  type=\"hidden\" name=\"tsort\" value=\"1\"/>");
			// Fetch Data empties the chart and details areas before submitting, so they do not
			// show results from a previous fetch.
			appendString(sb, "                    <div class=\"pull-right\"> "
					+ "<input type=\"submit\" onclick=\" $('#" + scriptName + "charttarget').empty();$('#" + scriptName
					+ "detailsholder').empty();\" class=\"btn btn-primary\" value=\"Fetch Data\" />"
					+ " "
					+ "<input type=\"button\" class=\"btn btn-primary\" value=\"Show Chart\" "
					+ " onclick=\"pU.ps." + scriptName + ".loaddailychat()\" />"
					+ "     <input type=\"Button\" class=\"btn btn-primary\" id=\"" + scriptName
					+ "detailb\" value=\"Get Details\" "
					+ " onclick=\"pU.ps." + scriptName + ".startDetails()\"/>"
					+ "</div>");
			appendString(sb, "</form>");
			appendString(sb, "</div>");
			appendString(sb, "       <div class=\"datatarget\"  "
					+ " id=\"" + scriptName + "datatarget\">");

			// Set before dispatchPage so the dispatched summary page sees the same t, ht and tsort
			// flags the form sends as hidden fields, plus _noUI.
			request.setAttribute("t", 1);
			request.setAttribute("ht", 1);
			request.setAttribute("tsort", 1);
			request.setAttribute("_noUI", "1");

			// render the summary page into a buffer and embed its output
			CapturingResponse crb = new CapturingResponse(response);

			dispatchPage(request, crb, db, user, "/Dash_DFinSummary.jsp", FinancialSummaryServlet.class);

			// The captured output lands inside the datatarget div opened just above, which the
			// next append closes.
			appendString(sb, crb.getContent());

			// Chart width is 96% of filter() applied to the parent's CSS width, with a floor of
			// 700. A width read as 1000 gives 960, while 600 gives 576 and is raised to 700.
			// Height is fixed at 500, and the chart reads the first table inside the data target.
			appendString(sb, "</div>" + "<div  class=\"scrolldiv table-responsive\">"
					+ "       <div id=\"" + scriptName + "charttarget" + "\" class=\"hide datatarget" + "\">" + ""
					+ "</div>" + " \n"
					+ "       <script type=\"text/javascript\">"
					+ "      pU.ps." + scriptName + ".loaddailychat=function()"
					+ "\t{\n"
					+ "\t\t\t\t\t\t  // alert('called');\n"
					+ "\t\t\t\t\t\t   $('#" + scriptName + "charttarget').removeClass('hide').empty();\n"
					+ " var w=filter($('#" + scriptName + "charttarget').parent().css('width'))*0.96;" + " if(w<700) "
					+ "w=700;"
					+ "var h=500;"
					+ " var t=$('table',$('#" + scriptName + "datatarget')).eq(0);"
					+ "\t\t\t\tdrawTFSChart("
					+ "\t\t\t\tt"
					+ "\t\t\t\t,'" + scriptName + "charttarget'"
					+ "\t\t\t\t,w"
					+ "\t\t\t\t,h"
					+ "\t\t\t\t,'Daily Financial Summary '"
					+ "\t\t\t\t);\n"
					+ "\t\t\t\n"
					+ "\t}\n"
					+ "\t</script>");

			appendString(sb, "       <div class=\"clear\"><br/></div>");
			// The holder starts with the hide class; startDetails removes it before posting.
			appendString(sb, "       <div id=\"" + scriptName + "detailsholder" + "\" class=\"hide scrolldiv\">");
			appendString(sb, "       </div>");

			break;
		}

		// Called for every rpMode; for modes 1 to 5 sb is still empty when it arrives here.
		renderResponse(request, response, db, user, translateLabel(user, "Daily Financial Summary"), sb, rpMode);

	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Reports_DailyFsummary";
	}
}
