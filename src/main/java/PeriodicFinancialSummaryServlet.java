/*
 * Renders the periodic financial summary page. For rpMode 1 to 5 it adds nothing; otherwise it
 * builds a form with a date range, a location select and a user picker. It embeds the output of
 * /Dash_DFinSummary.jsp, captured through CapturingResponse, below that form. Two client scripts
 * are attached: startDetails posts the form's dates, location and user to
 * Reports_PeriodicFsummaryDetails.jsp and fills the details holder, and loadperiodicchat draws a
 * chart from the first table inside the data target.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Reports_PeriodicFsummary", urlPatterns = {"/Reports_PeriodicFsummary", "/Reports_PeriodicFsummary.jsp"})
public class PeriodicFinancialSummaryServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse res, final MySqlDatabase db, final UserContext u) {
        renderPage(req, res, u, db);
        hasModuleAccess(req, u, db, "52", true);
        String pn = getScriptName(req);
        final StringBuilder sb = new StringBuilder();
        // Any rpMode from 1 to 5 returns an empty body; every other value builds the page below.
        final int mode = getIntParam(req, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default: {
                // Every element ID is prefixed with the script name pn, and the scripts find
                // elements by those same prefixed IDs, so renaming one side means renaming the
                // other. startDetails hides the Get Details button until the post returns, then
                // shows it again.
                appendString(sb, "<script type=\"text/javascript\">      pU.ps." + pn + ".startDetails=function()"
                        + "\t{\n"
                        + "                       $('#" + pn + "detailb').hide();\n"
                        + "\t$('#" + pn + "detailsholder').removeClass('hide');\n"
                        + "\t\n"
                        + "\t//alert(sDate+ \" \"+eDate);\n"
                        + "\t\n"
                        + "\t\n"
                        + "\t\t\tvar obj={\t\t\t\n"
                        + "\t\tstartDate:$('#" + pn + "form1').find(\"input[startDate='1']\").val(),\n"
                        + "\t\tstopDate:$('#" + pn + "form1').find(\"input[stopDate='1']\").val(),\n"
                        + "       UserID:$$$('" + pn + "UserID'),\n"
                        + "_noUI:1,\n"
                        + "\t\t\t\t\tLocationID:$('#" + pn + "form1').find(\".LocationID\").val(),\n"
                        + "     \n"
                        + "\t\t\t};\n"
                        + "\t \n"
                        + "\t \n"
                        + "  $.post(\"Reports_PeriodicFsummaryDetails.jsp\", obj,\n"
                        + "\t\tfunction(data){\n"
                        + "\t\t\t//alert(data);\n"
                        + "\t\t\t$('#" + pn + "detailsholder').html(data)[0].scrollIntoView(true);\n"
                        + "\t\t\tpU.init_form_url(\"#" + pn + "detailsholder\");\n"
                        + "                       $('#" + pn + "detailb').show();\n"
                        + "\t\t\t\t\t\t\n"
                        + "\t\t},'html'  );\n"
                        + "\t\n"
                        + "\t}\n"
                        + "\t\n"
                        + "</script>"
                        + "<div >"
                        + "<form class=\"datasearchform form-horizontal\"  method=\"post\"    id=\"" + pn + "form1\" target=\"#" + pn + "datatarget\"  action=\"Dash_PFinSummary.jsp\">"
                        + "    \n");
                renderBlankDateRange(sb, u);
                renderLocationSelect(sb, u);
                // The picker is prefilled with the sanitized UserID parameter when one was sent,
                // else left empty. Its id pn + UserID is the one startDetails reads.
                renderPopupPicker(sb, u, "userpicker", "UserID", isNotNullString(getParamString(req, "UserID")) ? getSanitizedParam(req, "UserID") : "", translateLabel(u, u.getUserLabel()), new String[]{"id", pn + "UserID"});

                // These hidden fields are sent with every fetch, along with the visible date,
                // location and user fields.
                appendString(sb, "<input  type=\"hidden\" name=\"ht\" value=\"1\"/>");
                appendString(sb, "     <input  type=\"hidden\" name=\"t\" value=\"1\"/>");
                appendString(sb, "     <input  type=\"hidden\" name=\"tsort\" value=\"1\"/>");

                // Fetch Data empties the chart and details areas before submitting, so output from
                // an earlier fetch is not left next to the new table.
                appendString(sb, "<div class=\"pull-right\"> <input type=\"submit\" onclick=\"$('#" + pn + "charttarget').empty();$('#" + pn + "detailsholder').empty();\" class=\"btn btn-primary\" value=\"Fetch Data\" />"
                        + "    <input type=\"button\" class=\"btn btn-primary\" value=\"Show Chart\" onclick=\"pU.ps." + pn + ".loadperiodicchat()\" /> "
                        + " <input type=\"Button\" class=\"btn btn-primary\" id=\"" + pn + "detailb\" value=\"Get Details\"  onclick=\"pU.ps." + pn + ".startDetails()\"/>"
                        + "</div>"
                        + "</form>"
                        + "</div>"
                        + "    ");

                appendString(sb, "       <div class=\"datatarget\"  id=\"" + pn + "datatarget\">");

                // The _noUI attribute is set on the request before dispatching, and
                // CapturingResponse collects the dispatched page's output. That output is then
                // placed inside the data target, so the page opens with data before any fetch.
                req.setAttribute("_noUI", "1");
                CapturingResponse cr = new CapturingResponse(res);
                dispatchPage(req, cr, db, u, "/Dash_DFinSummary.jsp", FinancialSummaryServlet.class);
                appendString(sb, cr.getContent());
                // The chart width is 96% of the chart container's parent width, with 700 as the
                // minimum; for example 1000 gives 960 and 600 gives 576, raised to 700. The height
                // is fixed at 500.
                appendString(sb, "</div>" + "      \n"
                        + "      \n"
                        + "      \n"
                        + "<div  class=\"scrolldiv table-responsive\">       <div id=\"" + pn + "charttarget\" class=\"hide datatarget\"></div>"
                        + "</div> \n"
                        + "       <script type=\"text/javascript\">"
                        + "      pU.ps." + pn + ".loadperiodicchat=function()"
                        + "\t{\n"
                        + "\t\t\t\t\t\t   $('#" + pn + "charttarget').removeClass('hide').empty();\n"
                        + "\t\t\t\t\t\t   \n"
                        + " var w=filter($('#" + pn + "charttarget').parent().css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " var t=$('table',$('#" + pn + "datatarget')).eq(0);"
                        + "\t\t\t\tdrawTFSChart("
                        + "\t\t\t\tt"
                        + "\t\t\t\t,'" + pn + "charttarget'"
                        + "\t\t\t\t,w"
                        + "\t\t\t\t,h"
                        + "\t\t\t\t,'Periodic Financial Summary'"
                        + "\t\t\t\t);\n"
                        + "}\n"
                        + "\t</script>"
                        + "      \n"
                        + "       <div class=\"clear\"><br/></div>"
                        + "       <div id=\"" + pn + "detailsholder\" class=\"hide scrolldiv\">"
                        + "       </div>");

                break;
            }
        }

        // Whatever sb holds, empty in modes 1 to 5, is rendered under the translated title.
        renderResponse(req, res, db, u, translateLabel(u, "Periodic Financial Summary"), sb, mode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Reports_PeriodicFsummary";
    }
}
