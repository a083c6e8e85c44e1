/*
 * Renders the management table of `special_discounts` rows when rpMode is not 1 to 5, with an edit
 * link on each row and an add link below. Users without access id 35 see only rows for their own
 * location or LocationID 0. The markup is collected in a StringBuilder and passed to
 * renderResponse.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SpecialDiscount_Man", urlPatterns = {"/SpecialDiscount_Man", "/SpecialDiscount_Man.jsp"})
public class SpecialDiscountList extends BaseServlet {
  @Override
  public void processRequest(HttpServletRequest request,
      HttpServletResponse response,
      MySqlDatabase db,
      UserContext userContext) {
    renderPage(request, response, userContext, db);

    hasModuleAccess(request, userContext, db, "193", true);

    // The script name is not used here; the links below point at the edit page directly.
    getScriptName(request);

    StringBuilder pw = new StringBuilder();
    int replymode = getIntParam(request, "rpMode");
    // Modes 1 to 5 leave the body empty; only the default mode lists rows.
    switch (replymode) {
      case 1:
      case 2:
      case 3:
      case 4://edit save/modify
      case 5: //insert save
        break;
      default:
        // The always-true `where 1` lets the optional location term start with and.
        QueryResult qr = db.executeQuery("select * from `special_discounts` where 1 "+
                                   (userContext.hasAccessId(35)?"":" and (`LocationID`="+userContext.getLocationId()+" OR `LocationID`=0)")+
                                   "  ");

        this.appendString(pw, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped  table-hover\"><thead><tr>" + "<th>ID</th>" + "<th>" + this.translateLabel(userContext, "Status") + "</th>" + "<th>" + this.translateLabel(userContext, "Last Updated") + "</th>" + "<th>" + this.translateLabel(userContext, "Discount") + "</th>" + "<th>" + this.translateLabel(userContext, "Description") + "</th>" + "<th>" + userContext.getOfficeLocationLabel() + "</th>" + "<th>" + this.translateLabel(userContext, "Currency") + "</th>" + "<th>" + this.translateLabel(userContext, "Min Amount") + "</th>" + "<th>" + this.translateLabel(userContext, "Start Date") + "</th>" + "<th>" + this.translateLabel(userContext, "Stop Date") + "</th>" + "<th>" + this.translateLabel(userContext, "Start Time") + "</th>" + "<th>" + this.translateLabel(userContext, "Stop Time") + "</th>" +
          "</tr>" + "</thead><tbody>");
        // i numbers the rows in display order starting at 1; the row's own ID goes only into the
        // edit link.
        int i = 0;
        while (qr.next()) {
          i++;
          // Stored markers are turned into labels: LocationID 0 or less shows ALL, Currency -1 or
          // less shows Any, and dates and times whose formatted value is blank show Every Day,
          // Every Time or None.
          this.appendString(pw, "<tr>"
          		+ "<td>" + i +"<a title=\"Edit Special Discount\" href=\"SpecialDiscount_Edit.jsp?_durl=1&ID=" + qr.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>" +
              "<td>" + (qr.getInt("Status")==1? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>":"<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"+
              "<td>" + this.formatTimeAmPmDateValue(userContext.timeZoneOffset, qr.getString("LastUpdate")) + "</td>"+

              "<td>" + qr.getString("Discount") + "</td>"+

              "<td>" + qr.getString("Desc") + "</td>"+
              "<td>" + (qr.getInt("LocationID")>0?userContext.getLocationName(qr.getInt("LocationID")):"ALL") + "</td>" +
              "<td>" + (qr.getInt("Currency")>-1?userContext.getCurrencyNameById(qr.getInt("Currency")):"Any") + "</td>" +
              "<td>" + qr.getString("MinimumAmount") + "</td>" +
              "<td>" + this.defaultIfBlank(this.toDisplayDate(qr.getString("StartDate")),"Every Day") + "</td>" +
              "<td>" + this.defaultIfBlank(this.toDisplayDate(qr.getString("StopDate")),"None") + "</td>" +
              "<td>" + this.defaultIfBlank(this.formatTimeAmPm(qr.getString("StartTime")),"Every Time") + "</td>" +
              "<td>" + this.defaultIfBlank(this.formatTimeAmPm(qr.getString("StopTime")),"None") + "</td>" +
              "</tr>");
        }
        this.appendString(pw, "</tbody></table></div>");
        // ID=0 opens the edit page with an empty form, which saves as an insert.
        this.appendString(pw, "<p class=\"left\"><a href=\"SpecialDiscount_Edit.jsp?_durl=1&ID=0\">" + this.translateLabel(userContext, "Add Special Discount") + "</a></p>");
        break;
    }
    this.renderResponse(request, response, db, userContext, this.translateLabel(userContext, "Manage") + " " + this.translateLabel(userContext, "Special Discounts"), pw, replymode, false);
  }

  @Override
  public String getServletInfo() {
    return "Servlet/Page SpecialDiscount_Man";
  }
}
