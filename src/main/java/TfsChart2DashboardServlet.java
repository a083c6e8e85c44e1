/*
 * Builds a Chart/Data tab panel for one embedded report chosen by the a parameter, with location
 * and duration selectors that reload this page. The embedded page is dispatched on the same
 * request with _noUI set, and its captured HTML fills the Data tab. A delayed script then passes
 * the first table in that tab to drawTFSChart, which draws into the Chart tab. Only
 * "Dash_SalesRevenueProfit.jsp" is dispatched; any other a value leaves the Data tab empty.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_TFSChart2", urlPatterns = {"/Dash_TFSChart2", "/Dash_TFSChart2.jsp"})
public class TfsChart2DashboardServlet extends BaseServlet {


    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                               MySqlDatabase database, UserContext userContext) throws java.io.IOException {
        renderPage(request, response, userContext, database, 2);

        final StringBuilder _OutInstance = new StringBuilder();

        final String cpage = getScriptName(request);

        final String a = getParamString(request, "a");
        // a is URL-escaped once and reused in both reload URLs, so the report name travels as a
        // single query value.
        final String aUrl = escapeUrlComponent(a);

        // The last argument gives the location select the id cpage+"LocationID". The Duration
        // select's handler reads that id so a duration change keeps the current location.
        renderLocationSelect(_OutInstance, userContext
                , buildLocationFilter(request, userContext, database)
                , null,
                "pU.getData(this,'" + "Dash_TFSChart2.jsp?a=" + aUrl + "&LocationID='+this.value+'&Duration='+$$$('" + cpage + "duration')); ",
                cpage + "LocationID");

        // Duration only decides which option is marked selected. Values 0 to 4 map to Today
        // through This Year; any other value leaves no option selected.
        int _duration = getAbsIntParam(request, "Duration");
        writeFormGroupField(_OutInstance, userContext, translateLabel(userContext, "Duration"),
                "<select  class=\"form-control\" id=\"" + cpage + "duration\" onchange=\"pU.getData(this,'" + "Dash_TFSChart2.jsp?a=" + aUrl + "&LocationID='+$$$('" + cpage + "LocationID')" + "+'&Duration='+this.value); \">\n"
                        + "<option value=\"0\" " + (_duration == 0 ? "selected" : "") + ">Today</option>\n"
                        + "<option value=\"1\" " + (_duration == 1 ? "selected" : "") + ">This Week</option>\n"
                        + "<option value=\"2\" " + (_duration == 2 ? "selected" : "") + " >This Month</option>\n"
                        + "<option value=\"3\" " + (_duration == 3 ? "selected" : "") + ">This Quarter</option>\n"
                        + "<option value=\"4\" " + (_duration == 4 ? "selected" : "") + ">This Year</option>\n"
                        + "</select>\n"
        );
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

        // Set on the shared request before dispatch, so the embedded page sees it along with this
        // request's LocationID and Duration parameters.
        request.setAttribute("_noUI", "1");
        final CapturingResponse stringResponse = new CapturingResponse(response);
        // Any a value other than the one case dispatches nothing, so getContent supplies whatever
        // the wrapper holds without a page.
        switch (a) {
            case "Dash_SalesRevenueProfit.jsp":
                dispatchPage(request, stringResponse, database, userContext, "/Dash_SalesRevenueProfit.jsp", DashSalesRevenueProfit.class);
                break;
            default:
                break;
        }
        // The captured report output is placed inside the Data tab, which stays open until the
        // closing divs that follow.
        appendString(_OutInstance, stringResponse.getContent());
        // After 500 ms the script sizes the chart to 96% of the enclosing block's width, with a
        // 700-pixel minimum and a fixed height of 400. For example, 900 becomes 864, while 600
        // gives 576 and is raised to 700.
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
        return "Servlet/Page Dash_TFSChart2";
    }
}
