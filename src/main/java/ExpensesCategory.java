/*
 * Serves a page that manages expense categories. It first applies any add or update posted by its
 * own forms, then renders an add form, a hidden edit form and a table of every expense_category
 * row. Adding a category also inserts a subcategory of the same name under it. Clicking a row's
 * pencil cell runs generated script that copies that row's ID, name and status into the edit form
 * and reveals it. Writes happen before the table query, so the listing already reflects the
 * current request.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpensesCategory", urlPatterns = { "/Fin_ExpensesCategory", "/Fin_ExpensesCategory.jsp" })
public class ExpensesCategory  extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response, MySqlDatabase db, UserContext userContext) {

        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "89", true);
        String scriptname = getScriptName(request);
        StringBuilder rp = new StringBuilder();

        // rpMode drives no branch in this servlet; it is only passed through to renderResponse.
        int rpMode = getIntParam(request, "rpMode");

        // The add form's hidden Addcategory=1 field triggers this branch; any non-empty value is
        // enough.
        if( isNotNullString(getParamString(request, "Addcategory")) ){
            try {

                String Name = getSanitizedParam(request, "Name");
                // The ID is NULL so the database assigns it. getLastInsertId must be read right
                // after this insert and before any other statement on db, or MID would point at
                // the wrong row.
                db.executeUpdate("INSERT INTO `expense_category` (`ID` ,`Name` )VALUES (NULL , '" + Name + "')");
                int MID = db.getLastInsertId();
                // Each new category gets a default subcategory of the same name whose CategoryID
                // is the new ID; adding Travel as ID 7 also stores subcategory Travel under 7.
                db.executeUpdate("INSERT INTO `expense_subcategory` (`ID` ,`CategoryID`,`Name` )VALUES (NULL , " + MID + ",'" + Name + "')");

                logActivity(request, userContext, db, new StringBuilder().append(translate2(userContext, "Added")).append(" ").append(translate2(userContext, "Category")).append(" ").append(translate2(userContext, "with")).append(" ID:").append(MID).toString());
                userContext.setNotice("category with ID:"+ MID +" Added");
            } catch (SQLException sqlEx) {
                // SQL failures are logged with the last statement text and other exceptions become
                // a user error, so the page still renders in both cases.
                logSqlError(db.getLastQuery(), sqlEx, userContext, getServletName());
            } catch (Exception e) {
                userContext.setError(e.getMessage());
            }

        }
        // Set by the edit form's hidden updatecategory field. It is tested separately from the add
        // branch, so a request carrying both would add first and then update.
        if( isNotNullString(getParamString(request, "updatecategory")) ){
            try {

            // MID is the ID that category_edit copies into the read-only field from the clicked
            // row.
            String MID = getSanitizedParam(request, "MID");
                String Name = getSanitizedParam(request, "Name");
                String Status = getSanitizedParam(request, "Status");

                // Status takes the select's value, 1 or 0 as the edit form offers, and the row is
                // matched on ID as a quoted string.
                db.executeUpdate(new StringBuilder().append("UPDATE `expense_category` SET `Name` = '").append(Name).append("'").append(",`Status` = '").append(Status).append("'").append(" WHERE `ID` ='").append(MID).append("'").toString());

                logActivity(request, userContext, db, new StringBuilder().append(translate2(userContext, "updated")).append(" ").append(translate2(userContext, "Category")).append(" ").append(translate2(userContext, "with")).append(" ID:").append(MID).append("").toString());
                userContext.setNotice("Specified category with ID:" + MID + " updated");
            } catch (SQLException sqlEx) {
                logSqlError(db.getLastQuery(), sqlEx, userContext, getServletName());
            } catch (Exception e) {
                userContext.setError(e.getMessage());
            }
        }

        appendString(rp,
        		new StringBuilder().append("<form id=\"").append(scriptname).append("categoryadder\"  targetcontainer=\"1\" action=\"Fin_ExpensesCategory.jsp\" method=\"post\" class=\"hideonprint \" >").append("<h3 class=\"redcolor\">").append(translateLabel(userContext, "Add Category")).append(": </h3>").append("<input name=\"Addcategory\" type=\"hidden\" value=\"1\" />").toString());

        // This Name input has no id, unlike the edit form's Name, so the script below only ever
        // fills the edit field.
        writeFormGroupField( rp, userContext,  translateLabel(userContext, "Name"),"<div class=\"form-group\">" +
                "<input class=\"form-control2\" name=\"Name\" type=\"text\"   maxlength=\"30\" required/> " +
                "<input  class=\"form-control2 btn btn-primary\" type=\"submit\" value=\"Add\" /></div>");
        // Closes the add form and opens the edit form, which stays hidden by the hide class until
        // category_edit removes it; the header id lets the script scroll it into view.
        appendString(rp,
        		new StringBuilder().append("</form><form  targetcontainer=\"1\" id=\"").append(scriptname).append("categoryeditor\" action=\"Fin_ExpensesCategory.jsp\" method=\"post\" class=\"hide hideonprint \">").append("<input name=\"updatecategory\" type=\"hidden\" value=\"1\" />").append("<h3 class=\"redcolor\" id=\"").append(scriptname).append("editheader\">").append(translateLabel(userContext, "Edit Specified category")).append("</h3>").toString());

        renderReadonlyInput(rp,userContext,"MID","","Category ID",scriptname+"MID");

        // Option values 1 and 0 are the values kept in the Status column, so the script can pick
        // the option from a row's hidden status text.
        writeFormGroupField( rp, userContext,  translateLabel(userContext, "Status"),new StringBuilder()
        		.append("<select class=\"form-control\" name=\"Status\" id=\"").append(scriptname).append("Status\">")
        		.append("       <option value=\"1\">").append(translateLabel(userContext, "Enabled")).append("</option>")
        		.append("       <option value=\"0\">").append(translateLabel(userContext, "Disabled")).append("</option>")
        		.append("</select>").toString());

        writeFormGroupField( rp, userContext,  translateLabel(userContext, "Name"), new StringBuilder()
        		.append("<div class=\"form-group\"><input class=\"form-control2\" name=\"Name\" type=\"text\" id=\"").append(scriptname).append("Name\"  maxlength=\"30\" required /> ").append("<input  class=\"form-control2 btn btn-primary\" type=\"submit\" value=\"Update\" />").append("</div>").toString());

        // category_edit reads the clicked row's cells by position: cell 0 is the ID, cell 1 the
        // name, and the first span in cell 2 the raw status, so the row layout below must keep
        // that order. The table sorter is attached two seconds later through pU.tablesorter_fn on
        // the table's parent.
        appendString(rp,
        		new StringBuilder().append("</form><script> function "+scriptname+"category_edit(obj)\n").append("{\n").append("$('#"+scriptname+"categoryadder').hide();\n").append("$('#"+scriptname+"itemtable').hide();\n").append("$('#"+scriptname+"categoryeditor').removeClass('hide');\n").append("//$$('"+scriptname+"Status').value=cstatus;\n").append("//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n").append("objs= $( $(obj).parents('tr')[0] ).children('td');\n").append("$$('"+scriptname+"MID').value=objs[0].innerHTML;\n").append("$$('"+scriptname+"Name').value=objs[1].innerHTML+\"\";\n").append("$$('"+scriptname+"Status').value=$(objs[2]).children('span').eq(0).html()+\"\";\n").append("$$('"+scriptname+"Name').focus();\n").append("$$('"+scriptname+"editheader').scrollIntoView(true);\n").append("}\n").append("setTimeout( function () {$('#"+scriptname+"itemtable').addClass('advtablesorter'); pU.tablesorter_fn($('#"+scriptname+"itemtable').parent());}, 2000 );").append("</script>").append("     <div class=\"scrolldiv table-responsive\">").append("     \n").append("       <table  id=\"").append(scriptname).append("itemtable\" class=\"table table-condensed table-striped table-hover\" >").append("<thead>").append("       <tr>").append("<th>ID</th>").append("<th>").append(translateLabel(userContext, "Name")).append("</th>").append("<th>").append(translateLabel(userContext, "Status")).append("</th>").append("<th class=\"hideonprint\" scope=\"col\"   ></th>").append("       </tr>").append("</thead>").append("       <tbody>").toString());

        // No Status filter, so disabled categories are listed too and can be re-enabled here.
        String sql = "SELECT * FROM `expense_category` ";

        QueryResult rs = db.query(sql);
        int rescounter = 0;
        int rowflag = 0;
        while (rs.next()) {
               if( rowflag ==1 ) rowflag = 0; else rowflag = 1;
               rescounter++;

        // The raw Status goes into a hidden span ahead of the icon so category_edit can copy it
        // into the select.
        appendString(rp,
        		new StringBuilder().append("<tr><td>").append(rs.getString("ID")).append("</td>").append("<td>").append(rs.getString("Name")).append("</td>").append("<td class=\"hideonprint\" ><span class=\"hide\">").append(rs.getString("Status")).append("</span>").toString());
                    // Only status 1 shows the check icon; 0 or any other value shows the cross.
                    if( rs.getInt( "Status") == 1)
                         appendString(rp, "<i class=\"taskicon green fa fa-check \" alt=\"Yes\"/>");
                    else  appendString(rp, "<i class=\"taskicon red fa fa-times-circle \" alt=\"No\" />");

        // The whole last cell is the click target and passes itself to category_edit, which walks
        // up to its row.
        appendString(rp,
        		new StringBuilder().append("</td><td class=\"hideonprint link\"  onclick=\"").append(scriptname).append("category_edit(this)\"> <i class=\"taskicon fa fa-pencil\"/> </td>").append("</tr>").toString());
        }
        rs.close();
        appendString(rp, "</tbody>" +
               "       </table>     \n     </div>");
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Fund Category Manager") , rp, rpMode,false);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page " + "Fin_ExpensesCategory";
    }

}
