/*
 * Builds the customer breakdown page. With rpMode 1, 2 or 3 it runs four grouped count queries
 * over customers registered in a date range, optionally narrowed to one registering user and one
 * location, and writes each result as a titled HTML table. With rpMode 4 or 5 it adds nothing. Any
 * other rpMode writes the filter form and a script that turns each fetched table into a pie chart.
 * All four queries share the same date, user and location conditions, and every branch fills one
 * StringBuilder that renderResponse sends at the end along with the mode.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Cust_CustomerBreakdown", urlPatterns = {"/Cust_CustomerBreakdown", "/Cust_CustomerBreakdown.jsp"})
public class CustomerBreakdownServlet extends BaseServlet {
  @Override
  public void processRequest(
      HttpServletRequest request,
      HttpServletResponse response,
      MySqlDatabase database,
      UserContext context) {

    // renderPage is called before the access check and before any HTML is built.
    // hasAnyModuleAccess is given modules "4,80" with a true flag, and nothing here uses its
    // outcome.
    renderPage(request, response, context, database);
    hasAnyModuleAccess(request, context, database, "4,80", true);
    StringBuilder htmlBuilder = new StringBuilder();
    String sql = "";
    String scriptName = getScriptName(request);
    // The mode picks the branch below: 1, 2 and 3 give identical output, 4 and 5 give an empty
    // body, and every other value, including whatever getIntParam returns for an absent parameter,
    // gives the form.
    int renderMode = getIntParam(request, "rpMode");
    switch (renderMode) {
      case 1:
      case 2:
      case 3:
        // Breakdown tables for customers registered in the selected date range
        String startDate = "";
        String finalDate = "";
        // Both dates go into every query between single quotes as the bounds of a BETWEEN, so the
        // range includes both end dates.
        startDate = getStartDateFilter(request, context);
        finalDate = getStopDateFilter(request, context);
        String UserID = "";
        // Only numeric user ids are put into the queries
        if (isNotNullString(getParamString(request, "UserID"))
            && getParamString(request, "UserID").matches("-?\\d+")) {
          UserID = getParamString(request, "UserID");
        }
        // Without access 80, UserID is replaced by the caller's own id, overriding any request
        // value, so such users only ever see counts for customers they registered.
        if (!context.hasAccessId(80)) {
          UserID = context.getUserId() + "";
        }
        // When non-blank, the location filter is appended unquoted as `LocationID`=value in each
        // of the four queries.
        String SelectedLocationID = buildLocationFilter(request, context, database);
        appendString(
            htmlBuilder,
            "<h3 >"
                + context.getCustomerLabel()
                + " Registered between "
                + startDate
                + " and "
                + finalDate
                + "</h3>");
        // First table: one row per LocationID that has at least one matching customer. Locations
        // with no registrations produce no row at all rather than a zero.
        sql =
            "SELECT count(*) as `data`,`LocationID` from `customers` where `DateReg` between '"
                + startDate
                + "' and '"
                + finalDate
                + "'";
        // This user and location narrowing is repeated identically before each GROUP BY, so a
        // change to the filters has to be made in all four places.
        if (isNotBlank(UserID)) {
          sql += " and `UserID`=" + UserID;
        }
        if (isNotBlank(SelectedLocationID)) {
          sql += " and `LocationID`=" + SelectedLocationID;
        }

        sql += " group by `LocationID` ";
        appendString(
            htmlBuilder,
            "<div ><h3 class=\"underline\">Distribution of "
                + context.getCustomerLabel()
                + " by "
                + context.getOfficeLocationLabel()
                + "</h3>"
                + "<table class=\" table table-condensed table-striped table-hover\" >"
                + "<thead>"
                + "<tr><th>"
                + context.getOfficeLocationLabel()
                + "</th><th>#"
                + context.getCustomerLabel()
                + "</th></tr>"
                + "</thead>"
                + "<tbody>");
        // Each row's LocationID is turned into a display name through the context, and the count
        // is printed as returned.
        QueryResult locationRes = database.executeQuery(sql);
        while (locationRes.next()) {
          appendString(
              htmlBuilder,
              "<tr><td>"
                  + context.getLocationName(locationRes.getInt("LocationID"))
                  + "</td><td>"
                  + locationRes.getString("data")
                  + "</td></tr>");
        }
        locationRes.close();
        appendString(
            htmlBuilder,
            "</tbody>"
                + "    </table></div>");

        // Second table: the same filter grouped by the registering user, whose id is shown as a
        // staff title through getStaffTitleByIndex.
        sql =
            "SELECT count(*) as `data`,`UserID` from `customers` where `DateReg` between '"
                + startDate
                + "' and '"
                + finalDate
                + "'";
        if (isNotBlank(UserID)) {
          sql += " and `UserID`=" + UserID;
        }
        if (isNotBlank(SelectedLocationID)) {
          sql += " and `LocationID`=" + SelectedLocationID;
        }

        sql += " group by `UserID` ";
        appendString(
            htmlBuilder,
            "<div><h3 class=\"underline\">Distribution of "
                + context.getCustomerLabel()
                + " by "
                + context.getUserLabel()
                + "-Registration</h3>"
                + "<table class=\" table table-condensed table-striped table-hover\" >"
                + "<thead>"
                + "<tr><th>"
                + context.getUserLabel()
                + "</th><th>#"
                + context.getCustomerLabel()
                + "</th></tr>"
                + "</thead>"
                + "<tbody>");
        // res is reused for the third query below. Each result is closed before the next one is
        // opened.
        QueryResult res = database.executeQuery(sql);
        while (res.next()) {
          appendString(
              htmlBuilder,
              "<tr><td>"
                  + context.getStaffTitleByIndex(res.getInt("UserID"))
                  + "</td><td>"
                  + res.getString("data")
                  + "</td></tr>");
        }
        res.close();
        appendString(
            htmlBuilder,
            "</tbody>"
                + "    </table></div>");

        // `LastTransDate` is null evaluates to 1 for customers with no recorded transaction and 0
        // otherwise, giving at most two groups.
        sql =
            "SELECT count(*) as `data`,(`LastTransDate` is null) as `Transacted` from `customers` where `DateReg` between '"
                + startDate
                + "' and '"
                + finalDate
                + "'";
        if (isNotBlank(UserID)) {
          sql += " and `UserID`=" + UserID;
        }
        if (isNotBlank(SelectedLocationID)) {
          sql += " and `LocationID`=" + SelectedLocationID;
        }

        sql += " group by `Transacted` ";
        appendString(
            htmlBuilder,
            "<div><h3 class=\"underline\">Distribution of "
                + context.getCustomerLabel()
                + " That Transacted</h3>"
                + "<table class=\" table table-condensed table-striped table-hover\" >"
                + "<thead>"
                + "<tr><th></th><th>#"
                + context.getCustomerLabel()
                + "</th></tr>"
                + "</thead>"
                + "<tbody>");
        res = database.executeQuery(sql);
        while (res.next()) {
          appendString(
              htmlBuilder,
              "<tr><td>"
                  + (res.getInt("Transacted") == 0 ? "Transacted" : "Not-Transacted")
                  + "</td><td>"
                  + res.getString("data")
                  + "</td></tr>");
        }
        res.close();
        appendString(
            htmlBuilder,
            "</tbody>"
                + "    </table></div>");

        // Fourth table: counts grouped by the raw `Sex` value, which is printed unchanged as the
        // row label.
        sql =
            "SELECT count(*) as `data`,`Sex` from `customers` where `DateReg` between '"
                + startDate
                + "' and '"
                + finalDate
                + "'";
        if (isNotBlank(UserID)) {
          sql += " and `UserID`=" + UserID;
        }
        if (isNotBlank(SelectedLocationID)) {
          sql += " and `LocationID`=" + SelectedLocationID;
        }

        sql += " group by `Sex` ";
        appendString(
            htmlBuilder,
            "<div><h3 class=\"underline\">Distribution of "
                + context.getCustomerLabel()
                + " by Gender</h3>"
                + "<table class=\" table table-condensed table-striped table-hover\" >"
                + "<thead>"
                + "<tr><th>Gender</th><th>#"
                + context.getCustomerLabel()
                + "</th></tr>"
                + "</thead>"
                + "<tbody>");
        QueryResult genderRes = database.executeQuery(sql);
        while (genderRes.next()) {
          appendString(
              htmlBuilder,
              "<tr><td>"
                  + genderRes.getString("Sex")
                  + "</td><td>"
                  + genderRes.getString("data")
                  + "</td></tr>");
        }
        genderRes.close();
        appendString(
            htmlBuilder,
            "</tbody>"
                + "    </table></div>");

        break;
      // Modes 4 and 5 leave the builder empty, but renderResponse is still called with the title
      // and mode.
      case 4:
      case 5:
        break;
      default:
        // Filter form; fetched tables are drawn as pie charts by the callback
        writeSearchBox(
            htmlBuilder, context, scriptName, new String[] {"callback", "pU.ps." + scriptName + ".drawchart"});
        // The date range, location select and user picker fields use the same parameter names the
        // table branch reads, UserID for the picker.
        renderLabeledDateRange(htmlBuilder, context, "Date Registered", true);
        renderLocationSelect(htmlBuilder, context);
        renderPopupPicker(htmlBuilder, context, "userpicker", "UserID", "", "Registered By(User-ID)");
        writeFetchDataForm(htmlBuilder, context, scriptName);
        // For each table in the data target, the script takes the preceding element's text as the
        // chart title. That is the h3 that the table branch writes just before each table, so the
        // two layouts must stay matched. Width is 96% of the enclosing .mdicell-body, or .content
        // when pU.isbhtml is set, with a floor of 700, and height is fixed at 500. For example, a
        // 600px container gives 576, which is raised to 700. Each chart gets a div numbered
        // chart_1, chart_2 and so on, appended to the table's parent.
        appendString(
            htmlBuilder,
            "                       <script>   pU.ps."
                + scriptName
                + ".drawchart=function()\n"
                + "\t{"
                + "var par=$('#"
                + scriptName
                + "charttarget');\n"
                + "var ccc='.mdicell-body';"
                + "if(pU.isbhtml) ccc='.content';"
                + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                + " if(w<700) w=700;"
                + "var h=500;"
                + " var chartc=0;"
                + "$('table',$('#"
                + scriptName
                + "datatarget')).each(function(){"
                + "  chartc++;"
                + "  var tab_=$(this);"
                + "  var tt=tab_.prev().text();"
                + "tab_.parent().append('<div id=\""
                + scriptName
                + "chart_'+chartc+'\"></div>');\n"
                + "drawPieChart(tab_,'"
                + scriptName
                + "chart_'+chartc,w,h,tt);"
                + "});\n"
                + "\t}"
                + "</script>    \n");
    }
    // The title joins the customer label with the translated suffix, and the mode is passed on.
    renderResponse(
        request,
        response,
        database,
        context,
        context.getCustomerLabel() + "'s " + translateLabel(context, "Breakdown and Charts"),
        htmlBuilder,
        renderMode);
  }

  @Override
  public String getServletInfo() {
    return "Servlet/Page Cust_CustomerBreakdown";
  }
}
