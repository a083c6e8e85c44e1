/*
 * Serves a page for browsing the API usage log. With rpMode 1 it returns the matching hits as an
 * HTML table with pagination and a row total, and with rpMode 2 it returns the same rows as XML
 * Result elements inside a data element. Any other rpMode renders a search form whose fields are
 * the same parameters that modes 1 and 2 read. Non-blank filters are collected into a map,
 * SqlQueries.buildApiHitQuery turns that map into the query body, and the paging info from
 * createPageInfo supplies the select prefix and the limit clause. All output is gathered in one
 * StringBuilder and passed to renderResponse at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "AccessAPIUsageLogView", urlPatterns = {"/AccessAPIUsageLogView", "/AccessAPIUsageLogView.jsp"})
public class AccessApiUsageLogServlet extends BaseServlet {

  @Override
  public String getServletInfo() {
    return "Servlet/Page AccessAPIUsageLogView";
  }
  @Override
  public void processRequest(HttpServletRequest req, HttpServletResponse response, MySqlDatabase db, UserContext user) {
    renderPage(req, response, user, db);
    // Any user whose id is not 1 gets a throwFinished call before any parameter is read.
    if (user.getUserId() != 1) {
      this.throwFinished();
    }

    String scriptName = this.getScriptName(req);
    StringBuilder builder = new StringBuilder();
    // A missing or unknown rpMode falls through to the default search form.
    int rpMode = this.getIntParam(req, "rpMode");
    String stopDt;
    String IP;
    switch (rpMode) {
      case 1:
      case 2:
        String startDt = this.getStartDateFilter(req, user);
        stopDt = this.getStopDateFilter(req, user);
        String apiaccess_id;
        // Every filter follows the same pattern. A parameter that isNotNullString accepts is read
        // through getSanitizedParam. Otherwise the filter becomes an empty string, so the
        // isNotBlank checks below leave it out of the map.
        if (this.isNotNullString(this.getParamString(req, "apiaccess_id"))) {
          apiaccess_id = this.getSanitizedParam(req, "apiaccess_id");
        } else {
          apiaccess_id = "";
        }

        String uid;
        if (this.isNotNullString(this.getParamString(req, "uid"))) {
          uid = this.getSanitizedParam(req, "uid");
        } else {
          uid = "";
        }

        String payload;
        if (this.isNotNullString(this.getParamString(req, "payload"))) {
          payload = this.getSanitizedParam(req, "payload");
        } else {
          payload = "";
        }

        String service;
        if (this.isNotNullString(this.getParamString(req, "service"))) {
          service = this.getSanitizedParam(req, "service");
        } else {
          service = "";
        }

        String agent;
        if (this.isNotNullString(this.getParamString(req, "agent"))) {
          agent = this.getSanitizedParam(req, "agent");
        } else {
          agent = "";
        }

        if (this.isNotNullString(this.getParamString(req, "IP"))) {
          IP = this.getSanitizedParam(req, "IP");
        } else {
          IP = "";
        }

        // Only non-blank filters are put into the map, so buildApiHitQuery receives just the keys
        // the user filled in. For example, a request carrying only uid=7 yields a map holding uid
        // and orderby.
        Map vars = new HashMap();
        if (this.isNotBlank(startDt)) {
          vars.put("startDate", startDt);
        }

        if (this.isNotBlank(stopDt)) {
          vars.put("stopDate", stopDt);
        }

        if (this.isNotBlank(apiaccess_id)) {
          vars.put("apiaccess_id", apiaccess_id);
        }

        if (this.isNotBlank(uid)) {
          vars.put("uid", uid);
        }

        if (this.isNotBlank(payload)) {
          vars.put("payload", payload);
        }

        if (this.isNotBlank(service)) {
          vars.put("service", service);
        }

        if (this.isNotBlank(agent)) {
          vars.put("agent", agent);
        }

        if (this.isNotBlank(IP)) {
          vars.put("IP", IP);
        }

        // orderby is set unconditionally, so the map is never empty even when no filter was given.
        vars.put("orderby", "1");
        QueryParts pageInfo = this.createPageInfo(req, user);
        // The paging select prefix goes right after SELECT, and the limit clause is appended next,
        // which is how paging wraps the query built from the map.
        String query = "SELECT " + pageInfo.getSelectPrefix() + SqlQueries.buildApiHitQuery(vars);
        query = query + " " + pageInfo.limitClause;
        QueryResult rs = db.executeQuery(query);
        // cnt counts the rows on this page only, so both totals below report the rows shown rather
        // than every match.
        int cnt = 0;
        if (rpMode == 1) {
          this.appendString(builder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th  class=\"aggdate\" st=\"4\">" + this.translateLabel(user, "Date/Time") + "</th>" + "<th  st=\"0\">" + this.translateLabel(user, "API token ID") + "</th>" + "<th  st=\"5\">" + this.translateLabel(user, user.getUserLabel()) + "</th>" + "<th  st=\"0\">" + this.translateLabel(user, "Service") + "</th>" + "<th  st=\"0\">" + this.translateLabel(user, "Mode") + "</th>" + "<th  st=\"0\">" + this.translateLabel(user, "Agent") + "</th>" + "<th  st=\"0\">" + this.translateLabel(user, "IP") + "</th>" + "<th  st=\"0\">" + this.translateLabel(user, "Payload") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
        }

        if (rpMode == 2) {
          // In XML mode the pagination data is emitted right after the opening data element and
          // before any Result rows.
          this.appendString(builder, "<data>" + this.buildPaginationXml(user, db, pageInfo, query));
        }

        while (rs.next()) {
          ++cnt;
          if (rpMode == 1) {
            // The hit time is shifted by the user's time zone offset for display. The uid cell
            // links to the user details page and shows the staff name looked up by that uid.
            this.appendString(builder, "<tr><td>" + this.convertTimeZone(user.timeZoneOffset, rs.getString("hittime")) + "</td>" + "<td>" + this.escapeHtmlNumeric(rs.getString("apiaccess_id")) + "</td>" + "<td>" + "<a href='Admin_UserDetails.jsp?_durl=1&ID=" + this.escapeHtmlNumeric(rs.getString("uid")) + "' title='Details of " + user.getUserLabel() + " with ID=" + this.escapeHtmlNumeric(rs.getString("uid")) + "'>" + this.escapeHtmlNumeric(rs.getString("uid")) + ":" + user.getStaffNameByIndex(rs.getInt("uid")) + "</a>" + "</td>" + "<td>" + this.escapeHtmlNumeric(rs.getString("service")) + "</td>" + "<td>" + this.escapeHtmlNumeric(rs.getString("rpmode")) + "</td>" + "<td>" + this.escapeHtmlNumeric(rs.getString("agent")) + "</td>    " + "<td>" + this.escapeHtmlNumeric(rs.getString("IP")) + "</td>" + "<td>" + this.escapeHtmlNumeric(rs.getString("payload")) + "</td>    " + "</tr>");
          }

          if (rpMode == 2) {
            // Unlike the HTML row, datetime here is the raw hittime with no time zone shift. SN
            // numbers the rows from 1 in query order.
            this.appendString(builder, "<Result SN=\"" + cnt + "\" " + "datetime=\"" + this.escapeHtmlNumeric(rs.getString("hittime")) + "\" " + "uid=\"" + this.escapeHtmlNumeric(rs.getString("uid")) + "\" " + "service=\"" + this.escapeHtmlNumeric(rs.getString("service")) + "\" " + "rpmode=\"" + this.escapeHtmlNumeric(rs.getString("rpmode")) + "\" " + "agent=\"" + this.escapeHtmlNumeric(rs.getString("agent")) + "\" " + "IP=\"" + this.escapeHtmlNumeric(rs.getString("IP")) + "\" " + "payload=\"" + this.escapeHtmlNumeric(rs.getString("payload")) + "\" " + "/>\t");
          }
        }

        if (rpMode == 1) {
          this.appendString(builder, "</tbody></table></div>");
          this.appendString(builder, this.buildPaginationNav(user, db, pageInfo, query));
          this.appendString(builder, this.buildTotalsHtml(user, pageInfo, this.translateLabel(user, "Total Records"), this.formatDouble(cnt)));
        }

        if (rpMode == 2) {
          // This closes the data element opened before the rows. Totalpayloads carries the page
          // row count cnt.
          this.appendString(builder, "<Totals Totalpayloads=\"" + this.formatDouble(cnt) + "\"/>" + "</data>");
        }

        rs.close();
        break;
      default:
        // The form's field names match the parameters read in modes 1 and 2, and uid is filled
        // through the userpicker popup.
        this.writeSearchBox(builder, user, scriptName);
        this.renderBlankDateRange(builder, user);
        this.renderTextInput(builder, user, "apiaccess_id", "API Token ID");
        this.renderPopupPickerWithoutValue(builder, user, "userpicker", "uid", this.translateLabel(user, user.getUserLabel()) + "-ID");
        this.renderTextInput(builder, user, "service", "Service");
        this.renderTextInput(builder, user, "agent", this.translateLabel(user, "Agent"));
        this.renderTextInput(builder, user, "IP", "IP");
        this.renderTextInput(builder, user, "payload", this.translateLabel(user, "Payload"));
        this.writeFetchDataForm(builder, user, scriptName);
    }

    // The title joins the translated View label with the translated log name, and rpMode is passed
    // along with the built body.
    this.renderResponse(req, response, db, user, this.translateLabel(user, "View") + " " + this.translateLabel(user, "API Token Usage Log"), builder, rpMode);
  }
}
