/*
 * Lets a user set daily, weekly and monthly sales targets for office locations, and lists the
 * locations that have targets. Each request first applies any submitted add or update. Missing
 * periods are derived from the given ones, and the three values are written as one comma-joined
 * string into the location's row in off_locations. It then builds an HTML table of locations with
 * a non-empty target string, followed by an add form and a hidden edit form. A generated script
 * function, hooked to each row's pencil cell, copies that row into the edit form. The write runs
 * before the query, so the table already shows the change just made.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The forms below post to Target_Location_Manage.jsp, so that pattern is what routes their
 * submissions back to this servlet.
 */
@WebServlet(name = "Target_Location_Manage", urlPatterns = {"/Target_Location_Manage", "/Target_Location_Manage.jsp"})
public class TargetLocationManageServlet extends BankedCashServlet {
    @Override
    public void processRequest(HttpServletRequest request,
                               HttpServletResponse response,
                               MySqlDatabase database,
                               UserContext userContext) {
        renderPage(request, response, userContext, database);
        this.hasModuleAccess(request, userContext, database, "223", true);
        // scriptName prefixes every element id and the edit function's name, so the generated HTML
        // and script stay in step with each other.
        String scriptName = this.getScriptName(request);
        StringBuilder output = new StringBuilder();
        // The add form sends the hidden AddTarget field and the edit form sends updateTarget, and
        // both take this same path. Adding a target is therefore an UPDATE of an existing location
        // row, never an insert.
        if (this.isNotNullString(this.getParamString(request, "AddTarget"))
                || this.isNotNullString(this.getParamString(request, "updateTarget"))) {
            try {
                this.setupRequestDefaults(request, database, userContext);
                String locationId = this.getSanitizedParam(request, "LocationID");
                // A zero in any of the three periods marks it to be filled in from the others by
                // the steps below.
                int dailyTarget = this.getAbsIntParam(request, "Daily");
                int weeklyTarget = this.getAbsIntParam(request, "Weekly");
                int monthlyTarget = this.getAbsIntParam(request, "Monthly");
                // Daily is derived from weekly first, with integer truncation. With Weekly=70 and
                // the others 0, daily becomes 10 and then monthly becomes 280. Monthly is
                // consulted only if daily is still zero afterwards, for example when Weekly=5
                // gives 5/7=0.
                if (dailyTarget == 0 && weeklyTarget > 0) {
                    dailyTarget = weeklyTarget / 7;
                }

                // Monthly=300 alone gives daily 300/28=10. Weekly then becomes 70 from daily, and
                // monthly stays at the given 300 rather than being recomputed.
                if (dailyTarget == 0 && monthlyTarget > 0) {
                    dailyTarget = monthlyTarget / 28;
                }

                // Weekly is always rebuilt from daily, never straight from monthly. This keeps the
                // chain monthly to daily to weekly when only monthly was given.
                if (weeklyTarget == 0 && dailyTarget > 0) {
                    weeklyTarget = dailyTarget * 7;
                }

                // Monthly is taken as four weeks, which matches the divide by 28 used for daily
                // above.
                if (monthlyTarget == 0 && weeklyTarget > 0) {
                    monthlyTarget = weeklyTarget * 4;
                }

                // The stored layout is "daily,weekly,monthly". When all three are zero an empty
                // string is stored, which the listing query filters out. Clearing every field
                // therefore drops the location from the table.
                String combinedTargetsValue = dailyTarget + "," + weeklyTarget + "," + monthlyTarget;
                if (dailyTarget == 0 && weeklyTarget == 0 && monthlyTarget == 0) {
                    combinedTargetsValue = "";
                }

                // The whole target string goes into SalesTargets and the row is chosen by ID. An
                // ID that matches no row changes nothing.
                String updateSql = new StringBuilder()
                        .append("UPDATE `off_locations` SET  `SalesTargets` = '")
                        .append(combinedTargetsValue)
                        .append("'")
                        .append("  WHERE `ID` ='")
                        .append(locationId)
                        .append("'")
                        .toString();
                database.executeUpdate(updateSql);
                // The activity entry is built from translated words plus the location label and
                // ID. It is written only when executeUpdate returns without throwing.
                this.logActivity(
                        request,
                        userContext,
                        database,
                        this.translate2(userContext, "updated")
                                + " "
                                + this.translate2(userContext, "sales")
                                + " "
                                + this.translate2(userContext, "target")
                                + " "
                                + this.translate2(userContext, "for")
                                + " "
                                + this.translate2(userContext, userContext.getOfficeLocationLabel())
                                + "-ID:"
                                + locationId
                                + "");
                // The notice is plain English, unlike the translated log text above.
                userContext.setNotice(
                        "Sales target for "
                                + userContext.getOfficeLocationLabel()
                                + " with ID: "
                                + locationId
                                + "  updated");
            } catch (SQLException ex) {
                // Either failure is recorded, and the page still renders below with the existing
                // targets.
                this.logSqlError(database.getLastError(), ex, userContext, this.getServletName());
            } catch (Exception ex) {
                userContext.setError(ex.getMessage());
            }
        }

        // The wrapper div's id ends in "datadiv", and the edit script hides it by that id.
        this.appendString(
                output,
                new StringBuilder()
                        .append("<div class=\"scrolldiv table-responsive\" id=\"")
                        .append(scriptName)
                        .append("datadiv\">")
                        .append("      \n")
                        .append("<table  class=\"advtablesorter table table-condensed table-striped table-hover\" >")
                        .append("       <thead>")
                        .append("<tr>")
                        .append("<th>ID</th>")
                        .append("<th>")
                        .append(this.translateLabel(userContext, "Name"))
                        .append("</th>")
                        .append("<th>")
                        .append(this.translateLabel(userContext, "Daily Target"))
                        .append("</th>")
                        .append("<th>")
                        .append(this.translateLabel(userContext, "Weekly Target"))
                        .append("</th>")
                        .append("<th>")
                        .append(this.translateLabel(userContext, "Monthly Target"))
                        .append("</th>")
                        .append("<th class=\"hideonprint\" scope=\"col\"   ></th>")
                        .append("</tr>")
                        .append("</thead>")
                        .append("<tbody>")
                        .toString());
        // Only rows with ID above zero and a non-empty target string are listed, which matches how
        // cleared targets are stored as "".
        String sql = "SELECT `ID`,`Name`,`SalesTargets` FROM `off_locations` where `ID`>0 and  `SalesTargets` is not null and `SalesTargets`!='' ";
        QueryResult rs = database.executeQuery(sql);
        int rownum = 0;
        int trstyle = 0;
        while (rs.next()) {
            if (trstyle == 1) {
                trstyle = 0;
            } else {
                trstyle = 1;
            }

            rownum++;
            // Stored as "daily,weekly,monthly"
            String[] targets = rs.getString("SalesTargets").split(",");
            // Cell order is ID, Name, daily, weekly, monthly. The edit script reads the cells by
            // position, objs[0] to objs[4], so reordering the columns would break editing.
            this.appendString(
                    output,
                    new StringBuilder()
                            .append("<tr>")
                            .append("<td>")
                            .append(rs.getString("ID"))
                            .append("</td>")
                            .append("<td>")
                            .append(rs.getString("Name"))
                            .append("</td>")
                            .append("<td>")
                            .append(this.formatAmount(targets[0]))
                            .append("</td>")
                            .append("<td>")
                            .append(this.formatAmount(targets[1]))
                            .append("</td>")
                            .append("<td>")
                            .append(this.formatAmount(targets[2]))
                            .append("</td>")
                            .append("<td class=\"hideonprint link\"  onclick=\"")
                            .append(scriptName)
                            .append("Target_edit(this)\">")
                            .append("<i class=\"taskicon fa fa-pencil\"/></td>")
                            .append("</tr>")
                            .toString());
        }

        // The result set is closed only after every row has been appended.
        rs.close();
        // The add form's id ends in "Targeteadder", which the edit script hides when editing
        // starts.
        this.appendString(
                output,
                "</tbody></table>      \n</div><form  id=\""
                        + scriptName
                        + "Targeteadder\" action=\"Target_Location_Manage.jsp\" method=\"post\" class=\"dataentryform form-horizontal hideonprint\" targetcontainer=\"1\">");
        writeHiddenTokens(output, scriptName, userContext);
        this.appendString(
                output,
                new StringBuilder()
                        .append("<h3 class=\"right\">")
                        .append(this.translateLabel(userContext, "Set"))
                        .append(" ")
                        .append(userContext.getOfficeLocationLabel())
                        .append(" ")
                        .append(this.translateLabel(userContext, "Target"))
                        .append(" :</h3>")
                        .append("<input name=\"AddTarget\" type=\"hidden\" value=\"1\" />")
                        .toString());
        this.renderLocationSelect(output, userContext, "-1");
        // Each input starts empty, so any blank period falls to the derivation in the handler.
        this.renderIntegerInput(output, userContext, "Daily", "", this.translateLabel(userContext, "Daily Target"));
        this.renderIntegerInput(output, userContext, "Weekly", "", this.translateLabel(userContext, "Weekly Target"));
        this.renderIntegerInput(output, userContext, "Monthly", "", this.translateLabel(userContext, "Monthly Target"));
        this.appendString(
                output,
                "<p> <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Add\" /></p></form><form  targetcontainer=\"1\" id=\""
                        + scriptName
                        + "Targeteditor\" action=\"Target_Location_Manage.jsp\" method=\"post\"  class=\"dataentryform form-horizontal hide hideonprint\" >");
        // The edit form gets its own copy of the hidden tokens, because it is submitted separately
        // from the add form.
        this.writeHiddenTokens(output, scriptName, userContext);
        this.appendString(
                output,
                new StringBuilder()
                        .append("<input name=\"updateTarget\" type=\"hidden\" value=\"1\" />")
                        .append("<h3 class=\"right\" id=\"")
                        .append(scriptName)
                        .append("editheader\">")
                        .append(this.translateLabel(userContext, "Edit Specified"))
                        .append(" ")
                        .append(userContext.getOfficeLocationLabel())
                        .append(" ")
                        .append(this.translateLabel(userContext, "Target"))
                        .append("</h3>")
                        .toString());
        // This read-only LocationID field is filled from the first cell of the clicked row by the
        // script, through the id ending in "MID".
        this.renderReadonlyInput(output, userContext, "LocationID", "", this.translateLabel(userContext, "ID"), scriptName + "MID");
        // The Desc div receives the location name from the row's second cell, for display only. It
        // is not submitted.
        this.writeFormGroupField(
                output,
                userContext,
                "Description",
                "<div id=\""
                        + scriptName
                        + "Desc\"></div>");
        // The ids ending in Daily, Weekly and Monthly are the targets the script fills from cells
        // 2 to 4.
        this.renderIntegerInput(output, userContext, "Daily", "", this.translateLabel(userContext, "Daily Target"), scriptName + "Daily", false);
        this.renderIntegerInput(output, userContext, "Weekly", "", this.translateLabel(userContext, "Weekly Target"), scriptName + "Weekly", false);
        this.renderIntegerInput(output, userContext, "Monthly", "", this.translateLabel(userContext, "Monthly Target"), scriptName + "Monthly", false);
        // The generated function shows the editor and hides the add form and table. It then reads
        // the sibling td cells of the clicked pencil cell, passes the formatted amounts through
        // filter before placing them in the integer inputs, and focuses and scrolls to the edit
        // header.
        this.appendString(
                output,
                new StringBuilder()
                        .append("<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Update\" /></p></form><script> function ")
                        .append(scriptName)
                        .append("Target_edit(obj)\n")
                        .append("{\n")
                        .append("$('#")
                        .append(scriptName)
                        .append("Targeteditor').removeClass('hide');\n")
                        .append("$('#")
                        .append(scriptName)
                        .append("Targeteadder').addClass('hide');\n")
                        .append("$('#")
                        .append(scriptName)
                        .append("datadiv').addClass('hide');\n")
                        .append("//$$('")
                        .append(scriptName)
                        .append("Status').value=cstatus;\n")
                        .append("//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n")
                        .append("objs= $(obj).parent().children('td');\n")
                        .append("$$('")
                        .append(scriptName)
                        .append("MID').value=objs[0].innerHTML;\n")
                        .append("$$('")
                        .append(scriptName)
                        .append("Desc').innerHTML=objs[1].innerHTML+\"\";\n")
                        .append("$$('")
                        .append(scriptName)
                        .append("Daily').value=filter(objs[2].innerHTML);\n")
                        .append("$$('")
                        .append(scriptName)
                        .append("Weekly').value=filter(objs[3].innerHTML);\n")
                        .append("$$('")
                        .append(scriptName)
                        .append("Monthly').value=filter(objs[4].innerHTML);\n")
                        .append("$$('")
                        .append(scriptName)
                        .append("Daily').focus();\n")
                        .append("$$('")
                        .append(scriptName)
                        .append("editheader').scrollIntoView(true);\n")
                        .append("}\n")
                        .append("</script>")
                        .toString());
        // The accumulated output is rendered under a heading made from translated words around the
        // office location label.
        this.renderResponse(
                request,
                response,
                database,
                userContext,
                this.translateLabel(userContext, "Manage")
                        + " "
                        + userContext.getOfficeLocationLabel()
                        + " "
                        + this.translateLabel(userContext, "Sales Targets"),
                output,
                0);
    }

    @Override
    public String getServletInfo() {
        // Describes this servlet by its page name.
        return "Servlet/Page Target_Location_Manage";
    }
}
