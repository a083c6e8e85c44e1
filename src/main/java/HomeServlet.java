/*
 * Builds the home dashboard as a script that defines pU.onreadyfunction, which registers one
 * gadget for each of the user's saved queries, each dashboard entry the user picked and each
 * budget marked for the dashboard. Before that, a user with access 523 and roaming enabled can
 * switch location through _rlid, which reloads the company settings. With _autoloadm=1, only an
 * auto-load flag is emitted instead. With _noUI=1, the script is written on its own with a
 * five-minute cache and calls the function at once; otherwise it goes into the full page layout.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Home",
        urlPatterns = {"/home", "/home.jsp"})
public class HomeServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

        renderPage(request, response, user, db);

        StringBuilder content = new StringBuilder();
        int noUI = getIntParam(request, "_noUI");
        appendString(content, "");
        String widGetQuery = "";

        // All three must hold: access 523, LocationRoamingAllowed equal to 1, and a positive
        // _rlid.
        if (user.hasAccessId(523) && user.getSettingInt("LocationRoamingAllowed") == 1 && getIntParam(request, "_rlid") > 0) {
            user.setLocationIdWithName(getIntParam(request, "_rlid"));

            // Fetches the new location's companypref row or row 1, ordered by ConfigID descending
            // with limit 1, so the location's own row wins when it exists; for example, location 7
            // with a row loads 7, and without one it loads 1.
            QueryResult r = db.executeQuery(" select * from  `companypref` where `ConfigID`=" + user.getLocationId() + " OR `ConfigID`=1 order by `ConfigID` desc limit 1");
            r.first();
            user.loadSettings(r);

            // These two are reset after loadSettings, so whatever the loaded row held for them is
            // overridden with 0.
            user.setSetting("WareHouseID", 0);
            user.setSetting("PartlyWorkOffline", 0);
        }

        if (getIntParam(request, "_autoloadm") == 1) {
            // Without an auto-load module, the content stays empty and the page is rendered with
            // no script.
            if (!user.getAutoLoad().isEmpty()) {
                appendString(content,
                        "<script> pU.doautolaodedmodule=true;</script>"
                );
            }
        } else {

            // The same printable flag, true only when copy protection is disabled, is passed to
            // every gadget below.
            String printable = booleanString(user.isCopyProtectionDisabled());
            appendString(content, "<script> pU.onreadyfunction=function(){");

            // Joins the user's type-1 rows from customquery (Mode 0, their own DS and module) with
            // those from customquery_m (Mode 1, DS forced to -1, module DataQueryBaseM).
            QueryResult r = db.executeQuery(""
                    + "SELECT 0 as `Mode`,`DS`      ,`ID`"
                    + ",`Type`,`ModulePath`,`Description`"
                    + " FROM `customquery` WHERE  `Type`=1 and `UID`="
                    + user.getUserId()
                    + "   "
                    + " union "
                    + "SELECT 1 as `Mode`,'-1' as `DS`,`ID`"
                    + ",`Type`,'DataQueryBaseM' as `ModulePath`,`Description`"
                    + " FROM `customquery_m` WHERE  `Type`=1 and `UID`="
                    + user.getUserId() + " ");
            while (r.next()) {
                // DS 0 joins with "&" because the module path already carries a query string,
                // while any other DS starts one with "?". Mode picks qid0 or qid1; for example,
                // Mode 1 with ID 12 gives "DataQueryBaseM?action=4&qid1=12&_noUI=1".
                appendString(content,
                        "pU.addDashGadget(1,'fa fa-table','" + r.getString("ModulePath") + (r.getInt("DS") == 0 ? "&" : "?") + "action=4&qid" + r.getString("Mode") + "=" + r.getString("ID") + "&_noUI=1',\"" + r.getString("Description") + "\" ," + "{"
                        + "printable:" + printable + ""
                        + " }"
                        + ");\n");
            }
            r.close();

            // The gadget setting is placed directly as the IN list, so it is skipped when blank,
            // since an empty IN () is not valid SQL.
            if (!trimString(user.getDashBoardGadgets()).isEmpty()) {
                QueryResult rDashboards = db.executeQuery("SELECT * FROM `" + user.adminDbName + "`.`dashboards` WHERE `url` is not null and  `ID` in (" + user.getDashBoardGadgets() + ") order by `ID` ASC  ");
                while (rDashboards.next()) {
                    // Null URLs are already excluded by the query; this also drops empty ones.
                    if (rDashboards.getString("Url").isEmpty()) {
                        continue;
                    }
                    // Widness becomes the gadget's first argument, and the title has span markup
                    // stripped before translation.
                    appendString(content,
                            "pU.addDashGadget(" + rDashboards.getString("Widness") + ",'" + rDashboards.getString("Icon") + "','" + rDashboards.getString("Url") + "',\"" + translateLabel(user, user.cleanSpanMarkup(rDashboards.getString("Title"))) + "\" ," + "{"
                            + "printable:" + printable + ""
                            + " }"
                            + ");\n");
                }
                rDashboards.close();
            }

            // Budgets appear only for access 62 or 63; the location filter is built against access
            // "63".
            if (user.hasAccessId(62) || user.hasAccessId(63)) {
                widGetQuery = buildLocationFilter(request, user, db, "63");
                QueryParts queryParts = createPageInfo(request, user);

                String query = "SELECT " + queryParts.getSelectPrefix() + SqlQueries.buildCompanyBudgetSelect();
                String safedQuery = query + " and `ShowDashBaord`=1";
                if (isNotBlank(widGetQuery)) {
                    // A non-blank filter limits budgets to that one location; otherwise, every
                    // budget with ShowDashBaord=1 is listed.
                    safedQuery = safedQuery + " and  `LocationID` = '" + widGetQuery + "'";
                }
                QueryResult rBudget = db.executeQuery(safedQuery);
                while (rBudget.next()) {

                    appendString(content,
                            "pU.addDashGadget(" + 1 + ",'fa fa-calculator','Fin_BudgetPrinter.jsp?_durl=1&ID=" + rBudget.getString("ID") + "',\"" + rBudget.getString("Description") + "\" ," + "{"
                            + "printable:" + printable + ""
                            + " }"
                            + ");\n");
                }
                rBudget.close();
            }

            // Closes the function; with _noUI=1 no layout page will call it, so it is invoked
            // right here.
            appendString(content,
                    " };"
                    + (noUI == 1 ? "pU.onreadyfunction();" : "")
                    + "</script>"
            );

        }

        if (noUI == 1) {
            setHtmlHeaders(response);
            setCacheFiveMinutes(response);
            printObject(response.getWriter(), content);
            return;
        }

        renderPageContent(request, response, db, user, translateLabel(user, ""), content);
    }

    @Override
    public String getServletInfo() {
        return "Main Page/Application Layout structure";
    }
}
