/*
 * Serves the user activity comparison page. The default mode writes a search form (user picker,
 * date range, aggregation select) and a drawchart script. Modes 1 to 3 reply with a table counting
 * activity-log events for each selected user in each period. DateRangeBuilder supplies the period
 * labels and bounds, a users query supplies the names, and each cell comes from its own count
 * query, so one request runs periods times users count queries. Every mode ends in renderResponse
 * with the translated title and the built body.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserActivityCompare", urlPatterns = {"/Admin_UserActivityCompare", "/Admin_UserActivityCompare.jsp"})
public class UserActivityCompareServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse res, MySqlDatabase db, UserContext user) {
        // Runs before the module check and before the mode is read, so the page start is written
        // first.
        this.renderPage(req, res, user, db);//start printing first page elements
        this.hasModuleAccess(req, user, db, "75", true);
        //body content starts here!========================
        String suffix = this.getScriptName(req);

        StringBuilder body = new StringBuilder();
        // Chooses between the data modes (1 to 3), modes that add nothing (4 and 5) and the search
        // form (any other value).
        int rpMode = this.getIntParam(req, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String uid = trimChar(this.getParamString(req, "UserID"), ',');
                String sdate = getStartDateFilter(req, user);
                String edate = getStopDateFilter(req, user);
                // A missing start or end filter falls back to getUtcDateString(), so a request
                // with neither filter gets the same start and end.
                if (isBlank(sdate)) {
                    sdate = getUtcDateString();
                }
                if (isBlank(edate)) {
                    edate = getUtcDateString();
                }

                // the user id list goes into the SQL unquoted, so only digits and separators are accepted
                if (isNotBlank(uid) && uid.matches("[0-9,\\s]+")) {
                    // Grouping defaults to "0" when absent; DateRangeBuilder decides what each
                    // value means.
                    String grouping = this.getParamString(req, "Grouping");
                    if (isBlank(grouping)) {
                        grouping = "0";
                    }
                    DateRangeBuilder rangeBuilder = new DateRangeBuilder(sdate, edate, grouping, db);
                    String[] series = rangeBuilder.getLabels();
                    String[] startDates = rangeBuilder.getStartDates();
                    String[] endDates = rangeBuilder.getEndDates();
                    // After the labels and bounds are read, the builder is cleared and released
                    // before the per-cell queries run.
                    rangeBuilder.clear();
                    rangeBuilder = null;
                    // assign results

                    QueryResult rs = db.query(" select count(`UID`) as `Data` from `users` where `UID` in (" + uid + ")");
                    // A COUNT aggregate always returns one row. IDs not found in users are not
                    // counted, and a repeated ID counts once.
                    rs.next();
                    int noUID = rs.getInt("Data");
                    int noPeriod = lengthOf(series);
                    // Row 0 holds the headers ("Dates" and user names) and column 0 holds the
                    // period labels. For example, 3 periods and 2 users give a 4 by 3 array.
                    String[][] data = new String[noPeriod + 1][noUID + 1];
                    // Filled in the order the name query returns its rows, and the data loop reads
                    // it in that same order.
                    String[] uids = new String[noUID];
                    rs.close();

                    // array in the form
                    // [date][user]
                    data[0][0] = "Dates";

                    // The UIDs go both into the args for usersDetailsQuery and, directly below,
                    // into an IN filter on the query text.
                    Map<String, String> args = new HashMap<String, String>();
                    if (isNotBlank(uid)) {
                        args.put("UIDs", uid);
                    }

                    String qry = " select `UID`, concat(`FirstName`,' ',`LastName`) as `Name`," + SqlQueries.usersDetailsQuery(args);
                    qry += " and `UID` in (" + uid + ")";

                    // get uids
                    db.query(qry);
                    rs = db.query(qry);
                    // Starts at -1 and is incremented before use, so the first user lands in
                    // uids[0] and header column 1.
                    int c = -1;
                    while (rs.next()) {
                        c++;
                        uids[c] = rs.getString("UID");
                        data[0][c + 1] = rs.getString("Name");
                    }
                    rs.close();

                    // get data for each user at a particular interval
                    for (int i = 0; i < noPeriod; i++) {
                        // Period i goes to row i + 1, because row 0 holds the headers.
                        data[i + 1][0] = series[i];
                        for (int y = 0; y < noUID; y++) {
                            // Each cell counts act_log rows for one user whose DateTime lies
                            // between that period's start and end; SQL BETWEEN includes both
                            // bounds.
                            String UID = uids[y];
                            // get data
                            String query = " and `UserID`='" + UID + "'";
                            query += " and `DateTime` BETWEEN '" + startDates[i] + "'";
                            query += " and '" + endDates[i] + "'";

                            // "1 >0" is always true, so every appended condition can begin with
                            // "and".
                            rs = db.query(" select count( * ) AS `Events` FROM `act_log` where 1 >0 " + query);
                            rs.next();
                            data[i + 1][y + 1] = rs.getInt("Events") + "";
                            rs.close();
                        }
                    }
                    rs.close();
                    // Counts are stored as strings. removeZeroRows filters the array before
                    // appendTable writes it into body.
                    appendTable(body, removeZeroRows(data));

                }

                break;
            // These modes add nothing to body, and the response is still rendered below.
            case 4:
            case 5:
                break;
            // The search form's callback is drawchart, which charts the returned table.
            default:
                this.writeSearchBox(body, user, suffix,
                        new String[]{"callback", "pU.ps." + suffix + ".drawchart"}
                );

                this.renderMultiSelectPicker(body, user, "userpicker", "UserID", "", this.translateLabel(user, user.getUserLabel()) + "(s)", false);
                this.renderBlankDateRange(body, user);
                writeFormGroupField(body, user, this.translateLabel(user, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + suffix + "Grouping\">" + this.buildFrequencyOptions(user) + "</select>");

                //result table
                this.appendReply(body, user, suffix);
                // drawchart adds a heading to the datatarget element and draws a line chart of its
                // first table into charttarget. The width is 96% of the enclosing container, with
                // a minimum of 700; the height is 500.
                this.appendString(body, ""
                        + "                  <script> "
                        + "\t\t\t\t   pU.ps."
                        + suffix
                        + ".drawchart=function()\n"
                        + "\t{\t\t\t\n" + "\t//alert('Draw chart caled');\n" + "\t//return;\n" + "\tvar titleY='Total Events';\n" + "\t\n" + "var par=$('#"
                        + suffix
                        + "charttarget');\n"
                        + "var ctable=$('#"
                        + suffix
                        + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + this.translateLabel(user, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + "  drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#"
                        + suffix
                        + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,UserPreferences['UserLabel']+' Actvity  Comparison'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n" + "</script>  \n"
                );

                break;

        }

        // rpMode is passed along with the translated title, which is the user label followed by "s
        // Activity Comparison".
        this.renderResponse(req, res, db, user, this.translateLabel(user, user.getUserLabel() + "s Activity Comparison"), body, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserActivityCompare";
    }

}
