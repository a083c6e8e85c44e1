/*
 * Builds a Chart/Data tab panel around one of three summary reports chosen by the a parameter,
 * with a location selector that reloads this page. The chosen report runs on the same request with
 * _noUI set, and its output fills the Data tab. A script run after 500 ms passes the first table
 * found there to drawTFSChart, which renders into the Chart tab.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_TFSChart", urlPatterns = {"/Dash_TFSChart", "/Dash_TFSChart.jsp"})
public class TfsChartDashboardServlet extends BaseServlet {


    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                               MySqlDatabase database, UserContext userContext) throws java.io.IOException {
        renderPage(request, response, userContext, database, 2);

        final StringBuilder _OutInstance = new StringBuilder();

        final String cpage = getScriptName(request);

        // a selects the embedded report and is echoed, URL-escaped, into the location select's
        // reload URL, so changing location keeps the same report.
        final String a = getParamString(request, "a");

        renderLocationSelect(_OutInstance, userContext
                , buildLocationFilter(request, userContext, database)
                , null,
                "pU.getData(this,'" + "Dash_TFSChart.jsp?a=" + escapeUrlComponent(a) + "&LocationID='+this.value); ");

        appendString(_OutInstance, "<div class='clear mb10'></div>");

        appendString(_OutInstance, "<div class=\"nav-tabs-custom\" style=\"margin-bottom: 0px;\"><ul class=\"nav nav-tabs pull-right \">"
                + "<li class=\"active\"><a class=\"noaclickevent\" href=\"#" + cpage + "tfs-chart\"  data-toggle=\"tab\">" + translateLabel(userContext, "Chart") + "</a></li>"
                + "<li><a class=\"noaclickevent\" href=\"#" + cpage + "tfs-data\" data-toggle=\"tab\">" + translateLabel(userContext, "Data") + "</a></li>"
                + "    </ul>"
                + "<div class=\"tab-content no-padding\" >"
                + "<div id=\"" + cpage + "tfs-chart\" class=\"tab-pane active\" >"
                + "<div  class=\"scrolldiv table-responsive\">"
                + "<div id=\"" + cpage + "charttarget\" class=\"datatarget\"></div>"
                + "</div>"
                + "</div>"
                + "<div id=\"" + cpage + "tfs-data\" class=\"tab-pane\" >");

        // The attribute is set before dispatch so the embedded report, which shares this request,
        // can read it.
        request.setAttribute("_noUI", "1");
        final CapturingResponse stringResponse = new CapturingResponse(response);
        // Each of the three page names dispatches its own servlet class; any other value
        // dispatches nothing and leaves the Data tab with the wrapper's content only.
        switch (a) {
            case "Dash_DFinSummary.jsp":
                dispatchPage(request, stringResponse, database, userContext, "/Dash_DFinSummary.jsp", FinancialSummaryServlet.class);
                break;
            case "Dash_WklyFinSummary.jsp":
                dispatchPage(request, stringResponse, database, userContext, "/Dash_WklyFinSummary.jsp", WeeklyFinSummaryServlet.class);
                break;
            case "Dash_MnthlyFinSummary.jsp":
                dispatchPage(request, stringResponse, database, userContext, "/Dash_MnthlyFinSummary.jsp", DashMonthlyFinSummaryServlet.class);
                break;
            default:
                break;
        }
        // The captured report HTML lands in the Data tab, where the chart script looks for its
        // first table.
        appendString(_OutInstance, stringResponse.getContent());
        // The chart width is 96% of the enclosing block, never below 700 pixels, with height fixed
        // at 400. For example, a 1000-pixel block gives 960.
        appendString(_OutInstance, "</div></div></div><script> setTimeout( function () {  \n"
                + " var w=filter($('#" + cpage + "charttarget').parents('.uiblockcell-body').eq(0).css('width'))*0.96;"
                + " if(w<700) w=700;"
                + "var h=400;"
                + " var t=$('table',$('#" + cpage + "tfs-data')).eq(0);"
                + " drawTFSChart(\n"
                + "            t\n"
                + "            ,'" + cpage + "charttarget'\n"
                + "            ,w\n"
                + "            ,h\n"
                + "            ,''\n"
                + "            );  "
                + "}, 500 );\n"
                + "</script>");

        setHtmlHeaders(response);
        if (userContext.cacheDynamic) {
            setCacheFiveMinutes(response);
        }
        printObject(response.getWriter(), _OutInstance);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Dash_TFSChart";
    }
}
